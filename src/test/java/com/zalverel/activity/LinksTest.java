/*
 * Checks where links in article 120 lead once its web view client handles them: each tapped URL
 * yields the Intent the client started, and the test reads that Intent's target activity and
 * extras. Query links and permalinks of the site go to the article, page or category screens, a
 * mail link becomes a mail intent, and another host or an unknown path goes to the in-app browser
 * with the URL unchanged. An image link instead makes the client ask the page script for its
 * images, and the test gives that answer itself. One test builds a Post straight from a JSON
 * answer.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.zalverel.object.Post;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.MLWebView;
import com.zalverel.tools.MLWebViewWithLoading;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: links tapped in an article go through the web view client the article installs: site posts,
 * pages and categories open in the app, images in the viewer, other sites in the browser.
 */
public class LinksTest extends SiteLinkTest {

    @Test
    public void siteLinksOpenTheirScreenAndOtherSitesTheBrowser() {
        WebView web = articleWebView(120);
        String root = site.getRoot();
        String content = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Both links must be in the article's HTML, so that a failure here points at the fixture
        // content rather than at the link routing below.
        assertTrue(content.contains(root + "/?p=108") && content.contains(root + "/?cat=9"));

        Intent post = tap(web, root + "/?p=108");
        assertEquals(ArticleActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(108, post.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));

        // a permalink is looked up through the site
        Intent permalink = tap(web, root + "/2024/01/06/harbour-lantern-festival-announced/");
        // The dated permalink carries no id, so post 102 can only come from the site's answer to
        // the lookup.
        assertEquals(ArticleActivity.class.getName(), permalink.getComponent().getClassName());
        assertEquals(102, permalink.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));

        Intent page = tap(web, root + "/?page_ID=201");
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(201, page.getIntExtra(PageActivity.EXTRA_ID, 0));

        Intent category = tap(web, root + "/?cat=9");
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(9, category.getIntExtra(CategoryActivity.EXTRA_ID, 0));

        // a mail link opens a mail to its address, and the web view is not left to load it
        Intent mail = tap(web, "mailto:editor@example.org?subject=Hello");
        // The address sits first in the EXTRA_EMAIL array; the subject part of the link is not
        // part of it.
        assertEquals("editor@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // another site (the stand-in under another host name, so that no outside network is needed)
        String other = "http://127.0.0.1:" + site.getPort() + "/";
        // The same local server is reached by IP at its port, a host name that differs from the
        // site root, so the client treats it as another site.
        Intent browser = tap(web, other);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(other, browser.getStringExtra(BrowserActivity.EXTRA_URL));
    }

    @Test
    public void aPermalinkAnswerWithNoCommentCountStillGivesItsPostIdAndDate() throws JSONException {
        // The JSON has no comment count field, and the Post constructor must still fill the id
        // from post_id and parse the date string.
        Post post = new Post(new JSONObject("{\"post_id\":102,\"title\":\"T\",\"content\":\"\",\"author\":{},"
                + "\"permalink\":\"p\",\"date\":\"2024-01-06 18:00:00\",\"images\":[],\"videos\":[],\"categories\":[]}"));
        assertEquals(102, post.id);
        assertNotNull(post.date);
    }

    @Test
    public void aPagePermalinkIsLookedUpAndOpensThatPage() {
        WebView web = articleWebView(120);
        // A nested path with no post id or query string, which only the site lookup can resolve to
        // a page.
        Intent page = tap(web, site.getRoot() + "/about-us/team/");
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());

        PageActivity team = launch(PageActivity.class, page);
        MLWebView teamWeb = ((MLWebViewWithLoading) team.findViewById(R.id.txt_page)).getWebView();
        // The page HTML arrives after a network round trip, so the test polls instead of reading
        // it at once.
        waitFor("the page HTML", () -> shadowOf(teamWeb).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(teamWeb).getLastLoadDataWithBaseURL().data.contains("Jane Doe and John Roe write"));
    }

    @Test
    public void aSiteLinkTheSiteDoesNotKnowOpensInTheBrowser() {
        WebView web = articleWebView(120);
        String unknown = site.getRoot() + "/no/such/post/";
        // The host matches the site, but the lookup finds nothing, so the client falls back to the
        // browser with the exact URL tapped.
        Intent browser = tap(web, unknown);
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(unknown, browser.getStringExtra(BrowserActivity.EXTRA_URL));
    }

    @Test
    public void anImageLinkOpensTheImageViewerOnIt() {
        WebView web = articleWebView(120);
        String image = site.getRoot() + "/wp-content/uploads/2024/03/parade.png";
        // A true result means the client keeps the URL and the web view does not load the image
        // itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, image));

        // the client asks the page for its images; the page's script answers through jsInterface
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script.contains("jsInterface.fillImageArray") && script.contains(image));
        ((ArticleJavascriptInterface) shadowOf(web).getJavascriptInterface("jsInterface"))
                .fillImageArray(image, site.getRoot() + "/wp-content/uploads/2024/03/parade-300x200.png", image);
        Intent viewer = started();
        assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
        ArrayList<String> images = viewer.getStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGES);
        // The position extra must index the list back to the tapped URL, here 0 in a list of one.
        assertEquals(image, images.get(viewer.getIntExtra(ImagePagerActivity.EXTRA_POSITION, -1)));
    }
}
