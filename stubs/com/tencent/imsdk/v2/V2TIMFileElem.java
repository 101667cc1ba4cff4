// Stand-in for the Tencent IM SDK (in-process IM on this device): a file element; the local path and address of the file.
package com.tencent.imsdk.v2;

public class V2TIMFileElem {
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
        return "V2TIMFileElem{path='" + path + "', url='" + url + "'}";
    }
}
