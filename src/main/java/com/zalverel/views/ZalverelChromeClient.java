package com.zalverel.views;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalverel.tools.MLWebViewWithLoading;

/**
 * Chrome client of the app's web views: reports page progress into the loading view and hands
 * file chooser requests to the given ValueCallbackSettable, which opens the picker. Without one the
 * chooser is refused.
 */
public class ZalverelChromeClient extends WebChromeClient {

    protected Activity mActivity;
    protected MLWebViewWithLoading mWebView;
    protected ValueCallbackSettable mValueCallbackSettable;

    public ZalverelChromeClient(Activity activity, MLWebViewWithLoading webView, ValueCallbackSettable valueCallbackSettable) {
        mActivity = activity;
        mWebView = webView;
        mValueCallbackSettable = valueCallbackSettable;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        mWebView.setProgress(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (mValueCallbackSettable == null) {
            return false;
        }
        mValueCallbackSettable.setValueCallback(filePathCallback);
        return true;
    }

    /**
     * Receives the web view's file chooser callback, opens a picker and answers the callback with
     * the picked files, or null when nothing was picked.
     */
    public interface ValueCallbackSettable {
        void setValueCallback(ValueCallback<Uri[]> callback);
    }
}
