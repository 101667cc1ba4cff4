/*
 * Bundles the details of a work that is under review or was rejected in review: element id and
 * name, cover path, video path, folder path, result video path and an int dubType. It implements
 * Serializable. toString prints every field for logging.
 */
package com.melnelix.peiyinkuang.material.model;

import java.io.Serializable;

/**
 * 审核中跟审核未通过的作品详情
 */
public class ReviewDetailEntity implements Serializable {
    private String elementId;
    private String elementName;
    private String coverPath;
    private String videoPath;
    private String foldersPath;
    private int dubType;
    private String resultVideoPath;

    /**
     * All seven fields are set at once; each field also has a setter for later changes.
     */
    public ReviewDetailEntity(String elementId, String elementName, String coverPath, String videoPath, String foldersPath, int dubType, String resultVideoPath) {
        this.elementId = elementId;
        this.elementName = elementName;
        this.coverPath = coverPath;
        this.videoPath = videoPath;
        this.foldersPath = foldersPath;
        this.dubType = dubType;
        this.resultVideoPath = resultVideoPath;
    }
    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getFoldersPath() {
        return foldersPath;
    }

    public void setFoldersPath(String foldersPath) {
        this.foldersPath = foldersPath;
    }

    public int getDubType() {
        return dubType;
    }

    public void setDubType(int dubType) {
        this.dubType = dubType;
    }

    public String getResultVideoPath() {
        return resultVideoPath;
    }

    public void setResultVideoPath(String resultVideoPath) {
        this.resultVideoPath = resultVideoPath;
    }

    @Override
    public String toString() {
        // Prints resultVideoPath first, ahead of the order the fields are declared in. Each string
        // is quoted and dubType is printed unquoted; a null path shows as the text null inside its
        // quotes.
        return "ReviewDetailEntity{" +
                "resultVideoPath='" + resultVideoPath + '\'' +
                ", elementId='" + elementId + '\'' +
                ", elementName='" + elementName + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", foldersPath='" + foldersPath + '\'' +
                ", dubType=" + dubType +
                '}';
    }
}
