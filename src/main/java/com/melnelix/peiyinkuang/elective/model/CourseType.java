/*
 * Serializable container for course-selection data: one list of Course objects per language group,
 * plus the scrolling notices. Each list starts null and stays null unless it is set. The getters
 * hand back the stored list itself, so changes made through a returned list show up in this
 * object.
 */
package com.melnelix.peiyinkuang.elective.model;

import java.io.Serializable;
import java.util.List;

/**
 * 课程模型
 */
public class CourseType implements Serializable {
    private List<Course> english; //英语
    private List<Course> japanese; //日语
    private List<Course> korean; //韩语
    private List<Course> french; //法语
    private List<Course> german; //德语
    private List<Course> spanish; //西班牙
    private List<Course> other; //其他

    private List<Notice> notices; // 滚动信息

    public List<Course> getEnglish() {
        return english;
    }

    public void setEnglish(List<Course> english) {
        this.english = english;
    }

    public List<Course> getJapanese() {
        return japanese;
    }

    public void setJapanese(List<Course> japanese) {
        this.japanese = japanese;
    }

    public List<Course> getKorean() {
        return korean;
    }

    public void setKorean(List<Course> korean) {
        this.korean = korean;
    }

    public List<Course> getFrench() {
        return french;
    }

    public void setFrench(List<Course> french) {
        this.french = french;
    }

    public List<Course> getGerman() {
        return german;
    }

    public void setGerman(List<Course> german) {
        this.german = german;
    }

    public List<Course> getSpanish() {
        return spanish;
    }

    public void setSpanish(List<Course> spanish) {
        this.spanish = spanish;
    }

    public List<Course> getOther() {
        return other;
    }

    public void setOther(List<Course> other) {
        this.other = other;
    }

    /**
     * Returns null when no notices were set, so callers must check before iterating.
     */
    public List<Notice> getNotices() {
        return notices;
    }

    public void setNotices(List<Notice> notices) {
        this.notices = notices;
    }

    /**
     * Lists only the seven course groups; notices are left out of the text, and a group that is
     * null prints as null.
     */
    @Override
    public String toString() {
        return "CourseType{" +
                "english=" + english +
                ", japanese=" + japanese +
                ", korean=" + korean +
                ", french=" + french +
                ", german=" + german +
                ", spanish=" + spanish +
                ", other=" + other +
                '}';
    }
}
