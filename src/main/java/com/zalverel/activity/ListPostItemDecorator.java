/*
 * Spaces list rows using the card margin dimensions: the full vertical margin goes above the first
 * row and below the last, half of it between rows, and the horizontal margin goes on both sides.
 */
package com.zalverel.activity;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import zalverel.android.arfahrerlager.R;

public class ListPostItemDecorator extends RecyclerView.ItemDecoration {

    protected final float verticalSpace;
    protected final float horizontalSpace;


    public ListPostItemDecorator(Context context) {
        verticalSpace = context.getResources().getDimension(R.dimen.card_vertical_margin);
        horizontalSpace = context.getResources().getDimension(R.dimen.card_horizontal_margin);

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Views without a layout position get no offsets.
        int itemPosition = parent.getChildLayoutPosition(view);
        if (itemPosition != RecyclerView.NO_POSITION) {
            // Full spacing at the list edges, half spacing between items
            if (itemPosition == 0) {
                outRect.top = (int)verticalSpace;
            } else {
                outRect.top = (int)(verticalSpace/2);
            }
            // Counts the RecyclerView's own adapter, ad rows included; e.g. with a 16px margin and
            // 5 rows, row 0 gets top 16 and bottom 8, rows 1 to 3 get 8 and 8, and row 4 gets top
            // 8 and bottom 16.
            if (itemPosition == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = (int) verticalSpace;
            } else {
                outRect.bottom = (int) (verticalSpace / 2);
            }
            outRect.left = (int) horizontalSpace;
            outRect.right = (int)horizontalSpace;
            }

    }
}
