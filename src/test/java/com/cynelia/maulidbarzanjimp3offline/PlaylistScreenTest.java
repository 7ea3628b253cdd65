/*
 * Starts the audio screen under Robolectric and checks where its list comes from: with no file, or
 * a stale one, the manager expands the resource arrays and saves them; with a fresh file it loads
 * it. A new AppHost stands for a new process, so the second start of the first test can only get
 * its list from the file. Broadcasts are recorded in order through recordBroadcasts, which
 * PlaylistManagerTest also uses, along with assertSameFields and FILE. assertArrayRows lays the
 * list out and compares each row with the title and description arrays.
 */
package com.cynelia.maulidbarzanjimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screen takes its list through Audio547055_PlaylistManager: first and second start, a
 * stale file, the refresh menu item.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * The screen's playlist file name, shared with PlaylistManagerTest so both use the same file.
     */
    static final String FILE = "Audio547055_playlist.json";

    /**
     * Not final, because the first test replaces it to model a restarted process.
     */
    private AppHost host = new AppHost();
    private List<String> broadcasts;

    @Before
    public void setUp() throws Exception {
        broadcasts = recordBroadcasts(host);
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoadsTheFile() throws Exception {
        // A stored repeat mode read at start: the repeat icon should show repeat-one and be tinted
        // like play, while shuffle stays tinted differently.
        host.app.getSharedPreferences("com.cynelia.maulidbarzanjimp3offline.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ONE_TRACK").commit();
        ActivityController<Audio547055> first = start();
        Audio547055 screen = first.get();
        View controls = screen.findViewById(R.id.music_controls);
        // Nothing has played yet, so the controls show no title and zero times.
        assertEquals("No track", text(controls, R.id.track_title));
        assertEquals("0:00", text(controls, R.id.time_current));
        assertEquals("0:00", text(controls, R.id.time_total));
        ImageView play = screen.findViewById(R.id.play);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        // First start: no file (NOT_FOUND), so the arrays are expanded and then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertArrayRows(screen);
        Playlist expanded = playlist(screen);
        // Opening the first track's asset throws, and fails the test, if folder plus source does
        // not name a shipped file.
        host.app.getAssets().open(expanded.folder + "/" + expanded.getSourceUri(0)).close();

        // Turns shuffle on and taps the second row, making track 1 current.
        shuffle.performClick();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Playlist played = playlist(screen);
        // The second start only finds track 1 and the changed state if they reached the file while
        // this screen stopped; idling before destroy lets that work finish.
        first.pause().stop();
        host.idle();
        first.destroy();

        // A new process: no list in memory, a new player.
        host = new AppHost();
        // The new host needs its own receiver, since the old one was registered on the old app.
        broadcasts = recordBroadcasts(host);
        Audio547055 again = start().get();
        // A fresh file is loaded with no NOT_LOADED broadcast, then saved again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertArrayRows(again);
        assertEquals(1, playlist(again).getCurrentIndex());
        assertSameFields(played, playlist(again));
    }

    @Test
    public void staleFileAndRefreshExpandAgain() throws Exception {
        Playlist old = new Playlist.Expander("old", null).build();
        // Two days old, which the screen's load reports as STALE.
        old.timestamp -= 2 * 86400000L;
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            // Written with the playlist's own FileHandler, so the file format matches what the
            // manager reads.
            new Playlist.FileHandler(old).write(out);
        }
        Audio547055 screen = start().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertArrayRows(screen);

        // Cleared so only the refresh's broadcasts are checked.
        broadcasts.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the work is queued and collapses
        // once idling has finished it.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.idle();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
    }

    /**
     * The same fields in a playlist and in each of its items.
     */
    static void assertSameFields(Object expected, Object actual) throws Exception {
        // Only fields declared on the expected object's own class are compared; inherited fields
        // are skipped.
        for (Field field : expected.getClass().getDeclaredFields()) {
            if (! Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                // The items list is walked element by element, so each item's fields are compared
                // the same way; any other list is compared with equals.
                if (field.getName().equals("items")) {
                    List<?> items = (List<?>) field.get(expected);
                    List<?> actualItems = (List<?>) field.get(actual);
                    assertEquals(items.size(), actualItems.size());
                    for (int i = 0; i < items.size(); i ++) {
                        assertSameFields(items.get(i), actualItems.get(i));
                    }
                }
                else {
                    // The field name is the failure message, so a mismatch names the field.
                    assertEquals(field.getName(), field.get(expected), field.get(actual));
                }
            }
        }
    }

    /**
     * Records the manager's broadcasts: name and status.
     */
    static List<String> recordBroadcasts(AppHost host) {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Each name becomes the manager's prefix plus "broadcast." and the name.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audio547055_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // The default category is added as well, so the filter also accepts broadcasts that carry
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.cynelia.maulidbarzanjimp3offline.PlaylistManager.extra.STATUS");
                // Keeps the text after the last dot, e.g. "PLAYLIST_NOT_LOADED", and adds the
                // status when one is sent: "PLAYLIST_NOT_LOADED NOT_FOUND".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        return broadcasts;
    }

    private ActivityController<Audio547055> start() {
        // setup runs the launch lifecycle; idling then runs the manager work that the start
        // queued.
        ActivityController<Audio547055> controller = Robolectric.buildActivity(Audio547055.class, host.launchIntent(Audio547055.class)).setup();
        host.idle();
        return controller;
    }

    private static Playlist playlist(Audio547055 screen) {
        // The list the adapter shows, which is the one compared across restarts.
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * The screen shows a row a track of the four arrays, with its title and description.
     */
    private void assertArrayRows(Audio547055 screen) {
        Resources res = host.app.getResources();
        String[] titles = res.getStringArray(R.array.Audio547055_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio547055_track_descriptions);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 1080x1920 makes the RecyclerView create its rows, so the
        // child count equals the track count only while every row fits.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i ++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.item_title));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.item_description));
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
