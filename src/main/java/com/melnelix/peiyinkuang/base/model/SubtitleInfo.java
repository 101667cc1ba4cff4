/*
 * Immutable subtitle line; its content and times are set once by the constructor.
 */
package com.melnelix.peiyinkuang.base.model;

/**
 * One subtitle line with its begin and end time in milliseconds.
 */
public class SubtitleInfo {

    private String subTitleContent;
    /**
     * The constructor does not check that beginTime is before endTime.
     */
    private long beginTime;
    private long endTime;

    public SubtitleInfo(String subTitleContent, long beginTime, long endTime) {
        this.subTitleContent = subTitleContent;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public String getSubTitleContent() {
        return subTitleContent;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
