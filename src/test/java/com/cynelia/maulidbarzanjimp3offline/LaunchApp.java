package com.cynelia.maulidbarzanjimp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screens as the launcher does, under Robolectric, and prints what they
 * show: mvn -q test -Dtest=LaunchApp#launch -Dsurefire.failIfNoSpecifiedTests=false for the audio
 * screen, -Dtest=LaunchApp#reader for the HTML reader.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        AppHost host = new AppHost();
        Audio547055 screen = Robolectric.buildActivity(Audio547055.class, host.launchIntent(Audio547055.class)).setup().get();
        host.idle();
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i ++) {
            View row = list.getChildAt(i);
            System.out.println((i + 1) + ". " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
        }
        System.out.println("[" + text(screen.getWindow().getDecorView(), R.id.track_title) + "]  "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total)
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  (play)" : "  (pause)"));
    }

    @Test
    public void reader() {
        AppHost host = new AppHost();
        Html147575 screen = Robolectric.buildActivity(Html147575.class, host.launchIntent(Html147575.class)).setup().get();
        host.idle();
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        // Robolectric's WebView loads nothing itself: this is the page it was asked to load.
        System.out.println("page: " + shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
