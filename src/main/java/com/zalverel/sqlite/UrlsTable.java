/*
 * Keeps a table of URLs with titles, storing each URL once. insertUrl checks hasUrl before
 * writing, getAllUrl reads every row through cursorToObjets, and checkIfHasData counts rows. open
 * must run first, since it sets the database handle that every method uses.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.crashlytics.android.Crashlytics;
import com.zalverel.object.URL;

import java.util.ArrayList;
import java.util.List;

public class UrlsTable {
	
	public static final String TABLE_URLS = "TB_Url";
	
	//Database field
	public static final String COL_URL = "url";
	public static final String COL_URL_TITLE = "title";
	
	public static final int NUM_COL_URL = 0;
	public static final int NUM_COL_URL_TITLE = 1;
	
	/**
	 * Handle set by open and shared by all queries in this class.
	 */
	private SQLiteDatabase sqlite_url;
	private Context context;
	
	public UrlsTable(Context context){
		this.context = context;
		
	}

	public void open(){
		ZalverelDB.getInstance(context);
		sqlite_url = ZalverelDB.openDatabase();
	}
	
	public void close(){
		ZalverelDB.getInstance(context);
		ZalverelDB.closeDatabase();
	}
	
	/**
	 * Matches the URL exactly; the first row is compared once more.
	 */
	public boolean hasUrl(String url){
		boolean has_url = false;
		
		String sql = "SELECT * FROM " + TABLE_URLS + " WHERE " + COL_URL + " = ?;";
		// String.valueOf turns a null url into the text "null" before it is bound.
		Cursor c = sqlite_url.rawQuery(sql, new String[] {String.valueOf(url)});
		
		if(c != null){
			c.moveToFirst();
			
			if(c.getCount() > 0){
				// Only the first matching row is checked; a match found by the query is confirmed
				// with equals before true is returned.
				if(c.getString(NUM_COL_URL).equals(url)){
					has_url = true;
					c.close();
				} else {
					c.close();
				}
			} else {
				c.close();
			}
		}
		
		return has_url;
	}
	
	/**
	 * Returns the new row id, or -1 when the URL is already stored or the insert throws
	 * SQLiteException.
	 */
	public long insertUrl(String url, String title){
		long id = -1;
		
		try{
			if(!hasUrl(url)){
				ContentValues values = new ContentValues();
				values.put(COL_URL, url);
				values.put(COL_URL_TITLE, title);
				
				id = sqlite_url.insert(TABLE_URLS, null, values);
			}
		} catch(SQLiteException e){
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		
		return id;
	}
	
	public List<URL> getAllUrl(){
		
		String sql = "SELECT * FROM " + TABLE_URLS + ";";
		Cursor c = sqlite_url.rawQuery(sql, null);
		
		// Returns null rather than an empty list when the table has no rows.
		return cursorToObjets(c);
				
	}
	
	/**
	 * An empty cursor is closed and returns null.
	 */
	private List<URL> cursorToObjets(Cursor c) {
    	//No element selected
		List<URL> list_urls = null;
        if (c.getCount() == 0) {
        	c.close();
        	return list_urls;
        	
        } else {
        	//Move to first element on cursor
        	c.moveToFirst();
        	
        	//Create an empty List
        	list_urls = new ArrayList<URL>();
        	
        	while(!c.isAfterLast()) {
        		URL url = new URL(c.getString(NUM_COL_URL), c.getString(NUM_COL_URL_TITLE));
        		list_urls.add(url);
			
        		c.moveToNext();
        	}
			
        	//Close cursor
        	c.close();
        }

        //Return List
        return list_urls;
	}
	
	/**
	 * Returns the number of rows rather than a flag, so 0 means the table is empty.
	 */
	public int checkIfHasData() {
		String sql = "SELECT COUNT(*) FROM " + TABLE_URLS + ";";
		Cursor dataCount = sqlite_url.rawQuery(sql, null);
		dataCount.moveToFirst();
		int count = dataCount.getInt(0);
		dataCount.close();
		return count;
	}
	
	public void clearTable() {
		// Deletes every stored URL.
		sqlite_url.delete(TABLE_URLS, null, null);
	}

}
