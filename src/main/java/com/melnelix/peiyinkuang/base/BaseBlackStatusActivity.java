package com.melnelix.peiyinkuang.base;

import android.graphics.Color;
import android.os.Bundle;

/**
 * Screen with a black status bar and light status bar icons.
 */
public class BaseBlackStatusActivity extends BaseActivity {

    private boolean swipeBackEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.BLACK, false);
    }

    /** Whether the screen may be closed by a swipe from the edge. */
    protected void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }
}
