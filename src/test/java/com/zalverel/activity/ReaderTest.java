package com.zalverel.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalverel.AppTest;
import com.zalverel.tools.Utils;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import zalverel.android.arfahrerlager.R;

import static org.robolectric.Shadows.shadowOf;

/** Job tests that read posts: opening a listed post the way a user does, by tapping its row. */
public abstract class ReaderTest extends AppTest {

    @Before
    public void noAdvertisingIdService() {
        // The Facebook SDK binds Google's advertising id service; Robolectric would connect it with a null binder.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** Waits for a post list to be filled and its download to end, then lays it out on a tall screen. */
    protected static RecyclerView shownList(View screen) {
        RecyclerView list = screen.findViewById(R.id.gridViewArticles);
        waitFor("the posts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && Utils.canOpen);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** Taps the row of the post with the given title in the screen's list and opens its article. */
    protected ArticleActivity openArticle(android.app.Activity screen, String title) {
        RecyclerView list = shownList(screen.getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.txt_title_art);
            if (text != null && title.contentEquals(text.getText())) {
                press(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
                return next(screen, ArticleActivity.class);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Performs the drawer item with the given title, as a tap on it does. */
    protected static void drawerItem(android.app.Activity screen, String title) {
        MenuBuilder menu = (MenuBuilder) ((NavigationView) screen.findViewById(R.id.navigationView)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** A finger put down on the view and lifted after the given time. */
    protected static void press(View view, float x, float y, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) {
            // the app times a press with the wall clock
            try {
                Thread.sleep(holdMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        }
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
