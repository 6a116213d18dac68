/*
 * RelativeLayout that inflates an MLWebView and a progress bar from a layout and forwards most
 * WebView calls to the inner view. enableProgress installs a progress listener on the web view.
 * The listener drives the bar through handleProgress, resets the scroll of the web view's
 * grandparent and clears focus from the web view. The listener is set through MLWebView's client,
 * so setup must have been called first. A one-time focus fix scrolls an enclosing view to the top
 * the first time a child takes focus. The flag is also cleared when a load completes.
 */
package com.zalverel.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalverel.object.Page;
import com.zalverel.object.Post;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import zalverel.android.arfahrerlager.R;

public class MLWebViewWithLoading extends RelativeLayout {

    private Context mContext = null;
    private MaterialProgressBar progressBar = null;
    private MLWebView webView = null;
    /**
     * True until the first child focus request with a grandparent present, or the first completed
     * load. While it is true, a child taking focus scrolls this layout's grandparent to 0,0.
     */
    private boolean focusFix = true;

    public MLWebViewWithLoading(Context context) {
        super(context);
        mContext = context;
        initViews();
    }

    public MLWebViewWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initViews();
    }

    public MLWebViewWithLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initViews();
    }

    /**
     * Inflated with attachToRoot set to true, so the views become children of this layout and
     * findViewById finds them here. Every constructor calls this, so both fields are set once
     * construction finishes.
     */
    private void initViews() {
        ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.ml_webview_with_loading, this, true);

        progressBar = (MaterialProgressBar) findViewById(R.id.progress_for_component);
        webView = (MLWebView) findViewById(R.id.webview_for_component);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Requires both a parent and a grandparent; the grandparent is cast to View and scrolled
        // only once.
        if(getParent()!=null && focusFix && getParent().getParent() !=null) {
            focusFix = false;
            ((View) getParent().getParent()).scrollTo(0, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }


    /**
     * The bar starts hidden in both cases; only a progress value other than PROGRESS_DONE makes it
     * visible.
     */
    public void enableProgress(boolean enable) {
        if (enable) {
            webView.setProgressLoadListener(new ProgressLoadListener() {
                @Override
                public void onProgressChanged(int newProgress) {
                    handleProgress(newProgress);
                    // On each progress update, the web view's grandparent is scrolled back to 0 if
                    // it is a LinearLayout or RelativeLayout. Focus is then cleared from the web
                    // view through its parent.
                    if (webView.getParent().getParent() != null) {
                        if (webView.getParent().getParent() instanceof LinearLayout) {
                            ((LinearLayout) webView.getParent().getParent()).setScrollY(0);
                        } else if (webView.getParent().getParent() instanceof RelativeLayout) {
                            ((RelativeLayout) webView.getParent().getParent()).setScrollY(0);
                        }
                        webView.getParent().clearChildFocus(webView);
                    }
                }
            });
            progressBar.setVisibility(GONE);
        } else {
            progressBar.setVisibility(GONE);
            webView.setProgressLoadListener(null);
        }
    }

    /**
     * PROGRESS_DONE hides the bar, rewinds it to PROGRESS_START and ends the focus fix. Any other
     * value, for example 40, shows the bar at 40.
     */
    private void handleProgress(int newProgress) {
        if (newProgress == ProgressLoadListener.PROGRESS_DONE) {
            progressBar.setVisibility(GONE);
            progressBar.setProgress(ProgressLoadListener.PROGRESS_START);
            focusFix = false;
        } else {
            progressBar.setVisibility(VISIBLE);
            progressBar.clearFocus();
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * Lets callers drive the bar directly, with the same rules as the web view's progress
     * callbacks.
     */
    public void setProgress(int progress) {
        handleProgress(progress);
    }

    public MLWebView getWebView() {
        return webView;
    }

    /**
     * Must run before enableProgress(true), setChildView or any other call that reaches the client
     * created here.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setup(Activity parent, ZalverelWebViewClient client) {
        webView.setup(parent, client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void setAllowOpenBrowserActivity(boolean allow) {
        webView.setAllowOpenBrowserActivity(allow);
    }

    public void setIgnoreFirstUrl(boolean ignoreFirstUrl){
        webView.setIgnoreFirstUrl(ignoreFirstUrl);
    }



    public void loadHomepage(String url) {
        webView.loadHomepage(url);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public void setImageTouchListener(ImageClickListener listen) {
        webView.setImageTouchListener(listen);
    }

    public void reloadArticle(final Context aContext, final Post post, View error) {
        webView.reloadArticle(aContext, post, error);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void reloadPage(Context pContext, Page page, String url, View error) {
        webView.reloadPage(pContext, page, url, error);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void setChildView(View childView){
        webView.setChildView(childView);
    }
}
