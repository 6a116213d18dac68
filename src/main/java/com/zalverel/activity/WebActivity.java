/*
 * Shows one page, given by the EXTRA_URL intent extra, in an in-app web view with JavaScript
 * enabled. The toolbar's Up button closes the activity. The chrome client is given this activity
 * as well as the view, and the view is told not to open a browser activity.
 */
package com.zalverel.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.views.ZalverelChromeClient;

import zalverel.android.arfahrerlager.R;

public class WebActivity extends BaseFragmentActivity {

    /**
     * Key for the page address; if the extra is absent, null is passed on to loadHomepage.
     */
    public static String EXTRA_URL = "EXTRA_URL";
    private ValueCallback<Uri> mFilePathCallback;
    private String mCameraPhotoPath;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webpage);
        Toolbar toolbar = findViewById(R.id.toolbar);

        String url = getIntent().getStringExtra(EXTRA_URL);

        MLWebViewWithLoading mWebView = findViewById(R.id.txt_descr_art);

        WebSettings webSettings = mWebView.getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
            // Scripts may run but cannot open new windows on their own.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        }

        ZalverelChromeClient mChromeClient = new ZalverelChromeClient(this, mWebView, this);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setup(this, null);
        mWebView.setAllowOpenBrowserActivity(false);
        mWebView.loadHomepage(url);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen. Every menu item, handled or not, is reported as consumed by
        // returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
