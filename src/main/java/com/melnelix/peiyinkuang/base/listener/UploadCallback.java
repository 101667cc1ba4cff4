/*
 * Receives the results of a file upload: success with a URL and file, success with a list of file
 * details, failure, or progress in bytes.
 */
package com.melnelix.peiyinkuang.base.listener;

import com.melnelix.peiyinkuang.base.model.UploadFileInfo;

import java.util.List;

public interface UploadCallback {
    //文件上传成功
    void onSuccess(String imgUrl, String newFile);

    void onSuccess(List<UploadFileInfo> fileInfos);

    //文件上传失败
    void onFail();

    //文件上传进度
    void onProgress(int progress, long currentBytes, long totalBytes);
}
