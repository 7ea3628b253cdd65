/*
 * Every call is keyed by a track's source URI. The record calls match AudioCacheMap's getters and
 * setters, and StatusListener is the type AudioCacheMap.setStatus notifies.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.app.PendingIntent;

/**
 * The calls AudioCacheService offers its bound clients.
 */
interface AudioCacheOperations {

    /**
     * Called on the thread that set the status, after the new status is stored.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    boolean deleteFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    void markDownloaded(String fromUri, boolean downloaded);
}
