/*
 * Stores string content in TB_Cache, keyed by an integer type plus id_cache, through the
 * connection that ZalverelDB shares and counts opens on. Call open() before any query and pair
 * each open() with a close(). insertItemWithCheck deletes any row with the same type and id_cache
 * before inserting, so content is replaced rather than duplicated. getContent reads the content
 * back, or yields null.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

public class CacheTable {

	public static final int HomepageType = 0;
	public static final int PageType = 1;
	public static final int PostType = 2;

	private ZalverelDB zalverelDB ;
	private SQLiteDatabase sqlite_db;
	private Context context;

	public static final String TABLE_CACHE = "TB_Cache";
	public static final String COL_ID = "id";
	/**
	 * Each NUM_COL_ index matches the column's position in the TB_Cache create statement: id 0,
	 * id_cache 1, content 2, type 3.
	 */
	public static final int NUM_COL_ID = 0;

	public static final String COL_ID_CACHE = "id_cache";
	public static final int NUM_COL_ID_CACHE = 1;

	public static final String COL_CONTENT = "content";
	public static final int NUM_COL_CONTENT = 2;

	public static final String COL_TYPE = "type";
	public static final int NUM_COL_TYPE = 3;

	public CacheTable(Context context) {
		this.context = context;
	}

	public void open(){
		ZalverelDB.getInstance(context);
		sqlite_db = ZalverelDB.openDatabase();
	}

	public void close(){
		ZalverelDB.getInstance(context);
		ZalverelDB.closeDatabase();
	}

	public SQLiteDatabase getDB(){
		return sqlite_db;
	}

	/**
	 * Inserts without looking for an existing row, so calling it twice with the same pair leaves
	 * two rows; getContent then returns whichever row the cursor yields first.
	 */
	public void insertItem(int type, int id_cache, String content){
		ContentValues values = new ContentValues();
		values.put(COL_ID_CACHE, id_cache);
		values.put(COL_CONTENT, content);
		values.put(COL_TYPE, type);
		sqlite_db.insert(TABLE_CACHE, null, values);
	}

	public void insertItemWithCheck(int type, int id_cache, String content){
		if(checkIfInTable(type, id_cache)){
			removeItem(type,id_cache);
		}
		insertItem(type, id_cache, content);
	}

	/**
	 * Returns how many rows were deleted, or 0 when none matched. The numbers are quoted, yet they
	 * still match the INTEGER columns because SQLite applies the column's numeric affinity to the
	 * text literal.
	 */
	public int removeItem(int type, int id_cache){
		return sqlite_db.delete(TABLE_CACHE, COL_TYPE + " = '" + type + "' AND " + COL_ID_CACHE + " = '" + id_cache+"'", null);
	}

	public boolean checkIfInTable(int type, int id_cache){
		Cursor mCursor = null;
		String sql = "SELECT * FROM "+TABLE_CACHE+" WHERE "+COL_TYPE+" = '"+ type + "' AND "+COL_ID_CACHE+" = '"+ id_cache +"';";
		try{
			mCursor = sqlite_db.rawQuery(sql, null);
		}catch(Exception ex){
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}

		if(mCursor.getCount()>0) {
			mCursor.close();
			return true;
		} else {
			mCursor.close();
			return false;
		}
	}

	/**
	 * Finds the content column by name rather than by NUM_COL_CONTENT. A failed query leaves
	 * mCursor null and a missing pair gives no first row; in both cases the method returns null.
	 */
	public String getContent(int type, int id_cache){
		String json = null;
		Cursor mCursor = null;
		String sql = "SELECT * FROM "+TABLE_CACHE+" WHERE "+COL_TYPE+" = '"+ type + "' AND "+COL_ID_CACHE+" = '"+ id_cache +"';";
		try{
			mCursor = sqlite_db.rawQuery(sql, null);
		}catch(Exception ex){
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}

		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				json = mCursor.getString(mCursor.getColumnIndex(COL_CONTENT));
			}
			mCursor.close();
		}
		return json;
	}

	public void clearTable(){
		sqlite_db.delete(TABLE_CACHE, null, null);
	}
}
