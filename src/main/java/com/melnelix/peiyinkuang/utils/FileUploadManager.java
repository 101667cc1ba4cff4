/*
 * Uploads either one file or a list of files to a COS bucket through a TransferManager from
 * HttpUtil, and reports progress, success and failure to an UploadCallback through the main-thread
 * poster from OkHttpUtils. upload() picks the path from the type fixed by the constructor. Each
 * path queues COSXMLUploadTask objects in taskList, and when any were queued it arms a watchdog
 * through countDown. The watchdog retries through reUpload, up to three attempts in all, if no
 * progress has arrived after WAIT_TIME. For lists, a second check after TIME_OUT reports success
 * if every task has been counted. Progress, counters and the check runnables are shared between
 * the SDK listeners and the posted runnables, and release() cancels the tasks and pending checks
 * after each final outcome.
 */
package com.melnelix.peiyinkuang.utils;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferManager;
import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 文件上传管理类
 *
 */
public class FileUploadManager {
    //上传文件类型：单个文件
    private static final int UPLOAD_ONE_FILE = 0;
    //上传文件类型：多个文件
    private static final int UPLOAD_MORE_FILE = 1;
    //已完成的上传任务数
    private int taskCount = 0;
    //已上传完成的文件长度
    private long currLength = 0;
    //上传进度
    private int uploadProgress = 0;
    //上传的次数
    private int attempt = 1;
    //检测上传进度运行的类
    private Runnable progressCheck;
    //上传超时时间运行的类
    private Runnable timeoutCheck;
    //默认等待时间
    private static final int WAIT_TIME = 5000;
    //超时时间
    private static final int TIME_OUT = 30000;
    //上传任务回调
    private UploadCallback callback;
    //文件列表
    private List<UploadFileInfo> files;
    //单个文件
    private File file;
    /**
     * Tasks of the current attempt only: cancelAllTask cancels and clears them, so a retry fills
     * the list again from empty.
     */
    private List<COSXMLUploadTask> taskList;
    //上传文件类型
    private int type = UPLOAD_ONE_FILE;
    //是否加速上传
    private boolean isSpeedUp;

    /**
     * 设置是否加速
     * @param speedUp
     */
    public void setSpeedUp(boolean speedUp) {
        // Read only when a path calls HttpUtil.getTransferManager, so a change affects uploads
        // started afterwards, including retries.
        isSpeedUp = speedUp;
    }

    /**
     * 上传单个文件
     * @param file  文件
     * @param callback 回调
     */
    public FileUploadManager(File file, UploadCallback callback) {
        this(file,false,callback);
    }

    /**
     * 上传单个文件
     * @param file  文件
     * @param callback 回调
     */
    public FileUploadManager(File file, boolean isSpeedUp,UploadCallback callback) {
        // type keeps its default UPLOAD_ONE_FILE here, so upload() takes the single-file path.
        this.file = file;
        this.isSpeedUp = isSpeedUp;
        this.callback = callback;
        taskList = new ArrayList<>();
    }

    /**
     * 上传多个文件
     * @param files 待上传的文件列表
     * @param callback 回调
     */
    public FileUploadManager(List<UploadFileInfo> files, UploadCallback callback) {
        this(files,false,callback);
    }

    /**
     * 上传多个文件
     * @param files 待上传的文件列表
     * @param callback 回调
     */
    public FileUploadManager(List<UploadFileInfo> files, boolean isSpeedUp,UploadCallback callback) {
        // Marks the instance as a list upload; files is used as given, and each entry later
        // receives its cosPath and accessUrl.
        this.type = UPLOAD_MORE_FILE;
        this.files = files;
        this.isSpeedUp = isSpeedUp;
        this.callback = callback;
        taskList = new ArrayList<>();
    }

    /**
     * 开始上传
     */
    public void upload() {
        if (type == UPLOAD_ONE_FILE) {
            uploadOneFile();
        } else if (type == UPLOAD_MORE_FILE) {
            uploadMoreFile();
        }
        // The early-failure paths return before adding a task, so after onFail no watchdog is
        // armed.
        if (!taskList.isEmpty()) {
            countDown();
        }
    }

    /**
     * 上传单个文件
     */
    private void uploadOneFile() {
        if (file == null || !file.exists()) {
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        // A UUID without its four dashes leaves 32 hex characters, so each attempt uploads under a
        // new object key.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        // Random 32-character name plus the original extension taken from the last dot, if any.
        final String cosPath = "/apiUpload/android/" + uuid + (file.getName().lastIndexOf(".") < 0 ? "" : file.getName().substring(file.getName().lastIndexOf(".")));
        PutObjectRequest put = new PutObjectRequest("sampleappmedia-0000000000", cosPath, file.getAbsolutePath());
        // Reset so that on a retry the watchdog sees 0 until the new task reports progress.
        uploadProgress = 0;
        TransferManager transferManager = HttpUtil.getTransferManager(isSpeedUp);
        COSXMLUploadTask uploadTask = transferManager.upload(put, null);
        taskList.add(uploadTask);
        uploadTask.setCosXmlProgressListener((complete, target) -> {
            // Float ratio truncated to an int, e.g. 250 of 1000 bytes gives (int) 25.0 = 25.
            int progress = (int) (complete * 1.0f / target * 100);
            uploadProgress = progress;
            // Updates that truncate to 0 are not posted, and the upper bound drops anything past
            // 100.
            if (progress > 0 && progress < 101 && callback != null) {
                OkHttpUtils.getInstance().getPostMainThread().post(() -> {
                    // Reads the field when the post runs rather than the captured value, so it
                    // shows the latest progress at that moment.
                    callback.onProgress(uploadProgress, complete, target);
                });
            }
        });
        uploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {
                COSXMLUploadTask.COSXMLUploadTaskResult result = (COSXMLUploadTask.COSXMLUploadTaskResult) cosXmlResult;
                OkHttpUtils.getInstance().getPostMainThread().post(() -> {
                    // The watchdog is cancelled first so that a pending progress check cannot
                    // start reUpload after success has been reported.
                    cancelCountDown();
                    if (callback != null) {
                        callback.onSuccess(cosPath, result.accessUrl);
                    }
                    release();
                });
            }

            @Override
            public void onFail(CosXmlRequest cosXmlRequest, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                // When the client exception is null, the service exception's message is logged
                // instead.
                LogUtil.i("Failed: " + (clientException == null ? serviceException.getMessage() : clientException.toString()));
                OkHttpUtils.getInstance().getPostMainThread().post(() -> {
                    if (callback != null) {
                        cancelAllTask();
                        callback.onFail();
                        release();
                    }
                });
            }
        });
    }

    /**
     * 上传多个文件
     */
    private void uploadMoreFile() {
        long totalSize = 0;
        try {
            for (UploadFileInfo info : files) {
                File file = new File(info.getFilePath());
                if (file.exists()) {
                    String uuid = UUID.randomUUID().toString().replaceAll("-", "");
                    // Unlike the single-file path there is no check for a dot. A name without one
                    // makes substring(-1) throw, the catch reports onFail, and no task is queued.
                    String cosPath = "/apiUpload/android/" + uuid + file.getName().substring(file.getName().lastIndexOf("."));
                    info.setCosPath(cosPath);
                    // The byte total of all files is the denominator for the combined progress
                    // below.
                    totalSize = totalSize + file.length();
                } else {
                    if (callback != null) {
                        callback.onFail();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFail();
            }
            return;
        }

        TransferManager transferManager = HttpUtil.getTransferManager(isSpeedUp);
        final long finalTotalSize = totalSize;
        // size is the number of successes that must be counted before onSuccess(files) is posted.
        final int size = files.size();
        taskCount = 0;
        currLength = 0;
        // One slot per task, indexed by taskIndex, so repeated updates from one file overwrite its
        // slot instead of being added twice.
        final long[] sentBytes = new long[size];
        int nextIndex = 0;
        for (final UploadFileInfo uploadInfo : files) {
            final int taskIndex = nextIndex++;
            PutObjectRequest put = new PutObjectRequest("sampleappmedia-0000000000", uploadInfo.getCosPath(), uploadInfo.getFilePath());
            // Turns on the request's MD5 option for list uploads; the single-file request leaves
            // it at its default.
            put.setNeedMD5(true);
            COSXMLUploadTask uploadTask = transferManager.upload(put, null);
            taskList.add(uploadTask);
            uploadTask.setCosXmlProgressListener((complete, target) -> {
                // Adds the bytes sent by every file, e.g. total 3000, first file of 1000 done and
                // 500 sent of the next gives 1500 / 3000 = 50.
                long currProgress = 0;
                synchronized (sentBytes) {
                    sentBytes[taskIndex] = complete;
                    for (long sent : sentBytes) {
                        currProgress += sent;
                    }
                    // The running total is the sum of the bytes each file has sent.
                    currLength = currProgress;
                }
                // If every file is empty, finalTotalSize is 0. The float division then gives NaN
                // or infinity, which casts to 0 or Integer.MAX_VALUE, so the range check posts
                // nothing.
                int progress = (int) (currProgress * 1.0f / finalTotalSize * 100);
                uploadProgress = progress;
                final long postedProgress = currProgress;
                if (progress > 0 && progress < 101 && callback != null) {
                    OkHttpUtils.getInstance().getPostMainThread().post(() -> {
                        callback.onProgress(uploadProgress, postedProgress, finalTotalSize);
                    });
                }
            });
            uploadTask.setCosXmlResultListener(new CosXmlResultListener() {
                @Override
                public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {
                    COSXMLUploadTask.COSXMLUploadTaskResult result = (COSXMLUploadTask.COSXMLUploadTaskResult) cosXmlResult;
                    // Set before counting, so the list passed to onSuccess carries every file's
                    // URL.
                    uploadInfo.setAccessUrl(result.accessUrl);
                    // The lock makes concurrent completions each count once, so only the
                    // completion that reaches size posts success.
                    synchronized (FileUploadManager.this) {
                        taskCount++;
                        if (taskCount == size) {
                            // Counters are cleared so that a later upload() on the same instance
                            // starts from zero.
                            taskCount = 0;
                            currLength = 0;
                            if (callback != null) {
                                OkHttpUtils.getInstance().getPostMainThread().post(() -> {
                                    //完成任务，取消倒计时
                                    cancelCountDown();
                                    callback.onSuccess(files);
                                    release();
                                });
                            }
                        }
                    }
                }

                @Override
                public void onFail(CosXmlRequest cosXmlRequest, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                    // A failure of any one file ends the whole batch: the posted runnable cancels
                    // every other task, reports onFail once, and releases.
                    taskCount = 0;
                    currLength = 0;
                    if (callback != null) {
                        OkHttpUtils.getInstance().getPostMainThread().post(() -> {
                            cancelAllTask();
                            callback.onFail();
                            release();
                        });
                    }
                }
            });
        }
    }

    /**
     * 重新上传
     */
    private void reUpload() {
        // Runs from progressCheck, which fires only when uploadProgress is still 0 or less, so the
        // counters restart for a fresh attempt.
        taskCount = 0;
        currLength = 0;
        uploadProgress = 0;
        // attempt starts at 1, so there are at most three attempts before onFail is reported.
        if (attempt >= 3) {
            release();
            if (callback != null) {
                callback.onFail();
            }
        } else {
            attempt++;
            // The stale tasks are cancelled and cleared before upload() queues new ones and calls
            // countDown again, which re-arms both checks.
            cancelAllTask();
            upload();
        }
    }

    /**
     * 取消全部任务
     */
    private void cancelAllTask() {
        if (taskList == null) {
            return;
        }
        for (COSXMLUploadTask task : taskList) {
            task.cancel();
        }
        taskList.clear();
        // Unlike cancelCountDown, the runnables are removed from the queue but their fields are
        // kept.
        if (progressCheck != null) {
            OkHttpUtils.getInstance().getPostMainThread().removeCallbacks(progressCheck);
        }
        if (timeoutCheck != null) {
            OkHttpUtils.getInstance().getPostMainThread().removeCallbacks(timeoutCheck);
        }
    }

    /**
     * 取消倒计时
     */
    private void cancelCountDown() {
        if (progressCheck != null) {
            OkHttpUtils.getInstance().getPostMainThread().removeCallbacks(progressCheck);
            progressCheck = null;
        }
        if (timeoutCheck != null) {
            OkHttpUtils.getInstance().getPostMainThread().removeCallbacks(timeoutCheck);
            timeoutCheck = null;
        }
    }

    /**
     * 检测上传进度方法
     */
    private void countDown() {
        // Fires once, WAIT_TIME (5000 ms) after upload(). A transfer that has reported any
        // progress by then is not watched again on this attempt.
        progressCheck = () -> {
            LogUtil.i("检测上传进度:" + uploadProgress);
            BuglyLog.i("sampleapp","检测上传进度:" + uploadProgress);
            // The 0 written by the start of an attempt or by reUpload stays in place until a
            // progress update above 0 arrives.
            if (uploadProgress <= 0) {
                reUpload();
            }
        };
        OkHttpUtils.getInstance().getPostMainThread().postDelayed(progressCheck, WAIT_TIME);
        if (type == UPLOAD_MORE_FILE) {
            // Checked once, TIME_OUT (30000 ms) after upload(). It reports success only if
            // taskCount equals the list size at that moment.
            timeoutCheck = () -> {
                if (taskCount == files.size()) {
                    taskCount = 0;
                    currLength = 0;
                    if (callback != null) {
                        //完成任务,取消倒计时并释放
                        cancelCountDown();
                        callback.onSuccess(files);
                        release();
                    }
                }
            };
            OkHttpUtils.getInstance().getPostMainThread().postDelayed(timeoutCheck, TIME_OUT);
        }
    }


    /**
     * Public, so a caller can also abort an upload; it cancels the tasks and pending checks
     * without calling the callback.
     */
    public void release() {
        cancelAllTask();
        if (progressCheck != null) {
            OkHttpUtils.getInstance().getPostMainThread().removeCallbacks(progressCheck);
            progressCheck = null;
        }
        if (timeoutCheck != null) {
            OkHttpUtils.getInstance().getPostMainThread().removeCallbacks(timeoutCheck);
            timeoutCheck = null;
        }
    }
}
