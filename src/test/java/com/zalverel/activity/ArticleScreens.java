package com.zalverel.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalverel.AppTest;
import com.zalverel.tools.MLWebViewWithLoading;

import org.robolectric.android.controller.ActivityController;

import zalverel.android.arfahrerlager.R;

import static org.robolectric.Shadows.shadowOf;

/** Base of the article screen tests (J6-J9, J19): opening a post from a list and reaching its toolbar. */
public abstract class ArticleScreens extends AppTest {

    /** Post 120: 2 comments, a featured image. */
    protected static final String PARADE = "Meet the parade organisers";
    protected static final String PARADE_PATH = "/2024/03/28/meet-the-parade-organisers/";
    /** Post 119: no comments. */
    protected static final String MURAL = "The pelican mural is finished";

    /** The home screen, then the article screen opened by tapping the post with this title in its first tab. */
    protected ArticleActivity openPost(String title) {
        return openArticle(startHome(), title);
    }

    /** The article page the pager shows. */
    protected static ArticleFragment shownPage(ViewPager pager) {
        return (ArticleFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    protected static WebView webView(View root, int id) {
        return ((MLWebViewWithLoading) root.findViewById(id)).getWebView();
    }

    /** A toolbar item once the screen has built its options menu. */
    protected static MenuItem toolbarItem(Activity screen, int id) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        waitFor("the toolbar items", () -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    protected static View actionButton(Activity screen, int id) {
        return toolbarItem(screen, id).getActionView().findViewById(R.id.button);
    }

    protected static String commentCount(Activity screen) {
        return ((TextView) toolbarItem(screen, R.id.action_comment).getActionView().findViewById(R.id.comments))
                .getText().toString();
    }

    protected static void clickFavorite(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_favorite, 0);
    }

    protected static int starIcon(Activity screen) {
        return shadowOf(toolbarItem(screen, R.id.action_favorite).getIcon()).getCreatedFromResId();
    }

    protected ActivityController<?> controllerOf(Activity screen) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == screen) {
                return c;
            }
        }
        throw new AssertionError("not started here: " + screen);
    }

    /** The comments HTML the comment screen has loaded, or nothing yet. */
    protected static String commentsHtml(CommentActivity comments) {
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data =
                shadowOf(webView(comments.getWindow().getDecorView(), R.id.webview_comments)).getLastLoadDataWithBaseURL();
        return data != null ? data.data : "";
    }
}
