package com.melnelix.peiyinkuang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Status bar look for pages.
 */
public class ThemeUtils {

    /**
     * Black status bar text for a fragment page with a light top: set on the activity the view belongs
     * to.
     */
    public static void setBlackForFragment(View rootView) {
        Context context = rootView == null ? null : rootView.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            StatusBarUtil.setStatusMode(true, (Activity) context);
        }
    }
}
