/*
 * An IntentService handles load requests one after another on its worker thread. onHandleIntent
 * parses the named file with read and passes the map to AudioCacheService.registerCache. It then
 * sends the outcome as a local broadcast whose action ends in the result word. AudioCacheUpdater
 * also calls read directly when no map is registered for a file.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Reads a cache file from the app's files, registers its map under the file's name and reports
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The file holds one JSON object: source URI to {downloaded, fileName, status, progress}.
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The whole file is buffered first, since JSONObject parses only complete text.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // UTF-8 matches the charset AudioCacheSaver.write encodes with.
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            AudioCacheMap cache = new AudioCacheMap(null);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.downloaded = record.getBoolean("downloaded");
                // Only fileName is optional, and a missing key gives null, which
                // AudioCacheMap.contains counts as not cached. The other three fields throw
                // JSONException when absent.
                item.fileName = record.optString("fileName", null);
                // valueOf throws IllegalArgumentException for an unknown status name. That
                // exception is caught below with JSONException and rethrown as IOException, so a
                // malformed file reports ERROR, not FILE_NOT_FOUND.
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                item.progress = record.getInt("progress");
                cache.items.put(key, item);
            }
            return cache;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // E.g. a missing file gives the action ending in
        // AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.cynelia.maulidbarzanjimp3offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.FILENAME", filename);
        // MERGE_AND_DELETE is not acted on here; it is echoed from the request, false when absent,
        // for the receiver to use.
        broadcast.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
