package com.zalverel.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.zalverel.AppTest;
import com.zalverel.tools.MLWebViewWithLoading;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that follow links tapped in an article: its web view, a tap, what the tap started. */
public abstract class SiteLinkTest extends AppTest {


    /** From the app's start, the web view of the article screen opened on this post, once it shows the post. */
    protected WebView articleWebView(int postId) {
        startHome();
        ArticleActivity article = launch(ArticleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                        .putExtra(ArticleActivity.EXTRA_ARTICLE_ID, postId));
        MLWebViewWithLoading[] found = new MLWebViewWithLoading[1];
        waitFor("the article's web view", () ->
                (found[0] = article.getWindow().getDecorView().findViewWithTag(postId)) != null
                        && shadowOf(found[0].getWebView()).getLastLoadDataWithBaseURL() != null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // forget what was started before
        }
        return found[0].getWebView();
    }

    /** A tap on a link: the web view asks the client the app installed on it, which takes the link over. */
    protected static Intent tap(WebView web, String url) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return started();
    }

    protected static Intent started() {
        Intent[] started = new Intent[1];
        waitFor("an activity to be started",
                () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
