/*
 * Carries one downloaded video for list rows and for the watch records that DownloadDbHelper reads
 * back, which fill in progress and duration.
 */
package com.melnelix.peiyinkuang.personalCenter.model;

/**
 * A downloaded video file: name, path, size, last change time, duration and watched progress; select
 * marks it in edit mode.
 */
public class DownFile {

    private String name;
    private String path;
    private boolean select;
    private long lastModified;
    private long size;
    private long duration;
    /**
     * In milliseconds, like duration, when it comes from DownloadDbHelper.
     */
    private long progress;
    private char[] nameChar;

    /**
     * Only name, path and mark are set here. Size, time, duration and progress start at 0, and
     * nameChar starts null, until their setters run.
     */
    public DownFile(String name, String path, boolean select) {
        this.name = name;
        this.path = path;
        this.select = select;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show here as well.
     */
    public char[] getNameChar() {
        return nameChar;
    }

    public void setNameChar(char[] nameChar) {
        this.nameChar = nameChar;
    }
}
