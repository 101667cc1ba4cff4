/*
 * Serializable model for one dub line in a dubbing list. It holds the subtitle timing and text,
 * the role name and id, and a line id. It also tracks UI state: an animation stage taken from
 * three int constants, a record or play progress value, and recorded and playing flags. Callers
 * read and flip these fields through setters; the class enforces no order between stages.
 */
package com.melnelix.peiyinkuang.show.model;

import java.io.Serializable;

/**
 * @Description 用于配音合适的数据承载
 */
public class DubEntity implements Serializable {
    /**
     * beginTime and endTime are plain ints with no check that the end comes after the begin.
     */
    private int beginTime;// 字幕开始时间
    private int endTime;// 字幕结束时间
    private String subTitleContent;// 字幕内容
    private String ruleName;//配音角色名
    private String ruleId;//配音角色id
    private String subTitleId;//配音条唯一标识

    /** 0 准备 1 开始 2 停止 */
    public final static int ANIM_NO_DUB = 0;
    /**
     * The anim stage moves through these values, from 0 (no dub) to 1 (start needed) to 2 (start
     * finished). setAnim accepts any int, so values outside 0 to 2 are stored unchanged.
     */
    public final static int ANIM_NEED_START = 1;
    public final static int ANIM_START_FINISH = 2;
    private int anim = ANIM_NO_DUB;// 是否显示动画

    /**
     * progress has no stated range or upper bound here. Each constructor that omits it leaves it
     * at 0.
     */
    private int progress; // 录制 播放进度
    private boolean isRecord; // 是否是录制的音频
    private boolean isPlay; // 是否是播放状态

    public DubEntity(){

    }

    /**
     * The four constructors add one argument each in a fixed order (times and text, then progress,
     * isRecord, isPlay). Omitted values keep defaults, and none of them set the role or line ids,
     * which stay null.
     */
    public DubEntity(int beginTime, int endTime, String subTitleContent) {
        super();
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.subTitleContent = subTitleContent;
    }

    public DubEntity(int beginTime, int endTime, String subTitleContent, int progress) {
        super();
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.subTitleContent = subTitleContent;
        this.progress = progress;
    }

    public DubEntity(int beginTime, int endTime, String subTitleContent,
                     int progress, boolean isRecord) {
        super();
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.subTitleContent = subTitleContent;
        this.progress = progress;
        this.isRecord = isRecord;
    }

    public DubEntity(int beginTime, int endTime, String subTitleContent,
                 int progress, boolean isRecord, boolean isPlay) {
        super();
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.subTitleContent = subTitleContent;
        this.progress = progress;
        this.isRecord = isRecord;
        this.isPlay = isPlay;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getSubTitleContent() {
        return subTitleContent;
    }

    public void setSubTitleContent(String subTitleContent) {
        this.subTitleContent = subTitleContent;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void setRecord(boolean isRecord) {
        this.isRecord = isRecord;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean isPlay) {
        this.isPlay = isPlay;
    }

    public int getAnim() {
        return anim;
    }

    public void setAnim(int anim) {
        this.anim = anim;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getSubTitleId() {
        return subTitleId;
    }

    public void setSubTitleId(String subTitleId) {
        this.subTitleId = subTitleId;
    }

    @Override
    public String toString() {
        // Leaves out anim, so two lines in different animation stages print the same text.
        return "DubEntity{" +
                "beginTime=" + beginTime +
                ", endTime=" + endTime +
                ", subTitleContent='" + subTitleContent + '\'' +
                ", ruleName='" + ruleName + '\'' +
                ", ruleId='" + ruleId + '\'' +
                ", subTitleId='" + subTitleId + '\'' +
                ", progress=" + progress +
                ", isRecord=" + isRecord +
                ", isPlay=" + isPlay +
                '}';
    }
}
