/*
 * Carries a group's id, name, photo and member count, plus the inherited content text when it is
 * built with the five-argument constructor; onParseDataMap refills the four group fields from
 * same-named map keys.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * A shared group card; gson writes it by these field names and onParseDataMap reads them back.
 */
public class TIMShareGroupMessageBean extends BaseTIMMessageBean {

    private String groupId;
    private String groupName;
    private String groupPhoto;
    private String memberNum;

    public TIMShareGroupMessageBean() {
    }

    /**
     * content is a field of BaseTIMMessageBean; onParseDataMap here assigns only the four group
     * fields, never content.
     */
    public TIMShareGroupMessageBean(String content, String groupId, String groupName, String groupPhoto, String memberNum) {
        this.content = content;
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupPhoto = groupPhoto;
        this.memberNum = memberNum;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        groupId = GeneralUtils.getV(dataMap, "groupId", "");
        groupName = GeneralUtils.getV(dataMap, "groupName", "");
        groupPhoto = GeneralUtils.getV(dataMap, "groupPhoto", "");
        memberNum = GeneralUtils.getV(dataMap, "memberNum", "");
    }

}
