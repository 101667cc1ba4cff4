/*
 * Runs one dubbing session, from fetching the video, background track and subtitles to handing the
 * recordings to the result screen. On the first window focus it picks a path from dubType: restore
 * a draft, join a partner's combined dub, a competition, a simple join, or a normal session with
 * optional role choice and friend invites. The server reply starts parallel downloads of video.mp4
 * and bgm.mp3 into a directory named after videoId. The track is then decoded to PCM on a pool
 * thread. Three flags, videoReady, bgmReady and mergeReady, must all be set before
 * tryStartPlayback mixes saved recordings and builds the player and the subtitle list, or the
 * coherent dub view for dubType 9. While dubbing, a 50 ms timer keeps playback inside the current
 * subtitle's range. Finishing encodes bgm_copy.pcm to AAC and opens the result activity. onDestroy
 * stops the background loops, may cache combined-dub recordings and deletes the working directory.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.bluesky.ffmpegapi.FFmpegApiUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.DubFinishEvent;
import com.melnelix.peiyinkuang.base.event.NewDiySubTitleEvent;
import com.melnelix.peiyinkuang.base.event.UpdateDubBgmState;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.log.LogFileWriter;
import com.melnelix.peiyinkuang.log.LogSingleton;
import com.melnelix.peiyinkuang.show.adapter.DubListAdapter;
import com.melnelix.peiyinkuang.show.db.DraftsBoxDao;
import com.melnelix.peiyinkuang.show.model.DraftsBoxCombineEntity;
import com.melnelix.peiyinkuang.show.model.DraftsBoxEntity;
import com.melnelix.peiyinkuang.show.model.DubDetailEntity;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.show.model.FansOrFollowEntity;
import com.melnelix.peiyinkuang.utils.AudioManager;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.DubMixTimeUtil;
import com.melnelix.peiyinkuang.utils.DubbingPlayerUtil2;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalName;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MediaCodecUtils;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.customView.CoherentDubCustomView;
import com.melnelix.peiyinkuang.view.customView.CtrListView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.DubExitDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.DubDraftBoxSelectPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.DubReportPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.DubSubTitleSelectPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.EnglishTranslateResultPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.JapaneseTranslateResultPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 配音页
 * 1.视频播放
 * 2.字幕选择
 * 3.合配邀请好友
 * 4.录音合成
 */
public class DubActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes passed as the `what` of HTTP responses posted to messageHandler. handleMessage
     * switches on them, so each value must stay distinct. Both requestDubReady and
     * requestJoinToSimple share MSG_GET_DUB_INFO, so one handler parses both replies.
     */
    private final int MSG_NETWORK_ERROR = 0;// 网络请求失败
    private final int MSG_GET_DUB_INFO = 3;// 获取配音信息
    private final int MSG_SUB_REPORT = 4;// 字幕反馈
    private final int MSG_WORD_TRANSLATE = 5; // 单词翻译
    private final int MSG_GET_DIY_SUB = 6; // 获取自定义字幕
    private final int MSG_DIY_CHECK = 7;// 编辑自定义字幕前检查


    /**
     * Comes from the intent, then is overwritten by the server's videoId in handleDubInfo. Every
     * working path is built as DUB_FILE_PATH + videoId, and draft paths as DRAFTS_BOX_PATH +
     * videoId, so changing it mid-session points every file operation at another directory.
     */
    private String videoId;//视频id
    private String videoPath;//视频路径
    /**
     * Relative server path, appended to the media host for download and stored as audio_path in
     * drafts. For dubType 3, 4 and 8 it is taken from sponsorBgmMusicPath instead of bgMusicPath.
     */
    private String bgmPath;//背景音路径
    private String groupId;//组队id
    private String matchId;//比赛id
    private String competitionId;//比赛id(比赛跳转)
    private String sponsorId;//合配发起人id
    /**
     * Role this user records. For dubType 3 and 8 it first holds the server's ruleId and is then
     * replaced by the other role's id. It is null after single or coherent dub is picked in the
     * role popup.
     */
    private String ruleId;//选择的角色id
    private String tag;//活动标识

    /**
     * Raw list of maps from the "rules" field of the dub reply. Entries are read by the keys
     * ruleId, ruleSex and ruleName, and chooseDubMode reads its size to decide whether to offer
     * role selection.
     */
    private List ruleList;//角色列表
    /**
     * Partner roles. They are passed to the adapter, to DubDetailEntity and to saved drafts, and
     * the invite flow writes userId, userName and headPicture into them. ruleMap2 is only filled
     * when there are two partners.
     */
    private Map ruleMap1;
    private Map ruleMap2;
    /**
     * Map of the role the current user picked. saveDraftEntity stamps it with the user's info and
     * stores it first in ruleInfo, and showCombineDraft relies on that order when it reads a draft
     * back.
     */
    private Map myRuleMap;
    private String joinId;

    /**
     * countdownTask and countdownTimer run the 50 ms range check in startPlaybackTimer.
     * countdownThread is the separate one-second loop in startCountdown that hides the control
     * overlay.
     */
    private TimerTask countdownTask;//播放区间检查任务
    private Timer countdownTimer;
    private Thread countdownThread;//倒计时线程

    /**
     * Duration in ms read from MediaPlayer and the byte length returned by FileUtil.pcmMute.
     * Together they let DubMixTimeUtil.getDataCount turn a subtitle's begin time into a position
     * in the PCM data when recordings are mixed.
     */
    private int bgmDuration;//背景音时长
    private List<DubEntity> dubList;//字幕
    private long bgmPcmLength;//背景音pcm字节长度


    private int languageId;


    /**
     * Playback window in ms for the current subtitle, set only through setSeekRange. seekPending
     * is raised by onSeekComplete and cleared before every forced seek, and the range timer acts
     * only while it is true, so it never fights a seek still in progress.
     */
    private int seekStart;//快进起始点
    private int seekEnd;//快进结束点(当前字幕）
    private boolean seekPending;//快进挂起标识

    private String coverPath;//封面路径
    private String videoName;//视频名称

    /**
     * Session mode as used by the branches below: 0 single, 1 combined with one invited partner, 2
     * combined with two, 3 and 4 joining a sponsor's combined dub, 5 combined draft, 6 single
     * draft, 7 competition, 8 simple join, 9 coherent dub. Drafts and role choice rewrite it
     * later.
     */
    private int dubType;//0--录单配；1--录合配；2...

    /**
     * Readiness gates for tryStartPlayback. videoReady is set in the video download callback on
     * the main thread. bgmReady is set after PCM conversion on a pool thread. mergeReady is set
     * once a role choice or draft restore is done. Only when all three are true does setup
     * continue.
     */
    private boolean bgmReady;
    private boolean videoReady;
    private boolean mergeReady;//角色选择或草稿处理完成

    private DubbingPlayerUtil2 dubbingPlayer;
    private ImageView backView;//返回按钮
    private ImageView pauseButton;//播放暂停按钮
    private SeekBar progressBar;//播放进度条
    private SurfaceView surfaceView;//视频画面
    private TextView currentTimeView;//播放时间
    private TextView totalTimeView;//总时间
    private CtrListView listView;//字幕列表
    private LinearLayout bgmProgressLayout;//加载背景音效布局
    private LinearLayout videoProgressLayout;//加载视频布局
    private LinearLayout audioDownloadLayout;//下载音频
    private LinearLayout videoDownloadLayout;//下载视频
    private TextView audioPercentView;
    private TextView videoPercentView;
    private View dividerView;//分割线
    private ImageView loadingIcon;//加载动画
    private LoadingMoreDialog2 loadingDialog;//加载对话框
    private FrameLayout widgetLayout;//控件布局
    private AudioManager audioManager;
    private TextView videoNameView;//视频名称
    private DubListAdapter dubAdapter;
    private View footerView;
    private DubExitDialog.Builder exitDialogBuilder;
    private DubExitDialog exitDialog;
    private boolean destroyed = false;
    /**
     * Tells onActivityResult which invite slot the friend picked in FansSelectActivity fills: 1
     * the only partner, 2 the first of two, 3 the second of two. -1 means no pending pick.
     */
    private int inviteStep = -1;//1--单角色邀请；2--邀请角色1；3--邀请角色2
    private PopupWindow rulePopup;//角色选择窗
    private PopupWindow invitePopup;//邀请窗

    /**
     * 1 for a single draft and 2 for a combined one. mixRecordedPcm maps these to the DAO's draft
     * types 0 and 1. handleDiySubtitleResponse and chooseDubMode reset it to 0 so old recordings
     * are not mixed again.
     */
    private int draftType;//0--不是草稿；1--单配草稿；2--合配草稿
    /**
     * Stays -1 until the first onWindowFocusChanged, which sets it to 1 and starts loading. Later
     * focus changes, such as returning from a dialog, do not reload.
     */
    private int focusInitialized = -1;//窗体焦点获取变化监听
    private boolean fromDraft;//播放的是否为草稿箱

    /**
     * Updated by the UpdateDubBgmState event. When true, copyFilesToTemp keeps change_bgm.mp3 and
     * change_bgm.pcm across a subtitle switch, and the result entity is flagged.
     */
    private boolean diyBgm;//是否自定义背景音

    private View redDotView;//自定义字幕红点

    /**
     * Absolute path of the downloaded video, set only by the video download success callback.
     * handleDiySubtitleResponse builds the player from it after a subtitle switch.
     */
    private String videoFilePath;

    /**
     * Set at the end of handleSubtitleList when subInfoId is non-empty, and toggled by the
     * subtitle picker. While true, setupListeners skips reinstalling list and touch listeners, and
     * reloadSubtitles asks for subtitles by infoId.
     */
    private boolean hasDiySub;//是否使用自定义字幕
    private View selectSubView;//选择字幕页入口
    private String subInfoId;//字幕id

    private CoherentDubCustomView coherentDubView;//连贯配音容器

    /**
     * Used only by the coherent dub seek bar. recording blocks user seeks while audio is captured,
     * and seeking stops the one-second progress loop from overwriting the bar during a drag.
     */
    private boolean recording;//是否正在录制
    private boolean seeking;//是否正在跳转时间点

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntentArgs must run before initViews and before any request, because the later steps
        // read videoId and dubType. Loading is not started here but deferred to the first
        // onWindowFocusChanged.
        super.onCreate(savedInstanceState);

        initStatusBar(false);

        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_dub);


        readIntentArgs();

        initViews();

        // Registers for the Subscribe methods below. The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

    }

    /**
     * 初始化视图
     */
    private void initViews() {

        backView = (ImageView) findViewById(R.id.iv_back);
        pauseButton = (ImageView) findViewById(R.id.iv_pause);
        progressBar = (SeekBar) findViewById(R.id.sb);
        surfaceView = (SurfaceView) findViewById(R.id.sv);
        videoNameView = (TextView) findViewById(R.id.tv_video_name);
        currentTimeView = (TextView) findViewById(R.id.tv_current_time);
        totalTimeView = (TextView) findViewById(R.id.tv_total_time);
        listView = (CtrListView) findViewById(R.id.ctrLsv);

        // The list view gets the same handler that receives HTTP responses.
        listView.setHandler(messageHandler);

        bgmProgressLayout = (LinearLayout) findViewById(R.id.ll_bgm_progress);
        videoProgressLayout = (LinearLayout) findViewById(R.id.ll_video_progress);
        audioDownloadLayout = (LinearLayout) findViewById(R.id.ll_audio_download);
        audioPercentView = (TextView) findViewById(R.id.tv_audio_percent);
        videoDownloadLayout = (LinearLayout) findViewById(R.id.ll_video_download);
        videoPercentView = (TextView) findViewById(R.id.tv_video_percent);
        widgetLayout = (FrameLayout) findViewById(R.id.fl_widget);

        dividerView = findViewById(R.id.v_line);
        loadingIcon = (ImageView) findViewById(R.id.iv_loading_animation);
        selectSubView = findViewById(R.id.fl_select_sub);
        redDotView = findViewById(R.id.iv_red);
        // The red dot marks the custom subtitle entry until the user first opens it. onClick then
        // stores FirstUseDiySub as false and hides the dot.
        boolean isFirst = SPUtils.getInstance().getBoolean("FirstUseDiySub", true);
        if (isFirst) {
            redDotView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the subtitle picker entry only outside combined-join and competition modes (3, 4, 7,
     * 8) and for a user level above 1. It is called from handleDubInfo right after the level from
     * the reply is saved.
     */
    private void showSelectSubView() {
        if (dubType != 3 && dubType != 4 && dubType != 7 && dubType != 8
                && SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserLevel() > 1) {
            selectSubView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 向服务器请求配音数据
     */
    private void requestDubReady() {
        // Asks for video, track and subtitle data. infoId is added only when subInfoId is set,
        // which selects a custom subtitle set instead of the default one. The reply arrives on
        // messageHandler as MSG_GET_DUB_INFO. A failure while building the request only closes the
        // loading dialog.
        showLoadingDialog("加载配音数据...", true);
        try {
            ApiParams params = new ApiParams();
            params.add("token", SettingUtil.getUserToken());
            params.add("videoId", videoId);
            if (!TextUtils.isEmpty(sponsorId)) {
                params.add("sponsorId", sponsorId);
            }
            if (!TextUtils.isEmpty(subInfoId)) {
                params.add("infoId", subInfoId);
            }
            params.add("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.build(), "https://api.dubbing.example/api/app/v1/vshowJoin/dubReady",
                    messageHandler, MSG_GET_DUB_INFO, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog(false);
        }
    }

    /**
     * Variant used for dubType 8. It sends only the sponsor, and its reply goes through the same
     * MSG_GET_DUB_INFO path as dubReady.
     */
    private void requestJoinToSimple() {
        showLoadingDialog("加载配音数据...", true);
        try {
            ApiParams params = new ApiParams();
            params.add("token", SettingUtil.getUserToken());
            if (!TextUtils.isEmpty(sponsorId)) {
                params.add("sponsorId", sponsorId);
            }
            params.add("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.build(), "https://api.dubbing.example/api/app/v1/vshowJoin/joinToSimple",
                    messageHandler, MSG_GET_DUB_INFO, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog(false);
        }
    }

    /**
     * isMain true fetches the default subtitles by videoId, and false fetches a custom set by
     * subInfoId. The reply is handled by handleDiySubtitleResponse, which swaps the subtitle list
     * without downloading the media again.
     */
    private void requestDiySubtitles(boolean isMain) {
        showLoadingDialog("加载自定义字幕数据...", true);
        try {
            ApiParams params = new ApiParams();
            params.add("token", SettingUtil.getUserToken());
            if (isMain) {
                params.add("videoId", videoId);
            } else {
                params.add("infoId", subInfoId);
            }
            params.add("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.build(), "https://api.dubbing.example/api/app/v1/vshowRim/selectSubTitlesByInfoId",
                    messageHandler, MSG_GET_DIY_SUB, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog(false);
        }
    }

    /**
     * Server check run before opening the custom subtitle editor. Its reply, MSG_DIY_CHECK, is
     * shown to the user by handleDiyCheck, who confirms before the editor opens.
     */
    private void requestIntegralAmount() {
        showLoadingDialog("", true);
        try {
            ApiParams params = new ApiParams();
            params.add("token", SettingUtil.getUserToken());
            params.add("businessIden", "3");
            params.add("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.build(), "https://api.dubbing.example/api/app/v1/integral/integralAmount",
                    messageHandler, MSG_DIY_CHECK, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog(false);
        }
    }

    /**
     * Handles both dubReady and joinToSimple responses, and SUCCESS_STATUS means success. The
     * video and bgm downloads run in parallel, and subtitle handling starts at once without
     * waiting for them. Playback waits for tryStartPlayback's three flags.
     */
    private void handleDubInfo(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // A sponsorId from the intent must match the one in the reply, otherwise the session
            // is aborted. dubType 8 is exempt because it starts from joinToSimple.
            String diySponsorId = params.get("sponsorId") == null ? "" : params.get("sponsorId").toString();
            if (!TextUtils.isEmpty(sponsorId) && !diySponsorId.equals(sponsorId) && dubType != 8) {
                ToastUtil.showToast("合配信息有误，请稍候重试~");
                dismissLoadingDialog(false);
                finish();
                return;
            }

            // Both download flags are cleared before new downloads start, so tryStartPlayback
            // waits for these downloads rather than earlier state.
            videoReady = false;
            bgmReady = false;

            videoName = params.get("videoName") == null ? "" : params.get("videoName").toString();
            coverPath = params.get("coverPath") == null ? "" : params.get("coverPath").toString();
            videoId = params.get("videoId") == null ? "" : params.get("videoId").toString();
            ruleId = params.get("ruleId") == null ? "" : params.get("ruleId").toString();
            // A missing languageId becomes 0. The value later picks the translation flow, where 1
            // means English word handling.
            languageId = (Integer) params.getOrDefault("languageId", 0);
            final int userLevel = params.get("userLevel") == null ? -1 : ((Integer) params.get("userLevel")).intValue();
            SettingUtil.saveLevel(userLevel, this);
            showSelectSubView();
            // Combined-join modes (3, 4, 8) use the sponsor's background track instead of the
            // video's own.
            if (dubType != 3 && dubType != 4 && dubType != 8) {
                bgmPath = params.get("bgMusicPath") == null ? "" : params.get("bgMusicPath").toString();
            } else {
                bgmPath = params.get("sponsorBgmMusicPath") == null ? "" : params.get("sponsorBgmMusicPath").toString();
            }
            videoPath = params.get("videoPath") == null ? "" : params.get("videoPath").toString();

            videoNameView.setText(videoName);

            // Any earlier video.mp4 and bgm.mp3 in the working directory are deleted, so a
            // readiness flag is only ever raised by a fresh download.
            File fileDir = new File(GlobalUtil.DUB_FILE_PATH + videoId);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            File videoFile = new File(fileDir.getAbsolutePath() + "/video.mp4");
            if (videoFile.exists()) {
                videoFile.delete();
            }
            File bgmFile = new File(fileDir.getAbsolutePath() + "/bgm.mp3");
            if (bgmFile.exists()) {
                bgmFile.delete();
            }

            // On success the video download sets videoReady, records videoFilePath and tries to
            // start. On error it finishes the activity.
            HttpUtil.downLoadFile("https://media.dubbing.example" + videoPath, videoFile.getAbsolutePath(),
                    new MyFileCallBack() {
                        @Override
                        public void onResponse(final File file, int id) {
                            videoReady = true;
                            videoFilePath = file.getAbsolutePath();
                            tryStartPlayback(videoFilePath);

                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            LogUtil.e("failure=" + e.getMessage());
                            ToastUtil.show(DubActivity.this, "视频下载失败，请重试~");
                            finish();
                        }

                        @Override
                        public void onBefore(Request request, int id) {
                            videoProgressLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void inProgress(final float progress, final long total, final long restTotal, int id) {
                            // Progress is skipped when restTotal is 0, which would divide by zero.
                            // The indicator's left margin is total/restTotal scaled to the layout
                            // width minus twice the indicator width. For example, a 600 px bar
                            // with a 50 px indicator gives a 500 px track, so a ratio of 0.4
                            // places it at 200 px. The update is posted to the main thread.
                            if (restTotal != 0 && messageHandler != null) {
                                messageHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoPercentView.setText(String.valueOf((int) (progress * 100)));
                                        int p_width = videoProgressLayout.getWidth() - videoDownloadLayout.getWidth() * 2;
                                        int left = (int) ((total / (double) restTotal) * p_width);

                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoDownloadLayout.getLayoutParams();
                                        layoutParams.setMargins(left, 0, 0, 0);//4个参数按顺序分别是左上右下
                                        videoDownloadLayout.setLayoutParams(layoutParams);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancel(Call call, int id) {
                            // When a download is cancelled, an open exit dialog is closed.
                            if (exitDialog != null) {
                                exitDialog.dismiss();
                            }
                        }
                    }, getRequestTag());

            // Background track download. On success it reads the duration and hands decoding to a
            // pool thread. Any failure finishes the activity.
            HttpUtil.downLoadFile("https://media.dubbing.example" + bgmPath, bgmFile.getAbsolutePath(),
                    new MyFileCallBack() {
                        @Override
                        public void onResponse(final File file, int id) {

                            bgmProgressLayout.setVisibility(View.INVISIBLE);

                            // A MediaPlayer is created only to read the track duration and is
                            // released at once. A null player means the file could not be opened,
                            // which ends the session.
                            MediaPlayer mediaPlayer = MediaPlayer.create(DubActivity.this, Uri.fromFile(file));
                            if (mediaPlayer == null) {
                                LogUtil.e("背景音文件error");
                                ToastUtil.show(DubActivity.this, R.string.data_load_error);
                                finish();
                            } else {
                                bgmDuration = mediaPlayer.getDuration();// 获取音乐总时间
                                mediaPlayer.release();

                                // 复制一个背景音pcm数据，处理该pcm数据，作为原声+配音的合成体，作为背景音的原声和配音分别处理
                                ThreadManager.downloadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        convertBgmToPcm(file.getAbsolutePath(), GlobalUtil.DUB_FILE_PATH +
                                                videoId + "/bgm.pcm", GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_copy.pcm", false);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            LogUtil.i("failure=" + e.getMessage());
                            ToastUtil.show(DubActivity.this, "音频下载失败，请重试~");
                            finish();
                        }

                        @Override
                        public void onBefore(Request request, int id) {
                            bgmProgressLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void inProgress(final float progress, final long total, final long restTotal, int id) {
                            if (restTotal != 0 && messageHandler != null) {
                                messageHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        audioPercentView.setText(String.valueOf((int) (progress * 100)));

                                        int p_width = bgmProgressLayout.getWidth() - audioDownloadLayout.getWidth() * 2;
                                        int left = (int) ((total / (double) restTotal) * p_width);

                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) audioDownloadLayout.getLayoutParams();
                                        layoutParams.setMargins(left, 0, 0, 0);//4个参数按顺序分别是左上右下
                                        audioDownloadLayout.setLayoutParams(layoutParams);
                                    }
                                });
                            }
                        }
                    }, getRequestTag());

            //规则检查
            handleSubtitleResponse(params.getList(), params.get("rules"));

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.showLongToast("登录已过期，请重新登录!");
            finish();
        } else {
            ToastUtil.show(this, "配音视频没找到，请稍候重试~");
            dismissLoadingDialog(false);
            finish();
        }
    }

    /**
     * Builds playback for the current subtitle list on the main thread. The steps are: range set
     * to the first subtitle, range timer and listeners, a new player, the adapter, then the
     * overlay countdown. An empty list shows an error and leaves the dialog closed without
     * building anything.
     */
    private void handleSubtitleList(String filePath) {
        if (dubList == null || dubList.size() == 0) {
            LogUtil.e("字幕列表空");
            ToastUtil.show(this, R.string.data_load_error);
            dismissLoadingDialog(false);
            return;
        }

        videoProgressLayout.setVisibility(View.INVISIBLE);

        if (dubList != null && !dubList.isEmpty()) {
            setSeekRange(dubList.get(0).getBeginTime(), dubList.get(0).getEndTime());// 设置起点终点
        }

        // setupListeners must come before initPlayer, because it starts the range timer that reads
        // seekStart and seekEnd set just above.
        setupListeners();

        initPlayer(filePath);

        // Closing with true shows the spinning animation over the video. onPlayerPrepared hides it
        // once the player is ready.
        dismissLoadingDialog(true);

        setupAdapter();

        //更新进度
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            progressBar.setMax((int) mediaPlayer.getDuration());
        }
        startCountdown();

        // hasDiySub is set last, so on the first load setupListeners above still saw it as false
        // and installed every listener.
        if (!TextUtils.isEmpty(subInfoId)) {
            hasDiySub = true;
        }
    }

    /**
     * 转换背景音
     *
     * @param isFromServer true--切换字幕后重新加载字幕，false--下载完成后进入配音流程
     */
    private void convertBgmToPcm(String sourcePath, String pcmPath, String copyPcmPath, boolean isFromServer) {
        // Native decoding is tried first. If it does not return "Mp3toPcm Done", MediaCodecUtils
        // decodes into the same path and must return the same string.
        String ndkCode = FFmpegApiUtil.Mp3ToPcmFromJNI(sourcePath, pcmPath);
        LogUtil.i("bgmDecode:" + sourcePath);
        if (!"Mp3toPcm Done".equals(ndkCode)) {
            ndkCode = MediaCodecUtils.mediaFormatToPCM(sourcePath, pcmPath, null);
        }
        if ("Mp3toPcm Done".equals(ndkCode)) {
            // Three PCM files result: bgm.pcm as decoded, bgm_copy.pcm written by pcmMute
            // (recordings are later mixed into it and it is encoded at the end), and bgm_mute.pcm
            // copied from it as the unmixed base for each mix. The next step runs only if pcmMute
            // and the copy both avoided returning -1.
            bgmPcmLength = FileUtil.pcmMute(pcmPath, copyPcmPath);
            LogUtil.e("bgmPcmFileLen:" + bgmPcmLength);
            String bgmMutePcmPath = GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_mute.pcm";//静音背景音
            FileUtil.checkFile(bgmMutePcmPath);
            int len = FileUtil.CopyFile(copyPcmPath, bgmMutePcmPath);

            if (bgmPcmLength != -1 && len != -1) {
                // After a subtitle switch (isFromServer true) the subtitle request is posted to
                // the main thread. On first load, onBgmReady is called directly on this pool
                // thread.
                if (isFromServer) {
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadSubtitles();
                        }
                    });
                } else {
                    onBgmReady();
                }
            }
        } else {
            // Decode failure is logged, reported with the video's name and id, and then ends the
            // session through showDubInfoError on the main thread.
            LogSingleton.logError("Mp3toPcm失败 errmsg:" + ndkCode);
            GlobalUtil.sendErrorFailure(getApplicationContext(), LogFileWriter.buildErrorMessage(videoName, videoId, ndkCode),
                    "android音频解码失败(Mp3->PCM)", true);

            if (messageHandler != null) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDubInfoError();
                    }
                });
            }
        }
    }

    /**
     * pcm转换已完成，加载字幕数据
     */
    private void reloadSubtitles() {
        // Runs once the background track has been decoded again after a subtitle switch. Default
        // subtitles are requested when no custom set is active, else the set chosen by subInfoId.
        requestDiySubtitles(!hasDiySub);
    }

    private void showDubInfoError() {
        ToastUtil.show(this, "配音信息加载失败，请重试~");
        dismissLoadingDialog(false);
        finish();
    }

    /**
     * An empty list ends the session. Otherwise the raw list is turned into DubEntity objects by a
     * Gson round trip, and the branch for dubType decides how roles and drafts are set up before
     * mergeReady is raised.
     */
    private void handleSubtitleResponse(List dataList, Object rules) {
        if (dataList == null || dataList.isEmpty()) {
            ToastUtil.showToast("字幕列表加载失败，配音异常~");
            dismissLoadingDialog(false);
            finish();
            return;
        }
        Gson gson = new Gson();
        dubList = gson.fromJson(gson.toJson(dataList), new TypeToken<List<DubEntity>>() {
        }.getType());
        ruleList = (List) rules;
        if (dubType == 5) {//合配草稿
            showCombineDraft();
        } else if (dubType == 6) {//单配草稿
            showSingleDraft();
        } else if (dubType == 3 || dubType == 8) {//合配
            // For joining a sponsor: the rule whose ruleId equals the server's ruleId becomes
            // ruleMap1, and ruleId becomes the other rule's id, the last non-matching one. For
            // example, rules [A, B] with server ruleId A give ruleMap1 = A and ruleId = B. With no
            // other rule the activity closes through super.onBackPressed, skipping the exit
            // dialog.
            String otherRuleId = "";
            for (int i = 0; i < ruleList.size(); i++) {
                Map map = (Map) ruleList.get(i);
                String mRuleId = (map.get("ruleId") == null ? "" : map.get("ruleId").toString());
                if (!TextUtils.isEmpty(mRuleId) && ruleId.equals(mRuleId)) {
                    ruleMap1 = map;
                } else {
                    otherRuleId = mRuleId;
                }
            }
            ruleId = otherRuleId;
            if (TextUtils.isEmpty(ruleId)) {
                ToastUtil.show("没找到待配角色，配音终止!");
                super.onBackPressed();
                return;
            }
            // Cached recordings must be restored before tryStartPlayback, because mixDraftPcm
            // reads the copied files from the working directory.
            restoreCachedDub();
            mergeReady = true;
            tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");

        } else if (dubType == 4) {//合配
            // For dubType 4, ruleId comes from the intent, and the first two rules with a
            // different id fill ruleMap1 and then ruleMap2. For example, rules [A, B, C] with
            // intent ruleId B give ruleMap1 = A and ruleMap2 = C.
            ruleId = getIntent().getBundleExtra("data").getString("ruleId");
            int count = 0;
            for (int i = 0; i < ruleList.size(); i++) {
                Map map = (Map) ruleList.get(i);
                String mRuleId = (map.get("ruleId") == null ? "" : map.get("ruleId").toString());
                LogUtil.i("ruleId:" + ruleId + ";mRuleId:" + mRuleId);
                if (!TextUtils.isEmpty(mRuleId) && !ruleId.equals(mRuleId)) {
                    if (count > 0) {
                        ruleMap2 = map;
                    } else {
                        ruleMap1 = map;
                        count++;
                    }
                }
            }

            restoreCachedDub();
            mergeReady = true;
            tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");

        } else if (dubType == 7) {//比赛
            // Competition sessions start straight away and clear draftType, so no draft recordings
            // are mixed in.
            mergeReady = true;
            draftType = 0;
            tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
        } else {//正常流程
            // fromDraft is set by the draft picker or by dubType 5 and 6 handling on focus.
            // draftType 2 restores a combined draft, anything else a single one. Without a draft
            // the user chooses a mode.
            if (fromDraft) {
                mergeReady = true;
                if (draftType == 2) {
                    showCombineDraft();
                } else {
                    showSingleDraft();
                }
            } else {
                chooseDubMode();
            }
        }
    }

    /**
     * On success the contents of dubList are replaced in place, keeping the same list object that
     * setupAdapter compares against the adapter's list. draftType is reset to 0 so no old draft is
     * mixed into the new subtitles. Playback is rebuilt only if the downloaded video is still on
     * disk.
     */
    private void handleDiySubtitleResponse(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List dataList = params.getList();
            if (dataList == null || dataList.isEmpty()) {
                ToastUtil.showToast("字幕列表加载失败，配音异常~");
                dismissLoadingDialog(false);
                finish();
                return;
            }
            Gson gson = new Gson();
            List subList = gson.fromJson(gson.toJson(dataList), new TypeToken<List<DubEntity>>() {
            }.getType());
            if (subList == null) return;
            if (dubList == null) {
                dubList = new ArrayList<>();
            }
            dubList.clear();
            dubList.addAll(subList);
            draftType = 0;

            if (new File(videoFilePath).exists()) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSubtitlesReady();
                    }
                });
            } else {
                dismissLoadingDialog(false);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.showLongToast("登录已过期，请重新登录!");
            finish();
        } else {
            ToastUtil.show(this, "自定义字幕没找到，请稍候重试~");
            finish();
        }
    }

    /**
     * Posted runnables can run after the activity is torn down, so the destroyed flag is checked
     * before rebuilding the player.
     */
    private void onSubtitlesReady() {
        if (!destroyed) {
            handleSubtitleList(videoFilePath);
        }
    }

    /**
     * 查询草稿
     */
    private List<DraftsBoxEntity> getDraftsBoxList() {
        // Returns zero to two drafts for this video: DAO type 0 for single and type 1 for
        // combined, each kept only when its database row exists and its directory is non-empty.
        // create_time is replaced by the directory's last-modified time.
        List<DraftsBoxEntity> list = new ArrayList<>();
        DraftsBoxEntity draftsBoxEntity = DraftsBoxDao.getInstance(getApplicationContext()).queryDraft(videoId, 0);
        if (draftsBoxEntity != null) {
            File dubDraftsFile = new File(GlobalUtil.DRAFTS_BOX_PATH + videoId);
            if (dubDraftsFile.exists()) {
                String[] dirs = dubDraftsFile.list();
                if (dirs != null) {
                    if (dirs.length > 0) {
                        draftsBoxEntity.setCreate_time(dubDraftsFile.lastModified());
                        list.add(draftsBoxEntity);
                    }
                }
            }
        }

        DraftsBoxEntity combineDraft = DraftsBoxDao.getInstance(getApplicationContext()).queryDraft(
                videoId, 1);
        if (combineDraft != null) {

            File combineDraftFile = new File(GlobalUtil.DRAFTS_BOX_PATH + videoId + "_combine");
            if (combineDraftFile.exists()) {
                String[] combineDirs = combineDraftFile.list();
                if (combineDirs != null) {
                    if (combineDirs.length > 0) {
                        combineDraft.setCreate_time(combineDraftFile.lastModified());
                        list.add(combineDraft);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Restores recordings cached on exit from a combined join, kept in a directory named
     * sponsorId_userId. The filter is used for its side effects: each numeric PCM file is copied
     * into the working directory, and its number is read as a subtitle index. For example, 3.pcm
     * marks dubList index 3 as recorded with progress 100, so each number must be a valid index
     * into dubList.
     */
    private void restoreCachedDub() {
        File cacheDraftsFile = new File(GlobalUtil.CACHE_DRAFTS_BOX + sponsorId + "_" + SettingUtil.getUserId());
        if (cacheDraftsFile.exists()) {
            File dubFile = new File(GlobalUtil.DUB_FILE_PATH + videoId);
            if (!dubFile.exists()) {
                dubFile.mkdirs();
            }
            cacheDraftsFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (GlobalUtil.isNumberPcm(name)) {
                        FileUtil.CopyFile(dir.getAbsolutePath() + "/" + name, GlobalUtil.DUB_FILE_PATH + videoId + "/" + name);

                        int index = Integer.parseInt(name.split(".pcm")[0]);
                        dubList.get(index).setProgress(100);
                        dubList.get(index).setRecord(true);
                        dubList.get(index).setAnim(DubEntity.ANIM_START_FINISH);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 单配草稿箱
     */
    private void showSingleDraft() {

        // A database row whose draft directory is gone is deleted. Otherwise the draft's subtitle
        // id and recordings are restored as in restoreCachedDub. Either way the session continues
        // as a single dub.
        if (DraftsBoxDao.getInstance(getApplicationContext()).hasDraft(videoId, 0)) {

            File dubDraftsFile = new File(GlobalUtil.DRAFTS_BOX_PATH + videoId);

            if (!dubDraftsFile.exists()) {
                DraftsBoxDao.getInstance(getApplicationContext()).deleteDraft(videoId, "0");
            } else {
                DraftsBoxEntity dubDraft = DraftsBoxDao.getInstance(getApplicationContext()).queryDraft(videoId, 0);
                if (dubDraft != null) {
                    subInfoId = dubDraft.getSub_infoId();
                }

                File fileDir = new File(GlobalUtil.DUB_FILE_PATH + videoId);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }

                dubDraftsFile.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (GlobalUtil.isNumberPcm(name)) {
                            FileUtil.CopyFile(dir.getAbsolutePath() + "/" + name, GlobalUtil.DUB_FILE_PATH + videoId + "/" + name);

                            int index = Integer.parseInt(name.split(".pcm")[0]);
                            dubList.get(index).setProgress(100);
                            dubList.get(index).setRecord(true);
                            dubList.get(index).setAnim(DubEntity.ANIM_START_FINISH);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
        dubType = 0;//单配
        mergeReady = true;
        tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
    }

    /**
     * 合配草稿箱
     */
    private void showCombineDraft() {

        //复制文件，标识
        if (DraftsBoxDao.getInstance(getApplicationContext()).hasDraft(videoId, 1)) {

            File dubDraftsFile = new File(GlobalUtil.DRAFTS_BOX_PATH + videoId + "_combine");
            if (!dubDraftsFile.exists()) {
                DraftsBoxDao.getInstance(getApplicationContext()).deleteDraft(videoId, "1");
            } else {
                //配音类型
                DraftsBoxEntity draftsBoxEntity = DraftsBoxDao.getInstance(getApplicationContext()).queryDraft(videoId, 1);

                // combine_info is the JSON written by saveDraftEntity: ruleInfo with the current
                // user's map first, followed by the partners, and the dubType in use when the
                // draft was saved.
                String draftInfo = draftsBoxEntity.getCombine_info();
                Gson gson = new Gson();
                DraftsBoxCombineEntity combineEntity = gson.fromJson(draftInfo, DraftsBoxCombineEntity.class);

                // For a one-partner draft, the first map must belong to the current user,
                // otherwise a fresh session starts. A second map is required as the partner.
                // ruleId is normalized through string2int before being stored.
                if (combineEntity.getDubType() != 2) {
                    List<Map<String, String>> maps = combineEntity.getRuleInfo();
                    if (maps == null || maps.isEmpty()) return;

                    Map<String, String> myInfoMap = maps.get(0);
                    if (!SettingUtil.getUserInfo(MyApplication.getAppContext())
                            .getUserId().equals(myInfoMap.get("userId"))) {
                        ToastUtil.showLong(this, "该草稿不是当前用户的，自动开启新的配音！");
                        dubType = 0;
                        subInfoId = "";
                        chooseDubMode();
                        return;
                    }
                    if (maps.size() <= 1) {
                        ToastUtil.show(this, "草稿加载失败，请重新开始配音！");
                        dubType = 0;
                        subInfoId = "";
                        chooseDubMode();
                        return;
                    }
                    ruleMap1 = maps.get(1);
                    myRuleMap = myInfoMap;
                    ruleId = String.valueOf(DensityUtil.string2int(myInfoMap.get("ruleId")));
                    dubType = 1;
                    subInfoId = draftsBoxEntity.getSub_infoId();
                } else {
                    // For a two-partner draft, the first map must still be the current user. Maps
                    // of other users fill ruleMap1 and ruleMap2 in order, and the user's own map
                    // sets myRuleMap and this.ruleId.
                    List<Map<String, String>> maps = combineEntity.getRuleInfo();
                    if (maps == null) return;

                    String userId = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId();
                    int count = 0;
                    for (int i = 0; i < maps.size(); i++) {
                        Map<String, String> map = maps.get(i);
                        if (i == 0) {
                            if (!userId.equals(map.get("userId"))) {
                                ToastUtil.showLong(this, "该草稿不是当前用户的，开启新的配音！");
                                dubType = 0;
                                subInfoId = "";
                                chooseDubMode();
                                return;
                            }
                        }
                        // The local ruleId shadows the field, so the field is written through
                        // this.ruleId below. The ".0" suffix is stripped. For example, "12.0"
                        // becomes "12".
                        String ruleId = (map.get("ruleId") != null ?
                                map.get("ruleId").replace(".0", "") : "");
                        map.put("ruleId", ruleId);
                        if (!userId.equals(map.get("userId"))) {
                            if (count == 0) {
                                ruleMap1 = map;
                            } else if (count == 1) {
                                ruleMap2 = map;
                            }
                            count++;
                        } else {
                            myRuleMap = map;
                            this.ruleId = String.valueOf(DensityUtil.string2int(ruleId));
                        }
                    }
                    dubType = 2;
                    subInfoId = draftsBoxEntity.getSub_infoId();
                }
                File fileDir = new File(GlobalUtil.DUB_FILE_PATH + videoId);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }

                // The same restore pass as for single drafts, reading from the _combine directory.
                dubDraftsFile.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (GlobalUtil.isNumberPcm(name)) {
                            FileUtil.CopyFile(dir.getAbsolutePath() + "/" + name, GlobalUtil.DUB_FILE_PATH + videoId + "/" + name);

                            int index = Integer.parseInt(name.split(".pcm")[0]);
                            dubList.get(index).setProgress(100);
                            dubList.get(index).setRecord(true);
                            dubList.get(index).setAnim(DubEntity.ANIM_START_FINISH);

                            return true;
                        }
                        return false;
                    }
                });
            }
        }
        mergeReady = true;
        tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
    }

    /**
     * The first call creates the adapter, footer and listeners. Later calls, after a subtitle
     * switch, only hand over the new player, refresh the list and adopt the adapter's list if it
     * is a different object.
     */
    private void setupAdapter() {

        if (dubAdapter == null) {

            audioManager = AudioManager.getInstance();
            dubAdapter = new DubListAdapter(this,
                    dubList,
                    videoId, dubbingPlayer,
                    audioManager,
                    bgmDuration,
                    bgmPcmLength,
                    listView,
                    languageId);
            if (ruleMap1 != null) {
                dubAdapter.setRecordRuleMap(ruleMap1);
            }
            if (ruleMap2 != null) {
                dubAdapter.setExtraRuleMap(ruleMap2);
            }

            //底部View
            footerView = View.inflate(this, R.layout.item_mix_button, null);
            TextView commitBtn = (TextView) footerView.findViewById(R.id.tv_commit);
            // The commit button is two thirds of the screen width. For example, a 1080 px screen
            // gives 720 px.
            int bottomBtnWidth = ScreenUtils.getScreenWidth() * 2 / 3;
            LayoutUtils.setLayoutWidth(commitBtn, bottomBtnWidth);
            commitBtn.setOnClickListener(this);
            listView.addFooterView(footerView);


            listView.setAdapter(dubAdapter);
            listView.setVisibility(View.VISIBLE);

            // Tells the list view when a recording starts and stops.
            dubAdapter.setRecordStateListener(new DubListAdapter.RecordStateListener() {
                @Override
                public void onRecordStart() {
                    if (listView != null) {
                        listView.setRecord(true);
                    }
                }

                @Override
                public void onRecordFinish() {
                    if (listView != null) {
                        listView.setRecord(false);
                    }
                }
            });
            dubAdapter.setDubActionListener(new DubListAdapter.DubActionListener() {
                @Override
                public void onSubtitleAction(View view, String subTitleId) {
                    showMorePopup(view, subTitleId);
                }

                @Override
                public void onNotesAction(String word) {
                    onWordTranslateRequest(word);
                }
            });
        } else {
            dubAdapter.setPlayer(dubbingPlayer);
            dubAdapter.notifyDataSetChanged();
            if (dubList != dubAdapter.getBinList()) {
                dubList = dubAdapter.getBinList();
            }
            LogUtil.i("刷新列表:" + dubList.toString());
        }
    }

    /**
     * 初始化播放器
     */
    private void initPlayer(String videoPath) {
        // A new player is created on every call, and the mediaPlayer field is refreshed from it.
        // Seek-complete and first-frame callbacks feed the range logic through seekPending and
        // seekStart.
        dubbingPlayer = new DubbingPlayerUtil2();
        dubbingPlayer.setOnMediaPrepareFinishListener(() -> onPlayerPrepared());
        dubbingPlayer.create(videoPath, surfaceView);
        mediaPlayer = dubbingPlayer.getMediaPlayer();
        mediaPlayer.setOnSeekCompleteListener(mp -> onSeekComplete(mp));
        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return onPlayerInfo(mp, what, extra);
            }
        });
    }

    private IMediaPlayer mediaPlayer;

    /**
     * Runs when the player is prepared. It hides the spinner, shows the pause icon, hands the
     * player to the coherent view if there is one, and sizes the progress bar to the media
     * duration.
     */
    private void onPlayerPrepared() {
        hideLoadingAnimation();
        pauseButton.setImageResource(R.mipmap.pause_btn);

        if (coherentDubView != null) {
            coherentDubView.setDub(dubbingPlayer);
        }

        IMediaPlayer iMediaPlayer = dubbingPlayer.getMediaPlayer();
        if (iMediaPlayer != null) {
            progressBar.setMax((int) iMediaPlayer.getDuration());
            totalTimeView.setText(DateUtil.secondsformatTime(iMediaPlayer.getDuration()));
            currentTimeView.setText(DateUtil.secondsformatTime(iMediaPlayer.getCurrentPosition()));
        }
    }

    /**
     * Range enforcement is turned on only after a seek lands, so the timer never jumps while the
     * position is still moving.
     */
    private void onSeekComplete(IMediaPlayer iMediaPlayer) {
        seekPending = true;
    }

    /**
     * At the first rendered frame, the player jumps to the current subtitle's start. seekPending
     * is cleared until onSeekComplete sets it again.
     */
    private boolean onPlayerInfo(IMediaPlayer mp, int what, int extra) {
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {//视频开始渲染
            seekPending = false;
            mediaPlayer.seekTo(seekStart);
        }
        return true;
    }

    /**
     * 设置监听
     */
    private void setupListeners() {

        // 定时检查播放位置，保持在当前字幕区间内
        startPlaybackTimer();

        // On reloads after choosing a custom subtitle, the listeners installed on the first load
        // are kept and only the timer is restarted.
        if (hasDiySub) return;

        listView.setOnReboundFinishedListener(new CtrListView.onReboundFinishedListener() {

            @Override
            public void onActionDown() {

            }

            // 字幕滚动时暂停播放，并停止录音或放音
            @Override
            public void onActionMove(boolean hasRecord) {

                // A scroll over a list that has recordings pauses video and stops any capture or
                // playback. seekPending is cleared first so the timer does not seek during the
                // scroll.
                if (hasRecord) {
                    seekPending = false;
                    pausePlayback();

                    if (audioManager != null) {
                        if (audioManager.isRecord()) {
                            audioManager.stopRecord(true);
                        }
                        if (audioManager.isPlay()) {
                            audioManager.stopPlay();
                        }
                    }
                }
            }

            // 抬起时恢复播放
            @Override
            public void onActionUp(boolean firstItem) {

                // Releasing at the top of the list resets the range to the first subtitle and
                // replays it. Other releases just resume playback.
                if (firstItem) {// 滑到到第一个字幕
                    if (listView.getFirstVisiblePosition() == 0) {
                        if (dubbingPlayer != null && !dubbingPlayer.isPlay()) {
                            setSeekRange(dubList.get(0).getBeginTime(),
                                    dubList.get(0).getEndTime());
                            dubbingPlayer.seekTo(seekStart);
                            startPlayback();
                            syncProgressUI();
                        }
                    }
                } else {
                    if (dubbingPlayer != null && !dubbingPlayer.isPlay()) {
                        startPlayback();
                    }
                }
            }

            // 回弹结束时，快进播放
            @Override
            public void onReboundFinish(int resetPos) {
                // resetPos is the subtitle index the list settled on. The range is moved to that
                // subtitle, the player seeks to its start at full volume, and the adapter is
                // reset. Indices past the end are ignored.
                if (dubbingPlayer != null && resetPos < dubList.size()) {
                    setSeekRange(dubList.get(resetPos).getBeginTime(),
                            dubList.get(resetPos).getEndTime());
                    dubbingPlayer.seekTo(seekStart);
                    dubbingPlayer.setVolume(1);
                    startPlayback();
                    syncProgressUI();
                    if (dubAdapter != null) {
                        dubAdapter.resetIdle();
                    }
                }
            }
        });

        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed. Only ACTION_DOWN toggles the
                // overlay.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleWidget();
                }
                return false;
            }
        });

        backView.setOnClickListener(this);
        pauseButton.setOnClickListener(this);

        widgetLayout.setOnClickListener(this);
        selectSubView.setOnClickListener(this);
    }

    /**
     * 切换控件显示
     */
    private void toggleWidget() {
        // Showing the overlay restarts the three-second countdown that hides it again.
        if (widgetLayout.getVisibility() == View.GONE) {
            widgetLayout.setVisibility(View.VISIBLE);
            startCountdown();
        } else if (widgetLayout.getVisibility() == View.VISIBLE) {
            widgetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called on the decoding pool thread once the PCM files exist.
     */
    public void onBgmReady() {
        bgmReady = true;
        tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
    }

    /**
     * Synchronized because it is entered from main-thread callbacks and from the decoding thread.
     * It proceeds only when all three flags are true. Mixing runs on the calling thread, and view
     * work is sent to the main thread. A failed draft mix ends the session.
     */
    private synchronized void tryStartPlayback(String videoPath) {
        if (bgmReady && videoReady && mergeReady) {

            boolean mixed = mixRecordedPcm();
            if (!mixed) {
                LogUtil.e("合成失败");
                ToastUtil.show(DubActivity.this, R.string.data_load_error);
                DubActivity.this.finish();
                return;
            }
            //合配缓存录音合成pcm
            mixDraftPcm();

            //显示加载对话框
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onReadyToDub();
                }
            });

            // The player is built only if the video file exists at the given path.
            if (!new File(videoPath).exists()) return;

            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDubFileReady(videoPath);
                }
            });
        }
    }

    private void onReadyToDub() {
        showLoadingDialog("准备开始配音...", true);
        dividerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void onDubFileReady(String videoPath) {
        if (!destroyed) {
            // dubType 9 replaces the subtitle list with the coherent dub view. Every other mode
            // builds the subtitle list.
            if (dubType == 9) {//连贯配音
                showCoherentDub(videoPath);
            } else {
                handleSubtitleList(videoPath);
            }
        }
    }

    /**
     * Hides the per-subtitle layout and inflates the coherent view from its ViewStub. Because a
     * ViewStub can be inflated only once, this path expects a single call per activity.
     */
    private void showCoherentDub(String videoPath) {

        findViewById(R.id.ll_dub_one).setVisibility(View.GONE);

        ViewStub dubStub = (ViewStub) findViewById(R.id.vs_dub_coherent);
        View view = dubStub.inflate();
        coherentDubView = (CoherentDubCustomView) view.findViewById(R.id.dub_view);

        coherentDubView.setVideoId(videoId);
        coherentDubView.setDubListener(new CoherentDubCustomView.OnCoherentDubListener() {
            @Override
            public void onPrepareRecord() {
                pausePlayback();
            }

            @Override
            public void onStartRecord() {
                recording = true;
                pauseButton.setImageResource(R.mipmap.pause_btn);
            }

            @Override
            public void onStopRecord(boolean isFull) {
                recording = false;
                pausePlayback();
            }

            @Override
            public void toPreViewDub() {
                goToPreview();
            }
        });

        if (dubList != null) {
            coherentDubView.setDataList2(dubList);
        }
        initCoherentDub(videoPath);
        coherentDubView.showFirstTips();
    }

    /**
     * Does the same setup as handleSubtitleList without the range timer, because coherent dubbing
     * plays freely. Instead it drives the seek bar with startProgressUpdates.
     */
    private void initCoherentDub(String videoPath) {
        //隐藏视频下载进度
        videoProgressLayout.setVisibility(View.INVISIBLE);

        initPlayer(videoPath);

        dismissLoadingDialog(true);

        audioManager = AudioManager.getInstance();


        if (coherentDubView != null) {
            coherentDubView.setAudioManager(audioManager);
        }

        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleWidget();
                }
                return false;
            }
        });

        widgetLayout.setOnClickListener(this);
        backView.setOnClickListener(this);
        pauseButton.setOnClickListener(this);

        startCountdown();

        startProgressUpdates();
    }

    /**
     * A runnable refreshes the bar and time every second and reschedules itself until destroyed.
     * User drags seek directly, except while recording. seeking is raised around the seek so the
     * loop does not overwrite the bar.
     */
    private void startProgressUpdates() {

        if (messageHandler == null) return;
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && mediaPlayer != null) {
                    if (!seeking) {
                        long currentPosition = mediaPlayer.getCurrentPosition();
                        progressBar.setProgress((int) currentPosition);
                        currentTimeView.setText(DateUtil.secondsformatTime(currentPosition));
                    }
                    messageHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (recording) return;
                if (mediaPlayer != null && fromUser) {
                    seeking = true;
                    mediaPlayer.seekTo(progress);
                    startCountdown();
                    seeking = false;
                }
            }
        });
    }

    /**
     * 合成草稿中的录音数据
     */
    private boolean mixRecordedPcm() {
        // Applies only to drafts whose database row exists: draftType 1 checks DAO type 0 and
        // draftType 2 checks type 1. Each numeric PCM file is mixed from bgm_mute.pcm into
        // bgm_copy.pcm, at the position getDataCount derives from its subtitle's begin time. It
        // returns false only when the working directory is missing.
        if (draftType != 0 && DraftsBoxDao.getInstance(getApplicationContext()).hasDraft(videoId, draftType == 1 ? 0 : 1)) {
            File pcmFileDir = new File(GlobalUtil.DUB_FILE_PATH + videoId);

            if (!pcmFileDir.exists()) return false;

            File[] pcmFiles = pcmFileDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return GlobalUtil.isNumberPcm(name);
                }
            });

            if (pcmFiles != null && pcmFiles.length != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDraftLoadingToast();
                    }
                });
                for (File pcmFile : pcmFiles) {

                    String pcmName = pcmFile.getName();
                    int index = Integer.parseInt(pcmName.split(".pcm")[0]);

                    long maxCount = DubMixTimeUtil.getDataCount(dubList.get(index).getBeginTime(), bgmDuration, bgmPcmLength);
                    FFmpegApiUtil.pcmixFromJNI(GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_mute.pcm",
                            GlobalUtil.DUB_FILE_PATH + videoId + "/" + index + ".pcm",
                            GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_copy.pcm", maxCount);
                }
            }
        }
        return true;
    }

    private void showDraftLoadingToast() {
        showLoadingDialog("载入草稿数据...", true);
    }

    /**
     * The same mix for combined joins (3, 4), covering recordings restored by restoreCachedDub.
     * Nothing happens when there are no numeric PCM files.
     */
    private void mixDraftPcm() {

        if (dubType == 3 || dubType == 4) {
            File pcmFileDir = new File(GlobalUtil.DUB_FILE_PATH + videoId);

            if (!pcmFileDir.exists()) return;

            File[] pcmFiles = pcmFileDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return GlobalUtil.isNumberPcm(name);
                }
            });

            if (pcmFiles == null || pcmFiles.length == 0) return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCombineLoadingToast();
                }
            });

            for (File pcmFile : pcmFiles) {
                String pcmName = pcmFile.getName();
                int index = Integer.parseInt(pcmName.split(".pcm")[0]);

                long maxCount = DubMixTimeUtil.getDataCount(dubList.get(index).getBeginTime(), bgmDuration, bgmPcmLength);

                FFmpegApiUtil.pcmixFromJNI(GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_mute.pcm",
                        GlobalUtil.DUB_FILE_PATH + videoId + "/" + index + ".pcm",
                        GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_copy.pcm", maxCount);

            }
        }
    }

    private void showCombineLoadingToast() {
        showLoadingDialog("载入草稿数据...", true);
    }

    /**
     * Playback, capture and recording playback are all stopped before checking. Encoding starts on
     * a pool thread only when every subtitle is recorded.
     */
    private void goToPreview() {
        pausePlayback();

        //停止录音或放音
        if (audioManager != null) {
            if (audioManager.isRecord()) {
                audioManager.stopRecord(true);
            }
            if (audioManager.isPlay()) {
                audioManager.stopPlay();
            }
        }

        if (checkAllRecorded()) {
            showLoadingDialog("正在处理，即将跳转...", false);
            ThreadManager.downloadPool.execute(new Runnable() {
                @Override
                public void run() {
                    finishDubAndEncode();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The subtitle entry pauses playback and opens the picker. The pause button also stops
        // coherent capture. Both commit ids lead to goToPreview.
        switch (v.getId()) {
            case R.id.fl_select_sub:
                pausePlayback();
                showSubTitleSelect();
                SPUtils.getInstance().put("FirstUseDiySub", false);
                redDotView.setVisibility(View.GONE);
                break;
            case R.id.fl_widget:
                toggleWidget();
                break;
            case R.id.iv_back:
                showExitDialog();
                break;
            case R.id.iv_pause:
                if (dubbingPlayer != null) {
                    if (dubbingPlayer.isPlay()) {
                        pausePlayback();
                        if (coherentDubView != null) {
                            coherentDubView.stopRecord();
                        }
                    } else {
                        startPlayback();
                    }
                }
                break;
            case R.id.tv_to_preview:
            case R.id.tv_commit:
                goToPreview();
                break;
        }
    }

    /**
     * The timer is cancelled and the player reset before the player is released, so the timer
     * never touches a stopped player. copyFilesToTemp then clears recordings and starts decoding
     * again, which leads to reloadSubtitles.
     */
    private void resetAfterSubSelect() {
        resetPlayer();
        releasePlayer();
        listView.setSelection(0);
        copyFilesToTemp();
    }

    /**
     * A successful check asks for confirmation before leaving the current dub for the subtitle
     * editor, passing the current list and video path. An expired login opens the login popup
     * instead.
     */
    private void handleDiyCheck(String result) {
        dismissLoadingDialog(false);
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String msg = params.getMessage() == null ? "" : params.getMessage();
            GeneralUtils.showToastDialog(DubActivity.this, "当前配音正在进行中，确定放弃当前配音进入自定义字幕编辑？", msg, "取消", "进入",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CustomSubTitleActivity.start(DubActivity.this, dubList, videoId, videoFilePath);
                        }
                    });
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.showLongToast("登录已过期，请重新登录!");
            new LoginPopupWindow(DubActivity.this).show(listView);
        } else {
            ToastUtil.show(DubActivity.this, params.getMessage());
        }
    }


    /**
     * Moves the downloaded video, the background track and, when diyBgm is set, the custom track
     * aside into TEMP_PATH. It then deletes the whole working directory, including recordings and
     * PCM files, copies them back and removes the temp directory. The copies must happen before
     * deleteDubFiles or the media would be lost.
     */
    private void copyFilesToTemp() {
        File target = new File(GlobalUtil.DUB_FILE_PATH + videoId);

        File tempDir = new File(GlobalUtil.TEMP_PATH + videoId);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        // 源视频
        File origVideoFile = new File(target.getAbsolutePath() + "/video.mp4");
        if (origVideoFile.exists()) {
            FileUtil.CopyFile(origVideoFile.getAbsolutePath(),
                    tempDir.getAbsolutePath() + "/video.mp4");
        }

        File origBgmFile = new File(target.getAbsolutePath() + "/bgm.mp3");
        if (origBgmFile.exists()) {
            FileUtil.CopyFile(origBgmFile.getAbsolutePath(),
                    tempDir.getAbsolutePath() + "/bgm.mp3");
        }

        File diyBgmFile = null;
        File diyPcmFile = null;
        if (diyBgm) {
            diyBgmFile = new File(target.getAbsolutePath() + "/change_bgm.mp3");
            if (diyBgmFile.exists()) {
                FileUtil.CopyFile(diyBgmFile.getAbsolutePath(),
                        tempDir.getAbsolutePath() + "/change_bgm.mp3");
            }
            diyPcmFile = new File(target.getAbsolutePath() + "/change_bgm.pcm");
            if (diyPcmFile.exists()) {
                FileUtil.CopyFile(diyPcmFile.getAbsolutePath(),
                        tempDir.getAbsolutePath() + "/change_bgm.pcm");
            }
        }
        deleteDubFiles();

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        FileUtil.CopyFile(tempDir.getAbsolutePath() + "/video.mp4", origVideoFile.getAbsolutePath());
        FileUtil.CopyFile(tempDir.getAbsolutePath() + "/bgm.mp3", origBgmFile.getAbsolutePath());//原始背景音数据
        if (diyBgm) {
            FileUtil.CopyFile(tempDir.getAbsolutePath() + "/change_bgm.mp3", diyBgmFile.getAbsolutePath());
            FileUtil.CopyFile(tempDir.getAbsolutePath() + "/change_bgm.pcm", diyPcmFile.getAbsolutePath());
        }
        FileUtil.deleteDirs(tempDir);

        // Decoding restarts with isFromServer true, so it ends in reloadSubtitles rather than
        // onBgmReady.
        ThreadManager.downloadPool.execute(new Runnable() {
            @Override
            public void run() {
                convertBgmToPcm(GlobalUtil.DUB_FILE_PATH + videoId + "/bgm.mp3", GlobalUtil.DUB_FILE_PATH + videoId + "/bgm.pcm", GlobalUtil.DUB_FILE_PATH +
                        videoId + "/bgm_copy.pcm", true);
            }
        });

    }

    /**
     * 点击完成配音
     */
    private void finishDubAndEncode() {
        // Runs on a pool thread. It builds the entity the result screen needs, with paths for the
        // result video and the muted video inside the working directory.
        DubDetailEntity detailEntity = new DubDetailEntity(GlobalUtil.DUB_FILE_PATH + videoId + "/result_video.mp4", videoId, videoName, coverPath, videoPath,
                GlobalUtil.DUB_FILE_PATH + videoId + "/video_mute.mp4",//静音视频
                GlobalUtil.DUB_FILE_PATH + videoId);

        detailEntity.setDubType(dubType);
        detailEntity.setRuleId(ruleId);
        detailEntity.setJoinId(joinId);
        detailEntity.setDrafts(fromDraft);
        detailEntity.setDiyBgm(diyBgm);//配音bgm是否是自定义bgm
        if (dubType == 7) {
            detailEntity.setCompetitionId(competitionId);//比赛id(比赛跳转)
        }
        if (!TextUtils.isEmpty(subInfoId)) {
            detailEntity.setInfoId(subInfoId);//字幕id
        }
        if (ruleMap1 != null) {
            detailEntity.setRuleInfo1(ruleMap1);
        }
        if (ruleMap2 != null) {
            detailEntity.setRuleInfo2(ruleMap2);
        }

        if (dubType == 3 || dubType == 4 || dubType == 8) {//合配
            detailEntity.setSponsorId(sponsorId);
        }
        // bgm_copy.pcm（pcm合并） -->  bgm.aac

        //ffmpeg编码
        String aac = FFmpegApiUtil.PcmToAACFromJNI(GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_copy.pcm", GlobalUtil.DUB_FILE_PATH + videoId + "/bgm.aac");
        if ("PcmToAAC Done".equals(aac)) {
            openDubResult(detailEntity);
        } else {
            //MediaCodec编码
            String codecAac = MediaCodecUtils.encodePCMToAAC(GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_copy.pcm", GlobalUtil.DUB_FILE_PATH + videoId + "/bgm.aac");

            if ("PcmToAAC Done".equals(codecAac)) {
                openDubResult(detailEntity);
            } else {
                // On encode failure the toast is posted to the main thread, and the error is
                // logged and reported with the video's name and id.
                if (messageHandler != null) {
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showEncodeFailure();
                        }
                    });
                }
                LogUtil.e("PcmToAAC失败");

                LogSingleton.logError("PcmToAAC失败 errmsg:" + aac);
                GlobalUtil.sendErrorFailure(getApplicationContext(), LogFileWriter.buildErrorMessage(videoName, videoId, aac),
                        "android音频转码失败", true);

                dismissLoadingDialog(false);
            }
        }
    }

    private void showEncodeFailure() {
        ToastUtil.show(DubActivity.this, R.string.dub_encode_fail);
    }

    /**
     * tag "1" adds the group, match and video ids. With a custom subtitle set, the list itself is
     * passed along.
     */
    private void openDubResult(DubDetailEntity detailEntity) {
        Bundle data = new Bundle();
        data.putSerializable("DUB_DETIAL_ENTITY", detailEntity);
        if ("1".equals(tag)) {
            data.putString("groupId", groupId);
            data.putString("matchId", matchId);
            data.putString("videoId", videoId);
        }

        dismissLoadingDialog(false);
        if (!TextUtils.isEmpty(subInfoId)) {
            data.putSerializable("subList", (Serializable) dubList);
        }
        startActivity(DubResultActivity.createIntent(DubActivity.this, data));
    }

    /**
     * Coherent dubs skip the check. Otherwise the adapter's list is adopted, and the first
     * unrecorded subtitle is scrolled to, set as the range and played, with a prompt. For example,
     * with subtitles 0 to 4 and only 2 unrecorded, the list jumps to 2 and false is returned.
     */
    private boolean checkAllRecorded() {
        if (dubType == 9) {//连贯配不校验
            return true;
        }
        if (dubAdapter != null) {
            if (dubList != dubAdapter.getBinList()) {
                dubList = dubAdapter.getBinList();
            }
        }
        for (int i = 0; i < dubList.size(); i++) {

            if (!dubList.get(i).isRecord()) {
                listView.setSelection(i);
                setSeekRange(dubList.get(i).getBeginTime(), dubList.get(i).getEndTime());
                if (!dubbingPlayer.isPlay()) {
                    dubbingPlayer.start();
                }
                ToastUtil.show(DubActivity.this, "请完成所有录音");
                return false;
            }
        }
        return true;
    }


    /**
     * 设置起点终点
     */
    private void setSeekRange(int start, int end) {
        // Only stores the range. Callers seek to seekStart themselves when they need it.
        seekStart = start;
        seekEnd = end;
    }

    /**
     * 倒计时
     */
    private int countdownVal;


    private void showLoadingAnimation() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.video_loading);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        loadingIcon.setVisibility(View.VISIBLE);
        loadingIcon.startAnimation(animation);
    }

    private void hideLoadingAnimation() {
        if (loadingIcon != null) {
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 定时检查播放位置，超出当前字幕区间时跳回起点
     */
    private void startPlaybackTimer() {
        // The Timer is reused if it exists, and a new task is scheduled every 50 ms. It acts only
        // when seekPending is set and the player plays. For a range of 5000 to 8000 ms, a position
        // of 8050 or 3900 seeks back to 5000, while 4500 is tolerated because up to one second
        // before the start is allowed.
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }

        countdownTask = new TimerTask() {
            @Override
            public void run() {
                if (!destroyed) {
                    if (seekPending
                            && dubbingPlayer != null
                            && dubbingPlayer.isPlay()) {

                        long now = mediaPlayer.getCurrentPosition();
                        if (now > seekEnd || now < seekStart - 1000) {
                            seekPending = false;
                            // A forced seek does not update the bar, so the UI refresh is posted
                            // to the main thread by hand.
                            mediaPlayer.seekTo(seekStart);//此时快进未完成，不会触发进度条与时间的变化，强行触发
                            messageHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    syncProgressUI();
                                }
                            });

                        }
                    }
                } else {
                    // Once destroyed, the task cancels its own Timer.
                    countdownTimer.cancel();
                }
            }
        };

        countdownTimer.schedule(countdownTask, 0, 50);
    }

    private void syncProgressUI() {
        if (mediaPlayer == null) return;
        progressBar.setProgress((int) mediaPlayer.getCurrentPosition());
        progressBar.setMax((int) mediaPlayer.getDuration());
        totalTimeView.setText(DateUtil.secondsformatTime(mediaPlayer.getDuration()));
        currentTimeView.setText(DateUtil.secondsformatTime(mediaPlayer.getCurrentPosition()));
    }

    /**
     * Each call resets the value to 3. The thread is created only once and ticks every second
     * until destroyed, hiding the overlay when the value reaches exactly 0. It then keeps counting
     * below zero without hiding again until the next reset, so the overlay hides two to three
     * seconds after the last reset, depending on where the sleep was.
     */
    private void startCountdown() {
        countdownVal = 3;
        if (countdownThread == null) {
            countdownThread = new Thread() {
                @Override
                public void run() {
                    while (!destroyed) {
                        try {
                            sleep(1000);
                            countdownVal--;
                            if (countdownVal == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideWidget();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                private void hideWidget() {
                    widgetLayout.setVisibility(View.GONE);
                }
            };
            countdownThread.start();
        }
    }

    /**
     * Removes the whole per-video working directory: media, PCM files and recordings.
     */
    private void deleteDubFiles() {
        FileUtil.deleteDir(new File(GlobalUtil.DUB_FILE_PATH + videoId));
    }

    /**
     * 启动Intent
     */
    public static Intent createIntent(Context context, Bundle data) {

        // The arguments travel as one Bundle under "data", which readIntentArgs and the dubType 4
        // branch read back.
        Intent i = new Intent(context, DubActivity.class);
        i.putExtra("data", data);
        return i;
    }

    /**
     * 接收参数
     */
    private void readIntentArgs() {
        // Without a bundle the activity finishes, but onCreate still runs initViews afterwards.
        Bundle data = getIntent().getBundleExtra("data");
        if (data != null) {

            videoId = data.getString("videoId");
            sponsorId = data.getString("sponsorId");
            ruleId = data.getString("ruleId");
            matchId = data.getString("matchId");
            groupId = data.getString("groupId");
            joinId = data.getString("joinId");
            // dubType defaults to 0, a single dub. competitionId is read only for competitions.
            dubType = data.getInt("dubType", 0);
            tag = data.getString("tag");

            if (dubType == 7) {
                competitionId = data.getString("competitionId");
            }

        } else {
            ToastUtil.showToast("数据加载异常!");
            finish();
        }
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        // Does nothing until a player with a media player exists.
        if (dubbingPlayer != null && dubbingPlayer.getMediaPlayer() != null) {
            dubbingPlayer.start();
            pauseButton.setImageResource(R.mipmap.pause_btn);
            LogUtil.i("开始播放");
        }
    }

    /**
     * 暂停播放
     */
    private void pausePlayback() {
        if (dubbingPlayer != null && dubbingPlayer.getMediaPlayer() != null) {
            if (dubbingPlayer.isPlay()) {
                dubbingPlayer.pause();
            }
        }
        // The play icon is set and coherent capture stopped even when no player exists yet.
        pauseButton.setImageResource(R.mipmap.play_btn);
        if (coherentDubView != null) {
            coherentDubView.stopRecord();
        }
    }

    /**
     * 释放播放器
     */
    private void releasePlayer() {
        // The field is nulled only when a media player was present.
        if (dubbingPlayer != null && dubbingPlayer.getMediaPlayer() != null) {
            dubbingPlayer.stop();
            dubbingPlayer = null;
        }
    }

    /**
     * 重置播放器
     */
    private void resetPlayer() {
        // Stops range enforcement first. The Timer is dropped, so the next startPlaybackTimer
        // creates a new one.
        seekPending = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        countdownTimer = null;
        countdownTask = null;
        if (dubbingPlayer != null && dubbingPlayer.getMediaPlayer() != null) {
            dubbingPlayer.reset();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the FansSelectActivity pick started from the invite popup. For inviteStep
        // 1 or 3 the friend fills the second slot (portrait1, select_name1) and is checked against
        // the first slot's name. For step 2 the friend fills the first slot and is checked against
        // the second.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return;
                if (invitePopup == null) return;

                String info = data.getStringExtra("userInfo");

                if (TextUtils.isEmpty(info)) return;

                View contentView = invitePopup.getContentView();

                Gson gson = new Gson();
                FansOrFollowEntity entity = gson.fromJson(info, FansOrFollowEntity.class);

                if (inviteStep == 1 || inviteStep == 3) {
                    if (((TextView) contentView.findViewById(R.id.tv_select_name)).getText().toString().equals(entity.getUserName())) {
                        ToastUtil.show(this, "不同角色请邀请不同的用户一起配~");
                        return;
                    }

                    CircleImageView portraitView = (CircleImageView) contentView.findViewById(R.id.iv_portrait1);
                    TextView nameView = (TextView) contentView.findViewById(R.id.tv_select_name1);
                    String userName = entity.getUserName() == null ? "" : entity.getUserName();
                    String headPicture = entity.getHeadPicture() == null ? "" : entity.getHeadPicture();
                    GlobalUtil.imageLoad(portraitView, "https://media.dubbing.example" + headPicture);
                    nameView.setText(userName);


                    // For step 3, the confirm button is enabled only once the first slot no longer
                    // shows the "点击邀请" placeholder. The friend is stored in ruleMap2.
                    if (inviteStep == 3) {
                        if (!"点击邀请".equals(((TextView) contentView.findViewById(R.id.tv_select_name)).getText().toString())) {
                            TextView okView = ((TextView) contentView.findViewById(R.id.tv_ok));
                            okView.setTextColor(getResources().getColor(R.color.mainBlue));
                            okView.setClickable(true);
                        }

                        ruleMap2.put("userId", entity.getUserId());
                        ruleMap2.put("userName", userName);
                        ruleMap2.put("headPicture", headPicture);

                    } else {
                        ((TextView) contentView.findViewById(R.id.tv_title)).setText("邀请好友来配音");
                        contentView.findViewById(R.id.ll_rule_1).setVisibility(View.GONE);
                        contentView.findViewById(R.id.tv_ok).setVisibility(View.VISIBLE);

                        ruleMap1.put("userId", entity.getUserId());
                        ruleMap1.put("userName", userName);
                        ruleMap1.put("headPicture", headPicture);
                    }
                } else if (inviteStep == 2) {
                    if (((TextView) contentView.findViewById(R.id.tv_select_name1)).getText().toString().equals(entity.getUserName())) {
                        ToastUtil.show(this, "不同角色请邀请不同的用户一起配~");
                        return;
                    }
                    CircleImageView portraitView = (CircleImageView) contentView.findViewById(R.id.iv_portrait);
                    TextView nameView = (TextView) contentView.findViewById(R.id.tv_select_name);
                    String userName = entity.getUserName() == null ? "" : entity.getUserName();
                    String headPicture = entity.getHeadPicture() == null ? "" : entity.getHeadPicture();
                    GlobalUtil.imageLoad(portraitView, "https://media.dubbing.example" + headPicture);
                    nameView.setText(userName);


                    // For step 2, confirm is enabled only if the second slot is already chosen,
                    // and the friend is stored in ruleMap1.
                    if (!"点击邀请".equals(((TextView) contentView.findViewById(R.id.tv_select_name1)).getText().toString())) {
                        TextView okView = ((TextView) contentView.findViewById(R.id.tv_ok));
                        okView.setTextColor(getResources().getColor(R.color.mainBlue));
                        okView.setClickable(true);
                    }

                    ruleMap1.put("userId", entity.getUserId());
                    ruleMap1.put("userName", userName);
                    ruleMap1.put("headPicture", headPicture);

                }
                //显示一次
                boolean showCombineDesc = SPUtils.getInstance().getBoolean("isShowCombineDesc", true);
                if (showCombineDesc) {
                    GeneralUtils.showSingleDialog(this, GeneralUtils.getString(R.string.dub_invite_combine_desc));
                    SPUtils.getInstance().put("isShowCombineDesc", false);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 333:
                // Only the first grant result is read. A grant asks the user to tap record again,
                // and a denial offers the settings screen.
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
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Loading starts on the first focus, when the window is attached and popups anchored to
        // listView can be shown.
        if (focusInitialized == -1) {
            focusInitialized = 1;

            // Draft modes 5 and 6 set fromDraft and draftType. A database row whose directory is
            // gone is deleted, the draft's subtitle id is restored when there is one, and then the
            // normal dub data is requested.
            if (dubType == 5) {//草稿箱合配
                fromDraft = true;
                draftType = 2;
                if (DraftsBoxDao.getInstance(getApplicationContext()).hasDraft(videoId, 1)) {
                    File combineDraft = new File(GlobalUtil.DRAFTS_BOX_PATH + videoId + "_combine");
                    if (!combineDraft.exists()) {
                        DraftsBoxDao.getInstance(getApplicationContext()).deleteDraft(videoId, "1");
                    } else {
                        DraftsBoxEntity draftsBoxEntity = DraftsBoxDao.getInstance(getApplicationContext()).queryDraft(videoId, 1);
                        if (draftsBoxEntity != null) {
                            subInfoId = draftsBoxEntity.getSub_infoId();
                        }
                    }
                }
                requestDubReady();
            } else if (dubType == 6) {//单配草稿
                fromDraft = true;
                draftType = 1;
                if (DraftsBoxDao.getInstance(getApplicationContext()).hasDraft(videoId, 0)) {

                    File dubDraft = new File(GlobalUtil.DRAFTS_BOX_PATH + videoId);
                    if (!dubDraft.exists()) {
                        DraftsBoxDao.getInstance(getApplicationContext()).deleteDraft(videoId, "0");
                    } else {
                        DraftsBoxEntity draftsBoxEntity = DraftsBoxDao.getInstance(getApplicationContext()).queryDraft(videoId, 0);
                        if (draftsBoxEntity != null) {
                            subInfoId = draftsBoxEntity.getSub_infoId();
                        }
                    }
                }
                requestDubReady();
            } else if (dubType == 7) {//比赛活动
                selectSubView.setVisibility(View.GONE);
                requestDubReady();
            } else if (dubType == 3 || dubType == 4) {//合配
                selectSubView.setVisibility(View.GONE);
                requestDubReady();
            } else if (dubType == 8) {
                selectSubView.setVisibility(View.GONE);
                requestJoinToSimple();
            } else {
                //有草稿时先选择草稿
                List<DraftsBoxEntity> draftsBoxEntities = getDraftsBoxList();
                if (draftsBoxEntities.size() > 0) {
                    dismissLoadingDialog(true);
                    showDraftSelectPopup(draftsBoxEntities);
                } else {
                    requestDubReady();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first, so the range task, the countdown thread and the progress
        // runnable stop on their next check.
        destroyed = true;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        releasePlayer();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (audioManager != null) {
            audioManager.release();
            audioManager = null;
        }

        if (rulePopup != null && rulePopup.isShowing()) {
            rulePopup.dismiss();
            rulePopup = null;
        }

        if (invitePopup != null && invitePopup.isShowing()) {
            invitePopup.dismiss();
            invitePopup = null;
        }

        if (dubAdapter != null) {
            dubAdapter.releaseAudio();
        }

        // Removes posted runnables and pending responses so no UI work runs after teardown.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
            exitDialogBuilder = null;
        }
        dismissLoadingDialog(false);

        if (coherentDubView != null) {
            coherentDubView.onDestroy();
        }

        dubAdapter = null;
        if (listView != null) {
            listView.removeFooterView(footerView);
            listView.setOnReboundFinishedListener(null);
        }

        EventBus.getDefault().unregister(this);

        // Unfinished combined joins are cached before deleteDubFiles removes the recordings they
        // are copied from. finished skips this when the exit dialog or a DubFinishEvent already
        // handled it.
        if (!finished) {
            cacheDraftsOnExit();
        }
        deleteDubFiles();
        super.onDestroy();
    }

    /**
     * 展示字幕列表
     */
    private void showSubTitleSelect() {
        // An empty id opens the custom subtitle editor through the server check. An id equal to
        // videoId means the default subtitles. Any other id is a custom set. A real change resets
        // the session through resetAfterSubSelect, and reselecting the current set only shows a
        // toast.
        DubSubTitleSelectPopupWind chooseWind = new DubSubTitleSelectPopupWind(this, videoId, videoName);
        chooseWind.setClickListener(new OnStringClickListener() {
            @Override
            public void onClick(String subId) {
                if (TextUtils.isEmpty(subId)) {
                    requestIntegralAmount();
                } else {
                    if (subId.equals(videoId)) {
                        if (hasDiySub) {//切换默认字幕
                            subInfoId = "";
                            hasDiySub = false;
                            fromDraft = false;
                            resetAfterSubSelect();
                        } else {
                            ToastUtil.showToast("当前使用的字幕已是默认字幕！");
                        }
                    } else {
                        if (!TextUtils.isEmpty(subInfoId) && subInfoId.equals(subId)) {
                            ToastUtil.showToast("不必重复选择该字幕！");
                        } else {
                            subInfoId = subId;
                            hasDiySub = true;
                            fromDraft = false;
                            resetAfterSubSelect();
                        }
                    }
                }
            }
        });
        chooseWind.show(listView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewDiySubTitleEvent(NewDiySubTitleEvent event) {
        showSubTitleSelect();
    }

    /**
     * Set by DubFinishEvent or by the exit dialog's cache path, so onDestroy does not cache
     * recordings again.
     */
    private boolean finished;//配音完成标记

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDubFinishEvent(DubFinishEvent finishEvent) {
        finished = true;
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDubBgmState(UpdateDubBgmState bgmState) {
        diyBgm = bgmState.isDiyBgm();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * 展示退出对话框
     */
    private void showExitDialog() {
        // Built once and reused. The list is "continue", optionally "add to drafts" (not offered
        // for 3, 4, 7, 8, 9), then "return". The listener tells the layouts apart by three
        // children. Position 0 only closes the dialog.
        if (exitDialog == null) {
            exitDialogBuilder = new DubExitDialog.Builder(this);
            ArrayList<String> buttonStrings = new ArrayList<>();
            buttonStrings.add("继续配音");

            if (dubType == 3 || dubType == 4) {
                exitDialogBuilder.setTitle("您还没有完成配音，是否继续配音？(直接退出合配录音将被缓存，有效期3天)");
            } else {
                if (dubType == 7) {
                    exitDialogBuilder.setTitle("比赛作品，不能存草稿哦！是否确定退出？");
                } else if (dubType == 8) {
                    exitDialogBuilder.setTitle("您还没有完成配音，是否继续配音？");
                } else if (dubType == 9) {//连贯配音，不能存草稿

                    exitDialogBuilder.setTitle("您还没有完成配音，是否继续配音？");
                } else {
                    buttonStrings.add("添加到草稿箱");
                    exitDialogBuilder.setTitle("您还没有完成配音，是否继续配音？");
                }
            }
            buttonStrings.add("直接返回");
            exitDialogBuilder.setListData(buttonStrings);
            exitDialog = exitDialogBuilder.create();

            exitDialogBuilder.setListListener((parent, v, position, id) -> {
                if (parent.getChildCount() == 3) {//含添加草稿
                    if (position == 1) {
                        // A draft is saved only when both videoId and bgmPath are non-empty. The
                        // activity finishes either way.
                        if (videoId != null && !"".equals(videoId) && bgmPath != null && !"".equals(bgmPath)) {
                            saveDraftEntity(videoId, bgmPath);
                        } else {
                            ToastUtil.show(DubActivity.this, "保存失败");
                        }
                        finish();
                    } else if (position == 2) {
                        finish();
                    }
                } else {//不含添加草稿
                    // Without the draft option, position 1 is "return". For combined joins the
                    // recordings are cached and finished is set first, so onDestroy does not cache
                    // again.
                    if (position == 1) {
                        if (dubType == 3 || dubType == 4) {
                            finished = true;
                            cacheDraftsOnExit();
                        }
                        finish();
                    }
                }
                exitDialog.dismiss();
            });
        }
        exitDialog.show();
    }

    /**
     * 退出保存草稿，插入或更新
     */
    private void saveDraftEntity(final String videoId, final String audioPath) {

        // Combined sessions (1, 2) save to the _combine directory as DAO type 1, and others to the
        // plain directory as type 0. FileUtil.deleteDir clears the previous draft before the
        // current numeric PCM files are copied in. audioFiles counts them as current_dub.
        final String dubDraftsPath = GlobalUtil.DRAFTS_BOX_PATH + videoId;
        final File pcmDir = new File(GlobalUtil.DUB_FILE_PATH + videoId);

        final ContentValues values = new ContentValues();

        File coverFile;

        if (dubType == 1 || dubType == 2) {//合配
            final File dubDraftsFile = new File(dubDraftsPath + "_combine");
            if (!dubDraftsFile.exists()) {
                dubDraftsFile.mkdirs();
            }

            coverFile = new File(dubDraftsPath + "_combine/cover.jpg");
            FileUtil.deleteDir(dubDraftsFile);
        } else {//单配
            final File dubDraftsFile = new File(dubDraftsPath);
            if (!dubDraftsFile.exists()) {
                dubDraftsFile.mkdirs();
            }
            FileUtil.deleteDir(dubDraftsFile);
            coverFile = new File(dubDraftsPath + "/cover.jpg");
        }

        File[] audioFiles = pcmDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (GlobalUtil.isNumberPcm(name)) {
                    if (dubType == 1 || dubType == 2) {
                        FileUtil.CopyFile(dir.getAbsolutePath() + "/" + name, dubDraftsPath + "_combine/" + name);
                    } else {
                        FileUtil.CopyFile(dir.getAbsolutePath() + "/" + name, dubDraftsPath + "/" + name);
                    }
                    return true;
                }
                return false;
            }
        });

        // The copies above are done even when the subtitle list is empty, but no database row is
        // written in that case.
        if (dubList == null || dubList.size() == 0) return;

        values.put("video_name", videoName);

        values.put("max_dub", dubList.size());
        values.put("audio_path", audioPath);

        if (audioFiles != null) {
            values.put("current_dub", audioFiles.length);
        } else {
            values.put("current_dub", 0);
        }
        values.put("video_id", videoId);
        if (!TextUtils.isEmpty(subInfoId)) {
            values.put("sub_infoId", subInfoId);
        }

        // ruleInfo puts myRuleMap, stamped with the current user, at index 0 ahead of the
        // partners, which showCombineDraft relies on. dub_type stores the DAO type 1, while the
        // session's dubType goes into combine_info.
        if (dubType == 1 || dubType == 2) {//合配草稿
            Map<String, Object> map = new HashMap<>();
            List<Map> ruleInfo = new ArrayList<>();

            if (ruleMap1 != null) {
                ruleInfo.add(ruleMap1);
            }
            if (ruleMap2 != null) {
                ruleInfo.add(ruleMap2);
            }
            if (myRuleMap != null) {
                UserInfo userInfo = SettingUtil.getUserInfo(MyApplication.getAppContext());
                myRuleMap.put("userId", userInfo.getUserId());
                myRuleMap.put("userName", userInfo.getUserName());
                myRuleMap.put("headPicture", userInfo.getHeadPicture());
                ruleInfo.add(0, myRuleMap);
            }
            map.put("ruleInfo", ruleInfo);
            map.put("dubType", dubType);

            Gson gson = new Gson();
            String info = gson.toJson(map);
            values.put("combine_info", info);
            values.put("dub_type", 1);
        } else {//单配草稿
            values.put("combine_info", "");
            values.put("dub_type", 0);
        }

        // When no cover exists yet, it is downloaded first and the row is written in the download
        // callback, which can happen after the activity has finished. Otherwise the row is updated
        // or inserted at once.
        if (!coverFile.exists()) {
            HttpUtil.downLoadFile("https://media.dubbing.example" + coverPath, coverFile.getAbsolutePath(),
                    new MyFileCallBack() {
                        @Override
                        public void onResponse(File file, int id) {
                            values.put("cover_path", file.getAbsolutePath());
                            if (DraftsBoxDao.getInstance(getApplicationContext()).hasDraft(videoId, (dubType == 1 || dubType == 2) ? 1 : 0)) {
                                DraftsBoxDao.getInstance(getApplicationContext()).updateDraft(
                                        values,
                                        "video_id=" + videoId +
                                                " and dub_type=" + ((dubType == 1 || dubType == 2) ? 1 : 0),
                                        null);
                            } else {
                                DraftsBoxDao.getInstance(getApplicationContext()).insertDraft(values);
                                LogUtil.i("储存完毕");
                            }
                        }
                    });
        } else {
            values.put("cover_path", coverFile.getAbsolutePath());
            if (DraftsBoxDao.getInstance(getApplicationContext()).hasDraft(videoId, (dubType == 1 || dubType == 2) ? 1 : 0)) {
                DraftsBoxDao.getInstance(getApplicationContext()).updateDraft(
                        values,
                        "video_id=" + videoId +
                                " and dub_type=" + ((dubType == 1 || dubType == 2) ? 1 : 0),
                        null);
            } else {
                DraftsBoxDao.getInstance(getApplicationContext()).insertDraft(values);
            }
        }
    }

    /**
     * 合配退出缓存录音
     */
    private void cacheDraftsOnExit() {
        // The filter always returns false and is used only to copy each numeric PCM file into the
        // sponsorId_userId cache that restoreCachedDub reads. The cache is cleared before copying.
        if (dubType == 3 || dubType == 4) { //合配缓存
            final String cacheDraftsPath = GlobalUtil.CACHE_DRAFTS_BOX + sponsorId + "_" + SettingUtil.getUserId();

            FileUtil.createOrExistsDir(cacheDraftsPath);
            FileUtil.deleteDir(cacheDraftsPath);
            new File(GlobalUtil.DUB_FILE_PATH + videoId).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (GlobalUtil.isNumberPcm(name)) {
                        FileUtil.CopyFile(dir.getAbsolutePath() + "/" + name, cacheDraftsPath + "/" + name);
                    }
                    return false;
                }
            });

            LogUtil.i("储存合配草稿完成!");
        }
    }

    /**
     * 展示加载对话框
     *
     * @param darkTheme 是否黑底白字
     */
    private void showLoadingDialog(String msg, boolean darkTheme) {
        // Does nothing while finishing. The dialog is reused and its title updated every time, but
        // the theme is applied only when it is not already showing.
        if (isFinishing()) return;
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setTitle(msg);
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(darkTheme);
            loadingDialog.show();
        }
    }

    /**
     * 关闭加载对话框
     */
    private void dismissLoadingDialog(boolean showAnim) {
        if (isFinishing()) return;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // true starts the spinning animation over the video, which onPlayerPrepared hides later.
        if (showAnim) {
            showLoadingAnimation();
        }
    }

    /**
     * 展示手动开启录音权限页
     */
    private void showPermissionDialog(String msg) {
        new DoubleChoiceDialog.Builder(this).setIsCancelable(false).setMessage(msg)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PermissionUtils.jumpToSetting(DubActivity.this);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * 展示角色选择窗
     */
    private void showRuleSelectPopup(final List list) {
        // The popup is built once. A null list is accepted only when it already exists, as when
        // the invite popup's cancel reopens it. An empty list shows only the mode buttons (single,
        // and coherent when enabled).
        if (rulePopup == null) {
            if (list == null) return;
            // Coherent dubbing is enabled for a 3-in-100 random draw (values 0 to 99 below 3), and
            // only when the stored level is at least 8. Once true in GlobalName it is not drawn
            // again.
            if (!GlobalName.canCoherentDud) {
                Random random = new Random();
                int rand = random.nextInt(100);
                GlobalName.canCoherentDud = rand < 3 && SPUtils.getInstance("userInfo").getInt("level", 1) >= 8;
            }
            if (!list.isEmpty() || GlobalName.canCoherentDud) {
                View contentView = View.inflate(this, R.layout.popuwind_dub_rule_select, null);
                final TextView roleName1 = (TextView) contentView.findViewById(R.id.tv_rule_1);
                final TextView roleName2 = (TextView) contentView.findViewById(R.id.tv_rule_2);
                TextView cancelView = (TextView) contentView.findViewById(R.id.tv_cancel);

                if (list.isEmpty()) {
                    ((TextView) contentView.findViewById(R.id.tv_rule_title)).setText("您可以选择配音方式");
                    roleName1.setVisibility(View.GONE);
                    roleName2.setVisibility(View.GONE);
                }

                rulePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                rulePopup.setAnimationStyle(R.style.from_left);
                rulePopup.setTouchable(true);
                rulePopup.setFocusable(false);
                rulePopup.setOutsideTouchable(false);
                rulePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        PopUpWindowUtil.setBackgroundAlpha(DubActivity.this, 1f);
                    }
                });

                for (int i = 0; i < list.size(); i++) {

                    final Map map = (Map) list.get(i);

                    // In this popup a ruleSex of "0" is shown as female and colored pink. Only the
                    // first three rules get a button. Tapping one records ruleId and myRuleMap,
                    // then opens the invite popup for the remaining rules.
                    final String sex = map.get("ruleSex").toString();
                    final String ruleId = map.get("ruleId").toString();
                    final boolean isGirl = "0".equals(sex);
                    final String roleLabel = map.get("ruleName").toString() + "  (" + (isGirl ? "女" : "男") + ")";

                    final int index = i;
                    if (i == 0) {
                        roleName1.setText(roleLabel);
                        roleName1.setTextColor(isGirl ? GeneralUtils.getColors(R.color.mainPink) :
                                GeneralUtils.getColors(R.color.blue_4A99FF));
                        roleName1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rulePopup.dismiss();
                                DubActivity.this.ruleId = ruleId;
                                myRuleMap = map;
                                showInviteWithout(list, index);
                            }
                        });
                    } else if (i == 1) {
                        roleName2.setText(roleLabel);
                        roleName2.setTextColor(isGirl ? GeneralUtils.getColors(R.color.mainPink) :
                                GeneralUtils.getColors(R.color.blue_4A99FF));
                        roleName2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rulePopup.dismiss();
                                DubActivity.this.ruleId = ruleId;
                                myRuleMap = map;
                                showInviteWithout(list, index);
                            }
                        });
                    } else if (i == 2) {
                        TextView roleName3 = (TextView) contentView.findViewById(R.id.tv_rule_3);
                        roleName3.setText(roleLabel);
                        roleName3.setTextColor(isGirl ? GeneralUtils.getColors(R.color.mainPink) :
                                GeneralUtils.getColors(R.color.blue_4A99FF));
                        roleName3.setVisibility(View.VISIBLE);
                        roleName3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rulePopup.dismiss();
                                DubActivity.this.ruleId = ruleId;
                                myRuleMap = map;
                                showInviteWithout(list, index);
                            }
                        });
                    }
                }


                // "Dub all roles" clears the partners and ruleId and starts a single dub.
                contentView.findViewById(R.id.tv_rule_all).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ruleMap1 != null) {
                            ruleMap1 = null;
                        }
                        if (ruleMap2 != null) {
                            ruleMap2 = null;
                        }
                        ruleId = null;
                        dubType = 0;//单配
                        rulePopup.dismiss();
                        mergeReady = true;
                        tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
                    }
                });

                // The coherent option starts with dubType 9, which onDubFileReady routes to the
                // coherent view.
                if (GlobalName.canCoherentDud) {
                    LogUtil.i("可开启连贯配");
                    View coherentDubView = contentView.findViewById(R.id.tv_dub_coherent);
                    coherentDubView.setVisibility(View.VISIBLE);
                    coherentDubView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ruleMap1 != null) {
                                ruleMap1 = null;
                            }
                            if (ruleMap2 != null) {
                                ruleMap2 = null;
                            }
                            ruleId = null;
                            dubType = 9;//连贯配标识
                            rulePopup.dismiss();
                            mergeReady = true;
                            tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
                        }
                    });
                }


                // Cancelling role selection ends the session.
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rulePopup.dismiss();
                        finish();
                    }
                });

                rulePopup.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
            } else {
                return;
            }
        } else {
            rulePopup.dismiss();
            rulePopup.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
        }
        PopUpWindowUtil.setBackgroundAlpha(DubActivity.this, 0.7f);
    }

    private void showDraftSelectPopup(List<DraftsBoxEntity> draftsBoxEntities) {
        // Type 1 resumes a single draft, 2 a combined draft, and 3 starts fresh with draftType and
        // dubType at 0. Each then requests dub data.
        new DubDraftBoxSelectPopupWind(this, draftsBoxEntities, (type, subInfoId) -> {
            if (type == 1) {
                draftType = 1;
                fromDraft = true;
                DubActivity.this.subInfoId = subInfoId;
                requestDubReady();
            } else if (type == 2) {
                fromDraft = true;
                draftType = 2;
                DubActivity.this.subInfoId = subInfoId;
                requestDubReady();
            } else if (type == 3) {
                draftType = 0;
                dubType = 0;
                requestDubReady();
            }
        }).show(listView);
    }

    /**
     * 选择配音方式
     */
    private void chooseDubMode() {
        // Sessions with a groupId skip role choice. More than one rule opens the role popup.
        // Otherwise the popup is shown with an empty list only when coherent dubbing is enabled,
        // and the session starts directly when it is not.
        draftType = 0;

        //组队配音，直接开始
        if (!TextUtils.isEmpty(groupId)) {
            mergeReady = true;
            tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
            return;
        }

        //角色选择
        if (ruleList.size() > 1) {
            dismissLoadingDialog(true);
            showRuleSelectPopup(ruleList);
        } else {
            //角色数为1或0，连贯配开启方案
            if (GlobalName.canCoherentDud) {
                dismissLoadingDialog(false);
                showRuleSelectPopup(new ArrayList());
            } else {
                mergeReady = true;
                tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
            }
        }
    }

    /**
     * 展示除已选角色外的邀请窗
     *
     * @param list  角色列表
     * @param index 已选角色下标
     */
    private void showInviteWithout(List list, int index) {

        // Leaves out the role the user took. For example, roles [A, B, C] with index 1 give [A,
        // C], which shows the two-partner layout.
        if (list.size() < 1) return;

        List otherRules = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (i != index) {
                otherRules.add(list.get(i));
            }
        }
        showInvitePopup(otherRules);
    }

    /**
     * Built once per invite and nulled on dismiss, so the next call builds it again. With one
     * other role, the first row starts a dubType 1 session right away and the second row picks a
     * friend (step 1). With two, each row picks a friend (steps 2 and 3) and confirm starts grayed
     * and unclickable.
     */
    private void showInvitePopup(List list) {
        if (invitePopup == null) {
            if (list == null || list.isEmpty()) return;
            View contentView = View.inflate(this, R.layout.popuwind_dub_rule_invitation, null);

            TextView titleView = (TextView) contentView.findViewById(R.id.tv_title);
            TextView roleName1 = (TextView) contentView.findViewById(R.id.tv_rule_name);
            TextView roleName2 = (TextView) contentView.findViewById(R.id.tv_rule_name1);
            TextView cancelView = (TextView) contentView.findViewById(R.id.tv_cancel);
            TextView commitView = (TextView) contentView.findViewById(R.id.tv_ok);

            invitePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            invitePopup.setAnimationStyle(R.style.from_right);
            invitePopup.setTouchable(true);
            invitePopup.setFocusable(false);
            invitePopup.setOutsideTouchable(false);
            invitePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    PopUpWindowUtil.setBackgroundAlpha(DubActivity.this, 1f);
                    invitePopup.setContentView(null);
                    invitePopup = null;
                }
            });

            if (list.size() == 1) {
                Map map = (Map) list.get(0);
                String sex = (map.get("ruleSex") == null ? "" : map.get("ruleSex").toString());
                // In the invite popup a ruleSex of "1" is shown as male and blue, and anything
                // else, including a missing value, as female and pink.
                boolean isBoy = "1".equals(sex);
                final String roleName = "(" + (isBoy ? "男" : "女") + ")  " + map.get("ruleName").toString();
                roleName1.setText(roleName);
                roleName2.setText(roleName);
                roleName1.setTextColor(isBoy ? GeneralUtils.getColors(R.color.blue_4A99FF) :
                        GeneralUtils.getColors(R.color.mainPink));
                roleName2.setTextColor(isBoy ? GeneralUtils.getColors(R.color.blue_4A99FF) :
                        GeneralUtils.getColors(R.color.mainPink));

                titleView.setText("您想让谁来参与合配？");
                this.ruleMap1 = map;
                contentView.findViewById(R.id.ll_rule_1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invitePopup.dismiss();
                        dubType = 1;
                        mergeReady = true;
                        tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
                    }
                });
                contentView.findViewById(R.id.ll_rule_2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inviteStep = 1;
                        if (ruleMap1 == null) {
                            ruleMap1 = map;
                        }
                        final String title = "把\"" + roleName + "\"指定给";
                        FansSelectActivity.startForResult(DubActivity.this, title, 100, true);
                    }
                });
            } else if (list.size() == 2) {
                titleView.setText("选择邀请好友来配音");
                commitView.setVisibility(View.VISIBLE);
                commitView.setTextColor(getResources().getColor(R.color.gray_cf));
                commitView.setClickable(false);
                for (int i = 0; i < list.size(); i++) {
                    Map map = (Map) list.get(i);

                    String sex = map.get("ruleSex").toString();
                    boolean boy = "1".equals(sex);
                    final String roleName = "(" + ("1".equals(sex) ? "男" : "女") + ")  " + map.get("ruleName").toString();
                    if (i == 0) {
                        roleName1.setText(roleName);
                        roleName1.setTextColor(boy ? GeneralUtils.getColors(R.color.blue_4A99FF) :
                                GeneralUtils.getColors(R.color.mainPink));

                        contentView.findViewById(R.id.iv_portrait).setVisibility(View.VISIBLE);
                        ((TextView) contentView.findViewById(R.id.tv_select_name)).setText("点击邀请");
                        ruleMap1 = map;
                        contentView.findViewById(R.id.ll_rule_1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inviteStep = 2;
                                final String title = "把\"" + roleName + "\"指定给";
                                FansSelectActivity.startForResult(DubActivity.this, title, 100, true);
                            }
                        });
                    } else if (i == 1) {
                        roleName2.setText(roleName);
                        roleName2.setTextColor(boy ? GeneralUtils.getColors(R.color.blue_4A99FF) :
                                GeneralUtils.getColors(R.color.mainPink));
                        ruleMap2 = map;
                        contentView.findViewById(R.id.ll_rule_2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inviteStep = 3;
                                final String title = "把\"" + roleName + "\"指定给";
                                FansSelectActivity.startForResult(DubActivity.this, title, 100, true);
                            }
                        });
                    }
                }
            }

            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During step 1, cancel clears the chosen partner and puts the slot back to
                    // the placeholder. Otherwise it closes the popup and reopens role selection.
                    if (inviteStep == 1) {
                        inviteStep = -1;
                        ruleMap1 = null;
                        if (invitePopup != null) {
                            View currentContentView = invitePopup.getContentView();
                            currentContentView.findViewById(R.id.ll_rule_1).setVisibility(View.VISIBLE);
                            currentContentView.findViewById(R.id.tv_ok).setVisibility(View.GONE);
                            CircleImageView portraitView = (CircleImageView) currentContentView.findViewById(R.id.iv_portrait1);
                            TextView nameView = (TextView) currentContentView.findViewById(R.id.tv_select_name1);
                            portraitView.setImageResource(R.mipmap.icon_dub_invisita);
                            nameView.setText("点击邀请");
                        }
                    } else {
                        invitePopup.dismiss();

                        if (rulePopup != null) {
                            showRuleSelectPopup(null);
                        }
                    }
                }
            });
            // Confirm sets dubType 2 and starts the session.
            commitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dubType = 2;
                    invitePopup.dismiss();
                    mergeReady = true;
                    tryStartPlayback(GlobalUtil.DUB_FILE_PATH + videoId + "/video.mp4");
                }
            });

            invitePopup.showAtLocation(listView, Gravity.BOTTOM, 0, 0);

        } else {
            invitePopup.dismiss();
            invitePopup.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
        }
        PopUpWindowUtil.setBackgroundAlpha(DubActivity.this, 0.7f);
    }

    /**
     * 字幕更多操作弹窗
     */
    private void showMorePopup(View view, final String subTitleId) {

        // The popup is one third of the display width and is shown left of the anchor, offset by
        // the anchor's width plus 30 px. v_p is shown as an overlay while it is open.
        final View contentView = View.inflate(DubActivity.this, R.layout.popupwindow_dub_more, null);

        final PopupWindow popupWindow = new PopupWindow(contentView,
                DensityUtil.getDisplayWidth(DubActivity.this) / 3, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        LinearLayout reportLay = (LinearLayout) contentView.findViewById(R.id.ll1);
        reportLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                pausePlayback();
                showReportPopup(subTitleId);
            }
        });

        popupWindow.setTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(DubActivity.this, 1f);
                findViewById(R.id.v_p).setVisibility(View.GONE);
            }
        });

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.showAsDropDown(view, -view.getWidth() - 30, 0);

        PopUpWindowUtil.setBackgroundAlpha(DubActivity.this, 0.7f);

        findViewById(R.id.v_p).setVisibility(View.VISIBLE);
    }

    /**
     * 字幕反馈弹窗
     */
    private void showReportPopup(final String subTitleId) {
        new DubReportPopupWind(this, new DubReportPopupWind.OnCallBack() {
            @Override
            public void onDismiss() {
                findViewById(R.id.v_p).setVisibility(View.GONE);
            }

            @Override
            public void onSubmit(String errorContent) {
                submitReport(errorContent, subTitleId);
            }
        }).show(listView);
        findViewById(R.id.v_p).setVisibility(View.VISIBLE);
    }

    /**
     * 提交反馈
     */
    private void submitReport(String errorContent, String subTitleId) {
        // Sends the chosen subtitle id with the user's description. The reply arrives as
        // MSG_SUB_REPORT.
        try {
            showLoadingDialog("反馈内容提交中...", false);
            ApiParams params = new ApiParams();
            params.add("token", SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken());
            params.add("currentTime", GlobalUtil.getCurrentTime());
            params.add("subTitleId", subTitleId);
            params.add("errorDesc", errorContent);
            HttpUtil.sendPostEncode(params.build(), "https://api.dubbing.example/api/app/v1/vshowRim/subTitleReport",
                    messageHandler, MSG_SUB_REPORT, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog(false);
        }
    }

    private void onWordTranslateRequest(final String word) {
        // For languageId 1, everything but letters and apostrophes is removed. For example,
        // "Don't!" becomes "Don't", while "123" becomes empty and no dialog is shown. Other
        // languages send the word as it is unless it is empty.
        if (languageId == 1) {
            final String excludeNonEn = Pattern.compile("[^a-zA-Z']").matcher(word).replaceAll("").trim();
            if (!TextUtils.isEmpty(excludeNonEn)) {
                GeneralUtils.showToastDialog(DubActivity.this, "温馨提示", "确定要翻译'" + excludeNonEn + "'吗？", "取消", "翻译", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestWordTranslate(excludeNonEn);
                    }
                });
            }
        } else {
            if (!TextUtils.isEmpty(word)) {
                GeneralUtils.showToastDialog(DubActivity.this, "温馨提示", "确定要翻译'" + word + "'吗？", "取消", "翻译", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestWordTranslate(word);
                    }
                });
            }
        }
    }

    /**
     * The reply arrives as MSG_WORD_TRANSLATE and is shown by handleWordTranslate.
     */
    private void requestWordTranslate(String word) {
        showLoadingDialog("翻译中，稍等...", true);
        try {
            ApiParams params = new ApiParams();
            params.add("token", SettingUtil.getUserToken());
            params.add("currentTime", GlobalUtil.getCurrentTime());
            params.add("word", word);
            HttpUtil.sendPostEncode(params.build(), "https://api.dubbing.example/api/app/v1/vshowRim/wordTranslate",
                    messageHandler, MSG_WORD_TRANSLATE, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog(false);
        }
    }

    /**
     * languageId 1 uses the English result popup and every other value the Japanese one. Video
     * pauses when the popup plays audio and resumes when it closes.
     */
    private void handleWordTranslate(String result) {
        dismissLoadingDialog(false);
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            if (languageId == 1) {
                new EnglishTranslateResultPopupWind(this, params, new EnglishTranslateResultPopupWind.OnCallBack() {
                    @Override
                    public void onPlayStart() {
                        if (dubbingPlayer != null && dubbingPlayer.isPlay()) {
                            pausePlayback();
                        }
                    }

                    @Override
                    public void onDismiss() {
                        findViewById(R.id.v_p).setVisibility(View.GONE);
                        if (dubbingPlayer != null && !dubbingPlayer.isPlay()) {
                            startPlayback();
                        }
                    }
                }).show(listView);
                findViewById(R.id.v_p).setVisibility(View.VISIBLE);
            } else {
                new JapaneseTranslateResultPopupWind(this, params, new JapaneseTranslateResultPopupWind.OnCallBack() {
                    @Override
                    public void onPlayStart() {
                        if (dubbingPlayer != null && dubbingPlayer.isPlay()) {
                            pausePlayback();
                        }
                    }

                    @Override
                    public void onDismiss() {
                        findViewById(R.id.v_p).setVisibility(View.GONE);
                        if (dubbingPlayer != null && !dubbingPlayer.isPlay()) {
                            startPlayback();
                        }
                    }
                }).show(listView);
                findViewById(R.id.v_p).setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtil.showToast(params.getMessage());
        }
    }

    /**
     * 反馈结果
     */
    private void onReportResult(String result) {
        // A successful report opens the exit dialog.
        LogUtil.e("reportResult:" + result);
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, "已成功接收您的反馈，感谢您的支持!");
            showExitDialog();
        } else {
            ToastUtil.show(this, "反馈内容提交失败，请稍候重试~");
        }
    }

    /**
     * The first back press is swallowed while the role or invite popup is visible, so those
     * choices cannot be skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 角色选择窗或邀请窗显示时屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (rulePopup != null && rulePopup.isShowing()) {
                return true;
            }
            if (invitePopup != null && invitePopup.isShowing()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 消息处理类
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NETWORK_ERROR: // 请求网络失败
                    dismissLoadingDialog(false);
                    ToastUtil.show(DubActivity.this, R.string.network_error);
                    break;
                case MSG_GET_DUB_INFO://从服务端获取配音数据

                    handleDubInfo(msg.obj.toString());
                    break;
                case MSG_SUB_REPORT://字幕反馈

                    // The report reply closes the loading dialog before its result is shown.
                    dismissLoadingDialog(false);
                    onReportResult(msg.obj.toString());
                    break;
                case MSG_WORD_TRANSLATE://单词翻译

                    handleWordTranslate(msg.obj.toString());

                    break;
                case MSG_DIY_CHECK:
                    handleDiyCheck(msg.obj.toString());
                    break;
                case MSG_GET_DIY_SUB:
                    handleDiySubtitleResponse(msg.obj.toString());
                    break;
            }
        }

    };
}
