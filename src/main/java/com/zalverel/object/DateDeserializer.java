/*
 * Gson deserializer that turns a "yyyy-MM-dd kk:mm:ss" string into a Date. When a time zone
 * setting is present it appends a numeric offset, so the string is read in that zone. Parse
 * failures are logged to Crashlytics and yield null.
 */
package com.zalverel.object;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zalverel.tools.SettingsUtils;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateDeserializer implements JsonDeserializer<Date>
{
	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		String timeZoneVal = SettingsUtils.getTimeZone();
		String dateFormatStr = "yyyy-MM-dd kk:mm:ss";
		String dateStr = json.getAsString();

		// An empty setting skips the offset, and the string is then parsed in the device's default
		// zone.
		if(!TextUtils.isEmpty(timeZoneVal))
		{
			dateFormatStr+="ZZ";
			double offset = 0;
			try{
				offset = Double.parseDouble(timeZoneVal);
			}catch(NumberFormatException ignored){}

			// The decimal hour offset is split into hours and minutes. "5.5" gives hours 5 and
			// minutes 30, so "+5:30" is appended. "-3.5" gives "-3:30", because abs keeps the
			// minutes positive. A non-numeric setting leaves offset 0 and appends "+0:0". Nothing
			// is zero-padded.
			int hours = (int) offset;
			int minutes = Math.abs((int)((offset - hours)*60));

			String time = hours+":"+minutes;
			if(hours >= 0)
				time = "+"+time;

			dateStr += time;
		}

		DateFormat df = new SimpleDateFormat(dateFormatStr, Locale.ENGLISH);
		Date date = null;
		try
		{
			date = df.parse(dateStr);
		} catch (ParseException e)
		{
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		// Null when parsing failed, so callers must handle a missing date.
		return date;
	}
}
