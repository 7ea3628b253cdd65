package com.cynelia.maulidbarzanjimp3offline;

/**
 * The audio cache's settings: caching and the automatic download of queued tracks are both on.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
