package com.zalverel.activity;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalverel.AppTest;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.tools.MLWebViewWithLoading;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import zalverel.android.arfahrerlager.R;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Base of the article screen tests (J6-J9, J19): opening a post from a list and reaching its toolbar. */
public abstract class ArticleScreens extends AppTest {

    /** Post 120: 2 comments, a featured image. */
    protected static final String PARADE = "Meet the parade organisers";
    protected static final String PARADE_PATH = "/2024/03/28/meet-the-parade-organisers/";
    /** Post 119: no comments. */
    protected static final String MURAL = "The pelican mural is finished";

    @Before
    public void freshDevice() {
        // As on a device without Google Play services: the Facebook SDK's advertising-id lookup,
        // run when an event is logged, cannot bind the service (Robolectric would connect it to null).
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The database helper is a static that keeps one database for the whole test run: start
        // without the favorites an earlier test saved.
        FavoritesTable favorites = new FavoritesTable(RuntimeEnvironment.getApplication());
        favorites.open();
        favorites.clearTable();
        favorites.close();
    }

    /**
     * The home screen, then the article screen opened by tapping the post with this title in its
     * first tab. Posts 120 and 119 are only in that tab's category: the other first load, of the
     * News tab, does not store them again while the list reads them.
     */
    protected ArticleActivity openPost(String title) {
        HomepageActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.gridViewArticles);
        waitFor("the first tab's posts", () -> row(list, title) != null);
        waitFor("the lists to finish loading", () -> com.zalverel.tools.Utils.canOpen);
        tap(list, title);
        return next(home, ArticleActivity.class);
    }

    /**
     * Taps the row of a post list with this title the way a finger does, a while after any
     * earlier tap (two quick taps would make a double tap).
     */
    protected static void tap(RecyclerView list, String title) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View[] row = new View[1];
        waitFor("a row " + title, () -> (row[0] = row(list, title)) != null);
        float x = row[0].getLeft() + row[0].getWidth() / 2f;
        float y = row[0].getTop() + row[0].getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The laid-out row with this title, if the list shows one. */
    private static View row(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.txt_title_art)).getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The article page the pager shows. */
    protected static ArticleFragment shownPage(ViewPager pager) {
        return (ArticleFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    protected static WebView webView(View root, int id) {
        return ((MLWebViewWithLoading) root.findViewById(id)).getWebView();
    }

    /** A toolbar item once the screen has built its options menu. */
    protected static MenuItem toolbarItem(Activity screen, int id) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        waitFor("the toolbar items", () -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    protected static View actionButton(Activity screen, int id) {
        return toolbarItem(screen, id).getActionView().findViewById(R.id.button);
    }

    protected static String commentCount(Activity screen) {
        return ((TextView) toolbarItem(screen, R.id.action_comment).getActionView().findViewById(R.id.comments))
                .getText().toString();
    }

    protected static void clickFavorite(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_favorite, 0);
    }

    protected static int starIcon(Activity screen) {
        return shadowOf(toolbarItem(screen, R.id.action_favorite).getIcon()).getCreatedFromResId();
    }

    protected ActivityController<?> controllerOf(Activity screen) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == screen) {
                return c;
            }
        }
        throw new AssertionError("not started here: " + screen);
    }

    /** The comments HTML the comment screen has loaded, or nothing yet. */
    protected static String commentsHtml(CommentActivity comments) {
        org.robolectric.shadows.ShadowWebView.LoadData data =
                shadowOf(webView(comments.getWindow().getDecorView(), R.id.webview_comments)).getLastLoadData();
        return data != null ? data.data : "";
    }
}
