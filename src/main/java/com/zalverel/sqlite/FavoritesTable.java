/*
 * Keeps favorite post ids in TB_Favorite, with each row holding one id_post beside an
 * auto-increment id. After open(), insertFav and removeFav add and delete ids, getAllFav reads
 * them back as a list, and checkIfFavoriteInTable tests a single id. Each open() must be balanced
 * by a close(), because the connection is shared through ZalverelDB's open counter.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FavoritesTable {
    private ZalverelDB FavoritesDB ;
    private SQLiteDatabase sqlite_fav;
    private Context context;

    public static final String TABLE_FAVORITES = "TB_Favorite";
    public static final String COL_ID_FAV = "id";
    public static final int NUM_COL_ID_FAV = 0;

    public static final String COL_ID_POST = "id_post";
    /**
     * cursorToObjets reads each favorite by this position, which is the id_post column and not the
     * row id.
     */
    public static final int NUM_COL_ID_POST = 1;

    public FavoritesTable(Context context) {
        this.context = context;
    }

    public void open(){
        //on ouvre la table en lecture/ecriture
        ZalverelDB.getInstance(context);
        sqlite_fav = ZalverelDB.openDatabase();
    }

    public void close(){
        //on ferme l'acces a la BDD
        ZalverelDB.getInstance(context);
        ZalverelDB.closeDatabase();
    }

    public SQLiteDatabase getDB(){
        return sqlite_fav;
    }


    /**
     * Returns the new row id, or -1 when the insert fails. Nothing prevents duplicates, so adding
     * the same post twice stores two rows.
     */
    public long insertFav(int post_id){
        ContentValues values = new ContentValues();
        values.put(COL_ID_POST, post_id);
        return sqlite_fav.insert(TABLE_FAVORITES, null, values);
    }

    public int removeFav(int post_id){
        // Deletes every row with this post id, so duplicates left by insertFav are all removed at
        // once; returns the number of rows removed.
        return sqlite_fav.delete(TABLE_FAVORITES, COL_ID_POST + " = " + post_id, null);
    }

    public List<Integer> getAllFav(){
        String sql = "SELECT * FROM "+TABLE_FAVORITES+";";
        Cursor c = sqlite_fav.rawQuery(sql, null);
        return cursorToObjets(c);
    }

    /**
     * Returns null for an empty table, and that cursor is closed.
     */
    private List<Integer> cursorToObjets(Cursor c){
        List<Integer> favorites;
        if(c.getCount() == 0){
            favorites = null;
            c.close();
        } else{
            //Si oui, on se place sur le premier élément
            c.moveToFirst();
            favorites = new ArrayList<Integer>();
            //Tant qu'on n'est pas sorti du curseur
            while(!c.isAfterLast()){
                // The list can repeat a post id that was inserted more than once.
                favorites.add(c.getInt(NUM_COL_ID_POST));
                c.moveToNext();
            }
            c.close();
        }
        return favorites;
    }

    public boolean checkIfFavoriteInTable(Integer id_post){
        Cursor mCursor = null;
        String sql = "SELECT * FROM "+TABLE_FAVORITES+" WHERE "+COL_ID_POST+" = "+ id_post.toString() +";";
        try{
            mCursor = sqlite_fav.rawQuery(sql, null);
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

    public void clearTable(){
        sqlite_fav.delete(TABLE_FAVORITES, null, null);
    }
}
