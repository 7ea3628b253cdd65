package com.cynelia.maulidbarzanjimp3offline;

/**
 * One track's record in an audio cache map: whether its file is downloaded, the file's name in the
 * download folder, its status and its stored progress.
 */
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
