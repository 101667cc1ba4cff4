/*
 * Holds one subtitle line of a chosen episode: an id, start and end times each stored both as a
 * number and as display text, the subtitle text, and the MaterialRoleInfo that speaks it.
 */
package com.melnelix.peiyinkuang.material.model;

/**
 *  选中分集字幕
 *
 */
public class MaterialSubtitleInfo {
    private int id;
    private long beginTime;
    private String beginTimeText;
    private long endTime;
    private String endTimeText;
    private String subTitle;
    /**
     * Stored by reference, so changes made to a shared MaterialRoleInfo show up here as well.
     */
    private MaterialRoleInfo roleInfo;

    /**
     * Leaves every field at its default, to be filled through the setters.
     */
    public MaterialSubtitleInfo() {
    }

    /**
     * roleInfo comes before the subtitle text in the parameter list, the reverse of the field
     * order. The numeric and text times are stored separately, and nothing here keeps them in
     * step.
     */
    public MaterialSubtitleInfo(int id, long beginTime, String beginTimeText, long endTime, String endTimeText, MaterialRoleInfo roleInfo,String subtitle) {
        this.id = id;
        this.beginTime = beginTime;
        this.beginTimeText = beginTimeText;
        this.endTime = endTime;
        this.endTimeText = endTimeText;
        this.subTitle = subtitle;
        this.roleInfo = roleInfo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public String getBeginTimeText() {
        return beginTimeText;
    }

    public void setBeginTimeText(String beginTimeText) {
        this.beginTimeText = beginTimeText;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getEndTimeText() {
        return endTimeText;
    }

    public void setEndTimeText(String endTimeText) {
        this.endTimeText = endTimeText;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public MaterialRoleInfo getRoleInfo() {
        return roleInfo;
    }

    public void setRoleInfo(MaterialRoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }
}
