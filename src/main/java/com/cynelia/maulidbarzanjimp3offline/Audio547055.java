/*
 * Runs an audio playlist screen: it gets a list of tracks, shows it in a RecyclerView, and leaves
 * playback to a bound AudioService while a bound AudioCacheService keeps track of downloaded
 * copies. When the list is not expandable, onCreate builds it straight from four string-array
 * resources; otherwise it asks Audio547055_PlaylistManager to load or expand it and waits for that
 * service's local broadcast. onStart binds both services and registers three local receivers, and
 * onStop undoes each of those steps. The playlist field is shared state: the player connection may
 * swap in the service's instance, receivers replace it on load, and shuffle and repeat changes go
 * to both lists and to shared preferences. A background CacheSyncTask matches each track's cache
 * status against files on disk and against what the service is playing.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio547055 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Ids for the two managed dialogs. Showing DIALOG_GETTING_TRACK_INFO is what starts a fetch,
     * because onPrepareDialog launches the task. DIALOG_TRACK_INFO is shown once the fetch reports
     * back through showTrackInfo.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a ringtone, notification or alarm request that was parked while the user was away.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Permission request codes, also kept in pendingRequestCode.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the track
     * index from the item id. onCreateTrackContextMenu adds items in the info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_AUDIO_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_TRACK = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_TRACK_UNCACHED = 15;
    private static final int GROUP_PLAY_PAUSE_PLAYBACK = 16;
    private static final int GROUP_STOP_PLAYBACK = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Passed to DefaultNowPlayingText to get the fallback share text. -1 means it has not been
     * looked up yet; onCreate fills it on first creation.
     */
    int sourceId = -1;

    /**
     * Offset of the track-info scroll view. onSaveInstanceState refreshes it from the live view
     * only while the dialog is showing. onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings outlive the dialog through the saved-state bundle. This lets a
     * recreated screen refill the same dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. When it is restored as true,
     * onCreate asks for a playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is parcelled into the saved state, so after recreation
     * the restored progress dialog runs onPrepareDialog again and restarts the fetch for this
     * item.
     */
    AudioItem pendingInfoItem;
    /**
     * The fetch in flight. It is kept so that cancelling the progress dialog, or onDestroy, can
     * stop it; showTrackInfo clears it when results arrive.
     */
    BackgroundTask trackInfoTask;
    /**
     * Compared by isNewBadHtml: a stream whose source equals this value skips the metadata fetch
     * and shows empty metadata. It is kept across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the screen. isParentReachable asks it about the "material"
     * target.
     */
    private static AndromoActivity.ReachabilityHelper reachability = new AndromoActivity.ReachabilityHelper();

    /**
     * Ringtone-style request parked across the write-settings and storage prompts. -1 in both
     * fields means nothing is pending. Each way out of those prompts, whether granted, denied or
     * cancelled, resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Toast toast = null;

    /**
     * Tint for active controls, and for the shuffle and repeat indicators when those modes are
     * off. applyToolbarColor overwrites both from the toolbar theme during onCreate and again when
     * the swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, before any connection arrives. This stops onStart from
     * binding twice, and makes onStop unbind even if the connection never came.
     */
    private boolean serviceStartRequested = false;

    /**
     * True only between the cache connection's connect and either its disconnect or onStop.
     * startCacheSync runs nothing while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Flipped on each blink tick, so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * At most one sync is kept. startCacheSync cancels the previous run before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    private Playlist playlist;

    /**
     * True when the list comes from Audio547055_PlaylistManager (load or expand) rather than being
     * built inline. It governs saving in onStop and reloading in onRestart, and it is kept in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next chance to play, either the player connection or updateRecyclerView,
     * starts track 0 if the service is idle. Either path then clears it.
     */
    private boolean refreshPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotationValue = -1;

    /**
     * Track to start automatically, read from the AutoPlayTrack extra of the launch intent. It is
     * used once, by the player connection or by updateRecyclerView, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the refresh item was kept in the menu. Its action view is expanded and
     * collapsed to show refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu existed. onCreateOptionsMenu then
     * starts it. It is kept across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the list is
     * expandable.
     */
    private boolean refreshNeeded;

    private AudioCacheOperations cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitleText. It is kept across recreation and is checked against
     * the no_track placeholder to decide whether a title may be overwritten.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Player connection. On connect it adopts the service, refreshes the controls, reconciles the
     * two playlists, and then plays any pending auto-play or refresh track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. The get() result may be null, which is
            // why the steps below check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Resuming on a screen whose list is paused in the service starts the blinking elapsed
            // time at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // If the service has no list, this screen's list is handed over with a fresh error
            // count. If the service already holds the same playlist, the screen takes the
            // service's instance instead, so the index changes the service makes show up in the
            // adapter. A different list on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.errorCount = 0;
                    audioService.setResumePending(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An auto-play index from the launch intent takes precedence over a pending
                // refresh. In both cases the pending refresh is cleared so the track is not
                // started twice.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators come from the stored preferences, which getShuffleMode and getRepeatMode
            // read before falling back to the lists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection. It points the cache service at the shared file audio_cache.dat, queues a
     * merge of this screen's own cache file, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Cases: the service has no cache loaded, so it switches to the shared file with
            // false. It holds a cache under another non-empty name, so that cache is registered
            // and saved before switching with false. It holds a cache with no name, so it switches
            // with true.
            String fileName = "audio_cache.dat";
            AudioCacheService cacheService = audioCacheService;
            if (fileName.length() > 0) {
                if (cacheService.currentCache != null) {
                    if (! fileName.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            AudioCacheService.registerCache(cacheService.currentFilename, cacheService.currentCache);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.setCurrentFile(fileName, false);
                        }
                        else {
                            cacheService.setCurrentFile(fileName, true);
                        }
                    }
                }
                else {
                    cacheService.setCurrentFile(fileName, false);
                }
            }

            // Merge this screen's own cache file into the shared cache.
            String screenCacheFilename = "Audio547055_cache.dat";
            // The merge is queued only if the service does not report the screen file as not found
            // and the file is not already the current one. AudioCacheLoader is told to merge the
            // file and delete it, and its LOADED broadcast later triggers another sync.
            if (screenCacheFilename.length() > 0 && ! AudioCacheService.isNotFound(cacheService, screenCacheFilename) && ! screenCacheFilename.equals(cacheService.currentFilename)) {
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME", screenCacheFilename);
                loadIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }

            // Runs now in case the playlist arrived before this connection.
            // PlaylistManagerReceiver also calls it when a list arrives, and startCacheSync
            // cancels any earlier run first.
            startCacheSync();
        }

        /**  Called when a connection to the Service has been lost. This typically
         *  happens when the process hosting the Service has crashed or been killed.
         *  This does not remove the ServiceConnection itself -- this
         *  binding to the Service will remain active, and you will receive a call
         *  to onServiceConnected when the Service is next running. */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBinding is cleared with the flag. audioCacheService keeps its last value, so
            // code that checks it for null may still reach the old service.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Blink task for the paused state. Each run flips the elapsed-time view, as long as that view
     * has been looked up. startBlinking posts it after the ticker's interval; stopBlinking removes
     * it and forces the view visible again.
     */
    private ProgressTicker progressTicker = new ProgressTicker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed text once, then posts itself again after 1000 ms while the
     * service reports playing, so the chain ends by itself on pause or stop. onStop nulls seekBar,
     * which also ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position;
                position = audioService.getCurrentPosition();
                // -1 means the service has no position. The text falls back to 0:00 instead of a
                // formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547055_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens this one can navigate up to, read from a shared array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the shared reachability helper reports the "material"
        // target as reachable for this screen.
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content ad container again after the base class's delayed-load
        // step.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True when a track-info fetch was underway at save time. Like an open info dialog, this
        // forces an immediate playlist load.
        boolean trackInfoShown = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547055_activity_title);

        // The control bar is a ViewStub. After inflation it is found again by its own id, which
        // R.id.music_controls also names, as onToolbarSwatchReady shows.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from updatePlayPauseButtons. Each lookup is
        // null-checked because the layout may leave a control out.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check here: the layout must contain R.id.recycler, or setHasFixedSize throws.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            // Looked up only when the field still holds its -1 default.
            sourceId = DefaultNowPlayingText.getSourceId(this);
        }

        // Every key read here must match a key written in onSaveInstanceState, including the
        // spelling LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Non-null means the progress dialog was up. When the managed dialog is restored,
            // onPrepareDialog restarts the fetch for this item.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service connects and updatePlaybackUi
            // runs.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default, means no auto-play. A valid index is played once the list and the
            // service are both ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so a pending refresh never survives recreation.
        refreshPending = false;
        // Three paths: the manager is idle and the list is expandable, so a load is started; the
        // manager is idle and the list is not expandable, so the list is built inline; the manager
        // is busy loading or expanding, so the screen waits for its broadcast.
        if (! Audio547055_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 0 while the track-info dialog is open or being fetched; otherwise one day.
                long maxAge = ((showingTrackInfo || trackInfoShown) ? 0L : DateUtils.DAY_IN_MILLIS);
                // Asks the manager to read the saved JSON file, passing this max age. The answer
                // is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
                // list from resources.
                loadPlaylist(maxAge);
            }

            else {
                // Inline build. The four arrays are parallel: entry i of each describes track i.
                // For example, 12 entries in each give 12 AudioItems in resource order. If any
                // array is missing or their lengths differ, items stays null and the list is still
                // marked COMPLETE.
                Playlist.Builder builder = new Playlist.Builder(this);

                String folder = "Audio547055/playlist_989257_856181_547055";
                builder.folder = folder;

                builder.state = Playlist.Builder.State.BUILDING;

                Resources resources = getResources();
                String [] files = resources.getStringArray(R.array.Audio547055_track_files);
                String [] titles = resources.getStringArray(R.array.Audio547055_track_titles);
                String [] descriptions = resources.getStringArray(R.array.Audio547055_track_descriptions);
                String [] trackTypes = resources.getStringArray(R.array.Audio547055_track_types);
                builder.items = null;

                builder.state = Playlist.Builder.State.BUILDING;
                boolean cancelled = false;
                if (files != null && titles != null && descriptions != null && trackTypes != null &&
                        files.length == titles.length &&
                        files.length == descriptions.length &&
                        files.length == trackTypes.length) {
                    builder.items = new ArrayList<AudioItem>(files.length);
                    for (int i = 0, n = files.length; i < n; i ++) {
                        // Nothing in this loop changes the builder's state, but if it reads
                        // CANCELLED the loop stops and the timestamp and COMPLETE state are not
                        // set.
                        if (builder.state == Playlist.Builder.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String sourceUri = files[i];
                        // The type string must be the exact name of a TrackType constant;
                        // otherwise valueOf throws IllegalArgumentException and onCreate fails.
                        AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.sourceUri = sourceUri;
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.trackType = trackType;
                        AudioItem item = itemBuilder.build();
                        builder.items.add(item);
                    }
                }

                if (! cancelled) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.COMPLETE;
                }
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // The list starts in the shuffle and repeat modes stored in preferences, so the
                // indicators and the list agree.
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same id that expandPlaylist gives
                // its shell list.
                builder.id = getClass().getName();
                playlist = builder.build();

                // Creates the adapter, restores the saved scroll position, and may start an
                // auto-play track if the service is already bound.
                updateRecyclerView();
            }
        }

        else {
            // On first creation, expandability is read fresh. After recreation the saved flags are
            // kept, because the manager is still working on the list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            // Shows refresh progress while an expansion runs. If the menu is not built yet, the
            // request is deferred through progressStartPending.
            if (Audio547055_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // The display may be null, in which case the rotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 makes applyToolbarColor derive the control tints from the toolbar theme.
        // onToolbarSwatchReady may tint again later.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind that was already requested but has not connected yet is not repeated.
        if (! serviceBound && ! serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.cynelia.maulidbarzanjimp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheServiceBound) {
            Intent cacheIntent = new Intent("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so every start and stop pair registers each receiver exactly once.
        if (audioReceiver == null) {
            final IntentFilter receiverFilter = new IntentFilter("com.cynelia.maulidbarzanjimp3offline.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter receiverFilter = new IntentFilter("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist receiver also listens for the cache's LOADED broadcast, which follows
            // the cache merge queued by the cache connection.
            final IntentFilter receiverFilter = new IntentFilter("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.ERROR");
            receiverFilter.addAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.LOADED");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // Refreshes the controls with whatever audioService still holds. The connection refreshes
        // them again once it arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refreshAds();

            PlaylistStatus status = Audio547055_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the text shared for a track. The title is followed by whichever of artist, album and
     * year are non-empty, comma-separated in brackets, then by the URI for web links; with no
     * title, the source URI alone is used. For example, title T, artist A and year Y with no album
     * give "T (A, Y)".
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistDefined = (artist != null && artist.length() > 0);
                boolean albumDefined = (album != null && album.length() > 0);
                boolean yearDefined = (year != null && year.length() > 0);
                // The bracket is added only when at least one of the three fields is non-empty, so
                // a bare title gets no empty "()".
                if (artistDefined || albumDefined || yearDefined) {
                    title += " (";
                    if (artistDefined) {
                        title += artist;
                        if (albumDefined) {
                            title += ", ";
                            title += album;
                        }
                        if (yearDefined) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (albumDefined) {
                        title += album;
                        if (yearDefined) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (yearDefined) {
                        title += year;
                    }
                    title += ")";
                }

                // In this branch the title is non-empty, so a space always separates it from the
                // URI.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.sourceUri;
                }

                listeningTo = title;
            }
            else {
                String sourceUri = item.sourceUri;
                if (sourceUri != null && sourceUri.length() > 0) {
                    listeningTo = item.sourceUri;
                }
            }
        }

        // The result is always passed through the listening_to format string, even when
        // listeningTo stayed empty.
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are stored on every pause, so updateRecyclerView
        // can restore the list position later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding, so a save
        // does not overwrite work that is still in progress.
        if (playlistExpandable && ! Audio547055_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync reads the activity's services from another thread, so it is cancelled before
        // those services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connect, or one whose connection was lost, is released too.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes the next updatePlaybackUi and setTrackTitleText look the
        // views up again. A null seekBar also stops progressRunnable from posting itself again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info fetch so its callback cannot show a dialog on a destroyed
        // screen. The service reference is dropped before super runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int textColorPrimary) {
        // -1 means no primary colour was found, so the control bar keeps its layout background.
        // The text tint is applied in both cases.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout playerControls = findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColorPrimary);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the menu as well, with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleModeMenu = menuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.PlayMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int modeId = (shuffleMode == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = shuffleModeMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeMenu = menuItem.getSubMenu();
            if (repeatModeMenu != null) {
                // OFF, or any mode not listed, checks the off item.
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                menuItem = repeatModeMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                // Scrolls so the current track is in view, or shows a toast when no track is
                // selected (index -1).
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                handled = true;
                // The list position is saved first, so it can be restored after the expanded list
                // replaces the adapter's data.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:

                // Repeat items need a playlist. Without one they fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:

                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo = listeningTo + currentItem.sourceUri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, DefaultNowPlayingText.getText(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                // Stopping goes through the service's own stop action, delivered by startService,
                // and only when the service is known.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text. All three are shown when
                // the value is non-empty and hidden otherwise. showTrackInfo always clears artist,
                // album and year, so those sections are hidden after a fetch.
                View itemView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out; before
                        // layout, scrollTo would have no content height to scroll within. It runs
                        // only when there is a description.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Streams: a source that differs from lastBadHtml gets a StreamMetadataTask reporting
            // through TrackLoadCallback; otherwise empty metadata is shown at once. Asset files
            // are read through an AssetFileDescriptor; other files go to StreamTrackInfoTask with
            // their source.
            AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                String source = infoItem.sourceUri;

                boolean isStream = infoItem.trackType.isStream();
                if (isStream) {
                    if (isNewBadHtml(source)) {
                        pendingInfoItem = infoItem;
                        TrackLoadCallback trackLoadCallback = new TrackLoadCallback(this, infoItem);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(trackLoadCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{source});
                    }
                    else {
                        showTrackInfo(infoItem, StreamMetadata.empty());
                    }
                }
                else {
                    pendingInfoItem = infoItem;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String sourceUri = infoItem.sourceUri;
                            // Assets live under the playlist folder when it is set. For example,
                            // folder F and source a.mp3 open F/a.mp3; an empty folder opens the
                            // source as given. playlist must be non-null here.
                            String folder = playlist.folder;
                            String assetPath = sourceUri;
                            if (folder != null && ! "".equals(folder)) {
                                assetPath = folder + "/" + sourceUri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoTask(this, infoItem));
                            }
                        }
                    }
                    else {
                        StreamTrackInfoTask streamInfoTask = new StreamTrackInfoTask(trackInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{source});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not rebuilt
                                // on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the managed dialog, so the next
                        // request builds a fresh one. If no task is running, the dialog only
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * True for a non-null source that differs from lastBadHtml. A null source returns false, which
     * leads to empty metadata.
     */
    private boolean isNewBadHtml(String source) {
        return source != null && ! source.equals(lastBadHtml);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone when the type is ringtone. Only then is SetRingtoneService given the
     * item, the folder and the type; it reports back to SetRingtoneReceiver by local broadcast.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (! hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the fetch callbacks with the fetched metadata. The fetch state is cleared at once,
     * and the dialog work is posted to the activity's handler, so the dialogs are changed on that
     * handler's thread.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    // Only metadata other than the shared empty() instance fills the stream
                    // section. The title gains two line breaks and the stream title when that is
                    // non-empty, and a non-zero status reads as online.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        }

                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.uniqueListeners });

                        trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners });

                        trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, new Object[] { metadata.maxListeners });

                        trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, new Object[] { metadata.bitrate });
                    }

                    else {
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so their sections stay hidden.
                    // The description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.sourceUri);
                }
            });
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The file name and max age travel as extras. The manager answers through
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.action.LOAD", null, this, Audio547055_PlaylistManager.class);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME", "Audio547055_playlist.json");

        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The manager takes the list from its static current-playlist slot, so that slot is set
        // before the service is started.
        Intent intent = new Intent("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.action.SAVE", null, this, Audio547055_PlaylistManager.class);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME", "Audio547055_playlist.json");

        Audio547055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager is seeded with a shell list that has folder, modes and id but no items. It
        // gets the four resource array ids to build the items itself, saves after expanding, and
        // answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547055_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        String folder = "Audio547055/playlist_989257_856181_547055";

        builder.folder = folder;

        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio547055_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547055_track_files);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547055_track_titles);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547055_track_descriptions);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547055_track_types);

        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.FILENAME", "Audio547055_playlist.json");

        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress runs until the expanded or error broadcast collapses it.
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view as a progress sign. Without a menu item, the request
     * is remembered in progressStartPending and started by onCreateOptionsMenu.
     */
    void startRefreshProgress() {
        boolean unableToStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            unableToStart = false;
        }
        progressStartPending = unableToStart;
    }

    /**
     * Collapses the action view if there is one, and always clears any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Looks up the seek bar again on each call. When the service holds this list, seeking is
     * enabled and duration, position, title and play state are shown. Otherwise everything resets
     * to 0:00 and no_track, blinking stops, and the rows are refreshed.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // Position and max use the same units the service reports, which TimeFormatter
                    // then formats.
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached, which playTrack
                    // forces, or when the status is empty or the placeholder. An error message set
                    // by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String progressText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progressText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);

                    String totalText;
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }
                    else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);
                    // Starts the once-a-second position updates only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Drags by the user seek only when this
                // list is the one playing, but the elapsed text follows the drag whenever the
                // service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String progressText = TimeFormatter.format(progress);
                                setCurrentTimeText(progressText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // Rows are refreshed so any playing-row state drawn by the adapter is cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     * This decides whether the ringtone item is offered and allowed.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter once, with this activity as both click and context-menu listener, and
     * later only swaps its playlist. Then it restores the saved scroll index and handles a pending
     * auto-play or refresh.
     */
    void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The index comes from saveListPosition and defaults to the top (0).
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // Plays only when the service is stopped, or paused on a different list, so coming
                // back to the screen does not restart a track the service already holds. The
                // auto-play index is used up either way.
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (refreshPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, refreshPending is left as it is.
                return;
            }
            refreshPending = false;
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the first fully visible row, with 0 when none is, together with the player state and
     * current index, in the activity's private preferences. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The track index is passed as each item's id, which lets onContextItemSelected recover the
     * row. The info item appears only when the item exists, and the ringtone item only on devices
     * with a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_AUDIO_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the whole list to the service and starts at the current index, or 0
            // without a playlist. The error count is reset first.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getTogglePauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this list. Otherwise they
                // only move the local selection and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId == GROUP_AUDIO_INFO) {
                // Sets the track to fetch and shows the progress dialog, which starts the fetch in
                // onPrepareDialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.trackType.isStream();
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            boolean logEvent = false;
            switch (groupId) {
                case GROUP_RINGTONE:
                    // Two steps: the write-settings permission first, then the storage permission
                    // in requestSaveAudio. The same pattern repeats for notification and alarm.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAudio(PERMISSION_SET_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
                        }
                        return true;
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAudio(PERMISSION_SET_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAudio(PERMISSION_SET_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, index);
                        }
                        return true;
                    }
                    break;

                case GROUP_SHARE:
                    // Shares one track's text. An empty text falls back to the default now-playing
                    // text.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningTo = getListeningText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, DefaultNowPlayingText.getText(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Builds a PLAY intent with the index, playlist id, manager action prefix and
                // title, plus a PendingIntent that reloads the saved list. The PLAY intent is then
                // wrapped as the cache's autoplay PendingIntent. Each PendingIntent takes a fresh
                // IdGenerator id as its request code, so they stay distinct.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isStream()) {
                            int requestCode = IdGenerator.nextId();
                            String title = audioItem.title;

                            Intent playTrackIntent = new Intent("com.cynelia.maulidbarzanjimp3offline.audio.action.PLAY", null, this, AudioService.class);
                            playTrackIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TRACK_INDEX", index);
                            playTrackIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playTrackIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYLIST_ID", playlist.id);
                            }
                            playTrackIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio547055_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playTrackIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio547055_PlaylistManager.createLoadIntent(this, "Audio547055_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playTrackIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);

                            // With the cache service bound, the download is started directly;
                            // otherwise an intent carries the same URI and autoplay PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.sourceUri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI", audioItem.sourceUri);
                                    downloadIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                logEvent = true;
                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // A plain download, offered only for downloadable tracks that are not
                        // streams. It goes through the bound service when there is one, otherwise
                        // through a DOWNLOAD intent.
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.sourceUri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI", audioItem.sourceUri);
                                downloadIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String sourceUri = audioItem.sourceUri;
                            // Cancels only while the track is QUEUED or DOWNLOADING, by sending
                            // FileDownloader the URI, the current time and the cache file name.
                            if (cacheService.currentCache != null && sourceUri != null && sourceUri.length() > 0) {
                                CacheItem.Status status = cacheService.currentCache.getStatus(sourceUri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.cynelia.maulidbarzanjimp3offline.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI", sourceUri);
                                    cancelIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                case GROUP_PLAY_TRACK:
                case GROUP_PLAY_TRACK_UNCACHED:
                    playTrack(index);
                    logEvent = true;
                    break;

                case GROUP_PLAY_PAUSE_PLAYBACK:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent pauseIntent = new Intent(audioService.getTogglePauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case GROUP_STOP_PLAYBACK:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                case GROUP_RESET_POSITION:
                    // For the playing row, this seeks to 0 and clears its cached progress. For
                    // other rows, it clears the cached progress only. Rows are redrawn when
                    // anything changed.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getSourceUri(index), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getSourceUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes through the bound service when there is one, otherwise
                            // through a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.sourceUri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI", audioItem.sourceUri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Play actions record the analytics event names; every handled group then returns
            // true.
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the permission is now granted and a request is
        // parked, it goes on to the storage step; otherwise the parked request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveAudio(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the request and asks for confirmation. OK opens the system write-settings screen for
     * this package, with the result coming back to onActivityResult; cancel and the negative
     * button drop the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelia.maulidbarzanjimp3offline"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Parks the request, then checks storage permission. If granted, it sets the sound now. If a
     * rationale is due, it confirms first and then requests with pendingRequestCode as the code.
     * Otherwise it requests directly. The result arrives in onRequestPermissionsResult.
     */
    private void requestSaveAudio(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio547055.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Each PERMISSION_SET_* code maps to its RingtoneManager type.
            switch (requestCode) {
                case PERMISSION_SET_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Syncs the cache with the list while the cache service is bound, either when it connects or
     * when the list arrives; a sync still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheServiceBound) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio547055.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs on a background thread with the activity's playlist and services. It returns true only
     * when some cache status changed, so onPostExecute redraws the rows only then. isCancelled is
     * checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio547055 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateNeeded = false;

            // With no list or no cache service, there is nothing to check and the result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            else {
                String storageState = Environment.getExternalStorageState();
                // Files count as present only while storage is mounted, read-only included.
                // Otherwise every downloaded entry is treated as missing.
                boolean storageOK = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean sameList = activity.playlist.isSameAs(servicePlaylist);

                    AudioItem servicePlayingItem = null;
                    // When the service holds another list, the empty item has no matching URI, so
                    // no row counts as the playing track.
                    if (sameList) {
                        servicePlayingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        servicePlayingItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String urlSource = item.sourceUri;

                            boolean samePlayingTrack = false;
                            if (servicePlayingItem != null && item.sourceUri != null && servicePlayingItem.sourceUri != null) {
                                // URIs are normalized and compared ignoring case, so small
                                // differences in form still match the playing track.
                                samePlayingTrack = (AudioItem.normalizeUri(item.sourceUri).equalsIgnoreCase(AudioItem.normalizeUri(servicePlayingItem.sourceUri)));
                            }

                            if (activity.audioCacheService.hasItem(urlSource)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(urlSource);

                                // An entry flagged as downloaded whose file is gone is unmarked,
                                // and the row will redraw.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (storageOK && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File path = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                        if (path.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (! fileExists) {
                                        activity.audioCacheService.markDownloaded(urlSource, false);
                                        updateNeeded = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (storageOK && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File path = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                        if (path.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.markDownloaded(urlSource, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(urlSource, CacheItem.Status.NONE);
                                    }
                                    updateNeeded = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued tracks start downloading. A row
                                // marked playing or streaming that is no longer the service's
                                // current track is set to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && ! item.trackType.isStream()) {
                                        activity.audioCacheService.download(item.sourceUri);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (! sameList || ! samePlayingTrack) {
                                        activity.audioCacheService.setStatus(urlSource, CacheItem.Status.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // The playing row gets the live state: STREAMING or PLAYING while
                            // playing, PAUSED when paused. In any other state its status is left
                            // as it is.
                            if (sameList && samePlayingTrack) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(urlSource, status);
                                updateNeeded = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the download flags are checked against the files.
                    // Rows that need no change are skipped with continue, and updateNeeded stays
                    // false for them.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String urlSource = item.sourceUri;
                            if (! activity.audioCacheService.hasItem(urlSource)) {
                                continue;
                            }
                            CacheItem cacheItem = activity.audioCacheService.getItem(urlSource);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (storageOK && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File path = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                    if (path.exists()) {
                                        fileExists = true;
                                    }
                                }
                                if (! fileExists) {
                                    activity.audioCacheService.markDownloaded(urlSource, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (storageOK && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File path = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                    if (path.exists()) {
                                        fileExists = true;
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.markDownloaded(urlSource, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(urlSource, CacheItem.Status.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            updateNeeded = true;
                        }
                    }
                }
            }
            return new Boolean(updateNeeded);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updateNeeded = ((Boolean) result).booleanValue();

            // A cancelled run never redraws, even if it found changes.
            if (! isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cynelia.maulidbarzanjimp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.STATE");
                intent.getIntExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant. A missing name or an
                // unknown one makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position,
                    // before the track has a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title, unless the no_track placeholder is
                        // already shown.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // Playing runs the full refresh, which also sets duration and restarts the
                        // once-a-second updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the adapter can mark the current
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cynelia.maulidbarzanjimp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cynelia.maulidbarzanjimp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String progressText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(progressText);
                }
            }
            else if ("com.cynelia.maulidbarzanjimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Text that arrives while the service is stopped
                // and a title is shown clears the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            }
            else if ("com.cynelia.maulidbarzanjimp3offline.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.cynelia.maulidbarzanjimp3offline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and stays until a later state or title
                // change replaces it.
                String text = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Names the sound type for the toast messages. Any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String getSetAsTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Selects the index on the screen's list, then looks the item up through the adapter's
     * playlist. Playback starts only if that item exists and the service is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
            Playlist adapterPlaylist = audioListAdapter.playlist;
            item = (adapterPlaylist != null ? adapterPlaylist.getItem(index) : null);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            // The PLAY intent carries only the track index; the list itself has just been handed
            // over directly.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TRACK_INDEX", index);

            startService(intent);
            // Nulling the cached title view makes updatePlaybackUi overwrite the title with the
            // new track's text.
            trackTitleView = null;
            // If the connection was lost, the service is bound again with the same intent; the
            // connection then refreshes the controls.
            if (! serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The stored preference comes first, with OFF as its default, so the list and service
     * fallbacks are reached only when no preferences are available. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, then the
     * list, then the service.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.playMode;
            }
            if (audioService != null) {
                return audioService.getPlayMode();
            }
            shuffleMode = Playlist.PlayMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.PlayMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                // SHUFFLE keeps the current drawable and only applies the active tint. Every other
                // mode resets to the plain shuffle icon with the inactive tint.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                // OFF and unknown modes use the plain repeat icon with the inactive tint.
                // ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the plain icon, both with the
                // active tint.
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for shuffle and repeat modes. It is separate from the activity
        // preferences that hold the list position.
        return getSharedPreferences("com.cynelia.maulidbarzanjimp3offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the screen's list, reshuffling it when turning shuffle on, then to the
     * service's list. The choice is saved under PLAYLIST_MODE, and a toast appears only for a
     * non-empty message.
     */
    private void setPlaylistMode(Playlist.PlayMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                // Reuse this screen's shuffle order so both lists play in the same order.
                boolean orderCopied = false;
                // The screen's order is copied when the service list is empty or the sizes match.
                // For example, 10 and 10 copy the order, while 10 against 8 makes the service
                // shuffle its own list.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (! orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter, the screen's list directly, and
        // preferences under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Hands a freshly loaded list to the service. If the service already holds another list that
     * is not the same playlist, it returns without handing over. Otherwise the service's current
     * track is selected in the new list and the player state is copied across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                Playlist current = playlist;
                boolean unchanged = true;
                // The screen's list is compared with the service's field by field. Only a
                // difference triggers the search for the current track.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (! ObjectUtils.equal(servicePlaylist.name, current.name) || ! ObjectUtils.equal(servicePlaylist.id, current.id)
                                || ! ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode) || ! ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || ! ObjectUtils.equal(servicePlaylist.playMode, current.playMode) || ! ObjectUtils.equal(servicePlaylist.loadState, current.loadState)
                                || ! ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || ! ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || ! ObjectUtils.equal(servicePlaylist.items, current.items) || ! ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    }
                    else {
                        unchanged = false;
                    }
                }
                if (! unchanged) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i ++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                            String sourceUri = currentItem.sourceUri;
                            if (index == -1 && sourceUri != null) {
                                for (int i = 0; i < size; i ++) {
                                    if (sourceUri.equalsIgnoreCase(newPlaylist.items.get(i).sourceUri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index that is not valid, including -1, leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whether or not the service had a list. The error count is reset with the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * -1 means the active tint comes from the toolbar theme's primary text colour. The inactive
     * tint is the theme's secondary text colour, falling back to the active one. Play, pause,
     * previous, next and the time texts take the active tint; shuffle and repeat take the inactive
     * one until their modes are applied.
     */
    private void applyToolbarColor(int textColorPrimary) {
        if (textColorPrimary == -1) {
            int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                this.activeColor = ThemeUtils.getTextColorPrimary(ThemeUtils.createThemedContext(this, textTheme));
            }
        }
        else {
            this.activeColor = textColorPrimary;
        }
        this.inactiveColor = this.activeColor;
        int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            this.inactiveColor = ThemeUtils.getTextColorSecondary(ThemeUtils.createThemedContext(this, textTheme), this.activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * The three text setters look their view up once and reuse it. A missing view makes them do
     * nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is stored even when there is no view, so saved state and the placeholder
        // checks still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * True only when both the service and the list exist and the service holds the same playlist.
     * Many controls use this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean samePlaylist = false;
        if (audioService != null && playlist != null) {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return samePlaylist;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and the list is this screen's;
        // in every other case the play button shows.
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The running flag stops a second post, which would double the blink rate.
     */
    private void startBlinking() {
        if (progressTicker != null) {
            ProgressTicker ticker = progressTicker;
            if (! ticker.running) {
                ticker.handler.postDelayed(ticker.task, ticker.intervalMillis);
                ticker.running = true;
            }
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up, so the view is never left
     * hidden once it exists.
     */
    void stopBlinking() {
        if (progressTicker != null && currentTimeView != null) {
            ProgressTicker ticker = progressTicker;
            ticker.handler.removeCallbacks(ticker.task);
            ticker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before API level 23 there is no separate write-settings permission, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so quick repeated toggles replace the text instead of queueing new
        // toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. Neither branch
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded or expanded lists replace the field; a failed
     * load leads to an expansion; an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced. It is true when the service exists and
                // either has no list or holds the same playlist as the old one, so the service
                // then also gets the loaded list.
                boolean samePlaylist = ! (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio547055_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The stored modes override whatever the loaded file carried, so the
                    // indicators, the list and the preferences agree.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager before the service and
                    // cache are brought up to date.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    startCacheSync();
                    updatePlaybackUi();
                    // A paused service on this list makes the elapsed time blink again after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = ! (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio547055_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    startCacheSync();
                }
                // Progress stops even if no list came back.
                stopRefreshProgress();
            }
            else if ("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache file may arrive after the list: the sync runs again to see both.
                startCacheSync();
            }
            else if ("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error affects the screen, by stopping the refresh progress. A
                // STATUS value that is not a PlaylistStatus constant makes valueOf throw.
                String status = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
