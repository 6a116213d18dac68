/*
 * Styles the app toolbar from values in the settings preferences: a logo image, the title text
 * colour and the background colour. Colour strings go through safeParseColor, which logs a bad
 * value and falls back to a default instead of throwing. An empty logo or background setting
 * leaves that part of the toolbar unchanged.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import zalverel.android.arfahrerlager.R;

public class ToolbarUtils
{
    public static void setupActionBar(Context context, Toolbar actionBar) {
        final SharedPreferences settings = SettingsUtils.getSettingsPreference(context);
        String navLogo = settings.getString("navigation_bar_logo", "");
        // A path starting with a slash is relative to the site, so it is prefixed with the root
        // URL, e.g. /logo.png becomes the root URL followed by /logo.png.
        if (navLogo.length() > 0) {
            if (navLogo.startsWith("/")) {
                navLogo = SettingsUtils.getRootUrl() + navLogo;
            }
            // The logo view is searched from the toolbar's root view, so it may sit outside the
            // toolbar; if none is found nothing loads.
            ImageView actionbarLogo = (ImageView) actionBar.getRootView().findViewById(R.id.actionbar_logo);
            if (actionbarLogo != null) {
                Glide.with(context).load(navLogo).fitCenter().into(actionbarLogo);
            }
        }
    }

    public static void setTitle(Context context, Toolbar toolbar, String title) {
        final SharedPreferences settings = SettingsUtils.getSettingsPreference(context);
        String navText = settings.getString("navigation_bar_text", "");
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        if (titleView != null) {
            titleView.setText(title);
            // An empty or invalid navigation_bar_text gives white, and the parse failure is still
            // logged.
            titleView.setTextColor(safeParseColor(navText, Color.WHITE));
        }
    }

    public static void setTitle(Context context, Toolbar toolbar, @StringRes int title) {
        setTitle(context, toolbar, context.getString(title));
    }

    public static void setBackgroundColor(AppCompatActivity activity, Toolbar toolbar) {
        int actionBarBackgroundColor = getBackgroundColor(activity);
        // 0 means no colour is set, so the toolbar keeps its theme colour; a parsed fully
        // transparent black is also 0 and is skipped the same way.
        if (actionBarBackgroundColor != 0) {
            toolbar.setBackgroundColor(actionBarBackgroundColor);
        }

        // With dark action bar text, the up arrow is tinted grey to match.
        if (SettingsUtils.isActionBarTextDark())
        {
            if( activity == null || activity.getDrawerToggleDelegate() == null ) {
                return;
            }
            Drawable themeUpIndicator = activity.getDrawerToggleDelegate().getThemeUpIndicator();
            DrawableCompat.setTint(themeUpIndicator, Color.GRAY);
            toolbar.setNavigationIcon(themeUpIndicator);
        }
    }

    public static int getBackgroundColor(Context context) {
        SharedPreferences settings = SettingsUtils.getSettingsPreference(context);
        String navBackground = settings.getString("navigation_bar_background", "");
        // Returns 0 for an empty preference and black for one that cannot be parsed.
        return (navBackground.length() == 0) ?
                0 :
                safeParseColor(navBackground, Color.BLACK);
    }

    public static int safeParseColor(String colorStr, int defColor) {
        int color = defColor;
        // Any exception is caught, so a null or malformed string returns defColor.
        try {
            color = Color.parseColor(colorStr);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return color;
    }
}
