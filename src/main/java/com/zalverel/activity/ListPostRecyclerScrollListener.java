/*
 * Starts a LoadMoreListItems for the category when the list is scrolled to its end while the
 * device has internet, passing the offset set by ListPostLoaderTask. It keeps only one such task,
 * and starting a new one cancels the previous. The task gets the loading_more view and no swipe
 * layout, with the first-load flag false.
 */
package com.zalverel.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.zalverel.object.Category;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.LoadMoreListItems;

public class ListPostRecyclerScrollListener extends RecyclerView.OnScrollListener {
    private final Context mContext;
    private final StaggeredGridLayoutManager mLayoutManager;
    private final Category mCurrentCat;
    private final View loading_more;
    private LoadMoreListItems loadSomeMoreItems;

    public void setOffset(int offset) {
        this.offset = offset;
    }

    private int offset;


    public ListPostRecyclerScrollListener(Context context, StaggeredGridLayoutManager layoutManager, Category currentCat, View loading_more) {
        mContext = context;
        mLayoutManager = layoutManager;
        mCurrentCat = currentCat;
        this.loading_more = loading_more;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (CommonFunctions.hasInternet(mContext)) {
            // Sized for up to two spans; findFirstVisibleItemPositions fills one entry per span.
            int firstVisibleItems[] = new int[2];
            firstVisibleItems = mLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
            // Load the next page once the list cannot scroll further down
            if (!recyclerView.canScrollVertically(1) && firstVisibleItems[0] != 0) {
                if (loadSomeMoreItems != null && !loadSomeMoreItems.isCancelled())
                    loadSomeMoreItems.cancel(true);
                loadSomeMoreItems = new LoadMoreListItems(mCurrentCat, mContext, loading_more, null, false);
                loadSomeMoreItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offset);
            }
        }
    }
}
