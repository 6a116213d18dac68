/*
 * Tests the home screen. It checks the toolbar color and logo from the site config, one tab per
 * category with a list fragment, and paging of 15 posts at a time when scrolling. It also covers
 * pull to refresh, config switches that hide fields, the date format, static home pages and retry
 * after an offline start. The helpers find a tab's fragment by the slug of its serialized
 * Category. A list counts only once it is visible, and it is laid out by hand so row view holders
 * exist for reading.
 */
package com.zalverel.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverel.AppTest;
import com.zalverel.object.Category;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.tools.MLWebViewWithLoading;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3: the home screen: toolbar from the config, one tab per category filled from the site, paging on
 * scrolling, pull to refresh, the static home page and the retry after an offline start.
 */
public class HomeTest extends AppTest {

    @Test
    public void homeShowsTheSitePostsPerTabAndAppendsTheNextOnScrolling() {
        HomepageActivity home = startHome();

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar background takes the site config's color, parsed from "#1E73BE".
        assertEquals(Color.parseColor("#1E73BE"), ((ColorDrawable) toolbar.getBackground()).getColor());
        ImageView logo = home.findViewById(R.id.actionbar_logo);
        waitFor("the logo", () -> logo.getDrawable() != null);

        RecyclerView list = posts(home, "allposts", 15);
        // Row 0 is the sticky post: its title, excerpt, custom field and comment count "1" are all
        // checked.
        View sticky = row(list, 0);
        assertEquals("Road works on the bridge: what changes", text(sticky, R.id.txt_title_art));
        assertTrue(text(sticky, R.id.txt_excerpt).startsWith("The bridge will be closed to cars"));
        assertEquals("Traffic", text(sticky, R.id.txt_custom1));
        assertEquals("1", text(sticky, R.id.text_comments));
        assertTrue(text(sticky, R.id.txt_date_art).endsWith("ago"));
        assertEquals(View.VISIBLE, sticky.findViewById(R.id.img_art).getVisibility());

        // 15 posts on the first page plus 5 more from the second: scrolling must reach 20.
        scrollToTheEnd(home, "allposts", 20);
        // what the home screen reads back from the database: the page after 15 and the sticky mark
        PostsCategoriesTable stored = new PostsCategoriesTable(home);
        stored.open();
        // Reading "allposts" from offset 15 gives the 5 posts of the second page.
        assertEquals(5, stored.getNoPostsForCategorySlug("allposts", 15));
        // Post 105 is stored with its sticky mark on the first page.
        assertTrue(stored.getPostsForCategorySlug("allposts", 0).stream().anyMatch(p -> p.id == 105 && p.sticky));
        stored.close();

        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(2).select();
        // Tab index 2 is "sport", which has 5 posts.
        RecyclerView sport = posts(home, "sport", 5);
        assertEquals("Marathon registration opens", text(row(sport, 0), R.id.txt_title_art));
    }

    @Test
    public void aCategoryTabListsOnlyItsOwnPostsOnEveryStart() {
        // the site's posts outside "news", the second tab; "news" holds 17, so its first page is 15
        List<String> others = Arrays.asList("Marathon registration opens", "The pelican mural is finished",
                "Meet the parade organisers");
        // the tab downloads while the Home tab's first load rebuilds the stored categories, so the fault
        // shows on some starts only: a first start, then more in the same process, the home screen closed
        for (int start = 1; start <= 5; start++) {
            HomepageActivity home = startHome();
            ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
            waitFor("the posts of news", () -> shown(home, "news") != null
                    && shown(home, "news").getAdapter().getItemCount() >= 15);
            RecyclerView news = shown(home, "news");
            assertEquals("start " + start, 15, news.getAdapter().getItemCount());
            // 40000 px is tall enough to give all 15 rows a view holder, so none of the titles
            // below is null.
            layOut(news, 40000);
            for (int i = 0; i < 15; i++) {
                String title = text(news.findViewHolderForAdapterPosition(i).itemView, R.id.txt_title_art);
                assertFalse("start " + start + ": " + title, others.contains(title));
            }
            // Closing the screens lets the next pass start the home screen afresh in the same
            // process.
            closeScreens();
        }
    }

    @Test
    public void fieldsTheConfigTurnsOffAreHiddenAndDarkToolbarTextGreysTheTabs() {
        // Every field switch is turned off in the config before the home screen starts.
        for (String key : new String[] {"enable_dates", "show_excerpts", "show_custom_field", "show_comments_count"}) {
            site.config().addProperty(key, false);
        }
        site.config().getAsJsonObject("interface_colors").addProperty("navigation_bar_text", "#000000");
        HomepageActivity home = startHome();

        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        // With "#000000" navigation bar text, the tab text default color becomes Color.GRAY.
        assertEquals(Color.GRAY, tabs.getTabTextColors().getDefaultColor());
        View sticky = row(posts(home, "allposts", 15), 0);
        assertEquals("Road works on the bridge: what changes", text(sticky, R.id.txt_title_art));
        // With dates off, the date view holds a single space rather than being hidden.
        assertEquals(" ", text(sticky, R.id.txt_date_art));
        for (int id : new int[] {R.id.txt_excerpt, R.id.txt_custom1, R.id.text_comments}) {
            assertEquals(View.GONE, sticky.findViewById(id).getVisibility());
        }
    }

    @Test
    public void datesInTheConfiguredFormatShowNoonAsTwelve() {
        site.config().addProperty("datetype", "datetime");
        // In this format, g and h are both 12-hour hour fields, so a post at 12:00 renders as
        // "12:00 12" and not with 0.
        site.config().addProperty("dateformat", "g:i h");
        HomepageActivity home = startHome();

        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        // the fourth post of "culture" was posted at 12:00
        assertEquals("12:00 12", text(row(posts(home, "culture", 4), 3), R.id.txt_date_art));
    }

    @Test
    public void pullToRefreshReloadsThePostsFromTheSite() throws Exception {
        HomepageActivity home = startHome();
        RecyclerView list = posts(home, "allposts", 15);
        assertEquals("The pelican mural is finished", text(row(list, 2), R.id.txt_title_art));
        // Post 119 starts with no comments, so its count view is hidden.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.text_comments).getVisibility());

        // The comment goes straight to the site over HTTP, so only a reload can reveal it.
        comment(119, "Lovely colours.");
        SwipeRefreshLayout swipe = fragment(home, "allposts").getView().findViewById(R.id.swipeRefreshLayout);
        // The listener is called directly because no swipe gesture is simulated.
        refreshListener(swipe).onRefresh();

        waitFor("the reloaded list", () -> {
            RecyclerView reloaded = shown(home, "allposts");
            // The check waits for a different RecyclerView instance, which shows the list was
            // rebuilt, holding the full 15 rows.
            if (reloaded == null || reloaded == list || reloaded.getAdapter().getItemCount() != 15) {
                return false;
            }
            View mural = row(reloaded, 2);
            return text(mural, R.id.txt_title_art).equals("The pelican mural is finished")
                    && mural.findViewById(R.id.text_comments).getVisibility() == View.VISIBLE
                    && text(mural, R.id.text_comments).equals("1");
        });
    }

    @Test
    public void aStaticHomePageFromTheConfigReplacesTheTabs() {
        site.config().addProperty("home_page_type", "page");
        site.config().addProperty("home_page_id", 201);
        site.config().addProperty("home_page_full", true);
        HomepageActivity home = startHome();

        View web = home.findViewById(R.id.home_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.sliding_tabs).getVisibility());
        // A static page loads through the plugin with page_ID=201 and full=true, the value of
        // home_page_full.
        assertEquals(site.getRoot() + "/ml-api/v1/page/?page_ID=201&full=true", lastUrl(web));
    }

    @Test
    public void aStaticHomeUrlFromTheConfigIsLoaded() {
        site.config().addProperty("home_page_type", "url");
        site.config().addProperty("home_page_url", site.getRoot() + "/about-us/");
        HomepageActivity home = startHome();

        assertEquals(View.VISIBLE, home.findViewById(R.id.home_webview).getVisibility());
        assertEquals(site.getRoot() + "/about-us/", lastUrl(home.findViewById(R.id.home_webview)));
    }

    @Test
    public void retryAfterAnOfflineStartShowsThePosts() {
        goOffline();
        HomepageActivity home = startHome();
        waitFor("the error layout", () -> home.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);

        goOnline();
        // The retry after going online must reload the posts and swap the error layout for the
        // content layout.
        home.findViewById(R.id.btn_retry_connection).performClick();

        posts(home, "allposts", 15);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_content).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_error).getVisibility());
    }

    @Test
    public void aRetryWhileTheSiteStillFailsShowsTheErrorLayoutAgain() {
        goOffline();
        HomepageActivity home = startHome();
        View error = home.findViewById(R.id.layout_error);
        waitFor("the error layout", () -> error.getVisibility() == View.VISIBLE);

        // The network is back, but the site is stopped, so the retry fails again and the error
        // layout must reappear.
        site.stop();
        goOnline();
        home.findViewById(R.id.btn_retry_connection).performClick();
        waitFor("the error layout again", () -> error.getVisibility() == View.VISIBLE);
    }

    /** The list fragment of the tab showing the category with that slug, or null. */
    private static Fragment fragment(HomepageActivity home, String slug) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Fragments without arguments are skipped, and so are tabs whose view is not created
            // yet.
            Category c = f.getArguments() == null ? null : (Category) f.getArguments().getSerializable(ListPostFragment.SERIALIZATION);
            if (c != null && slug.equals(c.getSlug()) && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    /** The list the tab of that category shows once its loading is done, else null. */
    private static RecyclerView shown(HomepageActivity home, String slug) {
        Fragment f = fragment(home, slug);
        RecyclerView list = f == null ? null : f.getView().findViewById(R.id.gridViewArticles);
        // The list is hidden while loading, so a visible list means loading is done.
        return list != null && list.getVisibility() == View.VISIBLE ? list : null;
    }

    /** Waits until the tab of that category shows that many posts and returns its list. */
    private static RecyclerView posts(HomepageActivity home, String slug, int count) {
        // Waits for the exact count, so a list that overshoots keeps the test waiting until
        // timeout.
        waitFor(count + " posts in " + slug, () -> shown(home, slug) != null
                && shown(home, slug).getAdapter().getItemCount() == count);
        return shown(home, slug);
    }

    /**
     * Scrolls the tab's list to its end until it shows that many posts, again while no page is loading,
     * as a reader would when a reload of the list came in between.
     */
    private static void scrollToTheEnd(HomepageActivity home, String slug, int count) {
        waitFor(count + " posts in " + slug + " after scrolling", () -> {
            RecyclerView list = shown(home, slug);
            // Done once the count is reached. A missing list just keeps the poll going.
            if (list == null || list.getAdapter().getItemCount() == count) {
                return list != null;
            }
            // Scrolling only while the loading_more view is hidden avoids starting a second page
            // load during one in progress.
            if (fragment(home, slug).getView().findViewById(R.id.loading_more).getVisibility() != View.VISIBLE) {
                layOut(list, 1920);
                // The one-pixel scroll up makes the large scroll down actually move. That way a
                // scroll event fires even when the list already sits at its end.
                list.scrollBy(0, -1);
                list.scrollBy(0, 1000000);
            }
            return false;
        });
    }


    private static View row(RecyclerView list, int position) {
        // Only rows inside the 1920 px laid-out height get a view holder. A position beyond them
        // would give null here.
        layOut(list, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    private static String lastUrl(View webViewWithLoading) {
        return shadowOf(((MLWebViewWithLoading) webViewWithLoading).getWebView()).getLastLoadedUrl();
    }

    /** The listener the app set on the pull-to-refresh layout. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws Exception {
        // Reads the support library's private mListener field, so this breaks if that field is
        // renamed.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
    }

    /** A reader's comment sent to the site the way its comment form sends it. */
    private void comment(int postId, String text) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(site.getRoot() + "/wp-comments-post.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // The body is form-encoded by hand: "@" is written as %40 and spaces become "+". Other
            // special characters in the text are not encoded.
            out.write(("comment_post_ID=" + postId + "&author=Kim&email=kim%40example.net&comment="
                    + text.replace(" ", "+")).getBytes(StandardCharsets.UTF_8));
        }
        // The site must accept the form with HTTP 200 before the test goes on to refresh.
        assertEquals(200, c.getResponseCode());
    }
}
