/*
 * Caches Page records in TB_Page and rebuilds Page objects from its rows. After open(), insertItem
 * writes one row per call, getByType and getAll return lists through cursorToObjets, and getById
 * returns a single Page. checkIfHasData counts the rows of one list type. close() must be paired
 * with open(), because the connection is shared through ZalverelDB's open counter.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalverel.object.Page;

import java.util.ArrayList;
import java.util.List;

public class PagesTable {
	private SQLiteDatabase sqlite_db;
	private Context context;

	public static final String TABLE_PAGES = "TB_Page";
	public static final String COL_ID = "id";
	/**
	 * Positions follow the create statement: id 0, id_page 1, link 2, ml_link 3, title 4,
	 * ml_image_url 5, children 6, list_type 7.
	 */
	public static final int NUM_COL_ID = 0;

	public static final String COL_ID_PAGE = "id_page";
	public static final int NUM_COL_ID_PAGE = 1;

	public static final String COL_LINK = "link";
	public static final int NUM_COL_LINK = 2;

	public static final String COL_ML_LINK = "ml_link";
	public static final int NUM_COL_ML_LINK = 3;

	public static final String COL_TITLE = "title";
	public static final int NUM_COL_TITLE = 4;

	public static final String COL_ML_IMAGE_URL = "ml_image_url";
	public static final int NUM_COL_ML_IMAGE_URL = 5;

	public static final String COL_CHILDREN = "children";
	public static final int NUM_COL_CHILDREN = 6;

	public static final String COL_LIST_TYPE = "list_type";
	public static final int NUM_COL_LIST_TYPE = 7;

	public PagesTable(Context context) {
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

	/**
	 * Inserts without checking id_page, unlike CategoriesTable.insertItem, so storing the same
	 * page again adds a second row.
	 */
	public void insertItem(Page page){
		ContentValues values = new ContentValues();
		values.put(COL_ID_PAGE, page.getId());
		values.put(COL_LINK, page.getLink());
		values.put(COL_ML_LINK, page.getMl_link());
		values.put(COL_TITLE, page.getTitle());
		values.put(COL_ML_IMAGE_URL, page.getMl_image_url());
		values.put(COL_LIST_TYPE, page.getList_type());
		values.put(COL_CHILDREN, page.getChildren_json());
		sqlite_db.insert(TABLE_PAGES, null, values);
	}

	public List<Page> getByType(String type){
		// String.valueOf turns a null type into the text null, which sqlEscapeString then quotes
		// as 'null'.
		String sql = "SELECT * FROM "+TABLE_PAGES+ " WHERE "+COL_LIST_TYPE+" = "+ DatabaseUtils.sqlEscapeString(String.valueOf(type)) + ";";
		Cursor c = sqlite_db.rawQuery(sql, null);
		return cursorToObjets(c);
	}

	public List<Page> getAll(){
		String sql = "SELECT * FROM "+TABLE_PAGES+";";
		Cursor c = sqlite_db.rawQuery(sql, null);
		return cursorToObjets(c);
	}

	public Page getById(int id){
		Page res = null;
		String sql = "SELECT * FROM "+TABLE_PAGES+ " WHERE "+COL_ID_PAGE+" = '"+ id + "';";
		Cursor c = sqlite_db.rawQuery(sql, null);
		if (c != null) {
			// No matching id returns null; with duplicate rows, the first row the cursor yields is
			// used.
			if(c.getCount() == 0){
				c.close();
				return res;
			}
			c.moveToFirst();
			res = new Page(c);
			c.close();
		}
		return res;
	}

	private List<Page> cursorToObjets(Cursor c){
		List<Page> pages;
		// An empty cursor is closed and null is returned instead of an empty list, so callers of
		// getByType and getAll must test for null.
		if(c.getCount() == 0){
			pages = null;
			c.close();
		} else{
			c.moveToFirst();
			pages = new ArrayList<Page>();
			while(!c.isAfterLast()){
				Page page = new Page(c);
				pages.add(page);
				c.moveToNext();
			}
			c.close();
		}
		return pages;
	}

	public int checkIfHasData(String listType){
		String sql = "SELECT COUNT(*) FROM "+TABLE_PAGES+" WHERE "+COL_LIST_TYPE+" = "+ DatabaseUtils.sqlEscapeString(String.valueOf(listType)) +";";
		Cursor dataCount = sqlite_db.rawQuery( sql, null );
		// COUNT(*) always returns one row, so getInt(0) is defined and is 0 when no page has this
		// list type.
		dataCount.moveToFirst();
		int count = dataCount.getInt(0);
		dataCount.close();
		return count;
	}

	public void clearTable(){
		sqlite_db.delete(TABLE_PAGES, null, null);
	}
}
