package com.zalverel.views;

import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * The layout manager of the post lists: one column, or two on dual layouts.
 */
public class CustomStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public CustomStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
