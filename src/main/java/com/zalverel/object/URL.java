/*
 * A link with a target and a title, created directly, from a JSON object, or from a UrlsTable
 * cursor row.
 */
package com.zalverel.object;

import android.database.Cursor;
import android.util.Log;

import com.zalverel.sqlite.UrlsTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class URL implements Serializable {

	private static final long serialVersionUID = -1001017399191169282L;

	public static class URL_FIELDS{
		
		public static String URL="url";
		public static String TITLE="title";
	}

	public String url;
	public String title;
	
	public URL (){
		
	}
	
	
	public URL (String url, String title){
		this.url=url;
		this.title=title;
		
	}
	/**
	 * Both keys are required; a missing one throws JSONException to the caller instead of leaving
	 * a field null.
	 */
	public URL(JSONObject json_data) throws JSONException{			
		url = json_data.getString(URL_FIELDS.URL);
		title = json_data.getString(URL_FIELDS.TITLE);
	}
	
	
	/**
	 * Column positions come from UrlsTable; the cursor must already be on a row.
	 */
	public URL(Cursor c) {
		this.url = c.getString(UrlsTable.NUM_COL_URL);
		this.title = c.getString(UrlsTable.NUM_COL_URL_TITLE);
		Log.i("PARSING_CAT_FROM_CURSOR", "Parsing category. Name: " + this.url);
	}


	@Override
	public String toString() {
		return "Url [url=" + url + ", title=" + title + "]";
	}
}
