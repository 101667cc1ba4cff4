// Stand-in for the Tencent chat kit (TUIChat): a file message; its local copy and its address.
package com.tencent.qcloud.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMFileElem;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.io.File;

public class FileMessageBean extends TUIMessageBean {
    public static final int MSG_STATUS_UN_DOWNLOAD = 4;
    public static final int MSG_STATUS_DOWNLOADED = 6;

    private String dataPath = "";
    private String fileName = "";
    private String url;

    @Override
    public String onGetDisplayString() {
        return "[文件]";
    }

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        V2TIMFileElem elem = message.getFileElem();
        if (elem == null) {
            return;
        }
        dataPath = elem.getPath() == null ? "" : elem.getPath();
        url = elem.getUrl();
        String source = !dataPath.isEmpty() ? dataPath : (url == null ? "" : url);
        fileName = source.substring(source.lastIndexOf('/') + 1);
    }

    public String getDataPath() {
        return dataPath;
    }

    public String getFileName() {
        return fileName;
    }

    /** MSG_STATUS_DOWNLOADED (6) when the file is on this device. */
    public int getDownloadStatus() {
        // Only 4 or 6 come back here, chosen by whether the file is on this device, whereas the
        // kit also has a downloading state (5).
        return !dataPath.isEmpty() && new File(dataPath).isFile() ? MSG_STATUS_DOWNLOADED : MSG_STATUS_UN_DOWNLOAD;
    }

    public void getUrl(V2TIMValueCallback<String> callback) {
        if (callback == null) {
            return;
        }
        if (url == null || url.isEmpty()) {
            callback.onError(6017, "the file has no address");
        } else {
            callback.onSuccess(url);
        }
    }
}
