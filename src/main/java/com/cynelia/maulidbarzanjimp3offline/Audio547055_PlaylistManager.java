package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand and save run one at a time on the IntentService worker thread. Each status is also
 * written to shared preferences, so other components can query it through readStatus.
 */
public class Audio547055_PlaylistManager extends IntentService {

	/*
	 * Class constants
	 */
	private static final String ACTION_PREFIX = "com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PREFERENCES_NAME = "com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/*
	 * Class variables
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.FileHandler loader;
	private volatile Playlist.Expander expander;

	/**
	 * Static, so the playlist is shared by everything in the process. It is set by load, by expand
	 * and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;	// Where a valid loaded/expanded playlist may be stored

	/**
	 * Creates an intent to load a playlist
	 *
	 * @param context
	 *            Activity context
	 * @param filename
	 *            Filename belonging to the playlist
	 * @return Completed intent ready to be launched by startService()
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio547055_PlaylistManager.class);
		intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts a file of any age. When the extra is absent, onHandleIntent uses
		// one day.
		intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from file
	 *
	 * @param filename
	 *            File storage filename
	 * @param maxAge
	 *            Max age in milliseconds for the file to be considered fresh
	 * @return Loaded playlist, or null if the file is not found, a load error occurred, or it is not fresh.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.FileHandler();
		if (loader != null) {
			long now, age;
			try {
				// The time is taken before the read, so age is measured from the start of the
				// read.
				now = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled or failed read returns null and leaves the status at LOADING.
				if (!loader.isCancelled() && loader.state != Playlist.FileHandler.State.FAILED) {
					age = now - loader.timestamp;
					// age >= 0 rejects timestamps in the future. Example: with the 24 h default, a
					// file written 25 h ago gives STALE and null.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Indicates whether a playlist is in the process of loading/expanding
	 *
	 * @param context
	 *            ContextWrapper whose caller we want to test
	 * @return <code>true</code> if loading/expanding else <code>false</code>
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether a playlist is in the process of saving/expanding
	 *
	 * @param context
	 *            ContextWrapper whose caller we want to test
	 * @return <code>true</code> if saving/expanding else <code>false</code>
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an IntentService. To be instantiated by the Android system.
	 */
	public Audio547055_PlaylistManager() {
		super("Audio547055_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while onHandleIntent may be busy. Flags set here are seen
		// by the running job. The cancel intent is still queued by super and does nothing when it
		// reaches onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.FileHandler.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel flag reports CANCELLED_LOADING, even if a playlist was read.
					if (!(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason: NOT_FOUND, STALE or ERROR_LOADING, or
							// LOADING when the read was cancelled or failed.
							broadcastIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String listId;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already in currentPlaylist. Without one it fails with
				// ERROR_EXPANDING.
				final Playlist playlist = Audio547055_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					listId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four array ids must be supplied, because 0 is not a valid resource id for
				// getStringArray.
				final int filesResId = intent.getIntExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.Expander(playlist.id, playlist.name);
						if (expander != null) {
							String[] urls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.title = playlist.title;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.category = playlist.category;
							expander.folder = playlist.folder;
							expandedPlaylist = expander.withTracks(urls, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast. Listeners get that first, then
					// SAVED or an error.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever currentPlaylist holds at this moment.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Sets a new status, and stores it in the shared preferences
	 *
	 * @param status
	 *            The current status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first so broadcastError reports this status. commit() writes
		// synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			// The stored string must be a PlaylistStatus name, or valueOf throws.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Broadcasts a status message that indicates failure in the playlist manager service.
	 *
	 * @param filename
	 *            The filename to be sent back, if any
	 * @param playlistId
	 *            The playlist ID to be sent back, if any
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the last loaded/expanded playlist to the caller.
	 *
	 * @return Last loaded/expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the action prefix for this service.
	 *
	 * @return String representation
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Makes a playlist the current playlist
	 *
	 * @param playlist
	 *            New "current" playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to file
	 *
	 * @param playlist
	 *            Playlist to save
	 * @param filename
	 *            Filename to store the playlist under
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader now refers to the save handler, so onDestroy and cancel act on it. onDestroy
		// spares it while the status is SAVING.
		loader = new Playlist.FileHandler(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.state = Playlist.FileHandler.State.RUNNING;
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				loader.write(dos);
				loader.state = Playlist.FileHandler.State.DONE;
			} catch (IOException ioe) {
				loader.state = Playlist.FileHandler.State.FAILED;
				// The outer catch turns the rethrown exception into ERROR_SAVING and an error
				// broadcast.
				throw ioe;
			} finally {
				if (dos != null) {
					try {
						// Buffered bytes only reach the file on flush and close. A failure there
						// is also reported as ERROR_SAVING, and the file is closed either way.
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			// SAVED is broadcast only after the stream has closed without error.
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Cancels unfinished loading and expansion; a running save is left alone.
	 */
	@Override
	public void onDestroy() {
		// A running save is never cancelled, so the file is not left partly written.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == Playlist.FileHandler.State.PENDING || loader.state == Playlist.FileHandler.State.RUNNING)) {
			loader.state = Playlist.FileHandler.State.CANCELLED;
		}
		if (expander != null
				&& (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
