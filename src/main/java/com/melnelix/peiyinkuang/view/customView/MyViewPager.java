/*
 * Extends ViewPager in two ways. While the pager holds more than one child, it asks its parent not
 * to intercept touch gestures. It also reports a tap, meaning a press released less than 5 pixels
 * from where it went down, to an OnSingleTouchListener. That release is consumed instead of being
 * passed to ViewPager.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Description: 自定义ViewPager
 */
public class MyViewPager extends ViewPager {
    /**
     * Holds where the current gesture went down. ACTION_UP measures the travel distance from this
     * point.
     */
    PointF downPoint = new PointF();

    OnSingleTouchListener onSingleTouchListener;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 重写onTouchEvent()方法，改变滑动冲突处理
     * @param event 点击事件
     * @return 返回值代表处理状态
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                // With one child or none there is nothing to swipe, so the parent stays free to
                // intercept, for example to scroll vertically.
                if (getChildCount() > 1) {
                    // 请求父布局不要拦截事件
                getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (getChildCount() > 1) {
                    // 请求父布局不要拦截事件
                getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Straight-line distance from down to up, in pixels. A release at dx 3, dy 4 gives
                // 5, which is not below 5, so it is treated as a drag.
                float len = PointF.length(event.getX() - downPoint.x, event.getY() - downPoint.y);
                if (len < 5) {
                    // 代表是单击事件
                    onSingleTouch(this);
                    // Returning true here means ViewPager's own onTouchEvent never sees this
                    // release.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Calls the listener only if one has been set. Otherwise a tap is swallowed silently.
     */
    public void onSingleTouch(View v) {
        if (onSingleTouchListener!=null){
            onSingleTouchListener.onSingleTouch(v);
        }
    }

    public interface OnSingleTouchListener {
        void onSingleTouch(View v);
    }

    public void setOnSingleTouchListener(MyViewPager.OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }
}
