/*
 * Custom message for a group task notice, carrying the group id, sender details and a list of
 * cover entries read from the payload map. The string fields default to "" when their keys are
 * absent. The cover list is taken from the map as it stands.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TIMAddGroupTaskMessageBean extends BaseTIMMessageBean {

    private String groupId;
    private String fromUserId;
    private String fromUserName;
    private String fromHeadPicture;
    /**
     * Each entry is a map, as produced by the JSON parsing; the keys inside are not interpreted
     * here.
     */
    private List<Map<String, Object>> coverPathList;


    /**
     * Overrides the inherited group id with the payload's groupId.
     */
    @Override
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromHeadPicture() {
        return fromHeadPicture;
    }

    public void setFromHeadPicture(String fromHeadPicture) {
        this.fromHeadPicture = fromHeadPicture;
    }

    public List<Map<String, Object>> getCoverPathList() {
        return coverPathList;
    }

    public void setCoverPathList(List<Map<String, Object>> coverPathList) {
        this.coverPathList = coverPathList;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        this.setGroupId(GeneralUtils.getV(dataMap, "groupId", ""));
        this.setFromUserId(GeneralUtils.getV(dataMap,"fromUserId",""));
        this.setFromUserName(GeneralUtils.getV(dataMap,"fromUserName",""));
        this.setFromHeadPicture(GeneralUtils.getV(dataMap,"fromHeadPicture",""));
        // No default here, so a missing key leaves the list null. The cast checks only that the
        // value is a List; its element types are not checked.
        this.setCoverPathList((List<Map<String, Object>>)dataMap.get("coverPathList"));
    }

}
