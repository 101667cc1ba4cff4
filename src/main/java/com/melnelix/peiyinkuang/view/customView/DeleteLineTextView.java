/*
 * Adds the strike-through and anti-alias flags to the text paint once, from every constructor, so
 * any text set later is drawn crossed out.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView with its text struck through (e.g. an old price).
 */
public class DeleteLineTextView extends AppCompatTextView {

    public DeleteLineTextView(Context context) {
        super(context);
        init();
    }

    public DeleteLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeleteLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // OR-ing keeps the flags already on the paint and only adds these two.
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }
}
