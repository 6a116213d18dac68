/*
 * Tests the article's comment button. It opens CommentActivity with the post id as the "post"
 * extra, and the test waits for the site's comments HTML. Sending goes through a name-and-email
 * dialog, and the new comment must appear on reload. A post without comments shows a placeholder,
 * and a stopped site makes the screen close with a toast. With Disqus or Facebook set in the site
 * config, the button opens a web view screen with a built URL instead. openPost, actionButton,
 * next, commentsHtml and webView come from ArticleScreens.
 */
package com.zalverel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the article's comment button opens the post's comments; a new comment is sent to the site. */
public class CommentTest extends ArticleScreens {

    @Test
    public void theCommentButtonShowsTheSiteCommentsAndASentCommentShowsOnReload() {
        ArticleActivity article = openPost(PARADE);
        actionButton(article, R.id.action_comment).performClick();
        CommentActivity comments = next(article, CommentActivity.class);
        // 0 is the default, so a missing extra fails here as well as a wrong id.
        assertEquals(120, comments.getIntent().getIntExtra("post", 0));
        waitFor("the comments", () -> commentsHtml(comments).contains("Will the floats pass the station?"));

        EditText text = comments.findViewById(R.id.txt_comment);
        Button send = comments.findViewById(R.id.btn_send);
        assertFalse(text.isFocused());
        // Send with an empty text field opens no dialog. It only moves focus to the field, as the
        // assertions around this click show.
        send.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(text.isFocused());

        text.setText("I will bring a drum.");
        send.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled until both name and email are filled. Name alone still leaves it off,
        // as the next two assertions check.
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.txt_name)).setText("Kim");
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.txt_email)).setText("kim@example.net");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Idling the main looper runs the posted work of the send, including the toast checked
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(comments.getString(R.string.msg_comment_sent), ShadowToast.getTextOfLatestToast());
        waitFor("the new comment", () -> commentsHtml(comments).contains("I will bring a drum."));
        // The author's name shows in bold in the reloaded comments HTML.
        assertTrue(commentsHtml(comments).contains(">Kim</b>"));
        // A successful send clears the comment field.
        assertEquals("", text.getText().toString());

        text.setText("And a flag.");
        send.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second dialog comes back prefilled with the name and email from the first send, so
        // OK is enabled straight away.
        assertEquals("Kim", ((EditText) dialog.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("kim@example.net", ((EditText) dialog.findViewById(R.id.txt_email)).getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void onAPostWithoutCommentsTheFirstCommentShowsOnReload() {
        ArticleActivity article = openPost(MURAL);
        actionButton(article, R.id.action_comment).performClick();
        CommentActivity comments = next(article, CommentActivity.class);
        assertEquals(119, comments.getIntent().getIntExtra("post", 0));
        View nothing = comments.findViewById(R.id.txt_nothing);
        // Post 119 has no comments, so the placeholder text becomes visible instead of the web
        // view.
        waitFor("the no comments text", () -> nothing.getVisibility() == View.VISIBLE);

        ((EditText) comments.findViewById(R.id.txt_comment)).setText("Lovely colours.");
        comments.findViewById(R.id.btn_send).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_name)).setText("Kim");
        ((EditText) dialog.findViewById(R.id.txt_email)).setText("kim@example.net");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor("the new comment", () -> commentsHtml(comments).contains("Lovely colours."));
        // After the first comment, the comments web view is shown and the placeholder is hidden.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.webview_comments).getVisibility());
        assertEquals(View.GONE, nothing.getVisibility());
    }

    @Test
    public void whenTheSiteSendsNoPostTheCommentsScreenClosesWithAMessage() {
        ArticleActivity article = openPost(PARADE);
        // The site is stopped after the article opened but before the tap, so the comments screen
        // cannot load the post.
        site.stop();
        actionButton(article, R.id.action_comment).performClick();
        CommentActivity comments = next(article, CommentActivity.class);
        // Without the post, the screen finishes itself at once and shows the internet error toast.
        assertTrue(comments.isFinishing());
        assertEquals(comments.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withDisqusTheButtonOpensTheSiteDisqusPage() {
        // The config is changed before openPost, so the article screen starts with the Disqus
        // setting already in place.
        site.config().addProperty("comments_system", "disqus");
        site.config().addProperty("disqus_shortname", "gazette");
        ArticleActivity article = openPost(PARADE);
        actionButton(article, R.id.action_comment).performClick();

        DisqusCommentsActivity disqus = next(article, DisqusCommentsActivity.class);
        // The URL joins the plugin path with the shortname from the config and the post id 120.
        assertEquals(site.getRoot() + "/ml-api/v1/comments/disqus/?shortname=gazette&post_id=120",
                shadowOf(webView(disqus.getWindow().getDecorView(), R.id.txt_descr_art)).getLastLoadedUrl());
    }

    @Test
    public void withFacebookTheButtonOpensFacebooksCommentsOfThePermalink() {
        site.config().addProperty("comments_system", "facebook");
        ArticleActivity article = openPost(PARADE);
        actionButton(article, R.id.action_comment).performClick();

        FacebookCommentsActivity facebook = next(article, FacebookCommentsActivity.class);
        // Facebook's plugin gets the post's permalink, site root plus PARADE_PATH, URI-encoded as
        // the href parameter.
        assertEquals("https://www.facebook.com/plugins/comments.php?href="
                        + android.net.Uri.encode(site.getRoot() + PARADE_PATH),
                shadowOf(webView(facebook.getWindow().getDecorView(), R.id.txt_descr_art)).getLastLoadedUrl());
    }
}
