/*
 * Builds the update dialog from an UpdateInfo and, on acceptance, hands the download URL, app name
 * and package name to ApkDownloadService as intent extras. checkUpdateInfo is the only entry
 * point, and startDownload runs from the first dialog listener.
 */
package com.melnelix.peiyinkuang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.model.UpdateInfo;
import com.melnelix.peiyinkuang.mydownload.service.ApkDownloadService;

/**
 * Offers a new app version: a dialog with what is new; "立即更新" downloads and installs the apk through
 * ApkDownloadService. updateType 1 is a forced update: refusing it closes the screen.
 */
public class UpdateManager {

    private static final int FORCED = 1;

    private final Context context;
    private final UpdateInfo updateInfo;

    public UpdateManager(Context context, UpdateInfo updateInfo) {
        this.context = context;
        this.updateInfo = updateInfo;
    }

    public void checkUpdateInfo() {
        // Without info or a download URL no dialog is shown, so the dialog never offers an update
        // with no URL to start.
        if (updateInfo == null || TextUtils.isEmpty(updateInfo.getDownloadUrl())) {
            return;
        }
        final boolean forced = updateInfo.getUpdateType() == FORCED;
        // An empty app content falls back to the fixed question text.
        String content = TextUtils.isEmpty(updateInfo.getAppContent()) ? "发现新版本，是否更新？" : updateInfo.getAppContent();
        GeneralUtils.showToastDialog(context, "发现新版本", content, forced ? "退出" : "以后再说", "立即更新",
                (dialog, which) -> {
                    dialog.dismiss();
                    startDownload();
                },
                (dialog, which) -> {
                    dialog.dismiss();
                    // The second listener closes the screen only for forced updates and only when
                    // the context is an Activity; otherwise it just dismisses the dialog.
                    if (forced && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                });
    }

    private void startDownload() {
        Intent intent = new Intent(context, ApkDownloadService.class);
        intent.putExtra("Key_App_Name", context.getString(R.string.app_name));
        intent.putExtra("Key_Down_Url", updateInfo.getDownloadUrl());
        intent.putExtra("key_app_package_name", context.getPackageName());
        context.startService(intent);
        ToastUtil.show(context, "正在后台下载新版本");
    }
}
