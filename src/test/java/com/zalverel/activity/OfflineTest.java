/*
 * Reads the latest post list, article 108 and the "About us" page once while online, then turns
 * the network off and stops the site. A relaunch through the splash screen must reach the home
 * screen with the connection error toast, and the article and page must still show their stored
 * HTML.
 */
package com.zalverel.activity;

import android.content.Intent;

import com.zalverel.AppTest;
import com.zalverel.tools.MLWebViewWithLoading;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: what the app stored while online is read again with no network and the site down. */
public class OfflineTest extends AppTest {

    @Test
    public void postsArticlesAndPagesReadOnlineAreShownOffline() {
        HomepageActivity home = startHome();
        // The list has to be loaded before going offline, or there is nothing stored to show
        // later.
        shownList(home);
        drawerItem(home, "About us");
        loadedHtml(next(home, PageActivity.class), R.id.txt_page);

        goOffline();
        // With the network off and the server stopped too, anything shown afterwards can only come
        // from what the first visit stored.
        site.stop();
        SplashScreenActivity splash = launch(SplashScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        HomepageActivity again = next(splash, HomepageActivity.class);
        assertTrue(ShadowToast.showedToast(again.getString(R.string.error_internet)));

        ArticleActivity article = openArticle(again, "A zeppelin over the old market");
        MLWebViewWithLoading articleView = article.getWindow().getDecorView().findViewWithTag(108);
        String html = shadowOf(articleView.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("zeppelin"));
        drawerItem(again, "About us");
        String page = loadedHtml(next(again, PageActivity.class), R.id.txt_page);
        assertTrue(page, page.contains("About us"));
    }
}
