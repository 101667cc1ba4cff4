/*
 * Serializable bundle of values carried when opening the dub detail page. It holds the result,
 * network and mute video paths, the video id, name and cover, a folder path, and a dub type that
 * defaults to 0. It also holds competition, rule, sponsor and join ids, a drafts flag with its
 * stored info id, two raw rule-info maps, and a custom-background-music flag. It stores values
 * only, with no checks between fields. A sender fills it with a constructor and setters, and the
 * receiver reads the same fields back by getter.
 */
package com.melnelix.peiyinkuang.show.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 此类用于配音详情页跳转携带参数
 */
public class DubDetailEntity implements Serializable {
    /** 视频播放路径*/
    private String resultVideoPath;
    /** 视频id*/
    private String videoId;
    /** 视频名称*/
    private String videoName;
    /** 视频封面*/
    private String coverPath;
    /** 视频播放路径*/
    private String videoNetPath;
    /** 静音播放地址*/
    private String videoMutePath;
    /** 源地址*/
    private String foldersPath;
    /** 多人配音相关used*/
    private int dubType = 0;

    /**
     * These four ids are plain strings with no defaults. Both constructors leave them null until
     * their setters run.
     */
    private String competitionId;
    private String ruleId;
    private String sponsorId;
    private String joinId;

    /** 草稿箱跳转配音详情bool判断*/
    private boolean isDrafts;
    /** 草稿箱跳转配音页面，配音数据暂存id*/
    private String infoId;

    /**
     * ruleInfo1 and ruleInfo2 are raw Maps, so key and value types are unchecked and a reader must
     * cast. They are also left out of toString.
     */
    private Map ruleInfo1;
    private Map ruleInfo2;

    /**
     * isDiyBgm defaults to false. The field is left out of toString, so logs do not show it.
     */
    private boolean isDiyBgm;

    /**
     * The boolean uses the isX/setX bean naming: setDiyBgm writes isDiyBgm and isDiyBgm() reads
     * it.
     */
    public void setDiyBgm(boolean diyBgm) {
        isDiyBgm = diyBgm;
    }

    public boolean isDiyBgm() {
        return isDiyBgm;
    }

    /**
     * The no-argument constructor leaves dubType at 0, both flags false and every other field
     * null.
     */
    public DubDetailEntity() {

    }

    /**
     * Sets only the six video fields, so foldersPath, the ids, the maps and the flags keep their
     * defaults.
     */
    public DubDetailEntity(String resultVideoPath, String videoId, String videoName, String coverPath, String videoNetPath, String videoMutePath) {
        super();
        this.resultVideoPath = resultVideoPath;
        this.videoId = videoId;
        this.videoName = videoName;
        this.coverPath = coverPath;
        this.videoNetPath = videoNetPath;
        this.videoMutePath = videoMutePath;
    }

    /**
     * Same as the six-argument constructor plus foldersPath. The two are otherwise duplicated line
     * for line, so a change to one should be copied to the other.
     */
    public DubDetailEntity(String resultVideoPath, String videoId, String videoName, String coverPath, String videoNetPath, String videoMutePath,String foldersPath) {
        super();
        this.resultVideoPath = resultVideoPath;
        this.videoId = videoId;
        this.videoName = videoName;
        this.coverPath = coverPath;
        this.videoNetPath = videoNetPath;
        this.videoMutePath = videoMutePath;
        this.foldersPath = foldersPath;
    }

    public boolean isDrafts() {
        return isDrafts;
    }

    /**
     * Named setDrafts rather than setIsDrafts, following the same bean convention as setDiyBgm.
     */
    public void setDrafts(boolean drafts) {
        isDrafts = drafts;
    }

    public String getResultVideoPath() {
        return resultVideoPath;
    }

    public void setResultVideoPath(String resultVideoPath) {
        this.resultVideoPath = resultVideoPath;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getVideoNetPath() {
        return videoNetPath;
    }

    public void setVideoNetPath(String videoNetPath) {
        this.videoNetPath = videoNetPath;
    }

    public String getVideoMutePath() {
        return videoMutePath;
    }

    public void setVideoMutePath(String videoMutePath) {
        this.videoMutePath = videoMutePath;
    }

    public String getFoldersPath() {
        return foldersPath;
    }

    public void setFoldersPath(String foldersPath) {
        this.foldersPath = foldersPath;
    }

    public int getDubType() {
        return dubType;
    }

    public void setDubType(int dubType) {
        this.dubType = dubType;
    }

    public Map getRuleInfo1() {
        return ruleInfo1;
    }

    public void setRuleInfo1(Map ruleInfo1) {
        this.ruleInfo1 = ruleInfo1;
    }

    public Map getRuleInfo2() {
        return ruleInfo2;
    }

    public void setRuleInfo2(Map ruleInfo2) {
        this.ruleInfo2 = ruleInfo2;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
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

    public String getInfoId() {
        return infoId;
    }

    public void setInfoId(String infoId) {
        this.infoId = infoId;
    }

    public String getCompetitionId() {
        return competitionId;
    }

    public void setCompetitionId(String competitionId) {
        this.competitionId = competitionId;
    }

    @Override
    public String toString() {
        // Leaves out competitionId, ruleInfo1, ruleInfo2 and isDiyBgm, so logs from two objects
        // can match while those fields differ.
        return "DubDetailEntity{" +
                "resultVideoPath='" + resultVideoPath + '\'' +
                ", videoId='" + videoId + '\'' +
                ", videoName='" + videoName + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", videoNetPath='" + videoNetPath + '\'' +
                ", videoMutePath='" + videoMutePath + '\'' +
                ", foldersPath='" + foldersPath + '\'' +
                ", dubType=" + dubType +
                ", ruleId='" + ruleId + '\'' +
                ", sponsorId='" + sponsorId + '\'' +
                ", joinId='" + joinId + '\'' +
                ", isDrafts=" + isDrafts +
                ", infoId='" + infoId + '\'' +
                '}';
    }
}
