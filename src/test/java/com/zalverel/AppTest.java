package com.zalverel;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.stub.SiteServer;
import com.zalverel.tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        // app statics live as long as the test JVM
        Utils.VERSION = 2;
        Utils.menu = null;
        Utils.canOpen = true;
        Utils.pushOpened = false;
        SplashScreenActivity.nothing_to_display = false;
    }

    @After
    public void stopAll() {
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app itself
            }
        }
        site.stop();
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

    protected static void goOffline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static <T> T notNull(T value) {
        assertNotNull(value);
        return value;
    }
}
