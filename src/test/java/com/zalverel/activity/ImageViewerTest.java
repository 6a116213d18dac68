package com.zalverel.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalverel.AppTest;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.MLWebViewWithLoading;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: an image tapped in an article opens the image viewer; a long press offers to save it. */
public class ImageViewerTest extends AppTest {

    private static final String PARADE = "/wp-content/uploads/2024/03/parade";

    @Test
    public void tappingAnArticleImageOpensTheViewerAtIt() {
        ArticleActivity article = openArticle(startHome(), "Meet the parade organisers");
        WebView web = articleWebView(article, 120);

        touchImage(web, site.getRoot() + PARADE + "-300x200.png", 0);
        runPageScript(web);

        ImagePagerActivity pager = next(article, ImagePagerActivity.class);
        // the featured image as the list stored it, then the image the article links
        assertEquals(List.of(site.getRoot() + PARADE + "-768x512.png", site.getRoot() + PARADE + ".png"),
                pager.getIntent().getStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGES));
        assertEquals("2 / 2", ((TextView) pager.findViewById(R.id.image_counter)).getText().toString());
    }

    @Test
    public void anImageFromAnotherHostWithoutSizeSuffixOpensTheViewerToo() {
        ArticleActivity article = openArticle(startHome(), "Meet the parade organisers");
        ArticleJavascriptInterface js = (ArticleJavascriptInterface)
                shadowOf(articleWebView(article, 120)).getJavascriptInterface("jsInterface");
        String map = "https://images.example.org/map.png";

        // what the page's script reports for a page whose only image is an unlinked one from elsewhere
        js.fillImageArray(map, map, map);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(article).getNextStartedActivity();
        assertEquals(List.of(site.getRoot() + PARADE + "-768x512.png", map),
                viewer.getStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGES));
        assertEquals(1, viewer.getIntExtra(ImagePagerActivity.EXTRA_POSITION, -1));
    }

    @Test
    public void aLongPressOnAnImageQueuesItsDownload() {
        ArticleActivity article = openArticle(startHome(), "Meet the parade organisers");
        String image = site.getRoot() + PARADE + "-300x200.png";

        touchImage(articleWebView(article, 120), image, 1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(article.getString(R.string.save_image), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ShadowDownloadManager downloads = shadowOf((DownloadManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(image, shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void aDragAfterACancelledTouchOrAPinchOverAnImageOpensNothing() {
        ArticleActivity article = openArticle(startHome(), "Meet the parade organisers");
        WebView web = articleWebView(article, 120);
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                site.getRoot() + PARADE + "-300x200.png"));

        // a touch the system takes back (as a scrolling parent does), then a drag over the image
        touch(web, MotionEvent.ACTION_DOWN, 10, MotionEvent.ACTION_CANCEL, 10);
        touch(web, MotionEvent.ACTION_DOWN, 10, MotionEvent.ACTION_MOVE, 200, MotionEvent.ACTION_UP, 200);
        // two fingers pinching over it
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(web, MotionEvent.ACTION_DOWN, 10, MotionEvent.ACTION_POINTER_DOWN | second, 10,
                MotionEvent.ACTION_POINTER_UP | second, 10, MotionEvent.ACTION_UP, 10);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        // a tap still opens it
        touch(web, MotionEvent.ACTION_DOWN, 10, MotionEvent.ACTION_UP, 10);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("jsInterface.fillImageArray"));
    }

    /** One gesture's touch events, given as pairs of action and x; a second finger goes down and up 50 px away. */
    private static void touch(View view, int... actionsAndXs) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actionsAndXs.length; i += 2) {
            int action = actionsAndXs[i] & MotionEvent.ACTION_MASK;
            int fingers = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP ? 2 : 1;
            MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
            for (int f = 0; f < fingers; f++) {
                ids[f] = new MotionEvent.PointerProperties();
                ids[f].id = f;
                at[f] = new MotionEvent.PointerCoords();
                at[f].x = actionsAndXs[i + 1] + 50 * f;
                at[f].y = 10;
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, actionsAndXs[i], fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static WebView articleWebView(ArticleActivity article, int postId) {
        MLWebViewWithLoading holder = article.getWindow().getDecorView().findViewWithTag(postId);
        return holder.getWebView();
    }

    /** A press on an image of the web view, as WebView reports it (hit test), held for the given time. */
    private static void touchImage(WebView web, String src, long holdMillis) {
        ShadowWebView shadow = shadowOf(web);
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, src));
        press(web, 10, 10, holdMillis);
    }

    /** A finger put down on the view and lifted after the given time. */
    private static void press(View view, float x, float y, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) {
            // the app times a press with the wall clock
            try {
                Thread.sleep(holdMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        }
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * What the page's script does: for every image of the loaded article, its closest link's href (or its
     * own src) and its src, handed to the page's jsInterface with the tapped URL.
     */
    private static void runPageScript(WebView web) {
        ShadowWebView shadow = shadowOf(web);
        String script = shadow.getLastEvaluatedJavascript();
        Matcher tapped = Pattern.compile("jsInterface\\.fillImageArray\\(String\\(names\\), String\\(matches\\), \"(.*)\"\\)$")
                .matcher(script);
        assertTrue(script, tapped.find());
        List<String> names = new ArrayList<>();
        List<String> matches = new ArrayList<>();
        Matcher img = Pattern.compile("(?:<a [^>]*href=\"([^\"]*)\"[^>]*>\\s*)?<img [^>]*src=\"([^\"]*)\"")
                .matcher(shadow.getLastLoadDataWithBaseURL().data);
        while (img.find()) {
            names.add(img.group(1) != null ? img.group(1) : img.group(2));
            matches.add(img.group(2));
        }
        ArticleJavascriptInterface js = (ArticleJavascriptInterface) shadow.getJavascriptInterface("jsInterface");
        js.fillImageArray(String.join(",", names), String.join(",", matches), tapped.group(1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
