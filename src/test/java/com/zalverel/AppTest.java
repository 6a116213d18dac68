package com.zalverel;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.stub.SiteServer;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the site stand-in on a free port, and the app started the way Android
 * starts it, from SplashScreenActivity with the stand-in's address as its plugin_url extra.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected SiteServer site;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startSite() {
        site = new SiteServer(0);
        site.start();
        // app statics live as long as the test JVM, and so does the database helper: a fresh device
        Utils.VERSION = 2;
        Utils.menu = null;
        Utils.canOpen = true;
        Utils.pushOpened = false;
        SplashScreenActivity.nothing_to_display = false;
        Utils.cleanCache();
        FavoritesTable favorites = new FavoritesTable(RuntimeEnvironment.getApplication());
        favorites.open();
        favorites.clearTable();
        favorites.close();
        // as on a device without Play services: the Facebook SDK's advertising-id lookup finds no
        // service to bind (Robolectric would connect it with a null binder)
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void stopAll() {
        closeScreens();
        site.stop();
    }

    /** Closes every screen started so far, as leaving the app does; the process and its statics stay. */
    protected void closeScreens() {
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app itself
            }
        }
        controllers.clear();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Keeps the site from answering (it answers one request at a time) until the returned latch is
     * counted down, or five seconds have passed.
     */
    protected CountDownLatch siteBusy() throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch free = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (site) {
                held.countDown();
                try {
                    free.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
        return free;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Waits for `from` to start an activity of the given type, then starts that one. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to be started", () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            while (i != null && !type.getName().equals(i.getComponent().getClassName())) {
                i = shadowOf(from).getNextStartedActivity();
            }
            started[0] = i;
            return i != null;
        });
        return launch(type, started[0]);
    }

    protected Intent splashIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("plugin_url", site.getRoot());
    }

    /** The launcher, then the home screen that it opens. */
    protected HomepageActivity startHome() {
        SplashScreenActivity splash = launch(SplashScreenActivity.class, splashIntent());
        return next(splash, HomepageActivity.class);
    }

    /** Waits for the screen's post list to be filled and its download to end, then lays it out on a tall screen. */
    protected static RecyclerView shownList(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.gridViewArticles);
        waitFor("the posts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && Utils.canOpen);
        layOut(list, 20000);
        return list;
    }

    /** Lays the view out 1080 pixels wide and this high, as a drawn frame would. */
    protected static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** Waits for the screen's web view (by its MLWebViewWithLoading id) to be given its HTML, and returns it. */
    protected static String loadedHtml(Activity screen, int id) {
        WebView web = ((MLWebViewWithLoading) screen.findViewById(id)).getWebView();
        waitFor("the HTML", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the row of the post with this title in the screen's list, as a finger does, and opens its article. */
    protected ArticleActivity openArticle(Activity screen, String title) {
        tapRow(screen, title);
        return next(screen, ArticleActivity.class);
    }

    protected static void tapRow(Activity screen, String title) {
        // a while after any earlier tap: two quick taps make a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View[] row = new View[1];
        waitFor("the row " + title, () -> (row[0] = row(shownList(screen), title)) != null);
        float x = row[0].getLeft() + row[0].getWidth() / 2f;
        float y = row[0].getTop() + row[0].getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        RecyclerView list = (RecyclerView) row[0].getParent();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt_title_art);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Performs the drawer item with the given title, as a tap on it does, once the drawer holds it. */
    protected static void drawerItem(Activity screen, String title) {
        MenuBuilder menu = (MenuBuilder) ((NavigationView) screen.findViewById(R.id.navigationView)).getMenu();
        MenuItem[] item = new MenuItem[1];
        waitFor("the drawer item " + title, () -> {
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    item[0] = menu.getItem(i);
                }
            }
            return item[0] != null;
        });
        menu.performItemAction(item[0], 0);
    }

    protected static void goOffline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static void goOnline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static <T> T notNull(T value) {
        assertNotNull(value);
        return value;
    }
}
