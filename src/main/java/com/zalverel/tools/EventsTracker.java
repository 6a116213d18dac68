/*
 * Forwards app events to Google Analytics and the Facebook app events logger through one shared
 * instance. The Analytics tracker is set from the google_analytics_id string resource when the
 * instance is built. The Facebook logger exists only after setFacebookId is called. Each send is
 * skipped while its tracker is null, and most track methods send one action to both services under
 * their own category and parameter names.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.object.Post;

import zalverel.android.arfahrerlager.R;

public class EventsTracker {
    /**
     * Built when the class loads, which calls BaseApplication.getInstance(), so the first use
     * needs the application object to exist.
     */
    private static EventsTracker sharedTracker = new EventsTracker();

    private String ga_id = null;
    private Tracker tracker = null;
    private AppEventsLogger facebookTracker = null;
    private Context context;
    private Resources resources;

    public EventsTracker() {
        context = BaseApplication.getInstance().getApplicationContext();
        this.resources = context.getResources();
        String ga_id = getDefaultZalverelAnalyticsId();
        // An empty resource id leaves tracker null, so every Analytics call becomes a no-op.
        if (ga_id != null && ga_id.length() > 0) {
            this.setAnalyticsId(ga_id);
        }
    }

    public static EventsTracker getTracker() {
        if (sharedTracker == null) {
            sharedTracker = new EventsTracker();
        }
        return sharedTracker;
    }

    private String getDefaultZalverelAnalyticsId() {
        return context.getResources().getString(R.string.google_analytics_id);
    }

    public void setAnalyticsId(String ga_id) {
        try {
            // On failure the tracker keeps its earlier value and the error goes to Crashlytics.
            this.tracker = ((BaseApplication)context.getApplicationContext()).getTracker(BaseApplication.TrackerName.APP_TRACKER, ga_id);


        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    public void setFacebookId(String mFacebookId){
        facebookTracker = AppEventsLogger.newLogger(context, mFacebookId);
    }

    public void trackEvent(String category, String action, String label) {
        if (this.tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
            Log.d("events_tracker", category + " (" + action + ")");
        }
    }

    private void trackFacebookEvent(String category, String paramName, String paramValue) {
        if(facebookTracker != null) {
            // A null parameter name logs the event with no parameters.
            if (paramName != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(paramName, paramValue);
                facebookTracker.logEvent(category, bundle);
            } else {
                facebookTracker.logEvent(category);
            }
        }
    }

    public void trackPostOpen(Post post, String action, String categorySlug) {
        if (this.tracker != null) {
            this.trackScreenView(post.url);
            this.trackEvent("article", action, post.url);
            Log.d("events_tracker", "article: " + post.url);
        }
        // Facebook gets a different event for each source. A null slug logs "post" with the title.
        // The all-posts slug goes through trackAllPosts, which also sends an Analytics "list_all"
        // event. Any other slug logs "list_category".
        if (categorySlug == null) {
            trackFacebookEvent("post", "post", post.title);
        } else {
            if (categorySlug.equals(Config.ALL_POSTS)) {
                trackAllPosts();
            } else {
                trackFacebookEvent("list_category", "actionName", categorySlug);
            }
        }
    }

    public void trackPageOpen(String pageURL) {
        trackFacebookEvent("page", "page", pageURL);
    }

    public void trackAllPosts() {
        this.trackEvent("list_all", "all articles", "");
        this.trackFacebookEvent("list_all", "actionName", "all_articles");
    }
    public void trackSearch(String keyword) {
        this.trackEvent("search", keyword, "");
        this.trackFacebookEvent("search", "searchTerm", keyword);
    }
    public void trackFavorite(String action, String title) {
        this.trackEvent("favorite", action, title);
        this.trackFacebookEvent("favorite", action, title);
    }

    public void trackShare(String type, String url) {
        this.trackEvent("sharing", type, url);
        // The Facebook parameter name is always "email", whatever type holds.
        this.trackFacebookEvent("sharing", "email", url);
    }

    public void trackScreenView(String name) {
        if (this.tracker != null) {
            // The screen name stays set on the tracker, so later hits also carry it until the next
            // call.
            this.tracker.setScreenName(name);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
