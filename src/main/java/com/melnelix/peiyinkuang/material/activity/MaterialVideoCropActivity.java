/*
 * Lets the user choose a time range of a local video, enter a title and a description, pick
 * labels, and cut that range into a new MP4 that is handed to the subtitle and role editing
 * screen. onCreate binds the views and builds the player. When the player is prepared,
 * initSeekRange records the duration and starts thumbnail extraction, and the thumbnails come back
 * through the main-thread handler. A 50 ms Timer thread keeps playback looping inside
 * [startPosition, endPosition] and posts progress to the UI through the same handler. Submitting
 * validates the input, cuts on a pool thread and reports the result as handler message 2.
 * onDestroy stops the timer, releases the player and deletes the thumbnail folder.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseBlackStatusActivity;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.base.event.ActivityFinishEvent;
import com.melnelix.peiyinkuang.base.model.VideoEditInfo;
import com.melnelix.peiyinkuang.material.adapter.ImageListAdapter;
import com.melnelix.peiyinkuang.material.adapter.MaterialLabelListAdapter;
import com.melnelix.peiyinkuang.material.model.MaterialEntity;
import com.melnelix.peiyinkuang.utils.AndroidMediaPlayerUtil;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.ExtractFrameWorkThread;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.FlowLayoutItemDecoration;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MediaCodecUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.FlowLayoutManager;
import com.melnelix.peiyinkuang.view.customView.SliderCropView;
import com.melnelix.peiyinkuang.view.dialog.CommentShowDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.MaterialLabelSelectPopupWind;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 素材截取
 */
@TypeMarker
public class MaterialVideoCropActivity extends BaseBlackStatusActivity implements View.OnClickListener {

    /**
     * 抽帧的保存路径
     */
    private final static String cropTempDir = GlobalUtil.TEMP_PATH + "img/" + "crop/";
    private SurfaceView surfaceView;
    private TextView playTimeText;
    private SeekBar seekBar;
    private ImageView playButton;
    private TextView startTimeText;
    private TextView endTimeText;
    private RecyclerView imageRecycler;
    private RecyclerView labelRecycler;
    private SliderCropView sliderCropView;
    private EditText titleEdit;
    private EditText descEdit;
    private String videoPath;
    private String cutVideoPath;
    private AndroidMediaPlayerUtil playerUtil;
    private MediaPlayer mediaPlayer;
    private ImageListAdapter imageAdapter;
    private MaterialLabelListAdapter labelAdapter;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Clip length from the MediaPlayer in milliseconds; zero until the player is prepared.
     */
    private long duration;
    /**
     * Set when the end handle moved during a drag, so that releasing the slider seeks back to
     * startPosition instead of resuming playback.
     */
    private boolean seekToEndPending;
    private long startPosition;
    private long endPosition;
    private LoadingMoreDialog2 loadingDialog;

    /**
     * Created during construction on the main thread, so every message and post is handled on the
     * UI thread, including those from the timer and worker threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://网络相关错误
                    ToastUtil.showToast(R.string.network_error);
                    break;
                // Crop result from doCrop; obj is the Boolean returned by the muxer, or false on
                // IOException.
                case 2:
                    showLoading(false, null);
                    if ((Boolean) msg.obj) {
                        if (!TextUtils.isEmpty(cutVideoPath)) {
                            ToastUtil.showLongToast("裁剪完成!");
                            File file = new File(cutVideoPath);
                            if (file.exists()) {
                                //文件大于55mb
                                if (file.length() > 55 * 1024 * 1024L) {
                                    GeneralUtils.showSingleDialog(MaterialVideoCropActivity.this, GeneralUtils.getString(R.string.material_select_rule));
                                    return;
                                }
                                // Built from the current title and description text, the cut file
                                // path and typeId.
                                MaterialEntity materialEntity = new MaterialEntity(titleEdit.getText().toString(), descEdit.getText().toString(),
                                        cutVideoPath, typeId);
                                if (labelAdapter != null) {
                                    materialEntity.setInfoList(labelAdapter.getData());
                                }
                                MaterialSubtitleRoleEditActivity.launch(MaterialVideoCropActivity.this, materialEntity);
                            } else {
                                ToastUtil.showLongToast("裁剪失败!");
                            }
                        }
                    } else {
                        ToastUtil.showLongToast("裁剪失败!");
                    }
                    break;
                // Appends each frame path to the thumbnail strip; this handler is passed to the
                // extraction thread in extractFrames.
                case 99:
                    if (msg.obj != null && imageAdapter != null) {
                        VideoEditInfo videoEdit = (VideoEditInfo) msg.obj;
                        imageAdapter.add(videoEdit.path);
                        LogUtil.i("path:" + videoEdit.path);
                    }
                    break;
            }
        }
    };

    private boolean destroyed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_video_crop);
        setSwipeBackEnable(false);
        videoPath = getIntent().getStringExtra("videoPath");
        initView();
        initListeners();
         initImageList();
        initLabelList();
        // The views and lists are created before this check, so finish() runs on a fully built
        // activity; the player is only created for a non-empty path.
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtil.showLongToast("视频资源没找到!");
            finish();
        } else {
            initPlayer(videoPath);
        }
    }

    //素材类别id
    private String typeId = "-1";

    private void initView() {
        surfaceView = findViewById(R.id.sv);
        playTimeText = findViewById(R.id.tv_play_time);
        seekBar = findViewById(R.id.sb);
        playButton = findViewById(R.id.iv_play);
        startTimeText = findViewById(R.id.tv_star_time);
        endTimeText = findViewById(R.id.tv_end_time);
        imageRecycler = findViewById(R.id.rcv);
        labelRecycler = findViewById(R.id.rcv_label);
        sliderCropView = findViewById(R.id.scv);
        titleEdit = findViewById(R.id.edt_input_title);
        descEdit = findViewById(R.id.edt_input_desc);
        FrameLayout fl_parent = findViewById(R.id.fl_parent);
        int screenWidth = ScreenUtils.getScreenWidth();
        // The video frame gets a height of 56% of the screen width, e.g. 1080 px wide gives (int)
        // 604.8 = 604 px.
        int height = (int) (screenWidth * 0.56f);
        LayoutUtils.setLayoutHeight(fl_parent, height);

        ImageView imageReturn = findViewById(R.id.iv_return);
        imageReturn.setImageResource(R.mipmap.icon_close_white_big);
        imageReturn.setOnClickListener(this);

        TextView textTitle = findViewById(R.id.tv_title);
        textTitle.setText("制作素材");

        TextView textTodo = findViewById(R.id.tv_todo);
        textTodo.setVisibility(View.VISIBLE);
        textTodo.setOnClickListener(this);
    }

    private void initListeners() {
        titleEdit.setOnClickListener(this);
        descEdit.setOnClickListener(this);
        // Removing the key listeners stops typing directly into the fields, so clicks go through
        // onClick to the edit dialogs.
        titleEdit.setKeyListener(null);
        descEdit.setKeyListener(null);
        surfaceView.setOnTouchListener((v, event) -> onTouchVideo(v, event));
        sliderCropView.setOnSelectedArea(new SliderCropView.OnSelectedArea() {
            @Override
            public void onSelect(float start, float end) {//拖动
                if (playerUtil != null) {
                    // The slider reports fractions of the timeline; with duration 60000, start
                    // 0.25 gives 15000 ms.
                    long newStartPosition = (long) (start * duration);
                    long newEndPosition = (long) (end * duration);
                    startTimeText.setText(DateUtil.secondsformatTime(newStartPosition));
                    endTimeText.setText(DateUtil.secondsformatTime(newEndPosition));
                    // Seeking only on a real change keeps repeated drag callbacks from seeking the
                    // player again and again.
                    if (newStartPosition != startPosition) {
                        startPosition = newStartPosition;
                        playTimeText.setText(String.format("%s/%s", DateUtil.secondsformatTime(startPosition), DateUtil.secondsformatTime(duration)));
                        if (playerUtil != null && mediaPlayer != null) {
                            playerUtil.seekTo(startPosition);
                            seekBar.setProgress((int) startPosition);
                        }
                    }
                    if (newEndPosition != endPosition) {
                        endPosition = newEndPosition;
                        if (playerUtil != null && mediaPlayer != null) {
                            // Jumps to the new end so the user sees that frame while dragging;
                            // seekToEndPending makes the release go back to the start.
                            playerUtil.seekTo(endPosition);
                            seekToEndPending = true;
                        }
                    }
                }
            }

            @Override
            public void onSelectState(boolean isDown) {
                if (playerUtil != null && mediaPlayer != null) {
                    // Pressing the slider pauses playback only if it was playing.
                    boolean pause = isDown && mediaPlayer.isPlaying();//按下后在播放
                    if (pause) {
                        mediaPlayer.pause();
                        playButton.setVisibility(View.VISIBLE);
                    }
                    // On release, playback resumes unless the end handle moved, in which case it
                    // seeks back to startPosition.
                    if (!isDown) {
                        if (seekToEndPending) {
                            playerUtil.seekTo(startPosition);
                            seekToEndPending = false;
                        } else {
                            mediaPlayer.start();
                            playButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * 播放中点击控制暂停和开始
     */
    private boolean onTouchVideo(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (playerUtil != null && mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    mediaPlayer.start();
                    playButton.setVisibility(View.GONE);
                }
            }
        }
        // Returning false leaves the touch unconsumed after toggling play and pause on
        // ACTION_DOWN.
        return false;
    }

    /**
     * 抽取帧
     */
    private void extractFrames(long duration) {
        File file = new File(cropTempDir);
        if (!file.exists()) {
            // The extraction thread writes frames into this folder, so it must exist first;
            // onDestroy deletes it.
            file.mkdirs();
        }
        ExtractFrameWorkThread thread = new ExtractFrameWorkThread(
                320, 600, handler, videoPath, cropTempDir, 0L, duration, 5);
        thread.start();
        // 延时后允许拖动裁剪区域
        handler.postDelayed(() -> enableCropScroll(), 500);
    }


    private void enableCropScroll() {
        sliderCropView.setCanScroll(true);
    }

    private void initImageList() {
        imageAdapter = new ImageListAdapter(this, new ArrayList<>());
        imageRecycler.setHasFixedSize(true);
        imageRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        imageRecycler.setAdapter(imageAdapter);
    }

    private void initLabelList() {
        labelAdapter = new MaterialLabelListAdapter(this, new ArrayList<>());
        labelAdapter.setShowAddButton(true);
        labelAdapter.setItemClickListener(this::onLabelItemClick);
        labelRecycler.setHasFixedSize(true);
        // Labels wrap across lines, with 14 dp spacing between items.
        labelRecycler.setLayoutManager(new FlowLayoutManager());
        labelRecycler.addItemDecoration(new FlowLayoutItemDecoration(DensityUtil.dip2px(this, 14)));
        labelRecycler.setAdapter(labelAdapter);
    }

    private void onLabelItemClick(int position) {
        showLabelPopup();
    }

    private void showLabelPopup() {
        pausePlayback();
        try {
            // The popup edits a deep copy, so the adapter changes only when the popup calls
            // setLabels; if the copy fails, the error is printed and no popup is shown.
            List data = GeneralUtils.deepCopy(labelAdapter.getData());
            MaterialLabelSelectPopupWind popupWind = new MaterialLabelSelectPopupWind(this, "添加素材标签", data);
            popupWind.setListener(this::setLabels);
            popupWind.show(labelRecycler);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setLabels(List data) {
        labelAdapter.setmData(data);
    }

    private void initPlayer(String videoPath) {
        playerUtil = new AndroidMediaPlayerUtil();
        // The timer starts at once, before preparation; its isPlay check keeps it idle until
        // playback runs.
        playerUtil.create(videoPath, surfaceView);
        playerUtil.setOnMediaPrepareFinishListener(() -> onPlayerPrepared());
        mediaPlayer = playerUtil.getMediaPlayer();
        startProgressTimer();
    }

    private void onPlayerPrepared() {
        playerUtil.seekTo(10);
        // Runs only after preparation, because getDuration is needed for the range.
        initSeekRange();
    }

    /**
     * 开始设置进度
     */
    private void startProgressTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; once destroyed is set, the next tick cancels the
                // timer.
                if (!destroyed) {
                    if (playerUtil != null && playerUtil.isPlay()) {
                        long currentPosition = mediaPlayer.getCurrentPosition();
                        // Keeps playback inside the range, with 2000 ms of slack before the start.
                        // With start 15000 and end 30000, 30050 or 12000 seeks to 15000, while
                        // 13500 is left alone.
                        if (currentPosition > endPosition || currentPosition < startPosition - 2000) {
                            playerUtil.seekTo(startPosition);
                        }
                        // The position is read here but applied on the main thread, because views
                        // can't be touched from the timer thread.
                        handler.post(() -> postProgress(currentPosition));//通知UI线程更新界面
                    }
                } else {
                    timer.cancel();
                }
            }

            private void postProgress(long currentPosition) {
                updateProgress(currentPosition);
            }
        };
        //每隔50ms执行一次定时任务
        timer.schedule(timerTask, 0, 50);
    }

    /**
     * 更新播放进度
     */
    private void updateProgress(long currentPosition) {
        // Skips redrawing when the position hasn't changed between ticks.
        if (seekBar.getProgress() != currentPosition) {
            seekBar.setProgress((int) currentPosition);
            playTimeText.setText(String.format("%s/%s", DateUtil.secondsformatTime(currentPosition), DateUtil.secondsformatTime(duration)));
        }
    }

    /**
     * 初始化进度条范围
     */
    private void initSeekRange() {
        duration = mediaPlayer.getDuration();
        // With no end handle moved yet, the range covers the whole clip.
        endPosition = duration;
        long position = mediaPlayer.getCurrentPosition();
        seekBar.setMax((int) duration);
        seekBar.setProgress((int) position);
        playTimeText.setText(String.format("%s/%s", DateUtil.secondsformatTime(position), DateUtil.secondsformatTime(duration)));
        endTimeText.setText(DateUtil.secondsformatTime(duration));
        // 15000 ms, or 20000 ms for clips over 1,200,000 ms (20 minutes), as a share of the clip;
        // a 60000 ms clip gives 15000 / 60000 = 0.25.
        float rate = 1000f * (duration > 20 * 60 * 1000 ? 20 : 15);
        sliderCropView.setUnableWidthScale(rate / duration);
        // Extraction waits until the duration is known, so frames span the whole clip.
        extractFrames(duration);
    }


    private void submitCrop() {
        pausePlayback();
        // Checks run in order (range, title, description); a missing text field shows a toast and
        // opens its edit dialog with empty text.
        if (endPosition < startPosition) {
            ToastUtil.showLongToast("结束时间不能小于开始时间,请重新选择!");
            return;
        }
        if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
            ToastUtil.showLongToast("输入素材标题!");
            showTitleDialog("");
            return;
        }

        if (TextUtils.isEmpty(descEdit.getText().toString().trim())) {
            ToastUtil.showLongToast("输填写素材描述!");
            showDescDialog("");
            return;
        }

        String outputDir = GlobalUtil.TEMP_PATH + "video/";
        // Each crop overwrites the same fixed output file, which the result handler later checks
        // for existence and size.
        cutVideoPath = outputDir + "video_cut.mp4";
        File dirFile = new File(outputDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File file = new File(cutVideoPath);
        if (dirFile.exists()) {
            file.delete();
        }
        try {
            // A failed create is only printed; the crop still runs and the result message decides
            // success.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        showLoading(true, "正在处理，请稍等...");
        // The cut runs on a pool thread while the loading dialog blocks the screen; the result
        // comes back as message 2.
        ThreadManager.normalPool.execute(() -> doCrop());
    }

    private void doCrop() {
        try {
            // Positions are narrowed to int milliseconds, the unit the seek bar already uses.
            boolean clip = MediaCodecUtils.genVideoUsingMuxer(videoPath, cutVideoPath, (int) startPosition, (int) endPosition, true, true);
            LogUtil.i("clip:" + clip);
            handler.sendMessage(handler.obtainMessage(2, clip));
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendMessage(handler.obtainMessage(2, false));
        }
    }

    public static void start(Context context, String videoPath) {
        // A null context makes start a no-op.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MaterialVideoCropActivity.class);
        intent.putExtra("videoPath", videoPath);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                // Closing asks for confirmation, just like the back key.
                confirmExit();
                break;
            case R.id.edt_input_title:
                showTitleDialog(titleEdit.getText().toString());
                break;
            case R.id.edt_input_desc:
                showDescDialog(descEdit.getText().toString());
                break;
            case R.id.tv_todo:
                submitCrop();
                break;

        }
    }

    private void showTitleDialog(String text) {
        CommentShowDialog.Builder builder = new CommentShowDialog.Builder(this);
        builder.setCanEmpty(true);//可能为空的文字
        builder.setBtnText("完成");
        builder.setReplay("编辑", "素材名称");
        builder.setReplyHintText("请填写素材标题（必填*）");
        builder.setOnClickListener((dialog, content) -> onTitleConfirmed(dialog, content));
        // A window-less dialog is returned without being shown; otherwise the keyboard opens 200
        // ms after show through the handler.
        CommentShowDialog dialog = builder.Create();
        // The title is limited to 50, against 300 for the description.
        builder.setFilters(50);
        builder.setText(text);
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.show();
        // 延时200毫秒显示弹出键盘
        handler.postDelayed(() -> builder.openInputMethod(), 200);
    }

    private void onTitleConfirmed(CommentShowDialog dialog, String content) {
        dialog.dismiss();
        titleEdit.setText(content);
    }

    private void showDescDialog(String text) {
        CommentShowDialog.Builder builder = new CommentShowDialog.Builder(this);
        builder.setCanEmpty(true);//可能为空的文字
        builder.setBtnText("完成");
        builder.setReplay("编辑", "素材简介");
        builder.setReplyHintText("该片段摘自哪部电影、剧集、来源途径、版权参考。（必填*）");
        builder.setOnClickListener((dialog, content) -> onDescConfirmed(dialog, content));
        CommentShowDialog dialog = builder.Create();
        builder.setFilters(300);
        builder.setText(text);
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.show();
        // 延时200毫秒显示弹出键盘
        handler.postDelayed(() -> builder.openInputMethod(), 200);
    }

    private void onDescConfirmed(CommentShowDialog dialog, String content) {
        dialog.dismiss();
        descEdit.setText(content);
    }


    private void showLoading(boolean show, String msg) {
        // Does nothing once the activity is finishing; a hide request before any dialog exists is
        // ignored too.
        if (isFinishing()) return;
        if (show || loadingDialog != null) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
                loadingDialog.setTitle("  处理中~  ");
            }
            if (show) {
                // An empty msg keeps the previous title, or the default on first creation.
                if (!TextUtils.isEmpty(msg)) {
                    loadingDialog.setTitle(msg);
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            } else {
                loadingDialog.dismiss();
            }
        }
    }

    //暂停播放
    private void pausePlayback() {
        if (playerUtil != null && playerUtil.getMediaPlayer() != null && playerUtil.isPlay()) {
            playerUtil.pause();
        }
        // The play button is shown even when nothing was playing, so the overlay always matches a
        // paused state.
        playButton.setVisibility(View.VISIBLE);
    }

    //释放播放
    private void releasePlayer() {
        if (playerUtil != null && playerUtil.getMediaPlayer() != null) {
            playerUtil.stop();
            // playerUtil is cleared only when a MediaPlayer exists; later checks rely on the null
            // to skip player calls.
            playerUtil = null;
        }
    }

    // 在主线程中运行
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(ActivityFinishEvent event) {
        if (event != null) {
            // Only an event of type 1 closes this screen.
            if (event.getType() == 1) {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void confirmExit() {
        GeneralUtils.showToastDialog(this, "", "退出制作会清除已编辑的内容",
                "清除并退出", "继续制作", true,
                (dialog, which) -> onExitConfirmed(dialog, which));
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Set before the timer is cancelled, so a tick that is already running sees it and cancels
        // itself.
        destroyed = true;
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        releasePlayer();
        // Deletes the extracted thumbnails; the cut video stays in place.
        FileUtil.deleteDirs(cropTempDir);
    }

}
