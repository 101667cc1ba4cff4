package com.melnelix.peiyinkuang.personalCenter.model;

/**
 * A bought course as the course list sends it (gson reads it by these field names); select marks it in
 * edit mode.
 */
public class MyCourse {

    private String courseId;
    private String userId;
    private String expiryStatus;
    private String expiryTime;
    private String courseName;
    private String picture;
    private boolean select;

    public String getCourseId() {
        return courseId;
    }

    public String getUserId() {
        return userId;
    }

    public String getExpiryStatus() {
        return expiryStatus;
    }

    public String getExpiryTime() {
        return expiryTime;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getPicture() {
        return picture;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
