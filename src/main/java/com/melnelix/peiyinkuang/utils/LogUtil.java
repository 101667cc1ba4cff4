/*
 * Thin wrappers over android.util.Log that use one fixed tag unless a tag is given. Every method
 * is gated by the isRelease constant, and because that constant is true, each call returns without
 * writing anything.
 */
package com.melnelix.peiyinkuang.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "englishKuang";
    /**
     * Set this to false to turn every method in this class back on.
     */
    private static final boolean isRelease = true;

    public static void e(String message) {
        if (!isRelease) {
            Log.e(TAG, message);
        }
    }

    public static void e(String tag,String message) {
        if (!isRelease) {
            Log.e(tag, message);
        }
    }

    public static void w(String message) {
        if (!isRelease) {
            Log.w(TAG, message);
        }
    }

    public static void w(String tag,String message) {
        if (!isRelease) {
            Log.w(tag, message);
        }
    }

    public static void d(String message) {
        if (!isRelease) {
            Log.d(TAG, message);
        }
    }

    public static void d(String tag,String message) {
        if (!isRelease) {
            Log.d(tag, message);
        }
    }

    public static void i(String message) {
        if (!isRelease) {
            Log.i(TAG, message);
        }
    }

    public static void i(String tag,String message) {
        if (!isRelease) {
            Log.i(tag, message);
        }
    }
    /**
     * Logs string followed by 用时, then the current time in milliseconds minus time, then ms.
     */
    public static void e(String string, int time) {
        if (!isRelease) {
            Log.e(TAG, string + "用时:" + (System.currentTimeMillis() - time) + "ms");
        }
    }

    public static void e(String string, boolean b) {
        if (!isRelease) {
            Log.e(TAG, string + b);
        }
    }

}
