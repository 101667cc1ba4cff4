/*
 * Offers a GridView that, by default, measures tall enough to show all its rows instead of
 * scrolling them itself, so it can sit inside another scrolling container.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NotScrollGridView extends GridView {
    public NotScrollGridView(Context context) {
        super(context, null);
    }

    public NotScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public NotScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //网格中是否含有滚动条
    public boolean hasScrollBar = true;

    /**
     * When hasScrollBar is true, the height is measured with the largest size a MeasureSpec can
     * hold, since the top two bits carry the mode, under AT_MOST. The grid then reports its full
     * content height. Setting hasScrollBar to false keeps the usual measuring and scrolling.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (hasScrollBar) {
            /**
             * 设置不滚动
             */
            int expandSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            /**
             * 设置可滚动
             */
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
