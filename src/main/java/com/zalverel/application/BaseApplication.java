package com.zalverel.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalverel.push.Device;
import com.zalverel.tools.MySharedPreferences;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import zalverel.android.arfahrerlager.R;

/**
 * Application entry point; keeps a static handle to itself, reads stored subscription credentials
 * and registers the device for push.
 */
public class BaseApplication extends Application
{

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 */
	public enum TrackerName
	{
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Keyed by tracker name; only getTracker reads or writes it, and that method is synchronized.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	private static BaseApplication app_instance;

	/**
	 * Returns null until onCreate has run.
	 */
	public static BaseApplication getInstance() {
		return app_instance;
	}


	/**
	 * Logs that an Activity has been resumed.
	 */
	public static void activityResumed() {
		Log.d("BaseApplication", "activityResumed");
	}

	/**
	 * Logs that an Activity has been paused.
	 */
	public static void activityPaused() {
		Log.d("BaseApplication","activityPaused");
	}

	public String subscriptionUsername;
	public String subscriptionPassword;

	public void onCreate()
	{
		super.onCreate();

		Fabric.with(this, new Crashlytics());
		// AppEventsLogger (EventsTracker) needs the SDK initialised before its first logger.
		FacebookSdk.sdkInitialize(getApplicationContext());

		// setWebContentsDebuggingEnabled exists only from API 19, so older devices skip it; only
		// debuggable builds open their web views to a debugger.
		if (Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Set after Crashlytics starts, so code that runs during Fabric setup still sees null
		// here.
		app_instance = this;

		MySharedPreferences mSharedPreferences = new MySharedPreferences(getApplicationContext());

		subscriptionUsername = mSharedPreferences.getSubscriptionUsername();
		subscriptionPassword = mSharedPreferences.getSubscriptionPassword();

		// REGISTER DEVICE
		try
		{
			Device.getInstance().register();
		}catch(Exception e)
		{
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	public String getApiKey() {
		return getString(R.string.zalverel_api_key);
	}


	public String getSenderId() {
		return getString(R.string.gcm_sender_id);
	}


	/**
	 * Creates a {@link Tracker} for the given id when ga_id is set, otherwise
	 * returns the one stored earlier, if any.
	 * 
	 * @return tracker
	 */
	synchronized public Tracker getTracker(TrackerName trackerId, String ga_id)
	{
		Tracker tracker = null;
		// A non-empty ga_id always builds a new tracker and replaces any stored one for that name.
		if (ga_id != null && ga_id.length() != 0)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(ga_id);
			// Batches hits and sends them every 1800 seconds, which is 30 minutes.
			analytics.setLocalDispatchPeriod(1800);

			mTrackers.put(trackerId, t);

			tracker = mTrackers.get(trackerId);
		}
		else
		{
			// With no ga_id this returns null unless a tracker was stored earlier.
			if(mTrackers.containsKey(trackerId))
				tracker = mTrackers.get(trackerId);
		}
		return tracker;
	}

}
