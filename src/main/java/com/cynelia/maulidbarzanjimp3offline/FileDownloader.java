/*
 * Fetches a URL into a local file inside an IntentService, so downloads run one at a time on its
 * worker thread in the order they arrive. Each stage is reported as a local broadcast whose action
 * is BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, carrying back
 * the request's URI, path, cache file name and autoplay extras. onStartCommand, on the main
 * thread, marks a URI in a concurrent set. The copy loop polls that set between buffers, and the
 * queued CANCEL intent clears the mark once it reaches the worker.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on the worker thread, one download at a time, and reports through
 * local broadcasts. A CANCEL is taken in onStartCommand, so it reaches the download that is
 * running; it applies to the downloads of its URI queued before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.cynelia.maulidbarzanjimp3offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.cynelia.maulidbarzanjimp3offline.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.cynelia.maulidbarzanjimp3offline.extra.FROM_URI";

    /**
     * URIs with a CANCEL not yet handled on the worker thread.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so the mark is seen at once by a download of that
        // URI already looping on the worker thread; the CANCEL intent itself still goes on to
        // super and is queued.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        // Every download of this URI queued before the CANCEL has run by now.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Clearing the mark here lets a download of the same URI queued after the CANCEL run
            // normally.
            cancelled.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH");
        File file = new File(toPath);
        // Sent before connecting, so receivers hear DOWNLOADING even for a request that then ends
        // in ERROR or CANCELLED.
        broadcast(intent, "DOWNLOADING");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status but 200, such as 206 or 404, ends as ERROR before the output file is
            // opened, so a file already at TO_PATH is left as it was.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // The type is compared without its parameters, e.g. "text/html; charset=utf-8" as
            // "text/html".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.cynelia.maulidbarzanjimp3offline.extra.UNACCEPTABLE_MIME_TYPES");
            // The bare type is lower-cased, e.g. "Audio/MPEG; x=1" is looked up as "audio/mpeg",
            // so list entries only match in lower case; a missing Content-Type or list skips the
            // check.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }

            // getContentLength gives -1 when the length is unknown or too large for an int, and
            // that -1 is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first buffer always report, since any current time minus 0
            // is over 500.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before writing, so the buffer that sees the mark is dropped;
                    // breaking out leaves the try, which closes both streams before the delete
                    // below.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;

                    // At most one progress report every half second.
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = echo(intent, "PROGRESS");
                        progress.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }

            // The mark is read again rather than remembered from the loop, so a CANCEL taken after
            // the last buffer still deletes the finished file, and an empty body for a marked URI
            // also ends as CANCELLED.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // A failure in connecting, reading or writing removes whatever part of the file was
            // written before the exception's text is reported.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of that name carrying the download's own extras back.
     */
    private static Intent echo(Intent download, String name) {
        // E.g. the name DOWNLOADED gives the action BROADCAST_PREFIX + "DOWNLOADED"; extras absent
        // from the request come back as null, and AUTOPLAY as false.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, download.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH",
                download.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.TO_PATH"));
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUDIO_CACHE_FILENAME",
                download.getStringExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY",
                download.getBooleanExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY", false));
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY_INTENT",
                (Parcelable) download.getParcelableExtra("com.cynelia.maulidbarzanjimp3offline.extra.AUTOPLAY_INTENT"));
        return intent;
    }

    private void broadcast(Intent download, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(echo(download, name));
    }

    private void broadcastError(Intent download, String message) {
        Intent error = echo(download, "ERROR");
        error.putExtra("com.cynelia.maulidbarzanjimp3offline.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
