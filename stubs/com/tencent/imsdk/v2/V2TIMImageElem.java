// Stand-in for the Tencent IM SDK (in-process IM on this device): a image element; the local path and address of the image.
package com.tencent.imsdk.v2;

public class V2TIMImageElem {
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
        return "V2TIMImageElem{path='" + path + "', url='" + url + "'}";
    }
}
