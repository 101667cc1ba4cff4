/*
 * Serializable record for one course on the course-selection page. CourseFragment fills it by
 * having Gson parse the server's course entries. The constructors let other code build entries
 * directly from only a language, an item type, a name or search fields. Every field is read and
 * written through plain getters and setters with no checks.
 */
package com.melnelix.peiyinkuang.elective.model;

import java.io.Serializable;

/**
 * 选课页面课程实体
 */
public class Course implements Serializable {

    private String picture;
    private int courseId;
    private int languageId;
    private String keywords;
    private int tag;
    /**
     * Prices are floats; no currency or rounding is applied here.
     */
    private float price;
    private int auditionCount;
    private float originalPrice;
    private String courseName;
    private String lecturer;
    private String classHours;
    /**
     * Boxed so it can be null: the languageId-only constructor, and any Gson parse that lacks this
     * key, leave it null.
     */
    private Integer itemType;

    /**
     * Leaves itemType null and every other field at its Java default, 0 or null.
     */
    public Course(int languageId) {
        this.languageId = languageId;
    }

    public Course(int languageId, int itemType) {
        this.languageId = languageId;
        this.itemType = itemType;
    }

    public Course(int languageId, int itemType, String courseName) {
        this.languageId = languageId;
        this.itemType = itemType;
        this.courseName = courseName;
    }

    public Course(String keywords, int tag, String courseName, int languageId, int itemType) {
        this.keywords = keywords;
        this.tag = tag;
        this.courseName = courseName;
        this.languageId = languageId;
        this.itemType = itemType;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getAuditionCount() {
        return auditionCount;
    }

    public void setAuditionCount(int auditionCount) {
        this.auditionCount = auditionCount;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(float originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getLecturer() {
        return lecturer;
    }

    public void setLecturer(String lecturer) {
        this.lecturer = lecturer;
    }

    public String getClassHours() {
        return classHours;
    }

    public void setClassHours(String classHours) {
        this.classHours = classHours;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * May return null, so unboxing the result into an int throws NullPointerException when
     * itemType was never set.
     */
    public Integer getItemType() {
        return itemType;
    }

    /**
     * Takes a primitive, so once itemType is set it can no longer be put back to null through this
     * setter.
     */
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
