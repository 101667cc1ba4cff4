package com.melnelix.peiyinkuang.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Snackbars, shown by the served utilcode SnackbarUtils: with(view) then colours and duration, show(),
 * and addView to put a custom layout into the snackbar last shown.
 */
public class SnackbarUtils {

    private final com.blankj.utilcode.util.SnackbarUtils snackbar;

    private SnackbarUtils(View parent) {
        snackbar = com.blankj.utilcode.util.SnackbarUtils.with(parent);
    }

    public static SnackbarUtils with(View parent) {
        return new SnackbarUtils(parent);
    }

    public SnackbarUtils setBgColor(int color) {
        snackbar.setBgColor(color);
        return this;
    }

    public SnackbarUtils setMessageColor(int color) {
        snackbar.setMessageColor(color);
        return this;
    }

    /**
     * A Snackbar length: -2 until dismissed, -1 short, 0 long, or a time in ms.
     */
    public SnackbarUtils setDuration(int duration) {
        snackbar.setDuration(duration);
        return this;
    }

    public void show() {
        snackbar.show();
    }

    public static void addView(View child, ViewGroup.LayoutParams params) {
        com.blankj.utilcode.util.SnackbarUtils.addView(child, params);
    }
}
