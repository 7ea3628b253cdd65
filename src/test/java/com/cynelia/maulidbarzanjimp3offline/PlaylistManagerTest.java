/*
 * Drives Audio547055_PlaylistManager the way the screen does, by starting it with an action intent
 * and running the main looper until the work and its local broadcasts are done, then checks the
 * status it records and the broadcasts it sends. The recorder shared with PlaylistScreenTest keeps
 * each broadcast as its name plus status, in order, so each test asserts the whole sequence. The
 * last test works on a Playlist built straight from the screen's resource arrays and checks how
 * next and previous move the current index.
 */
package com.cynelia.maulidbarzanjimp3offline;

import static com.cynelia.maulidbarzanjimp3offline.Playlist.AdvanceReason.COMPLETION;
import static com.cynelia.maulidbarzanjimp3offline.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio547055_PlaylistManager through the screen's intents; the Playlist rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final AppHost host = new AppHost();
    /**
     * A new list for each test, filled by the receiver registered in setUp.
     */
    private List<String> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Registered before any intent is sent, so the first broadcast is not missed.
        broadcasts = PlaylistScreenTest.recordBroadcasts(host);
    }

    @Test
    public void saveWritesTheListAndLoadReadsItBack() throws Exception {
        // Every field is given a value that is not its default, so the trip through the file
        // checks each one; the three array tracks plus this stream make four items.
        Playlist saved = arrayPlaylist();
        saved.name = "n";
        saved.title = "t";
        saved.description = "d";
        saved.imageUrl = "i";
        saved.category = "c";
        AudioItem.Builder item = new AudioItem.Builder();
        item.title = "t";
        item.description = "d";
        item.artist = "a";
        item.album = "b";
        item.year = "y";
        item.sourceUri = "http://127.0.0.1/live";
        item.trackType = AudioItem.TrackType.STREAM;
        saved.items.add(item.build());
        saved.playMode = Playlist.PlayMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playerState = AudioService.State.Paused;
        saved.shuffle();
        saved.setCurrentIndex(2);
        // SAVE writes whatever list is current in memory, so it must be set first.
        Audio547055_PlaylistManager.setCurrentPlaylist(saved);
        send(intent("SAVE"));
        // Cleared so the list compared after LOAD can only have come from the file.
        Audio547055_PlaylistManager.setCurrentPlaylist(null);
        send(load());
        // FRESH because the file was written just now, well inside LOAD's one-day limit.
        assertEquals(PlaylistStatus.FRESH, Audio547055_PlaylistManager.readStatus(host.app));
        PlaylistScreenTest.assertSameFields(saved, Audio547055_PlaylistManager.getCurrentPlaylist());

        // With no current list, this SAVE has nothing to write and ends in ERROR ERROR_SAVING.
        Audio547055_PlaylistManager.setCurrentPlaylist(null);
        send(intent("SAVE"));
        // The expected list below shows this expand ends in ERROR ERROR_EXPANDING, with no
        // PLAYLIST_EXPANDED and no second PLAYLIST_SAVED.
        send(intent("EXPAND").putExtra(extra("FILES_RES_ID"), R.array.Audio547055_track_files)
                .putExtra(extra("TITLES_RES_ID"), R.array.Audio547055_track_titles)
                .putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.Audio547055_track_descriptions)
                .putExtra(extra("TRACK_TYPES_RES_ID"), R.array.Audio547055_track_types)
                .putExtra(extra("SAVE_AFTER_EXPANDING"), true));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"), broadcasts);
    }

    @Test
    public void unreadableFileAndCancelledLoad() throws Exception {
        // A cut-off JSON array, so LOAD finds a file it cannot parse: ERROR_LOADING rather than
        // NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput(PlaylistScreenTest.FILE, 0)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        send(load());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio547055_PlaylistManager.readStatus(host.app));

        // Started without idling, so LOAD is still queued when CANCEL arrives and send runs both.
        host.app.startService(load());
        send(intent("CANCEL"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio547055_PlaylistManager.readStatus(host.app));
        // A failed load reports PLAYLIST_NOT_LOADED, but a cancelled one reports through ERROR.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR CANCELLED_LOADING"), broadcasts);
    }

    @Test
    public void nextAndPreviousFollowPlayAndRepeatModes() {
        Playlist list = arrayPlaylist();
        // A new list starts with no current track, so the first next lands on 0.
        assertTrue(list.next(MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // Repeat is off: 0 to 1 to 2, then a completion on the last track returns false and stays
        // on 2.
        list.next(COMPLETION);
        list.next(COMPLETION);
        assertFalse(list.next(COMPLETION));
        assertEquals(2, list.getCurrentIndex());
        // A manual next wraps from 2 to 0 even with repeat off, and previous from 0 wraps back to
        // 2.
        assertTrue(list.next(MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(COMPLETION));
        assertEquals(0, list.getCurrentIndex());
        // ONE_TRACK holds index 0 on completion, but a manual next still moves on to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(COMPLETION);
        assertEquals(0, list.getCurrentIndex());
        list.next(MANUAL);
        assertEquals(1, list.getCurrentIndex());

        list.playMode = Playlist.PlayMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // shuffleOrder maps positions to tracks: current track 1 sits at position 2, so next wraps
        // to position 0 (track 2), then position 1 (track 0); two previous steps go to position 0
        // (track 2), then wrap to position 2 (track 1).
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        list.next(MANUAL);
        assertEquals(2, list.getCurrentIndex());
        list.next(MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        list.previous();
        assertEquals(1, list.getCurrentIndex());
    }

    private Playlist arrayPlaylist() {
        Resources res = host.app.getResources();
        Playlist.Expander expander = new Playlist.Expander(Audio547055.class.getName(), null);
        // The screen's asset folder, so item sources resolve against the files the app ships.
        expander.folder = "Audio547055/playlist_989257_856181_547055";
        return expander.withTracks(res.getStringArray(R.array.Audio547055_track_files), res.getStringArray(R.array.Audio547055_track_titles),
                res.getStringArray(R.array.Audio547055_track_descriptions), res.getStringArray(R.array.Audio547055_track_types)).build();
    }

    /**
     * An intent as the screen sends it, for the screen's file; LOAD with one day's maximum age.
     */
    private Intent intent(String action) {
        // The action is the manager's prefix plus "action." and the name; the explicit class makes
        // startService reach the manager itself.
        return new Intent(Audio547055_PlaylistManager.getActionPrefix() + "action." + action, null, host.app, Audio547055_PlaylistManager.class)
                .putExtra(extra("FILENAME"), PlaylistScreenTest.FILE);
    }

    private Intent load() {
        // 86400000 ms is 24 hours.
        return intent("LOAD").putExtra(extra("MAX_AGE_MILLISECS"), 86400000L);
    }

    private static String extra(String name) {
        return "com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra." + name;
    }

    /**
     * Idling runs the queued work and delivers its broadcasts before the test asserts.
     */
    private void send(Intent intent) {
        host.app.startService(intent);
        host.idle();
    }
}
