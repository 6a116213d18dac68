/*
 * Each test opens post 120 from the home screen's first tab and inspects the article screen: the
 * ArticleFragment its pager shows, the web view's HTML and base URL, the featured image's scaled
 * size, the toolbar's comment count and the intent the share button starts. ImageSharingLimited
 * turns two boolean resources on for one test, so that sharing takes its image path.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.zalverel.object.Post;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** J6: a tapped post opens in ArticleActivity; J9: its share button. */
public class ArticleTest extends ArticleScreens {

    @Test
    public void aTappedPostShowsItsHtmlImageAndCommentCountAndSwipingMovesOn() {
        ArticleActivity article = openPost(PARADE);

        ViewPager pager = article.findViewById(R.id.pager);
        View page = shownPage(pager).getView();
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(webView(page, R.id.txt_descr_art)).getLastLoadDataWithBaseURL();
        // The base URL is the post's permalink on the test site, the address that relative links
        // in the HTML resolve against.
        assertEquals(site.getRoot() + PARADE_PATH, html.baseUrl);
        assertTrue(html.data.contains("<h1>" + PARADE + "</h1>"));
        ImageView header = page.findViewById(R.id.article_img);
        assertEquals(View.VISIBLE, header.getVisibility());
        // 768 x 512 scaled to the 320 px wide screen
        waitFor("the featured image", () -> header.getDrawable() != null);
        assertEquals(320, header.getDrawable().getIntrinsicWidth());
        // 512 × 320 / 768 = 213.3, kept as 213.
        assertEquals(213, header.getDrawable().getIntrinsicHeight());
        assertEquals("2", commentCount(article));

        // the pager holds the category's posts in the order they were stored, which the two first
        // tab loads race for: move to a neighbour
        int first = pager.getCurrentItem();
        pager.setCurrentItem(first + 1 < pager.getAdapter().getCount() ? first + 1 : first - 1, true);
        ArticleFragment next = shownPage(pager);
        Post shown = next.getPost();
        // Whichever neighbour was chosen, it is a different post from the tapped one.
        assertNotEquals(120, shown.getId());
        assertEquals(shown.getURL(), shadowOf(webView(next.getView(), R.id.txt_descr_art)).getLastLoadDataWithBaseURL().baseUrl);
        // The toolbar shows an empty count for a post without comments and the number otherwise,
        // and it follows the page that was swiped to.
        assertEquals(shown.getComments_count() > 0 ? String.valueOf(shown.getComments_count()) : "", commentCount(article));
    }

    @Test
    @Config(qualifiers = "w1000dp-h1600dp")
    public void onAWideScreenTheFeaturedImageIsCutToTheHeaderHeight() {
        ArticleActivity article = openPost(PARADE);

        // These qualifiers give 1000 dp at the default density of one pixel per dp, so the screen
        // is 1000 px wide instead of 320.
        ImageView header = shownPage(article.findViewById(R.id.pager)).getView().findViewById(R.id.article_img);
        waitFor("the featured image", () -> header.getDrawable() != null);
        // 768 x 512 scaled to 1000 px would be 666 high: the top 600 (R.integer.header_img_height) are kept
        assertEquals(1000, header.getDrawable().getIntrinsicWidth());
        assertEquals(600, header.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void theShareButtonStartsAChooserWithTheTitleAndPermalink() {
        ArticleActivity article = openPost(PARADE);

        // The click goes to the button inside the item's action view, as a tap does.
        actionButton(article, R.id.action_share).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the title, a colon, a line break and the permalink.
        assertEquals(PARADE + ":\n" + site.getRoot() + PARADE_PATH,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The shadow replaces Resources.getBoolean for this test only.
     */
    @Test
    @Config(shadows = ImageSharingLimited.class)
    public void withLimitedImageSharingTheChooserSendsTheImage() {
        ArticleActivity article = openPost(PARADE);

        actionButton(article, R.id.action_share).performClick();
        Intent[] chooser = new Intent[1];
        // The chooser is polled for, unlike in the text share, so the main looper and background
        // tasks run until it is started.
        waitFor("the chooser", () -> (chooser[0] = shadowOf(article).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
    }

    /** The build of an app that shares the featured image, to a few apps only. */
    @Implements(Resources.class)
    public static class ImageSharingLimited extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Both sharing flags read true; every other id goes through reflector to the real
            // method, because calling getBoolean on the real object here would land in this shadow
            // again.
            return id == R.bool.share_image || id == R.bool.limited_sharing
                    || reflector(Booleans.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Booleans {
            /**
             * Direct runs the method's own code rather than the shadow's.
             */
            @Direct
            boolean getBoolean(int id);
        }
    }
}
