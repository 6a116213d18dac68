/*
 * Shows one web page in an in-app browser. onCreate reads the URL extra, configures the embedded
 * web view and loads the page: JavaScript, DOM storage and app cache are on, and file access is
 * off. The inner web view client decides for each navigation whether it stays in the view or goes
 * to an external app. After each page finishes, the client refreshes the toolbar's back and
 * forward items, so the options menu must already be inflated when the first page finishes. Two
 * Facebook widget pages are replaced on finish by the URL in their reload query parameter.
 */
package com.zalverel.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ProgressLoadListener;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.views.ZalverelChromeClient;
import com.zalverel.views.ZalverelWebChromeClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalverel.android.arfahrerlager.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BrowserActivity extends BaseFragmentActivity {

    public static final String EXTRA_OPENLINKS = "OPENLINKS";
    /**
     * Intent extra key for the address that onCreate loads into the web view.
     */
    public static final String EXTRA_URL = "URL";

    /**
     * Pending file chooser callback. onActivityResult answers it once and then clears it, so a
     * later result cannot reach the same callback twice.
     */
    private ValueCallback<Uri> mUploadMessage;

    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Request code that onActivityResult compares against to recognise a file chooser result.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private static final int KITKAT_RESULTCODE = 2;

    private MLWebViewWithLoading mWebView;
    private RelativeLayout mContentView;

    private RelativeLayout parentLayout;
    private Menu menu;
    private ActionBar mActionBar;
    private String imageUrl;
    private Boolean mShowBar = true;

    private WebView childView = null;
    private ZalverelWebChromeClient mWebChromeClient = null;

    /**
     * Reads the whole stream as UTF-8 text in 2048-character chunks into a StringWriter. The
     * finally block closes the input stream even when reading throws, and the exception still
     * propagates to the caller.
     */
    public static String convertStreamToString(InputStream is)
            throws IOException {
        Writer writer = new StringWriter();

        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {

        // Only file chooser results are handled. Any other request code does nothing here.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled pick or a missing intent still calls back, with null, so the waiting
            // callback always gets an answer.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_web_custom);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        parentLayout = findViewById(R.id.drawer_layout);

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x;
        int y = size.y;

        // CookieSyncManager must be created before cookies are used on older platforms. Cookies
        // are then accepted for every page this view loads.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        mWebView = findViewById(R.id.txt_descr_art);
        // Navigation decisions go to the inner client defined below. Chrome events go to
        // ZalverelChromeClient, which receives this activity and the loading wrapper.
        mWebView.getWebView().setWebViewClient(new WebViewClientActivity());
        mWebView.getWebView().setWebChromeClient(new ZalverelChromeClient(this, mWebView, this));
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // File access from the view and from file URLs is switched off, while content provider
        // access stays on.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // With script-opened windows and multiple windows both off, links that target a new window
        // load in this same view.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);

        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.loadUrl(url);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);
    }

    /**
     * Inflates the back and forward items and tints them gray or white to match the toolbar text.
     * Whichever direction the web view's history cannot go is dimmed and disabled. The menu is
     * stored because onPageFinished repeats the same refresh on it after every load.
     */
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        getMenuInflater().inflate(R.menu.menu_browser, optionsMenu);
        menu = optionsMenu;
        MenuItem mBackward = menu.findItem(R.id.action_back);
        MenuItem mForward = menu.findItem(R.id.action_forward);

        Drawable back = mBackward.getIcon();

        if (SettingsUtils.isActionBarTextDark()) {
            DrawableCompat.setTint(back, Color.GRAY);
        } else {
            DrawableCompat.setTint(back, Color.WHITE);
        }
        // Alpha 255 is fully opaque, while 64 out of 255 leaves the icon at about a quarter
        // opacity to show it is unavailable.
        back.setAlpha(mWebView.getWebView().canGoBack() ? 255 : 64);
        mBackward.setEnabled(mWebView.getWebView().canGoBack());

        Drawable forward = mForward.getIcon();
        if (SettingsUtils.isActionBarTextDark()) {
            DrawableCompat.setTint(forward, Color.GRAY);
        } else {
            DrawableCompat.setTint(forward, Color.WHITE);
        }

        forward.setAlpha(mWebView.getWebView().canGoForward() ? 255 : 64);
        mForward.setEnabled(mWebView.getWebView().canGoForward());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_back:
                if (mWebView != null) {
                    mWebView.goBack();
                }
                break;
            case R.id.action_forward:
                if (mWebView != null) {
                    mWebView.getWebView().goForward();
                }
                break;
        }

        return true;
    }

    /**
     * Handles navigation and page completion for the embedded view, working on the outer
     * activity's mWebView, menu and childView.
     */
    public class WebViewClientActivity extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            System.out.println("onPageStarted: " + url);
        }

        /**
         * Returns true only for rtsp URLs, which are handed to an external ACTION_VIEW handler.
         * Every other URL returns false, so the web view loads it itself. The progress bar is
         * reset to 0 before any branch runs.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            String host = Uri.parse(url).getHost();

            mWebView.setProgress(ProgressLoadListener.PROGRESS_START);

            if ("www.zalverel.com".equals(host)) {
                if (childView != null) {
                    childView.setVisibility(View.GONE);
                    mWebView.removeView(childView);
                    childView = null;
                }
            } else if ("m.facebook.com".equals(host)
                    || "www.facebook.com".equals(host)
                    || (host != null && host.contains("twitter.com"))) {
                // Facebook and Twitter pages load in this view
            } else if ("rtsp".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                // Only an rtsp stream leaves the app, for an app that plays it; with none installed
                // the page stays as it is.
                Uri uri = Uri.parse(url);
                Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(browser);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                result = true;
            } else {
                // The superclass result is ignored, so result stays false and the view loads the
                // URL.
                super.shouldOverrideUrlLoading(mWebView.getWebView(), url);
            }

            return result;
        }

        /**
         * Splits the query on "&" and each pair at its first "=", URL-decoding both key and value.
         * Keys keep first-seen order, and a repeated key collects all its values. Example:
         * a=1&a=2&b gives a→[1, 2] and b→[null]. The URL must carry a query string. A key with no
         * "=" (or starting with one) is kept undecoded.
         */
        private Map<String, List<String>> splitQuery(URL url)
                throws UnsupportedEncodingException {
            final Map<String, List<String>> query_pairs = new LinkedHashMap<>();
            final String[] pairs = url.getQuery().split("&");
            for (String pair : pairs) {
                final int idx = pair.indexOf("=");
                final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                if (!query_pairs.containsKey(key)) {
                    query_pairs.put(key, new LinkedList<String>());
                }
                // A pair ending in "=", such as "k=", gets a null value, the same as a pair with
                // no "=".
                final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
                query_pairs.get(key).add(value);
            }
            return query_pairs;
        }

        /**
         * Returns the i-th value of the reload query parameter. If the URL is malformed or cannot
         * be decoded, it returns the string it started with.
         */
        private String getRedirectURL(String sURL, int i) {
            String sReturn = "";

            try {
                URL oURL = new URL(sURL);
                Map<String, List<String>> map = splitQuery(oURL);
                List<String> list = map.get("reload");
                sReturn = list.get(i);
            } catch (MalformedURLException oError) {
                oError.printStackTrace();
            } catch (UnsupportedEncodingException oError) {
                oError.printStackTrace();
            }
            return sReturn;
        }

        /**
         * Two Facebook plugin pages are never left on screen. The logged-in widget page is
         * replaced in the same view by its reload target. The close-popup page first clears the
         * wrapper's child views and then loads its reload target. Every other page refreshes the
         * back/forward items and sets progress to 100.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            String sURL;
            if (url.startsWith("https://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php")) {
                sURL = getRedirectURL(url, 0);
                view.loadUrl(sURL);
            } else if (url.startsWith("https://www.facebook.com/plugins/close_popup.php")) {
                sURL = getRedirectURL(url, 0);
                mWebView.removeAllViews();
                mWebView.loadUrl(sURL);
            } else {
                // Relies on menu having been stored by onCreateOptionsMenu. The same tint, alpha
                // and enable rules are applied again so the buttons follow the history after each
                // load.
                MenuItem mBackward = menu.findItem(R.id.action_back);
                MenuItem mForward = menu.findItem(R.id.action_forward);

                Drawable back = mBackward.getIcon();
                if (SettingsUtils.isActionBarTextDark()) {
                    DrawableCompat.setTint(back, Color.GRAY);
                } else {
                    DrawableCompat.setTint(back, Color.WHITE);
                }
                back.setAlpha(mWebView.getWebView().canGoBack() ? 255 : 64);
                mBackward.setEnabled(mWebView.getWebView().canGoBack());

                Drawable forward = mForward.getIcon();
                if (SettingsUtils.isActionBarTextDark()) {
                    DrawableCompat.setTint(forward, Color.GRAY);
                } else {
                    DrawableCompat.setTint(forward, Color.WHITE);
                }
                forward.setAlpha(mWebView.getWebView().canGoForward() ? 255 : 64);
                mForward.setEnabled(mWebView.getWebView().canGoForward());

                mWebView.setProgress(ProgressLoadListener.PROGRESS_DONE);
            }
        }
    }

}
