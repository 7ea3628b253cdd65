/*
 * UI tests of the audio screen and its playback service under Robolectric, driven through the
 * screen's views, rows and menus. Each test starts with the screen set up, idled and bound to the
 * AudioService instance. The helpers tap rows, click views and pick menu items, and play()
 * advances the main looper's virtual clock; every helper ends with host.idle(), so the service and
 * the views have settled before each assertion. The bundled playlist has three tracks titled Part
 * One, Part Two and Part Three, and the tests check titles, times, player state, notifications,
 * toasts and stored preferences.
 */
package com.cynelia.maulidbarzanjimp3offline;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Asset folder of the screen's playlist; joined with a track file name, it gives the data
     * source that the error tests make fail.
     */
    private static final String FOLDER = "Audio547055/playlist_989257_856181_547055/";
    private final AppHost host = new AppHost();
    private ActivityController<Audio547055> controller;
    private Audio547055 screen;
    private AudioService service;

    @Before
    public void open() {
        // Idling after setup lets the screen bind the service and load its list before the service
        // is fetched.
        controller = Robolectric.buildActivity(Audio547055.class, host.launchIntent(Audio547055.class)).setup();
        screen = controller.get();
        host.idle();
        service = host.service(AudioService.class);
    }

    @Test
    public void tapRowPlaysItAndControlsFollow() {
        tap(1);
        assertEquals("Part Two", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Part Two lasts three seconds, so the total reads 0:03; after 1200 ms the current time is
        // shown truncated, as 0:01.
        assertEquals("0:03", text(R.id.time_total));
        play(1200);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        // The foreground notification's content intent reopens this screen and flags that it came
        // from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio547055.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseAndPlayToggle() {
        tap(0);
        play(1000);
        click(R.id.pause);
        // The position is taken at pause time; five more seconds while paused must not move it,
        // and resuming starts within 100 ms of it.
        int position = service.getCurrentPosition();
        play(5000);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(position, service.getCurrentPosition(), 100);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tap(0);
        click(R.id.next);
        assertEquals("Part Two", text(R.id.track_title));
        click(R.id.prev);
        // Two steps back from Part Two go to Part One and then wrap around to Part Three.
        click(R.id.prev);
        assertEquals("Part Three", service.getNowPlayingText());
        // Another list playing: the buttons move only this list's current track.
        Playlist.Builder other = new Playlist.Builder(null);
        other.id = "other";
        service.setPlaylist(other.build());
        click(R.id.next);
        // Row 0 becoming active shows that next moved this screen's list, while the service still
        // reports the title it was playing.
        assertTrue(row(0).isActivated());
        assertEquals("Part Three", service.getNowPlayingText());
    }

    @Test
    public void seekBarDragSeeks() {
        tap(2);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Reports a user drag (fromUser true) to 3100 ms in Part Three; the service seeks there
        // and the label shows 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3100, true);
        host.idle();
        assertEquals(3100, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreStored() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // Two clicks on the repeat indicator, from the starting mode, reach ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The repeat mode is stored under REPEAT_MODE as the enum constant's name, in the
        // preferences file named in the assertion.
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.cynelia.maulidbarzanjimp3offline.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void menuStopReturnsControlsToStart() {
        tap(0);
        play(1000);
        menu(R.id.stop);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void gotoCurrentTrackScrollsToIt() {
        menu(R.id.goto_current_track);
        // With nothing played yet, the menu item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        RecyclerView list = screen.findViewById(R.id.recycler);
        Playlist playlist = ((AudioListAdapter) list.getAdapter()).playlist;
        // Pads the list to 40 items by repeating the first three (size 3 adds item 0, size 4 adds
        // item 1, and so on), so that row 30 lies off screen.
        while (playlist.size() < 40) {
            playlist.items.add(playlist.getItem(playlist.size() % 3));
        }
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(30);
        list().findViewHolderForAdapterPosition(30).itemView.performClick();
        host.idle();
        list.scrollToPosition(0);
        // After scrolling back to the top, row 30 has no view holder, so the next lookup succeeds
        // only if the menu item scrolled back to it.
        assertNull(list().findViewHolderForAdapterPosition(30));
        menu(R.id.goto_current_track);
        assertTrue(list().findViewHolderForAdapterPosition(30).itemView.isActivated());
    }

    @Test
    public void comingBackAfterPlaybackMovedOnMarksThePlayingTrack() {
        tap(0);
        controller.pause().stop();
        host.idle();
        // Part One ends within 2100 ms while the screen is stopped, so playback moves on to Part
        // Two without the screen seeing it.
        play(2100);
        assertEquals("Part Two", service.getNowPlayingText());
        // On coming back, the screen must show the track that now plays and mark its row, and next
        // continues from there.
        controller.restart().resume();
        host.idle();
        assertEquals("Part Two", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.next);
        assertEquals("Part Three", service.getNowPlayingText());
    }

    @Test
    public void shareSendsWhatPlaysAndContextShareSendsTheTrack() {
        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Part Two", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(screen);
        // The context menu is built for row 2 and its share item is found by title, so the shared
        // text names that row's track, not the one playing.
        row(2).createContextMenu(contextMenu);
        MenuItem share = null;
        for (int i = 0; i < contextMenu.size(); i ++) {
            if (contextMenu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_share))) {
                share = contextMenu.getItem(i);
            }
        }
        screen.onContextItemSelected(share);
        assertEquals("Listening to Part Three", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unplayableFileShowsErrorAndMovesOn() throws IOException {
        // Makes the shadow player throw for track2's asset source, so tapping Part Two fails at
        // once.
        ShadowMediaPlayer.addException(host.assetSource(FOLDER + "track2.wav"), new IOException("damaged"));
        tap(1);
        assertEquals("Unable to play Part Two", text(R.id.track_title));
        assertEquals("Part Three", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
        // Once playback moves on to Part Three and it plays, the error count is back at 0.
        assertEquals(0, service.errorCount);
    }

    @Test
    public void completionFollowsRepeatMode() {
        tap(0);
        // Part One runs about two seconds, so 2100 ms moves playback to Part Two.
        play(2100);
        assertEquals("Part Two", service.getNowPlayingText());
        tap(2);
        play(4100);
        // With the starting repeat mode, the end of the last track stops playback instead of
        // wrapping.
        assertEquals(AudioService.State.Stopped, service.getState());
        menu(R.id.repeat_mode_single);
        tap(2);
        play(4100);
        assertEquals("Part Three", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
        menu(R.id.repeat_mode_all);
        play(4000);
        // With repeat-all, the end of Part Three wraps around to Part One.
        assertEquals("Part One", service.getNowPlayingText());
    }

    @Test
    public void shuffleFollowsShuffleOrder() {
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        // shuffleOrder holds track indices; the first one is started, and both completion and next
        // must follow the order.
        tap(playlist.shuffleOrder.get(0));
        // Plays 100 ms past the track's duration so that its completion runs.
        play(service.getDuration() + 100);
        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.getCurrentIndex());
        click(R.id.next);
        assertEquals(playlist.shuffleOrder.get(2).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void errorsStopOnceEveryTrackFailed() throws IOException {
        for (String track : new String[] {"track1.wav", "track2.wav", "track3.wav"}) {
            ShadowMediaPlayer.addException(host.assetSource(FOLDER + track), new IOException("damaged"));
        }
        tap(0);
        // Each of the three tracks fails in turn; after the third failure playback stops, and the
        // last error title is Part Three's.
        assertEquals(3, service.errorCount);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Part Three", text(R.id.track_title));
    }

    @Test
    public void failingLastTrackEndsTheListWithRepeatOff() throws IOException {
        ShadowMediaPlayer.addException(host.assetSource(FOLDER + "track3.wav"), new IOException("damaged"));
        tap(0);
        play(2100);
        // After 2100 ms Part Two is playing; 3100 ms more ends it, then Part Three fails, and with
        // repeat off the list ends with no track.
        play(3100);
        assertEquals("Unable to play Part Three", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void playWaitsForItsPlaylistToLoad() {
        // A second AppHost acts as a restarted app, whose service does not hold this screen's
        // list.
        AppHost restarted = new AppHost();
        playAfter(restarted, Audio547055_PlaylistManager.createLoadIntent(restarted.app, "Audio547055_playlist.json"));
    }

    @Test
    public void playWaitsForItsPlaylistToExpand() {
        AppHost restarted = new AppHost();
        Playlist.Builder empty = new Playlist.Builder(restarted.app);
        empty.id = Audio547055.class.getName();
        empty.folder = "Audio547055/playlist_989257_856181_547055";
        // The manager is given a list that has only an id and a folder and no tracks, so the
        // EXPAND intent below must fill it from the array resources.
        Audio547055_PlaylistManager.setCurrentPlaylist(empty.build());
        String extra = "com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.";
        playAfter(restarted, new Intent("com.cynelia.maulidbarzanjimp3offline.Audio547055.PlaylistManager.action.EXPAND", null,
                restarted.app, Audio547055_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio547055_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio547055_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio547055_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio547055_track_types));
    }

    /**
     * A PLAY for this screen's list, which the restarted service doesn't hold, plays its third
     * track once the manager that the given intent starts hands the list over.
     */
    private static void playAfter(AppHost restarted, Intent load) {
        // Asks for track index 2 of the screen's list, and attaches a PendingIntent that starts
        // the given loading intent for the case where the service lacks that list.
        Intent play = new Intent("com.cynelia.maulidbarzanjimp3offline.audio.action.PLAY", null, restarted.app, AudioService.class)
                .putExtra("com.cynelia.maulidbarzanjimp3offline.extra.TRACK_INDEX", 2)
                .putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYLIST_ID", Audio547055.class.getName())
                .putExtra("com.cynelia.maulidbarzanjimp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(restarted.app, 1, load, 0));
        restarted.app.startService(play);
        restarted.idle();
        AudioService fresh = restarted.service(AudioService.class);
        assertEquals("Part Three", fresh.getNowPlayingText());
        assertEquals(AudioService.State.Playing, fresh.getState());
    }

    /**
     * The list, laid out on the screen.
     */
    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying the list out at 1080 by 1920 makes it create child views, which
        // row() and the view holder lookups need.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int index) {
        // The child index equals the adapter position only while the list is scrolled to its top.
        return list().getChildAt(index);
    }

    private void tap(int index) {
        row(index).performClick();
        host.idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.idle();
    }

    private void play(long millis) {
        // Advances the main looper's virtual clock by millis, running the delayed tasks due in
        // that time, such as progress ticks and track completions.
        ShadowLooper.idleMainLooper(millis, MILLISECONDS);
        host.idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
