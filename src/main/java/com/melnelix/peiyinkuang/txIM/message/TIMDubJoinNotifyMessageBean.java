/*
 * Holds the fields of one join-request notification and fills them from a HashMap payload in
 * onParseDataMap, which overrides the hook declared by BaseTIMMessageBean. One parse sets all
 * fifteen fields in a single pass, each from the key spelled exactly like the field name. After
 * that, the getters read those values back and the setters can overwrite them one at a time. No
 * field is derived from another.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * 描述:组队申请时接收者收到的消息
 */
public class TIMDubJoinNotifyMessageBean extends BaseTIMMessageBean {

    private String fromUserName;//发送方名称
    private String fromUserId;//发送方id
    private String fromHeadPicture;//发送方头像
    private String remark;//收方备注名
    private int messageType;//消息类型
    private String videoPath;//视频地址
    private String videoName;//视频名称
    private String sponsorId;
    private String joinId;
    private String messageContent;

    /**
     * Fields title through joinType are filled by the same parse as those above. Until that runs,
     * the three numeric ones hold 0 and the Strings hold null, as Java defaults fields.
     */
    private String title;
    private String ruleName;
    private long currentTime;
    private int ruleSex;
    private int joinType;


    @Override
    public void onParseDataMap(HashMap map) {
        fromUserName = GeneralUtils.getV(map, "fromUserName", "");
        fromUserId = GeneralUtils.getV(map, "fromUserId", "");
        fromHeadPicture = GeneralUtils.getV(map, "fromHeadPicture", "");
        remark = GeneralUtils.getV(map, "remark", "");
        messageType = (int) GeneralUtils.getV(map, "messageType", 0);
        videoPath = GeneralUtils.getV(map, "videoPath", "");
        videoName = GeneralUtils.getV(map, "videoName", "");
        sponsorId = GeneralUtils.getV(map, "sponsorId", "");
        joinId = GeneralUtils.getV(map, "joinId", "");
        messageContent = GeneralUtils.getV(map, "messageContent", "");
        title = GeneralUtils.getV(map, "title", "");
        ruleName = GeneralUtils.getV(map, "ruleName", "");
        // 0L is passed rather than 0 so the default is a long like the field, unlike the int
        // defaults used for messageType, ruleSex and joinType.
        currentTime = (long) GeneralUtils.getV(map, "currentTime", 0L);
        ruleSex = (int) GeneralUtils.getV(map, "ruleSex", 0);
        joinType = (int) GeneralUtils.getV(map, "joinType", 0);
    }

    /**
     * Accessors read and write the fields directly with no checks: a setter can store null, and a
     * value set here stays until the next onParseDataMap call overwrites it.
     */
    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromHeadPicture() {
        return fromHeadPicture;
    }

    public void setFromHeadPicture(String fromHeadPicture) {
        this.fromHeadPicture = fromHeadPicture;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(String sponsorId) {
        this.sponsorId = sponsorId;
    }

    public String getJoinId() {
        return joinId;
    }

    public void setJoinId(String joinId) {
        this.joinId = joinId;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public int getRuleSex() {
        return ruleSex;
    }

    public void setRuleSex(int ruleSex) {
        this.ruleSex = ruleSex;
    }

    public int getJoinType() {
        return joinType;
    }

    public void setJoinType(int joinType) {
        this.joinType = joinType;
    }
}
