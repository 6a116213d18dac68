/*
 * Opens pages from the home screen's drawer and checks the HTML each page loads. The first test
 * plays the web engine's part by calling onPageFinished itself, then lets the delayed child list
 * appear and opens its one child. The second test shows a page read before coming from the cache
 * when offline, an unread one showing the retry panel, and a retry that waits for the site on a
 * background thread while the main looper keeps running.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalverel.AppTest;
import com.zalverel.tools.LinearListView;
import com.zalverel.tools.MLWebView;
import com.zalverel.tools.MLWebViewWithLoading;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: a site page opens from the drawer with its HTML and its child pages; offline, its cache or the retry panel. */
public class PageTest extends AppTest {

    @Test
    public void aDrawerPageShowsItsHtmlAndListsItsChildWhichOpensInTurn() {
        HomepageActivity home = startHome();
        PageActivity page = openFromDrawer(home, "About us");
        assertTrue(loadedHtml(page, R.id.txt_page).contains("reports on the town since 2009"));

        // the web engine finishes the page: the client shows the child list a moment later
        MLWebView web = webView(page);
        // The test web view never renders, so the test calls the client's page-finished callback
        // that the engine would call.
        shadowOf(web).getWebViewClient().onPageFinished(web, site.getRoot());
        // The child list appears after a delay, so 300 ms of main looper time are run before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        LinearListView children = page.findViewById(R.id.childList);
        assertEquals(View.VISIBLE, children.getVisibility());
        assertEquals(1, children.getChildCount());
        assertEquals("Team", ((TextView) children.getChildAt(0).findViewById(R.id.page_title)).getText().toString());

        children.getChildAt(0).performClick();
        PageActivity child = next(page, PageActivity.class);
        assertTrue(loadedHtml(child, R.id.txt_page).contains("Jane Doe and John Roe write most of our stories"));
    }

    @Test
    public void offlineAPageReadBeforeComesFromTheCacheAndAnotherShowsTheRetryPanel() throws InterruptedException {
        HomepageActivity home = startHome();
        // This first visit, made online, is what stores the page for the offline open below.
        loadedHtml(openFromDrawer(home, "About us"), R.id.txt_page);
        goOffline();

        assertTrue(loadedHtml(openFromDrawer(home, "About us"), R.id.txt_page).contains("reports on the town since 2009"));

        // Imprint was never opened online, so it has no stored copy and the retry panel must show.
        PageActivity imprint = openFromDrawer(home, "Imprint");
        View error = imprint.findViewById(R.id.layout_error);
        waitFor("the retry panel", () -> error.getVisibility() == View.VISIBLE);
        imprint.findViewById(R.id.btn_retry_connection).performClick();
        // A retry while still offline only shows the error toast and leaves the panel in place.
        assertEquals(imprint.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, error.getVisibility());

        // back online, the retry loads the page, waiting for the site off the UI thread
        goOnline();
        // The latch holds the site's answer until it is counted down, so the load can be caught in
        // progress.
        CountDownLatch busy = siteBusy();
        imprint.findViewById(R.id.btn_retry_connection).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms of main looper time nothing has been loaded yet: the load waits for the
        // site off the UI thread instead of blocking it.
        assertNull(shadowOf(webView(imprint)).getLastLoadDataWithBaseURL());
        busy.countDown();
        assertTrue(loadedHtml(imprint, R.id.txt_page).contains("Imprint"));
    }

    /** Taps the drawer item with this title and starts the page it opens. */
    private PageActivity openFromDrawer(HomepageActivity home, String title) {
        drawerItem(home, title);
        return next(home, PageActivity.class);
    }

    private static MLWebView webView(Activity page) {
        return ((MLWebViewWithLoading) page.findViewById(R.id.txt_page)).getWebView();
    }
}
