/*
 * notify filters out null messages and do-not-disturb senders, then on the main-thread handler
 * counts the message, keeps its text and restarts the gather timer. When the timer fires,
 * showPending posts one notification and resets the count. cancelTimeout drops a waiting timer and
 * the count, and cancelAllNotify also removes the shown notification.
 */
package com.melnelix.peiyinkuang.txIM.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.JsonUtil;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.tencent.imsdk.v2.V2TIMMessage;

import java.util.Map;

/**
 * Shows the chat messages that arrive while the app is in the background as one status bar
 * notification. A burst of messages is gathered for a short time and shown once; coming back to the
 * foreground cancels what is still waiting. Users marked do-not-disturb get no notification.
 */
public class MessageNotification {

    private static final String CHANNEL_ID = "im_message";
    /**
     * Fixed id, so each shown notification replaces the previous one and cancelAllNotify can
     * remove it.
     */
    private static final int NOTIFY_ID = 1001;
    /**
     * Messages within this time are shown as one notification.
     */
    private static final long GATHER_TIME = 1500;

    private static MessageNotification instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pendingCount;
    private String lastText;
    /**
     * One kept instance lets removeCallbacks find the scheduled run; a fresh lambda would not
     * match.
     */
    private final Runnable showRunnable = this::showPending;

    private MessageNotification() {
    }

    public static synchronized MessageNotification getInstance() {
        if (instance == null) {
            instance = new MessageNotification();
        }
        return instance;
    }

    /**
     * Keeps whether the user with this id is set to do-not-disturb.
     */
    public static void saveNotifyState(String id, boolean doNotDisturb) {
        // The key prefix must match the one in isDoNotDisturb.
        SettingUtil.putParam("notify_disturb_" + id, doNotDisturb);
    }

    private static boolean isDoNotDisturb(String id) {
        // An empty sender id is never treated as do-not-disturb.
        return !TextUtils.isEmpty(id) && (Boolean) SettingUtil.getParam("notify_disturb_" + id, false);
    }

    /**
     * Each call restarts the wait, so a burst shows once GATHER_TIME after its last message:
     * messages at 0, 500 and 1000 ms give one notification at 2500 ms with the count 3.
     */
    public void notify(V2TIMMessage message) {
        if (message == null || isDoNotDisturb(message.getSender())) {
            return;
        }
        handler.post(() -> {
            pendingCount++;
            lastText = messageText(message);
            handler.removeCallbacks(showRunnable);
            handler.postDelayed(showRunnable, GATHER_TIME);
        });
    }

    /**
     * Drops the notification that is still being gathered.
     */
    public void cancelTimeout() {
        // lastText is left as it is, but showPending does nothing while pendingCount is 0.
        handler.removeCallbacks(showRunnable);
        pendingCount = 0;
    }

    public void cancelAllNotify() {
        cancelTimeout();
        NotificationManager manager = manager();
        if (manager != null) {
            manager.cancel(NOTIFY_ID);
        }
    }

    /**
     * Text element first, then the content entry of the custom element's bytes parsed as JSON; a
     * parse failure falls through to the fixed fallback.
     */
    private static String messageText(V2TIMMessage message) {
        if (message.getTextElem() != null && !TextUtils.isEmpty(message.getTextElem().getText())) {
            return message.getTextElem().getText();
        }
        if (message.getCustomElem() != null && message.getCustomElem().getData() != null) {
            try {
                Map<String, Object> map = JsonUtil.jsonToMap(new String(message.getCustomElem().getData()));
                if (map != null && map.get("content") != null) {
                    return map.get("content").toString();
                }
            } catch (Exception ignored) {
            }
        }
        return "[新消息]";
    }

    private static NotificationManager manager() {
        Context context = MyApplication.getAppContext();
        return context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showPending() {
        Context context = MyApplication.getAppContext();
        NotificationManager manager = manager();
        // When nothing is pending, for example after cancelTimeout ran, nothing is shown.
        if (context == null || manager == null || pendingCount == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed from Android O; creating an existing channel again with the same values does
            // nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_HIGH));
        }
        // With no launch intent for the package, the notification gets no tap action.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = intent == null ? null
                : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.app_name);
        // One message shows its own text; more than one shows only the count.
        String text = pendingCount > 1 ? "收到" + pendingCount + "条新消息" : lastText;
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        manager.notify(NOTIFY_ID, notification);
        // Reset after posting so the next burst counts from zero.
        pendingCount = 0;
    }
}
