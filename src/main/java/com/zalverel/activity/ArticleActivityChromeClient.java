/*
 * Hands its three constructor arguments unchanged to ZalverelWebChromeClient and adds no behaviour
 * of its own, so article pages get exactly that client's handling.
 */
package com.zalverel.activity;

import android.app.Activity;

import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.views.ZalverelWebChromeClient;

/**
 * Chrome client of the article pages shown by ArticleFragment.
 */
public class ArticleActivityChromeClient extends ZalverelWebChromeClient {

    public ArticleActivityChromeClient(Activity activity, MLWebViewWithLoading webView, ValueCallbackSettable valueCallbackSettable) {
        super(activity, webView, valueCallbackSettable);
    }
}
