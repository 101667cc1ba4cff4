/*
 * Inflates the title_simple_index layout into itself and adds no behaviour of its own; it offers
 * only the two-argument constructor.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.melnelix.peiyinkuang.R;

/**
 * 显示为标+题头的控件
 */
public class TitleSimpleIndexView extends FrameLayout {

    public TitleSimpleIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.title_simple_index, this);

    }
}
