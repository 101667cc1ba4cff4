/*
 * Saves a dub video into GlobalUtil.DUB_DOWNLOAD_PATH when the service is started with the
 * download action and a non-empty filePath extra. If the video proxy already caches the file, it
 * is copied from the cache. If it isn't cached, or the copy returns non-zero, the file is fetched
 * over HTTP on ThreadManager.downloadPool. pendingDownloads counts network downloads still in
 * flight, and the service stops itself only when that count is zero; onDestroy then cancels the
 * last call and task it remembers.
 */
package com.melnelix.peiyinkuang.show.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.media.cache.VideoProxyServer;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.VarargsRunnable;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.utils.okhttp.request.RequestCall;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Request;

public class DubDownloadService extends Service {
    /**
     * These two fields hold only the most recently started network download: each startDownload
     * overwrites both, and cancelDownload acts on them.
     */
    private RequestCall downloadCall;
    private Runnable downloadTask;
    /**
     * Incremented in startDownload before the task is queued and decremented in either download
     * callback, so zero means no network download is still running.
     */
    private final AtomicInteger pendingDownloads = new AtomicInteger();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent returns START_NOT_STICKY, so the system won't restart the service to
        // redeliver it.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if ("DubDownloadService.download".equals(action)) {

            String filePath = intent.getStringExtra("filePath");

            // fileName is optional; without it, the saved file is named after the current time in
            // milliseconds.
            String dubName = "";
            if (intent.hasExtra("fileName")) {
                dubName = intent.getStringExtra("fileName");
            }
            if (!TextUtils.isEmpty(filePath)) {
                VideoProxyServer proxy = MyApplication.getVideoCache(MyApplication.getAppContext());
                if (proxy.isCached(filePath)) {//缓存中有
                    File cache = new File(proxy.getCachedPath(filePath));
                    String savePath = "";
                    // Example: fileName "intro" gives DUB_DOWNLOAD_PATH + "intro.mp4"; with no
                    // fileName it is DUB_DOWNLOAD_PATH + current millis + ".mp4".
                    if (TextUtils.isEmpty(dubName)) {
                        savePath = GlobalUtil.DUB_DOWNLOAD_PATH + System.currentTimeMillis() + ".mp4";
                    } else {
                        savePath = GlobalUtil.DUB_DOWNLOAD_PATH + dubName + ".mp4";
                    }


                    //从缓存中复制
                    int result = FileUtil.CopyFile(cache.getAbsolutePath(), savePath);
                    // A result of 0 is taken as a successful copy; any other result falls back to
                    // a network download of the same URL.
                    if (result == 0) {
                        ToastUtil.showLongToast("作品视频下载成功，路径:" + savePath);
                        // A cache copy is not counted in pendingDownloads, so the service stops
                        // here only when no earlier network download is still running.
                        if (pendingDownloads.get() == 0) {
                            stopSelf();
                        }
                    } else {
                        startDownload(filePath, dubName);
                    }
                } else {
                    startDownload(filePath, dubName);
                }
            } else {
                // A request without a file path, or with another action, stops the service, though
                // START_STICKY is still returned below.
                stopSelf();
            }

        } else {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * The download is counted before it is queued, so a cache copy finishing meanwhile sees it as
     * pending and doesn't stop the service.
     */
    private void startDownload(String filePath, String dubName) {

        pendingDownloads.incrementAndGet();
        // filePath and dubName are passed in that order, so params[0] is the URL and params[1] the
        // name; the save path follows the same rule as the cache branch.
        downloadTask = new VarargsRunnable(filePath, dubName) {
            @Override
            public void run(String... params) {
                String savePath = "";
                if (TextUtils.isEmpty(params[1])) {
                    savePath = GlobalUtil.DUB_DOWNLOAD_PATH + System.currentTimeMillis() + ".mp4";
                } else {
                    savePath = GlobalUtil.DUB_DOWNLOAD_PATH + params[1] + ".mp4";
                }
                downloadCall = HttpUtil.downLoadFile(params[0], savePath, new MyFileCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtil.showToast("作品视频下载失败!");
                        // Both outcomes stop the service once no other download is pending, and
                        // onDestroy then runs cancelDownload.
                        if (pendingDownloads.decrementAndGet() == 0) {
                            stopSelf();
                        }
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        ToastUtil.showLongToast("作品视频下载成功，路径:" + file.getAbsolutePath());
                        // Only the network path hands the new file to GeneralUtils.updateMedia;
                        // the cache-copy branch does not.
                        GeneralUtils.updateMedia(file);
                        if (pendingDownloads.decrementAndGet() == 0) {
                            stopSelf();
                        }
                    }

                    @Override
                    public void onBefore(Request request, int id) {
                        ToastUtil.showToast("作品视频正在后台下载...");
                    }

                });
            }
        };
        ThreadManager.downloadPool.execute(downloadTask);
    }

    /**
     * Cancels the remembered HTTP call and removes the remembered task from downloadPool if it is
     * still queued. Downloads whose references were overwritten in the fields are left alone.
     */
    private void cancelDownload() {
        if (downloadCall != null) {
            downloadCall.cancel();
            downloadCall = null;
        }
        if (downloadTask != null) {
            ThreadManager.downloadPool.remove(downloadTask);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelDownload();
    }
}
