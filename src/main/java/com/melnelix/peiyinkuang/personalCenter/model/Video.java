/*
 * Value object for one queued video download. The constructor fixes id, name and url, while
 * progress, state, total, folder, speed and list position stay settable, so the download code can
 * update the same instance as it runs. It is Serializable, so every field it holds must be
 * serializable too; all are strings or primitives.
 */
package com.melnelix.peiyinkuang.personalCenter.model;

import java.io.Serializable;

/**
 * One video of the download queue. The download table keeps its name in "course" and its course folder in
 * "course_dir": course here is the folder, videoName the file name.
 */
public class Video implements Serializable {

    private String id;
    private String videoName;
    private String url;
    /**
     * Progress, state and total are kept as the strings given; nothing here parses or checks them.
     */
    private String progress;
    private String state;
    private String total;
    private String course;
    /**
     * The constructor does not set this or the position below, so a new instance starts with speed
     * 0 and position 0 until the setters run.
     */
    private long downloadSpeed;
    private int position;

    /**
     * Takes the seven string fields in table order; only id, videoName and url have no setter
     * afterwards.
     */
    public Video(String id, String videoName, String url, String progress, String state, String total, String course) {
        this.id = id;
        this.videoName = videoName;
        this.url = url;
        this.progress = progress;
        this.state = state;
        this.total = total;
        this.course = course;
    }

    public String getId() {
        return id;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getUrl() {
        return url;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
