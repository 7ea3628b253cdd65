package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current: KEY is marked downloaded at
 * PATH in that file's map (the registered one, else the file's) and the map is saved. SAVED or
 * ERROR carries all the extras back. Started with startForegroundService, it stays in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.KEY");
        String result;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheLoader.read(this, filename);
            }
            cache.setPath(key, intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.cynelia.maulidbarzanjimp3offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
