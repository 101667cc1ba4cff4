/*
 * Runs one video download on its own thread. It makes sure the course folder exists, URL-encodes
 * the video's path and hands a file download to HttpUtil with a callback. Each progress callback
 * writes total and progress into the video's download_info row and posts a DOWNLOADING event. On
 * success or error the row is deleted, DownloaderService.currentTask is cleared, a FINISH or INIT
 * event is posted and DownloaderService is started with a NEXT_TASK intent. getCall returns the
 * request handle that run stores.
 */
package com.melnelix.peiyinkuang.mydownload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melnelix.peiyinkuang.base.event.CourseDownLoadEvent;
import com.melnelix.peiyinkuang.mydownload.dao.DownloadDao;
import com.melnelix.peiyinkuang.mydownload.service.DownloaderService;
import com.melnelix.peiyinkuang.personalCenter.model.Video;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.utils.okhttp.request.RequestCall;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;

public class DownloadThread extends Thread {

    /**
     * Root folder for downloads; a video lands at downloadPath + course + "/" + videoName +
     * ".mp4".
     */
    public static final String downloadPath = GlobalUtil.MY_DOWNLOAD_PATH;
    private final Video video;
    private Context context;
    private DownloadDao downloadDao;
    /**
     * Speed-sampling state shared across progress callbacks. Both start at 0, so the first
     * callback always takes a sample, and that sample counts every byte received so far.
     */
    private long lastSpeedTime = 0, lastSpeedBytes = 0;
    /**
     * Stays null until run has issued the download request, so getCall returns null before that.
     */
    private RequestCall call;

    public DownloadThread(Context context, Video video) {
        super();
        this.context = context;
        this.video = video;
    }

    @Override
    public void run() {
        // One folder per course; mkdirs also creates any missing parent folders.
        File file = new File(GlobalUtil.MY_DOWNLOAD_PATH + video.getCourse());
        if (!file.exists()) {
            file.mkdirs();
        }
        // If encoding throws, url keeps the unencoded value read from the video.
        String url = "";
        try {
            video.setState("DOWNLOADING");
            downloadDao = DownloadDao.getInstance(context.getApplicationContext());
            url = video.getUrl();
            LogUtil.e("");
            // The whole string is encoded, including '/'. For example "a b/c" becomes "a+b%2Fc",
            // and the next step turns it into "a%20b%2Fc".
            url = URLEncoder.encode(url, "UTF-8");
                /*ENCODE后空格会变成“+”，替换为%20*/
            url = url.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The encoded path is appended to a fixed host prefix, and the file is written to the
        // course folder under the video name with an .mp4 suffix.
        call = HttpUtil.downLoadFile("https://media.dubbing.example/Video" + url, downloadPath + video.getCourse() + "/" + video.getVideoName() + ".mp4", new MyFileCallBack() {

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.i("failure=" + e.getMessage());
                ToastUtil.showLong(context, video.getVideoName() + "下载失败");
                // On failure the queue row is removed, so the item leaves the queue, and its state
                // goes back to INIT so it shows as not downloaded.
                downloadDao.delete("course_id=?", new String[]{video.getId()});
                // currentTask is cleared before the NEXT_TASK intent is sent, in both completion
                // paths.
                DownloaderService.currentTask = null;
                video.setState("INIT");
                new CourseDownLoadEvent("INIT", video).sendEvent();
                Intent intent = new Intent(context, DownloaderService.class);
                intent.setAction("NEXT_TASK");
                GeneralUtils.startService(context, intent);
            }

            @Override
            public void onResponse(File response, int id) {
                file.renameTo(new File(downloadPath + video.getCourse() + "/" + video.getVideoName() + ".mp4"));
                // On success the same cleanup runs as on error, but the state and event are
                // FINISH.
                downloadDao.delete("course_id=?", new String[]{video.getId()});
                DownloaderService.currentTask = null;
                video.setState("FINISH");
                CourseDownLoadEvent courseDownLoadEvent = new CourseDownLoadEvent("FINISH", video);
                courseDownLoadEvent.sendEvent();
                Intent intent = new Intent(context, DownloaderService.class);
                intent.setAction("NEXT_TASK");
                GeneralUtils.startService(context, intent);
            }

            /**
             * 下载中更新数据库并发送进度事件
             */
            @Override
            public void inProgress(float progress, long current, long total, int id) {
                if (total <= current) {
                    video.setState("FINISH");
                } else {
                    video.setState("DOWNLOADING");
                }
                long currentTimeMillis = System.currentTimeMillis();
                // 每秒计算一次下载速度
                if (currentTimeMillis - lastSpeedTime >= 1000) {
                    long bytesSinceLastTick = current - lastSpeedBytes;
                    video.setDownloadSpeed(bytesSinceLastTick);
                    lastSpeedBytes = current;
                    lastSpeedTime = currentTimeMillis;
                }
                // Progress and total are kept as strings, matching the text columns of
                // download_info.
                video.setProgress(String.valueOf(current));
                video.setTotal(String.valueOf(total));
                ContentValues contentValues = new ContentValues();
                contentValues.put("total", String.valueOf(total));
                contentValues.put("progress", String.valueOf(current));
                // Every progress callback writes to the database through the synchronized update,
                // keyed by the video id in course_id.
                downloadDao.update(contentValues, "course_id=?", new String[]{video.getId()});
                // The event always carries DOWNLOADING, even when current has reached total;
                // FINISH is only posted from onResponse.
                video.setState("DOWNLOADING");
                CourseDownLoadEvent courseDownLoadEvent = new CourseDownLoadEvent("DOWNLOADING", video);
                courseDownLoadEvent.sendEvent();
            }
        });
    }

    /**
     * Returns the handle stored by run, or null if run has not yet reached the download request.
     */
    public RequestCall getCall() {
        return call;
    }
}
