/*
 * Reports the status of a background-music download as an integer state, a source path, a list
 * position and, optionally, a local file path. The two populated constructors differ only in
 * filePath. The three-argument form leaves it null, so getFilePath can return null.
 */
package com.melnelix.peiyinkuang.base.event;

public class BgmDownLoadEvent {

    /** 下载状态 */
    private int downState;

    private String bgmPath;

    private int position;

    private String filePath;

    /**
     * Leaves downState and position at 0 and both strings null until the setters fill them.
     */
    public BgmDownLoadEvent() {
    }

    public BgmDownLoadEvent(int downState, String bgmPath, int position) {
        this.downState = downState;
        this.bgmPath = bgmPath;
        this.position = position;
    }

    public BgmDownLoadEvent(int downState, String bgmPath, String filePath, int position) {
        this.downState = downState;
        this.bgmPath = bgmPath;
        this.filePath = filePath;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getDownState() {
        return downState;
    }

    public void setDownState(int downState) {
        this.downState = downState;
    }

    public String getBgmPath() {
        return bgmPath;
    }

    public void setBgmPath(String bgmPath) {
        this.bgmPath = bgmPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
