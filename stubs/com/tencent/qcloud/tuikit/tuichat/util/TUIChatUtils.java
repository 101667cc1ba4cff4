// Stand-in for the Tencent chat kit (TUIChat): conversation ids and local image paths.
package com.tencent.qcloud.tuikit.tuichat.util;

import android.text.TextUtils;

import com.tencent.qcloud.tuikit.tuichat.bean.message.ImageMessageBean;

import java.io.File;

public class TUIChatUtils {
    /** "c2c_" + user id or "group_" + group id; "" for an empty id. */
    public static String getConversationIdByUserId(String id, boolean isGroup) {
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        return (isGroup ? "group_" : "c2c_") + id;
    }

    /** The image's full-size file on this device, or null when there is none. */
    public static String getOriginImagePath(ImageMessageBean messageBean) {
        if (messageBean == null) {
            return null;
        }
        String path = messageBean.getDataPath();
        return !TextUtils.isEmpty(path) && new File(path).isFile() ? path : null;
    }
}
