package com.cynelia.maulidbarzanjimp3offline;

// SKELETON (issue 7)
final class CacheItem {

    enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    boolean downloaded;
    String fileName;
    Status status = Status.NONE;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
