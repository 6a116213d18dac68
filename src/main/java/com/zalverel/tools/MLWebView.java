/*
 * WebView subclass that configures its own client and settings, detects taps and long presses on
 * images, and loads article or page HTML fetched in the background. setup sets mClient, and
 * handleUrlLoad, setChildView and setProgressLoadListener use it without a null check, so setup
 * must run first. setImageTouchListener installs a touch listener that tracks a small finger-state
 * machine and, on a tap over an image, passes the image URL to the ImageClickListener.
 * reloadArticle and reloadPage store the context, error view and content source in fields and
 * fetch the HTML off the UI thread. They then either show the error view or load the HTML with the
 * root URL from SettingsUtils as base.
 */
package com.zalverel.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalverel.object.Page;
import com.zalverel.object.Post;

public class MLWebView extends WebView {
    /**
     * Set by setImageTouchListener and called from its touch listener only when a release counts
     * as a tap on an image.
     */
    ImageClickListener imageListener = null;
    ZalverelWebViewClient mClient;
    public boolean canHandleOwnLinks;

    public MLWebView(Context context) {
        super(context);
    }

    public MLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MLWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * On each ACTION_DOWN, fires onScrollChanged with the current position as both old and new
     * values, then passes the event on unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
        }
        return super.onTouchEvent(event);
    }

    /**
     * A null client makes setup build a default ZalverelWebViewClient bound to this view.
     * JavaScript and DOM storage are enabled and file access is allowed, but on API 16 and above
     * file URLs may not reach other files or origins.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setup(Activity parent, ZalverelWebViewClient client) {
        this.activity = parent;
        if (client == null) {
            mClient = new ZalverelWebViewClient(parent, this);
        } else {
            mClient = client;
        }
        super.setWebViewClient(mClient);
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setUseWideViewPort(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }
    }

    /**
     * Does nothing until setup has set mClient, and the same holds for setIgnoreFirstUrl.
     */
    public void setAllowOpenBrowserActivity(boolean allow) {
        if (mClient != null)
            mClient.setAllowOpenBrowserActivity(allow);
    }

public void setIgnoreFirstUrl(boolean ignoreFirstUrl){
    if (mClient != null)
        mClient.setIgnoreFirstUrl(ignoreFirstUrl);
    }

    Activity activity;

    @Override
    public void onResume() {
        super.onResume();
    }



    /**
     * Replaces any touch listener set earlier on this view; each call creates a new listener whose
     * state starts at released.
     */
    public void setImageTouchListener(ImageClickListener listen) {
        imageListener = listen;
        //Get bunch of events from this list
        //1. long touch gesture (long time between FINGER Down and Up)
        //2. FINGER touch down event, go to finger up event, or up finger event
        //3. FINGER move event (finger touch down then move to another position, then release)
        this.setOnTouchListener(new View.OnTouchListener() {

            int FINGER_RELEASED = 0;
            int FINGER_TOUCHED = 1;
            int FINGER_DRAGGING = 2;
            int FINGER_UNDEFINED = 3;

            private int fingerState = FINGER_RELEASED;
            private float oldX, oldY, newX, newY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Every gesture starts with a down, so tracking restarts here whatever
                        // state a cancelled or multi-finger gesture left behind.
                        fingerState = FINGER_TOUCHED;
                        oldX = motionEvent.getX();
                        oldY = motionEvent.getY();
                        // The down time is kept in the view's lastDown field and used on release
                        // to tell a long press from a tap.
                        lastDown = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Only a gesture still touched, not dragged nor undefined (a second
                        // finger or a cancel), is a tap.
                        if (fingerState == FINGER_TOUCHED) {
                            fingerState = FINGER_RELEASED;
                            // The hit test describes what lies under the last touch. Only plain
                            // images and linked images are handled, and images whose URL contains
                            // the fixed marker string are left to the WebView.
                            final HitTestResult hr = MLWebView.this.getHitTestResult();
                            if (hr != null) {
                                int type = hr.getType();
                                if (type == HitTestResult.IMAGE_TYPE ||
                                        type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                    String extra = hr.getExtra();

                                    if (!extra.contains("zoomradar_weather_map")) {
                                        
                                        // A long press saves the image
                                        if (lastDown != 0) {
                                            long curMill = System.currentTimeMillis();
                                            // A press of at least 1000 ms saves the image, clears
                                            // lastDown and consumes the event. For example, down
                                            // at t and up at t+1200 saves it, while up at t+400
                                            // opens the image viewer instead.
                                            if ((curMill - lastDown) >= 1000) {
                                                lastDown = 0;
                                                imageListener.saveImage(extra);
                                                return true;
                                            }
                                        }

                                        // After the viewer is launched, the client is flagged as
                                        // coming from the image pager. The event is consumed only
                                        // when image links are not followed, so with link
                                        // following on, the WebView still gets the release.
                                        imageListener.launchImages(extra);
                                        mClient.setFromImagePager(true);
                                        return !SettingsUtils.isFollowImageLinks();
                                    }

                                }
                            }

                        } else if (fingerState == FINGER_DRAGGING) {
                            fingerState = FINGER_RELEASED;
                        } else {
                            // A release after an undefined gesture leaves the state undefined
                            // until the next down resets it.
                            fingerState = FINGER_UNDEFINED;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (fingerState == FINGER_TOUCHED) {
                            newX = motionEvent.getX();
                            newY = motionEvent.getY();

                            // The move distance is Euclidean in touch coordinates. A move from
                            // (0,0) to (6,8) is exactly 10 and still counts as a touch, while
                            // (6,9) is about 10.8 and turns the gesture into a drag.
                            float epsilon = 10f; //Tolerance
                            double distanceBetweenPoints =
                                    Math.sqrt(((oldX - newX) * (oldX - newX)) + ((oldY - newY) * (oldY - newY)));

                            if (distanceBetweenPoints > epsilon) {

                                fingerState = FINGER_DRAGGING;
                            }
                        } else {
                            // A move while released or undefined marks the gesture undefined,
                            // while a drag stays a drag.
                            if (fingerState != FINGER_DRAGGING) {
                                fingerState = FINGER_UNDEFINED;
                            }
                        }
                        break;

                    // Any other action, such as a cancel or a second pointer, marks the gesture
                    // undefined so the following release is not read as a tap.
                    default:
                        fingerState = FINGER_UNDEFINED;
                }

                // Returning false lets the WebView handle the event as usual; only the two image
                // cases above consume it.
                return false;
            }
        });
    }

    public boolean handleUrlLoad(String url) {
        return mClient.handleUrlLoad(url);
    }

    /**
     * Clears the cache, disk files included, before loading, so the home page is not served from
     * earlier cached content.
     */
    public void loadHomepage(String url) {
        this.clearCache(true);
        this.loadUrl(url);
    }

    public void setChildView(View view) {
        mClient.setChildView(view);
    }

    /**
     * These fields pass the inputs of reloadArticle and reloadPage to their background tasks,
     * which read them when they run, not when they are started.
     */
    private View errorView = null;
    private Context context = null;
    private Post articlePost = null;
    private Page currPage = null;
    private String pageURL = null;

    public void reloadArticle(final Context aContext, final Post post, View error) {
        errorView = error;
        articlePost = post;
        context = aContext;
        (new LoadArticleData()).execute();

    }

    /**
     * Fetches the article HTML off the UI thread. On completion it shows the error view for null
     * content, or loads the HTML as text/html in utf-8 with an empty history URL.
     */
    private class LoadArticleData extends AsyncTask<Void, Void, Void> {
        String data = null;

        @Override
        protected Void doInBackground(Void... arg0) {

            data = CommonFunctions.getPostContent(context, articlePost);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (data == null) {
                errorView.setVisibility(VISIBLE);
            } else
                MLWebView.this.loadDataWithBaseURL(SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
        }

    }

    private long lastDown = 0;

    public void reloadPage(Context pContext, Page page, String url, View error) {
        context = pContext;
        errorView = error;
        currPage = page;
        pageURL = url;
        Handler mHandler = new Handler();
        // The page fetch starts after a 25 ms delay and, as in reloadArticle, runs off the UI thread.
        mHandler.postDelayed(mPageReload, 25);
    }

    /**
     * Kept as a field so every reloadPage posts the same runnable; each run starts a new AsyncTask
     * that reads the current field values and handles a null result like LoadArticleData.
     */
    private Runnable mPageReload = new Runnable() {
        public void run() {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... arg0) {
                    return CommonFunctions.getPageContent(context, currPage, pageURL);
                }

                @Override
                protected void onPostExecute(String data) {
                    if (data == null) {
                        errorView.setVisibility(VISIBLE);
                    } else
                        MLWebView.this.loadDataWithBaseURL(SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
                }
            }.execute();
        }
    };

    public void setProgressLoadListener(ProgressLoadListener progressLoadListener) {
        mClient.setProgressLoadListener(progressLoadListener);
    }
}
