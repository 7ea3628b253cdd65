package com.cynelia.maulidbarzanjimp3offline;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by source URI. The map is read by the saver and the
 * cache sync off the main thread, so it is concurrent.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheOperations.StatusListener statusListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The record for fromUri, created on first use by the setters.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * True for a record that is downloaded and has a file name.
     */
    boolean contains(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    boolean hasEntry(String fromUri) {
        return items.containsKey(fromUri);
    }

    CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        entry(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).downloaded = downloaded;
    }

    /**
     * Only the file's name is kept; the file lives in getDirectory.
     */
    void setPath(String fromUri, String path) {
        entry(fromUri).fileName = new File(path).getName();
    }

    /**
     * key is a source URI with a record, or a record's file name as CacheSyncTask passes it. A
     * record without a file name gives "".
     */
    String getPath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        if (name == null || name.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The app's download folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cynelia.maulidbarzanjimp3offline/files/" + Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    /**
     * A path in getDirectory named after the URI's last segment that no file has yet; a taken name
     * gets a number in front, e.g. "1_track.mp3".
     */
    String allocatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i ++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Copies every record of other into this map; other's records replace those of the same URI.
     */
    void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }
}
