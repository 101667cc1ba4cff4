/*
 * Handles a two-press exit. The first press arms the static isExit flag for 2000 ms and backs up
 * drafts. A second press within that window stops playback and services, kills the h5web process,
 * clears caches, finishes the activity and exits the app.
 */
package com.melnelix.peiyinkuang.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.melnelix.peiyinkuang.FM.service.FMPlayService;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.music.service.MusicPlayService;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;

/**
 * 退出Util
 */

public class ReturnUtils {
    public static boolean isExit = false;

    public static void exit(Activity context) {
        Handler postMainThread = OkHttpUtils.getInstance().getPostMainThread();
        // If the shared handler is null, the flag is never armed, so repeated presses do nothing.
        if (!isExit) {
            if (postMainThread != null) {
                isExit = true;
                ToastUtil.show(context, "再按一次退出程序");
                SettingUtil.backupDraftsToSDCard(context);
                postMainThread.postDelayed(() -> isExit = false, 2000);
            }
        } else {
            if (context != null) {
                MyApplication.getInstance().sendStopPlayBroadcasts(context);
                context.stopService(new Intent(context,FMPlayService.class));
                context.stopService(new Intent(context,MusicPlayService.class));
            }

            GeneralUtils.killProcess("com.melnelix.peiyinkuang:h5web");
            if (postMainThread != null) {
                // This removes every pending callback on the shared handler, including the flag
                // reset.
                postMainThread.removeCallbacksAndMessages(null);
            }
            isExit = false;
            DataCleanManager.clearOutDateVideoCache();

            ToastUtil.cancelCustomToast();
            if (context != null) {
                if(context instanceof IndexActivity){
                    ((IndexActivity)context).onPageShown();
                }
                context.finish();
            }
            MyApplication.getInstance().exitApp();
        }
    }
}
