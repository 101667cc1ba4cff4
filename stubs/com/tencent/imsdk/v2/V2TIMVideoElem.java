// Stand-in for the Tencent IM SDK (in-process IM on this device): a video element; the local path and address of the video.
package com.tencent.imsdk.v2;

public class V2TIMVideoElem {
    String path;
    String url;

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "V2TIMVideoElem{path='" + path + "', url='" + url + "'}";
    }
}
