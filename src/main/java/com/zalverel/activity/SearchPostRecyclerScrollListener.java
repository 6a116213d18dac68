/*
 * Pages search results into a staggered grid. When the user scrolls to the bottom with a
 * connection available, it starts a LoadMoreSearchItems task for the next block of results. That
 * task appends to the shared list_posts and adapter. offset tracks where the next request starts
 * and moves forward 15 per request; setOffset lets the owner reset it, for example for a new
 * search.
 */
package com.zalverel.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.LoadMoreSearchItems;

import java.util.List;

public class SearchPostRecyclerScrollListener extends RecyclerView.OnScrollListener {

    private final Context mContext;
    private final StaggeredGridLayoutManager mLayoutManager;
    private LoadMoreSearchItems loadSomeMoreItems;
    private String mSearchString;
    private final View loading_more;
    private int offset;
    private List<PostListItem> list_posts;
    private RecyclerView.Adapter listAdapter;

    public SearchPostRecyclerScrollListener(Context mContext,
                                            StaggeredGridLayoutManager layoutManager,
                                            String searchString,
                                            View loading_more,
                                            int offset, List<PostListItem> listposts, RecyclerView.Adapter listAdapter) {
        this.mContext = mContext;
        this.mLayoutManager = layoutManager;
        this.mSearchString = searchString;
        this.loading_more = loading_more;
        this.offset = offset;
        this.list_posts = listposts;
        this.listAdapter = listAdapter;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        if (CommonFunctions.hasInternet(mContext)){
            // A two-entry array is handed in for the layout manager to fill with the first visible
            // position of each span.
            int[] firstVisibleItems = new int[2];
            firstVisibleItems = mLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
            // Triggers only when the grid cannot scroll further down. It also needs the first span
            // not to start at position 0, so a result list that fits on one screen never requests
            // more.
            if (!view.canScrollVertically(1) && firstVisibleItems[0] != 0) {
                if(loadSomeMoreItems != null && loadSomeMoreItems.getStatus() != AsyncTask.Status.FINISHED){
                    // An earlier load is still bringing its block: no new one starts until it has
                    // added it, so no block is skipped.
                    return;
                }
                loadSomeMoreItems = new LoadMoreSearchItems(mSearchString, mContext, loading_more, null, list_posts, listAdapter);
                // The thread pool lets this load run alongside other AsyncTasks instead of queuing
                // behind them. Example: offset 15 requests from 15, then the next trigger requests
                // from 30.
                loadSomeMoreItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offset);
                offset += 15;
            }
        }
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
