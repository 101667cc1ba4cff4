/*
 * Adds nothing to DubAdvCustomView. Its three constructors only forward to the matching superclass
 * constructors, so the view can be created from code or from a layout, with or without a style
 * attribute.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 课程广告轮播：与配音广告 DubAdvCustomView 相同（setFocusList / onResume / onPause / onDestroy）
 */
public class CourseAdvCustomView extends DubAdvCustomView {

    public CourseAdvCustomView(Context context) {
        super(context);
    }

    public CourseAdvCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CourseAdvCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
