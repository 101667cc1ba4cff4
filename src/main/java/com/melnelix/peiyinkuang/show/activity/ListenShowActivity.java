/*
 * Runs a listening challenge for one video, whose id comes from the Intent. A POST request loads
 * the challenge, and handleListenData fills the title, play count and stars. It then downloads the
 * video to a per-video directory behind a progress dialog and builds the word grid. Playing the
 * file starts a per-second countdown over the video's duration. When that ends, word taps and the
 * submit button are enabled and a 30-second answer timer runs. A tap or the timer's expiry scores
 * the chosen words against the two answer ids and sends them; the reply opens a result popup.
 * messageHandler carries both server replies and the dialog updates, and the submitted and
 * destroyed flags stop the timers.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.show.adapter.ListenWordAdapter;
import com.melnelix.peiyinkuang.show.controller.MyController;
import com.melnelix.peiyinkuang.show.model.ListenWordEntity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.utils.okhttp.request.RequestCall;
import com.melnelix.peiyinkuang.view.dialog.DownloadProgressDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 听力挑战页面
 *
 */

public class ListenShowActivity extends BaseActivity implements View.OnClickListener{
    private ImageView backImage;
    private NiceVideoPlayer videoPlayer;
    private TextView videoNameView;
    private TextView watchCountView;
    private LinearLayout levelLayout;
    private FrameLayout questionLayout;
    private GridView questionGrid;
    private TextView startButton;
    private FrameLayout submitResultLayout;

    private TextView userDubView;
    private TextView againView;


    private TextView wordTitleView;


    /**
     * Parsed from the response list; each entity's select flag is what the grid shows and what
     * submitAnswers counts.
     */
    private List<ListenWordEntity> words;
    /**
     * Raw list from the response; submitAnswers needs at least two entries and casts the first two
     * to Integer.
     */
    private List answerWordIds;
    private ListenWordAdapter wordAdapter;
    /**
     * Tallies set by submitAnswers; rightCount is also shown in the result popup.
     */
    private int rightCount,errorCount;

    private String videoId;
    private String videoName;
    /**
     * 挑战视频播放地址
     */
    private String videoPath;
    /**
     * Absolute path of the downloaded file, set only when the download succeeds; resetChallenge
     * replays from it.
     */
    private String localVideoPath;
    /**
     * 挑战视频封面地址
     */
    private String coverPath;
    /**
     * 已选择的位置
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * Set in onDestroy; the duration countdown checks it so it stops rescheduling itself.
     */
    private boolean destroyed;

    /**
     * Non-null means the duration countdown has started, and startCountdown posts nothing while it
     * is set. resetChallenge clears it so a replay can start a new countdown.
     */
    private Handler timerHandler;
    /**
     * Video length in milliseconds, read when playback starts and lowered by 1000 on each
     * countdown tick.
     */
    private int durationMs;

    /**
     * True once answers are sent: it blocks a second submit and ends the answer timer's loop.
     * onDestroy sets it too, so the timer stops.
     */
    private boolean submitted;
    /**
     * 答题剩余时间（秒）
     */
    private int remainingSeconds;

    /**
     * 视频下载解析任务
     */
    private RequestCall downloadCall;
    /**
     * 视频下载进度
     */

    private DownloadProgressDialog downloadDialog;
    /**
     * Kept so progress callbacks can rewrite the text of the dialog it built; progress updates are
     * skipped while it is null.
     */
    private DownloadProgressDialog.Builder downloadDialogBuilder;
    private String dubFileDir;//本地视频存放位置

    /**
     * Starts unsubmitted, not destroyed, with nothing selected.
     */
    public ListenShowActivity() {
        submitted = false;
        destroyed = false;
        selectedPositions = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_show);

        MyApplication.getInstance().addActivity(this);
        // readVideoId must run before loadListenData, because the request carries videoId.
        readVideoId();
        bindViews();
        bindListeners();
        loadListenData();
    }

    private void bindViews() {
        backImage = (ImageView) findViewById(R.id.iv_back);
        videoNameView = (TextView) findViewById(R.id.tv_video_name);
        watchCountView = (TextView) findViewById(R.id.tv_video_watch);
        levelLayout = (LinearLayout) findViewById(R.id.ll_level);
        questionLayout = (FrameLayout) findViewById(R.id.ll_question);
        questionGrid = (GridView) findViewById(R.id.gv_question);
        startButton = (TextView) findViewById(R.id.tv_start);
        wordTitleView = (TextView) findViewById(R.id.tv_word_title);
        videoPlayer = (NiceVideoPlayer) findViewById(R.id.nice_video_player);

        submitResultLayout = (FrameLayout) findViewById(R.id.fl_submit_result);
        userDubView = (TextView) findViewById(R.id.tv_user_dub);
        againView = (TextView) findViewById(R.id.tv_again);
    }

    private void bindListeners() {
        backImage.setOnClickListener(this);
        // The end state is disabled: the button only becomes usable when the duration countdown
        // reaches zero.
        startButton.setEnabled(true);
        startButton.setOnClickListener(this);
        startButton.setEnabled(false);
        submitResultLayout.setOnClickListener(this);
        userDubView.setOnClickListener(this);
        againView.setOnClickListener(this);
    }

    /**
     * 播放视频
     */
    private void playVideo(String videoPath) {
        if (videoPlayer != null) {
            videoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
            videoPlayer.setUp(videoPath, null);
            // Each call builds a new controller whose play listener calls onPlayerStarted, so
            // every playback, including a replay, reaches the countdown.
            MyController controller = new MyController(this);
            controller.setPlayListener(() -> {
                onPlayerStarted();
            });
            videoPlayer.setController(controller);
            videoPlayer.start();
        }
    }

    /**
     * when user play is started, we should start the countdown
     */
    private void onPlayerStarted() {
        // getDuration is read once playback has begun and narrowed to int. On a replay,
        // startCountdown does nothing unless resetChallenge cleared timerHandler.
        durationMs = (int) videoPlayer.getDuration();
        startCountdown();
    }


    /**
     * toggle select state for the clicked word.
     *
     * @param position the position of the adapter
     */
    private void toggleWordSelection(int position) {
        // With two already selected, tapping a third word only shows a toast, and tapping a
        // selected one removes it. Example: selected [3, 7]; tapping 5 leaves it unchanged,
        // tapping 7 removes index 1 and leaves [3].
        if (selectedPositions.size() >= 2) {
            if (position != selectedPositions.get(0) && position != selectedPositions.get(1)) {
                ToastUtil.show(this, "只能选择2个");
            } else if (position == selectedPositions.get(0)) {
                selectedPositions.remove(0);
                words.get(position).setSelect(false);
            } else if (position == selectedPositions.get(1)) {
                selectedPositions.remove(1);
                words.get(position).setSelect(false);
            }
        } else {
            // Below two selections, tapping the one selected word clears it and any other tap
            // appends it. Example: [] tap 4 gives [4], and tapping 4 again gives [].
            if (selectedPositions.size() == 1 && position == selectedPositions.get(0)) {
                selectedPositions.remove(0);
                words.get(position).setSelect(false);
            } else if (selectedPositions.size() == 2 && position == selectedPositions.get(1)) {
                selectedPositions.remove(1);
                words.get(position).setSelect(false);
            } else {
                selectedPositions.add(position);
                words.get(position).setSelect(true);
            }
        }
        // Redraws the grid so the changed select flags show.
        wordAdapter.notifyDataSetChanged();
    }


    /**
     * Created during activity construction on the main thread, so these cases run there. what 4
     * carries the challenge data, 3 the submit reply, and 0 is logged and shown as a network
     * error.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    LogUtil.e(msg.obj.toString());
                    ToastUtil.show(ListenShowActivity.this, R.string.network_error);
                    break;
                case 3:
                    handleSubmitResult(msg.obj.toString());
                    break;
                case 4:
                    handleListenData(msg.obj.toString());
                    break;
            }

        }
    };

    /**
     * 通过接口得知听力页面应该展 示哪些数据
     * @param result
     */
    private void handleListenData(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())){
            // Missing fields fall back to defaults. playCount stays a string, while
            // difficultyLevel is parsed to an int for the stars.
            String playCount = (String)apiParams.getOrDefault("playCount","0");
            videoName = (String)apiParams.getOrDefault("videoName","");
            int level = Integer.parseInt((String)apiParams.getOrDefault("difficultyLevel","0"));
            videoPath = (String)apiParams.getOrDefault("videoPath","");
            coverPath = (String)apiParams.getOrDefault("coverPath","");
            videoNameView.setText(videoName);
            watchCountView.setText(playCount+"次观看");

            // Always adds five ImageViews, but only the first level of them get the star image.
            // Example: level 3 draws stars 1 to 3 and leaves 4 and 5 empty.
            for (int i = 1; i <= 5; i++) {
                ImageView starImage = new ImageView(this);
                if (i <= level) {
                    starImage.setImageResource(R.mipmap.star_normal);
                }
                levelLayout.addView(starImage);
            }

            // The download starts before the word list is checked; if the activity then finishes,
            // onDestroy cancels it.
            downloadVideo();

            List wordList = apiParams.getList();
            // A response without a word list cannot be played, so the page closes.
            if (wordList == null){
                ToastUtil.show(this,R.string.data_load_error);
                finish();
                return;
            }
            Gson gson = new Gson();
            try {
                // Parses the list's string form into entities; on failure it only toasts and
                // returns, so the grid gets no adapter.
                words = gson.fromJson(wordList.toString(),new TypeToken<List<ListenWordEntity>>(){}.getType());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(this,R.string.data_load_error);
                return;
            }

            wordAdapter = new ListenWordAdapter(this,words);
            answerWordIds = (List) apiParams.get("answerWordIds");
            // showQuestions also closes the page when the parsed list is empty.
            showQuestions();
        }else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())){
            // The login popup is anchored on againView.
            new LoginPopupWindow(this).show(againView);
        }else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    private void downloadVideo() {
        // Files go in a directory named after videoId, and an old video_listen.mp4 is deleted so
        // the download writes a fresh file.
        dubFileDir = GlobalUtil.DUB_FILE_PATH + videoId;
        File dubFile = new File(dubFileDir);
        if (!dubFile.exists()) {
            dubFile.mkdirs();
        }
        File localVideoFile = new File(dubFile.getAbsolutePath() + "/video_listen.mp4");
        if (localVideoFile.exists()) {
            localVideoFile.delete();
        }

        // Each dialog step is posted through messageHandler and skipped once onDestroy has nulled
        // it. The video path is joined to the media host.
        downloadCall = HttpUtil.downLoadFile("https://media.videoapp.example" + videoPath, localVideoFile.getAbsolutePath(), new MyFileCallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.i("onFail:" + e.getMessage());
                if (messageHandler != null) {
                    messageHandler.post(() -> {
                        dismissDialogOnError();
                    });
                }
                // A failed download shows a toast and closes the page.
                ToastUtil.show(ListenShowActivity.this, "视频读取失败，请重试~");
                finish();
            }

            private void dismissDialogOnError() {
                dismissDownloadDialog();
            }

            @Override
            public void onResponse(File response, int id) {
                if (messageHandler != null) {
                    messageHandler.post(() -> {
                        dismissDialogOnResponse();
                    });
                }
                // On success the local path is saved for replays and played at once.
                localVideoPath = response.getAbsolutePath();
                playDownloadedVideo(localVideoPath);
            }

            private void dismissDialogOnResponse() {
                dismissDownloadDialog();
            }

            @Override
            public void onBefore(Request request, int id) {
                if (messageHandler!= null) {
                    messageHandler.post(() -> {
                        showDialogOnStart();
                    });
                }
            }

            private void showDialogOnStart() {
                showDownloadDialog();
            }

            @Override
            public void inProgress(final float progress, long total, long length, int id) {
                // Progress is treated as a fraction: 0.437 is shown as "43%".
                if (downloadDialogBuilder != null && messageHandler != null) {
                    messageHandler.post(() -> {
                        updateProgress(progress);
                    });

                }
            }

            private void updateProgress(float progress) {
                downloadDialogBuilder.setProgress(((int)(progress * 100)) + "%");
            }
        });
    }

    private void playDownloadedVideo(String localPath) {
        playVideo(localPath);
    }

    /**
     * 视频开始 播放后，开始倒计时
     */
    private void startCountdown() {
        // The first tick runs at once and each later one a second apart, lowering durationMs by
        // 1000 and showing what is left. Example: 2500 ms goes to 1500, 500 and then -500. The
        // fourth tick sees a value at or below zero, enables submit, allows word taps and starts
        // the answer timer. Words cannot be picked before the video's length has passed.
        if (timerHandler == null) {
            timerHandler = new Handler();
            timerHandler.post(new Runnable(){
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    if (durationMs <= 0) {
                        startButton.setEnabled(true);
                        questionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                toggleWordSelection(position);
                            }
                        });
                        startAnswerTimer();
                    } else {
                        durationMs -= 1000;
                        startButton.setText("提交答案(" + DateUtil.secondsformatTime(durationMs) + ")");
                        if (timerHandler != null) {
                            timerHandler.postDelayed(this, 1000);
                        }
                    }

                }
            });
        }
    }

    /**
     * 请求听力挑战数据
     */
    private void loadListenData() {
        try {
            // Sends the token, current time and videoId; the reply reaches messageHandler as what
            // 4, and a failure here is only logged.
            ApiParams apiParams = new ApiParams();

            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("videoId",videoId);
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.learnapp.example/api/app/v1/vshow/selectListenVideo", messageHandler, 4, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *提交答案后跳到通过PopupWindow展示的结果
     * @param result
     */
    private void handleSubmitResult(String result) {

        // On success it swaps the question area for the result layout and opens the popup with
        // rightCount. The share text reports 30 - remainingSeconds, so 12 seconds left reads as 18
        // seconds used.
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())){
            questionLayout.setVisibility(View.GONE);
            wordTitleView.setVisibility(View.GONE);
            submitResultLayout.setVisibility(View.VISIBLE);
            PopUpWindowUtil.showListenResultPopupWindow(submitResultLayout,this,rightCount, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareResult(ListenShowActivity.this,
                            null,
                            false,
                            "我仅用了" + (30 - remainingSeconds) + "秒完成了听力挑战，你也来试试吧~"
                    );
                }
            });
        }else {
            ToastUtil.show(this,R.string.network_error);
        }
    }

    /**
     * ListenShowActivity的入口方法
     * @param context
     * @param videoId
     */
    public static void start(Context context, String videoId) {
        // A null context is ignored; the extra key must match the one readVideoId reads.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ListenShowActivity.class);
        intent.putExtra("videoId", videoId);
        context.startActivity(intent);
    }

    /**
     * 读取Intent中videoId
     */
    private void readVideoId() {
        Intent intent = getIntent();
        videoId = intent.getStringExtra("videoId");
    }

    @Override
    public void onClick(View view) {
        // fl_submit_result reopens the same result popup, tv_start submits by hand, and tv_again
        // replays the challenge.
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.fl_submit_result:
                PopUpWindowUtil.showListenResultPopupWindow(submitResultLayout,this,rightCount, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareResult(ListenShowActivity.this,
                                null,
                                false,
                                "我仅用了" + (30 - remainingSeconds) + "秒完成了听力挑战，你也来试试吧~"
                        );
                    }
                });
                break;
            case R.id.tv_start:
                submitAnswers();
                break;
            case R.id.tv_again:
                resetChallenge();
                break;
            case R.id.tv_user_dub:
                MyApplication.getInstance().finishMainActivities();
                break;

        }
    }


    private void showQuestions() {
        // Without words there is nothing to answer, so the page closes.
        if (words == null || words.size() == 0) {
            ToastUtil.show(this,R.string.data_load_error);
            finish();
            return;
        }
        questionLayout.setVisibility(View.VISIBLE);
        questionGrid.setAdapter(wordAdapter);
        questionGrid.setVisibility(View.VISIBLE);
    }

    /**
     * 提交答案
     */
    private void submitAnswers() {
        // Both the submit button and the answer timer's expiry reach this, so the flag makes only
        // the first call count.
        if (submitted) {
            return;
        }

        // Scoring reads two answer ids, so fewer than two stops here.
        if (answerWordIds == null || answerWordIds.size() < 2) {
            ToastUtil.showToastCenter("数据异常了!");
            return;
        }
        // The player is released and the flag set before scoring, so a later timer tick or tap
        // does nothing.
        videoPlayer.release();
        submitted = true;
        rightCount = 0;
        errorCount = 0;

        try {
            // Each selected word is right if its id matches either answer id, and wrong otherwise.
            // Example: answers 11 and 42, selected ids 42 and 9, gives 1 right and 1 wrong. A
            // failed cast or lookup only toasts and returns without sending.
            int answerWordId1 = (Integer) answerWordIds.get(0);
            int answerWordId2 = (Integer) answerWordIds.get(1);
            for (int i = 0; i < words.size(); i++){
                if (words.get(i).isSelect()){
                    if (words.get(i).getWordId() == answerWordId1 || words.get(i).getWordId() == answerWordId2){
                        rightCount++;
                    }else {
                        errorCount++;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this,"听力结果同步失败");
            return;
        }

        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("videoId",videoId);
            // userId is sent only when it is non-empty.
            if (!TextUtils.isEmpty(SettingUtil.getUserId())){
                apiParams.put("userId", SettingUtil.getUserId());
            }
            apiParams.put("selectRight",rightCount);
            apiParams.put("selectError",errorCount);
            // Seconds used are counted from the 30-second answer window.
            apiParams.put("usedTime",30 - remainingSeconds);

            // The parameters are URL-encoded into the json query value, and the reply reaches
            // messageHandler as what 3.
            HttpUtil.sendGet("https://api.learnapp.example/api/app/v1/vshow/ListenResult?json=" + URLEncoder.encode(apiParams.buildParams(),"UTF-8"),messageHandler,3,getRequestTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a dialog that cannot be cancelled, starting at 0%, and keeps the builder so
     * inProgress can rewrite the percentage.
     */
    private void showDownloadDialog() {
        downloadDialogBuilder = new DownloadProgressDialog.Builder(this);
        downloadDialogBuilder.setProgress("0%");
        downloadDialogBuilder.setCancelable(false);
        downloadDialog = downloadDialogBuilder.create();
        downloadDialog.show();
    }

    private void dismissDownloadDialog() {
        // Only a dialog that is showing is dismissed, so this is harmless before the dialog exists
        // or after it is closed.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }

    /**
     * 分享结果
     *
     * @param context
     * @param platform
     * @param showOnePlatform
     * @param content
     */
    private void shareResult(
            Context context, String platform, boolean showOnePlatform, String content) {
        // Silent mode is the reverse of showOnePlatform, and a platform is set only when one is
        // given. Both callers pass null and false. The page links use videoId and the image uses
        // coverPath on the media host.
        String title = "傻瓜听力-" + videoName;
        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(!showOnePlatform);
        if (platform != null) {
            oks.setPlatform(platform);
        }

        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.setDialogMode(true);
        oks.setTitle(title);
        oks.setTitleUrl("https://videoapp.example/vshow/video/englishDub/wap/" + videoId);
        oks.setText(content + " https://videoapp.example/vshow/video/englishDub/wap/" + videoId);
        oks.setImageUrl("https://media.videoapp.example" + coverPath);
        oks.setUrl("https://videoapp.example/vshow/video/englishDub/wap/" + videoId);
        oks.setSite(GeneralUtils.getString(R.string.app_name));
        oks.setSiteUrl("https://videoapp.example");
        oks.show(context);
    }

    /**
     * 开始答案提交倒计时
     */
    private void startAnswerTimer() {
        // Gives 30 seconds and resets submitted so a replay can be submitted again. The first tick
        // comes after one second; the 30th shows "(0)" and the 31st calls submitAnswers. Any tick
        // after a submit returns without rescheduling.
        remainingSeconds = 30;
        submitted = false;
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (submitted) {
                    return;
                }
                if (remainingSeconds > 0) {
                    remainingSeconds -= 1;
                    startButton.setText("提交答案" + "(" + remainingSeconds + ")");
                    messageHandler.postDelayed(this, 1000);
                } else {
                    submitAnswers();
                }
            }
        }, 1000);
    }


    /**
     * 挑战结束后清理本地视频所在的目录
     */
    private void deleteDubFiles() {
        // onDestroy calls this to remove the directory holding the downloaded video.
        File file = new File(GlobalUtil.DUB_FILE_PATH + "/" + videoId);
        FileUtil.deleteDir(file);
    }

    /**
     * 再来一次
     */
    private void resetChallenge() {
        // Clears the selection and the select flags, then redraws the grid.
        if (selectedPositions != null) {
            selectedPositions.clear();
        }

        if (words != null){
            for (int i = 0; i < words.size(); i++){
                words.get(i).setSelect(false);
            }
        }

        if (wordAdapter != null){
            wordAdapter.notifyDataSetChanged();
        }

        // Clearing timerHandler lets the next onPlayerStarted start a fresh duration countdown.
        if (timerHandler != null) {
            timerHandler = null;
        }

        submitted = false;
        questionLayout.setVisibility(View.VISIBLE);
        wordTitleView.setVisibility(View.VISIBLE);
        submitResultLayout.setVisibility(View.GONE);
        // Submit and word taps stay off again until the new countdown ends.
        startButton.setEnabled(false);
        questionGrid.setOnItemClickListener(null);

        // Replays the saved file; no new download is made.
        playDownloadedVideo(localVideoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the duration countdown from rescheduling.
        destroyed = true;

        if (downloadCall != null ) {
            downloadCall.cancel();
        }

        if (messageHandler != null) {
            // submitted is set before the handler is dropped, so the answer timer stops at its
            // next tick.
            submitted = true;
            messageHandler = null;
        }

        if (timerHandler != null){
            timerHandler = null;
        }

        // The player is released and nulled, and playVideo skips a null player.
        if (videoPlayer != null){
            videoPlayer.release();
            videoPlayer = null;
        }

        dismissDownloadDialog();

        // The downloaded video is removed when the page closes.
        deleteDubFiles();

    }
}
