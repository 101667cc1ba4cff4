// Stand-in for the Tencent IM SDK (in-process IM on this device): the text of a text message.
package com.tencent.imsdk.v2;

public class V2TIMTextElem {
    private final String text;

    V2TIMTextElem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "V2TIMTextElem{text='" + text + "'}";
    }
}
