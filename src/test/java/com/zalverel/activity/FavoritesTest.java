/*
 * Tests favorites. The article's star toggles the saved state and its icon. The drawer's Favorites
 * item, fired through MenuBuilder.performItemAction, opens the favorites list. comeBack drives
 * both activity controllers through Back so the list screen reloads on resume. Removing the last
 * favorite must then show the empty message.
 */
package com.zalverel.activity;

import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;

/** J7: the article's star saves the post; the drawer's Favorites screen lists and opens it. */
public class FavoritesTest extends ArticleScreens {

    @Test
    public void theStarSavesThePostTheFavoritesScreenOpensItAndRemovingTheLastShowsTheMessage() {
        ArticleActivity article = openPost(PARADE);
        // The white star means not saved, and ic_star_on means saved, before and after the click.
        assertEquals(R.drawable.ic_star_white_24dp, starIcon(article));
        clickFavorite(article);
        assertEquals(R.drawable.ic_star_on, starIcon(article));

        FavoritesActivity favorites = openFavorites(article);
        RecyclerView list = favorites.findViewById(R.id.gridViewArticles);
        // The adapter is null until the list has loaded, so the check guards it before counting
        // rows.
        waitFor("the favorites", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        tapRow(favorites, PARADE);
        ArticleActivity saved = next(favorites, ArticleActivity.class);
        assertEquals(120, saved.getIntent().getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        // Opened from favorites, the article shows the star already on.
        assertEquals(R.drawable.ic_star_on, starIcon(saved));

        // back from the article while it is still a favorite: the screen reloads the same list
        comeBack(favorites, saved);
        waitFor("the list to be shown again", () -> list.getVisibility() == View.VISIBLE);
        tapRow(favorites, PARADE);
        saved = next(favorites, ArticleActivity.class);
        clickFavorite(saved);
        assertEquals(R.drawable.ic_star_white_24dp, starIcon(saved));

        comeBack(favorites, saved);
        TextView nothing = favorites.findViewById(R.id.txt_no_result);
        // After the last favorite is removed, the reload shows the message and hides the list.
        waitFor("the empty list message", () -> nothing.getVisibility() == View.VISIBLE);
        assertEquals(favorites.getString(R.string.msg_no_favorite), nothing.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    private FavoritesActivity openFavorites(ArticleActivity from) {
        NavigationView nav = from.findViewById(R.id.navigationView);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The item is matched by its title string. The loop keeps scanning after a match, so a
            // duplicate title would fire twice.
            if (from.getString(R.string.page_title_favorites).contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
        return next(from, FavoritesActivity.class);
    }

    /** Leaves the top screen with Back and returns to the one below it. */
    private void comeBack(FavoritesActivity below, ArticleActivity top) {
        // The lifecycle order mirrors a real Back press. The lower screen is paused and stopped
        // first, the top one is finished and destroyed, and then the lower one is restarted and
        // resumed, which is where it reloads.
        controllerOf(below).pause().stop();
        top.onBackPressed();
        controllerOf(top).pause().stop().destroy();
        controllerOf(below).restart().resume();
    }
}
