/*
 * Clips this RelativeLayout and everything drawn inside it to a rounded rectangle. Each
 * constructor calls init, which turns the 8dp radius into pixels once and installs an outline
 * provider that draws the rounded outline from the view's current size. It then turns on clipping
 * to that outline.
 */
package com.melnelix.peiyinkuang.view.rc_relativeLayout;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that clips itself and its children (e.g. a video) to rounded corners.
 */
public class RCRelativeLayout extends RelativeLayout {

    private static final float CORNER_RADIUS_DP = 8f;

    public RCRelativeLayout(Context context) {
        super(context);
        init();
    }

    public RCRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RCRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The radius is fixed when the view is made, so on a density of 2.0 the 8dp radius becomes
        // 16 pixels.
        final float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The size is read when the outline is asked for, not in init, because width and
                // height are still 0 in the constructor.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
