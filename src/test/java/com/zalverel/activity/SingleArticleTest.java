/*
 * Launches SingleArticleActivity directly with post id 120 and the parade post's URL on the test
 * site. One test follows a working load through the image, share, favorite and comments. The other
 * goes offline first, so the page shows its error layout, and then stops the site, so both a
 * second launch and a retry also fail. single builds a fresh intent on each call, so one test can
 * launch the page twice.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J19: SingleArticleActivity, started with a post's id and address, shows it with its toolbar items. */
public class SingleArticleTest extends ArticleScreens {

    @Test
    public void anIdAndUrlShowThePostWithImageCommentsShareAndFavorite() {
        HomepageActivity home = startHome();
        String url = site.getRoot() + PARADE_PATH;
        SingleArticleActivity single = single(home);

        // The article's web view loads the given URL itself, so its last loaded URL is that
        // address.
        assertEquals(url, shadowOf(webView(single.getWindow().getDecorView(), R.id.txt_article)).getLastLoadedUrl());
        ImageView header = single.findViewById(R.id.article_img);
        assertEquals(View.VISIBLE, header.getVisibility());
        waitFor("the featured image", () -> header.getDrawable() != null);
        // The parade post has two comments on the test site.
        assertEquals("2", commentCount(single));

        actionButton(single, R.id.action_share).performClick();
        // Share starts a chooser, and the send intent sits inside it under EXTRA_INTENT.
        Intent send = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a colon, a newline, then the URL.
        assertEquals(PARADE + ":\n" + url, send.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(R.drawable.ic_star, starIcon(single));
        clickFavorite(single);
        assertEquals(R.drawable.ic_star_on, starIcon(single));

        actionButton(single, R.id.action_comment).performClick();
        CommentActivity comments = next(single, CommentActivity.class);
        waitFor("the post's comments", () -> commentsHtml(comments).contains("Will the floats pass the station?"));
    }

    @Test
    public void offlineTheErrorLayoutShowsAndARetryThatFailsKeepsThePost() {
        HomepageActivity home = startHome();
        goOffline();
        // the post came just before the connection went: the page waits for a retry
        SingleArticleActivity single = single(home);
        View error = single.findViewById(R.id.layout_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        site.stop();
        // With the site stopped as well, a new launch of the same post also ends on the error
        // layout.
        assertEquals(View.VISIBLE, single(home).findViewById(R.id.layout_error).getVisibility());

        goOnline();
        single.findViewById(R.id.btn_retry_connection).performClick();
        // Back online but with the site stopped, the retry still fails and the error layout stays
        // visible.
        waitFor("the retry to fail", () -> error.getVisibility() == View.VISIBLE);
        clickFavorite(single);
        // Rebuilding the options menu checks that the star keeps the favorite made while the page
        // was in error.
        single.invalidateOptionsMenu();
        assertEquals(R.drawable.ic_star_on, starIcon(single));
    }

    private SingleArticleActivity single(HomepageActivity home) {
        return launch(SingleArticleActivity.class, new Intent(home, SingleArticleActivity.class)
                .putExtra(SingleArticleActivity.EXTRA_ID, 120).putExtra(SingleArticleActivity.EXTRA_URL, site.getRoot() + PARADE_PATH));
    }
}
