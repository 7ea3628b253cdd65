/*
 * Robolectric tests for the Audio547055 screen's track-info action, which is triggered through a
 * context menu item in group 6 and checked through the visible text views of the dialog it opens.
 * Tracks come either from the bundled assets, whose tags are set through AppHost, or from a
 * playlist built by list() and announced by a local PLAYLIST_LOADED broadcast. Stream tracks point
 * at a local HttpServer made by serve(), and the asked counter records how often the screen
 * reached it. JUnit builds a new instance for each test, so each test gets its own activity, host
 * and counter, and stop() frees any server afterwards.
 */
package com.cynelia.maulidbarzanjimp3offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Multi-line dialog texts are compared with the platform line separator, which is how the
     * screen joins their lines.
     */
    private static final String NL = System.getProperty("line.separator");

    private final AppHost host = new AppHost();
    private final ActivityController<Audio547055> controller = Robolectric.buildActivity(Audio547055.class, host.launchIntent(Audio547055.class)).setup();
    private final Audio547055 screen = controller.get();
    private final AtomicInteger asked = new AtomicInteger();
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        host.idle();
        host.assetTags("Audio547055/playlist_989257_856181_547055/track1.wav", "Reciter", "Recitals", "2001");
        Dialog dialog = info(0);
        assertEquals("Part One", text(dialog, R.id.title_text));
        assertEquals("Reciter", text(dialog, R.id.artist_text));
        assertEquals("Recitals", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The first recitation", text(dialog, R.id.description_text));
    }

    @Test
    public void shownInfoIsKeptAcrossAConfigurationChange() {
        host.idle();
        info(1);
        controller.recreate();
        host.idle();

        Audio547055 again = controller.get();
        assertTrue(again.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Part Two", text(dialog, R.id.title_text));
        assertEquals("The second recitation", text(dialog, R.id.description_text));
    }

    @Test
    public void urlTrackShowsTagsReadFromTheUrl() {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", METADATA_KEY_ALBUM, "Recitals");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", METADATA_KEY_YEAR, "2001");
        list(AudioItem.TrackType.FILE, "http://127.0.0.1/a.mp3");
        Dialog dialog = info(0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("Reciter", text(dialog, R.id.artist_text));
        assertEquals("Recitals", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("Live", text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableTagsLeaveTitleAndDescription() {
        // A failing data source for this URL stands for a track whose tags cannot be read; the
        // dialog should then hide the three tag views but keep the title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/b.mp3"), new IllegalArgumentException());
        list(AudioItem.TrackType.FILE, "http://127.0.0.1/b.mp3");
        Dialog dialog = info(0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("Live", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsShoutcastFiguresAndStreamTitle() throws Exception {
        // The expected texts map each comma field in order: 12 listeners, 1 shown as Online, peak
        // 40, maximum 100, 9 unique and 128 kbps. Everything after the sixth comma becomes the
        // stream title, so the comma inside "Song A, Part 2" stays in it.
        list(AudioItem.TrackType.STREAM, serve("/7.html", 200, "<html><body>12,1,40,100,9,128,Song A, Part 2</body></html>"));
        Dialog dialog = info(0);
        assertEquals("Radio" + NL + NL + "Song A, Part 2", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Live", text(dialog, R.id.description_text));
    }

    @Test
    public void unreadablePageStillOpensTheDialogAndIsNotAskedAgain() throws Exception {
        String source = serve("/7.html", 200, "<html><body>Offline</body></html>");
        list(AudioItem.TrackType.STREAM, source);
        // The second pass must not fetch the page again: asked stays at 1 and lastBadHtml holds
        // the source, so a page that could not be parsed is remembered per source.
        for (int i = 0; i < 2; i ++) {
            Dialog dialog = info(0);
            assertTrue(dialog.isShowing());
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("Live", text(dialog, R.id.description_text));
        }
        assertEquals(1, asked.get());
        assertEquals(source, screen.lastBadHtml);
    }

    @Test
    public void missingPageIsNotAskedAgainButAFailedConnectionIs() throws Exception {
        String missing = serve("/", 404, "Not found");
        list(AudioItem.TrackType.STREAM, missing);
        // Opening the info twice checks that a 404 is remembered like an unparsable page and
        // fetched only once.
        info(0);
        assertEquals("Radio", text(info(0), R.id.title_text));
        assertEquals(1, asked.get());
        assertEquals(missing, screen.lastBadHtml);

        // With the server stopped, a different source gets a connection failure; the dialog still
        // opens, and lastBadHtml keeps the old value, so failed connections are not recorded and
        // will be tried again.
        server.stop(0);
        list(AudioItem.TrackType.STREAM, missing.replace("/stream", "/other"));
        Dialog dialog = info(0);
        assertTrue(dialog.isShowing());
        assertEquals("Live", text(dialog, R.id.description_text));
        assertEquals(missing, screen.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Queuing the task's runnables instead of running them keeps the fetch pending, so the
        // progress dialog can be cancelled before any request is made.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        list(AudioItem.TrackType.STREAM, serve("/7.html", 200, "1,1,1,1,1,1,Song"));
        Dialog progress = info(0);
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.idle();
        // The queued work runs only after the cancel. No request (asked is 0), no new dialog and a
        // cleared trackInfoTask show that the task was cancelled rather than merely ignored.
        queued.forEach(Runnable::run);
        host.idle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(screen.trackInfoTask);
        assertEquals(0, asked.get());
    }

    /**
     * Port 0 lets the system pick a free port, which is read back for the returned URL. The
     * handler is registered at path, but the URL returned always ends in /stream, so asked counts
     * only the requests the screen sends to path.
     */
    private String serve(String path, int code, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            asked.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is taken from the UTF-8 bytes, not from the string, so the declared
            // length matches what is written.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Hands the screen a list of these tracks, as the playlist manager does.
     */
    private void list(AudioItem.TrackType type, String... sources) {
        // Idling first lets the activity finish its own startup loading, so this playlist is not
        // replaced by it.
        host.idle();
        Playlist.Builder playlist = new Playlist.Builder(screen);
        playlist.items = new ArrayList<>();
        for (String source : sources) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.title = "Radio";
            item.description = "Live";
            item.sourceUri = source;
            item.trackType = type;
            playlist.items.add(item.build());
        }
        Audio547055_PlaylistManager.setCurrentPlaylist(playlist.build());
        // The CATEGORY_DEFAULT category is added along with the action, as the screen's local
        // receiver expects; the later idle delivers the broadcast.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.idle();
    }

    private Dialog info(int index) {
        // The menu item's id is the track index, and group 6 routes it to the track-info action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.idle();
        // This may be the progress dialog rather than the info dialog when the fetch has not
        // finished.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so assertNull in the tests means the field was hidden, not
        // that it was empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
