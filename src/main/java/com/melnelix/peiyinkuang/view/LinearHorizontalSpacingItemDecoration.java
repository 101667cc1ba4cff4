/*
 * Adds gaps to items of a linear RecyclerView, with the constructor flags picking one of four
 * modes. The flags are tested in the order isAll, isLeftRight, includeEdge, so isAll overrides the
 * other two.
 */
package com.melnelix.peiyinkuang.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LinearHorizontalSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private boolean includeEdge;
    private boolean isAll = false;//全方位

    private boolean isLeftRight;//左右方向方位

    public LinearHorizontalSpacingItemDecoration(int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    public LinearHorizontalSpacingItemDecoration(int spacing, boolean includeEdge, boolean isAll) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.isAll = isAll;
    }

    public LinearHorizontalSpacingItemDecoration(int spacing, boolean includeEdge, boolean isAll, boolean isLeftRight) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.isAll = isAll;
        this.isLeftRight = isLeftRight;
    }

    @Override
    public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view); // item position
        // Each branch that tests itemCount pre-decrements it into the last index. For example,
        // with 5 items, only position 4 matches.
        int itemCount = parent.getAdapter().getItemCount();

        if (isAll) {
            // In isAll mode every item gets top, left and bottom gaps. A right gap is added only
            // on the last item, and only when includeEdge is set.
            outRect.top = spacing;
            outRect.left = spacing;
            outRect.bottom = spacing;
            if (includeEdge) { //是否是最后一个
                if (position == --itemCount) {
                    outRect.right = spacing;
                }
            }
        } else if (isLeftRight) {
            // Every item gets a left gap and the last item also gets a right one, so both ends of
            // the row are padded.
            outRect.left = spacing;
            if (position == --itemCount) {
                outRect.right = spacing;
            }
        } else if (includeEdge) {
            // Every item gets a right gap, including the last, so there is trailing space after
            // the list.
            outRect.right = spacing;
        } else {
            // Gaps go only between items, so the last item has no right gap.
            if (position != --itemCount) {
                outRect.right = spacing;
            }
        }

    }

}
