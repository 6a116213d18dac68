package com.zalverel.activity;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Adds card margins around the items of a two-column staggered grid: full spacing at the grid
 * edges, half spacing between items, so cards are the same distance apart in both directions.
 */
public class ListPostDualItemDecorator extends ListPostItemDecorator {

    public ListPostDualItemDecorator(Context context) {
        super(context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 0);

        int itemPosition = parent.getChildLayoutPosition(view);
        if (itemPosition != RecyclerView.NO_POSITION) {
            // The first two items open the two columns, the last two close them
            if (itemPosition < 2) {
                outRect.top = (int) verticalSpace;
            } else {
                outRect.top = (int) (verticalSpace / 2);
            }
            if (itemPosition >= parent.getAdapter().getItemCount() - 2) {
                outRect.bottom = (int) verticalSpace;
            } else {
                outRect.bottom = (int) (verticalSpace / 2);
            }
            // The span is assigned before the item is measured, so it is known here
            int spanIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            if (spanIndex == 0) {
                outRect.left = (int) horizontalSpace;
                outRect.right = (int) (horizontalSpace / 2);
            } else {
                outRect.left = (int) (horizontalSpace / 2);
                outRect.right = (int) horizontalSpace;
            }
        }
    }
}
