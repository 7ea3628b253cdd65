package com.cynelia.maulidbarzanjimp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part that Robolectric leaves out: it creates the app's services as the app starts
 * or binds them, hands a binding screen its service's binder, delivers started intents and runs
 * the loopers (and AsyncTasks, in place) until nothing is left to do.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    AppHost() {
        // A new process: no broadcast manager (with an earlier screen's receivers), list or cache
        // left from before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio547055_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device's external storage is mounted; Robolectric's starts "removed".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app opens a new descriptor for each use of an asset, so a descriptor is known by
        // its offset in the app's package, where each asset has its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        bindable(AudioService.class, new Intent("com.cynelia.maulidbarzanjimp3offline.audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent("com.cynelia.maulidbarzanjimp3offline.AudioCache.action.START", null, app, AudioCacheService.class));
        registerTracks("Audio547055/playlist_989257_856181_547055");
    }

    /**
     * Lets ShadowMediaPlayer play the WAV tracks of an asset folder for the length their headers
     * give.
     */
    private void registerTracks(String folder) {
        try {
            for (String file : app.getAssets().list(folder)) {
                byte[] header = new byte[44];
                try (InputStream in = app.getAssets().open(folder + "/" + file)) {
                    in.read(header);
                }
                ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                ShadowMediaPlayer.addMediaInfo(assetSource(folder + "/" + file),
                        new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The data source ShadowMediaPlayer sees when the app plays that asset.
     */
    DataSource assetSource(String path) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /**
     * The running service of that class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /**
     * The media framework's part: the tags MediaMetadataRetriever reads from the app's asset at
     * that path.
     */
    void assetTags(String path, String artist, String album, String year) throws IOException {
        DataSource source = assetSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * The intent the launcher starts a launcher screen with.
     */
    Intent launchIntent(Class<?> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                return new Intent(main).setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new AssertionError(screen.getName() + " is no launcher screen");
    }

    /**
     * Hands every started intent to its service, runs the IntentServices' queues and the main
     * looper, until no intent and no message is left. An IntentService that stopped itself is
     * destroyed, as the system does.
     */
    void idle() {
        for (int round = 0; round < 200; round ++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                started.add(intent);
            }
            if (started.isEmpty()) {
                return;
            }
            List<Class<? extends Service>> workers = new ArrayList<>();
            for (Intent each : started) {
                Class<? extends Service> type = serviceClass(each);
                controller(type).withIntent(each).startCommand(0, ++ startId);
                if (IntentService.class.isAssignableFrom(type) && ! workers.contains(type)) {
                    workers.add(type);
                }
            }
            for (Class<? extends Service> type : workers) {
                Service service = service(type);
                shadowOf(workerLooper(service)).idle();
                if (shadowOf(service).isStoppedBySelf()) {
                    services.remove(type).destroy();
                }
            }
        }
        throw new AssertionError("the app never went idle");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Looper workerLooper(Service service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
