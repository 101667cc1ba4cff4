/*
 * Carries the facts about one downloaded course folder that a list row needs, plus an edit-mode
 * mark. Being Serializable, it can be put into an Intent or Bundle as a whole.
 */
package com.melnelix.peiyinkuang.personalCenter.model;

import java.io.Serializable;

/**
 * A downloaded course folder: name, path, cover picture, number of downloaded videos, size in MB and
 * last change time; select marks it in edit mode.
 */
public class DirInfo implements Serializable {

    private String name;
    private String path;
    private String picPath;
    private int download;
    /**
     * Kept as text rather than as a number; this class does no arithmetic on it.
     */
    private String size;
    private long updateTime;
    /**
     * Neither constructor sets it, so every new folder starts unselected.
     */
    private boolean select;

    /**
     * Leaves every field at its default: null strings, a zero count and time, and unselected.
     */
    public DirInfo() {
    }

    public DirInfo(String name, String path, String picPath, int download, String size, long updateTime) {
        this.name = name;
        this.path = path;
        this.picPath = picPath;
        this.download = download;
        this.size = size;
        this.updateTime = updateTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public int getDownload() {
        return download;
    }

    public String getSize() {
        return size;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
