/*
 * Keeps a queue of video downloads in the DownloadDao table and runs at most one DownloadThread at
 * a time, held in the static currentTask. The intent action picks the operation: INIT queues a
 * video as WAIT and tries to start the next task, PAUSE marks a video PAUSE and cancels its
 * request if it is the running one, and NEXT_TASK starts the first waiting row if any. A task
 * starts only while currentTask is null, and its row is set to DOWNLOADING first.
 */
package com.melnelix.peiyinkuang.mydownload.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.melnelix.peiyinkuang.mydownload.DownloadThread;
import com.melnelix.peiyinkuang.mydownload.dao.DownloadDao;
import com.melnelix.peiyinkuang.personalCenter.model.Video;

public class DownloaderService extends Service {

    /**
     * Static, so it outlives a single service instance within the process and tells startNextTask
     * whether a download is already running.
     */
    public static DownloadThread currentTask;//后台下载线程
    private DownloadDao downloadDao;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        downloadDao = DownloadDao.getInstance(getApplicationContext());
        Video video = null;
        String action = "";
        if (intent != null){
            video = (Video) intent.getSerializableExtra("video");
            action = intent.getAction();
        }

        if("INIT".equals(action)){
            enqueueVideo(video);
            startNextTask();
        }else if ("PAUSE".equals(action)){
            pauseVideo(video);
        }else if("NEXT_TASK".equals(action)) {
            if (downloadDao.hasWaiting()) {
                startNextTask();
            }
        }

        // START_STICKY asks the system to restart the service after it is killed; such a restart
        // can bring a null intent, which leaves action empty so nothing is started.
        return START_STICKY;
    }

    private void enqueueVideo(Video video) {
        if (video != null) {
            // A video the DAO reports through isDownloaded is not inserted again; its row, matched
            // on course_id by the video id, is reset to WAIT so it is queued again.
            if (!downloadDao.isDownloaded(video.getId())) {
                video.setState("WAIT");
                downloadDao.insert(video.getCourse(),video.getId(), video.getVideoName(), video.getUrl(),video.getState());
            } else {
                ContentValues cs = new ContentValues();
                cs.put("state", "WAIT");
                downloadDao.update(cs, "course_id=?", new String[]{video.getId()});
            }

        }
    }

    public void startNextTask(){
        Video task=downloadDao.getFirstWaiting();
        // Without the currentTask check a second INIT would start a parallel thread; the row stays
        // WAIT until the slot is free.
        if(task!=null&&currentTask==null){

            ContentValues cs = new ContentValues();
            cs.put("state", "DOWNLOADING");
            downloadDao.update(cs, "course_id=?", new String[]{task.getId()});

            currentTask=new DownloadThread(DownloaderService.this,task);
            currentTask.start();
        }
    }

    private void pauseVideo(Video video) {
        Video task = downloadDao.getDownloading();
        if (task != null){
            // video must be non-null here. If it is the running task, its request is cancelled,
            // the slot freed and the next waiting video started; otherwise only its state changes.
            if (video.getId().equals(task.getId())) {
                if (currentTask != null) {
                    currentTask.getCall().cancel();
                }
                currentTask = null;

                ContentValues cs = new ContentValues();
                cs.put("state", "PAUSE");
                downloadDao.update(cs, "course_id=?", new String[]{task.getId()});
                startNextTask();
            } else {
                ContentValues cs = new ContentValues();
                cs.put("state", "PAUSE");
                downloadDao.update(cs, "course_id=?", new String[]{video.getId()});
            }

        } else {
            ContentValues cs = new ContentValues();
            cs.put("state", "PAUSE");
            downloadDao.update(cs, "course_id=?", new String[]{video.getId()});
        }

    }

}
