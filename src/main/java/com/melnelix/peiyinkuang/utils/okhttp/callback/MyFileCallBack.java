/*
 * Streams the body in 8 KB reads to a file during parseNetworkResponse, on the network thread, and
 * posts progress through the shared main handler from OkHttpUtils. The destination must be set
 * through the constructor or setDestPath before the response arrives.
 */
package com.melnelix.peiyinkuang.utils.okhttp.callback;

import android.os.Handler;

import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Saves the answer body to a file and reports progress while doing it. The file is the path given
 * to HttpUtil.downLoadFile, or else the directory and name given to the constructor.
 */
public abstract class MyFileCallBack extends Callback<File> {

    private String destFileDir;
    private String destFileName;

    public MyFileCallBack() {
    }

    public MyFileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    /**
     * Sets the file the body is written to.
     */
    public void setDestPath(String destPath) {
        if (destPath == null) return;
        File file = new File(destPath);
        this.destFileDir = file.getParent();
        this.destFileName = file.getName();
    }

    @Override
    public File parseNetworkResponse(Response response, final int id) throws Exception {
        // Without a file name it throws, which RequestCall reports as onError.
        if (destFileName == null) {
            throw new IOException("no destination file");
        }
        // With no directory, the name is taken relative to the working directory. The result of
        // mkdirs is not checked, and an existing file is overwritten.
        File dir = destFileDir == null ? null : new File(destFileDir);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, destFileName);
        Handler main = OkHttpUtils.getInstance().getPostMainThread();
        byte[] buf = new byte[8192];
        final long total = response.body().contentLength();
        long sum = 0;
        int lastPercent = -1;
        try (InputStream is = response.body().byteStream();
             FileOutputStream fos = new FileOutputStream(file)) {
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // Progress is posted only when the whole percent changes: for a 10 MB body, 1% is
                // about 105,000 bytes, or about 13 full reads. With unknown length (-1), every
                // read posts, with progress 0.
                int percent = total > 0 ? (int) (sum * 100 / total) : -1;
                if (percent != lastPercent || total <= 0) {
                    lastPercent = percent;
                    final long finalSum = sum;
                    main.post(() -> inProgress(total > 0 ? finalSum * 1.0f / total : 0f, finalSum, total, id));
                }
            }
            fos.flush();
        }
        return file;
    }
}
