// Stand-in for the Tencent IM SDK (in-process IM on this device): a group's profile and the login user's receive option for it.
package com.tencent.imsdk.v2;

public class V2TIMGroupInfo {
    String groupID;
    String groupName;
    String introduction;
    String faceUrl;
    int recvOpt;

    public V2TIMGroupInfo() {
    }

    V2TIMGroupInfo copy() {
        V2TIMGroupInfo g = new V2TIMGroupInfo();
        g.groupID = groupID;
        g.groupName = groupName;
        g.introduction = introduction;
        g.faceUrl = faceUrl;
        g.recvOpt = recvOpt;
        return g;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    /** 0 receive, 1 do not receive, 2 receive without notice. */
    public int getRecvOpt() {
        return recvOpt;
    }
}
