/*
 * Holds sixteen String fields describing a shared team-dub message: sponsor and join ids, the
 * video, the dubbing role and the publisher's profile. Data enters in one of two ways: through the
 * HashMap constructor, which runs onParseDataMap at once, or through the no-argument constructor
 * followed by setters. Parsing assigns every field from the key with the field's own name.
 * getUserId overrides the base class getter, so callers get this message's parsed userId.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

public class TIMShareDubJoinMessageBean extends BaseTIMMessageBean {
    private String sponsorId;//发起组队申请的userId
    private String videoName;//所属视频的名称
    private String videoId;//所属视频id
    private String videoFilePath;//所属视频的视频地址
    private String userName;//所属角色名
    private String userId;//所属角色id
    private String ruleName;//角色名称
    private String headPicture;//所属视频发布者的头像
    private String coverPath;//所属视频封面地址
    private String joinId;//申请加入组队的id
    private String signature;//视频发布者签名
    /**
     * ruleSex is kept as a String here, not an int as in the join notification bean, so it must be
     * compared as text; parsing gives it the default "0".
     */
    private String ruleSex;//配音角色性别
    private String levelIcon;//视频发布者等级图标
    private String remark;//备注名
    private String infoId;//动配id
    private String subTitleType;//多人等级类型

    public String getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(String sponsorId) {
        this.sponsorId = sponsorId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public void setVideoFilePath(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getJoinId() {
        return joinId;
    }

    public void setJoinId(String joinId) {
        this.joinId = joinId;
    }

    public TIMShareDubJoinMessageBean() {
    }

    /**
     * Parses immediately, so the bean is fully filled as soon as it is built; passing the same map
     * to onParseDataMap again later reproduces the same values.
     */
    public TIMShareDubJoinMessageBean(HashMap messageDataBean) {
        onParseDataMap(messageDataBean);
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getRuleSex() {
        return ruleSex;
    }

    public void setRuleSex(String ruleSex) {
        this.ruleSex = ruleSex;
    }

    public String getLevelIcon() {
        return levelIcon;
    }

    public void setLevelIcon(String levelIcon) {
        this.levelIcon = levelIcon;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getInfoId() {
        return infoId;
    }

    public void setInfoId(String infoId) {
        this.infoId = infoId;
    }

    public String getSubTitleType() {
        return subTitleType;
    }

    public void setSubTitleType(String subTitleType) {
        this.subTitleType = subTitleType;
    }

    @Override
    public void onParseDataMap(HashMap messageDataBean) {
        sponsorId = GeneralUtils.getV(messageDataBean, "sponsorId", "");
        videoName = GeneralUtils.getV(messageDataBean, "videoName", "");
        videoId = GeneralUtils.getV(messageDataBean, "videoId", "");
        videoFilePath = GeneralUtils.getV(messageDataBean, "videoFilePath", "");
        userName = GeneralUtils.getV(messageDataBean, "userName", "");
        userId = GeneralUtils.getV(messageDataBean, "userId", "");
        ruleName = GeneralUtils.getV(messageDataBean, "ruleName", "");
        headPicture = GeneralUtils.getV(messageDataBean, "headPicture", "");
        coverPath = GeneralUtils.getV(messageDataBean, "coverPath", "");
        joinId = GeneralUtils.getV(messageDataBean, "joinId", "");
        signature = GeneralUtils.getV(messageDataBean, "signature", "");
        ruleSex = GeneralUtils.getV(messageDataBean, "ruleSex", "0");
        levelIcon = GeneralUtils.getV(messageDataBean, "levelIcon", "");
        remark = GeneralUtils.getV(messageDataBean, "remark", "");
        infoId = GeneralUtils.getV(messageDataBean, "infoId", "");
        subTitleType = GeneralUtils.getV(messageDataBean, "subTitleType", "0");
    }
}
