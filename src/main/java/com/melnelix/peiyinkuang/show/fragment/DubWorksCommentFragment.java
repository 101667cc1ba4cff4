/*
 * Lets a reviewer score a dubbing work and post either a recorded voice comment or a text comment
 * of up to 50 characters, next to a preview of the dubbed video. The work's details arrive as a
 * JSON string in the fragment arguments and are parsed once when the view is first built. A voice
 * comment is recorded while the record button is held down, saved to an mp3 file, uploaded, and
 * then its returned URL is posted together with the score. The shared fields recording,
 * voiceFilePath and inputMode decide what the touch handler, the submit flow and the delete button
 * do. Each server reply comes back through the handler, which closes the loading dialog before
 * acting on it.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.show.model.VideoDetailInfo;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MeidaRecorderUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.customView.VolumeProgressView;
import com.melnelix.peiyinkuang.view.dialog.CommentShowDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.DubCommentScoreSelectPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Also registered as the voice player's start and finish listener, which drives the playing
 * animation on the voice bubble.
 */
public class DubWorksCommentFragment extends BaseFragment implements View.OnClickListener, MusicPlayerUtil.OnPlayFinish,MusicPlayerUtil.OnPlayStart {

    private View rootView;
    private VideoDetailInfo videoDetail;
    private NiceVideoPlayer videoPlayer;
    private TextView dubScoreText, videoNameText, invitationTimeText, acceptTimeText, titleText, voiceTimeText, recorderTimeText;
    private FrameLayout videoCoverLayout, voiceLayout, tipsLayout;
    private CircleImageView userPicView;
    private ImageView videoCoverView, playVideoView, voicePlayView, removeVoiceView, recordVoiceView;
    private RelativeLayout voiceContainer;
    private TextView tipsText, changeModeText, saveText;
    private VolumeProgressView leftVolumeView, rightVolumeView;
    private LinearLayout volumeLayout, voiceReviewLayout;
    private EditText reviewEdit;
    /**
     * dataJson and logId come from the arguments; fillData may replace logId with the value inside
     * the JSON. score and commentText are filled by the score popup and the text box, and score
     * stays null until a score is picked.
     */
    private String dataJson, score, commentText, logId;
    /**
     * Bound to the looper of the thread that creates the fragment, so results posted by HttpUtil
     * are handled there. What 1 carries the response body and what 0 a network failure; both close
     * the loading dialog first. The record timer and the keyboard delay reuse this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    toggleLoadingDialog(false, "");
                    break;
                case 1:
                    toggleLoadingDialog(false, "");
                    handleCommentResult(msg.obj.toString());
                    break;
            }
        }
    };
    private LoadingMoreDialog2 loadingDialog;
    /**
     * 0 means voice comment and 1 means text comment; it selects both the visible input and the
     * fields submitComment sends.
     */
    private int inputMode = 0;
    private MusicPlayerUtil musicPlayer;
    private MeidaRecorderUtil recorder;
    private String voiceFilePath;
    /**
     * True only between startRecord and stopRecord; the touch handler, the timer runnable and
     * stopRecord all check it, so a second stop does nothing to the recorder.
     */
    private boolean recording;
    /**
     * Start timestamp in ms; used both as the file name of the recording and as the base for the
     * live and final durations.
     */
    private long recordStartTime;
    /**
     * Created lazily by the first timer tick and then reused for every later tick.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Final length in ms, kept after stopping because submitComment sends it as "length" with a
     * voice comment.
     */
    private long recordDuration;//录制时长

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            logId = getArguments().getString("logId");
            dataJson = getArguments().getString("data");
        }
    }

    /**
     * The bundle keys "logId" and "data" must match the ones read in onCreate.
     */
    public static DubWorksCommentFragment newInstance(String logId,String data) {
        DubWorksCommentFragment fragment = new DubWorksCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("logId", logId);
        bundle.putString("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view re-creation, so inflating, binding listeners and parsing
        // the data happen only the first time and the old view is returned afterwards.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dub_works_comment, container, false);
            initViews();
            bindListeners();
            fillData();
        }
        return rootView;
    }

    private void initViews() {
        videoPlayer = rootView.findViewById(R.id.nice_video_player);
        dubScoreText = rootView.findViewById(R.id.tv_dub_score);
        videoNameText = rootView.findViewById(R.id.tv_video_name);
        videoCoverLayout = rootView.findViewById(R.id.fl_video_cover);
        invitationTimeText = rootView.findViewById(R.id.tv_invitation_time);
        acceptTimeText = rootView.findViewById(R.id.tv_accept_time);
        titleText = rootView.findViewById(R.id.tv_title);
        userPicView = rootView.findViewById(R.id.iv_user_pic);
        videoCoverView = rootView.findViewById(R.id.iv_video_cover);
        playVideoView = rootView.findViewById(R.id.iv_play_video);

        voicePlayView = rootView.findViewById(R.id.iv_voice_play);
        voiceTimeText = rootView.findViewById(R.id.tv_voice_time);
        voiceLayout = rootView.findViewById(R.id.fl_voice);
        removeVoiceView = rootView.findViewById(R.id.iv_remove_voice);
        voiceContainer = rootView.findViewById(R.id.ll_voice);
        tipsText = rootView.findViewById(R.id.tv_tips);
        leftVolumeView = rootView.findViewById(R.id.vpv_left);
        recorderTimeText = rootView.findViewById(R.id.tv_recorder_time);
        rightVolumeView = rootView.findViewById(R.id.vpv_right);
        volumeLayout = rootView.findViewById(R.id.ll_volume);
        tipsLayout = rootView.findViewById(R.id.fl_tips);
        recordVoiceView = rootView.findViewById(R.id.iv_record_voice);

        voiceReviewLayout = rootView.findViewById(R.id.ll_voice_review);
        reviewEdit = rootView.findViewById(R.id.edt_review_desc);
        changeModeText = rootView.findViewById(R.id.tv_change_mode);
        saveText = rootView.findViewById(R.id.tv_save);
        View rv = rootView.findViewById(R.id.rl_video_p);
        // The two meters are mirrored so the volume bars grow outward from the centre.
        rightVolumeView.setOrientation(VolumeProgressView.RIGHT);
        leftVolumeView.setOrientation(VolumeProgressView.LEFT);

        // The voice bubble stays hidden until a recording of at least 500 ms exists.
        voiceContainer.setVisibility(View.GONE);
        // The video area keeps a 1.8:1 ratio of the screen width minus 38 dp; e.g. a 1080 px
        // screen at density 3 gives 1080 − 114 = 966, so the height is 966 / 1.8 = 536 px after
        // the cast.
        double width = ScreenUtils.getScreenWidth() - DensityUtil.dip2px(getContext(), 38);
        LayoutUtils.setLayoutHeight(rv, (int) (width / 1.8));
    }

    /**
     * 事件监听
     */
    private void bindListeners() {
        saveText.setOnClickListener(this);
        dubScoreText.setOnClickListener(this);
        removeVoiceView.setOnClickListener(this);
        changeModeText.setOnClickListener(this);
        reviewEdit.setOnClickListener(this);
        playVideoView.setOnClickListener(this);
        voiceLayout.setOnClickListener(this);
        // Recording is driven by raw touch events instead of a click, because the recording must
        // run while the finger is held and stop when it is lifted.
        recordVoiceView.setOnTouchListener((v, event) -> handleRecordTouch(v, event));
    }

    /**
     * Always returns true so the view consumes the gesture and keeps receiving MOVE, UP and CANCEL
     * for it.
     */
    private boolean handleRecordTouch(View v, MotionEvent event) {
        //当手指按下的时候
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtil.i("按下");
                // Stops a scrolling parent from taking the gesture, which would turn the finger
                // lift into a CANCEL during recording.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // The permission answer may come back after the finger has already been lifted;
                // recording is then false on UP, so nothing is stopped and the recording starts
                // only when the callback runs.
                PermissionUtils.permission("android.permission.RECORD_AUDIO")
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                startRecord();
                            }

                            @Override
                            public void onDenied() {
                                // On denial, the dialog's positive button opens the app settings
                                // so the permission can be granted there.
                                GeneralUtils.showToastDialog(getActivity(), "", GeneralUtils.getString(R.string.recording_without_permission), "取消", "去设置", (dialog, which) -> {
                                    PermissionUtils.jumpToSetting(getActivity());
                                });
                            }
                        }).request();

                break;
            case MotionEvent.ACTION_MOVE: {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            }
            // A cancelled gesture is handled like a lift: the parent may intercept again and a
            // running recording is stopped and kept or discarded by its length.
            case MotionEvent.ACTION_CANCEL:
                LogUtil.i("取消事件，移动到别的地方去了");
                v.getParent().requestDisallowInterceptTouchEvent(false);
                if (recording) {
                    stopRecord();
                }
                break;
            case MotionEvent.ACTION_UP:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                if (recording) {
                    stopRecord();
                }
                LogUtil.i("放开");
                break;
        }
        return true;
    }

    private void fillData() {
        // With no data nothing is filled, videoDetail stays null and the play button keeps its
        // layout visibility.
        if (TextUtils.isEmpty(dataJson)) return;
        String headPicture, userName, filePath, coverPath, auditionStatus, updateTimeName,
                videoName, title;
        long createTime, updateTime;
        ApiParams dataParams = new ApiParams(dataJson);
        // Fields are read only when the embedded status is the success status; each missing key
        // falls back to an empty string or 0.
        if (ApiParams.SUCCESS_STATUS.equals(dataParams.getStatus())) {
            headPicture = (String) dataParams.getValue("headPicture", "");
            coverPath = (String) dataParams.getValue("coverPath", "");
            videoName = (String) dataParams.getValue("videoName", "");
            userName = (String) dataParams.getValue("userName", "");
            auditionStatus = (String) dataParams.getValue("commentStatus", "");
            filePath = (String) dataParams.getValue("filePath", "");
            title = (String) dataParams.getValue("title", "");
            // Replaces the logId passed in the arguments, and this value is the one submitComment
            // sends.
            logId = (String)dataParams.getValue("logId","");
            createTime = (long) dataParams.getValue("createTime", 0L);
            updateTime = (long) dataParams.getValue("updateTime", 0L);
            GlobalUtil.imageLoadRoundPic(userPicView, "https://media.app.example" + headPicture);
            GlobalUtil.imageLoad(videoCoverView, "https://media.app.example" + coverPath);
            videoNameText.setText(videoName);
            titleText.setText(title);
            // A time of 0 means no value, so the row is hidden instead of showing the 1970 date.
            if (createTime != 0) {
                invitationTimeText.setText(String.format("邀请时间：%s", DateUtil.long2Str(createTime, "yyyy年MM月dd日HH:mm")));
                invitationTimeText.setVisibility(View.VISIBLE);
            } else {
                invitationTimeText.setVisibility(View.GONE);
            }
            if (updateTime != 0) {
                updateTimeName = (String) dataParams.getValue("updateTimeName", "");
                // The label before the time comes from the data itself, so the same row can show
                // whichever kind of update the server names.
                acceptTimeText.setText(String.format("%s%s", updateTimeName, DateUtil.long2Str(updateTime, "yyyy年MM月dd日HH:mm")));
                acceptTimeText.setVisibility(View.VISIBLE);
            } else {
                acceptTimeText.setVisibility(View.GONE);
            }
            // The video path is kept in videoDetail because the play button builds the stream URL
            // from it later.
            if (videoDetail == null) {
                videoDetail = new VideoDetailInfo("", "", videoName, coverPath, "", filePath, "", "");
            } else {
                videoDetail.setVideoDetailInfo("", "", videoName, coverPath, "", filePath, "", "");
            }
            playVideoView.setVisibility(View.VISIBLE);
        }
    }

    private void handleCommentResult(String result) {
        // The reply may arrive after the fragment has left its activity; it is ignored then
        // because finishing the activity and showing a popup both need it.
        if (getActivity() == null) return;
        ApiParams resultParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(resultParams.getStatus())) {
            ToastUtil.showToast("点评发表成功!");
            getActivity().finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(resultParams.getStatus())) {
            // A permission error is taken as an expired login, so the login popup is shown
            // anchored on a view of this screen.
            new LoginPopupWindow(getContext()).show(acceptTimeText);
        } else {
            ToastUtil.showLongToast(resultParams.getMessage());
        }
    }

    private void startRecord() {
        // The recorder is fetched once, and the output folder is created before the first
        // recording so the file can be written.
        if (recorder == null) {
            File file = new File(GlobalUtil.DYNAMIC_RECORD_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            recorder = MeidaRecorderUtil.getInstance();
        }
        // The video is paused so its sound is not recorded together with the voice.
        pauseVideo();
        showRecordState(false);
        volumeLayout.setVisibility(View.VISIBLE);
        tipsText.setVisibility(View.GONE);
        recorderTimeText.setText("00:00");
        recording = true;
        recordStartTime = GlobalUtil.getCurrentTime();
        // The file is named after the start timestamp, so each recording gets a new file instead
        // of overwriting the last one.
        String path = GlobalUtil.DYNAMIC_RECORD_PATH + recordStartTime + ".mp3";
        this.voiceFilePath = path;
        recorder.startRecord(path, "mp3");
        // Polls every 100 ms while recording: it moves both meters to the microphone level and
        // shows the elapsed time. Each tick schedules the next one, and the chain ends once
        // recording turns false.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recording) {
                    int volume = recorder.updateMicStatus();
                    leftVolumeView.setVolume(volume);
                    rightVolumeView.setVolume(volume);

                    if (timeFormat == null) {
                        timeFormat = new SimpleDateFormat("mm:ss", Locale.CHINESE);
                        timeFormat.setTimeZone(TimeZone.getTimeZone("ETC/GMT-8"));
                    }
                    long duration = GlobalUtil.getCurrentTime() - recordStartTime;
                    // The elapsed ms are formatted as a time of day; only minutes and seconds are
                    // shown, so 65000 ms reads "01:05".
                    recorderTimeText.setText(timeFormat.format(duration));
                    // Recording is capped at 30 seconds: the tick that sees 30000 ms or more stops
                    // it instead of scheduling another tick.
                    if (duration >= 30000) {
                        stopRecord();
                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
            }
        }, 100);
    }

    /**
     * 停止录制；
     */
    public void stopRecord() {
        // Safe to call when nothing is recording; then only the meters and hint text at the bottom
        // are reset.
        if (recorder != null && recording) {
            recorder.stopRecord();
        }
        if (recording) {
            recording = false;
            recordDuration = GlobalUtil.getCurrentTime() - recordStartTime;
            // Recordings under 500 ms are discarded, e.g. a 400 ms tap deletes its file and clears
            // voiceFilePath, so submitting asks for a voice comment again.
            if (recordDuration < 500) {
                LogUtil.e("录制短");
                // 录制时间过短，删除
                File file = new File(voiceFilePath);
                if (file.exists()) {
                    file.delete();
                    LogUtil.e("删除音频");
                }
                voiceFilePath = "";
                ToastUtil.showToast("录制时间过短，请重新录制!");
                recorderTimeText.setText("00:00");
                volumeLayout.setVisibility(View.GONE);
                tipsText.setVisibility(View.VISIBLE);
                leftVolumeView.setVolume(0);
                rightVolumeView.setVolume(0);
                // Returns early, so the hint text stays "00:00" rather than being set to the
                // long-press hint below.
                return;
            }
            // The voice bubble replaces the record button, so a new recording needs the existing
            // one removed first.
            showRecordState(true);
            // Shows whole seconds; e.g. 12340 ms is divided down to 12 and shown as 12″.
            int time = Math.round(recordDuration / 1000);
            voiceTimeText.setText(time + "″");
            ToastUtil.showToastCenter("\uD83D\uDE0B 语音录制完毕~");
        }
        volumeLayout.setVisibility(View.GONE);
        tipsText.setVisibility(View.VISIBLE);
        recorderTimeText.setText("长按录制语音");
        leftVolumeView.setVolume(0);
        rightVolumeView.setVolume(0);
    }

    /**
     * true shows the recorded voice bubble and hides the tips and record button; false returns to
     * the empty recording state.
     */
    private void showRecordState(boolean isRecorded) {
        if (isRecorded) {
            voiceContainer.setVisibility(View.VISIBLE);
            tipsLayout.setVisibility(View.GONE);
            recordVoiceView.setVisibility(View.GONE);
        } else {
            voiceContainer.setVisibility(View.GONE);
            tipsLayout.setVisibility(View.VISIBLE);
            recordVoiceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 语音和文字点评切换
     */
    private void toggleInputMode() {
        // Flips between 0 and 1; inputMode starts at 0, so the first press switches to the text
        // box.
        inputMode = inputMode == 0 ? 1 : 0;
        if (inputMode == 0) {
            // 语音模式
            voiceReviewLayout.setVisibility(View.VISIBLE);
            reviewEdit.setVisibility(View.GONE);
            changeModeText.setText("切换为文字点评");
        } else {
            voiceReviewLayout.setVisibility(View.GONE);
            reviewEdit.setVisibility(View.VISIBLE);
            changeModeText.setText("切换为语音点评");
        }
    }

    /**
     * 提交点评
     */
    public void showSubmitConfirm() {
        GeneralUtils.showToastDialog(getContext(), "", "确定提交当前点评?", "再编辑一下", "确定", (dialog, which) -> {
            dialog.dismiss();
            // Only the current mode is checked and sent, so a recording made before switching to
            // text mode is not submitted.
            if (inputMode == 0) {
                if (TextUtils.isEmpty(voiceFilePath)) {
                    ToastUtil.showToast("语音点评不能空!");
                    return;

                }
                // The loading dialog for the voice path is opened inside uploadAndSubmitVoice,
                // since the upload comes first.
                uploadAndSubmitVoice();
            } else {
                commentText = reviewEdit.getText().toString().trim();
                if (TextUtils.isEmpty(commentText)) {
                    ToastUtil.showToast("请输入点评（50字以内）");
                    return;
                }
                toggleLoadingDialog(true, "  正在发表点评，请稍等...  ");
                submitComment("");
            }
        });
    }

    /**
     * voiceUrl is used only in voice mode; text mode passes an empty string and sends commentText
     * instead.
     */
    private void submitComment(String voiceUrl) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("logId", logId);
            params.put("score", score);
            if(inputMode == 0){
                params.put("commentVoice",voiceUrl);
                params.put("length",recordDuration);
            }else{
                params.put("commentText",commentText);
            }

            // The reply is delivered to handler as message 1 and ends in handleCommentResult,
            // which also closes the loading dialog.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/vshowRim/invitedCommentDub", handler, 1, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
            // set not loading
            toggleLoadingDialog(false, "");
        }
    }

    /**
     * The loading dialog stays open from the upload until the comment reply arrives, since
     * submitComment does not open it again.
     */
    private void uploadAndSubmitVoice(){
        toggleLoadingDialog(true, "  正在发表点评，请稍等...  ");
        HttpUtil.sendFileByOneToQCloud(new File(voiceFilePath), new UploadCallback() {
            @Override
            public void onSuccess(String filePath, String accessPath) {
                // accessPath is the uploaded file's address, which is what the comment request
                // stores as commentVoice.
                submitComment(accessPath);
            }

            @Override
            public void onFail() {
                // An upload failure only closes the dialog; the local recording is kept so the
                // user can submit again.
                toggleLoadingDialog(false,"");
            }

            @Override
            public void onProgress(int progress, long alreadyUpload, long total) {

            }

            @Override
            public void onSuccess(List<UploadFileInfo> imageList) {

            }

        });
    }

    /**
     * 文字点评
     */
    public void showTextCommentDialog() {
        // Text is typed in this dialog rather than in reviewEdit directly, and its result is
        // copied back into reviewEdit on confirm.
        CommentShowDialog.Builder builder = new CommentShowDialog.Builder(getContext());
        builder.setCanEmpty(true);
        builder.setBtnText("确定");
        builder.setReplay("点评","配音作品");
        builder.setReplyHintText("50字以内");
        builder.setOnClickListener((dialog, input) -> {
            dialog.dismiss();
            reviewEdit.setText(builder.getText());

        });
        CommentShowDialog dialog = builder.Create();
        EditText et = builder.getEt();
        // The 50-character limit is enforced here, in the dialog's input field.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        // Prefills the dialog with the current comment so the user edits it instead of starting
        // again.
        et.setText(reviewEdit.getText().toString().trim());
        if (dialog.getWindow() == null) return;
        dialog.show();
        // The keyboard is opened 200 ms later, after the dialog window is shown and can take
        // focus.
        handler.postDelayed(builder::openInputMethod, 200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dub_score:
                final DubCommentScoreSelectPopupWind scorePopupWind = new DubCommentScoreSelectPopupWind(getContext());
                // The popup returns the score as text; it is saved for the submit request and
                // shown with the points suffix.
                scorePopupWind.setClickListener(selectedScore -> {
                    score = selectedScore;
                    dubScoreText.setText(String.format("%s分", selectedScore));
                });
                scorePopupWind.show(v);
                break;
            case R.id.iv_play_video:
                // Asks other players in the app to stop before the preview starts.
                MyApplication.getInstance().sendStopPlayBroadcasts(getContext());
                String url = "https://media.app.example" + videoDetail.getVideoPath();
                playVideo(url, videoDetail.getVideoName());
                break;

            case R.id.fl_voice:
                // The shared player is fetched once and this fragment registers as its start and
                // finish listener.
                if (musicPlayer == null) {
                    musicPlayer = MusicPlayerUtil.getInstance();
                    musicPlayer.setOnPlayStartListener(this);
                    musicPlayer.setOnPlayFinishListener(this);
                }
                // A tap while playing stops playback and resets the bubble to its still icon;
                // playFinish may not run for a manual stop, so the reset is done here.
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stop();
                    ((AnimationDrawable) voicePlayView.getBackground()).stop();
                    voicePlayView.setImageResource(R.mipmap.icon_dynamic_voice);
                    break;
                }
                pauseVideo();
                // Playback is local, from the recorded file, not from an uploaded copy.
                musicPlayer.initMediaPlayer(voiceFilePath,0,false);
                break;

            case R.id.iv_remove_voice:
                GeneralUtils.showToastDialog(getContext(), "", "确定删除当前录制的语音?", "再考虑一下", "确定", (dialog, which) -> {
                    dialog.dismiss();
                    // After confirmation the file is deleted and voiceFilePath cleared, so voice
                    // mode counts as empty until a new recording.
                    File file = new File(voiceFilePath);
                    if (file.exists()) {
                        file.delete();
                        LogUtil.i("删除音频");
                    }
                    voiceFilePath = "";
                    showRecordState(false);
                    volumeLayout.setVisibility(View.GONE);
                    tipsText.setVisibility(View.VISIBLE);
                });

                break;
            case R.id.tv_change_mode:
                toggleInputMode();
                break;
            case R.id.edt_review_desc:
                showTextCommentDialog();
                break;

            case R.id.tv_save:
                showSubmitConfirm();
                break;
        }
    }


    /**
     * Stops voice playback first so the two sounds never overlap, then swaps the cover image for
     * the player.
     */
    private void playVideo(String url, String title) {
        if (videoPlayer != null) {
            if (musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.stop();
            }
            videoCoverLayout.setVisibility(View.GONE);
            videoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
            // The URL goes through the app's video cache proxy, so the stream can be cached and
            // replayed.
            String proxyUrl = MyApplication.getVideoCache(MyApplication.getAppContext()).getProxyUrl(url, true);
            videoPlayer.setUp(proxyUrl, null);
            // A new controller is made on each play and set before start, which the player needs
            // to show its controls.
            TxVideoPlayerController controller = new TxVideoPlayerController(getActivity());
            controller.setTitle(title);
            controller.setDubbingPreView();
            videoPlayer.setController(controller);
            videoPlayer.start();

        }
    }

    private void pauseVideo() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    public void playStart(int position) {
        // The image is cleared so the animated background shows through while the voice plays.
        voicePlayView.setImageDrawable(null);
        ((AnimationDrawable) voicePlayView.getBackground()).start();
    }

    @Override
    public void playFinish(int position) {
        ((AnimationDrawable) voicePlayView.getBackground()).stop();
        voicePlayView.setImageResource(R.mipmap.icon_dynamic_voice);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Only pauses, so the player keeps its position when the screen comes back.
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    private void toggleLoadingDialog(boolean open, String title) {
        // The dialog is created lazily with a default title and reused afterwards.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(getContext(), R.style.dialog);
            loadingDialog.setTitle("  处理中~  ");
        }
        if (open) {
            // An empty title keeps whatever title was last set, so closing calls can pass "".
            if (!TextUtils.isEmpty(title)) {
                loadingDialog.setTitle(title);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the loading dialog so it is not left open on a destroyed screen.
        toggleLoadingDialog(false, "");
        if (musicPlayer != null) {
            if (musicPlayer.isPlaying()) {
                musicPlayer.stop();
            }
            musicPlayer = null;
        }
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        // Removes every recording under the record folder and the temp files, so local voice files
        // do not outlive this screen.
        FileUtil.deleteDir(new File(GlobalUtil.DYNAMIC_RECORD_PATH));
        FileUtil.deleteFilesInDir(GlobalUtil.TEMP_PATH);
    }
}
