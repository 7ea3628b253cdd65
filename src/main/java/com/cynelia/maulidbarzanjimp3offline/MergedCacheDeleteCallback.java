/*
 * Delete callback for a merged cache file: it keeps the service and path but does nothing with the
 * result.
 */
package com.cynelia.maulidbarzanjimp3offline;

final class MergedCacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergedCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean deleted) {
    }
}
