/*
 * Tests the navigation drawer. The toolbar's home button slides it open, and its items come from
 * the stored site menu. Each row tap starts an intent that the test checks and sometimes delivers
 * through the activity controller. Other screens build the same list of items. Before a tap, the
 * NavigationView is measured and laid out so its rows exist, then found by title. The intent is
 * read from the shadow activity. One test swaps in a SiteServer subclass to inject untitled pages
 * into the menu.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalverel.AppTest;
import com.zalverel.object.Page;
import com.zalverel.sqlite.PagesTable;
import com.zalverel.stub.SiteServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: the navigation drawer: the toolbar's home button opens it, its items come from the stored menu,
 * a tap starts what the item names, and the other screens copy the same menu.
 */
public class DrawerTest extends AppTest {

    /**
     * Written in List.toString form, "[a, b]", because titles returns its list's toString for
     * comparison.
     */
    private static final String ITEMS = "[Home, News, Sport, Culture, Interviews, About us, Imprint, Top story, "
            + "Partner site, Favorites, Email us, Settings]";

    @Test
    public void theHomeButtonOpensTheDrawerAndAPageItemOpensThePage() {
        HomepageActivity home = homeWithDrawer();

        toolbarHomeButton(home).performClick();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Each poll steps the slide by hand and advances the main looper clock 16 ms, about one
        // frame, until the drawer reports open.
        waitFor("the drawer to slide open", () -> {
            // a drawn frame steps the slide; nothing draws under Robolectric
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        NavigationView nav = home.findViewById(R.id.navigationView);
        assertEquals(ITEMS, titles(nav.getMenu()));

        Intent page = tap(home, nav, "About us");
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        // The "About us" page item carries page id 201 to PageActivity.
        assertEquals(201, page.getIntExtra(PageActivity.EXTRA_ID, 0));

        PageActivity pageScreen = launch(PageActivity.class, page);
        NavigationView copy = pageScreen.findViewById(R.id.navigationView);
        assertEquals(ITEMS, titles(copy.getMenu()));
        Intent again = tap(pageScreen, copy, "Sport");
        // A category item on a screen other than home sends the user back to home with the
        // category slug as the selected tab.
        assertEquals("sport", again.getStringExtra(HomepageActivity.EXTRA_TAB_SELECTED));
    }

    @Test
    public void eachKindOfItemStartsWhatItsIntentNames() {
        HomepageActivity home = homeWithDrawer();
        NavigationView nav = home.findViewById(R.id.navigationView);

        Intent sport = tap(home, nav, "Sport");
        assertEquals(HomepageActivity.class.getName(), sport.getComponent().getClassName());
        // newIntent delivers the intent to the running home activity instead of starting a new
        // one. "sport" then selects pager item 2.
        homeController().newIntent(sport);
        assertEquals(2, home.<ViewPager>findViewById(R.id.homepage_pager).getCurrentItem());

        Intent story = tap(home, nav, "Top story");
        assertEquals(ArticleActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(105, story.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));

        Intent partner = tap(home, nav, "Partner site");
        assertEquals(BrowserActivity.class.getName(), partner.getComponent().getClassName());
        // External links go to BrowserActivity with the address in the "URL" extra.
        assertEquals("https://www.example.org/", partner.getStringExtra("URL"));

        assertEquals(FavoritesActivity.class.getName(), tap(home, nav, "Favorites").getComponent().getClassName());

        Intent mail = tap(home, nav, "Email us");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The email item builds a mailto URI with an empty subject and body.
        assertEquals("mailto:editor@example.org?subject=&body=", mail.getDataString());

        assertEquals(SettingsActivity.class.getName(), tap(home, nav, "Settings").getComponent().getClassName());
    }

    @Test
    public void withAStaticHomeTheDrawerSwitchesBetweenHomePageAndArticleList() {
        // With a static home page, the drawer inserts an "Articles" item after "Home". The
        // startsWith check below asserts exactly that.
        site.config().addProperty("home_page_type", "page");
        site.config().addProperty("home_page_id", 201);
        HomepageActivity home = homeWithDrawer();
        NavigationView nav = home.findViewById(R.id.navigationView);
        assertTrue(titles(nav.getMenu()).startsWith("[Home, Articles, News,"));
        View web = home.findViewById(R.id.home_webview);

        homeController().newIntent(tap(home, nav, "News"));
        // Picking a category leaves the static page: the web view is hidden and the pager moves to
        // "News" at index 1.
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(1, home.<ViewPager>findViewById(R.id.homepage_pager).getCurrentItem());

        Intent back = tap(home, nav, "Home");
        // "Home" carries EXTRA_HOMEPAGE=true, and delivering it makes the static page visible
        // again.
        assertTrue(back.getBooleanExtra(HomepageActivity.EXTRA_HOMEPAGE, false));
        homeController().newIntent(back);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void sitePagesWithoutTitleAreLeftOut() {
        // The default server is stopped and replaced before the home screen starts, so the app
        // loads this altered menu.
        site.stop();
        site = new SiteServer(0) {
            @Override
            protected JsonObject menu(String layout) {
                // four untitled pages before the titled ones: more than the drawer's own items
                JsonObject menu = super.menu(layout);
                JsonArray pages = new JsonArray();
                // A copy of the first page with a blank title. The same object is added four
                // times, ahead of all the original pages.
                JsonObject untitled = menu.getAsJsonArray("pages").get(0).getAsJsonObject().deepCopy();
                untitled.addProperty("title", "");
                for (int i = 0; i < 4; i++) {
                    pages.add(untitled);
                }
                pages.addAll(menu.getAsJsonArray("pages"));
                menu.add("pages", pages);
                return menu;
            }
        };
        site.start();
        NavigationView nav = homeWithDrawer().findViewById(R.id.navigationView);
        // The drawer equals ITEMS exactly: the untitled pages are dropped, and no titled item is
        // lost or shifted by them.
        assertEquals(ITEMS, titles(nav.getMenu()));
    }

    @Test
    public void aStoredLogoutEntryStaysOutOfTheDrawerWhileSubscriptionsAreOff() {
        HomepageActivity home = homeWithDrawer();
        shownList(home);
        // as a start with subscriptions on stored it
        PagesTable pages = new PagesTable(home);
        pages.open();
        // A logout page is written straight into the stored pages table, then the drawer is
        // rebuilt from it. It must still match ITEMS.
        pages.insertItem(new Page(Page.PAGE_ID_LOGOUT, "Logout", Page.PAGE_FIELDS.LIST_TYPE_MENU));
        pages.close();
        home.setupNavigationDrawer();
        assertEquals(ITEMS, titles(home.<NavigationView>findViewById(R.id.navigationView).getMenu()));
    }

    /** The home screen once its first list load has built the drawer. */
    private HomepageActivity homeWithDrawer() {
        HomepageActivity home = startHome();
        NavigationView nav = home.findViewById(R.id.navigationView);
        // The drawer is filled only after the home screen's first list load, so an empty menu
        // means not ready yet.
        waitFor("the drawer items", () -> nav.getMenu().size() > 0);
        // The drawer must start closed, so the open check in the first test proves the button's
        // effect.
        assertFalse(home.<DrawerLayout>findViewById(R.id.drawer_layout).isDrawerOpen(GravityCompat.START));
        return home;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<HomepageActivity> homeController() {
        // Walks the controllers kept by AppTest and returns the first whose activity is a home
        // screen. It fails the test if there is none.
        for (ActivityController<?> c : controllers) {
            if (c.get() instanceof HomepageActivity) {
                return (ActivityController<HomepageActivity>) c;
            }
        }
        throw new AssertionError("no home screen");
    }

    private static ImageButton toolbarHomeButton(HomepageActivity home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton among the toolbar's direct children is taken as the navigation
            // button.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no home button");
    }

    private static String titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles.toString();
    }

    /** Taps the drawer row with that title and returns the intent it started. */
    private static Intent tap(android.app.Activity screen, NavigationView nav, String title) {
        // Robolectric does no layout pass on its own, and the drawer's rows are created only when
        // the view is laid out. The 4000 px height lets every item get a row.
        nav.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        nav.layout(0, 0, 800, 4000);
        NavigationMenuItemView row = find(nav, title);
        assertNotNull("drawer row " + title, row);
        row.performClick();
        // getNextStartedActivity consumes the recorded intent, so each tap reads only its own.
        // notNull fails when the tap started nothing.
        return notNull(shadowOf(screen).getNextStartedActivity());
    }

    private static NavigationMenuItemView find(View v, String title) {
        // Matches by the menu item's title, depth-first, and returns the first row found, or null.
        if (v instanceof NavigationMenuItemView
                && title.equals(String.valueOf(((NavigationMenuItemView) v).getItemData().getTitle()))) {
            return (NavigationMenuItemView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationMenuItemView found = find(((ViewGroup) v).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
