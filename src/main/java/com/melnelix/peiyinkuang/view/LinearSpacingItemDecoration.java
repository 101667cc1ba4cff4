package com.melnelix.peiyinkuang.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical twin of LinearHorizontalSpacingItemDecoration: spacing below the items of a vertical
 * list.
 */
public class LinearSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private boolean includeEdge;
    private boolean isAll = false;//全方位

    private boolean isTopBottom;//上下方向方位

    private boolean hasHeader;//第一项为头部，不加间距

    public LinearSpacingItemDecoration(int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    public LinearSpacingItemDecoration(int spacing, boolean includeEdge, boolean isAll) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.isAll = isAll;
    }

    public LinearSpacingItemDecoration(int spacing, boolean includeEdge, boolean isAll, boolean isTopBottom) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.isAll = isAll;
        this.isTopBottom = isTopBottom;
    }

    public LinearSpacingItemDecoration(int spacing, boolean includeEdge, boolean isAll, boolean isTopBottom, boolean hasHeader) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.isAll = isAll;
        this.isTopBottom = isTopBottom;
        this.hasHeader = hasHeader;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view); // item position
        if (hasHeader && position == 0) {
            return;
        }
        int lastPosition = parent.getAdapter() == null ? -1 : parent.getAdapter().getItemCount() - 1;

        // isAll overrides isTopBottom, and both override plain includeEdge.
        if (isAll) {
            outRect.left = spacing;
            outRect.top = spacing;
            outRect.right = spacing;
            if (includeEdge) { //是否是最后一个
                // Trailing spacing appears only below the last item. Between items the gap comes
                // from the top offsets.
                if (position == lastPosition) {
                    outRect.bottom = spacing;
                }
            }
        } else if (isTopBottom) {
            outRect.top = spacing;
            if (position == lastPosition) {
                outRect.bottom = spacing;
            }
        } else if (includeEdge) {
            // Every item, the last one included, gets bottom spacing.
            outRect.bottom = spacing;
        } else {
            // Spacing goes only between items, never after the last one.
            if (position != lastPosition) {
                outRect.bottom = spacing;
            }
        }
    }
}
