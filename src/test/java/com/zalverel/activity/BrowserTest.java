/*
 * The first test goes from the home drawer's "Partner site" link to BrowserActivity. It then plays
 * the web engine's part by hand, pushing entries into the shadow web view's history and calling
 * the activity's WebViewClient, and checks the back and forward items after each finished page.
 * The second starts BrowserActivity directly and asks its client which URLs it keeps away from the
 * web view.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalverel.AppTest;
import com.zalverel.tools.MLWebViewWithLoading;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: a drawer link opens the in-app browser, whose back and forward items follow its history; a push URL opens the web screen. */
public class BrowserTest extends AppTest {


    @Test
    public void aDrawerLinkOpensTheBrowserWhoseBackAndForwardItemsFollowItsHistory() {
        HomepageActivity home = startHome();
        NavigationView drawer = home.findViewById(R.id.navigationView);
        Menu items = drawer.getMenu();
        // The test polls until the drawer holds this title.
        waitFor("the drawer link", () -> item(items, "Partner site") != null);
        ((MenuBuilder) items).performItemAction(item(items, "Partner site"), 0);
        BrowserActivity browser = next(home, BrowserActivity.class);

        WebView web = ((MLWebViewWithLoading) browser.findViewById(R.id.txt_descr_art)).getWebView();
        String first = "https://www.example.org/";
        assertEquals(first, shadowOf(web).getLastLoadedUrl());
        Menu menu = ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu();
        waitFor("the browser items", () -> menu.findItem(R.id.action_back) != null);
        MenuItem back = menu.findItem(R.id.action_back);
        MenuItem forward = menu.findItem(R.id.action_forward);
        // Before any page has finished, both items are disabled.
        assertFalse(back.isEnabled() || forward.isEnabled());

        // the web engine: the first page, then a link the client lets the web view follow
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).pushEntryToHistory(first);
        // Each page end is reported by hand, and the items are checked only after such a call.
        client.onPageFinished(web, first);
        String second = "https://www.example.org/about/";
        assertFalse(client.shouldOverrideUrlLoading(web, second));
        shadowOf(web).pushEntryToHistory(second);
        client.onPageFinished(web, second);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        // performItemAction returns true when the item was handled; going back moves the shadow
        // history to the first entry, which getUrl then reports.
        assertTrue(((MenuBuilder) menu).performItemAction(back, 0));
        assertEquals(first, web.getUrl());
        client.onPageFinished(web, first);
        assertFalse(back.isEnabled());
        // Back on the first page, only forward is enabled.
        assertTrue(forward.isEnabled());

        assertTrue(((MenuBuilder) menu).performItemAction(forward, 0));
        assertEquals(second, web.getUrl());
    }

    @Test
    public void onlyAnRtspStreamLeavesTheBrowserAndWithNoPlayerThePageStays() {
        // The browser is started without the home screen, with the page address in EXTRA_URL.
        BrowserActivity browser = launch(BrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BrowserActivity.class).putExtra(BrowserActivity.EXTRA_URL, "https://www.example.org/"));
        WebView web = ((MLWebViewWithLoading) browser.findViewById(R.id.txt_descr_art)).getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.org/courtsports/"));
        // An https link stays in the browser, so no activity is started.
        assertNull(shadowOf(browser).getNextStartedActivity());
        String stream = "rtsp://media.example.org/live";
        assertTrue(client.shouldOverrideUrlLoading(web, stream));
        assertEquals(stream, shadowOf(browser).getNextStartedActivity().getDataString());
        // From here on, starting an activity that nothing resolves throws, as on a device without
        // a player; the client is still expected to return true, so the failure must not escape it
        // and the page stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, stream));
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a null title into "null" instead of throwing; when no item
            // matches, null is returned and waitFor keeps polling.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
