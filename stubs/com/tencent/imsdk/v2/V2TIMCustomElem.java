// Stand-in for the Tencent IM SDK (in-process IM on this device): the payload bytes of a custom message.
package com.tencent.imsdk.v2;

import java.nio.charset.StandardCharsets;

public class V2TIMCustomElem {
    private final byte[] data;

    V2TIMCustomElem(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "V2TIMCustomElem{data='" + (data == null ? "" : new String(data, StandardCharsets.UTF_8)) + "'}";
    }
}
