/*
 * Tracks whether the app is in the foreground by counting activities between onStart and onStop,
 * once registered as the application's activity lifecycle callbacks. When the count rises from 0
 * to 1, it tells the IM offline push manager the app is in the foreground, unregisters the
 * new-message listener and cancels the notification timeout. When the count falls to 0, it fetches
 * the total unread count, reports it through doBackground, and registers the listener so each new
 * message raises a notification. A stop caused by a configuration change is carried into the next
 * start, so rotation triggers neither transition. The first activity created from saved state
 * relaunches WelcomeActivity.
 */
package com.melnelix.peiyinkuang.txIM.listener;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.blankj.utilcode.util.LogUtils;
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.melnelix.peiyinkuang.txIM.utils.MessageNotification;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.welcome.activity.WelcomeActivity;

public class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private final static String TAG = "com.melnelix.peiyinkuang.txIM.listener.d";

    private final Context context;
    /**
     * Number of activities currently started; 0 means background. For example, A starts (1), B
     * starts (2) and A stops (1), so no transition fires.
     */
    private int startedCount = 0;
    /**
     * True when the last stopped activity was stopping for a configuration change. Rotation
     * traced: onStop takes the count to 0 but is skipped because isChangingConfigurations() is
     * true, and this flag is set; the new instance's onStart takes the count to 1 but is skipped,
     * and the flag is cleared.
     */
    private boolean changingConfigs;
    /**
     * Stays false only until the first onActivityCreated of this tracker's lifetime.
     */
    private boolean activityCreated;

    public AppForegroundTracker(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The first activity of a new process restored from saved state sends the app back
        // through WelcomeActivity.
        // NEW_TASK is set because the start goes through the stored context rather than the
        // activity.
        if(savedInstanceState != null && !activityCreated){
            LogUtil.i("程序异常结束: " + savedInstanceState);
            Intent intent = new Intent(activity, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);        }
        // Set after the check, so only the very first creation can trigger the relaunch.
        activityCreated = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The increment happens before the comparison, so the count is updated even when the
        // branch is skipped.
        if (++startedCount == 1 && !changingConfigs) {
            LogUtil.i(TAG, "application enter foreground");
            V2TIMManager.getOfflinePushManager().doForeground(new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    LogUtil.i(TAG, "doForeground success");
                }

                @Override
                public void onError(int code, String desc) {
                    LogUtil.e(TAG, "doForeground err = " + code + ", desc = " + desc);
                }
            });
            //App回到前台时删除新消息监听
            V2TIMManager.getMessageManager().removeAdvancedMsgListener(msgListener);
            // Runs only on the transition into the foreground, together with removing the
            // listener.
            MessageNotification.getInstance().cancelTimeout();
        }
        // Cleared on every start, so a configuration-change flag suppresses at most one foreground
        // transition.
        changingConfigs = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The decrement always happens. The stop counts as entering the background only when this
        // activity is not being recreated for a configuration change.
        if (--startedCount == 0 && !activity.isChangingConfigurations()) {
            LogUtil.i(TAG, "application enter background");
            // The unread count arrives asynchronously. doBackground is sent only from onSuccess,
            // and the empty onError means nothing is reported when the query fails. The listener
            // is added right away rather than waiting for this result.
            V2TIMManager.getConversationManager().getTotalUnreadMessageCount(new V2TIMValueCallback<Long>() {
                @Override
                public void onSuccess(Long totalCount) {
                    sendBackgroundPush(totalCount);
                }

                public void sendBackgroundPush(Long unreadCount) {
                    // doBackground takes an int, so the Long count is narrowed with intValue().
                    int totalCount = unreadCount.intValue();
                    //移动端在App切到后台时调此接口，并上报unreadCount
                    V2TIMManager.getOfflinePushManager().doBackground(totalCount, new V2TIMCallback() {
                        @Override
                        public void onSuccess() {
                            LogUtils.d("doBackground success");
                        }

                        @Override
                        public void onError(int code, String desc) {
                            LogUtils.e("doBackground err = " + code + ", desc = " + desc);
                        }
                    });

                }

                @Override
                public void onError(int code, String desc) {
                }
            });
            //App切到后台时添加新消息监听，回到前台时再删除
            V2TIMManager.getMessageManager().addAdvancedMsgListener(msgListener);
        }
        // Recorded from every stopped activity so that the next onActivityStarted can tell a
        // recreation from a real return.
        changingConfigs = activity.isChangingConfigurations();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
    /**
     * A single instance, built when the tracker is constructed, so the remove in onActivityStarted
     * matches the object that onActivityStopped added.
     */
    private final V2TIMAdvancedMsgListener msgListener = new V2TIMAdvancedMsgListener() {

        @Override
        public void onRecvNewMessage(V2TIMMessage v2TIMMessage) {
            //App在后台时收到新消息，显示通知
            MessageNotification.getInstance().notify(v2TIMMessage);
        }
    };
}
