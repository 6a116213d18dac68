/*
 * Stores this app's own preferences in a private SharedPreferences file named
 * "ZalverelPreferences". The preferences cover list view, push, the "all" switch, the user's name
 * and email, and subscription credentials. The constructor fixes every key string and opens that
 * file, and each getter and setter then reads or writes one or two keys through it. Setters use
 * apply(), so the write to disk happens in the background after the in-memory value has changed.
 * The static helpers read a separate store obtained from SettingsUtils, not this file.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalverel.application.BaseApplication;
import com.zalverel.object.User;

import zalverel.android.arfahrerlager.R;

public class MySharedPreferences extends ContextWrapper {

	private String preferences_name;
	private String preferences_extended_view;
	private String preferences_push_enabled;
	private String preferences_all_enabled;
	private String preferences_user_name;
	private String preferences_user_email;
	private String subscriptions_username;
	private String subscriptions_password;
	/**
	 * Opened once in the constructor; every instance method reads and writes through it.
	 */
	SharedPreferences settings;
	public MySharedPreferences(Context base) {
		super(base);

		preferences_name = "ZalverelPreferences";
		preferences_extended_view = "is_extended_view";
		preferences_push_enabled = "is_push_enabled";
		preferences_all_enabled = "is_all_enabled";
		preferences_user_name = "user_name";
		preferences_user_email = "user_email";
		subscriptions_username = "subscriptions_username";
		subscriptions_password = "subscriptions_password";

		settings = getSharedPreferences(preferences_name, Context.MODE_PRIVATE);

		// Seeds the extended-view flag from a boolean resource only on first use, so a value the
		// user has already stored is never overwritten.
		if (!settings.contains(preferences_extended_view)) {
			setPreferencesView(getApplicationContext().getResources().getBoolean(R.bool.extended_view_by_default));
		}
	}

	public static boolean willShowCustomFields(Context context) {
		boolean show = CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_custom_field", false);
		return show;
	}

	public static boolean willShowExcerpts(Context context) {
		boolean show = CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_excerpts", false);
		return show;
	}

	public static boolean willShowCommentsCount(Context context) {
		// Both the stored setting and the resource flag must be true; a missing setting counts as
		// false.
		boolean show = CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_comments_count", false) && context.getResources().getBoolean(R.bool.show_comments_in_article_list);

		return show;
	}

	/**
	 * Reads the "list_format" string, not the boolean key the setter writes, and returns true only
	 * when it equals "extended"; an absent value counts as "extended".
	 */
	public Boolean getPreferencesView() {
		return settings.getString("list_format", "extended").equals("extended");
	}

	public void setPreferencesView(Boolean is_extended_view) {
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putBoolean(preferences_extended_view, is_extended_view);
		prefEditor.apply();
	}

	public Boolean getPreferencesPush() {
		// Push defaults to enabled when the key has never been written; getPreferencesAll below
		// uses the same default.
		Boolean is_push_enabled = settings.getBoolean(preferences_push_enabled, true);
		Log.i("settings", "is push enabled : " + is_push_enabled.toString());
		return is_push_enabled;
	}

	public void setPreferencesPush(Boolean is_push_enabled) {
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putBoolean(preferences_push_enabled, is_push_enabled);
		prefEditor.apply();
	}

	public Boolean getPreferencesAll() {
		Boolean is_all_enabled = settings.getBoolean(preferences_all_enabled, true);
		return is_all_enabled;
	}

	public void setPreferencesAll(Boolean is_all_enabled) {
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putBoolean(preferences_all_enabled, is_all_enabled);
		prefEditor.apply();
	}

	public User getUserPreferences() {
		// Missing entries come back as empty strings, so the returned User never holds null fields
		// from this read.
		String user_name = settings.getString(preferences_user_name, "");
		String user_email = settings.getString(preferences_user_email, "");

		User user = new User(user_name, user_email);
		Log.i("settings",
				"name and email : " + user_name + ", " + user_email);
		return user;
	}

	public void setPreferencesProfile(User user) {
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString(preferences_user_name, user.getName());
		prefEditor.putString(preferences_user_email, user.getEmail());
		Log.i("settings", "name and email saved : " + user.getName() + ", "+ user.getEmail());
		prefEditor.apply();
	}
	
	public void setSubscriptionProfile(String username, String password) {
		SharedPreferences.Editor prefEditor = settings.edit();

		// A null argument deletes the key instead of storing it, so the getters below return null
		// again and null survives a save and load.
		if (username == null) {
			prefEditor.remove(subscriptions_username);
		} else {
			prefEditor.putString(subscriptions_username, username);
		}
		
		if (password == null) {
			prefEditor.remove(subscriptions_password);
		} else {
			prefEditor.putString(subscriptions_password, password);
		}

		// The values are also mirrored into the application object right away, before apply() has
		// finished writing them.
		BaseApplication.getInstance().subscriptionUsername = username;
		BaseApplication.getInstance().subscriptionPassword = password;
		
		prefEditor.apply();
	}
	
	public String getSubscriptionUsername() {
		// Null is the default here, which tells "never set or removed" apart from an empty string.
		return settings.getString(subscriptions_username, null);
	}
	
	public String getSubscriptionPassword() {
		return settings.getString(subscriptions_password, null);
	}
}
