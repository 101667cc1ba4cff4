// Stand-in for the Tencent chat kit (TUIChat): a video message; its local copy and its address.
package com.tencent.qcloud.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.imsdk.v2.V2TIMVideoElem;

public class VideoMessageBean extends TUIMessageBean {
    private String videoPath = "";
    private String url;

    @Override
    public String onGetDisplayString() {
        return "[视频]";
    }

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        V2TIMVideoElem elem = message.getVideoElem();
        if (elem == null) {
            return;
        }
        videoPath = elem.getPath() == null ? "" : elem.getPath();
        url = elem.getUrl();
    }

    public String getDataPath() {
        return videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void getVideoUrl(V2TIMValueCallback<String> callback) {
        if (callback == null) {
            return;
        }
        if (url == null || url.isEmpty()) {
            callback.onError(6017, "the video has no address");
        } else {
            callback.onSuccess(url);
        }
    }
}
