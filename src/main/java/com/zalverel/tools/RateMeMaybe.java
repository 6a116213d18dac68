/*
 * Keeps a launch count, the first-launch time and two flags in a private preferences file. run()
 * increases the count, then compares the count and the whole days since the first launch with
 * either the first or the "after" minimums, depending on the postponed flag. The dialog's buttons
 * write the state back: rate and never set the don't-ask flag, and later resets the count and
 * start time and sets postponed. The setters should be called before run(), since the minimums
 * start at 0 and would let the dialog show on the first launch.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched and used long enough. Each run() counts
 * a launch; the days are counted from the first run. "Rate" opens the app's store page and
 * "never" stop the prompts; "later" starts the counts again with the "after" minimums.
 */
public class RateMeMaybe {

    private static final String PREFERENCES = "rate_me_maybe";
    private static final String LAUNCHES = "launches";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String POSTPONED = "postponed";
    private static final String DONT_ASK = "dont_ask";
    /**
     * Milliseconds in a day. The long first factor makes the product be computed in long.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Activity mActivity;
    private final SharedPreferences mPreferences;
    private int mMinLaunches, mMinDays, mMinLaunchesAfter, mMinDaysAfter;
    private String mTitle, mMessage, mPositiveBtn, mNeutralBtn, mNegativeBtn;

    public RateMeMaybe(Activity activity) {
        mActivity = activity;
        mPreferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setPromptMinimums(int minLaunches, int minDays, int minLaunchesAfter, int minDaysAfter) {
        mMinLaunches = minLaunches;
        mMinDays = minDays;
        mMinLaunchesAfter = minLaunchesAfter;
        mMinDaysAfter = minDaysAfter;
    }

    public void setDialogTitle(String title) {
        mTitle = title;
    }

    public void setDialogMessage(String message) {
        mMessage = message;
    }

    public void setPositiveBtn(String text) {
        mPositiveBtn = text;
    }

    public void setNeutralBtn(String text) {
        mNeutralBtn = text;
    }

    public void setNegativeBtn(String text) {
        mNegativeBtn = text;
    }

    /**
     * Counts this launch and shows the dialog when both minimums are reached.
     */
    public void run() {
        // Once don't-ask is set, launches are no longer counted.
        if (mPreferences.getBoolean(DONT_ASK, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        int launches = mPreferences.getInt(LAUNCHES, 0) + 1;
        long firstLaunch = mPreferences.getLong(FIRST_LAUNCH, 0);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(LAUNCHES, launches);
        // 0 means no launch was stored yet, so this run becomes the start of the day count.
        if (firstLaunch == 0) {
            firstLaunch = now;
            editor.putLong(FIRST_LAUNCH, firstLaunch);
        }
        editor.apply();

        boolean postponed = mPreferences.getBoolean(POSTPONED, false);
        int minLaunches = postponed ? mMinLaunchesAfter : mMinLaunches;
        int minDays = postponed ? mMinDaysAfter : mMinDays;
        // Days are whole days by integer division. With minimums of 5 launches and 3 days, the 5th
        // launch at 3.9 days gives 3 >= 3 and shows the dialog, while 2.9 days gives 2 and does
        // not. Each later run that still meets both minimums shows it again until a button changes
        // the state.
        if (launches >= minLaunches && (now - firstLaunch) / DAY_MS >= minDays) {
            showDialog();
        }
    }

    private void showDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the store is opened, so the flag is kept even if opening it
                        // fails.
                        mPreferences.edit().putBoolean(DONT_ASK, true).apply();
                        openStorePage();
                    }
                })
                .setNeutralButton(mNeutralBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Later restarts both counts from now and switches run() to the "after"
                        // minimums for every following prompt.
                        mPreferences.edit()
                                .putInt(LAUNCHES, 0)
                                .putLong(FIRST_LAUNCH, System.currentTimeMillis())
                                .putBoolean(POSTPONED, true)
                                .apply();
                    }
                })
                .setNegativeButton(mNegativeBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mPreferences.edit().putBoolean(DONT_ASK, true).apply();
                    }
                })
                .show();
    }

    private void openStorePage() {
        String packageName = mActivity.getPackageName();
        try {
            // Tries the store app's URI first. If no app handles it, the same details page is
            // opened as a web address.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
