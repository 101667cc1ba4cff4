package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures all its rows (no scrolling of its own), for lists inside a scrolling
 * parent or a list item. ListView twin of NotScrollGridView.
 */
public class NotScrollListView extends ListView {
    public NotScrollListView(Context context) {
        super(context, null);
    }

    public NotScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public NotScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置不滚动：高度按全部条目测量
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
