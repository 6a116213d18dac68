/*
 * Starts the app through startHome and checks the home screen it reaches. The tabs are named after
 * the test site's categories, behind a leading Home tab, and the first tab lists 15 posts. With
 * the connection off from the start, home shows its error layout with a retry button instead.
 */
package com.zalverel.activity;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalverel.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the launcher reads the site's config and menu, then the home screen shows its tabs and posts. */
public class StartTest extends AppTest {

    @Test
    public void splashOpensHomeWithTheSiteCategoriesAndPosts() {
        HomepageActivity home = startHome();

        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals("[Home, News, Sport, Culture, Interviews]", titles.toString());

        RecyclerView list = home.findViewById(R.id.gridViewArticles);
        // The adapter can still be null just after start, so it is checked before its count.
        waitFor("the first tab's posts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(15, list.getAdapter().getItemCount());
        // Rows exist as child views only after a layout, so getChildAt(0) needs one first.
        layOut(list, 1920);
        TextView firstTitle = list.getChildAt(0).findViewById(R.id.txt_title_art);
        assertTrue(firstTitle.getText().length() > 0);
    }

    @Test
    public void withNoSiteTheHomeScreenShowsItsErrorLayout() {
        goOffline();
        HomepageActivity home = startHome();
        waitFor("the error layout", () -> home.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_retry_connection).getVisibility());
    }
}
