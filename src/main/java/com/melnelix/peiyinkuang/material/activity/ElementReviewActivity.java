/*
 * Downloads an element's video and background music, decodes the music to PCM and parses its
 * subtitle lines. The user then records a dub for each line while the video loops over that line's
 * time range, and once every line is recorded the dub is mixed with the background track and muxed
 * into the video before the result screen opens. onCreate reads the intent bundle and posts the
 * info request, whose reply arrives as handler message 3; that reply starts both downloads and the
 * subtitle parse. Three readiness flags gate tryStartReview, so the player and list are built only
 * after video, audio and subtitles have all arrived. A 55 ms timer keeps playback inside the
 * current line, and onDestroy stops the loops, releases audio and deletes the element's working
 * folder.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.bluesky.ffmpegapi.FFmpegApiUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.log.LogFileWriter;
import com.melnelix.peiyinkuang.log.LogSingleton;
import com.melnelix.peiyinkuang.material.adapter.DubLineAdapter;
import com.melnelix.peiyinkuang.material.model.ReviewDetailEntity;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.utils.AudioManager;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DubbingPlayerUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.view.customView.CtrListView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.DubExitDialog;
import com.melnelix.peiyinkuang.view.dialog.DubMixLoadingDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 素材审校页面
 */
public class ElementReviewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Main-thread router keyed on msg.what: 0 logs the failure, closes the loading dialog and
     * shows a network error; 3 carries the raw element-info reply; 10 closes the screen and is
     * sent by FinishReceiver. The no-argument Handler binds to the looper of the thread building
     * the activity. The same handler is also given to the record list and the line adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (msg.obj != null) LogUtil.i("failure=" + msg.obj.toString());
                    dismissLoadingDialog(false);
                    ToastUtil.show(ElementReviewActivity.this, R.string.network_error);
                    break;
                case 3:
                    onDubInfoLoaded(msg.obj.toString());
                    break;
                case 10:
                    ElementReviewActivity.this.finish();
                    break;
            }
        }
    };
    private TextView videoNameView;
    private SurfaceView surfaceView;
    private SeekBar progressBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private CtrListView recordList;
    private View footerView;
    private ImageView backButton;
    private ImageView pauseButton;
    private DubbingPlayerUtil dubbingPlayer;
    private AudioManager audioManager;
    private DubLineAdapter adapter;

    /**
     * Taken from dubbingPlayer right after create. The timer thread reads its position on every
     * tick to keep playback inside the current line.
     */
    private IMediaPlayer mediaPlayer;
    private LinearLayout bgmProgressLayout;
    private LinearLayout videoProgressLayout;
    private LinearLayout audioDownloadLayout;
    private TextView audioPercentView;
    private LinearLayout videoDownloadLayout;
    private TextView videoPercentView;

    private FinishReceiver finishReceiver;
    private ImageView loadingAnimView;
    private DubExitDialog.Builder exitDialogBuilder;
    private DubExitDialog exitDialog;
    private DubMixLoadingDialog.Builder mixDialogBuilder;
    private DubMixLoadingDialog mixDialog;
    private LoadingMoreDialog2 loadingDialog;

    private String coverPath;
    private String videoPath;
    private String elementName;
    private String elementId;
    private String setId;
    private FrameLayout widgetLayout;
    private List<DubEntity> dubEntities;
    private String bgmPath;
    /**
     * Start and end of the line being dubbed, in the player's position units, because the timer
     * compares them directly with getCurrentPosition. They are set only through setPlayRange.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Seconds left before the control overlay hides. startAutoHide resets it to 3, and the hide
     * thread decrements it once per second.
     */
    private int countdown;
    /**
     * Created once and reused. Later calls to startAutoHide only reset countdown.
     */
    private Thread hideThread;
    private Timer timer;
    private TimerTask playTimerTask;
    private View lineView;
    /**
     * Length returned by FileUtil.pcmMute, where -1 means failure. It is passed to DubLineAdapter.
     */
    private long bgmPcmLength;
    /**
     * Background track length read from a throwaway MediaPlayer, also passed to DubLineAdapter.
     */
    private int bgmDuration;
    private String displayName = "";
    /**
     * Set first in onDestroy. The timer task, the hide loop and the posted showSubtitles check it
     * so that they stop instead of touching released views.
     */
    private boolean destroyed = false;
    /**
     * Milliseconds counted since the timer last jumped back to rangeStart. Each 55 ms tick adds
     * 55.
     */
    private int playTick = 0;
    /**
     * Readiness flags for the decoded audio, the downloaded video and the parsed subtitles.
     * tryStartReview proceeds only when all three are true.
     */
    private boolean audioReady = false;
    private boolean videoReady = false;
    private boolean subtitlesReady = false;
    /**
     * Read from the intent with a default of 0, and forwarded into ReviewDetailEntity for the mix.
     */
    private int dubType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(false);
        setContentView(R.layout.activity_dub_element);
        MyApplication.getInstance().sendStopPlayBroadcasts(this);

        // readIntentExtras must run first because requestDubInfo sends elementId. bindViews must
        // also come before the request, since the reply handler writes into the views.
        readIntentExtras();
        bindViews();
        requestDubInfo();
        registerFinishReceiver();
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        pauseButton = (ImageView) findViewById(R.id.iv_pause);
        progressBar = (SeekBar) findViewById(R.id.sb);
        surfaceView = (SurfaceView) findViewById(R.id.sv);
        videoNameView = (TextView) findViewById(R.id.tv_video_name);
        currentTimeView = (TextView) findViewById(R.id.tv_current_time);
        totalTimeView = (TextView) findViewById(R.id.tv_total_time);
        recordList = (CtrListView) findViewById(R.id.ctrLsv);
        // The list gets the activity handler so it can post messages back to this screen.
        recordList.setHandler(handler);
        //下载进度条
        bgmProgressLayout = (LinearLayout) findViewById(R.id.ll_bgm_progress);
        videoProgressLayout = (LinearLayout) findViewById(R.id.ll_video_progress);
        audioDownloadLayout = (LinearLayout) findViewById(R.id.ll_audio_download);
        audioPercentView = (TextView) findViewById(R.id.tv_audio_percent);
        videoDownloadLayout = (LinearLayout) findViewById(R.id.ll_video_download);
        videoPercentView = (TextView) findViewById(R.id.tv_video_percent);

        widgetLayout = (FrameLayout) findViewById(R.id.fl_widget);
        lineView = findViewById(R.id.v_line);
        loadingAnimView = (ImageView) findViewById(R.id.iv_loading_animation);
        View hintTextView = findViewById(R.id.tv_hint);
        // The hint view in the shared layout is hidden on this screen.
        hintTextView.setVisibility(View.GONE);
    }

    private void registerFinishReceiver() {
        finishReceiver = new FinishReceiver();
        // onReceive checks for this same action string. The receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.melnelix.peiyinkuang.finish");
        registerReceiver(finishReceiver, filter);
    }

    /**
     * Shows a blocking loading dialog and posts the encoded request. The 3 passed to HttpUtil is
     * the message code that handleMessage routes to onDubInfoLoaded with the decoded text.
     */
    private void requestDubInfo() {
        showLoadingDialog("加载配音数据...", true);
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserInfo(this).getUserToken());
            params.put("elementId", elementId);
            params.put("currentTime", Long.valueOf(GlobalUtil.getCurrentTime()));
            HttpUtil.sendPostEncodeAndResultDecode(params.encode(), "https://api.dubbing.example/api/app/v1/element/selectElementInfo", handler, 3, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog(false);
        }
    }

    /**
     * Handles the decoded info reply on the main thread. On success it starts the video and
     * background-track downloads in parallel and parses the subtitle list immediately; on any
     * other status it closes the screen.
     */
    private void onDubInfoLoaded(String result) {
        LogUtil.e("配音视频信息(审校):" + result);
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // The two download callbacks set these flags back to true when they finish.
            videoReady = false;
            audioReady = false;
            elementName = params.get("elementName") == null ? "" : params.get("elementName").toString();
            coverPath = params.get("coverPath") == null ? "" : params.get("coverPath").toString();
            // elementId is replaced by the server's value, and every local path below is built
            // from it.
            elementId = params.get("elementId") == null ? "" : params.get("elementId").toString();
            // Kept separately from elementName because it is the title later handed to
            // ReviewResultActivity.
            displayName = params.get("elementName") == null ? "" : params.get("elementName").toString();
            bgmPath = params.get("bgmPath") == null ? "" : params.get("bgmPath").toString();
            videoPath = params.get("videoPath") == null ? "" : params.get("videoPath").toString();
            //视频名称
            videoNameView.setText(elementName);
            //文件
            File fileBgPath = new File(GlobalUtil.DUB_FILE_PATH + elementId);
            if (!fileBgPath.exists()) fileBgPath.mkdirs();
            File fileVideo = new File(fileBgPath.getAbsolutePath() + File.separator + "video.mp4");
            // Any earlier video or bgm file is deleted so each visit downloads a fresh copy into
            // the element folder.
            if (fileVideo.exists()) fileVideo.delete();//如果已经存在,删除
            File fileBgm = new File(fileBgPath.getAbsolutePath() + File.separator + "bgm.mp3");
            if (fileBgm.exists()) fileBgm.delete();//如果已经存在,删除
            HttpUtil.downLoadFile("https://media.dubbing.example" + videoPath, fileVideo.getAbsolutePath(), new MyFileCallBack() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtil.i("failure=" + e.getMessage());
                    ToastUtil.show(ElementReviewActivity.this, "视频下载失败，请重试~");
                    ElementReviewActivity.this.finish();
                }

                @Override
                public void onResponse(File videoFile, int id) {
                    // Only the video flag is set here. tryStartReview starts the review only if
                    // the audio and subtitles are also ready.
                    videoReady = true;
                    tryStartReview(videoFile.getAbsolutePath());
                }

                @Override
                public void onBefore(Request request, int id) {
                    videoProgressLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void inProgress(final float progress, final long sum, final long total, int id) {
                    // Progress with an unknown total is skipped, which also avoids dividing by
                    // zero below.
                    if (total == 0) return;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateVideoProgress(progress, sum, total);
                            }

                            private void updateVideoProgress(float progress, long sum, long total) {
                                //百分比显示
                                videoPercentView.setText(String.valueOf(((int) (progress * 100f))));
                                //可移动宽度：进度区总宽减去两倍指示块宽度
                                int firstWidth = videoProgressLayout.getWidth() - videoDownloadLayout.getWidth() * 2;
                                //按下载比例设置指示块的左外边距
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoDownloadLayout.getLayoutParams();
                                layoutParams.setMargins((int) (((double) sum / total) * ((double) firstWidth)), 0, 0, 0);
                                videoDownloadLayout.setLayoutParams(layoutParams);
                            }
                        });
                    }
                }

                @Override
                public void onCancel(Call call, int id) {
                    exitDialog.dismiss();
                }
            }, getRequestTag());
            // The background track follows its own path: read the duration, then decode to PCM on
            // a worker thread, which eventually calls onAudioReady.
            HttpUtil.downLoadFile("https://media.dubbing.example" + bgmPath, fileBgm.getAbsolutePath(), new MyFileCallBack() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtil.i("failure=" + e.getMessage());
                    ToastUtil.show(ElementReviewActivity.this, "音频下载失败，请重试~");
                    ElementReviewActivity.this.finish();
                }

                @Override
                public void onResponse(final File bgmFile, int id) {
                    bgmProgressLayout.setVisibility(View.INVISIBLE);
                    //音频播放时长
                    MediaPlayer mediaPlayer = MediaPlayer.create(ElementReviewActivity.this, Uri.fromFile(bgmFile));
                    if (mediaPlayer == null) {//文件错误
                        LogUtil.e("背景音文件error");
                        ToastUtil.show(ElementReviewActivity.this, R.string.data_load_error);
                        ElementReviewActivity.this.finish();
                        return;
                    }
                    bgmDuration = mediaPlayer.getDuration();//音频总时长
                    mediaPlayer.release();
                    //音频处理
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //mp3 decode to pcm
                            String bgmDecodePath = GlobalUtil.DUB_FILE_PATH + elementId + "/bgm.pcm";
                            String bgmPcmCopyPath = GlobalUtil.DUB_FILE_PATH + elementId + "/bgm.pcm_copy";
                            convertBgmToPcm(bgmFile.getAbsolutePath(), bgmDecodePath, bgmPcmCopyPath);
                        }
                    }).start();
                }

                @Override
                public void onBefore(Request request, int id) {
                    bgmProgressLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void inProgress(final float progress, final long sum, final long total, int id) {
                    if (total == 0) return;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateAudioProgress(progress, sum, total);
                            }

                            private void updateAudioProgress(float progress, long sum, long total) {
                                //百分比显示
                                audioPercentView.setText(String.valueOf(((int) (progress * 100f))));
                                //可移动宽度：进度区总宽减去两倍指示块宽度
                                int firstWidth = (bgmProgressLayout.getWidth() - audioDownloadLayout.getWidth() * 2);
                                //按下载比例设置指示块的左外边距
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) audioDownloadLayout.getLayoutParams();
                                layoutParams.setMargins((int) (((double) sum / total) * ((double) firstWidth)), 0, 0, 0);
                                audioDownloadLayout.setLayoutParams(layoutParams);
                            }
                        });
                    }
                }
            }, getRequestTag());
            // The subtitles are parsed at once from the same reply and do not wait for either
            // download.
            parseSubtitleList(params.getList(), params.get("rules"));
        } else {
            // A non-success status shows a not-found toast, closes the dialog and leaves the
            // screen.
            ToastUtil.show(this, "配音视频没找到，请稍候重试~");
            dismissLoadingDialog(false);
            finish();
        }
    }

    /**
     * Runs on the main thread through handler.post once everything is ready. It creates the
     * player, builds the line list, selects the first line's range, sets the seek bar length, then
     * attaches listeners and starts the timer and the auto-hide.
     */
    private void showSubtitles(String filePath) {
        if (dubEntities == null || dubEntities.size() == 0) {//字幕列表为空
            LogUtil.e("字幕列表空");
            ToastUtil.show(this, R.string.data_load_error);
            return;
        }
        videoProgressLayout.setVisibility(View.INVISIBLE);
        //播放本地视频
        initPlayer(filePath);
        // Passing true swaps the dialog for the spinning animation, which the player's prepare
        // callback hides.
        dismissLoadingDialog(true);
        //配音line
        setupRecordList();
        setPlayRange(dubEntities.get(0).getBeginTime(), dubEntities.get(0).getEndTime());
        // The seek bar length comes from the video duration, when the player exists.
        if (mediaPlayer != null) progressBar.setMax((int) mediaPlayer.getDuration());
        setupListeners();
        startAutoHide();
    }

    /**
     * Runs on the worker thread. The native decoder reports success only with the text "Mp3toPcm
     * Done". The decoded PCM is then processed by pcmMute into pcmCopyOut, and that copy is
     * duplicated to bgm_mute.pcm. The audio is marked ready only when both steps return something
     * other than -1.
     */
    private void convertBgmToPcm(String mp3In, String pcmOut, String pcmCopyOut) {
        String errmsg = FFmpegApiUtil.Mp3ToPcmFromJNI(mp3In, pcmOut);
        Log.i("bgmDecode", "bgmDecode:" + mp3In);
        if ("Mp3toPcm Done".equals(errmsg)) {//成功
            bgmPcmLength = FileUtil.pcmMute(pcmOut, pcmCopyOut);//背景音pcm时长
            LogUtil.e("bgmPcmFileLen:" + bgmPcmLength);
            //背景音pcm
            String muteBgmFile = GlobalUtil.DUB_FILE_PATH + elementId + "/bgm_mute.pcm";
            FileUtil.checkFile(muteBgmFile);
            int code = FileUtil.CopyFile(pcmCopyOut, muteBgmFile);
            if (bgmPcmLength != -1 && code != -1) {
                onAudioReady();
            }
        } else {
            LogSingleton.logError("Mp3toPcm失败 errmsg:" + (errmsg == null ? "null" : errmsg));
            // The failure is logged locally and reported with the element name, id and decoder
            // message before the screen closes.
            GlobalUtil.sendErrorFailure(getApplicationContext(), LogFileWriter.buildErrorMessage(elementName, elementId, errmsg), "android音频解码失败(Mp3->PCM)", true);

            ToastUtil.show(this, "视频下载失败，请重试~");
            dismissLoadingDialog(false);
            finish();
        }
    }

    /**
     * An empty or missing list closes the screen. Otherwise the generic list from ApiParams is
     * serialized back to JSON and read again with Gson as typed DubEntity objects.
     */
    private void parseSubtitleList(List subtitleList, Object rules) {
        if (subtitleList == null || subtitleList.isEmpty()) {
            ToastUtil.showToast("字幕列表加载失败，配音异常~");
            dismissLoadingDialog(false);
            finish();
            return;
        }
        Gson gson = new Gson();
        String jsonStr = gson.toJson(subtitleList);
        dubEntities = gson.fromJson(jsonStr, new TypeToken<List<DubEntity>>() {
        }.getType());
        onSubtitlesReady();
    }

    /**
     * Needs dubbingPlayer, bgmDuration and bgmPcmLength to be set already, which is why it runs
     * inside showSubtitles after initPlayer. The footer button is labelled "预览配音" and is handled
     * in onClick as tv_commit.
     */
    private void setupRecordList() {
        audioManager = AudioManager.getInstance();
        adapter = new DubLineAdapter(this, dubEntities, elementId, dubbingPlayer, audioManager, bgmDuration, bgmPcmLength, handler, recordList);
        footerView = View.inflate(this, R.layout.item_mix_button, null);
        TextView commitButton = (TextView) footerView.findViewById(R.id.tv_commit);
        commitButton.setText("预览配音");
        commitButton.setOnClickListener(this);
        recordList.addFooterView(footerView);
        recordList.setAdapter(adapter);
        recordList.setVisibility(View.VISIBLE);
        // The list's record mode is switched on while a line is recording and off when it
        // finishes.
        adapter.setRecordListener(new DubLineAdapter.RecordStateListener() {
            @Override
            public void onRecordStart() {
                if (recordList != null) recordList.setRecord(true);
            }

            @Override
            public void onRecordFinish() {
                if (recordList != null) recordList.setRecord(false);
            }
        });
    }

    /**
     * The prepare listener is attached before create so the loading animation is cleared when the
     * video is ready. mediaPlayer can only be read once create has built it.
     */
    private void initPlayer(String videoPath) {
        dubbingPlayer = new DubbingPlayerUtil();
        dubbingPlayer.setOnMediaPrepareFinishListener(new DubbingPlayerUtil.OnMediaPrepareFinish() {
            @Override
            public void mediaPrepareFinish() {
                hideLoadingAnim();
            }
        });
        dubbingPlayer.create(videoPath, surfaceView);
        mediaPlayer = dubbingPlayer.getMediaPlayer();
    }

    private void setupListeners() {
        recordList.setOnReboundFinishedListener(new CtrListView.onReboundFinishedListener() {
            @Override
            public void onActionMove(boolean actionBottom) {
                if (actionBottom) {
                    pausePlayback();
                    if (audioManager != null) {
                        if (audioManager.isRecord()) {
                            // Passing true makes the recording stop and save rather than be
                            // discarded.
                            audioManager.stopRecord(true);//录音 强制保存
                        }
                        if (audioManager.isPlay()) {
                            audioManager.stopPlay();//试听
                        }
                    }
                }
            }

            @Override
            public void onActionUp(boolean actionBottom) {
                if (actionBottom) {//上滑到界限
                    int currentPosition = recordList.getFirstVisiblePosition();//可见行数
                    // Nothing restarts if the video is already playing.
                    if (currentPosition == 0 && !dubbingPlayer.isPlay()) {//如果播放状态，不播放
                        setPlayRange(dubEntities.get(0).getBeginTime(), dubEntities.get(0).getEndTime());
                        dubbingPlayer.seekTo(rangeStart);
                        startPlayback();
                        updateProgressViews();
                    }
                } else {
                    if (!dubbingPlayer.isPlay()) {
                        startPlayback();
                    }
                }
            }

            @Override
            public void onReboundFinish(int index) {
                // Indices past the end of the subtitle list are ignored, so only real lines change
                // the range.
                if (index < dubEntities.size()) {
                    setPlayRange(dubEntities.get(index).getBeginTime(), dubEntities.get(index).getEndTime());
                    dubbingPlayer.seekTo(rangeStart);
                    dubbingPlayer.setVolume(1);
                    startPlayback();
                    updateProgressViews();
                }
            }

            @Override
            public void onActionDown() {
            }
        });

        startProgressTimer();
        // Consumes every touch on the control overlay so taps on it do not fall through.
        widgetLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Each tap on the video toggles the overlay. Showing it restarts the 3-second auto-hide.
        // Returning false leaves the event for other handlers.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (widgetLayout.getVisibility() == View.GONE) {
                        widgetLayout.setVisibility(View.VISIBLE);
                        startAutoHide();
                    } else if (widgetLayout.getVisibility() == View.VISIBLE) {
                        widgetLayout.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        backButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
    }

    /**
     * Called from the decode worker thread once the PCM files exist.
     */
    public void onAudioReady() {
        audioReady = true;
        tryStartReview(GlobalUtil.DUB_FILE_PATH + elementId + "/video.mp4");
    }

    /**
     * 音频、视频、字幕都就绪后开始审校
     */
    private synchronized void tryStartReview(final String videoPath) {
        if (audioReady && videoReady && subtitlesReady) {
            // May be on a worker thread, so the view changes are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lineView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            final File file = new File(videoPath);
            if (file.exists()) {
                // handler is null only after onDestroy has cleared it. A main-looper handler is
                // made so the post still has a target, and the destroyed check inside the runnable
                // then skips the setup.
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    if (msg.obj != null)
                                        LogUtil.i("failure=" + msg.obj.toString());
                                    ToastUtil.show(ElementReviewActivity.this, R.string.network_error);
                                    break;
                            }
                        }
                    };
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) showSubtitles(videoPath);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                showExitDialog();
                break;
            case R.id.iv_pause:
                if (dubbingPlayer != null) {
                    if (dubbingPlayer.isPlay()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
                break;
            // Playback is paused and any recording is force-saved before checking, so a line that
            // has just been recorded counts as done.
            case R.id.tv_commit://预览（合并音轨视频）
                pausePlayback();
                if (audioManager != null) {
                    if (audioManager.isRecord()) {
                        audioManager.stopRecord(true);//录音 强制保存
                    }
                    if (audioManager.isPlay()) {
                        audioManager.stopPlay();//试听
                    }
                }
                if (checkAllRecorded()) {//全部录音
                    goToResult();
                }
                break;
        }
    }

    /**
     * The entity carries the element folder, dubType and the result_video.mp4 path. The folder is
     * also the task's only parameter.
     */
    private void goToResult() {
        ReviewDetailEntity entity = new ReviewDetailEntity(elementId, elementName, coverPath, videoPath, GlobalUtil.DUB_FILE_PATH + elementId, dubType, GlobalUtil.DUB_FILE_PATH + elementId + "/result_video.mp4");
        MixTask mixTask = new MixTask(entity);
        mixTask.execute(entity.getFoldersPath());
    }

    /**
     * Mixes and muxes on a background thread. It mixes bgm.pcm and bgm.pcm_copy into dub.pcm_mix,
     * encodes that to bgm.aac, then muxes video.mp4 with the AAC into the result path. Each native
     * step must return its exact Done string, or the chain stops and a failure code is returned
     * for onPostExecute.
     */
    class MixTask extends AsyncTask<String, Integer, String> {
        private ReviewDetailEntity entity;

        MixTask(ReviewDetailEntity entity) {
            this.entity = entity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog and its builder are created once and reused by later mixes. Dismissing
            // the dialog stops the builder's scrolling.
            if (mixDialogBuilder == null) {
                mixDialogBuilder = new DubMixLoadingDialog.Builder(ElementReviewActivity.this);
                mixDialogBuilder.setProgress("0%");
                mixDialog = mixDialogBuilder.create();

                mixDialog.getWindow().setWindowAnimations(R.style.Dialog_Anim_Style);
                mixDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mixDialogBuilder.cancelScroll();
                    }
                });
            }
            mixDialogBuilder.setText("合成中：");
            mixDialogBuilder.setProgress("0%");
            mixDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String elementPath = params[0];
            String bgmDecodePath = elementPath + "/bgm.pcm";

            Random random = new Random();
            // The percentages are random values inside fixed bands, so the dialog only shows rough
            // stage progress. For example, nextInt(15) + 31 gives 31 to 45.
            publishProgress(random.nextInt(5));
            publishProgress(random.nextInt(8) + 13);//13 - 20
            String bgmPcmCopyPath = elementPath + "/bgm.pcm_copy";
            publishProgress(random.nextInt(15) + 31);//31 - 45
            //2.合成pcm
            String dubMixPcmPath = elementPath + "/dub.pcm_mix";
            // Each output file is created before its native call. If creation fails, the task
            // returns "fail".
            if (!ensureFileExists(dubMixPcmPath)) return "fail";
            String mixCode = FFmpegApiUtil.pcmixFromJNI(bgmDecodePath, bgmPcmCopyPath, dubMixPcmPath, 0L);
            publishProgress(random.nextInt(15) + 51);//51 - 65

            if ("pcm_mix Done".equals(mixCode)) {
                //3.pcm编码为AAC
                String bgmAac = elementPath + "/bgm.aac";
                if (!ensureFileExists(bgmAac)) return "fail";
                String aacErrMsg = FFmpegApiUtil.PcmToAACFromJNI(dubMixPcmPath, bgmAac);
                publishProgress(random.nextInt(15) + 75);//75 - 89
                if ("PcmToAAC Done".equals(aacErrMsg)) {
                    //4.合成AV
                    String avmixPath = entity.getResultVideoPath();
                    if (!ensureFileExists(avmixPath)) return "fail";
                    String avMsg = FFmpegApiUtil.AVmixFromJNI(elementPath + "/video.mp4", bgmAac, avmixPath);
                    publishProgress(100);
                    if ("AVmix Done".equals(avMsg)) {
                        return "AVmix Done";
                    } else {//AVmix fail
                        return "AVmix_fail";
                    }
                } else {//PcmToAAC fail
                    return "PcmToAAC_fail";
                }
            } else {//pcm_mix fail
                return "pcm_mix_fail";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mixDialogBuilder.setProgress(values[0] + "%");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mixDialog != null) mixDialog.dismiss();
        }

        /**
         * Only "AVmix Done" opens ReviewResultActivity, passing the display name, id, result video
         * and setId. The mix, AAC and AV failures are reported through sendErrorFailure with the
         * element name and id. Only the AV failure and "fail" show the encode-fail toast.
         */
        @Override
        protected void onPostExecute(String resultStr) {
            switch (resultStr) {
                case "AVmix Done"://mix成功
                    LogUtil.e("合成完毕");
                    mixDialogBuilder.setText("合成成功，即将跳转...");
                    mixDialogBuilder.cancelScroll();
                    if (mixDialog != null) mixDialog.dismiss();
                    startActivity(ReviewResultActivity.createIntent(ElementReviewActivity.this, displayName, elementId, entity.getResultVideoPath(), setId));
                    break;
                case "AVmix_fail":
                    LogUtil.e("AVmix失败");
                    mixDialog.dismiss();
                    ToastUtil.show(R.string.dub_encode_fail);
                    GlobalUtil.sendErrorFailure(getApplicationContext(), entity.getElementName() + "(" + entity.getElementId() + ")", "审校任务：android视频与音频合成失败", true);
                    if (mixDialog != null) mixDialog.dismiss();
                    break;
                case "PcmToAAC_fail":
                    LogUtil.e("PcmToAAC失败:");
                    GlobalUtil.sendErrorFailure(getApplicationContext(), entity.getElementName() + "(" + entity.getElementId() + ")", "审校任务：PcmToAAC失败", true);
                    if (mixDialog != null) mixDialog.dismiss();
                    break;
                case "pcm_mix_fail":
                    LogUtil.e("配音与背景音混合失败:");
                    GlobalUtil.sendErrorFailure(getApplicationContext(), entity.getElementName() + "(" + entity.getElementId() + ")", "审校任务：android配音与背景音混合失败", true);
                    if (mixDialog != null) mixDialog.dismiss();
                    break;
                case "fail":
                    mixDialog.dismiss();
                    ToastUtil.show(R.string.dub_encode_fail);
                    if (mixDialog != null) mixDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Stops at the first unrecorded line: it scrolls to that line, loops its range, starts
     * playback if paused, asks for all recordings and returns false. It returns true when every
     * line is recorded or the list is empty.
     */
    private boolean checkAllRecorded() {
        for (int i = 0; i < dubEntities.size(); i++) {
            if (!dubEntities.get(i).isRecord()) {
                recordList.setSelection(i);
                setPlayRange(dubEntities.get(i).getBeginTime(), dubEntities.get(i).getEndTime());
                if (!dubbingPlayer.isPlay()) dubbingPlayer.start();
                ToastUtil.show(this, "请完成所有录音");
                return false;
            }
        }
        return true;
    }

    /**
     * Only stores the bounds. Callers seek to rangeStart themselves when they need playback to
     * jump.
     */
    private void setPlayRange(int rangeStart, int rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    /**
     * Starts the spinning animation that dismissLoadingDialog(true) requests. It stays until
     * hideLoadingAnim runs from the player's prepare callback.
     */
    private void showLoadingAnim() {
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.video_loading);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        if (rotateAnimation != null) {
            loadingAnimView.setVisibility(View.VISIBLE);
            loadingAnimView.startAnimation(rotateAnimation);
        }
    }

    private void hideLoadingAnim() {
        if (loadingAnimView != null) {
            loadingAnimView.clearAnimation();
            loadingAnimView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs every 55 ms on the Timer thread and cancels the whole timer once destroyed is set. When
     * the position is outside the range and at least 1000 ms of ticks have passed since the last
     * jump, it seeks to rangeStart, posts a progress refresh to the main thread and resets the
     * tick count. For example, with a range of 2000 to 5000 and a position of 5010 after 1100
     * ticks, it seeks to 2000. About 19 more ticks (1045 ms) must then pass before another jump,
     * which gives the seek time to land.
     */
    private void startProgressTimer() {
        if (timer == null) timer = new Timer();
        playTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (destroyed) {
                    timer.cancel();
                    return;
                }
                if (dubbingPlayer.isPlay()) {
                    if ((mediaPlayer.getCurrentPosition() > rangeEnd ||
                            mediaPlayer.getCurrentPosition() < rangeStart) &&
                            playTick >= 1000) {//距上次回到区间起点至少1秒
                        mediaPlayer.seekTo(rangeStart);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateProgressViews();
                            }
                        });
                        playTick = 0;
                    }
                    playTick += 55;
                }
            }
        };
        timer.schedule(playTimerTask, 0, 55);
    }

    /**
     * Must run on the main thread because it writes views. Both the timer (through handler.post)
     * and the drag callbacks call it.
     */
    private void updateProgressViews() {
        if (mediaPlayer != null) {
            progressBar.setProgress((int) mediaPlayer.getCurrentPosition());
            progressBar.setMax((int) mediaPlayer.getDuration());
            totalTimeView.setText(DateUtil.secondsformatTime(mediaPlayer.getDuration()));
            currentTimeView.setText(DateUtil.secondsformatTime(mediaPlayer.getCurrentPosition()));
        }
    }

    /**
     * Sets a 3-second countdown. The single background loop decrements it every second and hides
     * the overlay only at exactly zero, so after hiding, the count keeps going negative until the
     * next call resets it to 3. The loop ends once destroyed is set.
     */
    private void startAutoHide() {
        countdown = 3;
        if (hideThread == null) {
            hideThread = new Thread() {
                @Override
                public void run() {
                    while (!destroyed) {
                        try {
                            sleep(1000);
                            countdown--;
                            if (countdown == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        widgetLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            hideThread.start();
        }
    }

    /**
     * Removes the whole element folder, including downloads, PCM intermediates and any result
     * video.
     */
    private void deleteDubFiles() {
        FileUtil.deleteDir(new File(GlobalUtil.DUB_FILE_PATH + elementId));
    }

    /**
     * The bundle is stored under "data". readIntentExtras reads elementId, setId and dubType from
     * it.
     */
    public static Intent newIntent(Context context, Bundle data) {
        Intent intent = new Intent(context, ElementReviewActivity.class);
        intent.putExtra("data", data);
        return intent;
    }

    private void readIntentExtras() {
        Bundle data = getIntent().getBundleExtra("data");
        elementId = data.getString("elementId");
        setId = data.getString("setId");
        dubType = data.getInt("dubType", 0);
    }

    private void startPlayback() {
        if (dubbingPlayer != null && dubbingPlayer.getMediaPlayer() != null) {
            dubbingPlayer.start();
            pauseButton.setImageResource(R.mipmap.pause_btn);
            LogUtil.e("开始播放");
        }
    }

    private void pausePlayback() {
        if (dubbingPlayer != null && dubbingPlayer.getMediaPlayer() != null) {
            dubbingPlayer.pause();
            pauseButton.setImageResource(R.mipmap.play_btn);
        }
    }

    private void stopPlayback() {
        if (dubbingPlayer != null && dubbingPlayer.getMediaPlayer() != null) {
            dubbingPlayer.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 333:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.showLong(this, "已获得录音权限，请重新点击录音按钮开始配音!");
                } else {
                    showPermissionDialog(getResources().getString(R.string.recording_without_permission));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Pausing the video here keeps it from playing while the screen is hidden.
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog(false);
        destroyed = true;
        if (timer != null) timer.cancel();
        if (playTimerTask != null) playTimerTask.cancel();
        stopPlayback();
        if (audioManager != null) {
            audioManager.release();
            audioManager = null;
        }
        handler = null;
        adapter = null;
        if (recordList != null) {
            recordList.removeFooterView(footerView);
            recordList.setOnReboundFinishedListener(null);
            recordList = null;
        }

        exitDialog = null;
        exitDialogBuilder = null;
        if (finishReceiver != null) unregisterReceiver(finishReceiver);
        deleteDubFiles();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Built once and reused. Position 0, "继续配音审校", only dismisses the dialog; position 1, "直接返回",
     * also finishes the screen.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            ArrayList<String> list = new ArrayList<>();
            list.add("继续配音审校");
            list.add("直接返回");
            exitDialogBuilder = new DubExitDialog.Builder(ElementReviewActivity.this);
            exitDialogBuilder.setTitle("你还没有完成配音审校，你是否？");
            exitDialogBuilder.setListData(list);


            exitDialog = exitDialogBuilder.create();
            exitDialogBuilder.setListListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    exitDialog.dismiss();
                    if (position == 1) finish();
                }
            });
        }
        exitDialog.show();
    }

    /**
     * Reuses one non-cancelable dialog. The title is updated every time, but the theme is applied
     * only when the dialog is being opened.
     */
    private void showLoadingDialog(String content, boolean isDarkTheme) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(ElementReviewActivity.this, R.style.dialog);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setTitle(content);
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(isDarkTheme);
            loadingDialog.show();
        }
    }

    /**
     * Closes the loading dialog. On success it switches to the spinning animation while the video
     * prepares.
     */
    private void dismissLoadingDialog(boolean success) {
        if (loadingDialog != null) loadingDialog.dismiss();
        if (success) showLoadingAnim();
    }

    /**
     * Non-cancelable. The positive button opens the app's system settings and the negative button
     * only dismisses.
     */
    private void showPermissionDialog(String permission) {
        DoubleChoiceDialog choiceDialog = new DoubleChoiceDialog.Builder(this)
                .setIsCancelable(false)
                .setMessage(permission)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.jumpToSetting(ElementReviewActivity.this);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        choiceDialog.show();
    }

    /**
     * Called on the main thread right after parsing, before either download has necessarily
     * finished.
     */
    private void onSubtitlesReady() {
        subtitlesReady = true;
        tryStartReview(GlobalUtil.DUB_FILE_PATH + elementId + "/video.mp4");
    }

    /**
     * Creates the file when it is missing. It returns false only if creation throws IOException,
     * and the path is then logged.
     */
    private boolean ensureFileExists(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        } else {
            try {
                file.createNewFile();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e("filePath:" + filePath);
            }
        }
        return false;
    }

    /**
     * On the finish broadcast it sends message 10, so finish runs through the handler on the main
     * thread.
     */
    class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.melnelix.peiyinkuang.finish".equals(intent.getAction())) {
                handler.obtainMessage(10).sendToTarget();
            }
        }
    }
}
