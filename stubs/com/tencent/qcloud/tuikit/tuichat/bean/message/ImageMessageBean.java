// Stand-in for the Tencent chat kit (TUIChat): an image message; its local copy and its address.
package com.tencent.qcloud.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.imsdk.v2.V2TIMMessage;

import java.util.ArrayList;
import java.util.List;

public class ImageMessageBean extends TUIMessageBean {
    private String dataPath = "";
    private final List<ImageBean> imageBeanList = new ArrayList<>();

    @Override
    public String onGetDisplayString() {
        return "[图片]";
    }

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        V2TIMImageElem elem = message.getImageElem();
        imageBeanList.clear();
        if (elem == null) {
            return;
        }
        dataPath = elem.getPath() == null ? "" : elem.getPath();
        if (elem.getUrl() != null) {
            // The kit's bean lists the original, large and thumbnail images, whereas this stub
            // lists at most one, the element's single address.
            imageBeanList.add(new ImageBean(elem.getUrl()));
        }
    }

    public String getDataPath() {
        return dataPath;
    }

    public List<ImageBean> getImageBeanList() {
        return imageBeanList;
    }

    public static class ImageBean {
        private final String url;

        ImageBean(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
