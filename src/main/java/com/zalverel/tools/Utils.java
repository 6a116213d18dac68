package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;

import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.sqlite.PagesTable;

/**
 * Process-wide state shared by the screens (site API version, cloned drawer menu, open flags)
 * and the helpers that drop the cached site data.
 */
public class Utils {

    /** Site API layout: 2 is the "/ml-api/v1" layout, 1 the old plugin-file layout. */
    public static int VERSION = 2;

    /** Copy of the drawer menu built by DrawerFragmentActivity, read by the other screens. */
    public static Menu menu;

    /** False while a post list is loading, so a tapped post is not opened meanwhile. */
    public static boolean canOpen = true;

    /** True once the post or link carried by a push has been opened. */
    public static boolean pushOpened = false;

    /** True while a restart is registered; the shake dialog is not shown then. */
    public static boolean restartedRegistered = false;

    /** Facebook app id received with the site settings. */
    public static String FACEBOOK_APPID = "";

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The last path part of a URL, e.g. "file.zip" for "http://site/files/file.zip". */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Drops the site data kept locally: stored posts, content cache, categories, pages and links,
     * the cache timers and the cloned drawer menu. Favorites are kept.
     */
    public static void cleanCache() {
        Context ctx = BaseApplication.getInstance();
        CommonFunctions.clearPostsFromDb(ctx);

        PagesTable pagesTable = new PagesTable(ctx);
        pagesTable.open();
        pagesTable.clearTable();
        pagesTable.close();

        CacheUtils.closeCache("settings_update_time");
        CacheUtils.closeCache("leftmenu_update");
        menu = null;
    }

    /**
     * Clears the cached site data and starts the app again from the splash screen in a new task,
     * finishing the given activity.
     */
    public static void cleanCacheAndRestartApp(Activity activity) {
        cleanCache();
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
