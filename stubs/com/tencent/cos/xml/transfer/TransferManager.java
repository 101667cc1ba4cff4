// Stand-in for Tencent COS (com.tencent.cos.xml): uploads go to the local folder the app.upload.dir setting names.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.model.object.PutObjectRequest;

public class TransferManager {

    public TransferManager() {
    }

    /**
     * Starts the upload of the request's file; the copy begins once the caller's current main-thread
     * work is done, so the listeners set on the returned task right after this call all get reports.
     */
    public COSXMLUploadTask upload(PutObjectRequest request, String uploadId) {
        COSXMLUploadTask task = new COSXMLUploadTask(request);
        task.start();
        return task;
    }
}
