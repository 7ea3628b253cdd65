/*
 * Keeps an in-memory map of audio download entries for one named cache file and coordinates helper
 * services around it: FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver read and
 * write cache files, and AudioCacheUpdater records downloads that finish for a cache that is no
 * longer current. Requests arrive as onStartCommand actions or binder calls. Helpers answer with
 * local broadcasts, which the four inner receivers apply and re-broadcast. Shared state is
 * currentCache with currentFilename, the static registry of maps by filename, the pending set and
 * active count that hold the foreground notification, and the timestamps that decide when to save.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service. onCreate must run before anything sends a broadcast, because
 * broadcaster is only assigned there.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {

    /**
     * Process-wide map from cache filename to its AudioCacheMap, created lazily by registerCache.
     * startSave registers a map here before passing only its filename to AudioCacheSaver. Being
     * static, entries outlive this service instance until they are replaced or removed.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Local broadcast manager assigned in onCreate. Every broadcast method and every receiver
     * reply goes out through it.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Map for the file named by currentFilename, which all item queries and status updates use.
     * setCurrentFile and mergeCache replace it, and it is null after onDestroy.
     */
    AudioCacheMap currentCache;
    /**
     * Empty until setCurrentFile runs. While it is empty, startSave ignores requests, so
     * saveIfChanged cannot save anything before a file is chosen.
     */
    String currentFilename = "";
    /**
     * Optional outside listener. When set, cacheStatusListener passes each status change on to it
     * after the local broadcast.
     */
    private AudioCacheOperations.StatusListener statusListener;
    /**
     * Given to the maps this service creates or adopts. Deletions reported by a map become a
     * DELETED broadcast on success, or an ERROR broadcast with the unable_to_delete_file text and
     * path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fn, path, ok) -> {
        if (ok) {
            broadcastDeleted(fn, path);
        } else {
            broadcastErrorMessage(fn, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Each receiver is created and registered in onCreate only while null, and unregistered and
     * nulled in onDestroy, so none is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped by every status change and by each completed load. hasChanges compares it with
     * lastSaveTime, the start of the last completed save, so a change counts as unsaved until a
     * save started after it ends.
     */
    private long lastChangeTime;
    /**
     * Set to saveStartTime only when the saver reports SAVED for the file being saved. It starts
     * at 0, so any stamped change makes hasChanges true.
     */
    private long lastSaveTime;
    /**
     * Taken when startSave launches the saver, so changes during the save remain newer than the
     * recorded save.
     */
    private long saveStartTime;
    /**
     * URIs with a download in flight. Repeated startDownload calls for them return early, and
     * completion replies use it to decide whether to decrement activeDownloads. It becomes null
     * whenever it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads that hold the foreground notification. decrementActive clamps it at 0 and leaves
     * the foreground state there.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the save in progress, or empty. It drops a second save of the same file and is
     * matched against saver replies so that replies for other names are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty. It drops a repeated load of the same name and is
     * matched against loader CANCELLED, ERROR and FILE_NOT_FOUND replies.
     */
    private String loadingFilename;
    /**
     * Load to start once the running save ends. Each saver reply for the saving file starts it
     * through loadFile, and loadFile clears it when it starts that name.
     */
    private String queuedFilename = "";

    /**
     * Gives the instance a usable map before onCreate. onCreate keeps this map, unless it is the
     * shared EMPTY instance, and attaches the status listener.
     */
    public AudioCacheService() {

        currentCache = new AudioCacheMap(deleteListener);
    }

    /**
     * Stores cache under filename, or removes the entry when cache is null. A null or empty
     * filename is ignored. Example: registerCache("a", m) and then registerCache("a", null) leaves
     * getCache("a") returning null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Reads back the flag that markNotFound writes into the private "AudioCacheService"
     * preferences under "notfound_" plus the filename. Returns false for an empty name or for a
     * name never marked.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Saves the current file only when some change is newer than the last completed save. It runs
     * when the last active download ends and on destroy.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();
            startSave(currentFilename, currentCache);
        }
    }

    /**
     * Registers cache under filename, then launches AudioCacheSaver as a foreground service with
     * just the filename, and records the name and start time that the SAVED reply is checked
     * against. A request for the file already being saved is dropped, not queued, so its later
     * changes wait for the next save trigger.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(savingFilename)) {
            return;
        }

        Intent service = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, cache);
        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, service);
    }

    /**
     * Returns null for an empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null) {
            return null;
        }

        return cacheRegistry.get(filename);
    }

    /**
     * Persists the flag that isNotFound reads. apply updates the in-memory preferences at once and
     * writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Example: a status change stamped at 1000 after a save that started at 900 and completed
     * gives 1000 > 900, so a save is due.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs when the loader reports a file flagged MERGE_AND_DELETE. The map registered under
     * filename absorbs the current map's entries and becomes current under currentFilename. The
     * name filename is then flagged not found, its stored file is deleted and its registry entry
     * is dropped. Returns false and changes nothing when filename is empty, equals the current
     * file or has no registered map.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap cache = AudioCacheService.getCache(filename);

        if (cache == null) {
            return false;
        }

        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;

            // The merge is skipped when the loaded map is already current, so a map is never
            // merged into itself.
            if (cache != currentCache && currentCache != null) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
            // Registers the merged map again under the current name, so a later save of
            // currentFilename writes the merged entries.
            AudioCacheService.registerCache(currentFilename, currentCache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // stored cache file is looked for.
        File defaultCacheFile = getFileStreamPath(filename);
        String path = defaultCacheFile.getAbsolutePath();

        // the merged cache file is removed; the result is not used
        if (defaultCacheFile.exists()) {
            new FileDeleteTask(new MergedCacheDeleteCallback(this, path)).execute(path);
        }

        // Leaves only currentFilename pointing at the merged map: the old name is flagged not
        // found and removed from the registry.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
            AudioCacheService.cacheRegistry.remove(filename);
        }
        return true;
    }

    /**
     * Built once and reused, so every progress update edits the same notification.
     * setOnlyAlertOnce keeps updates silent, and the channel id matches the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))

                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Nulling the set when it empties lets isPending short-circuit and addPending recreate it on
     * the next download.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Called once for each counted download that finishes, is cancelled or fails. Example: with
     * two downloads started the count is 2. The first end brings it to 1 and nothing else happens.
     * The second brings it to 0, saves unsaved changes and removes the foreground notification.
     */
    private void decrementActive() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/' or, when there is none, after the last '\\'. A path with
     * neither comes back whole. Example: "/data/a/b.mp3" gives "b.mp3", and null gives an empty
     * string.
     */
    private static String fileName(String path) {
        if (path == null) {
            return "";
        }

        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }

        return (index < 0) ? path : path.substring(index + 1);
    }

    /**
     * Adding a URI that is already present changes nothing, so the DOWNLOADING reply can add it
     * again safely.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, used when no error text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves currentCache under the given name, registering it there too, even when that name
     * differs from currentFilename.
     */
    final void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Passes the progress to the current map. Does nothing when there is no map, as after
     * onDestroy.
     */
    public final void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI", fromURI);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Switches to the map for filename. With no registered map, a fresh one is registered and an
     * asynchronous load starts, and the loader's LOADED reply calls back here with force set. With
     * a registered map, that map is adopted and given this service's listeners.
     */
    final void setCurrentFile(String filename, boolean force) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        if (cache == null) {
            currentCache = new AudioCacheMap(deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;

            // force merges the previous map's entries into a different registered map, so items
            // changed while a load ran are not lost. Without force the previous map is simply
            // replaced.
            if (force && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }

        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk (the item is
     * marked READY and ALREADY_IN_CACHE is broadcast) or when a download was handed to
     * FileDownloader. Returns false when there is no map, the URI is empty or caching is disabled.
     * A new download enters the foreground, marks the item QUEUED, allocates its target path and
     * starts FileDownloader.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        // Built before the guards so that startForeground has it ready. The empty text replaces a
        // file name left by an earlier progress update.
        Notification preNotification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Without overwrite, a known entry whose file still exists is reused. An entry whose file
        // is gone falls through to a fresh download.
        if (!overwrite && currentCache.contains(fromUri)) {
            String path = currentCache.getPath(fromUri);
            File file = new File(path);

            if (file.exists()) {
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH", path);
                broadcaster.sendBroadcast(intent);
                return true;
            }
        }

        if (!CacheSettings.isEnabled()) {
            return false;
        }

        // Only a download handed to FileDownloader holds the notification; its end decrements.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, preNotification);
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // mkdirs creates the whole directory chain and only returns false when nothing was
        // created, for example when the directory already exists.
        new java.io.File(currentCache.getDirectory()).mkdirs();
        // The allocated path is stored first, so the TO_PATH extra below reads it back from the
        // map.
        String path = currentCache.allocatePath(fromUri);
        currentCache.setPath(fromUri, path);

        Intent service = new Intent(this, FileDownloader.class);
        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI", fromUri);
        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH", currentCache.getPath(fromUri));
        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.ACCEPT_HEADER", "audio/*");
        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY", autoplay);
        // The cache filename travels with the download. Replies can then be matched to the current
        // file, or forwarded to AudioCacheUpdater if the service has switched files in the
        // meantime.
        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        service.putStringArrayListExtra("com.cynelia.maulidbarzanjimp3offline.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(service);
        // Marked pending after the downloader is started. A later DOWNLOADING reply adds the URI
        // again without effect.
        addPending(fromUri);

        return true;
    }

    /**
     * Starts AudioCacheLoader unless a load of that same name is running. The reply arrives in
     * AudioCacheLoaderReceiver. Starting the queued name consumes the queue, so the same load is
     * not started twice.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFilename)) {
            return;
        }

        Intent service = new Intent(this, AudioCacheLoader.class);

        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(service);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    final void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI", fromURI);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Passes the flag to the current map and does nothing without one.
     */
    public final void markDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * False for a null URI and when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Download without overwrite or autoplay, so an entry whose file still exists is reused.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The argument is a map key, and onStartCommand passes the FROM_URI extra here. Returns true
     * whenever the key is in the map, before any asynchronous delete finishes, and the outcome
     * arrives later as DELETED or ERROR. A file already missing resets the entry at once without a
     * broadcast, and an entry with no path returns true unchanged.
     */
    public final boolean deleteFile(String filename) {
        if (currentCache == null || filename == null ||
                filename.length() <= 0 || !CacheSettings.isEnabled()) {
            return false;
        }

        if (currentCache.contains(filename)) {
            String path = currentCache.getPath(filename);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // Runs when FileDeleteTask finishes. The entry is reset to not downloaded and
                    // READY before DELETED is sent, so listeners see the updated state.
                    new FileDeleteTask((ok) -> {
                        if (ok) {
                            currentCache.setDownloaded(filename, false);
                            currentCache.setStatus(filename, CacheItem.Status.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file,
                                    path));
                        }
                    }).execute(path);
                } else {
                    currentCache.setDownloaded(filename, false);
                    currentCache.setStatus(filename, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty() instead of null when no map is current.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    /**
     * hasEntry is the check the receivers use to accept replies for another cache. startDownload
     * uses contains instead to decide whether to reuse a file.
     */
    public final boolean hasItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasEntry(fromUri);
        }

        return false;
    }

    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }

        return false;
    }

    /**
     * Returns an empty string, not null, when there is no current map.
     */
    public final String getPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }

        return "";
    }


    /**
     * Sent after a successful plain load or after a merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder wrapping this service, through which clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Creates the low-importance audio_cache channel on API 26 and later, which the foreground
     * notification needs. Attaches cacheStatusListener to the current map and registers the four
     * receivers. Clearing the saving and loading names at registration means no leftover name can
     * match a reply.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel is hidden on the lock screen and has no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

        }

        // A fresh map replaces the shared EMPTY instance before a listener is attached to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteListener);
        }

        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.maulidbarzanjimp3offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cynelia.maulidbarzanjimp3offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cynelia.maulidbarzanjimp3offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.maulidbarzanjimp3offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cynelia.maulidbarzanjimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cynelia.maulidbarzanjimp3offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cynelia.maulidbarzanjimp3offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.maulidbarzanjimp3offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cynelia.maulidbarzanjimp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cynelia.maulidbarzanjimp3offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no reply touches the map afterwards. It then starts a
     * final save of unsaved changes, which runs as its own service. Last, it detaches the
     * listeners, so the map left in the static registry stops calling this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
     * FILENAME is absent or empty. DOWNLOAD and DELETE act on FROM_URI. START and SET_ITEM only
     * keep the service started. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.START")) {
        } else if (action.equals("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Example: ONLY_IF_CHANGED with lastChangeTime 500 and lastSaveTime 500 skips the
            // save. Without the flag, the save runs regardless of changes.
            if (!intent.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.ONLY_IF_CHANGED", false)
                    || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadFile(filename);
        } else if (action.equals("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.
                    getParcelableExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI");
            deleteFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Attached to each map this service makes current. Each reported change stamps lastChangeTime,
     * which marks the cache unsaved. It then broadcasts STATUS_CHANGE with the status name and URI
     * and finally notifies the outside listener.
     */
    private StatusListener cacheStatusListener = (fromUri, status) -> {

        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.STATUS", status.name());
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    };

    // Hands a download that belongs to another cache file over to AudioCacheUpdater.
    private void forwardToUpdater(String audioCacheFilename, String key, String path,
                                  Intent saveIntent) {
        // Any null or empty argument skips the hand-off entirely.
        if (audioCacheFilename == null || audioCacheFilename.isEmpty()
                || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }

        Intent service = new Intent("com.cynelia.maulidbarzanjimp3offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);

        // Copies every extra of the downloader reply, including AUTOPLAY and its intent, before
        // the cache name, key and path are set. The explicit values therefore override any copied
        // ones.
        if (saveIntent != null) {
            service.putExtras(saveIntent.getExtras());
        }

        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.KEY", key);
        service.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PATH", path);
        ContextCompat.
                startForegroundService(this, service);
    }

    /**
     * Handles replies for downloads forwarded to AudioCacheUpdater. SAVED fires the autoplay
     * intent if requested and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR release the active
     * count only if the key is still pending, so a download already settled by
     * FileDownloaderReceiver is not counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY", false);

                if (autoplay) {
                    PendingIntent autoplayIntent = intent.
                            getParcelableExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // Example: a download for a file the service switched away from, with no entry in
                // the current map, stays pending until this reply, which then ends it. A download
                // already settled by the downloader receiver only gets the broadcast.
                if (isPending(key)) {
                    removePending(key);
                    broadcastDownloaded(key, path);
                    decrementActive();

                } else {
                    broadcastDownloaded(key, path);
                }

                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        decrementActive();
                    }
                }

                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    decrementActive();
                }
            }
        }
    }

    /**
     * Applies FileDownloader replies to the current map. A reply counts as current when its cache
     * filename matches currentFilename; otherwise it still applies if the current map has an entry
     * for the URI. DOWNLOADED replies for another cache file are also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
                    intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUDIO_CACHE_FILENAME");
            // A reply without a cache filename never counts as current.
            boolean current = (audioCacheFilename != null
                    && audioCacheFilename.equals(currentFilename));

            if ("com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!current && !currentCache.hasEntry(fromUri)) {
                    return;
                }

                String path = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH");
                currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPending(fromUri);
                Intent downloading = new Intent();
                downloading.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI", fromUri);
                downloading.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH", path);
                broadcaster.sendBroadcast(downloading);
                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (current || currentCache.hasEntry(fromUri)) {
                    String path = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH");
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.
                            getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.
                                getParcelableExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Captured before removePending makes isPending false. A current reply
                    // decrements even when the URI was not pending; a non-current reply decrements
                    // only if the URI still was.
                    boolean reduceCount = current || isPending(fromUri);
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, path);
                    if (reduceCount) {
                        decrementActive();
                    }
                }

                // Forwarded even when the current map also took the update, because the download
                // belongs to another cache file.
                if (!current) {
                    String path = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH");
                    forwardToUpdater(audioCacheFilename, fromUri, path, intent);
                }

                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!current && !currentCache.hasEntry(fromUri)) {
                    return;
                }

                // The byte counts are cast to int for the progress bar. A total of 0, the default
                // when the extra is missing, removes the bar.
                long progress = intent.getLongExtra("com.cynelia.maulidbarzanjimp3offline.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.cynelia.maulidbarzanjimp3offline.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH");
                String fileName = (path != null) ? fileName(path) : "";
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Uses the foreground notification's id, so progress replaces its content instead
                // of adding a second notification.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!current && !currentCache.hasEntry(fromUri)) {
                    return;
                }

                // The status is set before the count check, so listeners see CANCELLED even when
                // nothing was pending.
                currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                if (current || isPending(fromUri)) {
                    removePending(fromUri);
                    decrementActive();
                }

                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!current && !currentCache.hasEntry(fromUri)) {
                    return;
                }

                currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                // A non-empty downloader message is rebroadcast as ERROR without a FILE extra;
                // otherwise the generic error with an empty FILE is sent.
                String errorMessage =
                        intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent error = new Intent();
                    error.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.ERROR_MESSAGE", errorMessage);
                    broadcaster.sendBroadcast(error);
                } else {
                    broadcastError();
                }

                if (current || isPending(fromUri)) {
                    removePending(fromUri);
                    decrementActive();
                }
            }
        }
    }

    /**
     * Handles loader replies. Replies flagged MERGE_AND_DELETE belong to merging another cache
     * file into the current one: LOADED merges through mergeCache, FILE_NOT_FOUND only records the
     * flag and ERROR is ignored. None of these touch loadingFilename. Other replies apply only to
     * the file being loaded or still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");

                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean merge = intent.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    if (AudioCacheService.this.mergeCache(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                    // force merges items changed during the load into the map registered for this
                    // name.
                    AudioCacheService.this.setCurrentFile(filename, true);

                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }

                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver replies for the name recorded by startSave and ignores replies for any other
     * name. Each outcome clears savingFilename and then starts the queued load, so a queued load
     * begins only after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");

                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }

                // Changes made while the save ran are newer than it, so they stay unsaved.
                lastSaveTime = saveStartTime;
                Intent saved = new Intent();
                saved.setAction("com.cynelia.maulidbarzanjimp3offline.AudioCache.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME", filename);
                broadcaster.sendBroadcast(saved);
                // Cleared so the same file can be saved again.
                AudioCacheService.this.savingFilename = "";

                if (AudioCacheService.this.queuedFilename != null
                        && AudioCacheService.this.queuedFilename.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                    AudioCacheService.this.queuedFilename = "";
                }

                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null
                            && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }

                return;
            }

            if ("com.cynelia.maulidbarzanjimp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null
                            && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }


}
