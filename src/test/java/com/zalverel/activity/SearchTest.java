/*
 * Drives the search flow from the home screen. submit types a word into the toolbar's SearchView
 * and fires the keyboard's search action. searchFor then takes the intent that home started,
 * checks that it carries the word under EXTRA_SEARCH, and launches SearchActivity with it. Each
 * test waits on the results list or the no-result text, because these appear some time after
 * launch. titles scrolls to each position in turn, so every row has a holder when its title is
 * read.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverel.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5: a word submitted in the home toolbar's search box opens SearchActivity with the site's matching
 * posts; more come on scrolling; no match shows the "nothing" text; an empty query opens nothing.
 */
public class SearchTest extends AppTest {

    @Test
    public void aSubmittedWordListsTheMatchingPostsAndAnEmptyOneOpensNothing() {
        HomepageActivity home = startHome();

        submit(home, "");
        // An empty query starts nothing, so the queue of started activities stays empty;
        // getNextStartedActivity takes intents off that queue, so this check has to come before
        // searchFor.
        assertNull(shadowOf(home).getNextStartedActivity());

        SearchActivity search = searchFor(home, "pelican");
        RecyclerView list = search.findViewById(R.id.gridViewArticles);
        waitFor("the results", () -> list.getAdapter().getItemCount() > 0);
        // Titles come out in adapter order, and exactly these two test-site posts match "pelican".
        assertEquals("[The pelican mural is finished, Spring cleaning day by the river]", titles(list));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextResultsAlsoWhenScrolledThereAgainMeanwhile() {
        SearchActivity search = searchFor(startHome(), "the");
        RecyclerView list = search.findViewById(R.id.gridViewArticles);
        // The first page holds 15 results; "the" matches 4 more posts, so the total ends at 19.
        waitFor("the first results", () -> list.getAdapter().getItemCount() == 15);

        layOut(list, 1920);
        // Scrolling down, up one pixel and down again reaches the end twice while the next page
        // may still be loading; the count must still stop at 19, so the page is not added twice.
        list.scrollBy(0, 1000000);
        list.scrollBy(0, -1);
        list.scrollBy(0, 1000000);
        waitFor("the next results", () -> list.getAdapter().getItemCount() == 19);
    }

    @Test
    public void aWordThatMatchesNothingShowsTheNothingText() {
        SearchActivity search = searchFor(startHome(), "submarine");
        TextView nothing = search.findViewById(R.id.txt_no_result);
        waitFor("the nothing text", () -> nothing.getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.msg_no_search_result), nothing.getText().toString());
        // With no match the list is hidden as GONE, not just left empty.
        assertEquals(View.GONE, search.findViewById(R.id.gridViewArticles).getVisibility());
    }

    /** Types the word in the toolbar's search box and presses the keyboard's search key. */
    private static void submit(HomepageActivity home, String word) {
        Menu menu = home.<Toolbar>findViewById(R.id.toolbar).getMenu();
        // The toolbar menu is filled after the activity starts, so the search item is waited for
        // first.
        waitFor("the toolbar's search item", () -> menu.findItem(R.id.action_search) != null);
        SearchView box = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // search_src_text is the SearchView's own text field.
        EditText field = box.findViewById(android.support.design.R.id.search_src_text);
        field.setText(word);
        // IME_ACTION_SEARCH on the field submits the query, as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private SearchActivity searchFor(HomepageActivity home, String word) {
        submit(home, word);
        Intent intent = notNull(shadowOf(home).getNextStartedActivity());
        assertEquals(word, intent.getStringExtra(SearchActivity.EXTRA_SEARCH));
        // Launching with the very intent home built passes its extras to the search screen.
        return launch(SearchActivity.class, intent);
    }


    private static String titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // scrollToPosition takes effect only at the next layout, and
            // findViewHolderForAdapterPosition finds only laid-out rows, so the list is laid out
            // both before and after each scroll.
            layOut(list, 1920);
            list.scrollToPosition(i);
            layOut(list, 1920);
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_title_art))
                    .getText().toString());
        }
        // List.toString gives the "[a, b]" form that the assertion compares.
        return titles.toString();
    }
}
