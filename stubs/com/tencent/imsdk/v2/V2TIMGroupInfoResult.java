// Stand-in for the Tencent IM SDK (in-process IM on this device): one group's profile as returned by a lookup.
package com.tencent.imsdk.v2;

public class V2TIMGroupInfoResult {
    private final V2TIMGroupInfo groupInfo;

    V2TIMGroupInfoResult(V2TIMGroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public int getResultCode() {
        return 0;
    }

    public String getResultMessage() {
        return "";
    }

    public V2TIMGroupInfo getGroupInfo() {
        return groupInfo;
    }
}
