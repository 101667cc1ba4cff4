/*
 * Mutable holder filled in two steps. The file name and local path come from the constructor or
 * setters, and the storage path and access URL are set once the upload is done. cosPath and
 * accessUrl stay null until something sets them.
 */
package com.melnelix.peiyinkuang.base.model;

/**
 * A file to upload: its key name, local path, and after the upload its storage path and access URL.
 */
public class UploadFileInfo {

    private String fileName;
    private String filePath;
    private String cosPath;
    private String accessUrl;

    /**
     * Leaves every field null, so all four must come through setters.
     */
    public UploadFileInfo() {
    }

    public UploadFileInfo(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCosPath() {
        return cosPath;
    }

    public void setCosPath(String cosPath) {
        this.cosPath = cosPath;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }
}
