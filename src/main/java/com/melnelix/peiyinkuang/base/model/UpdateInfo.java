package com.melnelix.peiyinkuang.base.model;

/**
 * A new app version as the update check sends it (gson reads it by these field names).
 */
public class UpdateInfo {

    private String downloadUrl;
    private String appContent;
    private int updateType;
    private int version;
    private String fileMd5;

    public UpdateInfo(String downloadUrl, String appContent, int updateType, int version, String fileMd5) {
        this.downloadUrl = downloadUrl;
        this.appContent = appContent;
        this.updateType = updateType;
        this.version = version;
        this.fileMd5 = fileMd5;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getAppContent() {
        return appContent;
    }

    public int getUpdateType() {
        return updateType;
    }

    public int getVersion() {
        return version;
    }

    public String getFileMd5() {
        return fileMd5;
    }
}
