/*
 * Runs one continuous dubbing take. A click on the record button starts a 3-step countdown, and
 * the end of the countdown starts microphone recording through the app's AudioManager. Once the
 * recorder reports that it has started, the dubbing video and the background-music player play
 * from the start, while the subtitles, the remaining-time label and the two volume meters follow
 * the video position. The host must call setDub, setAudioManager and setVideoId before the first
 * record click, because the click path and startRecord use dub, audioManager and videoId directly.
 * The two sound check boxes are kept mutually exclusive, and isRecording decides whether a click
 * starts or stops a take.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.utils.AudioManager;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DubbingPlayerUtil2;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;

/**
 * 连贯配音UI
 */
public class CoherentDubCustomView extends LinearLayout implements View.OnClickListener {
    private ImageView iv_start_record;
    private CheckBox cb_bg_sound, cb_video_sound;
    private TextView tv_to_preview, tv_talk_time;
    private OnCoherentDubListener dubListener;
    private VolumeProgressView vpv_left, vpv_right;
    private CountDownView cdv_dub;
    private long duration;
    private MusicPlayerUtil bgmPlayerUtil;
    private AudioManager audioManager;
    private DubbingPlayerUtil2 dub;
    private String videoId;
    /**
     * Built without a Looper, so it posts to the looper of the thread that constructs the view.
     * recordStart and recordStop post their player and view changes through it, and onDestroy
     * clears anything still queued.
     */
    private final Handler handler = new Handler() {
    };
    private SubtitleCustomView2 subtitle_view;
    /**
     * Refreshed by setVideoSoundCheckBox at construction and at every record click, so headphone
     * changes between takes are picked up.
     */
    private boolean isHeadphonesPlugged = false;
    /**
     * Set true only inside the posted recordStart, once the recorder reports that it has started.
     * Set false by recordStop and stopRecord. While it is false, a record click starts a new
     * countdown instead of stopping.
     */
    private boolean isRecording = false;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setDub(DubbingPlayerUtil2 dub) {
        this.dub = dub;
        // Reads the length from the player now, and startRecord reads it again, so a value passed
        // to setDuration is overwritten when the next take starts.
        duration = dub.getMediaPlayer().getDuration();
        LogUtils.d("duration:" + duration);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public CoherentDubCustomView(Context context) {
        this(context, null);
    }

    public CoherentDubCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoherentDubCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public CoherentDubCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Inflates the layout into this view itself, so the findViewById calls below resolve
        // children of this view.
        View.inflate(context, R.layout.layout_dub_coherent_custom_view, this);
        cdv_dub = findViewById(R.id.cdv_dub);
        subtitle_view = findViewById(R.id.subtitle_view);
        iv_start_record = findViewById(R.id.iv_start_record);
        cb_bg_sound = findViewById(R.id.cb_bg_sound);
        cb_video_sound = findViewById(R.id.cb_video_sound);
        tv_to_preview = findViewById(R.id.tv_to_preview);
        tv_talk_time = findViewById(R.id.tv_talk_time);
        vpv_left = findViewById(R.id.vpv_left);
        vpv_right = findViewById(R.id.vpv_right);

        vpv_left.setOrientation(VolumeProgressView.LEFT);
        vpv_right.setOrientation(VolumeProgressView.RIGHT);
        iv_start_record.setOnClickListener(this);
        tv_to_preview.setEnabled(true);
        tv_to_preview.setOnClickListener(this);
        tv_to_preview.setEnabled(false);
         // The volume changes only after the music player exists, which happens on the first
         // record click. Checking this box unchecks the video-sound box, whose own listener then
         // mutes the video if a take is running.
         cb_bg_sound.setOnCheckedChangeListener((buttonView, isChecked) -> {
             if (bgmPlayerUtil != null){
                 if (isChecked){
                     bgmPlayerUtil.setVolume(1f);
                 }else {
                     bgmPlayerUtil.setVolume(0f);
                 }
             }
                    if (isChecked){
                        cb_video_sound.setChecked(false);
                    }
                });

        setVideoSoundCheckBox();
    }

    /**
     * 判断是否是连接耳机
     */
    private boolean checkIsWired(Context context) {
        android.media.AudioManager systemAudioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if ((systemAudioManager == null)) {
            return false;
        }
        // From API 23 on, each output device is checked, and a wired headset, wired headphones or
        // Bluetooth SCO/A2DP device counts as a match. Older versions fall back to the
        // AudioManager flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = systemAudioManager.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        //蓝牙
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        } else {
            return systemAudioManager.isWiredHeadsetOn() || systemAudioManager.isBluetoothScoOn() || systemAudioManager.isBluetoothA2dpOn();
        }
        // Reached only on API 23+ when no listed output type is found.
        return false;
    }

    private void setVideoSoundCheckBox() {
        //是否连接耳机
        isHeadphonesPlugged = checkIsWired(getContext());
        // The listener is attached only when headphones are found. Otherwise the box is unchecked
        // before it is hidden, so isPlayVideoSound returns false and the video plays muted during
        // the take.
        if (isHeadphonesPlugged){
            cb_video_sound.setVisibility(View.VISIBLE);
            //耳机才能播放原音
            cb_video_sound.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Outside a take, the box state is applied instead on the next record click
                // through isPlayVideoSound.
                if (isRecording && dub != null){
                    if (isChecked){
                        dub.setVolume(1);
                    }else {
                        dub.setVolume(0);
                    }
                }

                if (isChecked){
                    cb_bg_sound.setChecked(false);
                }
            });
        }else {
            cb_video_sound.setChecked(false);
            cb_video_sound.setVisibility(GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_start_record:
                //开始录音
                if (GlobalUtil.isFastClick()) return;
                // A click during a take calls stopRecord(true) on the recorder and then posts
                // recordStop with userToStop true. That resets the countdown view and leaves
                // preview disabled.
                if (isRecording) {
                    //防止倒计时中取消配音 音频还在录制
                    if (audioManager != null) audioManager.stopRecord(true);
                    recordStop(true);
                } else {
                    // Cancels any countdown still running before a new end listener replaces the
                    // old one.
                    cdv_dub.reset();
                    // Runs when the count reaches zero: startRecord first, then the host is told
                    // that recording has begun.
                    cdv_dub.setDownEndListener(() -> {
                       startRecord();
                        if (dubListener != null) {
                            dubListener.onStartRecord();
                        }
                    });
                    // Three steps of 1000 ms each, so recording starts about three seconds after
                    // the click.
                    cdv_dub.startDown(3);
                    if (dubListener != null) {
                        dubListener.onPrepareRecord();
                    }

                    setVideoSoundCheckBox();
                    //判断视频音量是否开启
                    if (isPlayVideoSound()) {
                        dub.setVolume(1);
                    } else {
                        dub.setVolume(0);
                    }
                    dub.seekTo(0);
                    // Created once, on the first click, from DUB_FILE_PATH + videoId + "/bgm.mp3".
                    // Later takes reuse it and only seek and change its volume.
                    if (bgmPlayerUtil == null) {
                        bgmPlayerUtil = MusicPlayerUtil.getInstance();
                        bgmPlayerUtil.initMediaPlayer(GlobalUtil.DUB_FILE_PATH + videoId + "/bgm.mp3");
                    }
                }

                break;
            case R.id.tv_to_preview:
                //预览配音
                if (dubListener != null) dubListener.toPreViewDub();
                break;
            default:
                break;
        }

    }

    /**
     * 开始录制
     */
    private void startRecord() {
        // Volume is 1 or 0 depending on the background box at the moment the countdown ends, not
        // at the moment of the click.
        if (bgmPlayerUtil != null) {
            //背景音是否能播放
            boolean playBgSound = isPlayBgSound();
            bgmPlayerUtil.setVolume(playBgSound ? 1f : 0f);
            bgmPlayerUtil.seekTo(0);
        }
        // Refreshed here because the remaining-time label and the recording limit below both
        // depend on it.
        duration = dub.getMediaPlayer().getDuration();
        audioManager.setOnAudioManagerRecordListener(new AudioManager.OnAudioManagerRecordListener() {
            @Override
            public void onRecordingStart(int index) {
                recordStart();
            }

            @Override
            public void onRecording(int progress, int videoLen, int index) {
                //此方法无法准确得到录音的时长 需要通过mediaplayer
                long currentPosition = dub.getMediaPlayer().getCurrentPosition();
                // Subtitles follow the video position, not the recorder's progress value.
                updateTime(currentPosition);

                // One mic level value drives both the left and right meters.
                int volume = audioManager.updateMicStatus();
                vpv_right.setVolume(volume);
                vpv_left.setVolume(volume);
                // Remaining time is the video length minus the playback position. For example,
                // 30000 ms minus 12000 ms gives 18000 ms to format.
                tv_talk_time.setText(String.format("%s", DateUtil.secondsformatTime(duration - currentPosition)));
            }

            @Override
            public void onRecordingFinish(int index, boolean userToStop) {
                LogUtils.d("userToStop:" + userToStop);
                // userToStop false means the recorder ended by itself, which leads recordStop into
                // the completion branch and enables preview.
                recordStop(userToStop);
            }
        });
        String outPath = GlobalUtil.DUB_FILE_PATH + videoId + "/" + "bgm_copy.pcm";
        // The recording length is capped at the video's duration in milliseconds, cast to int.
        audioManager.startRecording(outPath,
                (int) dub.getMediaPlayer().getDuration(), 0, true);


        // Puts the video back at zero right before recordStart starts it, so the take and the
        // video begin together.
        if (dub != null) {
            dub.seekTo(0);
        }
    }

    /**
     * Mediaplayer开始播放
     */
    private void recordStart() {
        // Video and music start only after the recorder calls onRecordingStart, which keeps the
        // voice aligned with the video timeline.
        handler.post(() -> {
            if (subtitle_view != null) {
                subtitle_view.reset();
            }
            isRecording = true;
            dub.start();
            LogUtils.d("videoPlay");
            if (bgmPlayerUtil != null) {
                bgmPlayerUtil.seekTo(0);
                bgmPlayerUtil.start();
            }

            iv_start_record.setImageResource(R.mipmap.icon_dynamic_record_voice_red);
            // Shows the full length at the start, and onRecording then counts down from this
            // value.
            tv_talk_time.setText(String.format("%s", DateUtil.secondsformatTime(duration)));
            setPreViewBtnState(false);
        });
    }

    private void recordStop(boolean userToStop) {
        handler.post(() -> {
            // Cleared first so that a record click arriving after this runs starts a new
            // countdown.
            isRecording = false;
            //关闭背景音
            if (bgmPlayerUtil != null) bgmPlayerUtil.pause();
            // The host is notified before the player and views are reset.
            if (dubListener != null) dubListener.onStopRecord(userToStop);
            dub.seekTo(0);
            iv_start_record.setImageResource(R.mipmap.icon_dynamic_record_voice_pink);

            // A user stop clears the countdown display and keeps preview disabled. A natural
            // finish shows the finished text, enables preview and shows a toast.
            if (userToStop) {
                cdv_dub.reset();
                setPreViewBtnState(false);
            } else {
                //配音完毕
                cdv_dub.downFinish();
                //提示配音完成
                setPreViewBtnState(true);
                ToastUtil.showToast("配音完成!");
            }

            //恢复视频原声
            dub.setVolume(1);
            // Meters drop to zero because onRecording no longer updates them.
            vpv_left.setVolume(0);
            vpv_right.setVolume(0);
            tv_talk_time.setText("点击开始配音");

            if (subtitle_view != null) {
                subtitle_view.reset();
            }
        });
    }

    /**
     * 设置预览按钮状态
     *
     * @param enable 能否点击
     */
    private void setPreViewBtnState(boolean enable) {
        // Enabled state, background and text colour always change together, so the button never
        // looks clickable while it is disabled.
        if (enable) {
            tv_to_preview.setEnabled(true);
            tv_to_preview.setBackgroundResource(R.drawable.bg_radius10_mainblue_line);
            tv_to_preview.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
        } else {
            tv_to_preview.setEnabled(false);
            tv_to_preview.setBackgroundResource(R.drawable.bg_radius10_gray_d1d2d8_line);
            tv_to_preview.setTextColor(GeneralUtils.getColors(R.color.gray_d1d2d8));
        }
    }

    public void setDataList(List<Map> mapList) {
        // A null or empty list is ignored, and the subtitle view keeps whatever data it already
        // had.
        if (mapList != null && !mapList.isEmpty()) {
            if (subtitle_view != null) subtitle_view.setDataList(mapList);
        }
    }

    public void setDataList2(List<DubEntity> dubEntityList) {
        if (dubEntityList != null && !dubEntityList.isEmpty()) {
            if (subtitle_view != null) subtitle_view.setDataList2(dubEntityList);
        }
    }

    /**
     * Called from onRecording with the video position, so subtitles follow playback time.
     */
    public void updateTime(long timeInMilliseconds) {
        if (subtitle_view == null) return;
        subtitle_view.updateTime(timeInMilliseconds);
    }

    public boolean isPlayBgSound() {
        if (cb_bg_sound == null) return false;
        return cb_bg_sound.isChecked();
    }

    public boolean isPlayVideoSound() {
        if (cb_video_sound == null) return false;
        return cb_video_sound.isChecked();
    }

    /**
     * Acts only during a take and only when a recorder is set. It clears isRecording at once, but
     * it does not post recordStop the way a user click does.
     */
    public void stopRecord(){
        if (isRecording){
            if (audioManager != null) {
                audioManager.stopRecord(true);
                isRecording = false;
            }
        }
    }

    public void showFirstTips() {
        // The dialog keeps appearing on each call until its button is tapped, which stores the
        // flag that suppresses it.
        if (!SettingUtil.isCoherentDubTips()) {
            GeneralUtils.showSingleDialog(getContext(), "温馨提示", "连贯配模式下，连接耳机可以边配音边播放视频原音!",
                    "我知道了", false, (dialog, which) -> {
                        dialog.dismiss();
                        SettingUtil.isCoherentDubTips(true);
                    });
        }
    }


    /**
     * onPrepareRecord fires when the countdown starts, onStartRecord fires when it ends,
     * onStopRecord fires from recordStop, and toPreViewDub fires on a preview click.
     */
    public interface OnCoherentDubListener {
        void onPrepareRecord();

        void onStartRecord();

        void onStopRecord(boolean userToStop);

        void toPreViewDub();
    }

    public void setDubListener(OnCoherentDubListener dubListener) {
        this.dubListener = dubListener;
    }

    /**
     * Stops and releases the recorder and stops the music, then drops queued posts so that no
     * pending recordStart or recordStop touches the players afterwards.
     */
    public void onDestroy() {
        if (audioManager != null) {
            //取消录音
            audioManager.stopRecord(true);
            audioManager.release();
        }

        if (bgmPlayerUtil != null) bgmPlayerUtil.stop();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
