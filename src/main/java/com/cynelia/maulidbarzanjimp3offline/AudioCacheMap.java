package com.cynelia.maulidbarzanjimp3offline;

// SKELETON (issue 7)
final class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheOperations.StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String fromUri) { return false; }
    boolean hasEntry(String fromUri) { return false; }
    CacheItem getItem(String fromUri) { return CacheItem.empty(); }
    CacheItem.Status getStatus(String fromUri) { return CacheItem.Status.NONE; }
    void setStatus(String fromUri, CacheItem.Status status) { }
    void setProgress(String fromUri, int progress) { }
    void setDownloaded(String fromUri, boolean downloaded) { }
    void setPath(String fromUri, String path) { }
    String getPath(String fromUri) { return ""; }
    String getDirectory() { return ""; }
    String allocatePath(String fromUri) { return ""; }
    void mergeFrom(AudioCacheMap other) { }
}
