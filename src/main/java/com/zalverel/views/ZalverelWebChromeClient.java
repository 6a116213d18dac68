package com.zalverel.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalverel.tools.MLWebViewWithLoading;

/**
 * ZalverelChromeClient that also plays full-screen video: the web view's custom view is laid over
 * the activity's whole window until onHideCustomView removes it again.
 */
public class ZalverelWebChromeClient extends ZalverelChromeClient {

    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public ZalverelWebChromeClient(Activity activity, MLWebViewWithLoading webView, ValueCallbackSettable valueCallbackSettable) {
        super(activity, webView, valueCallbackSettable);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time: a second one is ended at once.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        view.setBackgroundColor(Color.BLACK);
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Does nothing when no custom view is shown, so back handlers may call it at any time.
     */
    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        ((ViewGroup) mActivity.getWindow().getDecorView()).removeView(mCustomView);
        mCustomView = null;
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }
}
