package com.melnelix.peiyinkuang.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.melnelix.peiyinkuang.base.MyApplication;

/**
 * Screen size and the full screen flag.
 */
public class ScreenUtils {

    private static DisplayMetrics metrics() {
        Context context = MyApplication.getAppContext();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = context == null ? null : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics.setTo(android.content.res.Resources.getSystem().getDisplayMetrics());
        }
        return metrics;
    }

    /**
     * Screen width in px.
     */
    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /**
     * Screen height in px.
     */
    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static void setFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void cancelFullScreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Whether the device has a tall "full screen" display (longer side more than 1.86 times the
     * shorter one, i.e. taller than 16:9).
     */
    public static boolean isFullScreen() {
        DisplayMetrics m = metrics();
        int longSide = Math.max(m.widthPixels, m.heightPixels);
        int shortSide = Math.min(m.widthPixels, m.heightPixels);
        return shortSide > 0 && (float) longSide / shortSide > 1.86f;
    }
}
