/*
 * Robolectric tests of the HTML screen, which hosts a WebView showing a bundled asset page. open()
 * builds the activity and keeps its WebView and the WebViewClient the activity installed. Tests
 * then call that client's callbacks and the WebView's download listener directly, and check the
 * URL loaded, the activity started (taken with nextStarted()), the toast or dialog shown, and
 * whether the activity is finishing.
 */
package com.cynelia.maulidbarzanjimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html147575Test {

    /**
     * Asset URL of the screen's start page.
     */
    private static final String PAGE = "file:///android_asset/Html147575/index.html";

    private final AppHost host = new AppHost();
    private Html147575 activity;
    private WebView webView;
    private WebViewClient client;

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(Html147575.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView1);
        // The client is read from the shadow, so the tests call the very object the activity
        // installed.
        client = shadowOf(webView).getWebViewClient();
    }

    private void open() {
        open(host.launchIntent(Html147575.class));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Sends a full press, key down and then key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensItsPageAndGoesUpToTheAudioScreen() {
        open();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        // The home (up) item starts the audio screen and finishes this one.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Audio547055.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationPageExtraLoadsThatPage() {
        // The page extra is resolved against the screen's asset folder.
        open(host.launchIntent(Html147575.class).putExtra("com.cynelia.maulidbarzanjimp3offline.NAVIGATION_PAGE", "/other.html"));
        assertEquals("file:///android_asset/Html147575/other.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsThePageThatStarted() {
        open();
        String other = "file:///android_asset/Html147575/other.html";
        // A followed link is loaded by the WebView itself, which then reports its start.
        assertFalse(client.shouldOverrideUrlLoading(webView, other));
        client.onPageStarted(webView, other, null);

        // Refresh reloads the URL last reported by onPageStarted, not the page first opened.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(other, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        open();
        // Two history entries: the first back returns to PAGE and stays open, and the second, with
        // no earlier entry, finishes the activity.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Html147575/other.html");

        back();
        assertEquals(PAGE, webView.getOriginalUrl());
        assertFalse(activity.isFinishing());

        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalLinksStartTheirApps() {
        open();
        // Each case holds the link, the expected intent action, and the expected scheme with
        // scheme-specific part; the tel link comes out with its spaces, parentheses and dashes
        // removed.
        String[][] cases = {
            {"tel:+1 (555) 010-9999", Intent.ACTION_DIAL, "tel:+15550109999"},
            {"sms:5550109999", Intent.ACTION_SENDTO, "sms:5550109999"},
            {"mailto:someone@example.com", Intent.ACTION_VIEW, "mailto:someone@example.com"},
            {"geo:0,0?q=mosque", Intent.ACTION_VIEW, "geo:0,0?q=mosque"},
            {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (String[] c : cases) {
            // Passing the link as the assertion message names the failing case.
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            Intent started = nextStarted();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], c[2], started.getScheme() + ":" + started.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void externalLinksWithNoAppToast() {
        open();
        // Makes starting an activity fail when nothing resolves the intent, so each link falls
        // back to its toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        Object[][] cases = {
            {"tel:5550109999", R.string.dialer_not_available},
            {"sms:5550109999", R.string.no_app_found_to_open_url},
            {"mailto:someone@example.com", R.string.no_email_clients_configured},
            {"geo:0,0", R.string.no_app_found_to_open_map_location},
            {"market://details?id=x", R.string.no_app_found_to_open_market_link},
        };
        for (Object[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(webView, (String) c[0]));
            assertEquals(activity.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
        }
        // None of the links started an activity.
        assertNull(nextStarted());
    }

    @Test
    public void appLinkOpensItsScreenAndAnUnknownOneToasts() {
        open();
        // The part after the scheme names the screen to open.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo:Audio547055"));
        assertEquals(Audio547055.class.getName(), nextStarted().getComponent().getClassName());
        // The about:blank that follows an app link replays it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(Audio547055.class.getName(), nextStarted().getComponent().getClassName());

        // An unknown screen name starts nothing and shows a toast naming it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo:Unknown"));
        assertNull(nextStarted());
        assertEquals("Failed to open Unknown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPageLoadOffersRetry() {
        open();
        // Reporting the start of PAGE marks it as the page in progress, against which errors are
        // judged.
        client.onPageStarted(webView, PAGE, null);
        // A sub-resource's failure is ignored.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "file:///android_asset/Html147575/a.png");
        assertNull(ShadowDialog.getLatestDialog());

        // A failure of the page itself loads about:blank; the retry dialog appears once that blank
        // page reports its start.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, "about:blank", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload is posted to the main looper, so idling it is what loads PAGE again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadOpensAViewerElseTheBrowser() {
        open();
        String url = "http://127.0.0.1/file.pdf";
        // With a viewer allowed, the download opens a VIEW intent for the URL with its MIME type.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
        assertEquals("application/pdf", started.getType());

        // With no viewer for the type, a browser opens the URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName(activity, "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // Only a browser registered for http VIEW is present, so the PDF download falls back to an
        // untyped intent for the URL, started with FLAG_ACTIVITY_NEW_TASK.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        started = nextStarted();
        assertNull(started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
