/*
 * Picks the server base address from three sources in priority order: a non-empty "appetizer_url"
 * preference, then (only when the demo_mode_allow resource is true) a user-stored root_url or
 * plugin_url, then the packaged root_url string. getPluginsUrl appends a layout path to that base.
 * Each endpoint getter calls getPluginsUrl first and only then reads Utils.VERSION, because
 * getPluginsUrl can switch the version to 2 when a stored plugin URL contains "/ml-api/v1". The
 * remaining methods read single flags or strings, with defaults, from the same preferences file or
 * from boolean resources.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.zalverel.application.BaseApplication;

import zalverel.android.arfahrerlager.R;

/**
 * Reads app settings from the shared preferences file "ZalverelPreferences" and from build
 * resources, and builds every server URL from them. Every URL getter below depends on the current
 * value of Utils.VERSION: 1 selects the plugin-file layout and any other value selects the
 * "/ml-api/v1" layout.
 */
public class SettingsUtils {
    /**
     * Preference keys under which the demo-mode dialog stores the user's site address and the
     * probed plugin URL; getRootUrl and getPluginsUrl read them back.
     */
    public static final String ROOT_URL = "root_url";
    public static final String PLUGIN_URL = "plugin_url";

    /**
     * Several methods below open the same private file directly by name instead of calling this
     * method, so renaming the file means changing all of them.
     */
    public static SharedPreferences getSettingsPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Tabs show only when both the user preference (read with true passed as the default) and the
     * build resource allow them; either one being false hides them.
     */
    public static boolean willUseAndroidTab(Context context) {
        return CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show-android-cat-tabs", true) && context.getResources().getBoolean(R.bool.config_show_tabs);
    }

    public static boolean isInDemoMode() {
        if (BaseApplication.getInstance().getResources().getBoolean(R.bool.demo_mode_allow)) {
            SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
            String url = pref.getString("root_url", "");
            if (url.length() > 0)
                return true;
        }
        return false;
    }

    public static boolean isInDemoModeButHasNoUrl() {
        if (BaseApplication.getInstance().getResources().getBoolean(R.bool.demo_mode_allow)) {
            SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
            String appetizerUrl = pref.getString("appetizer_url", "");
            String url = pref.getString("root_url", "");

            if ((url.length() == 0 || url.equals("http://")) && appetizerUrl.length() == 0)
                return true;
        }
        return false;
    }

    public static boolean isInternalBrowserDisabled() {
        return BaseApplication.getInstance().getResources().getBoolean(R.bool.disable_internal_browser);
    }

    public static boolean willDetectInternalLink() {
        return BaseApplication.getInstance().getResources().getBoolean(R.bool.detect_internal_link);
    }

    /**
     * Example: with appetizer_url empty, demo allowed and a root_url stored, the stored value wins
     * over the packaged string; with demo not allowed, a stored root_url is ignored even if
     * present.
     */
    public static String getRootUrl() {
        String rootUrl;
        SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        if (pref.getString("appetizer_url", "").length() > 0)
            rootUrl = pref.getString("appetizer_url", "");
        else {
            rootUrl = BaseApplication.getInstance().getString(R.string.root_url);
            if (BaseApplication.getInstance().getResources().getBoolean(R.bool.demo_mode_allow)) {
                String url = pref.getString("root_url", "");
                if (url.length() > 0)
                    rootUrl = url;
            }
        }
        return rootUrl;
    }

    /**
     * A stored demo plugin_url is returned verbatim, with no layout path appended, because it was
     * saved already complete; every other branch appends the path for the current Utils.VERSION to
     * a base.
     */
    public static String getPluginsUrl() {
        String pluginsUrl;
        SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        if (pref.getString("appetizer_url", "").length() > 0)
            pluginsUrl = pref.getString("appetizer_url", "") + (Utils.VERSION == 1 ? "/wp-content/plugins/zalverel-mobile-app-plugin" : "/ml-api/v1");
        else {
            if (BaseApplication.getInstance().getResources().getBoolean(R.bool.demo_mode_allow)) {
                pluginsUrl = pref.getString(PLUGIN_URL, "");
                // Side effect: a stored URL in the v2 layout forces Utils.VERSION to 2 for every
                // later URL getter, while a v1 URL leaves the version unchanged.
                if (pluginsUrl.contains("/ml-api/v1"))
                    Utils.VERSION = 2;
                if (pluginsUrl.length() > 0)
                    return pluginsUrl;
            }

            String rootUrl = BaseApplication.getInstance().getString(R.string.root_url);

            // When the packaged root_url is empty the base comes from getRootUrl, which here can
            // only yield the stored demo root_url or that same empty string, since appetizer_url
            // was already found empty.
            if (TextUtils.isEmpty(rootUrl)) {
                pluginsUrl = getRootUrl() + (Utils.VERSION == 1 ? "/wp-content/plugins/zalverel-mobile-app-plugin" : "/ml-api/v1");
            } else {
                pluginsUrl = rootUrl + (Utils.VERSION == 1 ? "/wp-content/plugins/zalverel-mobile-app-plugin" : "/ml-api/v1");
            }
        }
        return pluginsUrl;
    }

    public static String getPostsUrl() {
        String postsUrl;
        // getPluginsUrl runs before Utils.VERSION is read, so the suffix matches any version it
        // has just set; the same order holds in the getters below.
        String plugin = getPluginsUrl();
        postsUrl = plugin + (Utils.VERSION == 1 ? "/posts.php" : "/posts");
        return postsUrl;
    }

    /**
     * Returns only the layout path, not a full URL; the demo dialog appends it to the typed
     * address while probing each layout.
     */
    public static String getPluginUrl() {
        return (Utils.VERSION == 1 ? "/wp-content/plugins/zalverel-mobile-app-plugin" : "/ml-api/v1");
    }

    public static String getFullArticleUrl() {
        String articleUrl;
        String plugin = getPluginsUrl();
        articleUrl = plugin + (Utils.VERSION == 1 ? "/post/post.php" : "/post");
        return articleUrl;
    }

    public static String getCategoriesUrl() {
        String catUrl;
        String plugin = getPluginsUrl();
        catUrl = plugin + (Utils.VERSION == 1 ? "/get_categories.php" : "/menu");
        return catUrl;
    }

    public static String getCommentsUrl() {
        String comUrl;
        String plugin = getPluginsUrl();
        // The URL ends at "post_id=", so callers must append the post id themselves.
        comUrl = plugin + (Utils.VERSION == 1 ? "/comments.php?post_id=" : "/comments/?post_id=");
        return comUrl;
    }

    public static String getLoginUrl() {
        String loginUrl;
        String plugin = getPluginsUrl();
        // In the v2 layout the plugin URL already ends with "/ml-api/v1", so only "/login" follows.
        loginUrl = plugin + (Utils.VERSION == 1 ? "/subscriptions/login.php" : "/login");
        return loginUrl;
    }

    public static String getPageUrl() {
        String pageUrl;
        String plugin = getPluginsUrl();
        // Ends at "page_ID=", so the page id must be appended by the caller.
        pageUrl = plugin + (Utils.VERSION == 1 ? "/get_page.php?page_ID=" : "/page/?page_ID=");
        return pageUrl;
    }

    public static String getConfigUrl() {
        String configUrl;
        String plugin = getPluginsUrl();
        configUrl = plugin + (Utils.VERSION == 1 ? "/config.php" : "/config?app_version=2");
        return configUrl;
    }

    public static String getAddCommentUrl() {
        String commentUrl;
        String rootUrl = getRootUrl();
        // Comment submission targets the root address rather than the plugin path, so this URL
        // does not depend on Utils.VERSION.
        commentUrl = rootUrl + "/wp-comments-post.php";
        return commentUrl;
    }

    public static String getDisqusUrl() {
        String disqusUrl;
        String plugin = getPluginsUrl();
        String shortname = getDisqusName();
        // The shortname from getDisqusName is appended as stored; when none is stored the URL ends
        // with "shortname=".
        disqusUrl = plugin + (Utils.VERSION == 1 ? "/comments/disqus.php?shortname=" + shortname : "/comments/disqus/?shortname=" + shortname);
        return disqusUrl;
    }

    /**
     * Any positive home_page_type means a static home page; 0, the default when unset, and
     * negative values mean none.
     */
    public static boolean hasStaticHome() {
        boolean hasStaticHome = false;
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        int type = settings.getInt("home_page_type", 0);
        if (type > 0)
            hasStaticHome = true;
        return hasStaticHome;
    }

    public static boolean hasArticleListMenu() {
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        int type = settings.getInt("home_page_type", 0);
        // Type 0 always shows the article list; a positive type shows it only if
        // show_article_list_menu_item is set (default false); a negative type never does, because
        // staticHome is then false.
        if (type == 0)
            return true;

        boolean staticHome = type > 0;
        boolean showArticleItem = CommonFunctions.getBooleanPreference(settings, "show_article_list_menu_item", false);
        return staticHome && showArticleItem;
    }

    public static boolean isRemoteAdsSet() {
        SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        String platform = pref.getString("advertising_platform", "");
        // Only three exact platform names count as configured remote ads; any other value,
        // including the empty default, returns false.
        return platform.equals("mopub") || platform.equals("gdfp") || platform.equals("admob");
    }

    public static boolean isBottomAds() {
        SharedPreferences pref = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        String bannerPos = pref.getString("android_banner_position", "");
        // The stored banner position overrides the build resource only when remote ads are
        // configured and the position is non-empty; then only the exact value "bottom" yields
        // true.
        if (isRemoteAdsSet() && (bannerPos != null && bannerPos.length() != 0))
            return bannerPos.equals("bottom");
        else
            return BaseApplication.getInstance().getResources().getBoolean(R.bool.bottom_ads);
    }

    public static boolean isActionBarTextDark() {
        SharedPreferences pref = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        String textColor = pref.getString("navigation_bar_text", "");
        // White is passed as the fallback colour for an empty or unreadable stored value.
        int color = ToolbarUtils.safeParseColor(textColor, Color.WHITE);
        // perceived brightness on a 0..255 scale
        float brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000.0F;
        // Example: pure red (255,0,0) gives 255*299/1000 = 76.2, below 125, so the text counts as
        // dark; white gives 255 and mid grey (128,128,128) gives 128, both light.
        return brightness < 125.0F;
    }

    public static String getCopyrightString() {

        String copyright_string;
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        copyright_string = CommonFunctions.getStringPreference(settings,"copyright_string","");

        return copyright_string;

    }

    public static boolean showContactEmail() {

        boolean show;
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // The contact email is shown by default unless the stored flag turns it off.
        show = CommonFunctions.getBooleanPreference(settings,"show_contact_email", true);

        return show;

    }

    public static String getContactEmail() {

        String contact_email;
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        contact_email = CommonFunctions.getStringPreference(settings,"contact_email","");

        return contact_email;

    }

    public static String getCommentSystem() {

        String comments_system;
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        comments_system = CommonFunctions.getStringPreference(settings,"comments_system","");

        return comments_system;

    }

    /**
     * The date type, date format and time zone getters return raw stored strings, empty when
     * unset, with no parsing or checking here.
     */
    public static String getDateType() {

        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        return CommonFunctions.getStringPreference(settings,"datetype","");

    }

    public static String getDateFormat() {

        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        return CommonFunctions.getStringPreference(settings,"dateformat","");

    }

    public static String getTimeZone() {

        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        return CommonFunctions.getStringPreference(settings,"timezone","");

    }

    public static String getDisqusName() {

        String disqus_shortname;
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        disqus_shortname = CommonFunctions.getStringPreference(settings,"disqus_shortname","");

        return disqus_shortname;

    }

    public static boolean isFollowImageLinks(){

        boolean isFollow;
        SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // Following image links stays off unless the stored flag enables it.
        isFollow = CommonFunctions.getBooleanPreference(settings,"followimagelinks",false);

        return isFollow;

    }

}
