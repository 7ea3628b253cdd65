/*
 * Checks the screen's context menu entries that set a track as a sound: the item's group picks
 * ringtone, notification or alarm, and its id picks the track. The tests walk the write-settings
 * dialog and settings page, then the storage permission request, and check that refusals, a stream
 * track, a missing phone or unmounted storage set nothing. A fake media provider keeps the
 * inserted rows, so each test can read the row values and the default sound URI RingtoneManager
 * reads back. The last test starts SetRingtoneService directly and checks that a failed copy
 * broadcasts ERROR.
 */
package com.cynelia.maulidbarzanjimp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The media table: keeps the inserted rows and gives a row's type from its file name.
     * RingtoneManager asks the type of the URI with the user id added ("0@media"), and the test
     * resolver finds providers by the authority as written, so both are registered.
     */
    public static class MediaRows extends ContentProvider {
        /**
         * Row ids are 1-based positions in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the size after adding, so the first row is /1, matching the URIs the tests
            // expect.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the id back to its index and guesses the type from the stored path, so a row
            // saved as "track1.wav" reports an audio type.
            return URLConnection.guessContentTypeFromName(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private AppHost host;
    private MediaRows media;
    private Audio547055 screen;

    @Before
    public void setUp() {
        // Set up before the screen is built, so its content resolver can reach the fake provider.
        media = Robolectric.setupContentProvider(MediaRows.class, "media;0@media");
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio547055.class, host.launchIntent(Audio547055.class)).setup().get();
        host.idle();
    }

    /**
     * The settings page's switch is the write-settings app op.
     */
    private void allow(boolean writeSettings, boolean storage) {
        // The switch on the settings page is modelled by the app op: MODE_ERRORED for off,
        // MODE_ALLOWED for on.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void select(int group, int track) {
        // The item id is the track index and the group is the sound type: 1 ringtone, 2
        // notification, 3 alarm, as the per-type test pairs them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.idle();
    }

    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.idle();
    }

    private void answerStorage(int result) {
        // Checks that the screen asked for storage only, then hands back the given result.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        host.idle();
    }

    private Uri sound(int type) {
        // The default sound of that type as stored in system settings, or null when none was set.
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    }

    private static byte[] asset(String name) throws Exception {
        // Read from the source tree, so the copied file can be compared byte for byte with what
        // the app ships.
        return Files.readAllBytes(new File("src/main/assets/Audio547055/playlist_989257_856181_547055", name).toPath());
    }

    @Test
    public void ringtoneThroughWriteSettingsAndStoragePermission() throws Exception {
        // Nothing allowed: choosing the first track as ringtone shows the prompt, and accepting it
        // opens the write-settings page for this package.
        allow(false, false);
        select(1, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settingsPage = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.getAction());
        assertEquals("package:" + screen.getPackageName(), settingsPage.getDataString());

        // The switch is turned on before the page returns RESULT_CANCELED; the flow still moves on
        // to storage, unlike the refused test where the same result with the switch off asks for
        // nothing.
        allow(true, false);
        shadowOf(screen).receiveResult(settingsPage, android.app.Activity.RESULT_CANCELED, null);
        host.idle();
        // Storage is granted on the app and in the result handed back to the screen.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorage(PackageManager.PERMISSION_GRANTED);

        // The ringtone now points at row 1, titled "Part One", and the file was copied into the
        // public Ringtones folder under its asset name.
        assertEquals(Uri.parse("content://media/external/audio/media/1"), sound(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Part One", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        assertEquals(file.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(asset("track1.wav"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void eachEntrySetsItsOwnSoundType() throws Exception {
        // Both allowed up front, so each entry goes straight to the copy.
        allow(true, true);
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int group = 1; group <= 3; group ++) {
            // Group g sets track g-1; rows build up, so the URIs are /1, /2 and /3 in turn.
            select(group, group - 1);
            String name = "track" + group + ".wav";
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[group - 1]), name);
            assertArrayEquals(asset(name), Files.readAllBytes(file.toPath()));
            assertEquals(Uri.parse("content://media/external/audio/media/" + group), sound(types[group - 1]));
            ContentValues row = media.rows.get(group - 1);
            // Each row flags only its own sound type.
            assertEquals(group == 1, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
            assertEquals(group == 2, row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
            assertEquals(group == 3, row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        }
    }

    @Test
    public void refusedPermissionsSetNothing() {
        // Write settings refused in the dialog, then not allowed on the settings page.
        allow(false, true);
        select(2, 0);
        // Refusing in the prompt opens no settings page.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        select(2, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settingsPage = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The switch is still off when the page returns, so the storage request is never made.
        shadowOf(screen).receiveResult(settingsPage, android.app.Activity.RESULT_CANCELED, null);
        host.idle();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Storage denied.
        allow(true, false);
        select(2, 0);
        // Write settings allowed, but storage denied in the request result.
        answerStorage(PackageManager.PERMISSION_DENIED);

        // No service, no row and no notification sound after either refusal.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(0, media.rows.size());
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void streamNoPhoneAndNoStorageAreRefusedWithToasts() {
        allow(true, true);
        AudioItem.Builder stream = new AudioItem.Builder();
        stream.sourceUri = "http://127.0.0.1/live";
        stream.trackType = AudioItem.TrackType.STREAM;
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((AudioListAdapter) list.getAdapter()).playlist.items.set(0, stream.build());
        select(3, 0);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With no phone the ringtone entry is refused, even for a file track.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 1);
        assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());

        // With external storage unmounted the notification entry is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 1);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());

        // None of the three refusals reached the provider.
        assertEquals(0, media.rows.size());
    }

    @Test
    public void failedCopyBroadcastsError() {
        List<String> actions = new ArrayList<>();
        // Listens for the service's own two broadcasts, with the default category added as well.
        IntentFilter filter = new IntentFilter("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        AudioItem.Builder missing = new AudioItem.Builder();
        // A source that names no file in the asset folder, so the copy fails.
        missing.sourceUri = "missing.wav";
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.AUDIO_ITEM", missing.build());
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.AUDIO_FOLDER", "Audio547055/playlist_989257_856181_547055");
        intent.putExtra("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.app.startService(intent);
        host.idle();

        // Exactly one broadcast, ERROR, with no RINGTONE_SET, and the alarm sound still unset.
        assertEquals(1, actions.size());
        assertEquals("com.cynelia.maulidbarzanjimp3offline.SetRingtoneService.ERROR", actions.get(0));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }
}
