// Stand-in for the Tencent IM server's REST API as the app's backend calls it (account nicknames, group members), acting on the in-process IM on this device.
package com.tencent.imsdk.v2;

public final class ImServerApi {
    private ImServerApi() {
    }

    /** Puts the user in the group's member list under the nickname the backend keeps for them. */
    public static void addGroupMember(String groupID, String userID, String nickName) {
        V2TIMManager im = V2TIMManager.getInstance();
        synchronized (im) {
            im.profile(userID).nickName = nickName;
            im.group(groupID);
            im.addMember(groupID, userID);
            im.membersOf(groupID).get(userID).nickName = nickName;
        }
    }
}
