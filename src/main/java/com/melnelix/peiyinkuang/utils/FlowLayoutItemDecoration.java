package com.melnelix.peiyinkuang.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for the tags laid out by view.FlowLayoutManager: a gap of spacing pixels between tags
 * in a line and between lines.
 */
public class FlowLayoutItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public FlowLayoutItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = spacing;
        outRect.bottom = spacing;
    }
}
