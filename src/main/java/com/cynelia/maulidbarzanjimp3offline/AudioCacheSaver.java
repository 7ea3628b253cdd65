/*
 * write turns a map into the JSON object that AudioCacheLoader.read parses and replaces the file
 * with it. onHandleIntent takes the map registered under the requested name, writes it and
 * broadcasts the outcome locally. AudioCacheUpdater reuses both write and notification.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to that file in the app's files and reports SAVED or
 * ERROR. It is started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the JSON form AudioCacheLoader.read reads.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("downloaded", item.downloaded);
                // Putting a null fileName removes the key instead of writing JSON null, so read
                // gets the name back as null.
                record.put("fileName", item.fileName);
                record.put("status", item.status.name());
                record.put("progress", item.progress);
                json.put(entry.getKey(), record);
            }
            // MODE_PRIVATE truncates an existing file, so each save writes the whole map afresh.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException("Unwritable cache " + filename, e);
        }
    }

    /**
     * The notification the saver and the updater show on the "audio_cache" channel while they
     * work.
     */
    static Notification notification(Context context) {
        // The channel is named only by id; from Android O on, the channel must already exist for
        // the notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, because a service started with startForegroundService has to enter the
        // foreground promptly or the system ends the app.
        startForeground(R.id.audio_cache_notification, notification(this));
        String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");
        String result;
        try {
            write(this, filename, AudioCacheService.getCache(filename));
            result = "SAVED";
        } catch (IOException e) {
            // JSON and file failures both arrive as IOException, so either one reports ERROR.
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.cynelia.maulidbarzanjimp3offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification; IntentService stops the service itself once no
        // intents are left.
        stopForeground(true);
    }
}
