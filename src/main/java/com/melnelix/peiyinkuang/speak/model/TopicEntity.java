/*
 * Holds one statement of a topic: its text and translation, its audio file and ids, and its
 * favourite id. It also keeps client-side state for two playback speeds, plus recording flags.
 * Because it is Serializable, an instance can be put into a Bundle or an Intent extra as it is.
 * Normal and slow speed each keep their own progress, max and playing fields, and each setter
 * writes only its own field, so updating one speed never changes the other.
 */
package com.melnelix.peiyinkuang.speak.model;

import java.io.Serializable;

/**
 * @desc 主题分类实体
 */
public class TopicEntity implements Serializable {

    private int count;
    private String statementChinese;//中文译文

    /**
     * Defaults to 0 until it is set, like the other numeric fields.
     */
    private int collectId;//收藏id
    private String filePath;//语句音频
    private String fileId;//音频id
    private String statementId;//语句id
    private String topicId;//主题分类id
    private String statementContent;//原文

    /**
     * progress and max are independent longs that start at 0; any relation between them is kept by
     * the code that sets them.
     */
    private long progress;//当前播放进度正常
    private long max;
    private boolean isPlaying;//是否正在播放 正常

    /**
     * This is the same trio for slow playback, stored separately so that switching speed does not
     * overwrite the normal-speed position.
     */
    private long progressSlow;//当前播放进度 慢速
    private long maxSlow;
    private boolean isPlayingSlow;//是否正在播放 慢速

    /**
     * Both flags start false and change only through their setters.
     */
    private boolean hasRecord;//是否已录制
    private boolean hasShowRecordGroup;//是否分组显示


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getStatementChinese() {
        return statementChinese;
    }

    public void setStatementChinese(String statementChinese) {
        this.statementChinese = statementChinese;
    }

    public int getCollectId() {
        return collectId;
    }

    public void setCollectId(int collectId) {
        this.collectId = collectId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getStatementContent() {
        return statementContent;
    }

    public void setStatementContent(String statementContent) {
        this.statementContent = statementContent;
    }

    public String getStatementId() {
        return statementId;
    }

    public void setStatementId(String statementId) {
        this.statementId = statementId;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    /**
     * The getter isPlaying and the setter setPlaying follow the bean convention for boolean
     * fields, so introspection sees a property named playing.
     */
    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public long getProgressSlow() {
        return progressSlow;
    }

    public void setProgressSlow(long progressSlow) {
        this.progressSlow = progressSlow;
    }

    public long getMaxSlow() {
        return maxSlow;
    }

    public void setMaxSlow(long maxSlow) {
        this.maxSlow = maxSlow;
    }

    public boolean isPlayingSlow() {
        return isPlayingSlow;
    }

    public void setPlayingSlow(boolean playingSlow) {
        isPlayingSlow = playingSlow;
    }

    /**
     * Named after the field hasRecord, so bean introspection sees the property as hasRecord, not
     * record.
     */
    public boolean isHasRecord() {
        return hasRecord;
    }

    public void setHasRecord(boolean hasRecord) {
        this.hasRecord = hasRecord;
    }

    /**
     * Likewise, this flag is exposed as the property hasShowRecordGroup.
     */
    public boolean isHasShowRecordGroup() {
        return hasShowRecordGroup;
    }

    public void setHasShowRecordGroup(boolean hasShowRecordGroup) {
        this.hasShowRecordGroup = hasShowRecordGroup;
    }
}
