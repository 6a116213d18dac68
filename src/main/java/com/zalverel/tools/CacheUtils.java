/*
 * Keeps a timestamp per name in the app's settings store to decide whether cached data is still
 * fresh. refreshCacheTimer records the current time, closeCache writes 0, and isCacheAliveCall
 * compares against the stored value.
 */
package com.zalverel.tools;

import android.content.SharedPreferences;

import com.zalverel.application.BaseApplication;

import java.util.Calendar;

public class CacheUtils
{
	public static boolean isCacheAliveCall(String name, float keepInCacheInHours)
	{
		long nowTime = Calendar.getInstance().getTimeInMillis();
		SharedPreferences mSettings = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
		long firstCallTime = mSettings.getLong(name, 0);
		boolean alive = false;
		long diffMillis = nowTime - firstCallTime;
		
		// -1 only asks whether a time was ever recorded, so closeCache turns the answer back to
		// false.
		if(keepInCacheInHours == -1) //just check if first call has been made
		{
			alive = firstCallTime != 0;
		}
		else
		{
			// Example: 2 hours gives 7,200,000 ms. A name never stored reads 0, so the difference
			// is the whole time since the epoch and the entry counts as expired.
			alive = diffMillis < keepInCacheInHours * 60 * 60 * 1000;
		}
		
		
		return alive;
	}
	
	public static void refreshCacheTimer(String name)
	{
		long nowTime = Calendar.getInstance().getTimeInMillis();
		SharedPreferences mSettings = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putLong(name, nowTime);
		editor.apply();
	}
	
	public static void closeCache(String name)
	{
		SharedPreferences mSettings = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putLong(name, 0);
		editor.apply();
	}
	
}
