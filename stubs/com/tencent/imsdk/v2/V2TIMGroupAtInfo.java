// Stand-in for the Tencent IM SDK (in-process IM on this device): an @-mention of the login user in a group conversation.
package com.tencent.imsdk.v2;

public class V2TIMGroupAtInfo {
    long seq;
    int atType;

    public long getSeq() {
        return seq;
    }

    public int getAtType() {
        return atType;
    }
}
