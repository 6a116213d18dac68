/*
 * Reads the stored posts of one category slug on a background thread and puts them into the shared
 * list on the UI thread. onPreExecute hides an empty list and removes the RecyclerView's scroll
 * listeners; doInBackground only queries PostsCategoriesTable; onPostExecute replaces the list
 * when posts were found, sets visibility, notifies the adapter and reattaches the paging listener
 * with the list size as its offset. Removing the listeners first keeps an older listener from
 * starting loads while the store is read.
 */
package com.zalverel.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.zalverel.object.PostListItem;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.tools.CommonFunctions;

import java.util.List;

public class ListPostLoaderTask extends AsyncTask<String, Void, Boolean> {

    private final Context mContext;
    private final List<PostListItem> postList;
    private final RecyclerView.Adapter mAdapter;
    private final RecyclerView mRecycler;
    private final View mTextNothing;
    private final ListPostRecyclerScrollListener mScrollListener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private List<PostListItem> mStored;

    public ListPostLoaderTask(Context context, List<PostListItem> list, RecyclerView.Adapter adapter, RecyclerView recycler, View textNothing, View layout_loading, ListPostRecyclerScrollListener scrollListener) {
        mContext = context;
        postList = list;
        mAdapter = adapter;
        mRecycler = recycler;
        mTextNothing = textNothing;
        mScrollListener = scrollListener;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        long time = System.currentTimeMillis();
        if (postList.size() == 0) {
            if (mRecycler != null)
                mRecycler.setVisibility(View.GONE);
        }
        if (mRecycler != null)
            mRecycler.clearOnScrollListeners();
        Log.d("LOADING", "Pre Took: " + (System.currentTimeMillis() - time));
    }

    @Override
    protected Boolean doInBackground(String... strings) {


        Boolean state = false;

        // Only the first slug is used; with no argument array nothing is queried and the result
        // stays false.
        if (strings != null) {

            long time = System.currentTimeMillis();
            PostsCategoriesTable postsCategoriesTable = new PostsCategoriesTable(mContext);
            postsCategoriesTable.open();
            // The table is opened just for this one query and closed right after.
            mStored = postsCategoriesTable.getPostsForFragmentCategorySlug(strings[0]);
            postsCategoriesTable.close();
            if (postList != null && mStored != null) {
                // The list is replaced whenever posts are stored, so a refresh that brings as
                // many posts as before still shows the new ones. The replacing is done in
                // onPostExecute, on the thread that the adapter reads the list from.
                state = mStored.size() > 0;
            }
            Log.d("LOADING", "Background Took: " + (System.currentTimeMillis() - time));
        }
        return state;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        long time = System.currentTimeMillis();
        // A false or null result leaves the list unchanged, so a read that finds nothing keeps the
        // posts already shown.
        if (result != null && result) {
            postList.clear();
            postList.addAll(mStored);
        }
        if (postList != null) {
            if (postList.size() > 0) {
                if (mRecycler != null)
                    mRecycler.setVisibility(View.VISIBLE);
                if (mTextNothing != null)
                    mTextNothing.setVisibility(View.GONE);
            } else {
                if (mRecycler != null)
                    mRecycler.setVisibility(View.GONE);
            }
        } else {
            if (mRecycler != null)
                mRecycler.setVisibility(View.GONE);
            // The nothing label appears only while no download is running.
            if (mTextNothing != null && !CommonFunctions.downloading)
                mTextNothing.setVisibility(View.VISIBLE);
        }

        if (mAdapter != null ) {
            if ( result != null && result) {
                mAdapter.notifyDataSetChanged();
                Log.d("LOADING", "Refreshed list: ");
            }
        }
        // The offset is the number of loaded posts; e.g. 20 loaded posts give the scroll listener
        // offset 20 for its next LoadMoreListItems.
        if (mRecycler != null && mScrollListener != null) {
            if (postList != null) {
                mScrollListener.setOffset(postList.size());
            } else {
                mScrollListener.setOffset(0);
            }
            mRecycler.addOnScrollListener(mScrollListener);
        }

        Log.d("LOADING", "Post Took: " + (System.currentTimeMillis() - time));
    }
}
