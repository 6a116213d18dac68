/*
 * Defines the SQLite schema for the app's local tables and hands out one shared writable
 * connection. getInstance creates a single helper on the application context. openDatabase and
 * closeDatabase count users, so the connection opens for the first caller and closes when the last
 * one leaves. Every DDL statement runs through safeExec, which logs failures and carries on. A
 * version bump drops the seven tables (TB_Url only when coming from above version 4) and recreates
 * them, discarding stored rows.
 */
package com.zalverel.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.concurrent.atomic.AtomicInteger;

public class ZalverelDB extends SQLiteOpenHelper{

	private static final String DB_NAME = "zalverel.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * and recreates the tables.
	 */
	private static final int DB_VERSION = 13;

	private static final String CREATE_TABLE_FAVORITES =
			"CREATE TABLE TB_Favorite (" +
			    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			    "id_post INTEGER NOT NULL" +
			");";

	private static final String CREATE_TABLE_POSTS =
			"CREATE TABLE TB_post (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"id_post INTEGER, " +
				"title TEXT NOT NULL, " +
				"content TEXT NOT NULL, " +
				"author TEXT, " +
				"permalink TEXT, " +
				"date TEXT, " +
				"images TEXT, " +
				"imagesWidth INTEGER, " +
				"imagesHeight INTEGER, " +
				"sticky INTEGER, " +
				"videos TEXT, " +
				"post_description TEXT, " +
				"categories TEXT, " +
				"comments_count INTEGER, " +
				"lazy TEXT, " +
				"custom1 TEXT, " +
				"excerpt TEXT " +
			");";

	private static final String CREATE_TABLE_CATEGORIES =
			"CREATE TABLE TB_Category (" +
			    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			    "id_category INTEGER, " +
			    "name TEXT NOT NULL, " +
			    "slug TEXT, " +
			    "image_url TEXT, " +
				"list_type TEXT" +
			");";

	private static final String CREATE_TABLE_PAGES =
			"CREATE TABLE TB_Page (" +
			    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			    "id_page INTEGER, " +
			    "link TEXT, " +
			    "ml_link TEXT, " +
			    "title TEXT NOT NULL, " +
			    "ml_image_url TEXT," +
				"children TEXT," +
				"list_type TEXT" +
			"); ";

	private static final String CREATE_TABLE_CACHE =
			"CREATE TABLE TB_Cache (" +
			    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			    "id_cache INTEGER, " +
			    "content TEXT, " +
			    "type INTEGER " +
			");";

	private static final String CREATE_TABLE_URLS =
			"CREATE TABLE TB_Url (" +
					"url TEXT PRIMARY KEY, " +
					"title TEXT" +
					");";

	private static final String CREATE_TABLE_POST_CATEGORIES =
			"CREATE TABLE TB_Post_Category (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"category_slug TEXT, " +
					"post_id INTEGER" +
			"); ";

	/**
	 * Shared by every table class: sInstance must exist before openDatabase runs, and mOpenCounter
	 * counts opens that have no matching close yet.
	 */
	private static ZalverelDB sInstance;
	private static SQLiteDatabase mDatabase;
	private static AtomicInteger mOpenCounter = new AtomicInteger();

	private ZalverelDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized ZalverelDB getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ZalverelDB(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized static SQLiteDatabase openDatabase() {
		// Example: two tables open, the counter goes to 1 then 2, and both get the same mDatabase;
		// the first close drops it to 1 and the connection stays open, and the second drops it to
		// 0 and closes it.
		if (mOpenCounter.incrementAndGet() == 1) {
			mDatabase = sInstance.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized static void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			mDatabase.close();
		}
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		safeExec(db, CREATE_TABLE_FAVORITES);
		safeExec(db, CREATE_TABLE_POSTS);
		safeExec(db, CREATE_TABLE_CATEGORIES);
		safeExec(db, CREATE_TABLE_PAGES);
		safeExec(db, CREATE_TABLE_CACHE);
		safeExec(db, CREATE_TABLE_URLS);
		safeExec(db, CREATE_TABLE_POST_CATEGORIES);
		Log.i("SQLite", "Tables created");
	}

	public void removeTable(SQLiteDatabase db, String table_name) {
		safeExec(db, "DROP TABLE " + " IF EXISTS " + table_name + ";");
	}

	/**
	 * A failing statement is logged and skipped, so callers such as onCreate go on with the
	 * remaining statements.
	 */
	public void safeExec(SQLiteDatabase db, String sql){
		try {
			db.execSQL(sql );
		}catch(Exception ex){
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//remove tables using old structure
		removeTable(db, "TB_Favorite");
		removeTable(db, "TB_post");
		removeTable(db, "TB_Category");
		removeTable(db, "TB_Page");
		removeTable(db, "TB_Cache");
		// When oldVersion is 4 or lower, TB_Url is kept; if it already exists, its CREATE in
		// onCreate throws inside safeExec, is logged, and the remaining statements still run.
		if(oldVersion > 4)
			removeTable(db, "TB_Url");
		removeTable(db, "TB_Post_Category");
		//create new tables
		onCreate(db);
	}

	public void clearDB(){
		// The open count raised here is lowered again at the end.
		SQLiteDatabase db = openDatabase();

		// Unlike onUpgrade, this always drops TB_Url, and the tables are rebuilt on the live
		// connection without changing the stored version.
		removeTable(db, "TB_Favorite");
		removeTable(db, "TB_post");
		removeTable(db, "TB_Category");
		removeTable(db, "TB_Page");
		removeTable(db, "TB_Cache");
		removeTable(db, "TB_Url");
		removeTable(db, "TB_Post_Category");

		safeExec(db, CREATE_TABLE_FAVORITES);
		safeExec(db, CREATE_TABLE_POSTS);
		safeExec(db, CREATE_TABLE_CATEGORIES);
		safeExec(db, CREATE_TABLE_PAGES);
		safeExec(db, CREATE_TABLE_CACHE);
		safeExec(db, CREATE_TABLE_URLS);
		safeExec(db, CREATE_TABLE_POST_CATEGORIES);
		closeDatabase();
	}

}
