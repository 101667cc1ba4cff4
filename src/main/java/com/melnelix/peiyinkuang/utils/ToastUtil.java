/*
 * Every toast request goes through showText, which picks the application context and then shows
 * the toast at once on the main thread or posts it to a main-looper handler. lastToast is read and
 * written only inside runnables that run on the main thread, so cancelling and replacing it needs
 * no lock. The public overloads differ only in duration, centering and whether the text comes from
 * a resource. Resource text is resolved on the calling thread before anything is posted.
 */
package com.melnelix.peiyinkuang.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.melnelix.peiyinkuang.base.MyApplication;

/**
 * Shows toasts from any thread (they are posted to the main thread). Only the last toast stays: a new one
 * replaces it. isEnableToast tells whether the system lets the app show notifications, which some systems
 * also require for toasts; it is read again on every toast.
 */
public class ToastUtil {

    /**
     * Computed once when the class loads. It is false if the app context is not available yet, and
     * stays so until the first toast refreshes it.
     */
    public static boolean isEnableToast = areNotificationsEnabled(MyApplication.getAppContext());

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Toast lastToast;

    private static boolean areNotificationsEnabled(Context context) {
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Returns silently for null text, or when neither the given context nor the app context
     * exists. The toast is built with the application context, so the posted runnable holds no
     * reference to an activity passed in.
     */
    private static void showText(Context context, CharSequence text, int duration, boolean center) {
        final Context appContext = context != null ? context.getApplicationContext() : MyApplication.getAppContext();
        if (appContext == null || text == null) {
            return;
        }
        Runnable show = () -> {
            isEnableToast = areNotificationsEnabled(appContext);
            if (lastToast != null) {
                lastToast.cancel();
            }
            Toast toast = Toast.makeText(appContext, text, duration);
            if (center) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            lastToast = toast;
            toast.show();
        };
        // On the main thread the toast shows at once; from any other thread it waits for the main
        // looper, so calls from one thread show in call order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            MAIN.post(show);
        }
    }

    /**
     * Null when no context can be found, which makes showText drop the toast.
     */
    private static CharSequence text(Context context, int resId) {
        Context c = context != null ? context : MyApplication.getAppContext();
        return c == null ? null : c.getText(resId);
    }

    public static void show(Context context, CharSequence text) {
        showText(context, text, Toast.LENGTH_SHORT, false);
    }

    public static void show(Context context, int resId) {
        showText(context, text(context, resId), Toast.LENGTH_SHORT, false);
    }

    public static void show(CharSequence text) {
        showText(null, text, Toast.LENGTH_SHORT, false);
    }

    public static void show(int resId) {
        showText(null, text(null, resId), Toast.LENGTH_SHORT, false);
    }

    public static void showToast(CharSequence text) {
        showText(null, text, Toast.LENGTH_SHORT, false);
    }

    public static void showToast(int resId) {
        showText(null, text(null, resId), Toast.LENGTH_SHORT, false);
    }

    public static void showLongToast(CharSequence text) {
        showText(null, text, Toast.LENGTH_LONG, false);
    }

    public static void showLong(Context context, CharSequence text) {
        showText(context, text, Toast.LENGTH_LONG, false);
    }

    public static void showLong(Context context, int resId) {
        showText(context, text(context, resId), Toast.LENGTH_LONG, false);
    }

    public static void showToastCenter(CharSequence text) {
        showText(null, text, Toast.LENGTH_SHORT, true);
    }

    public static void showCenter(Context context, CharSequence text) {
        showText(context, text, Toast.LENGTH_SHORT, true);
    }

    /**
     * Takes away the toast still on screen.
     */
    public static void cancelCustomToast() {
        // Always posted, even from the main thread, so it runs after the current message: a toast
        // shown synchronously later in that same message is the one cancelled.
        MAIN.post(() -> {
            if (lastToast != null) {
                lastToast.cancel();
                lastToast = null;
            }
        });
    }
}
