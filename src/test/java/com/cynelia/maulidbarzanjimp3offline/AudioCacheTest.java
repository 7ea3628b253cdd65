/*
 * Robolectric tests of the audio cache service and the file downloader, run against a real HTTP
 * server on the loopback interface. setUp builds the host and the cache service, registers one
 * receiver for the cache and downloader broadcasts, and starts the server; tearDown stops the
 * server and its threads. Each test serves bytes with serve(), drives the service by calling it
 * directly or by starting intents, then calls host.idle() so queued work finishes before
 * asserting. Assertions read the service's cache entries, the files on disk, the broadcasts
 * collected in got, and the progress notifications snapshotted in progress.
 */
package com.cynelia.maulidbarzanjimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix for every action, extra and broadcast name in these tests; for example X +
     * "AudioCache.action.DOWNLOAD" is the full download action.
     */
    private static final String X = "com.cynelia.maulidbarzanjimp3offline.";
    /**
     * Every broadcast received, in arrival order; tests either search it by action with
     * got(String) or take its last element.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * One entry per downloader PROGRESS broadcast, holding the download notification as it stood
     * at that moment, so the first entry shows the progress maximum that was set from the content
     * length.
     */
    private final List<Notification> progress = new ArrayList<>();
    private AppHost host;
    private AudioCacheService service;
    private HttpServer server;
    private ExecutorService pool;
    /**
     * Accept header of the latest request, written on a server thread and read by tests only after
     * host.idle().
     */
    private String accept;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            // Of the registered actions, only the downloader's PROGRESS ends in "PROGRESS", so
            // cache broadcasts never add a snapshot.
            if (intent.getAction().endsWith("PROGRESS")) {
                progress.add(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The service instance is kept because tests call its methods and read its fields
        // directly, besides starting it with intents.
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        for (String name : new String[] {"PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(X + "FileDownloader.broadcast." + name);
        }
        // Intent filter matching needs every category on an intent to be in the filter, so adding
        // DEFAULT lets broadcasts carrying that category through; broadcasts with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        pool = Executors.newCachedThreadPool();
        // Port 0 lets the system choose a free port, and binding to the loopback address keeps the
        // server local; serve() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a slow response does not hold up
        // other requests made in the same test.
        server.setExecutor(pool);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts handlers still sleeping in a slow response, which ends them
        // through the catch in serve().
        pool.shutdownNow();
    }

    /**
     * Serves size bytes of type at path, slowly (1 KB every 30 ms) when slow is set.
     */
    private String serve(String path, String type, int size, boolean slow) {
        // Each test registers its own paths; the handler records the Accept header, then answers
        // 200 with exactly size bytes of zeros.
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", type);
            // A fixed length is announced up front so the client can set its progress maximum;
            // size must be above 0, since a length of 0 makes HttpServer switch to chunked
            // encoding.
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes in 1024-byte chunks with a short last one: 20000 bytes are 19 full chunks
                // (19456) plus 544.
                for (int sent = 0; sent < size; sent += 1024) {
                    out.write(new byte[Math.min(1024, size - sent)]);
                    if (slow) {
                        // Flushing each chunk lets the client receive data while the handler
                        // sleeps, so a cancel can land in the middle of the transfer.
                        out.flush();
                        Thread.sleep(30);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the given service with the action and URI, and attaches whichever cache file the
     * service holds as current at call time; uri may be null for actions that need none.
     */
    private void send(String action, String uri, Class<?> to) {
        Intent intent = new Intent(X + action, null, host.app, to).putExtra(X + "extra.FROM_URI", uri);
        host.app.startService(intent.putExtra(X + "extra.AUDIO_CACHE_FILENAME", service.currentFilename));
    }

    /**
     * True when any collected broadcast has exactly this action; the order and the number of
     * matches do not matter.
     */
    private boolean got(String action) {
        for (Intent intent : got) {
            if (intent.getAction().equals(X + action)) {
                return true;
            }
        }
        return false;
    }

    private ActivityController<Audio547055> bindScreen() {
        // Runs the screen through setup and then idles, so that by return the screen has bound the
        // service and the service's cache file has been loaded.
        ActivityController<Audio547055> screen = Robolectric.buildActivity(Audio547055.class, host.launchIntent(Audio547055.class)).setup();
        host.idle();
        return screen;
    }

    @Test
    public void downloadLandsInCacheFolderAndIsSaved() throws Exception {
        // Binding first makes the shared cache file current, which is the file the later read of
        // "audio_cache.dat" expects.
        bindScreen();
        String uri = serve("/a/track.mp3", "audio/mpeg", 20000, false);
        // The autoplay PendingIntent sends a broadcast with action "autoplay"; finding it among
        // the sent broadcasts shows the download finished and fired it.
        Intent download = new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(download);
        host.idle();

        File file = new File(service.getPath(uri));
        // The downloaded file is named after the last path segment of the URI and lands in the
        // current cache's directory.
        assertEquals(new File(service.currentCache.getDirectory(), "track.mp3"), file);
        assertEquals(20000, file.length());
        assertTrue(got("AudioCache.broadcast.DOWNLOADED"));
        // The first progress snapshot carries the 20000-byte content length as its maximum.
        assertEquals(20000, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(sent -> "autoplay".equals(sent.getAction())));
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").contains(uri));
        // A request for the track now in the cache downloads nothing and takes no notification.
        service.download(uri);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playerPlaysDownloadedTrackFromItsFile() {
        bindScreen();
        String uri = serve("/p.mp3", "audio/mpeg", 100, false);
        service.download(uri);
        host.idle();
        String path = service.getPath(uri);
        // Gives the shadow player a 1000 ms entry for the downloaded file's path so it can be
        // prepared from that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioItem.Builder item = new AudioItem.Builder();
        item.sourceUri = uri;
        Playlist.Builder list = new Playlist.Builder(host.app);
        // The playlist item holds the remote URI; the check on the player's data source then shows
        // playback used the local file instead.
        list.items = new ArrayList<>(Collections.singletonList(item.build()));
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(list.build());
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class).putExtra(X + "extra.TRACK_INDEX", 0));
        host.idle();

        assertTrue(player.isPlaying());
        // mediaPlayer is private, so it is read by reflection.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(DataSource.toDataSource(path), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void htmlAnswerEndsInError() {
        // An HTML answer, with a charset parameter, must end the download in ERROR and leave no
        // file behind.
        String uri = serve("/page", "text/html; charset=utf-8", 100, false);
        send("AudioCache.action.DOWNLOAD", uri, AudioCacheService.class);
        host.idle();

        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertTrue(got("AudioCache.broadcast.ERROR"));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsDownload() {
        // 65536 bytes sent slowly make 64 chunks of about 30 ms each, roughly 1.9 s, so the cancel
        // arrives long before the transfer ends.
        String uri = serve("/slow.mp3", "audio/mpeg", 65536, true);
        service.download(uri);
        // The cancel goes to FileDownloader rather than the cache service, and is started before
        // idling so the download cannot finish first.
        send("FileDownloader.action.CANCEL", uri, FileDownloader.class);
        host.idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(got("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesFileAndMark() {
        String uri = serve("/d.mp3", "audio/mpeg", 100, false);
        send("AudioCache.action.DOWNLOAD", uri, AudioCacheService.class);
        host.idle();
        // The path is taken while the entry still exists, so the check after DELETE looks at the
        // file the download wrote.
        String path = service.getPath(uri);
        send("AudioCache.action.DELETE", uri, AudioCacheService.class);
        host.idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertTrue(got("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void saveThenLoadBringsEntriesBack() {
        service.setCurrentFile("b.dat", false);
        // The entry is given a full path; after the save and load only its last segment remains,
        // as the fileName check shows.
        service.currentCache.setPath("u", "/x/u.mp3");
        service.markDownloaded("u", true);
        service.setProgress("u", 42);
        service.setStatus("u", CacheItem.Status.DOWNLOADED);
        send("AudioCache.action.SAVE_CACHE", null, AudioCacheService.class);
        host.idle();
        // Emptying the in-memory entries makes the values checked below come only from the saved
        // file.
        service.currentCache.items.clear();
        send("AudioCache.action.LOAD_CACHE", null, AudioCacheService.class);
        host.idle();

        CacheItem item = service.getItem("u");
        assertTrue(got("AudioCache.broadcast.SAVED") && item.downloaded);
        assertEquals("u.mp3", item.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(42, item.progress);
    }

    @Test
    public void changeWhileSavingIsSavedLater() throws Exception {
        service.setCurrentFile("b.dat", false);
        host.idle();
        service.setStatus("u", CacheItem.Status.QUEUED);
        // saveCache only queues a start of the saver; nothing is written until that start is
        // handled.
        service.saveCache("b.dat");
        // The saver writes the file; its SAVED waits on the main looper while the status changes.
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        // The saver's start is handled by hand, with the intent saveCache queued and start id 1,
        // so the test controls when the write happens.
        saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Idling the saver's worker looper performs the write, which still holds QUEUED.
        shadowOf(AppHost.workerLooper(saver)).idle();
        // Lets some real time pass between the write and the change that follows.
        Thread.sleep(2);
        service.setStatus("u", CacheItem.Status.DOWNLOADED);
        host.idle();
        // With ONLY_IF_CHANGED, this save must still write, because the status changed after the
        // previous write.
        host.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.idle();

        // The file must hold the DOWNLOADED status, not the QUEUED one written first.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheLoader.read(host.app, "b.dat").items.get("u").status);
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        String uri = serve("/other.mp3", "audio/mpeg", 100, false);
        service.setCurrentFile("a.dat", false);
        service.download(uri);
        // Switching the cache file before idling means the download finishes while b.dat is
        // current.
        service.setCurrentFile("b.dat", false);
        host.idle();

        // The finished entry is absent from the current cache, yet it was recorded in a.dat, the
        // file that was current when the download started, and DOWNLOADED was still broadcast.
        assertFalse(service.hasItem(uri));
        assertTrue(AudioCacheLoader.read(host.app, "a.dat").contains(uri));
        assertTrue(got("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void bindMakesSharedCacheCurrentAndMergesScreenCache() throws Exception {
        // Two cache files are prepared: the shared one with u1, and the screen's own with u2.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus("u1", CacheItem.Status.QUEUED);
        AudioCacheSaver.write(host.app, "audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus("u2", CacheItem.Status.ERROR);
        AudioCacheSaver.write(host.app, "Audio547055_cache.dat", own);
        bindScreen();

        assertEquals("audio_cache.dat", service.currentFilename);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("u1").status);
        assertEquals(CacheItem.Status.ERROR, service.getItem("u2").status);
        // After binding, the screen's own file is deleted and marked as not found, and its entries
        // live on in the shared cache.
        assertFalse(host.app.getFileStreamPath("Audio547055_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio547055_cache.dat"));
    }

    @Test
    public void firstOpenSyncsTheCacheOnceTheListArrives() throws Exception {
        String gone = serve("/gone.mp3", "audio/mpeg", 100, false);
        String queued = serve("/q.mp3", "audio/mpeg", 100, false);
        Playlist.Expander expander = new Playlist.Expander(Audio547055.class.getName(), null);
        expander.folder = "Audio547055/playlist_989257_856181_547055";
        // The same three names serve as files, titles and descriptions: two served URIs and one
        // plain file name.
        String[] files = {gone, queued, "track3.wav"};
        Playlist list = expander.withTracks(files, files, files, new String[] {"FILE", "FILE", "FILE"}).build();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(PlaylistScreenTest.FILE, 0))) {
            new Playlist.FileHandler(list).write(out);
        }
        // The cache claims gone is downloaded, but no such file exists; queued waits in QUEUED and
        // track3.wav is marked PLAYING.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(gone, "gone.mp3");
        cache.setDownloaded(gone, true);
        cache.setStatus(queued, CacheItem.Status.QUEUED);
        cache.setStatus("track3.wav", CacheItem.Status.PLAYING);
        AudioCacheSaver.write(host.app, "audio_cache.dat", cache);
        // The list arrives before the cache file, as on a device.
        shadowOf(AppHost.workerLooper(host.service(AudioCacheLoader.class))).pause();
        bindScreen();

        // Syncing clears the downloaded mark of a missing file, downloads the queued track in full
        // (100 bytes), and resets PLAYING to STOPPED.
        assertFalse(service.getItem(gone).downloaded);
        assertEquals(100, new File(service.getPath(queued)).length());
        assertEquals(CacheItem.Status.STOPPED, service.getItem("track3.wav").status);
    }

    private Intent fetch(String uri, File to) {
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        return new Intent(host.app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.TO_PATH", to.getPath()).putExtra(X + "extra.ACCEPT_HEADER", "audio/*")
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "a.dat").putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES", refused);
    }

    @Test
    public void downloaderRefusesUnacceptableTypeEchoingExtras() {
        File to = new File(host.app.getFilesDir(), "r.mp3");
        // The served type is upper case and has a parameter, yet it is still refused, so matching
        // against the refused list ignores both.
        host.app.startService(fetch(serve("/r", "TEXT/HTML;charset=utf-8", 100, false), to).putExtra(X + "extra.AUTOPLAY", true));
        host.idle();

        // The refusal is the last broadcast, and it echoes the destination path, the cache file
        // name and the AUTOPLAY extra from the request.
        Intent error = got.get(got.size() - 1);
        assertEquals(X + "FileDownloader.broadcast.ERROR", error.getAction());
        assertEquals("audio/*", accept);
        assertEquals(to.getPath(), error.getStringExtra(X + "extra.TO_PATH"));
        assertEquals("a.dat", error.getStringExtra(X + "extra.AUDIO_CACHE_FILENAME"));
        assertTrue(error.getBooleanExtra(X + "extra.AUTOPLAY", false));
        assertFalse(to.exists());
    }

    @Test
    public void downloaderCancelAppliesOnlyToDownloadsQueuedBeforeIt() {
        String uri = serve("/c.mp3", "audio/mpeg", 65536, true);
        File first = new File(host.app.getFilesDir(), "1.mp3");
        File second = new File(host.app.getFilesDir(), "2.mp3");
        // All three starts are queued before idling: the cancel sits between the two downloads of
        // the same URI.
        host.app.startService(fetch(uri, first));
        host.app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri));
        host.app.startService(fetch(uri, second));
        host.idle();

        // Only the first download is cancelled; the second, queued after the cancel, completes
        // with all 65536 bytes.
        assertTrue(got("FileDownloader.broadcast.CANCELLED") && got("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(first.exists());
        assertEquals(65536, second.length());
    }

    @Test
    public void downloaderReportsHttpAndConnectionErrors() throws Exception {
        File to = new File(host.app.getFilesDir(), "e.mp3");
        // serve() is called only to open a context and get a valid URL; the unregistered path
        // /missing then makes the server answer 404.
        host.app.startService(fetch(serve("/x", "audio/mpeg", 1, false).replace("/x", "/missing"), to));
        host.idle();
        assertTrue(got.get(got.size() - 1).getStringExtra(X + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));

        int port = server.getAddress().getPort();
        // With the server stopped, the connection itself fails, which must also end in an ERROR
        // broadcast and no file.
        server.stop(0);
        host.app.startService(fetch("http://127.0.0.1:" + port + "/x", to));
        host.idle();
        assertEquals(X + "FileDownloader.broadcast.ERROR", got.get(got.size() - 1).getAction());
        assertFalse(to.exists());
    }
}
