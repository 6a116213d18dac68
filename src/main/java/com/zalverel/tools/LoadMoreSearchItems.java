/*
 * Background task that fetches one page of search results at a given offset and appends them to a
 * list shared with a RecyclerView adapter. doInBackground runs the search off the UI thread.
 * onPostExecute then wraps each Post in a PostListItem, adds it to the caller's list and notifies
 * the adapter, and finally hides the loading view and stops the swipe refresh. The caller owns the
 * list and the adapter; this task only appends to the list.
 */
package com.zalverel.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;

import java.util.List;

public class LoadMoreSearchItems extends
        AsyncTask<Integer, Void, List<Post>> {
    private String mSearchString = null;
    private Context context = null;
    private View loadingMore = null;
    private Integer offset = null;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The caller's list is changed in place; it must be non-null whenever results arrive, because
     * onPostExecute adds to it without a null check.
     */
    private List<PostListItem> list_posts = null;
    private RecyclerView.Adapter listAdapter = null;

    public LoadMoreSearchItems(String search, Context context_, View loadingMore,
                               SwipeRefreshLayout swipeRefreshLayout, List<PostListItem> listposts,
                               RecyclerView.Adapter recyclerAdapter) {
        mSearchString = search;
        context = context_;
        this.loadingMore = loadingMore;
        this.mSwipeRefreshLayout = swipeRefreshLayout;
        this.list_posts = listposts;
        this.listAdapter = recyclerAdapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (loadingMore != null) {
            loadingMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected List<Post> doInBackground(Integer... offsets) {
        List<Post> list = null;
        // Only the first offset passed to execute is used; with none, a null offset is passed on
        // to the search.
        if (offsets != null && offsets.length > 0) {
            offset = offsets[0];
        }
        // A null search string skips the request and returns null, so nothing is appended.
        if (mSearchString != null) {

            list = CommonFunctions.getPostsBySearch(context, mSearchString, offset);

        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Post> postList) {
        super.onPostExecute(postList);
        // Null results leave the list untouched, yet the adapter is still notified and both
        // indicators are still reset.
        if (postList != null) {
            for(Post post : postList){
                list_posts.add(new PostListItem(post));
            }
        }
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
        if (loadingMore != null)
            loadingMore.setVisibility(View.GONE);

        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

}
