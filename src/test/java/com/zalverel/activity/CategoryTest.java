/*
 * Tests that a category link tapped inside an article's web view starts the category screen, and
 * that the screen's visible list page loads that category's posts. The tap, launch, web view and
 * waitFor helpers come from SiteLinkTest. shownPage polls the fragment manager until a visible
 * list page has its view. slug and list then read that page's serialized Category argument and its
 * RecyclerView.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.zalverel.object.Category;

import org.junit.Test;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;

/** J11: a category link or a category permalink in an article opens the category screen with posts. */
public class CategoryTest extends SiteLinkTest {

    @Test
    public void aCategoryLinkOpensTheCategoryScreenOnThatCategorysPosts() {
        WebView web = articleWebView(120);
        // A query-style link by category number. The next lines expect it to end on the category
        // with slug "interviews".
        CategoryActivity category = launch(CategoryActivity.class, tap(web, site.getRoot() + "/?cat=9"));

        ListPostFragment page = shownPage(category);
        assertEquals("interviews", slug(page));
        RecyclerView list = list(page);
        // Posts load asynchronously, so this polls until the adapter reaches exactly two rows
        // rather than asserting once.
        waitFor("the category's two posts", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aPermalinkTheSiteAnswersWithSeveralPostsOpensTheCategoryScreenWithPosts() {
        WebView web = articleWebView(120);
        Intent intent = tap(web, site.getRoot() + "/category/culture/");
        // The permalink has to resolve to the category screen with its title before the test
        // launches it. The title check shows the screen was chosen by the site's answer, not from
        // the path's slug alone.
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Culture", intent.getStringExtra(CategoryActivity.EXTRA_TITLE));
        CategoryActivity category = launch(CategoryActivity.class, intent);

        RecyclerView list = list(shownPage(category));
        waitFor("posts", () -> list.getAdapter().getItemCount() > 0);
    }

    /** The category shown by the category screen's current page, once that page has its view. */
    private static ListPostFragment shownPage(CategoryActivity category) {
        // A one-element array lets the lambda pass the found page out, since a lambda can only
        // capture effectively final locals.
        ListPostFragment[] page = new ListPostFragment[1];
        waitFor("the shown page", () -> {
            for (Fragment f : category.getSupportFragmentManager().getFragments()) {
                // The user-visible hint picks the page the pager shows, and a non-null view means
                // it has been created. If several pages match, the last one in the manager's list
                // wins.
                if (f instanceof ListPostFragment && f.getUserVisibleHint() && f.getView() != null) {
                    page[0] = (ListPostFragment) f;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    private static String slug(ListPostFragment page) {
        // The page's Category travels as a Serializable argument under
        // ListPostFragment.SERIALIZATION.
        return ((Category) page.getArguments().getSerializable(ListPostFragment.SERIALIZATION)).getSlug();
    }

    private static RecyclerView list(ListPostFragment page) {
        return page.getView().findViewById(R.id.gridViewArticles);
    }
}
