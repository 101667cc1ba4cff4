// Stand-in for Tencent COS (com.tencent.cos.xml): copies the file into the app.upload.dir folder and reports progress and the result.
package com.tencent.cos.xml.transfer;

import android.os.Handler;
import android.os.Looper;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class COSXMLUploadTask {

    /** Result of a finished upload; accessUrl is the address the backend stand-in serves the copy from. */
    public static class COSXMLUploadTaskResult extends CosXmlResult {
    }

    /** The uploads run one after another on one worker thread, as a queue of transfers. */
    private static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cos-upload");
        t.setDaemon(true);
        return t;
    });

    private final PutObjectRequest request;
    private volatile CosXmlProgressListener progressListener;
    private volatile CosXmlResultListener resultListener;
    private volatile boolean cancelled;

    COSXMLUploadTask(PutObjectRequest request) {
        this.request = request;
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        this.progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        this.resultListener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    void start() {
        Runnable begin = () -> UPLOADS.execute(this::run);
        Looper main = Looper.getMainLooper();
        if (main != null) {
            new Handler(main).post(begin);
        } else {
            begin.run();
        }
    }

    private void run() {
        if (cancelled) {
            return;
        }
        String dir = System.getProperty("app.upload.dir");
        if (dir == null || dir.isEmpty()) {
            fail("app.upload.dir is not set", null);
            return;
        }
        // Only the source path and the object path are read; the bucket and the MD5 flag are
        // ignored, whereas COS stores the object in the named bucket and can send an MD5 check.
        File src = new File(request.getSrcPath());
        String relative = request.getCosPath().replaceFirst("^/+", "");
        File dest = new File(dir, relative);
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            fail("cannot create " + parent, null);
            return;
        }
        long total = src.length();
        long done = 0;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (cancelled) {
                    out.close();
                    dest.delete();
                    return;
                }
                out.write(buf, 0, n);
                done += n;
                CosXmlProgressListener p = progressListener;
                if (p != null) {
                    p.onProgress(done, total);
                }
            }
        } catch (Exception e) {
            dest.delete();
            fail("cannot copy " + src + ": " + e.getMessage(), e);
            return;
        }
        if (total == 0) {
            CosXmlProgressListener p = progressListener;
            if (p != null) {
                p.onProgress(0, 0);
            }
        }
        if (cancelled) {
            return;
        }
        COSXMLUploadTaskResult result = new COSXMLUploadTaskResult();
        String server = System.getProperty("app.server");
        if (server != null && !server.isEmpty()) {
            // The address points at the local copy rather than a COS bucket: app.server S/ with
            // object path /a/b.mp3 gives S/a/b.mp3, and without app.server it is the copy's file
            // URI.
            result.accessUrl = server.replaceFirst("/+$", "") + "/" + relative;
        } else {
            result.accessUrl = dest.toURI().toString();
        }
        CosXmlResultListener r = resultListener;
        if (r != null) {
            r.onSuccess(request, result);
        }
    }

    private void fail(String message, Throwable cause) {
        if (cancelled) {
            return;
        }
        CosXmlResultListener r = resultListener;
        if (r != null) {
            r.onFail(request, new CosXmlClientException(message, cause), null);
        }
    }
}
