// Stand-in for the Tencent IM SDK (in-process IM on this device): a sound element; the local path and address of the sound.
package com.tencent.imsdk.v2;

public class V2TIMSoundElem {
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
        return "V2TIMSoundElem{path='" + path + "', url='" + url + "'}";
    }
}
