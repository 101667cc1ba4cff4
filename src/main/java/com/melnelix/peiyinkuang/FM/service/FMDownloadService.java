/*
 * Android Service that downloads item audio one at a time, keeps each item's state and progress in
 * DownloadDao, and posts FMDownLoadEvent updates. Each Intent carries an action (INIT, DELETE or
 * START_OR_PAUSE) and an FMEntity extra. INIT stores the row and fetches the cover, then starts
 * the next pending row if the service is idle. currentEntity, requestCall and the static
 * downloadThread together describe the single active download, and a non-null downloadThread means
 * busy. When a download succeeds, onResponse clears that state and calls loadCurrent(null), so the
 * queue drains one item at a time.
 */
package com.melnelix.peiyinkuang.FM.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melnelix.peiyinkuang.FM.download.DownloadDao;
import com.melnelix.peiyinkuang.FM.modle.FMEntity;
import com.melnelix.peiyinkuang.base.event.FMDownLoadEvent;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.utils.okhttp.request.RequestCall;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 功能: 下载  数据库操作
 *
 */

public class FMDownloadService extends Service {

    /**
     * The callbacks read this row. It must be set before startDownloadThread runs and cleared only
     * after its final state has been written.
     */
    private FMEntity currentEntity;   //当前需要下载的条目
    private DownloadDao entityDao;
    /**
     * Static, so it is shared by every instance in the process. It is the only busy flag checked
     * before a new download starts.
     */
    private static Thread downloadThread;


    /**
     * Handle to the active audio request. Pause and delete use it to cancel, and onCancel compares
     * against it to tell whether the cancelled call is still the current one.
     */
    private RequestCall requestCall;
    /*
    下载文件回调
     */
    private MyFileCallBack fileCallBack = new MyFileCallBack() {
        @Override
        public void onError(Call call, Exception e, int id) {
            LogUtil.e("onFailure:" + e.getMessage());
            downloadThread = null;

            if (currentEntity == null) return;
            currentEntity.setState(4);
            ToastUtil.show(FMDownloadService.this,"下载失败，可能文件已经存在或检查你的网络~");
            new FMDownLoadEvent(FMDownloadService.UPDATA,currentEntity).sendEvent();
        }

        @Override
        public void onCancel(Call call, int id) {
            // A call cancelled before a delete or a newer download began no longer belongs to currentEntity.
            if (currentEntity == null || requestCall == null || requestCall.getCall() != call) return;
            // State 2 means paused, so the row can be resumed later through START_OR_PAUSE.
            entityDao.updateState(currentEntity.getListenId(), 2);
            requestCall = null;
            downloadThread = null;
        }

        @Override
        public void onResponse(File file, int id) {
            // Memory and the DAO are both updated to 3 before the FINISH event, so listeners see
            // finished whichever copy they read.
            currentEntity.setState(3);
            entityDao.updateState(currentEntity.getListenId(), 3);
            new FMDownLoadEvent(FMDownloadService.FINISH, currentEntity).sendEvent();


            //通知播放服务更新本地列表
            Intent intent = new Intent(FMDownloadService.this, FMPlayService.class);
            intent.setAction("FMPlayService.UPDATE_LOCAL_LIST");
            GeneralUtils.startService(FMDownloadService.this, intent);


            downloadThread = null;   //释放资源 以在下次需要下载时，能够新建线程
            // Cleared before loadCurrent(null) so that the DAO's next pending row is chosen; this
            // row is now stored as 3.
            currentEntity = null;
            requestCall = null;
            loadCurrent(null);
        }

        @Override
        public void onBefore(Request request, int id) {
            if (currentEntity == null) return;
            // Promotes the item to downloading (1) as soon as the request is about to go out.
            currentEntity.setState(1);
            entityDao.updateState(currentEntity.getListenId(), 1);
            new FMDownLoadEvent(FMDownloadService.START, currentEntity).sendEvent();
        }


        @Override
        public void inProgress(float progress, long current, long total, int id) {
            if (currentEntity == null) return;
            currentEntity.setProgress(String.valueOf(current));
            currentEntity.setTotal(String.valueOf(total));
            entityDao.updateProgress(currentEntity.getListenId(), current, total);
            new FMDownLoadEvent(FMDownloadService.UPDATA,currentEntity).sendEvent();

        }


    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        entityDao = DownloadDao.getInstance(FMDownloadService.this);
    }


    public static final String INIT = "FMDownloadService.INIT";
    public static final String DELETE = "FMDownloadService.DELETE";
    public static final String START_OR_PAUSE = "FMDownloadService.START_OR_PAUSE";

    public static final String FM_ENTITY = "FMDownloadService.FM_ENTITY";

    private static final String FINISH = "FMDownloadService.FINISH";
    private static final String START = "FMDownloadService.START";
    private static final String UPDATA = "FMDownloadService.UPDATA";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null Intent when it restarts a sticky service. Returning
        // NOT_STICKY in that case stops it from being recreated again.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        // May be null. init and startOrPause return early when it is.
        FMEntity fmEntity = (FMEntity) intent.getSerializableExtra(FM_ENTITY);
        if (INIT.equals(action)) {
            init(fmEntity);
        } else if (DELETE.equals(action)) {
            deleteEntity(fmEntity);
        } else if (START_OR_PAUSE.equals(action)) {
            startOrPause(fmEntity);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * 开始下载或者暂停
     */
    private void startOrPause(FMEntity fmEntity) {
        if (fmEntity == null) return;
        // A waiting item (0) is just marked paused. No request is touched.
        if (fmEntity.getState() == 0) {
            fmEntity.setState(2);
            entityDao.updateState(fmEntity.getListenId(), 2);
            new FMDownLoadEvent(FMDownloadService.UPDATA, fmEntity).sendEvent();

        } else if (fmEntity.getState() == 1) {
            // The row is marked paused before cancelling, so the paused state that onCancel writes
            // agrees with it.
            fmEntity.setState(2);
            entityDao.updateState(fmEntity.getListenId(), 2);

            if (downloadThread != null && currentEntity != null && currentEntity.getListenId() == fmEntity.getListenId()) { //取消或者删除的条目是当前需要下载的条目
                if (requestCall != null) {
                    requestCall.cancel();
                }
                // Cleared here rather than in onCancel, so a resume can start a new thread at
                // once.
                downloadThread = null;
            }
            new FMDownLoadEvent(FMDownloadService.UPDATA, fmEntity).sendEvent();

        } else if (fmEntity.getState() == 2) {
            // If the DAO reports no unfinished rows, the event shows this item as downloading (1);
            // otherwise it shows waiting (0). In both cases the row is stored as 0.
            if (entityDao.countUnfinished() == 0) {
                fmEntity.setState(1);
                entityDao.updateState(fmEntity.getListenId(), 0);
            } else {
                fmEntity.setState(0);
                entityDao.updateState(fmEntity.getListenId(), 0);
            }
            new FMDownLoadEvent(FMDownloadService.UPDATA, fmEntity).sendEvent();
            // Starts only when idle. loadCurrent reloads the row by id, so the DAO's values are
            // used, not the copy from the Intent.
            if (downloadThread == null) {  //当前没有正在下载的任务
                loadCurrent(fmEntity);
            }
        }
    }




    /**
     * 进行下载初始化
     */

    private void init(FMEntity fmEntity) {
        if (fmEntity == null) return;
        // The row is inserted before queryNextPending so the new item can be picked.
        DownloadDao.getInstance(getApplicationContext()).insert(fmEntity);
        // The cover fetch runs on every INIT, whether or not the audio queue is busy. Its failures
        // are only logged.
        HttpUtil.downLoadFile(fmEntity.getCover(), fmEntity.getLocalCoverPath(), new MyFileCallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.e("HttpException:" + e.getMessage());
            }
        });



        if (downloadThread == null) { //当前没有正在下载的任务
            // Uses whatever row the DAO returns as next pending, which is not necessarily
            // fmEntity.
            currentEntity = entityDao.queryNextPending();

            if (currentEntity != null) {
                LogUtil.i("currententity="+currentEntity.toString());
                startDownloadThread();
            }
        }
    }

    /**
     * requestCall is nulled right after cancel, so the later onCancel for that call fails its
     * guard and writes no paused state.
     */
    private void cancelDownload() {
        if (requestCall != null) {
            requestCall.cancel();
            requestCall = null;
        }
        downloadThread = null;
    }

    /**
     * 删除这条数据
     */
    private void deleteEntity(FMEntity fmEntity) {
        // Only the active download is cancelled. Any other item is simply removed.
        if (fmEntity != null && currentEntity!= null && currentEntity.getListenId() == fmEntity.getListenId()) { //取消或者删除的条目是当前需要下载的条目
            cancelDownload();
            if (downloadThread == null) {  //当前没有正在下载的任务
                // cancelDownload always leaves downloadThread null, so this branch always moves on
                // to the next pending row.
                loadCurrent(null);

            }
        }

        new FMDownLoadEvent(FMDownloadService.DELETE, fmEntity).sendEvent();
        entityDao.deleteByListenId(fmEntity.getListenId());
    }
    /**
     *
     * 获取并加载下载条目
     */
    private void loadCurrent(FMEntity fmEntity) {
        // Null means take the next row in the queue; otherwise reload that exact row by id.
        // Nothing starts if the DAO returns null.
        if (fmEntity == null) {
            currentEntity = entityDao.queryNextPending();      //找到下一个下载条目
        } else {
            currentEntity = entityDao.queryByListenId(fmEntity.getListenId());   //找到当前条目
        }
        if (currentEntity != null) {
            LogUtil.e("currententity="+currentEntity.toString());

            startDownloadThread();
        }
    }
    /**
     * 开始下载
     */
    private void startDownloadThread() {
        // A call while busy does nothing, which keeps downloads to one at a time.
        if (downloadThread == null) {
            downloadThread = new Thread() {
                @Override
                public void run() {
                    // Checked on the new thread because currentEntity can be cleared between
                    // scheduling and running.
                    if (currentEntity == null) {
                        downloadThread = null;
                        return;
                    }
                    // downloadThread is not cleared when run() ends. It stays set until a
                    // callback, pause or delete clears it, so it marks the download rather than a
                    // live thread.
                    requestCall = HttpUtil.downLoadFile(currentEntity.getVoice(), currentEntity.getLocalVoicePath(), fileCallBack);
                }
            };
            downloadThread.start();    //开始下载
        }
    }
    /*
    服务死亡时保存Entity状态
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the DAO to record rows as paused so that none are left marked as downloading after
        // the service dies.
        entityDao.markAllPaused();
    }
}
