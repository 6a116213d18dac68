/*
 * Checks the rate prompt that the home screen shows, by writing the stored launch count and
 * first-launch time before each start. Four launches over three days bring the dialog, four over
 * two do not; "rate" opens the store page for the app's package. After "later", the same usage
 * brings no new dialog, and nine launches over seven days bring a new one. After "no", even 99 of
 * each brings none.
 */
package com.zalverel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.zalverel.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: the rate dialog on the home screen once the launches and days of R.integer.rateme_* are
 * reached; "rate" opens the store page, "later" waits for the later minimums, "no" stops asking.
 */
public class RateMeTest extends AppTest {

    /**
     * One day in milliseconds, 86,400,000, kept long so days * DAY cannot overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void theRateDialogShowsOnceTheLaunchesAndDaysAreReachedAndRateOpensTheStore() {
        usage(4, 3);
        HomepageActivity home = startHome();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.rate_me_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
    }

    @Test
    public void noDialogBeforeTheMinimums() {
        // Same launches as the dialog case but one day fewer, so the day minimum alone holds the
        // dialog back.
        usage(4, 2);
        startHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laterWaitsForTheLaterMinimumsAndNoStopsAsking() {
        usage(4, 3);
        startHome();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        usage(4, 3);
        startHome();
        // The same dialog object still being the latest means this start created no new dialog.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        // Enough launches and days for the later minimums, so a new dialog is built.
        usage(9, 7);
        startHome();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        usage(99, 99);
        startHome();
        // Even far past every minimum, no new dialog appears after "no".
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The launches counted so far and the days since the first one, as the prompt stores them. */
    private static void usage(int launches, int days) {
        // commit writes at once, so the values are in place before the next startHome reads them.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE);
        prefs.edit().putInt("launches", launches)
                .putLong("first_launch", System.currentTimeMillis() - days * DAY - 60000).commit();
    }
}
