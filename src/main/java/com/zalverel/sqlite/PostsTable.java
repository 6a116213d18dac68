/*
 * Stores posts in a local SQLite table and turns query cursors back into Post objects,
 * PostListItem objects or id lists. open must be called first: it fetches the shared database
 * handle and reads the list_format preference, which decides which image size insertPost records.
 * Writing a post with a category also writes the post-to-category link through
 * PostsCategoriesTable. The cursor converters are shared with PostsCategoriesTable, which runs
 * joined queries and passes its cursors here; each converter closes the cursor and returns null
 * for an empty result.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostsTable {

	public static final String TABLE_POSTS = "TB_post";

	// Database field
	public static final String COL_ID = "id";
	public static final String COL_ID_POST = "id_post";
	public static final String COL_TITLE = "title";
	public static final String COL_CONTENT = "content";
	public static final String COL_AUTHOR = "author";
	public static final String COL_PERMALINK = "permalink";
	public static final String COL_DATE = "date";
	public static final String COL_IMAGES = "images";
	public static final String COL_IMAGES_WIDTH = "imagesWidth";
	public static final String COL_IMAGES_HEIGHT = "imagesHeight";
	public static final String COL_STICKY = "sticky";
	public static final String COL_VIDEOS = "videos";
	public static final String COL_CATEGORIES = "categories";
	public static final String COL_POST_DESCRIPTION = "post_description";
	public static final String COL_COMMENTS_COUNT = "comments_count";
	public static final String COL_LAZY = "lazy";
	public static final String COL_CUSTOM1 = "custom1";
	public static final String COL_EXCERPT = "excerpt";

	/**
	 * Zero-based column positions for a full row. post_description is 12 and categories is 13, the
	 * reverse of the field order above.
	 */
	public static final int NUM_COL_ID = 0;
	public static final int NUM_COL_ID_POST = 1;
	public static final int NUM_COL_TITLE = 2;
	public static final int NUM_COL_CONTENT = 3;
	public static final int NUM_COL_AUTHOR = 4;
	public static final int NUM_COL_PERMALINK = 5;
	public static final int NUM_COL_DATE = 6;
	public static final int NUM_COL_IMAGES = 7;
	public static final int NUM_COL_IMAGES_WIDTH = 8;
	public static final int NUM_COL_IMAGES_HEIGHT = 9;
	public static final int NUM_COL_STICKY = 10;
	public static final int NUM_COL_VIDEOS = 11;
	public static final int NUM_COL_CATEGORIES = 13;
	public static final int NUM_COL_POST_DESCRIPTION = 12;
	public static final int NUM_COL_COMMENTS_COUNT = 14;
	public static final int NUM_COL_LAZY = 15;
	public static final int NUM_COL_CUSTOM1 = 16;
	public static final int NUM_COL_EXCERPT = 17;


	/**
	 * Set by open from the list_format preference, and false until open runs.
	 */
	private boolean showExtended = false;

	private SQLiteDatabase sqlite_db;
	private Context context;

	private ZalverelDB zalverelDB;

	public PostsTable(Context context) {
		this.context = context;

	}

	public void open() {
		ZalverelDB.getInstance(context);
		sqlite_db = ZalverelDB.openDatabase();

		SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", 0);
		String listFormat = preferences.getString("list_format", "extended");
		// Any stored value other than "extended" selects the compact format, and a missing
		// preference counts as extended.
		showExtended = listFormat.equals("extended");
	}

	public void close() {
		ZalverelDB.getInstance(context);
		ZalverelDB.closeDatabase();
	}

	/**
	 * Exposes the handle obtained by open, which is null before open is called.
	 */
	public SQLiteDatabase getDB() {
		return sqlite_db;
	}

	/**
	 * Builds one posts row from the Post. Videos and categories are stored as empty strings. The
	 * image columns are set only when a first image with a usable size exists; otherwise they are
	 * left out of the insert.
	 */
	public void insertPost(Post post, String category) {
		ContentValues values = new ContentValues();
		values.put(COL_ID_POST, post.getId());
		values.put(COL_TITLE, post.getTitle());
		values.put(COL_CONTENT, post.getContent());
		values.put(COL_AUTHOR, post.getAuthor().toString());
		values.put(COL_PERMALINK, post.getURL());
		values.put(COL_VIDEOS, "");
		values.put(COL_CATEGORIES, "");
		values.put(COL_COMMENTS_COUNT, post.getComments_count());
		values.put(COL_CUSTOM1, post.getCustom1());
		values.put(COL_EXCERPT, post.getExcerpt());
		values.put(COL_STICKY, post.sticky);

		List<Image> images = post.getList_images();
		if(images != null && !images.isEmpty()) {
			Image image = images.get(0);
			if(image != null) {
				Image.ImageStructure img;
				// The extended list uses the medium-large image and the compact list the medium
				// one. If that size is missing, the largest thumbnail is used instead.
				if(showExtended) {
					img = image.getMediumLarge();
				} else {
					img = image.getMedium();
				}
				if(img == null) {
					img = image.getLargestThumb();
				}

				if (img != null) {
					values.put(COL_IMAGES, img.url);
					values.put(COL_IMAGES_HEIGHT, img.height);
					values.put(COL_IMAGES_WIDTH, img.width);
				}
			}
		}

		String str_date = "";
		Date date = post.getDate();
		// The fixed-width pattern makes text order equal time order, which the ORDER BY date DESC
		// queries rely on. A null date is stored as an empty string.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (date != null) {
			str_date = df.format(date);
		}
		values.put(COL_DATE, str_date);

		// The link row is written before the post row, through a separate helper that opens and
		// closes the shared database around its own insert.
		if (category != null) {
			PostsCategoriesTable posts_categories_table = new PostsCategoriesTable(context);
			posts_categories_table.open();
			posts_categories_table.insertItem(category, post.getId());
			posts_categories_table.close();
		}

		try {
			sqlite_db.insert(TABLE_POSTS, null, values);
		} catch (Exception e) {
			// Insert errors are logged to Crashlytics and not rethrown.
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces an existing row for the same post id by deleting it and inserting again. Link rows
	 * are not removed here, and insertItem skips pairs that already exist.
	 */
	public void insertItemWithCheck(Post post, String category) {
		if(checkIfInTable(post)) {
			removeItem(post.getId());
		}
		insertPost(post, category);
	}

	/**
	 * Returns the number of deleted rows, or 0 when the delete throws.
	 */
	public int removeItem(int id_post) {
		int num_rows = 0;
		try {
			num_rows = sqlite_db.delete(TABLE_POSTS, COL_ID_POST + " = " + id_post, null);

		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return num_rows;
	}

	/**
	 * Builds one PostListItem from each cursor row. When there are no rows, it closes the cursor
	 * and returns null, not an empty list.
	 */
	public List<PostListItem> createPostListItem(Cursor c) {
		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		c.moveToFirst();

		List<PostListItem> list_posts = new ArrayList<>();

		PostListItem post;
		while (!c.isAfterLast()) {
			post = new PostListItem(c);
			list_posts.add(post);

			c.moveToNext();
		}

		c.close();

		return list_posts;
	}

	public List<Integer> cursorToInts(Cursor c) {
		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		c.moveToFirst();

		List<Integer> post_ids = new ArrayList<>();

		while (!c.isAfterLast()) {
			// Reads column 0, so the query must select the post id first.
			post_ids.add(c.getInt(0));
			c.moveToNext();
		}

		c.close();

		return post_ids;
	}

	/**
	 * Same walk as createPostListItem, but builds full Post objects, which also receive the
	 * context.
	 */
	public List<Post> cursorToObjets(Cursor c, Context context) {
		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		c.moveToFirst();

		List<Post> list_posts = new ArrayList<Post>();

		Post post;
		while (!c.isAfterLast()) {
			post = new Post(c, context);
			list_posts.add(post);

			c.moveToNext();
		}

		c.close();

		return list_posts;
	}

	public List<PostListItem> getFavoritePosts(List<Integer> post_ids) {
		// List.toString gives "[3, 7]", and stripping the brackets leaves "3, 7" for the IN
		// clause. The ids are Integers, so only digits and separators reach the SQL.
		String list_ids = post_ids.toString();
		list_ids = list_ids.substring(1, list_ids.length() - 1);
		// GROUP BY id_post keeps one row per post when the table holds several rows with the same
		// id.
		String sql = "SELECT " + COL_ID_POST + ", " + COL_TITLE + ", " + COL_COMMENTS_COUNT + ",  "
					 + COL_CUSTOM1 + ", " + COL_EXCERPT + ", " + COL_DATE + ", "
					+ COL_IMAGES + ", " + COL_IMAGES_WIDTH + ", " + COL_IMAGES_HEIGHT + ", "
					+ COL_STICKY
					+ " FROM " + TABLE_POSTS + " WHERE " + COL_ID_POST + " IN (" + list_ids
					+ ") GROUP BY " + COL_ID_POST + " ORDER BY " + COL_DATE + " DESC;";
				
		
		Cursor mCursor = null;
		List<PostListItem> result_list_posts = null;
		
         try {
		    mCursor = sqlite_db.rawQuery(sql, null);
	         result_list_posts = createPostListItem(mCursor);
         } catch(Exception e) {
			 Crashlytics.logException(e);
	    	 e.printStackTrace();
         } finally {
            if (mCursor != null) mCursor.close();
         }
         
         return result_list_posts;
	}
	
	/**
	 * Returns the row for the id as a Post, or null if the query or the Post constructor throws.
	 */
	public Post getPostsById(int post_id) {
		Post current_post = null;
		String sql = "SELECT * FROM " + TABLE_POSTS + " WHERE " + COL_ID_POST
				+ " = " + post_id + ";";

        try {
		Cursor mCursor = sqlite_db.rawQuery(sql, null);

		// move to first element
		mCursor.moveToFirst();

		current_post = new Post(mCursor, context);
			mCursor.close();
        } catch(Exception e) {
			Crashlytics.logException(e);
	    	e.printStackTrace();
	    	current_post = null;
        }
		return current_post;
	}

	/**
	 * Deletes all posts; link rows in PostsCategoriesTable stay.
	 */
	public void clearTable() {
		sqlite_db.delete(TABLE_POSTS, null, null);
	}

	public void updateImageSize(int postId, int width, int height) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_IMAGES_HEIGHT, height);
		contentValues.put(COL_IMAGES_WIDTH, width);
		// Changes only the stored image size on rows matching the post id, which is bound as a
		// parameter.
		sqlite_db.update(TABLE_POSTS, contentValues, COL_ID_POST+"=?",
				new String[] {Integer.toString(postId)});
	}

	/**
	 * True when any row has the post's id. A failed query is logged, and the method then reports
	 * false.
	 */
	public boolean checkIfInTable(Post post) {
		String sql = "SELECT * FROM " + TABLE_POSTS + " WHERE " + COL_ID_POST + " = " + post.getId() + ";";

		Cursor mCursor = null;

		try {
			mCursor = sqlite_db.rawQuery(sql, null);
		} catch(Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.close();
			return true;
		} else {
			try {
				mCursor.close();
			} catch(Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
		return false;
	}
}
