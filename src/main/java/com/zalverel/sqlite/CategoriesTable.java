/*
 * Caches category records in TB_Category and rebuilds Category objects from its rows. Inserts are
 * skipped when a row with the same id_category already exists, so the first stored version of a
 * category is the one kept. Lookups filter by list_type, slug or category id. Text values pass
 * through sqlLiteral before going into SQL, while the integer id is concatenated directly. List
 * queries pass their cursor to cursorToObjets, which closes it.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.zalverel.object.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Category rows read and written through the shared ZalverelDB connection; open() must come before
 * use.
 */
public class CategoriesTable {

    private SQLiteDatabase sqlite_db;
    private Context context;

    public static final String TABLE_CATEGORIES = "TB_Category";
    public static final String COL_ID = "id";
    /**
     * Positions follow the create statement order: id 0, id_category 1, name 2, slug 3, image_url
     * 4, list_type 5.
     */
    public static final int NUM_COL_ID = 0;

    public static final String COL_ID_CATEGORY = "id_category";
    public static final int NUM_COL_ID_CATEGORY = 1;

    public static final String COL_NAME = "name";
    public static final int NUM_COL_NAME = 2;

    public static final String COL_SLUG = "slug";
    public static final int NUM_COL_SLUG = 3;

    public static final String COL_IMAGE_URL = "image_url";
    public static final int NUM_COL_IMAGE_URL= 4;

    public static final String COL_LIST_TYPE = "list_type";
    public static final int NUM_COL_LIST_TYPE = 5;

    /**
     * Wraps the text in single quotes and doubles any quote inside it, so O'Neil becomes 'O''Neil'
     * and stays one literal.
     */
    private static String sqlLiteral(String s) {
        return DatabaseUtils.sqlEscapeString(s);
    }

    public CategoriesTable(Context context){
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

    public void insertItem(Category cat){
        // Only the id is compared, so a category with the same id but a new name or slug is not
        // written.
        if(!checkIfInTable(cat)){
            ContentValues values = new ContentValues();
            values.put(COL_ID_CATEGORY, cat.getId());
            values.put(COL_NAME, cat.getName());
            values.put(COL_SLUG, cat.getSlug());
            values.put(COL_IMAGE_URL, cat.getImage_url());
            values.put(COL_LIST_TYPE, cat.getList_type());
            sqlite_db.insert(TABLE_CATEGORIES, null, values);
        }
    }

    public boolean checkIfInTable(Category cat){
        Cursor mCursor = null;
        String sql = "SELECT * FROM "+TABLE_CATEGORIES+" WHERE "+COL_ID_CATEGORY+" = '"+ cat.getId() +"';";
        try{
            mCursor = sqlite_db.rawQuery(sql, null);
        }catch(Exception ex){
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        if(mCursor != null){
            try{
                boolean exists = mCursor.getCount()>0;
                mCursor.close();
                return exists;
            }catch(Exception ex){
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
        }

        // Reached when the query or the count threw; insertItem treats this as absent and goes on
        // to insert.
        return false;
    }

    /**
     * Callers get null from cursorToObjets for a list type with no rows and must test for it.
     */
    public List<Category> getWithType(String type){
        String sql = "SELECT * FROM "+TABLE_CATEGORIES
                +" WHERE "+COL_LIST_TYPE+" = "+ sqlLiteral(type)+";";
        Cursor c = sqlite_db.rawQuery(sql, null);
        return cursorToObjets(c);
    }

    public List<Category> getAll(){
        String sql = "SELECT * FROM "+TABLE_CATEGORIES+";";
        Cursor c = sqlite_db.rawQuery(sql, null);
        return cursorToObjets(c);
    }

    public Category getCategoryBySlug(String categorySlug) {
        Category cat = new Category();
        String sql = "SELECT * FROM "+TABLE_CATEGORIES+" WHERE "+
                COL_SLUG+" like "+ sqlLiteral(String.valueOf(categorySlug)) +";";
        Cursor c = sqlite_db.rawQuery(sql, null);
        if (c != null) {
            c.moveToFirst();
            cat = new Category(c);
            c.close();
        }
        return cat;
    }

    public Category getCategoryById(int categoryId) {
        String sql = "SELECT * FROM "+TABLE_CATEGORIES+" WHERE "+
                COL_ID_CATEGORY+" = '"+ categoryId +"';";
        Cursor c = sqlite_db.rawQuery(sql, null);
        c.moveToFirst();
        Category cat = new Category(c);
        c.close();
        return cat;
    }

    /**
     * Returns null, not an empty list, when there are no rows; that empty cursor is closed.
     */
    private List<Category> cursorToObjets(Cursor c){
        List<Category> categories;
        if(c.getCount() == 0){
            categories = null;
            c.close();
        } else{
            c.moveToFirst();
            categories = new ArrayList<Category>();
            // Walks the rows from first to last, building one Category per row with the
            // Category(Cursor) constructor.
            while(!c.isAfterLast()){
                Category cat = new Category(c);
                categories.add(cat);
                c.moveToNext();
            }
            c.close();
        }
        return categories;
    }

    public int checkIfHasData(String type){
        String sql = "SELECT COUNT(*) FROM "+ TABLE_CATEGORIES
                +" WHERE "+COL_LIST_TYPE+" = "+ sqlLiteral(type)+";";
        Cursor dataCount = sqlite_db.rawQuery( sql, null );
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds and getInt(0) is 0 when
        // no row has this list type.
        dataCount.moveToFirst();
        int count = dataCount.getInt(0);
        dataCount.close();
        return count;
    }


    public void clearTable(){
        // A null where clause deletes every row but keeps the table.
        sqlite_db.delete(TABLE_CATEGORIES, null, null);
    }
}
