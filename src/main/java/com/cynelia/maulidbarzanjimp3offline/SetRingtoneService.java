/*
 * Each request runs on the IntentService worker thread. The ringtone type picks the public folder,
 * and the source is copied into a file in that folder named after the source URI's last path
 * segment. The file is then registered with MediaStore and set as the default for the type. An
 * IOException anywhere on this path leaves the ERROR action in place for the final broadcast.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio into the public Ringtones, Notifications or Alarms folder, adds it to
 * MediaStore and makes it the default sound of its type. RINGTONE_SET or ERROR is broadcast when
 * done.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type extra is treated as a ringtone.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;

            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }

        // The action starts as ERROR and changes to RINGTONE_SET only after the insert yields a
        // URI, so a failed copy or an empty insert both broadcast ERROR.
        String action = PREFIX + "ERROR";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs returns false when the folder already exists, so its result is not checked; a
            // folder that can't be made shows up as an IOException when the output file is opened.
            dir.mkdirs();
            // For a source such as "media/track.mp3" the file is "track.mp3"; an existing file of
            // that name is truncated and overwritten by the copy.
            File file = new File(dir, Uri.parse(item.sourceUri).getLastPathSegment());

            // An asset path joins folder and source as the screen does; a null or empty folder
            // uses the source alone.
            InputStream in;
            if (item.isAsset()) {
                String assetPath = item.sourceUri;
                if (folder != null && ! "".equals(folder)) {
                    assetPath = folder + "/" + item.sourceUri;
                }
                in = getAssets().open(assetPath);
            }
            else {
                in = new URL(item.sourceUri).openStream();
            }
            // The nested finally blocks close the output before the input, and close the input
            // even when opening the output throws.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // Copies in 8 KB chunks until read returns -1; each write uses only the count
                    // actually read.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types, exactly one of these flags is true, marking which
            // sound list the entry belongs to.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            // insert returns null when the provider adds no row; then no default is changed and
            // ERROR is still broadcast.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(action);
        // LocalBroadcastManager matches intent categories against each receiver's filter, so a
        // receiver's filter must also list CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Goes only to receivers registered in this process through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
