/*
 * Shows a finished dub for preview, then mixes, encodes, uploads and submits it. On creation it
 * reads a DubDetailEntity and an optional subtitle list from the launching intent. It prepares two
 * MusicPlayerUtil tracks, background music at index 0 and the dub at index 1, and half a second
 * later a muted video player, so the audio tracks carry the sound. One shared Handler, a
 * one-second progress poll and a countdown thread keep the seek bar, subtitles and controls in
 * step with playback. Saving runs MixAsyncTask, sometimes a parallel MP3 encode, then a file
 * upload and a server call chosen by the dub type.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.bluesky.ffmpegapi.FFmpegApiUtil;
import com.sheng.jnitest.JNIMp3Encode;
import com.xiao.nicevideoplayer.DiySubTitle;
import com.xiao.nicevideoplayer.DiySubTitleEntry;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.VarargsRunnable;
import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.event.DubCompetitionEvent;
import com.melnelix.peiyinkuang.base.event.DubFinishEvent;
import com.melnelix.peiyinkuang.base.event.UpdateDubBgmState;
import com.melnelix.peiyinkuang.base.event.UpdateGroupTaskEvent;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.show.db.DraftsBoxDao;
import com.melnelix.peiyinkuang.show.model.DubDetailEntity;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.utils.CaoZuoMp3Utils;
import com.melnelix.peiyinkuang.utils.Compounder;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUploadManager;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MediaCodecUtils;
import com.melnelix.peiyinkuang.utils.MediaPlayerUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.MyLocationManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.StringCallback;
import com.melnelix.peiyinkuang.view.customView.VolAdjustView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.DubMixLoadingDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadProgressDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.DubDiyBgmSelectPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Handles its own button clicks in onClick by switching on view id. Every player, dialog and
 * upload callback runs against the fields below, so their set-up order in onCreate matters.
 */
public class DubResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null only when the intent lacked it; onCreate then stops before any listener or player is
     * created, so most methods below assume it is set.
     */
    private DubDetailEntity dubDetail;//配音的作品信息
    /**
     * Order is fixed by initBgmPlayers: index 0 is background music and index 1 the dub track,
     * which setBgmVolume and setDubVolume rely on. release sets it to null.
     */
    private List<MusicPlayerUtil> musicPlayers;

    private ImageView resizeButton;
    private ImageView playButton;
    private TextView shareButton;
    private TextView backButton;
    private TextView changeBgmView;
    private SurfaceView surfaceView;
    private LoadingMoreDialog2 loadingDialog;
    private MediaPlayerUtil mediaPlayerUtil;
    /**
     * Raw player fetched from mediaPlayerUtil in bindPlayerListeners; stays null until
     * createPlayer has run after its delay, which the progress poll and subtitle update check for.
     */
    private IMediaPlayer mediaPlayer;
    private MusicPlayerUtil bgmPlayer;
    private RelativeLayout videoLayout;
    private SeekBar seekBar;
    private VolAdjustView dubVolView;//配音音量
    private VolAdjustView bgmVolView;//背景音音量
    private TextView currentTimeView;
    private TextView durationView;
    private LinearLayout controlLayout;

    private boolean fullscreen;
    /**
     * Set when an upload or a submit call fails; the next tap on the share button then skips the
     * remark dialog and mixing and goes straight to checkLocationAndUpload.
     */
    private boolean uploadFailed;
    private boolean dubAdjusted;// 配音是否调整音量
    /**
     * mixDone and mp3Encoded are set on different paths; message 8 starts the upload only when
     * both are true, so whichever finishes last triggers it.
     */
    private boolean mixDone;//合成完成
    private boolean mp3Encoded;//mp3转码完成
    private boolean bgmAdjusted;// 背景音是否调整音量
    /**
     * True only when readIntentData built a non-empty subtitle list and a cached current entry;
     * release clears it.
     */
    private boolean hasSubTitles;
    /**
     * Chooses the change_bgm files over the bgm files both for playback and as mix input; taken
     * from the entity and updated whenever the user switches music.
     */
    private boolean diyBgm;//是否换了背景音
    private boolean userSeeking = false;
    /**
     * Set by release; ends the one-second progress poll and the hide-countdown thread loop on
     * their next check.
     */
    private boolean released = false;


    private MyLocationManager locationManager;
    private LoadProgressDialog progressDialog;
    private DubMixLoadingDialog mixDialog;
    private DubMixLoadingDialog.Builder mixDialogBuilder;

    private List<DiySubTitle> subTitles;//字幕集合
    private DiySubTitleEntry currentSubTitle;

    //系统音量设置
    private AudioManager audioManager;
    /**
     * Music-stream volume captured on the first adjustSystemVolume call; -1 means not captured
     * yet, and every later restore returns to this value.
     */
    private int savedVolume = -1;
    /**
     * Counts rounds of handler message 20; values run from 1 to 4, and updateSubTitle is called
     * again only while the count is 3 or below.
     */
    private int subTitleTick = 1;

    /**
     * Seconds left before the controls hide; startControlsTimer resets it to 3 and hideThread
     * decrements it once per second.
     */
    private int hideCountdown;
    /**
     * Created and started on the first startControlsTimer call and reused afterwards; later calls
     * only reset the countdown.
     */
    private Thread hideThread;

    private String remark;
    /**
     * Sent as pushIden for dub type 1 only: 0 when the dialog's checkbox is checked, 1 when it is
     * not.
     */
    private int pushIdentity;
    private String groupId;
    private String matchId;

    private TextView diySubView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(false);
        setContentView(R.layout.activity_dub_result);
        readIntentData();//获取意图数据
        initViews();//初始化界面
        // readIntentData or initViews may already have called finish; returning here keeps players
        // and listeners from being created for a missing entity.
        if (dubDetail == null) return;
        bindClickListeners();//绑定点击事件
        setupPlayer();//设置播放器
    }

    private void setupPlayer() {
        // Audio tracks are prepared first; the video player follows 500 ms later on the main
        // handler, and its prepare callback starts every player together.
        initBgmPlayers();
        //延迟创建视频播放器
        handler.postDelayed(this::createPlayer, 500);
    }

    /*创建媒体播放器*/
    private void createPlayer() {
        // Plays the folder's video.mp4 on the surface; bindPlayerListeners then attaches to the
        // raw player this creates, and the hide countdown starts right away.
        mediaPlayerUtil = new MediaPlayerUtil(dubDetail.getFoldersPath() + "/video.mp4", surfaceView);
        bindPlayerListeners();//绑定播放器监听器
        startControlsTimer();
    }

    private void initBgmPlayers() {
        // An existing list is kept and appended to, so index 0 stays the background player.
        if (musicPlayers == null) {
            musicPlayers = new ArrayList<>();
        }
        bgmPlayer = MusicPlayerUtil.getInstance();
        // Custom music plays from change_bgm.mp3 written by spliceBgmAudio; otherwise the folder's
        // bgm.mp3 is used.
        String bgmPath = diyBgm ? dubDetail.getFoldersPath() + "/change_bgm.mp3" : dubDetail.getFoldersPath() + "/bgm.mp3";
        bgmPlayer.initMediaPlayer(bgmPath);
        musicPlayers.add(bgmPlayer);
        MusicPlayerUtil dubPlayer = MusicPlayerUtil.getInstance();
        // The dub track is the folder's bgm.aac, which deleteTempBgm removes in onDestroy.
        dubPlayer.initMediaPlayer(dubDetail.getFoldersPath() + "/bgm.aac");
        musicPlayers.add(dubPlayer);
    }

    private void setBgmVolume(float currVol) {
        // Does nothing before the players exist or after release has cleared the list; otherwise
        // only index 0, the background player, changes.
        if (musicPlayers != null && !musicPlayers.isEmpty()) {
            musicPlayers.get(0).setVolume(currVol);
        }
    }

    private void onDubVolumeChanged(float volume, int currIndex, int maxVol) {
        // Only the float volume is used; the mixed output instead reads the view's integer
        // progress in startMixing.
        setDubVolume(volume);
    }

    private void bindVolumeListeners() {
        // Changes apply live to the preview players only; the saved mix is built later from each
        // view's progress value.
        dubVolView.setOnTouchingLetterChangedListener((volume, currIndex, maxVol) -> {
            onDubVolumeChanged(volume, currIndex, maxVol);
        });

        bgmVolView.setOnTouchingLetterChangedListener((volume, currIndex, maxVol) -> {
            onBgmVolumeChanged(volume, currIndex, maxVol);
        });
    }

    private void onBgmVolumeChanged(float volume, int currIndex, int maxVol) {
        setBgmVolume(volume);
    }

    private void setDubVolume(float currVol) {
        // Targets index 1, the dub track; initBgmPlayers always adds both players together, so the
        // list holds at least two when it is non-empty.
        if (musicPlayers != null && !musicPlayers.isEmpty()) {
            musicPlayers.get(1).setVolume(currVol);
        }
    }

    private void initViews() {
        // Views are looked up before the null check below so that later calls find them even when
        // the entity is missing.
        controlLayout = findViewById(R.id.ll_widget);
        surfaceView = findViewById(R.id.sv_video_detail);
        playButton = findViewById(R.id.iv_ctr);
        resizeButton = findViewById(R.id.iv_change_sureface_size);
        seekBar = findViewById(R.id.sb);
        dubVolView = findViewById(R.id.vol_dub);
        bgmVolView = findViewById(R.id.vol_bgm);
        currentTimeView = findViewById(R.id.tv_current);
        durationView = findViewById(R.id.tv_duration);
        shareButton = findViewById(R.id.tv_upload_and_share);
        backButton = findViewById(R.id.tv_back_and_modify);
        videoLayout = findViewById(R.id.rl_video);
        diySubView = findViewById(R.id.tv_diy_sub);
        changeBgmView = findViewById(R.id.tv_change_bgm);
        if (dubDetail == null) {
            ToastUtil.showToast("出异常!");
            finish();
            return;
        }
        if (dubDetail.getDubType() == 1) {
            shareButton.setText("保存并发布广场");
        } else if (dubDetail.getDubType() == 2){
            shareButton.setText("保存并通知好友");
        } else {
            shareButton.setText("保存配音");
        }
        // hasSubTitles is already known here because onCreate runs readIntentData before
        // initViews.
        if (hasSubTitles && diySubView != null) {
            diySubView.setVisibility(View.VISIBLE);
        }
        // Users below level 2 cannot see the change-music control; INVISIBLE keeps its layout
        // space so the row does not shift.
        if (SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserLevel() < 2) {
            changeBgmView.setVisibility(View.INVISIBLE);
        }
        // Types 3, 4 and 8 hide the whole volume row; MixAsyncTask still reads the hidden views'
        // progress, so their current values decide the mix.
        if (dubDetail.getDubType() == 3 || dubDetail.getDubType() == 4 || dubDetail.getDubType() == 8) {
            findViewById(R.id.ll_adjust_bgm).setVisibility(View.GONE);
        }
    }

    /*绑定播放器监听器*/
    private void bindPlayerListeners() {
        //音视频准备完成后开始播放
        mediaPlayerUtil.setOnMediaPrepareFinishListener(() -> {
            // The audio tracks start only once the video is prepared, so all three begin from the
            // start together.
            startAllPlayers();
        });
        // When the raw player is missing, seek, buffering, completion, progress and touch handling
        // are all skipped, though the prepare listener above is already registered.
        mediaPlayer = mediaPlayerUtil.getMediaPlayer();
        if (mediaPlayer == null) return;
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            onBufferingUpdate(mp, percent);
        });
        mediaPlayer.setOnCompletionListener(iMediaPlayer -> {
            onPlayCompleted(iMediaPlayer);
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int seekPosition;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer != null && fromUser) {
                    userSeeking = true;
                    seekPosition = (int) ((long) progress * mediaPlayer.getDuration() / seekBar.getMax());
                    // progress is passed straight to every seekTo because the bar's max is the
                    // duration in milliseconds, so progress already is a position in milliseconds.
                    mediaPlayer.seekTo(progress);
                    for (int i = 0; i < musicPlayers.size(); i++) {
                        musicPlayers.get(i).seekTo(progress);
                    }
                    startControlsTimer();//重新计时控制条
                    userSeeking = false;// 避免Slider的位置和播放进度冲突
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        startProgressUpdate();//开始进度条更新
        // Returning false from the touch handler leaves the event to the surface view's own
        // handling after the controls toggle.
        surfaceView.setOnTouchListener((v, event) -> onTouchVideo(v, event));
    }

    private void startAllPlayers() {
        // The video is muted so only the two audio tracks are heard; each starts at volume 0.5
        // until the user drags a volume view.
        mediaPlayerUtil.setVol(0);
        if (musicPlayers == null) return;
        for (int i = 0; i < musicPlayers.size(); i++) {
            musicPlayers.get(i).start();
            musicPlayers.get(i).setVolume(0.5f);
        }
    }

    private void onBufferingUpdate(IMediaPlayer mp, int percent) {
        // Also refreshes position and max; the secondary progress is duration times percent over
        // 100, so 40 percent of a 60000 ms video marks 24000.
        seekBar.setProgress((int) mp.getCurrentPosition());
        seekBar.setMax((int) mp.getDuration());
        //设置缓冲进度
        seekBar.setSecondaryProgress((int) (mp.getDuration() * percent / 100));
    }

    private void onPlayCompleted(IMediaPlayer mp) {
        LogUtil.i("播放完毕:");
        // Loops playback: the video and both audio tracks jump back to 0 and start again, and the
        // subtitle view is shown again.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        for (int i = 0; i < musicPlayers.size(); i++) {
            musicPlayers.get(i).seekTo(0);
            musicPlayers.get(i).start();
        }
        if (hasSubTitles) diySubView.setVisibility(View.VISIBLE);
    }

    private boolean onTouchVideo(View v, MotionEvent event) {
        // Each press toggles the controls; showing them restarts the 3-second countdown, hiding
        // them does not.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (controlLayout.getVisibility() == View.GONE) {
                controlLayout.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                startControlsTimer();
            } else if (controlLayout.getVisibility() == View.VISIBLE) {
                controlLayout.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
        }
        return false;
    }

    //绑定点击事件
    private void bindClickListeners() {
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        resizeButton.setOnClickListener(this);
        changeBgmView.setOnClickListener(this);
        bindVolumeListeners();
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back first returns to the portrait layout instead of leaving the screen.
        if (fullscreen) {//当前是全屏状态的处理方式
            toggleFullscreen();
            return;
        }
        super.onBackPressed();
    }

    private void switchBgm(String bgmPath) {
        // Only the background player is replaced; its prepared listener is cleared before stopping
        // and set again after reinitialising, and that new listener restarts every track from 0
        // once the file is ready.
        if (null != bgmPlayer) {
            bgmPlayer.setOnPlayPrepared(null);
            bgmPlayer.stop();
            bgmPlayer.initMediaPlayer(bgmPath);//替换背景音
            bgmPlayer.setOnPlayPrepared(() -> {
                onBgmPrepared();
            });
            // Shows the pause icon because onBgmPrepared will restart playback as soon as the new
            // file is prepared.
            playButton.setImageResource(R.drawable.iv_play_pause);
        }
        // Other screens learn through the event whether custom music is now in use.
        EventBus.getDefault().post(new UpdateDubBgmState(diyBgm));
    }

    private void onBgmPrepared() {
        // All tracks and the video restart from 0 so the new music lines up with the dub from the
        // beginning.
        for (int i = 0; i < musicPlayers.size(); i++) {
            musicPlayers.get(i).seekTo(0);
            musicPlayers.get(i).start();
        }
        // The new background player gets the volume view's current value, so the user's setting
        // carries over to the new music; the dub track keeps its own volume.
        bgmPlayer.setVolume(bgmVolView.getCurrVol());
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        if (hasSubTitles) diySubView.setVisibility(View.VISIBLE);
    }

    private void toggleFullscreen() {
        if (!fullscreen) {//当前是竖屏模式，点击后切换为全屏模式
            // Landscape fills the parent, while the portrait branch restores the fixed 180 dp
            // video height.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoLayout.setLayoutParams(params);
            resizeButton.setImageResource(R.drawable.ic_player_shrink);
            fullscreen = true;//标记全屏状态
        } else {//当前全屏状态，点击后切换为普通状态
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 180));
            videoLayout.setLayoutParams(params);
            resizeButton.setImageResource(R.drawable.ic_player_enlarge);
            fullscreen = false;//标记非全屏状态
        }
    }

    private void startProgressUpdate() {
        // The runnable reposts itself every second only while not released and the player exists,
        // so once either check fails the loop ends for good.
        if (handler == null) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!released && mediaPlayer != null) {
                    // While userSeeking is set the bar and times are left alone for that tick, but
                    // the loop still reposts itself.
                    if (!userSeeking) {//判断用户是否在拖动，拖动完毕后再手动更新进度条
                        long pos = mediaPlayer.getCurrentPosition();
                        seekBar.setMax((int) mediaPlayer.getDuration());//最大值
                        seekBar.setProgress((int) pos);
                        //展示视频总时长
                        durationView.setText(DateUtil.secondsformatTime(mediaPlayer.getDuration()));
                        currentTimeView.setText(DateUtil.secondsformatTime(pos));
                        // Subtitles are refreshed on every poll tick, and updateSubTitle queues
                        // its own quicker rechecks through message 20.
                        updateSubTitle();
                    }
                    //每隔一秒刷新一次
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /*更新字幕*/
    private void updateSubTitle() {
        // Runs from the poll and from message 20, and queues message 20 for 250 ms later. A
        // position inside the cached currentSubTitle range shows its text; otherwise the index
        // lookup either clears the view, reuses the cached entry, or loads a new entry into
        // currentSubTitle without showing it, leaving that to the next check.
        if (handler == null) return;
        // Returns before queueing anything while paused, so no message 20 round runs when playback
        // is stopped.
        if (!hasSubTitles || mediaPlayer == null || !mediaPlayer.isPlaying()) return;
        handler.sendEmptyMessageDelayed(20, 250);
        long pos = mediaPlayer.getCurrentPosition();
        if (currentSubTitle.getB() <= pos && pos <= currentSubTitle.getE()) {
            diySubView.setText(currentSubTitle.getC());
            return;
        }
        int subIndex = findSubTitleIndex(pos);
        // -1 means the lookup found no entry for this position, so the view is cleared.
        if (subIndex == -1) {
            diySubView.setText("");
            return;
        }
        // The lookup landed on the cached entry although the position is outside its range: text
        // shows once the position is at or past getB, and is blank before it.
        if (subIndex == currentSubTitle.getPosition()) {//当前字幕还未开始或已结束
            if (currentSubTitle.getB() <= pos) {
                diySubView.setText(currentSubTitle.getC());
            } else {
                diySubView.setText("");
            }
        } else {//找到了 对应的字符串
            DiySubTitle subTitle = subTitles.get(subIndex);
            // The <br> tags are turned into newlines once, when the entry is cached, so later hits
            // reuse the converted text.
            currentSubTitle.setAllData(subTitle.getB(), subTitle.getE(), subTitle.getC().replaceAll("<br>", "\n"), subIndex);
        }
    }

    /**
     * 根据字符串的时间，在集合中找位置
     *
     * @param positionMs 配音字符串的时间点
     * @return 字符串所在集合中的位置
     */
    private int findSubTitleIndex(long positionMs) {
        // Checks the cached entry, then only the middle entry, then scans one half linearly,
        // returning the first entry that contains the position or begins after it; entries are
        // taken as ordered by getB. With ranges 0-1000, 2000-3000 and 4000-5000 and position 3500,
        // mid is 1, 3500 is not below 2000, so the scan from 1 skips entry 1 and returns 2 because
        // 3500 < 4000.
        if (currentSubTitle.getB() <= positionMs && positionMs <= currentSubTitle.getE())
            return currentSubTitle.getPosition();

        int size = subTitles.size();

        // With one entry the answer is always 0; updateSubTitle's same-index branch then decides
        // whether that entry's text shows.
        if (size == 1) return 0;

        //折半查找
        int mid = size / 2;
        if (subTitles.get(mid).getB() <= positionMs && positionMs <= subTitles.get(mid).getE())
            return mid;
        // Below the middle entry's start the scan covers only indexes 0 to mid - 1; if none
        // matches, the method returns -1.
        if (positionMs < subTitles.get(mid).getB()) {
            for (int i = 0; i < mid; i++) {
                int compareBegin = subTitles.get(i).getB();
                int compareEnd = subTitles.get(i).getE();
                if (positionMs < compareBegin || (compareBegin <= positionMs && positionMs <= compareEnd)) {
                    return i;
                }
            }
        } else {
            for (int i = mid; i < size; i++) {
                int compareBegin = subTitles.get(i).getB();
                int compareEnd = subTitles.get(i).getE();
                if (positionMs < compareBegin || (compareBegin <= positionMs && positionMs <= compareEnd)) {
                    return i;
                }
            }
        }
        return -1;
    }

    //3秒隐藏控制条（包含播放工具栏）
    private void startControlsTimer() {
        // Each call resets the countdown to 3; the thread loops once a second until release, so
        // the controls hide 3 seconds after the latest reset. The count keeps falling below zero
        // afterwards, so hiding happens once per reset.
        hideCountdown = 3;
        if (hideThread == null) {
            hideThread = new Thread() {
                @Override
                public void run() {
                    while (!released) {
                        try {
                            sleep(1000);
                            hideCountdown--;
                            if (hideCountdown == 0) {
                                // Visibility changes are posted to the UI thread because this loop
                                // runs on its own thread.
                                runOnUiThread(() -> hideControls());
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                private void hideControls() {
                    controlLayout.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                }
            };
            hideThread.start();
        }
    }

    /**
     * 传递意图数据
     */
    public static Intent createIntent(Context context, Bundle bundle) {
        // The caller's bundle travels under the extra key data; readIntentData expects the entity
        // under DUB_DETIAL_ENTITY and may also read groupId, matchId and subList.
        Intent intent = new Intent(context, DubResultActivity.class);
        intent.putExtra("data", bundle);
        return intent;
    }

    /**
     * 获取意图数据
     */
    private void readIntentData() {
        Bundle bundle = getIntent().getBundleExtra("data");
        // With no bundle the entity stays null and initViews shows the error toast and finishes.
        if (bundle == null) return;
        dubDetail = (DubDetailEntity) bundle.getSerializable("DUB_DETIAL_ENTITY");
        if (dubDetail == null) {
            ToastUtil.showToast("出异常!");
            finish();
            return;
        }
        groupId = bundle.getString("groupId");
        matchId = bundle.getString("matchId");
        //判断是否存在字幕
        if (!TextUtils.isEmpty(dubDetail.getInfoId())) {
            List<DubEntity> list = (List<DubEntity>) bundle.getSerializable("subList");
            subTitles = new ArrayList<>();
            if (list != null) {
                try {
                    for (DubEntity en : list) {
                        subTitles.add(new DiySubTitle(en.getBeginTime(), en.getEndTime(), en.getSubTitleContent()));
                    }
                    // An empty list makes get(0) throw; the catch logs it and hasSubTitles stays
                    // false, so no subtitle work runs.
                    if (currentSubTitle == null) {
                        DiySubTitle subTitle = subTitles.get(0);
                        currentSubTitle = new DiySubTitleEntry(subTitle.getB(), subTitle.getE(), subTitle.getC().replaceAll("<br>", "\n"), 0);
                    }
                    hasSubTitles = true;
                } catch (Exception e) {
                    LogUtil.e("copyByMethod:" + e.toString());
                }
            }
        }
        // Taken from the entity, so a dub that already uses custom music plays and mixes with the
        // change_bgm files.
        diyBgm = dubDetail.isDiyBgm();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back_and_modify://终止并回退
                finish();
                break;
            case R.id.iv_ctr://播放控制
                // Ignored until createPlayer has run after its 500 ms delay.
                if (mediaPlayerUtil == null) return;
                if (mediaPlayerUtil.MediaPlayerIsPlay()) {
                    pausePlayback();
                } else {
                    resumePlayback();
                }
                break;
            case R.id.tv_change_bgm:
                // Playback pauses before the picker opens; a chosen path starts a splice, and an
                // empty choice restores the original music through message 1.
                pausePlayback();
                DubDiyBgmSelectPopupWind popupWind = new DubDiyBgmSelectPopupWind(this, diyBgm);
                popupWind.setClickListener(bgmPath -> onDiyBgmSelected(bgmPath));
                popupWind.show(v);
                break;
            case R.id.iv_change_sureface_size://更改屏幕大小
                toggleFullscreen();
                break;
            case R.id.tv_upload_and_share://分享/发布 到广场/上传
                pausePlayback();
                // After a failed upload the mixed files already exist, so it uploads again without
                // asking for a remark or mixing a second time.
                if (uploadFailed) {
                    shareButton.setEnabled(false);
                    checkLocationAndUpload();
                    return;
                }
                // Types 1 and 2 ask for a message first, type 1 with a push checkbox; types 0, 8
                // and 9 ask for a description; every other type mixes at once.
                if (dubDetail.getDubType() == 1 || dubDetail.getDubType() == 2) {
                    showChoiceDialog("", "对参与合配的小伙伴说点什么：", "确定", "取消");
                } else if (dubDetail.getDubType() == 0
                        || dubDetail.getDubType() == 8
                        || dubDetail.getDubType() == 9) {
                    showInputDialog("", "个性介绍", "确定", "取消");
                } else {
                    startMixing();
                }
                break;
            default:
                break;
        }
    }

    private void onDiyBgmSelected(String bgmPath) {
        // An empty path from the picker means the user chose the original music back.
        if (TextUtils.isEmpty(bgmPath)) {//选择原来的
            handler.sendEmptyMessage(1);
        } else {//自定义
            spliceBgmAudio(dubDetail.getFoldersPath(), bgmPath);
        }
    }

    private void spliceBgmAudio(String foldersPath, String newBgmPath) {
        setProgressDialogVisible(true);
        // Builds change_bgm.mp3 at the original music's length from the chosen file, then decodes
        // it to change_bgm.pcm for the mix, all on a pool thread. Progress reaches the main thread
        // as message 9 through sendProgress: state 1 sets a percentage, 3 adds to it and 2 reports
        // failure. The percentages are random values within fixed bands, so they show movement
        // rather than measured work; success sends message 2.
        ThreadManager.normalPool.execute(new VarargsRunnable(foldersPath, newBgmPath) {
            @Override
            public void run(String... strings) {
                sendProgress(new Random().nextInt(5), 1);
                String foldersPath = strings[0];
                File bgmFile = new File(strings[1]);
                // MediaPlayer.create is used only to read durations; each instance is released as
                // soon as its length is known.
                MediaPlayer bgmMedia = MediaPlayer.create(DubResultActivity.this, Uri.fromFile(bgmFile));
                if (bgmMedia == null) {
                    LogUtil.e("获取原背景时长失败");
                    sendProgress(0, 2);
                    return;
                }
                File originalBgmFile = new File(dubDetail.getFoldersPath() + "/bgm.mp3");
                if (!originalBgmFile.exists()) {
                    LogUtil.e("原背景音找不到了");
                    bgmMedia.release();
                    sendProgress(0, 2);
                    return;
                }
                MediaPlayer originalBgmMedia = MediaPlayer.create(DubResultActivity.this, Uri.fromFile(originalBgmFile));
                if (originalBgmMedia == null) {
                    LogUtil.e("获取原背景时长失败");
                    bgmMedia.release();
                    sendProgress(0, 2);
                    return;
                }
                int bgmDuration = bgmMedia.getDuration();
                bgmMedia.release();
                // When the background player is gone, the work stops without sending any progress
                // or failure message.
                if (bgmPlayer == null) {
                    originalBgmMedia.release();
                    return;
                }
                int originalBgmDuration = originalBgmMedia.getDuration();
                originalBgmMedia.release();
                try {
                    sendProgress(new Random().nextInt(10) + 10, 1);
                    File cacheBgm = new File(foldersPath + "/change_bgm.mp3");
                    // First tries CaoZuoMp3Utils to splice the new file to the original's length
                    // using the temp folder; only a false result leads to the manual byte-join
                    // below.
                    if (CaoZuoMp3Utils.splicingAudio(GlobalUtil.TEMP_PATH, strings[1], cacheBgm.getAbsolutePath(), bgmDuration, originalBgmDuration)) {
                        sendProgress(new Random().nextInt(60) + 35, 1);
                        File cachePcm = new File(foldersPath + "/change_bgm.pcm");
                        if (cachePcm.exists()) cachePcm.delete();
                        // Decodes through the FFmpeg JNI call; success is judged only by the exact
                        // string it returns.
                        String resultPCM = FFmpegApiUtil.Mp3ToPcmFromJNI(cacheBgm.getAbsolutePath(), cachePcm.getAbsolutePath());
                        if ("Mp3toPcm Done".equals(resultPCM)) {
                            sendProgress(new Random().nextInt(5) + 95, 1);
                            diyBgm = true;
                            handler.sendEmptyMessage(2);
                        } else {
                            sendProgress(0, 2);
                        }
                    } else {//失败
                        long bgmSize = bgmFile.length();
                        // count is the number of whole repeats and lastSize the bytes for the
                        // remainder, scaled by duration. For a 30000 ms file of 600000 bytes and a
                        // 75000 ms original, count is 2 and lastSize is 15000 / 30000 × 600000 =
                        // 300000; a 90000 ms file gives count 0 and lastSize 75000 / 90000 ×
                        // 600000 = 500000.
                        long count = originalBgmDuration / bgmDuration;
                        long lastSize;
                        if (count == 0) {
                            lastSize = (long) (originalBgmDuration * 1.0f / bgmDuration * bgmSize);
                        } else {
                            lastSize = (long) (originalBgmDuration % bgmDuration * 1.0f / bgmDuration * bgmSize);
                        }
                        sendProgress(new Random().nextInt(5) + 5, 1);
                        try {
                            if (cacheBgm.exists()) cacheBgm.delete();
                            for (int i = 0; i < count; i++) {
                                // The first join passes true and later ones false; when count is 0
                                // the partial join below passes true instead, so exactly one call
                                // gets true.
                                FileUtil.jointAudio(bgmFile, cacheBgm, i == 0);
                            }
                            sendProgress(new Random().nextInt(10) + 10, 1);
                            FileUtil.jointAudio(bgmFile, cacheBgm, lastSize, count == 0);
                            sendProgress(new Random().nextInt(5) + 20, 1);
                            File cachePcm = new File(foldersPath + "/change_bgm.pcm");
                            if (cachePcm.exists()) cachePcm.delete();
                            if (handler == null) return;//资源释放
                            // Decodes with MediaCodec first, reporting per-step progress as
                            // message 9 state 3, and falls back to the FFmpeg JNI decoder on any
                            // other result, deleting the partial PCM in between.
                            String resultPCM = MediaCodecUtils.mediaFormatToPCM(cacheBgm.getAbsolutePath(), cachePcm.getAbsolutePath(), bp -> onPcmProgress(bp));
                            if ("Mp3toPcm Done".equals(resultPCM)) {
                                sendProgress(new Random().nextInt(5) + 95, 1);
                                diyBgm = true;
                                handler.sendEmptyMessage(2);
                            } else {
                                if (cachePcm.exists()) cachePcm.delete();
                                resultPCM = FFmpegApiUtil.Mp3ToPcmFromJNI(cacheBgm.getAbsolutePath(), cachePcm.getAbsolutePath());
                                if ("Mp3toPcm Done".equals(resultPCM)) {
                                    sendProgress(new Random().nextInt(5) + 95, 1);
                                    diyBgm = true;
                                    handler.sendEmptyMessage(2);
                                } else {
                                    sendProgress(0, 2);
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e("拼接文件异常:" + e.toString());
                            sendProgress(0, 2);
                        }
                    }
                } catch (IOException e) {
                    LogUtil.e("拼接文件异常:" + e.toString());
                    e.printStackTrace();
                    sendProgress(0, 2);
                }
            }

            private void onPcmProgress(int p) {
                sendProgress(1, 3);
            }
        });
    }

    private void sendProgress(int progress, int state) {
        // Packs progress into arg1 and state into arg2 of message 9, so the worker thread never
        // touches the dialog itself.
        if (handler == null) return;
        Message message = handler.obtainMessage(9, progress, state);
        handler.sendMessage(message);
    }

    private void startMixing() {
        // Snapshots both views' progress and the maximum, read from the background view and used
        // for both tracks, before the task starts, so later dragging does not change this mix.
        pausePlayback();
        String foldersPath = dubDetail.getFoldersPath();
        int bgmIndex = bgmVolView.getProgress();
        int dubIndex = dubVolView.getProgress();
        MixAsyncTask dubTask = new MixAsyncTask(bgmIndex, dubIndex, bgmVolView.getMaxVol());
        dubTask.execute(foldersPath);
    }

    private void encodeMp3Async() {
        // Runs on the download pool alongside the mix task, which asks for it through message 7
        // once dub_mix.pcm has been written.
        ThreadManager.downloadPool.execute(() -> encodeDubToMp3());
    }

    /*合成Mp3*/
    private void encodeDubToMp3() {
        // These types return without setting mp3Encoded; onMixResult uploads them directly, so
        // they never wait on message 8.
        if (dubDetail.getDubType() == 0
                || dubDetail.getDubType() == 7
                || dubDetail.getDubType() == 8
                || dubDetail.getDubType() == 9) return;//这些类型只上传视频，不需要转MP3文件
        String resultMp3 = dubDetail.getFoldersPath() + "/bgm_aac.mp3";
        // Encodes the mixed PCM written by MixAsyncTask to bgm_aac.mp3, the file uploadMixFiles
        // sends under the name music.
        String bgmResult = JNIMp3Encode.raw2mp3(dubDetail.getFoldersPath() + "/dub_mix.pcm", resultMp3);
        if (handler == null) return;
        if ("pcmToMp3 done".equals(bgmResult)) {
            mp3Encoded = true;
            // Message 8 proceeds only when mixDone is also set, so whichever of mixing and
            // encoding finishes last starts the upload.
            handler.sendEmptyMessage(8);
        } else {
            // Failure handling is posted to the main thread because this method runs on a pool
            // thread.
            handler.post(() -> onEncodeFailed());
        }
    }

    private void onEncodeFailed() {
        dismissMixDialog();
        shareButton.setEnabled(true);
        ToastUtil.show(DubResultActivity.this, R.string.dub_encode_fail);
        GlobalUtil.sendErrorFailure(getApplicationContext(),
                dubDetail.getVideoName() + "(" + dubDetail.getVideoId() + ")", "android 合配PCM转mp3失败", true);
    }

    //显示/隐藏混音对话框
    private void setMixDialogVisible(boolean visible) {
        // The dialog must already exist; showSavingDialog and MixAsyncTask.onPreExecute create it
        // before calling this.
        if (mixDialog == null || isFinishing() || isDestroyed()) return;
        if (visible) {
            if (mixDialog.isShowing()) return;
            mixDialog.show();
        } else {
            if (mixDialog != null && mixDialog.isShowing()) {
                mixDialog.dismiss();
            }
        }
    }

    private void showSavingDialog() {
        // Reuses the dialog built by MixAsyncTask when one exists, only changing its label and
        // restarting the progress text from 0%.
        if (mixDialogBuilder == null) {
            mixDialogBuilder = new DubMixLoadingDialog.Builder(DubResultActivity.this);
            mixDialog = mixDialogBuilder.create();
            mixDialog.setWindowAnimations(R.style.Dialog_Anim_Style);
            mixDialog.setOnDismissListener(d -> onDialogDismissed(d));
        }
        mixDialogBuilder.setText("正在保存配音：");
        mixDialogBuilder.setProgress("0%");
        mixDialogBuilder.startScroll();
        setMixDialogVisible(true);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // Stops the scrolling animation whenever the dialog closes, whatever closed it.
        mixDialogBuilder.cancelScroll();
    }

    //上传混音后的音视频文件
    private void uploadMixFiles(boolean onWifi) {
        // Reached from uploadByDubType for types 1 to 4. The video always goes under the name
        // video and the MP3 under music except for type 3; submitDub maps those names back to
        // server fields.
        if (isFinishing() || isDestroyed()) {
            dismissMixDialog();
            return;
        }
        List<UploadFileInfo> list = new ArrayList<>();
        UploadFileInfo videoFile = new UploadFileInfo();
        videoFile.setFileName("video");
        videoFile.setFilePath(dubDetail.getResultVideoPath());
        list.add(videoFile);
        if (dubDetail.getDubType() != 3) {//类型3不上传音频
            UploadFileInfo audioFile = new UploadFileInfo();
            audioFile.setFileName("music");
            audioFile.setFilePath(dubDetail.getFoldersPath() + "/bgm_aac.mp3");
            list.add(audioFile);
        }
        // The list form of onSuccess carries the uploaded files on to submitDub; progress updates
        // the saving dialog's percentage.
        new FileUploadManager(list, onWifi, new UploadCallback() {
            @Override
            public void onProgress(int progress, long curr, long total) {
                mixDialogBuilder.setProgress(progress + "%");
            }

            @Override
            public void onSuccess(List<UploadFileInfo> list) {
                submitDub(list);
            }

            @Override
            public void onSuccess(String key, String path) {
            }

            @Override
            public void onFail() {
                dismissMixDialog();
                uploadFailed = true;
                ToastUtil.show(DubResultActivity.this, "上传失败，请重试~");
                shareButton.setEnabled(true);
            }
        }).upload();
    }

    /*提交上传后的音视频地址*/
    private void submitDub(List<UploadFileInfo> list) {
        // An empty result list is treated as an upload failure, with the same UI reset as the
        // other failure paths.
        if (list == null || list.isEmpty()) {
            dismissMixDialog();
            ToastUtil.show(this, "上传失败，请重试~");
            shareButton.setEnabled(true);
            uploadFailed = true;
            return;
        }
        try {
            // Fills the request by dub type: 1 adds the user's push choice and an empty list, 2
            // adds up to two rule entries, 3 and 4 add sponsor data, and all other types a join
            // type of 0.
            ApiParams params = new ApiParams();
            for (int i = 0; i < list.size(); i++) {
                UploadFileInfo info = list.get(i);
                String fileName = info.getFileName();
                if ("video".equals(fileName)) {
                    params.put("videoFilePath", info.getAccessUrl());
                } else if ("music".equals(fileName)) {
                    params.put("bgmFilePath", info.getAccessUrl());
                }
            }
            params.put("token", SettingUtil.getUserInfo(this).getUserToken());
            params.put("videoId", dubDetail.getVideoId());
            params.put("ruleId", dubDetail.getRuleId());
            params.put("remark", TextUtils.isEmpty(remark) ? "" : remark);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            if (!TextUtils.isEmpty(dubDetail.getInfoId())) {
                params.put("infoId", dubDetail.getInfoId());
            }
            if (dubDetail.getDubType() == 1) {
                params.put("joinType", "1");
                params.put("pushIden", pushIdentity);
                params.putList(new ArrayList<>());
            } else if (dubDetail.getDubType() == 2) {
                params.put("joinType", "0");
                List ruleList = new ArrayList<>();
                if (dubDetail.getRuleInfo1() != null) {
                    Map ruleInfo1 = dubDetail.getRuleInfo1();
                    // Each rule map is cleared and refilled with only userId and ruleId, both
                    // converted to int through DensityUtil.string2int.
                    int userId = DensityUtil.string2int(ruleInfo1.get("userId").toString());
                    int ruleId = DensityUtil.string2int(ruleInfo1.get("ruleId").toString());
                    ruleInfo1.clear();
                    ruleInfo1.put("userId", userId);
                    ruleInfo1.put("ruleId", ruleId);
                    ruleList.add(ruleInfo1);
                }
                if (dubDetail.getRuleInfo2() != null) {
                    Map ruleInfo2 = dubDetail.getRuleInfo2();
                    int userId = DensityUtil.string2int(ruleInfo2.get("userId").toString());
                    int ruleId = DensityUtil.string2int(ruleInfo2.get("ruleId").toString());
                    ruleInfo2.clear();
                    ruleInfo2.put("userId", userId);
                    ruleInfo2.put("ruleId", ruleId);
                    ruleList.add(ruleInfo2);
                }
                params.putList(ruleList);
            } else if (dubDetail.getDubType() == 3) {
                params.put("sponsorId", dubDetail.getSponsorId());
            } else if (dubDetail.getDubType() == 4) {
                params.put("sponsorId", dubDetail.getSponsorId());
                params.put("joinId", dubDetail.getJoinId());
            } else {
                params.put("joinType", "0");
            }
            if (dubDetail.getDubType() != 1) {//类型1使用用户选择的推送设置
                params.put("pushIden", "0");
            }
            // Types 3 and 4 post to the second endpoint, all other types to the first.
            String url = dubDetail.getDubType() != 3 && dubDetail.getDubType() != 4
                    ? "https://api.service.example/api/app/v1/vshowJoin/dubSponsor"
                    : "https://api.service.example/api/app/v1/vshowJoin/dubJoinSubmit";
            HttpUtil.sendPostEncode(params.buildParams(), url, getRequestTag(), new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtil.e("failure=" + e.getMessage());
                    dismissMixDialog();
                    uploadFailed = true;
                    shareButton.setEnabled(true);
                    ToastUtil.show(DubResultActivity.this, "上传失败，请重试~");
                }

                @Override
                public void onCancel(Call call, int id) {
                    dismissMixDialog();
                }

                @Override
                public void onResponse(String response, int id) {
                    dismissMixDialog();
                    LogUtil.i("合配发起结果:" + response);
                    ApiParams params = new ApiParams(response);
                    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
                        // Drafts are cleared with kind 1 for types 1 and 2 and kind 0 otherwise,
                        // matching the _combine folder suffix in clearDraft.
                        if (dubDetail.isDrafts()) {
                            if (dubDetail.getDubType() != 1 && dubDetail.getDubType() != 2) {
                                clearDraft(0);
                            } else {
                                clearDraft(1);
                            }
                        }
                        uploadFailed = false;
                        // A missing dubId becomes an empty string before being passed to the share
                        // screen.
                        String dubId = params.get("dubId") == null ? "" : params.get("dubId").toString();
                        EventBus.getDefault().post(new DubFinishEvent());
                        startActivity(DubShareActivity.newIntent(DubResultActivity.this, dubDetail, dubId));
                        finish();
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                        new LoginPopupWindow(DubResultActivity.this).show(shareButton);
                    } else {
                        ToastUtil.show(DubResultActivity.this, "上传失败，请重试~");
                        shareButton.setEnabled(true);
                        uploadFailed = true;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissMixDialog();
            uploadFailed = true;
            ToastUtil.show(DubResultActivity.this, "上传失败，请重试~");
            shareButton.setEnabled(true);
        }
    }

    /*检查上传方式并上传*/
    private void checkLocationAndUpload() {
        // Shows the saving dialog first, then MyLocationManager checks the network and calls back
        // with the onWifi flag that the upload managers receive.
        showSavingDialog();
        // Kept in a field so onDestroy can call its onDestroy.
        locationManager = new MyLocationManager(this, true, onWifi -> uploadByDubType(onWifi));
        locationManager.checkUploadType();
    }

    private void uploadByDubType(boolean onWifi) {
        // Types 1 to 4 upload video and audio and submit through submitDub; 0, 7, 8 and 9 upload
        // the video alone; other types start no upload here.
        if (dubDetail.getDubType() == 1 || dubDetail.getDubType() == 2 || dubDetail.getDubType() == 3
                || dubDetail.getDubType() == 4) {
            uploadMixFiles(onWifi);
        } else if (dubDetail.getDubType() == 0
                || dubDetail.getDubType() == 7
                || dubDetail.getDubType() == 8
                || dubDetail.getDubType() == 9) {
            uploadVideoOnly(onWifi);
        }
    }

    /*只上传合成后的视频*/
    private void uploadVideoOnly(boolean onWifi) {
        // Uses the single-file form of FileUploadManager, whose onSuccess with key and path hands
        // the uploaded location to submitDubFile.
        File file = new File(dubDetail.getResultVideoPath());
        new FileUploadManager(file, onWifi, new UploadCallback() {
            @Override
            public void onProgress(int progress, long curr, long total) {
                mixDialogBuilder.setProgress(progress + "%");
            }

            @Override
            public void onSuccess(String key, String path) {
                submitDubFile(path);
            }

            @Override
            public void onSuccess(List<UploadFileInfo> list) {
            }

            @Override
            public void onFail() {
                dismissMixDialog();
                uploadFailed = true;
                shareButton.setEnabled(true);
                ToastUtil.show("配音保存失败，请重试!");
            }
        }).upload();
    }

    /*提交配音结果*/
    private void submitDubFile(String dubPath) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("videoId", dubDetail.getVideoId());
            if (!TextUtils.isEmpty(dubDetail.getInfoId())) {
                params.put("infoId", dubDetail.getInfoId());
            }
            params.put("remark", TextUtils.isEmpty(remark) ? "" : remark);
            params.put("filePath", dubPath);//上传后的文件地址
            // Sends the uploaded file path, remark and optional info id to the plain dub submit
            // endpoint used by types 0, 7, 8 and 9.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/v1/vshow/dubSubmit", getRequestTag(), new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtil.e("failure=" + e.getMessage());
                    dismissMixDialog();
                    uploadFailed = true;
                    ToastUtil.show(DubResultActivity.this, "上传失败，请重试~");
                    shareButton.setEnabled(true);
                }

                @Override
                public void onResponse(String response, int id) {
                    LogUtil.i(response);
                    dismissMixDialog();
                    ApiParams params = new ApiParams(response);
                    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
                        uploadFailed = false;
                        if (dubDetail.isDrafts()) {//草稿箱配音
                            if (dubDetail.getDubType() == 1 || dubDetail.getDubType() == 2) {
                                clearDraft(1);//删除合并过的草稿
                            } else {
                                clearDraft(0);
                            }
                        }
                        EventBus.getDefault().post(new DubFinishEvent());
                        String dubId = params.get("dubId") == null ? "" : params.get("dubId").toString();
                        // Without a group id, type 7 goes on to the competition submit and other
                        // types open the share screen; with a group id the user is first asked
                        // whether this work completes the group task.
                        if (groupId == null) {
                            if (dubDetail.getDubType() == 7) {//竞赛作品直接提交
                                submitCompetitionDub(dubId);
                            } else {
                                if (dubDetail.getDubType() == 8 || dubDetail.getDubType() == 9) {
                                    // Changing the entity's type here changes what
                                    // DubShareActivity receives, so types 8 and 9 are shown there
                                    // as type 0.
                                    dubDetail.setDubType(0);
                                }
                                //跳转到分享页
                                startActivity(DubShareActivity.newIntent(DubResultActivity.this, dubDetail, dubId));
                                finish();
                            }
                        } else {
                            showConfirmDialog("确认提示", "确定将此作品用于完成群任务？", "是的", "取消", dubId);
                        }
                    } else {
                        ToastUtil.show(DubResultActivity.this, "上传失败，请重试~");
                        shareButton.setEnabled(true);
                        uploadFailed = true;
                    }
                }

                @Override
                public void onCancel(Call call, int id) {
                    dismissMixDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            shareButton.setEnabled(true);
            dismissMixDialog();
        }
    }

    //清除草稿箱
    private void clearDraft(int type) {
        // Removes the database row and the draft folder; kind 1 adds the _combine suffix, so video
        // id 42 with kind 1 deletes DRAFTS_BOX_PATH + 42_combine.
        DraftsBoxDao.getInstance(getApplicationContext()).deleteDraft(dubDetail.getVideoId(), String.valueOf(type));
        File deleteFile = new File(GlobalUtil.DRAFTS_BOX_PATH + dubDetail.getVideoId() + (type == 1 ? "_combine" : ""));
        if (deleteFile.exists()) {
            FileUtil.deleteDirs(deleteFile);
        }
    }

    //继续播放，视频与音频同时播放
    private void resumePlayback() {
        // Audio starts only when the video util exists, mirroring pausePlayback, so the tracks
        // never play without the video object.
        if (mediaPlayerUtil != null) {
            if (mediaPlayerUtil.getMediaPlayer() != null) {
                mediaPlayerUtil.start();
                playButton.setImageResource(R.drawable.iv_play_pause);
            }
            if (musicPlayers != null)
                for (int i = 0; i < musicPlayers.size(); i++) {
                    musicPlayers.get(i).start();
                }
        }
    }

    //释放
    private void release() {
        // Setting released first stops the progress poll and hideThread on their next check; the
        // player list and subtitles are then dropped, so later code sees null.
        released = true;
        if (mediaPlayerUtil != null && mediaPlayerUtil.getMediaPlayer() != null) {
            mediaPlayerUtil.stop();
        }
        if (musicPlayers != null) {
            for (int i = 0; i < musicPlayers.size(); i++) {
                musicPlayers.get(i).stop();
            }
            musicPlayers.clear();
            musicPlayers = null;
        }
        // Guarded by hasSubTitles because subTitles is null when the entity had no info id.
        if (hasSubTitles) {
            subTitles.clear();
            subTitles = null;
            hasSubTitles = false;
        }
    }

    //隐藏键盘
    private void hideKeyboard(View v) {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im == null) return;
        // Hides the keyboard only while the input method is active, using the given view's window
        // token.
        if (im.isActive()) {
            im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Raises the system volume on every resume; pausePlayback, which onPause calls, restores
        // it.
        adjustSystemVolume(1);//调高系统音量
    }

    //暂停播放 视频音乐同时暂停
    private void pausePlayback() {
        if (mediaPlayerUtil != null) {
            if (mediaPlayerUtil.getMediaPlayer() != null) {
                mediaPlayerUtil.pause();
                playButton.setImageResource(R.drawable.ic_player_center_start);
            }
            if (musicPlayers != null)
                for (int i = 0; i < musicPlayers.size(); i++) {
                    musicPlayers.get(i).pause();
                }
        }
        // Also restores the saved system volume, so pausing from a button or before a dialog
        // lowers the volume while the screen stays visible.
        adjustSystemVolume(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissMixDialog();
        // release runs before the handler is cleared; removeCallbacksAndMessages(null) then drops
        // every queued message and runnable, including message 20 and the progress poll.
        release();
        if (handler != null) {
            handler.removeMessages(20);
            handler.removeCallbacksAndMessages(null);
        }
        if (locationManager != null) locationManager.onDestroy();
        // Only the bgm.aac dub track is deleted; other files in the folder are left in place.
        deleteTempBgm();
        System.gc();
    }

    private void deleteTempBgm() {
        if (dubDetail == null) return;
        String bgmPath = dubDetail.getFoldersPath() + "/bgm.aac";
        File del = new File(bgmPath);
        if (del.exists() && del.isFile()) {
            del.delete();
        }
    }

    //提交群任务
    private void submitGroupTask(String dubId) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserInfo(this).getUserToken());
            params.put("groupId", groupId);
            params.put("matchId", matchId);
            params.put("dubId", dubId);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // The reply arrives on the handler as message 4, which dismisses the loading dialog
            // and calls onGroupTaskResult.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/v1/groupTask/insertUserCompleteTask", handler, 4, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            shareButton.setEnabled(true);
            dismissLoadingDialog();
        }
    }

    /*提交竞赛作品*/
    private void submitCompetitionDub(String dubId) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("dubId", dubId);
            params.put("competitionId", dubDetail.getCompetitionId());
            // The reply arrives on the handler as message 10 and is passed to onCompetitionResult.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/v1/dubCompetition/submitDub", handler, 10, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取群任务提交结果
    private void onGroupTaskResult(String json) {
        // Whatever the status, it posts DubFinishEvent and finishes, because the dub itself was
        // already submitted before this call.
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, "恭喜您成功完成该配音任务~");
            EventBus.getDefault().post(new UpdateGroupTaskEvent());
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                ToastUtil.show(DubResultActivity.this, R.string.user_permission_error);
                new LoginPopupWindow(DubResultActivity.this).show(shareButton);
            } else {
                ToastUtil.show(this, "提交失败，请手动到任务列表提交作品完成任务!");
            }
        }
        EventBus.getDefault().post(new DubFinishEvent());
        finish();
    }

    /*获取竞赛作品提交结果*/
    private void onCompetitionResult(String json) {
        // Only success finishes the screen; a permission error shows the login popup and other
        // errors show the server message and re-enable sharing.
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showToast("配音大赛作品提交成功!");
            EventBus.getDefault().post(new DubFinishEvent());
            EventBus.getDefault().post(new DubCompetitionEvent(0));
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(shareButton);
        } else {
            ToastUtil.showLongToast(params.getMessage());
            shareButton.setEnabled(true);
        }
    }

    //输入留言的对话框
    private void showChoiceDialog(String title, String msg, String positive, String negative) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        View v = null;
        CheckBox checkBox = null;
        // Type 1 inflates the layout with a visible checkbox whose state becomes pushIdentity;
        // type 2 gets the plain text field.
        if (dubDetail.getDubType() == 1) {
            v = View.inflate(this, R.layout.layout_edt_and_check_view, null);
            checkBox = v.findViewById(R.id.cb_check);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            v = View.inflate(this, R.layout.layout_edt_view, null);
        }
        EditText edt = v.findViewById(R.id.edt_input);
        edt.setHint("说点什么吧~");
        edt.setFocusableInTouchMode(true);
        edt.requestFocus();
        // A final copy is needed because the lambda below can only capture effectively final
        // locals.
        CheckBox finalCheckBox = checkBox;
        builder.setExtendView(v);
        builder.setPositiveButton(positive, (d, which) -> onChoiceConfirmed(edt, finalCheckBox, d, which));
        builder.setIsCancelable(false);
        builder.setNegativeButton(negative, (dialog, which) -> dismissChoice(dialog, which));
        builder.create().show();
    }

    private void onChoiceConfirmed(EditText edt, CheckBox checkBox, DialogInterface dialog, int which) {
        // Disables the share button before mixing; the failure paths in onMixResult and the upload
        // callbacks enable it again.
        hideKeyboard(edt);
        remark = edt.getText().toString();
        if (dubDetail.getDubType() == 1 && checkBox != null) {
            pushIdentity = checkBox.isChecked() ? 0 : 1;
        }
        shareButton.setEnabled(false);
        startMixing();//开始混音
        dialog.dismiss();
    }

    private static void dismissChoice(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showInputDialog(String title, String msg, String positive, String negative) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        View v = null;
        v = View.inflate(this, R.layout.layout_edt_view_dub, null);
        EditText edt = v.findViewById(R.id.edt_input);
        edt.setHint("关于作品，说点什么呗～");
        edt.setFocusableInTouchMode(true);
        // Limits the description to 500 characters.
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        builder.setExtendView(v);
        builder.setPositiveButton(positive, (d, which) -> onInputConfirmed(edt, d, which));
        builder.setIsCancelable(false);
        builder.setNegativeButton(negative, (dialog, which) -> dismissInput(dialog, which));
        builder.create().show();
    }

    private void onInputConfirmed(EditText edt, DialogInterface dialog, int which) {
        // Unlike onChoiceConfirmed, this leaves the share button enabled while the mix runs.
        dialog.dismiss();
        hideKeyboard(edt);
        remark = edt.getText().toString();
        startMixing();//开始混音
    }

    private static void dismissInput(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    //对话框提交结果
    private void showConfirmDialog(String title, String msg, String positive, String negative, String dubId) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(positive, (dialog, which) -> onSaveConfirmed(dubId, dialog, which));
        builder.setNegativeButton(negative, (dialog, which) -> onCancelConfirmed(dialog, which));
        builder.setIsCancelable(false);
        builder.create().show();
    }

    private void onSaveConfirmed(String dubId, DialogInterface dialog, int which) {
        // Shows the loading dialog that message 4 or a submit exception dismisses.
        dialog.dismiss();
        showLoadingDialog();
        submitGroupTask(dubId);
    }

    private void onCancelConfirmed(DialogInterface dialog, int which) {
        // Declining still treats the dub as finished and closes the screen, since it is already
        // saved.
        dialog.dismiss();
        ToastUtil.show(this, "已取消");
        EventBus.getDefault().post(new DubFinishEvent());
        finish();
    }

    public void adjustSystemVolume(int status) {//status 为1增加，-1恢复
        if (audioManager == null) {//得到AudioManager 管理音频及声音
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) return;
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//得到当前音量
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//得到最大音量
        // The level before the first call is kept, so raising adds to the original level rather
        // than the current one, and restoring always returns to it.
        if (savedVolume == -1) {
            savedVolume = streamVolume;
        }
        LogUtil.e("streamVolume:" + streamVolume + " ,streamMaxVolume:" + streamMaxVolume);
        if (status > 0) {//增大
            // The volume is raised only when it is below half of the maximum and not muted. With a
            // maximum of 15 and a current level of 5, it is set to 5 + 3 = 8.
            if (streamVolume < streamMaxVolume / 2 && streamVolume != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume + (int) (streamMaxVolume * 0.2), AudioManager.FLAG_PLAY_SOUND);//调节音量
            }
        } else {
            // Any status that is not positive restores savedVolume without checking the current
            // level.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);//调节音量
        }
    }

    private void showLoadingDialog() {
        // Built once and non-cancelable; shown only when it is not already showing.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("请求中，请稍后...");
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void dismissMixDialog() {
        if (mixDialog != null && mixDialog.isShowing()) {
            mixDialog.dismiss();
        }
    }

    //异步混音与保存
    class MixAsyncTask extends AsyncTask<String, Integer, String> {
        /**
         * Progress values copied from the volume views; exactly half the maximum means unchanged
         * volume and skips the adjust step for that track.
         */
        private int bgmVolume;
        private int dubVolume;
        private int maxVolume;

        MixAsyncTask(int bgmProgress, int dubProgress, int maxProgress) {
            this.bgmVolume = bgmProgress;
            this.dubVolume = dubProgress;
            this.maxVolume = maxProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the first mix the dialog is built here; showSavingDialog later reuses the same
            // instance.
            if (mixDialogBuilder == null) {
                mixDialogBuilder = new DubMixLoadingDialog.Builder(DubResultActivity.this);
                mixDialogBuilder.setProgress("0%");
                mixDialog = mixDialogBuilder.create();
                mixDialog.setWindowAnimations(R.style.Dialog_Anim_Style);
                mixDialog.setOnDismissListener(dialog -> cancelDialogScroll(dialog));
            }
            mixDialogBuilder.setText("合成中：");
            mixDialogBuilder.setProgress("0%");
            mixDialogBuilder.startScroll();
            setMixDialogVisible(true);
        }

        private void cancelDialogScroll(DialogInterface dialog) {
            mixDialogBuilder.cancelScroll();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Optionally rescales the background and dub PCM, mixes them into dub_mix.pcm, encodes
            // that to AAC and muxes it with video.mp4 into the result video path. Each stage
            // checks an exact result string and returns a code that onMixResult maps to the UI.
            String uploadPath = strings[0];//文件目录
            // Uses the PCM written by spliceBgmAudio when custom music is active.
            String bgmPcmPath = diyBgm ? uploadPath + "/change_bgm.pcm" : uploadPath + "/bgm.pcm";//背景PCM
            String bgmAdjustPcmPath = uploadPath + "/bgm_adjust.pcm";
            bgmAdjusted = false;
            dubAdjusted = false;
            Random randomCreator = new Random();
            publishProgress(randomCreator.nextInt(5));
            //调节音量重新生成文件
            LogUtil.i("bgmVol:" + bgmVolume + ";maxVol:" + maxVolume);
            if (bgmVolume != maxVolume / 2) {
                if (!FileUtil.deleteFileAndCreateFile(bgmAdjustPcmPath))
                    return "fail";//重置音量后缓存
                // These flags are fields of the activity, not of the task. They are cleared at the
                // start of each run and choose the adjusted file as mix input.
                bgmAdjusted = true;
                publishProgress(5 + randomCreator.nextInt(5));
                // The factor is progress over max times 2: with max 10, progress 7 gives 1.4 and
                // progress 2 gives 0.4.
                float bgmAdjustVol = ratio(bgmVolume, maxVolume) * 2f;//音量在中间时为1
                LogUtil.i("bgmAdjustVol:" + bgmAdjustVol + ";bgmVol:" + bgmVolume + ";maxVol:" + maxVolume);
                String bgmResultJNI = FFmpegApiUtil.PcmAdjustVolFromJNI(bgmPcmPath, bgmAdjustPcmPath, bgmAdjustVol);//将背景PCM处理得到bgm_adjust.pcm
                if (!"ok".equals(bgmResultJNI)) {
                    return "fail";
                }
            }
            publishProgress(11 + randomCreator.nextInt(8));

            // The dub's source PCM is bgm_copy.pcm in the same folder.
            String dubPcmPath = uploadPath + "/bgm_copy.pcm";
            String dubAdjustPcmPath = uploadPath + "/dub_adjust.pcm";
            if (dubVolume != maxVolume / 2) {
                if (!FileUtil.deleteFileAndCreateFile(dubAdjustPcmPath)) return "fail";
                dubAdjusted = true;
                publishProgress(19 + randomCreator.nextInt(10));
                String micResultJNI = FFmpegApiUtil.PcmAdjustVolFromJNI(dubPcmPath, dubAdjustPcmPath, ratio(dubVolume, maxVolume) * 2f);//将bgm_copy.pcm处理得到dub_adjust.pcm
                if (!"ok".equals(micResultJNI)) {
                    return "fail";
                }
            }
            publishProgress(30 + randomCreator.nextInt(20));
            String mixPcmPath = uploadPath + "/dub_mix.pcm";
            //配音与背景音混音
            if (!FileUtil.deleteFileAndCreateFile(mixPcmPath)) return "fail";
            String mixResultJNI = FFmpegApiUtil.pcmixFromJNI(
                    bgmAdjusted ? bgmAdjustPcmPath : bgmPcmPath, dubAdjusted ? dubAdjustPcmPath : dubPcmPath, mixPcmPath, 0);
            publishProgress(51 + randomCreator.nextInt(15));
            if ("pcm_mix Done".equals(mixResultJNI)) {//混音完成
                if (dubDetail.getDubType() != 0
                        && dubDetail.getDubType() != 7
                        && dubDetail.getDubType() != 8
                        && dubDetail.getDubType() != 9
                        && dubDetail.getDubType() != 3) {//这些类型还需要转MP3
                    // Starts the MP3 encode in parallel only for types that upload audio; types 0,
                    // 3, 7, 8 and 9 skip it.
                    if (handler != null) handler.sendEmptyMessage(7);
                }
                String remixPath = uploadPath + "/bgm_adjust.aac";
                if (!FileUtil.deleteFileAndCreateFile(remixPath)) return "fail";
                String aacResult = FFmpegApiUtil.PcmToAACFromJNI(mixPcmPath, remixPath);//pcm 转 aac      非 mp3
                publishProgress(75 + randomCreator.nextInt(15));
                // If the FFmpeg AAC encoder fails, the file is recreated and MediaCodec tries the
                // same conversion.
                if (!"PcmToAAC Done".equals(aacResult)) {
                    if (!FileUtil.deleteFileAndCreateFile(remixPath)) return "fail";
                    aacResult = MediaCodecUtils.encodePCMToAAC(mixPcmPath, remixPath);//pcm 转 aac      非 mp3
                }
                if ("PcmToAAC Done".equals(aacResult)) {
                    //视频与混合音质合成
                    String uploadVideoPath = dubDetail.getResultVideoPath();
                    String exportVideoPath = uploadPath + "/video.mp4";
                    String resultAV = FFmpegApiUtil.AVmixFromJNI(exportVideoPath, remixPath, uploadVideoPath);
                    // On API 18 and later a failed FFmpeg mux falls back to Compounder; on older
                    // versions the result stays a failure.
                    if (!"AVmix Done".equals(resultAV) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Compounder compounder = Compounder.createCompounder(exportVideoPath, remixPath, uploadVideoPath);
                        if (compounder != null) {
                            resultAV = compounder.start();
                        }
                    }
                    publishProgress(100);
                    if ("AVmix Done".equals(resultAV)) {
                        return "AVmix Done";
                    }
                    return "avmix_fail";
                } else {
                    return "PcmToAAC_fail";
                }
            } else {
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
            dismissMixDialog();
        }

        @Override
        protected void onPostExecute(String s) {
            onMixResult(s);
        }

        protected void onMixResult(String result) {
            // Ignored once the activity is finishing or destroyed, so no dialog or upload starts
            // on a closed screen.
            if (isFinishing()) return;
            if (isDestroyed()) return;
            switch (result) {
                case "AVmix Done":
                    LogUtil.i("合成完毕");
                    mixDialogBuilder.setText("合成成功，准备保存...");
                    // These types upload at once; the others set mixDone and send message 8,
                    // waiting for the MP3 encode started by message 7.
                    if (dubDetail.getDubType() == 0
                            || dubDetail.getDubType() == 3
                            || dubDetail.getDubType() == 7
                            || dubDetail.getDubType() == 8
                            || dubDetail.getDubType() == 9) {
                        shareButton.setEnabled(false);
                        checkLocationAndUpload();
                    } else {
                        mixDone = true;
                        handler.sendEmptyMessage(8);//等待MP3转码完成后上传
                    }
                    break;
                // Plain fail comes from a file reset or a volume adjust; unlike the other failures
                // it is not sent to the error reporter.
                case "fail":
                    dismissMixDialog();
                    shareButton.setEnabled(true);
                    ToastUtil.show(R.string.dub_encode_fail);
                    break;
                case "pcm_mix_fail":
                    dismissMixDialog();
                    shareButton.setEnabled(true);
                    LogUtil.e("配音与背景音混合失败:");
                    ToastUtil.show(R.string.dub_encode_fail);
                    GlobalUtil.sendErrorFailure(getApplicationContext(),
                            dubDetail.getVideoName() + "(" + dubDetail.getVideoId() + ")", "android配音与背景音混合失败", true);
                    break;
                case "PcmToAAC_fail":
                    dismissMixDialog();
                    shareButton.setEnabled(true);
                    LogUtil.e("PcmToAAC失败:");
                    ToastUtil.show(R.string.dub_encode_fail);
                    GlobalUtil.sendErrorFailure(getApplicationContext(),
                            dubDetail.getVideoName() + "(" + dubDetail.getVideoId() + ")", "PcmToAAC失败", true);
                    break;
                case "avmix_fail":
                    LogUtil.e("AVmix失败");
                    dismissMixDialog();
                    shareButton.setEnabled(true);
                    ToastUtil.show(R.string.dub_encode_fail);
                    GlobalUtil.sendErrorFailure(getApplicationContext(),
                            dubDetail.getVideoName() + "(" + dubDetail.getVideoId() + ")", "android视频与音频合成失败", true);
                    break;
            }
        }

    }

    private float ratio(int vol, int max) {
        // Float multiplication first avoids integer division: ratio(7, 10) is 0.7, where 7 / 10
        // would give 0.
        return 1.0f * vol / max;
    }

    /**
     * Main-thread handler shared by the players, worker threads and HTTP helpers; each message
     * code here pairs with a sender in this class.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Enables sharing only when the message carries an object.
                    if (msg.obj != null) {
                        shareButton.setEnabled(true);
                    }
                    break;
                case 9:
                    // State 1 sets the percentage, 3 adds to it, and any other state closes the
                    // dialog and reports that the original music is kept.
                    if (msg.arg2 == 1) {
                        setLoadProgress(msg.arg1);
                    } else if (msg.arg2 == 3) {
                        if (progressDialog != null) progressDialog.addProgress(msg.arg1);
                    } else {
                        setProgressDialogVisible(false);
                        ToastUtil.show(DubResultActivity.this, "替换失败，已切换回原来的背景音!");
                    }
                    break;
                case 2://背景音替换成功
                    setLoadProgress(100);
                    // Sets the flag on both the entity and the field, then restarts playback on
                    // change_bgm.mp3 before closing the progress dialog.
                    dubDetail.setDiyBgm(true);
                    diyBgm = true;
                    switchBgm(dubDetail.getFoldersPath() + "/change_bgm.mp3");
                    setProgressDialogVisible(false);
                    break;
                case 1://原背景音
                    dubDetail.setDiyBgm(false);
                    diyBgm = false;
                    switchBgm(dubDetail.getFoldersPath() + "/bgm.mp3");
                    break;
                case 8://混音与MP3编码完成后
                    // Both flags are cleared before uploading, so a later save must set each of
                    // them again.
                    if (mp3Encoded && mixDone) {
                        mp3Encoded = false;
                        mixDone = false;
                        shareButton.setEnabled(false);
                        checkLocationAndUpload();
                    }
                    break;
                case 7:
                    encodeMp3Async();
                    break;
                case 5://批量上传的文件
                    LogUtil.i("批量上传文件:" + msg.obj.toString());
                    break;
                case 4://群任务提交结果
                    dismissLoadingDialog();
                    onGroupTaskResult(msg.obj.toString());
                    break;
                case 10://竞赛作品提交结果
                    onCompetitionResult(msg.obj.toString());
                    break;
                case 20:
                    if (subTitles != null) {
                        // Each poll's updateSubTitle queues one message 20; from tick 1 the chain
                        // runs ticks 2, 3 and 4 with a recheck every 250 ms, and the fourth
                        // message resets to 1 and stops, giving about four checks per second.
                        if (subTitleTick > 3) {
                            subTitleTick = 1;
                        } else {
                            subTitleTick++;
                            updateSubTitle();
                        }
                    }
                    break;
            }
        }
    };

    private void setProgressDialogVisible(boolean show) {
        if (show) {
            // A second show dismisses the existing fragment first so it can be shown again under
            // the same tag.
            if (progressDialog == null) {
                progressDialog = LoadProgressDialog.getInstance(false);
                progressDialog.show(getSupportFragmentManager(), "diyBgmLoad");
            } else {
                progressDialog.dismiss();
                progressDialog.show(getSupportFragmentManager(), "diyBgmLoad");
            }
        } else {
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    private void setLoadProgress(int progress) {
        // No effect before the dialog has been created.
        if (progressDialog != null) progressDialog.setProgress(progress);
    }
}
