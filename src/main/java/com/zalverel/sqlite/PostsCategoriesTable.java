/*
 * Keeps the link rows between posts and category slugs, and answers category-based queries against
 * the posts table. Callers run open first, which stores the shared database handle that every
 * method uses, and close when done. Writes go through insertItem, which checks for an existing
 * pair before inserting. Reads build SQL that joins this table to PostsTable.TABLE_POSTS on the
 * post id, filter by slug when one is given, and pass the cursor to a PostsTable converter or to
 * the local cursorToObjets. Errors are logged to Crashlytics and swallowed, so most readers return
 * null rather than throw.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalverel.object.Post;
import com.zalverel.object.PostCategory;
import com.zalverel.object.PostListItem;

import java.util.ArrayList;
import java.util.List;

public class PostsCategoriesTable {
	
	public static final String TABLE_POSTS_CATEGORIES = "TB_Post_Category";
	public static final String TABLE_CATEGORY = "TB_Category";
	
	//Database field
	public static final String COL_ID = "_id";
	public static final String COL_CATEGORY_SLUG = "category_slug";
	public static final String COL_POST_ID = "post_id";
	/**
	 * Zero-based column positions for rows read by index, in the order _id, category_slug,
	 * post_id.
	 */
	public static final int NUM_ID = 0;
	public static final int NUM_CATEGORY_SLUG = 1;
	public static final int NUM_POST_ID = 2;
	
	/**
	 * Set only by open; every query method dereferences it, so no other method can be called
	 * before open.
	 */
	private SQLiteDatabase sqlite_db;
	private Context context;
	
	public PostsCategoriesTable(Context context){
		this.context = context;
		
	}

	public void open(){
		// getInstance is called with the stored context before the static openDatabase. The handle
		// it returns is shared by all the query methods below.
		ZalverelDB.getInstance(context);
		sqlite_db = ZalverelDB.openDatabase();
	}
	
	public void close(){
		ZalverelDB.getInstance(context);
		// Closing goes through ZalverelDB rather than through sqlite_db itself, and the field
		// keeps its old reference.
		ZalverelDB.closeDatabase();
	}
	
	public void insertItem(String category, int post_id){
		// Skips the insert when the same slug and post id pair already exists, so saving a post
		// repeatedly leaves one link row per category.
		if(!checkIfInTable(category, post_id)) {
			ContentValues values = new ContentValues();
		    values.put(COL_CATEGORY_SLUG, category);
		    values.put(COL_POST_ID, post_id);
		    
		    try {
		    	sqlite_db.insert(TABLE_POSTS_CATEGORIES, null, values); 
		    	Log.i("PostCategory", category);
		    } catch(Exception e) {
		    	// Insert errors are logged to Crashlytics and not rethrown, so the caller gets no
		    	// signal.
		    	Crashlytics.logException(e);
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Returns true when at least one row links the slug to the post. post_id is an int, so it goes
	 * into the SQL as plain digits, while the slug is bound as a parameter. String.valueOf turns a
	 * null slug into the text "null", which matches only a row whose slug is that word.
	 */
	public boolean checkIfInTable(String category, int post_id){
		//WHERE post_id = 18 AND category_slug = 'linux'
		String sql = "SELECT * FROM " + TABLE_POSTS_CATEGORIES + " WHERE " + COL_POST_ID + " = " + post_id + " AND " + COL_CATEGORY_SLUG + " = ?;";
		
		Cursor mCursor = null;
	
	    try {
	      mCursor = sqlite_db.rawQuery(sql, new String[] {String.valueOf(category)}); 
	    } catch(Exception e) {
	    	Crashlytics.logException(e);
	    	e.printStackTrace();
	    }
	    
	    // A failed query leaves mCursor null, and the method falls through to false, the same
	    // answer as no match.
	    if (mCursor != null) {
			try {
				if ( mCursor.getCount() > 0) {
					mCursor.close();
					return true;
				} else {
					mCursor.close();
				}
			} catch(Exception e) {
				Crashlytics.logException(e);
	    		e.printStackTrace();
			}
	    }
	    return false;

	}
	
	/**
	 * Returns every link row for the post as PostCategory objects, or null when there are none or
	 * the query fails.
	 */
	public List<PostCategory> getForPostId(int post_id) {
		String sql = "SELECT * FROM " + TABLE_POSTS_CATEGORIES + " WHERE " + COL_POST_ID + " = " + post_id + ";";
		
		Cursor mCursor = null;
		List<PostCategory> list_categories = null;
		
         try {
		 mCursor = sqlite_db.rawQuery(sql, null);
		 
		 list_categories = cursorToObjets(mCursor);
         } catch(Exception e) {
			 Crashlytics.logException(e);
	    	 e.printStackTrace();
         } finally {
		    // cursorToObjets already closes the cursor; this close covers the path where the query
		    // or the conversion threw first.
		    if (mCursor != null) mCursor.close();
         }

         return list_categories;
	}
	
	/**
	 * Returns up to 15 posts ordered by posts.id ascending. With a slug it joins to the links and
	 * filters on it; with a null or empty slug it reads all posts. page_no is used as the row
	 * OFFSET itself, so page 0 starts at the first post and page 30 at the 31st. A null page_no
	 * counts as 0. The result is null when nothing matches or the query fails.
	 */
	public List<Post> getPostsForCategorySlug(String category_slug, Integer page_no) {
		PostsTable posts_table = new PostsTable(context);

		String sql;
		String[] args = null;

		int page = (page_no != null) ? page_no : 0;

		if(category_slug!= null && !category_slug.isEmpty()) {
			// DISTINCT over the post columns turns a post that the join returns more than once
			// into a single row.
			sql = "SELECT DISTINCT " + PostsTable.TABLE_POSTS + ".*";
			sql += " FROM " + TABLE_POSTS_CATEGORIES + " INNER JOIN " + PostsTable.TABLE_POSTS + " ON ";
			sql += PostsTable.TABLE_POSTS + "." + PostsTable.COL_ID_POST + " = " + TABLE_POSTS_CATEGORIES + "." + COL_POST_ID;
			sql += " WHERE " + TABLE_POSTS_CATEGORIES + "." + COL_CATEGORY_SLUG + " = ?";
			sql += " ORDER BY " + PostsTable.TABLE_POSTS + "." + PostsTable.COL_ID  + " ASC LIMIT 15 OFFSET " + page;
			// args stays null in the unfiltered branch because that SQL has no placeholder.
			args = new String[] {category_slug};
		} else {
			sql = "SELECT DISTINCT * FROM " + PostsTable.TABLE_POSTS + " ORDER BY " +
						PostsTable.COL_ID  + " ASC LIMIT 15 OFFSET " + page;

		}
		
		Cursor mCursor = null;
		List<Post> list_posts = null;
		
         try {
		    mCursor = sqlite_db.rawQuery(sql, args);
		 
		    list_posts = posts_table.cursorToObjets(mCursor, context);
         } catch(Exception e) {
			 Crashlytics.logException(e);
	    	 e.printStackTrace();
         } finally {
		    if (mCursor != null) mCursor.close();
         }
	
         return list_posts;
	}

	/**
	 * Counts the posts stored in the page of up to 15 that starts page rows in. Returns 0 on any
	 * failure.
	 */
	public long getNoPostsForCategorySlug(String category_slug, Integer page_no) {

		String sql;
		SQLiteStatement stmt = null;

		try {
			int page = (page_no != null) ? page_no : 0;

			if (category_slug != null && !category_slug.isEmpty()) {
				// Counts the distinct post ids inside the same LIMIT 15 OFFSET window that
				// getPostsForCategorySlug reads, so the result is never above 15. For example,
				// with 20 matching posts and page 10, the window holds rows 11 to 20 and the count
				// is 10.
				sql = "SELECT COUNT(*) FROM (SELECT DISTINCT id_post FROM " + TABLE_POSTS_CATEGORIES + " INNER JOIN " + PostsTable.TABLE_POSTS + " ON ";
				sql += PostsTable.TABLE_POSTS + "." + PostsTable.COL_ID_POST + " = " + TABLE_POSTS_CATEGORIES + "." + COL_POST_ID;
				sql += " WHERE " + TABLE_POSTS_CATEGORIES + "." + COL_CATEGORY_SLUG + " = ?";
				sql += " ORDER BY id ASC LIMIT 15 OFFSET " + page + ")";
			} else {
				sql = "SELECT COUNT(*) FROM (SELECT DISTINCT id_post FROM " + PostsTable.TABLE_POSTS + " ORDER BY ";
				sql += "id ASC LIMIT 15 OFFSET " + page + ")";
			}
			stmt = sqlite_db.compileStatement(sql);
			// The slug is bound only in the filtered branch, since the unfiltered SQL has no
			// placeholder to bind.
			if (category_slug != null && !category_slug.isEmpty()) {
				stmt.bindString(1, category_slug);
			}
			long numberOfEntries = stmt.simpleQueryForLong();
			return numberOfEntries;
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} finally {
			// Closing in finally releases the statement on both the return path and the error
			// path.
			if (stmt != null) stmt.close();
		}

		return 0;
	}

	/**
	 * Returns only post ids. Filtered by slug they come in ascending posts.id order, but with no
	 * slug in descending order, so the two branches list posts in opposite directions. Returns
	 * null when empty or on failure.
	 */
	public List<Integer> getPostIdsForCategorySlug(String category_slug) {
		PostsTable posts_table = new PostsTable(context);

		String sql;
		String[] args = null;

		if(category_slug!= null && !category_slug.isEmpty()) {
			sql = "SELECT DISTINCT " + PostsTable.TABLE_POSTS + "." + PostsTable.COL_ID_POST;
			sql += " FROM " + TABLE_POSTS_CATEGORIES + " INNER JOIN " + PostsTable.TABLE_POSTS + " ON ";
			sql += PostsTable.TABLE_POSTS + "." + PostsTable.COL_ID_POST + " = " + TABLE_POSTS_CATEGORIES + "." + COL_POST_ID;
			sql += " WHERE " + TABLE_POSTS_CATEGORIES + "." + COL_CATEGORY_SLUG + " = ?";
			sql += " ORDER BY " + PostsTable.TABLE_POSTS + "." + PostsTable.COL_ID  + " ASC";
			args = new String[] {category_slug};
		} else {
			sql = "SELECT DISTINCT " + PostsTable.COL_ID_POST + " FROM " + PostsTable.TABLE_POSTS + " ORDER BY " +
					PostsTable.COL_ID  + " DESC";

		}

		Cursor mCursor = null;
		List<Integer> post_ids = null;

		try {
			mCursor = sqlite_db.rawQuery(sql, args);

			post_ids = posts_table.cursorToInts(mCursor);
		} catch(Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} finally {
			if (mCursor != null) mCursor.close();
		}

		return post_ids;
	}
	
	/**
	 * Reads the ten list columns that createPostListItem consumes, with sticky posts first and
	 * then the newest date first. The date text sorts correctly because PostsTable stores it as
	 * yyyy-MM-dd HH:mm:ss.
	 */
	public List<PostListItem> getPostsForFragmentCategorySlug(String category_slug) {
		PostsTable posts_table = new PostsTable(context);

		String sql;
		String[] args = null;

		if(category_slug!= null && !category_slug.isEmpty()) {
			// Both branches select the same columns in the same order as getFavoritePosts in
			// PostsTable, since all three feed the same converter.
			sql = "SELECT DISTINCT " + PostsTable.COL_ID_POST + ", " + PostsTable.COL_TITLE + ", " + PostsTable.COL_COMMENTS_COUNT + 
			 ",  " + PostsTable.COL_CUSTOM1 + ", " + PostsTable.COL_EXCERPT + ", " + PostsTable.COL_DATE + ", " 
			+ PostsTable.COL_IMAGES + ", " + PostsTable.COL_IMAGES_WIDTH + ", " + PostsTable.COL_IMAGES_HEIGHT + ", "
			+ PostsTable.COL_STICKY;
			sql += " FROM " + TABLE_POSTS_CATEGORIES + " INNER JOIN " + PostsTable.TABLE_POSTS + " ON ";
			sql += PostsTable.TABLE_POSTS + "." + PostsTable.COL_ID_POST + " = " + TABLE_POSTS_CATEGORIES + "." + COL_POST_ID;
			sql += " WHERE " + TABLE_POSTS_CATEGORIES + "." + COL_CATEGORY_SLUG + " = ?";
			sql += " ORDER BY " + PostsTable.COL_STICKY + " DESC, " + PostsTable.TABLE_POSTS + "." + PostsTable.COL_DATE + " DESC";
			args = new String[] {category_slug};
		} else {
			sql = "SELECT DISTINCT " + PostsTable.COL_ID_POST + ", " + PostsTable.COL_TITLE + ", " + PostsTable.COL_COMMENTS_COUNT + 
					 ",  " + PostsTable.COL_CUSTOM1 + ", " + PostsTable.COL_EXCERPT + ", " + PostsTable.COL_DATE + ", " 
					+ PostsTable.COL_IMAGES + ", " + PostsTable.COL_IMAGES_WIDTH + ", " + PostsTable.COL_IMAGES_HEIGHT + ", "
					+ PostsTable.COL_STICKY + " FROM " + PostsTable.TABLE_POSTS +
					" ORDER BY " + PostsTable.COL_STICKY + " DESC, " +
					PostsTable.COL_DATE + " DESC";
		}
		
		Cursor mCursor = null;
		List<PostListItem> list_posts = null;
		
         try {
		    mCursor = sqlite_db.rawQuery(sql, args);
		 
		    list_posts = posts_table.createPostListItem(mCursor);
         } catch(Exception e) {
			 Crashlytics.logException(e);
	    	 e.printStackTrace();
         } finally {
		    if (mCursor != null) mCursor.close();
         }
	
         return list_posts;
	}
	
	/**
	 * Returns null, not an empty list, when the cursor has no rows, and closes the cursor in both
	 * cases.
	 */
	private List<PostCategory> cursorToObjets(Cursor c) {
    	//No element selected
		List<PostCategory> list_categories = null;
        if (c.getCount() == 0) {
        	c.close();
        	
        } else {
        	//Move to first element on cursor
        	c.moveToFirst();
        	
        	//Create an empty List
        	list_categories = new ArrayList<PostCategory>();
        	
        	
        	
        	while(!c.isAfterLast()) {
        		// PostCategory is built from the cursor's current row, so moveToNext must follow
        		// each construction.
        		PostCategory category = new PostCategory(c);
        		list_categories.add(category);
			
        		c.moveToNext();
        	}
			
        	//Close cursor
        	c.close();
        }

        //Return List
        return list_categories;
	}
	
	/**
	 * Deletes every link row and leaves the posts table untouched.
	 */
	public void clearTable() {
		sqlite_db.delete(TABLE_POSTS_CATEGORIES, null, null);
	}

}
