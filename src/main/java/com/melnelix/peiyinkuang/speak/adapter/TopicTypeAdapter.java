/*
 * Shows a topic's sentences as a list. Each row offers original-speed playback, which a shared
 * MusicPlayerUtil streams from the server, and slower playback, which AudioManager gives from a
 * decoded PCM copy on disk. Each row also has a menu for collecting the sentence and for recording
 * an imitation. A play click first posts a play log. The reply comes back through the handler and
 * decides whether playback starts and whether a trial dialog follows three seconds later. Player
 * callbacks are posted to the handler, update the row's TopicEntity flags and progress, then call
 * notifyItemChanged, so row state lives in the entities rather than in the views. The host must
 * call release() to stop the players, detach the listeners and drop queued messages.
 */
package com.melnelix.peiyinkuang.speak.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.bluesky.ffmpegapi.FFmpegApiUtil;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.log.LogFileWriter;
import com.melnelix.peiyinkuang.log.LogSingleton;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.pay.activity.CourseVipDetailActivity;
import com.melnelix.peiyinkuang.speak.model.TopicEntity;
import com.melnelix.peiyinkuang.utils.AudioManager;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LocalMusicPlayer;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MeidaRecorderUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.view.customView.RoundProgressView;
import com.melnelix.peiyinkuang.view.customView.VolumeProgressView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.io.File;
import java.util.List;

/**
 * Acts as the AudioManager listener for slow playback and as the MusicPlayerUtil start and finish
 * listener for original-speed playback. All of these callbacks carry the row position that was
 * handed to the player when it started.
 */
public class TopicTypeAdapter extends RcvBaseAdapter<TopicEntity> implements
        AudioManager.OnAudioManagerPlayFinishListener, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {

    /**
     * Replies to the posts sent with sendPostEncode come back here, and msg.arg1 is read as the
     * row position. Branch 1 handles a normal-speed play request, 3 a slow-speed one and 2 a
     * collect toggle. Messages arriving after release() are dropped, because handleMessage returns
     * early once destroyed is set.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // 若发送失败
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    String playStr = msg.obj.toString();
                    handlePlayResponse(playStr, msg.arg1);
                    break;
                case 2:
                    String collectStr = msg.obj.toString();
                    ApiParams collectParams = new ApiParams(collectStr);
                    if (ApiParams.SUCCESS_STATUS.equals(collectParams.getCode())) {
                        int collectPosition = msg.arg1;
                        // A positive collectId means the row is collected, so a success reply
                        // toggles it. Uncollecting sets it to 0, and collecting sets any positive
                        // marker, which is all that the moreButton check (collectId > 0) reads.
                        if (mData.get(collectPosition).getCollectId() > 0) {
                            mData.get(collectPosition).setCollectId(0);
                            ToastUtil.showToast("取消收藏成功");
                            // Only removals are reported to the host, together with the row
                            // position. A new collect just changes the entity.
                            if (collectListener != null) {
                                collectListener.onClick(collectPosition);
                            }
                        } else {
                            // 非零的收藏id表示已收藏
                            mData.get(collectPosition).setCollectId(100);
                            ToastUtil.showToast("收藏成功");
                        }
                    } else {
                        ToastUtil.showToast(collectParams.getMessage());
                    }
                    break;
                case 3:
                    String slowStr = msg.obj.toString();
                    handleSlowResponse(slowStr, msg.arg1);
                    break;
            }
        }

    };

    /**
     * The shared player singleton for original-speed audio. The constructor registers this adapter
     * as its start and finish listener, and release() clears both.
     */
    private MusicPlayerUtil musicPlayer;
    /**
     * Stays null until a recording is first played back from the record popup. The play buttons
     * and release() check it before stopping it.
     */
    private LocalMusicPlayer localPlayer;
    /**
     * Built on first need and kept, so later trial prompts re-show the same dialog instead of
     * stacking new ones.
     */
    private DoubleChoiceDialog vipDialog;

    /**
     * Set only by release(). The handler, the dialog method and the download callback test it so
     * that nothing touches the UI after teardown.
     */
    private boolean destroyed = false;

    /**
     * The singleton behind slow PCM playback. The slowButton click makes this adapter its play
     * listener just before the log request is sent.
     */
    private final AudioManager audioManager;
    /**
     * Receives the row position when an uncollect succeeds.
     */
    private OnIntClickListener collectListener;

    /**
     * The adapter takes the player singletons at construction, so one adapter per screen owns
     * their listeners until release().
     */
    public TopicTypeAdapter(Context context, List<TopicEntity> list) {
        super(context, list);
        musicPlayer = MusicPlayerUtil.getInstance();
        musicPlayer.setOnPlayFinishListener(this);
        musicPlayer.setOnPlayStartListener(this);
        audioManager = AudioManager.getInstance();
    }


    public void setCollectListener(OnIntClickListener collectListener) {
        this.collectListener = collectListener;
    }


    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_topic_type);
    }

    /**
     * Rebuilds the row entirely from its TopicEntity. Playback flags and progress are written
     * there by the callbacks, so a recycled holder shows whatever the entity currently says.
     */
    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final TopicEntity topic = mData.get(position);

        String contentChinese = topic.getStatementChinese();
        String statementContent = topic.getStatementContent();
        final String topicId = topic.getTopicId();
        final String statementId = topic.getStatementId();
        long progress = topic.getProgress();
        long max = topic.getMax();
        long max_slow = topic.getMaxSlow();
        long progress_slow = topic.getProgressSlow();

        // A row being played swaps its button for a progress ring. Clicking the ring stops
        // playback, and clicking the button starts it.
        boolean normalPlaying = topic.isPlaying();
        boolean slowPlaying = topic.isPlayingSlow();

        //原速播放的隐藏显示
        if (normalPlaying) {
            viewHolder.playProgress.setVisibility(View.VISIBLE);
            viewHolder.playButton.setVisibility(View.GONE);
        } else {
            viewHolder.playButton.setVisibility(View.VISIBLE);
            viewHolder.playProgress.setVisibility(View.GONE);
        }

        //慢速播放显示隐藏
        if (slowPlaying) {
            viewHolder.slowProgress.setVisibility(View.VISIBLE);
            viewHolder.slowButton.setVisibility(View.GONE);
        } else {
            viewHolder.slowButton.setVisibility(View.VISIBLE);
            viewHolder.slowProgress.setVisibility(View.GONE);
        }

        // Progress values are stored as long but the ring takes int. A max of 0, which
        // stopSlowPlayback sets, leaves an empty ring.
        viewHolder.playProgress.setMax((int) max);
        viewHolder.playProgress.setProgress((int) progress);

        viewHolder.slowProgress.setMax((int) max_slow);
        viewHolder.slowProgress.setProgress((int) progress_slow);

        viewHolder.englishText.setText(statementContent);
        // Numbering is 1-based. For example, position 0 shows "1." before the Chinese text.
        viewHolder.chineseText.setText(position + 1 + "." + contentChinese);

        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks the rest of the app to stop its own players, and then stops a recording
                // playback, before the busy check below.
                MyApplication.getInstance().sendStopPlayBroadcasts(getContext());

                if (localPlayer != null && localPlayer.isPlay()) {
                    localPlayer.stopMusicPlayer();
                }

                // Playback starts only when neither player is busy. Even then it waits for the log
                // reply, which comes back as message what=1 carrying this position.
                if (!audioManager.isPlay() && !musicPlayer.isPlaying()) {
                    uploadPlayLog(statementId, position, 1);
                } else {
                    ToastUtil.showToast("客官别急，听完一个再一个~");
                }
            }
        });

        viewHolder.playProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopNormalPlayback(position);
            }
        });

        viewHolder.slowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is set here and not in the constructor, so slow-playback callbacks
                // reach this adapter only after a slow click.
                audioManager.setOnAudioManagerPlayListener(TopicTypeAdapter.this);

                if (localPlayer != null && localPlayer.isPlay()) {
                    localPlayer.stopMusicPlayer();
                }
                if (!audioManager.isPlay() && !musicPlayer.isPlaying()) {
                    uploadPlayLog(statementId, position, 3);
                } else {
                    ToastUtil.showToast("客官别急，听完一个再一个~");
                }
            }
        });

        viewHolder.slowProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the slow ring stops the PCM playback and resets the row through the
                // same path the finish callback uses.
                stopSlowPlayback(position);
            }
        });

        // The collected state is read when the menu opens, so a toggle made earlier through the
        // handler is reflected here.
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int collectId = topic.getCollectId();
                showMorePopup(v, collectId > 0, position, statementId);

            }
        });
    }


    /**
     * Starts recording into USER_RECORD_PATH/topicId/statementId_record.mp3. It then polls the
     * recorder every 100 ms to drive both volume meters and to advance a seconds counter that is
     * shown in talkTimeView.
     */
    private void startRecording(final TextView talkTime, String topicId,
                                String statementId, final TopicEntity topic) {

        // mkdirs creates any missing parent folders, so the recorder can open its output file in
        // the per-topic folder.
        File topicDir = new File(GlobalUtil.USER_RECORD_PATH + topicId);
        if (!topicDir.exists()) {
            topicDir.mkdirs();
        }

        File file = new File(GlobalUtil.USER_RECORD_PATH + topicId + "/" + statementId + "_record.mp3");
        String absolutePath = file.getAbsolutePath();
        recorder = MeidaRecorderUtil.getInstance();
        recorder.startRecord(absolutePath, "mp3");
        // The counter and tick clock are reset for every press, so each hold of the button
        // restarts the timer at 00:00.
        recordStopped = false;
        recordSeconds = 0;
        talkTime.setText("00:00");
        lastTickTime = System.currentTimeMillis();
        // The row is flagged as recorded as soon as recording starts. The popup uses this flag to
        // show the play and delete buttons the next time it opens.
        topic.setHasRecord(true);

        // The loop keeps going only while recordStopped is false. stopRecording and the popup's
        // dismiss listener set it to true, and the next tick then does nothing and does not
        // reschedule.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!recordStopped) {
                    int volumeStaut = recorder.updateMicStatus();
                    LogUtil.i("volumeStaut:" + volumeStaut);
                    if (leftVolumeView != null) {
                        rightVolumeView.setVolume(volumeStaut);
                        leftVolumeView.setVolume(volumeStaut);
                    }

                    // The next poll is queued before the seconds check, so the 100 ms volume
                    // sampling keeps running whether or not a second has passed.
                    handler.postDelayed(this, 100);

                    // The clock is checked rather than counting polls. With 100 ms ticks that
                    // drift, for example 1003 ms after the last tick, the counter still advances
                    // by exactly one. Sixty-five seconds pass 65000 ms with the mm:ss pattern.
                    if (System.currentTimeMillis() - lastTickTime >= 1000) {
                        lastTickTime = System.currentTimeMillis();
                        recordSeconds++;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (talkTimeView != null) {
                                    talkTimeView.setText(DateUtil.longToString(recordSeconds * 1000, "mm:ss"));
                                }
                            }
                        });
                    }
                }
            }
        }, 100);
    }

    /**
     * Ends recording from the touch listener's UP or CANCEL. The view arguments are the popup's
     * views that the caller passes in, and they shadow the same-named fields.
     */
    private void stopRecording(TopicEntity topic, TextView talkTime, ImageView playRecord,
                               ImageView deleteRecord, LinearLayout buttonLayout, VolumeProgressView leftVolumeView, VolumeProgressView rightVolumeView) {
        recorder.stopRecord();
        recordStopped = true;
        topic.setHasRecord(true);
        talkTime.setText("按住说话");
        // Reveals the play and delete buttons with a slide only when both are still invisible.
        // After the first recording they stay visible, and later stops skip the animation.
        animateButtons(playRecord, deleteRecord, buttonLayout);
        rightVolumeView.setVolume(0);
        leftVolumeView.setVolume(0);
    }


    /**
     * Slow playback plays the decoded PCM file when it exists. The download-and-decode path runs
     * whenever the PCM copy is not on disk.
     */
    private void handleSlowResponse(String result, int position) {
        // A reply code other than "0000" gives a network-error toast. When a slow playback is
        // already running, the request is refused with a toast instead.
        ApiParams params = new ApiParams(result);
        String isCode = params.getCode();
        if ("0000".equals(isCode)) {
            if (!audioManager.isPlay()) {
                String isPlay = params.get("isPlay").toString();

                File fileDecoded = new File(GlobalUtil.USER_RECORD_PATH +
                        mData.get(position).getTopicId() +
                        "/" + mData.get(position).getStatementId() + "_slow.pcm");

                File fileEncoded = new File(GlobalUtil.USER_RECORD_PATH +
                        mData.get(position).getTopicId() +
                        "/" + mData.get(position).getStatementId() + "_slow.mp3");

                // playPCM takes the path, the row position and 0.8. The row position comes back
                // through onPlayStart, onPlaying and onPlayFinish.
                if (fileDecoded.exists() || fileEncoded.exists()) {
                    if (fileDecoded.exists())
                        audioManager.playPCM(GlobalUtil.USER_RECORD_PATH +
                                mData.get(position).getTopicId() +
                                "/" + mData.get(position).getStatementId() + "_slow.pcm", position, 0.8);
                    else
                        downloadAndDecodeSlow(position);
                } else {
                    downloadAndDecodeSlow(position);
                }
                // Only users whose identity is "normal" and whose reply has isPlay "0" get the
                // trial prompt. It is delayed 3 seconds, so a short part of the audio is still
                // heard.
                if ("normal".equals(SettingUtil.getUserInfo(getContext()).getIdentity())) {
                    if ("0".equals(isPlay)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTrialExpiredDialog();
                            }
                        }, 3000);
                    }
                }
            } else {
                ToastUtil.showToast("客官别急，听完一个再一个~");
            }
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    /**
     * Called by MusicPlayerUtil when original-speed audio ends. Resetting the entity also ends the
     * progress loop started in handlePlayResponse.
     */
    @Override
    public void playFinish(final int position) {
        stopNormalPlayback(position);
    }

    /**
     * Posted to the main thread because the player may call back from elsewhere. The isEmpty check
     * skips the update when the list was cleared in the meantime.
     */
    @Override
    public void playStart(final int position) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (mData.isEmpty()) {
                    return;
                }

                TopicEntity topic = mData.get(position);
                topic.setPlaying(true);
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Slow-playback end, and also the decode-failure path. Both reach stopSlowPlayback on the
     * handler's thread, and nothing is posted once release() has cleared the handler.
     */
    @Override
    public void onPlayFinish(final int position) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (mData.isEmpty()) {
                        return;
                    }

                    stopSlowPlayback(position);
                }
            });
        }
    }

    /**
     * Stops the PCM player and clears the row's slow flag. The max is set back to 0 so the next
     * bind shows an empty ring.
     */
    private void stopSlowPlayback(int position) {
        if (mData.isEmpty()) {
            return;
        }
        audioManager.stopPlay();
        TopicEntity topic = mData.get(position);
        topic.setPlayingSlow(false);
        topic.setMaxSlow(0);
        notifyItemChanged(position);
    }

    /**
     * Progress from AudioManager is stored on the entity and the row is rebound. Position and max
     * are passed as given, so rows other than the one playing are unaffected.
     */
    @Override
    public void onPlaying(final int position, final long current, final long max) {
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (mData.isEmpty()) {
                        return;
                    }

                    TopicEntity topic = mData.get(position);
                    topic.setMaxSlow((int) max);
                    topic.setProgressSlow((int) current);
                    notifyItemChanged(position);
                }
            });
    }

    /**
     * Confirms the slow flag on the entity. downloadAndDecodeSlow has already set it before the
     * download began.
     */
    @Override
    public void onPlayStart(final int position) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (mData.isEmpty()) {
                        return;
                    }

                    TopicEntity topic = mData.get(position);
                    topic.setPlayingSlow(true);
                    notifyItemChanged(position);

                }
            });
        }
    }

    /**
     * Posts the play log with playType "0". The handler later gets the reply as message what (1
     * for normal, 3 for slow) with the row position, or what 0 if the send failed.
     */
    private void uploadPlayLog(String statementId, int position, int what) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("statementId", statementId);
            params.put("playType", "0");
            HttpUtil.sendPostEncode(params.build(), "https://api.voiceapp.example/api/app/v1/speak/updatePlayLog",
                    handler, what, position, -1);
        } catch (Exception e) {
            // A failure while building or sending the request is only printed. The row then stays
            // unchanged and no playback starts.
            e.printStackTrace();
        }
    }

    /**
     * 处理播放接口响应
     *
     * @param result 播放接口响应
     */
    public synchronized void handlePlayResponse(String result, int position) {

        // The method is synchronized, so two replies can't both pass the isPlaying check at once.
        // A code other than "0000" leaves the row unchanged and shows nothing.
        ApiParams params = new ApiParams(result);
        String isCode = params.getCode();
        if ("0000".equals(isCode)) {
            if (!musicPlayer.isPlaying()) {
                String isPlay = params.get("isPlay").toString();

                TopicEntity topic = mData.get(position);
                String filePath = topic.getFilePath();
                // The entity is marked playing before the player starts. The progress loop below
                // depends on this flag and stops as soon as it turns false.
                topic.setPlaying(true);
                notifyItemChanged(position);
                musicPlayer.initMediaPlayer("https://media.voiceapp.example" + filePath, position, false);
                // Polls the player every 300 ms while the row is flagged as playing.
                startProgressUpdates(position);

                if ("normal".equals(SettingUtil.getUserInfo(getContext().getApplicationContext()).getIdentity())) {
                    if ("0".equals(isPlay)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTrialExpiredDialog();
                            }
                        }, 3000);
                    }
                }
            } else {
                ToastUtil.showToast("客官别急，听完一个再一个~");
            }
        }
    }

    /**
     * Shows a prompt that can't be cancelled and has two choices: open the course detail screen,
     * or go back to the index screen. It returns early after release() so no dialog opens on a
     * finished context.
     */
    public void showTrialExpiredDialog() {

        if (destroyed) {
            return;
        }

        if (vipDialog == null) {
            //提示用户预览学实际已到
            DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(getContext());
            builder.setTitle("提示");
            builder.setMessage("预览试学时间已到，购买任学套餐才能任学所有！（电脑+APP）");
            builder.setIsCancelable(false);

            builder.setPositiveButton("查看详情！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CourseVipDetailActivity.startDefault(getContext());
                }
            });

            builder.setNegativeButton("返回首页", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getContext().startActivity(IndexActivity.createIntent(getContext(), "", false));
                }
            });

            vipDialog = builder.create();
            vipDialog.show();

        } else if (!vipDialog.isShowing()) {
            vipDialog.show();
        }
    }


    /**
     * Stops the shared player and resets the row's progress and flag. The playFinish callback, the
     * ring click and the record-play toggle all call it.
     */
    private void stopNormalPlayback(int position) {
        musicPlayer.stop();
        TopicEntity topic = mData.get(position);
        topic.setProgress(0);
        topic.setPlaying(false);
        notifyItemChanged(position);
    }

    /**
     * The runnable re-posts itself every 300 ms and copies the player position and duration into
     * the entity. The first time isPlaying is false it returns without rescheduling, which ends
     * the loop.
     */
    private void startProgressUpdates(final int position) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (musicPlayer != null) {
                        TopicEntity topic = mData.get(position);
                        if (topic.isPlaying()) {
                            topic.setProgress(musicPlayer.getCurrentPosition());
                            topic.setMax(musicPlayer.getMax());
                            notifyItemChanged(position);
                            handler.postDelayed(this, 300);
                        }
                    }
                }
            });
        }
    }

    /**
     * Slides the delete button in from the right and the play button in from the left, both ending
     * at their laid-out positions.
     */
    private void animateButtons(ImageView playRecordView, ImageView deleteRecordView, LinearLayout buttonLayout) {
        if (playRecordView.getVisibility() == View.INVISIBLE && deleteRecordView.getVisibility() == View.INVISIBLE) {
            playRecordView.setVisibility(View.VISIBLE);
            deleteRecordView.setVisibility(View.VISIBLE);

            int width = buttonLayout.getWidth();
            int deleteWidth = deleteRecordView.getWidth();
            // The offset is half the row width minus half the button width. For a 600 px layout
            // and an 80 px button, that is 300 - 40 = 260, so delete starts at +260 and play at
            // -260.
            int distanceX = (width / 2 - deleteWidth / 2);

            TranslateAnimation deleteAnimation = new TranslateAnimation(distanceX, 0, 0, 0);
            deleteAnimation.setDuration(500);
            deleteRecordView.startAnimation(deleteAnimation);

            TranslateAnimation playAnimation = new TranslateAnimation(-distanceX, 0, 0, 0);
            playAnimation.setDuration(500);
            playRecordView.startAnimation(playAnimation);

        }
    }

    /**
     * Opens a two-item menu beside the more button. The first item opens the record popup after
     * the audio permission is granted. The second posts a collect toggle whose reply the handler
     * reads as message what 2.
     */
    private void showMorePopup(final View view, final boolean collected, final int position, final String statementId) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 引入窗口配置文件
        View moreView = inflater.inflate(R.layout.popupwindow_more_2_item, null);
        // 创建PopupWindow对象
        final PopupWindow morePop = new PopupWindow(moreView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        morePop.setTouchable(true);
        // 设置背景,这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        morePop.setBackgroundDrawable(getContext().getResources().getDrawable(
                R.mipmap.img_transparent));

        LinearLayout ll1 = (LinearLayout) moreView.findViewById(R.id.ll1);
        ImageView iv1 = (ImageView) moreView.findViewById(R.id.iv1);
        iv1.setImageResource(R.mipmap.icon_speak_talk);
        TextView tv1 = (TextView) moreView.findViewById(R.id.tv1);
        tv1.setText("我要模仿");

        final LinearLayout ll2 = (LinearLayout) moreView.findViewById(R.id.ll2);
        ImageView iv2 = (ImageView) moreView.findViewById(R.id.iv2);
        iv2.setImageResource(R.drawable.selector_icon_list_img_speak_collect);
        TextView tv2 = (TextView) moreView.findViewById(R.id.tv2);
        // The selected state switches both the selector icon and the label to their collected
        // look.
        if (collected) {
            iv2.setSelected(true);
            tv2.setText("已收藏");
            tv2.setSelected(true);
        } else {
            iv2.setSelected(false);
            tv2.setSelected(false);
            tv2.setText("收藏");
        }


        ll1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the helper returns true, the record popup opens at once. Otherwise it can
                // still open later through onGranted, while a denial shows the permission dialog.
                if (GeneralUtils.applyRecordAudioPower(getContext(),
                        getContext().getResources().getString(R.string.apply_record_permission_desc), new PermissionUtils.SimpleCallback() {

                            @Override
                            public void onGranted() {
                                dismissThenShowRecord(view, position, morePop);
                            }

                            @Override
                            public void onDenied() {
                                GeneralUtils.showPermissionDialog(getContext(),
                                        getContext().getResources().getString(R.string.apply_record_permission_desc));

                            }
                        }))
                    dismissThenShowRecord(view, position, morePop);
            }
        });

        ll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is dismissed before the request is sent, so the dismiss listener
                // restores the background alpha even if the request throws.
                morePop.dismiss();
                try {
                    ApiParams params = new ApiParams();
                    params.put("statementId", statementId);
                    params.put("token", SettingUtil.getUserToken());
                    params.put("currentTime", GlobalUtil.getCurrentTime());
                    HttpUtil.sendPostEncode(params.build(), "https://api.voiceapp.example/api/app/v1/speak/statementCollect",
                            handler, 2, position, -1);
                    ToastUtil.showToast("操作请求中...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Dims the screen while the menu is open. The dismiss listener restores full opacity
        // whichever way the menu closes.
        PopUpWindowUtil.setBackgroundAlpha(getContext(), 0.5f);// 设置屏幕透明度
        morePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(getContext(), 1.0f);// 恢复屏幕透明度
            }
        });
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int y = location[1];

        int screenHeight = ScreenUtils.getScreenHeight();
        // If less than 135 dp of screen is left below the anchor's top, the menu is pinned to the
        // bottom-right of the screen so it isn't cut off. Otherwise it drops down from the anchor.
        // Either way it shifts left by twice the anchor width, for example -96 px for a 48 px
        // button.
        if (screenHeight - y < DensityUtil.dip2px(getContext(), 135)) {
            morePop.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, view.getWidth() * (-2), 0);
        } else {
            morePop.showAsDropDown(view, view.getWidth() * (-2), 0);
        }

    }

    /**
     * The menu closes before the record popup opens, so the two don't overlap.
     */
    private void dismissThenShowRecord(View view, final int position, PopupWindow morePop) {
        morePop.dismiss();
        showRecordPopup(view, position);
    }

    /**
     * Recording state shared by startRecording, stopRecording and the record popup's dismiss
     * listener. recordStopped is what ends the polling loop.
     */
    private MeidaRecorderUtil recorder;
    private boolean recordStopped;

    /**
     * The views of the most recently opened record popup. Each showRecordPopup call replaces them,
     * and the recording loop writes the meters and timer through these fields.
     */
    private VolumeProgressView leftVolumeView;
    private TextView talkTimeView;
    private VolumeProgressView rightVolumeView;
    private ImageView playRecordView;
    private ImageView recordView;
    private ImageView deleteRecordView;
    private long lastTickTime;
    private int recordSeconds = 0;
    private LinearLayout buttonLayout;

    /**
     * Builds the bottom record popup for one row. Holding the mic button records, the play button
     * toggles playback of the recording, and the delete button removes the file. The popup's
     * height is half the screen width.
     */
    private void showRecordPopup(View imageView, final int position) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 引入窗口配置文件
        View popupView = inflater.inflate(R.layout.popupwind_topic_voice, null);

        leftVolumeView = (VolumeProgressView) popupView.findViewById(R.id.vpv_left);
        talkTimeView = (TextView) popupView.findViewById(R.id.tv_talk_time);
        rightVolumeView = (VolumeProgressView) popupView.findViewById(R.id.vpv_right);
        playRecordView = (ImageView) popupView.findViewById(R.id.iv_record_play);
        this.recordView = (ImageView) popupView.findViewById(R.id.iv_record);
        deleteRecordView = (ImageView) popupView.findViewById(R.id.iv_record_delete);
        buttonLayout = (LinearLayout) popupView.findViewById(R.id.ll_button);

        rightVolumeView.setOrientation(VolumeProgressView.RIGHT);
        leftVolumeView.setOrientation(VolumeProgressView.LEFT);
        // 创建PopupWindow对象
        final PopupWindow recordPop = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenWidth() / 2,
                true);

        //设置动画
        recordPop.setAnimationStyle(R.style.popupstyle_bottom);
        //窗口层级管理
        recordPop.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        recordPop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        recordPop.setFocusable(true);
        recordPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Closing the popup also stops a recording in progress, so the polling loop ends even
        // without an UP event.
        recordPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(getContext(), 1.0f);// 恢复屏幕透明度
                if (recorder != null) {
                    recorder.stopRecord();
                    recordStopped = true;
                }
            }
        });


        // The topic and ids are captured once, so every listener in this popup works on this row's
        // record file.
        final TopicEntity topic = mData.get(position);
        final String topicId = topic.getTopicId();
        final String statementId = topic.getStatementId();

        this.recordView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecording(talkTimeView, topicId, statementId, topic);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording(topic, talkTimeView, playRecordView, deleteRecordView, buttonLayout, leftVolumeView, rightVolumeView);
                        break;
                }
                // Returning false leaves the event unconsumed, which lets the view handle its own
                // pressed state as well.
                return false;
            }
        });


        // The buttons start visible only if a recording was made for this row before. Otherwise
        // animateButtons reveals them after the first recording.
        if (topic.isHasRecord()) {
            deleteRecordView.setVisibility(View.VISIBLE);
            playRecordView.setVisibility(View.VISIBLE);
        } else {
            deleteRecordView.setVisibility(View.INVISIBLE);
            playRecordView.setVisibility(View.INVISIBLE);
        }


        playRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File file = new File(GlobalUtil.USER_RECORD_PATH + topicId + "/" + statementId + "_record.mp3");
                String absolutePath = file.getAbsolutePath();

                // Works as a toggle. If any player is busy it is stopped, and only when all three
                // are idle does the recording start. Normal playback is cleared on every flagged
                // row, while slow playback is cleared on this row only.
                if (musicPlayer.isPlaying()) {
                    for (int i = 0; i < mData.size(); i++) {
                        if (mData.get(i).isPlaying()) {
                            stopNormalPlayback(i);
                        }
                    }
                } else if (audioManager.isPlay()) {
                    stopSlowPlayback(position);
                } else if (localPlayer != null && localPlayer.isPlay()) {
                    localPlayer.stopMusicPlayer();
                } else {

                    // The selected state of the play button follows the local player's start and
                    // finish callbacks.
                    localPlayer = LocalMusicPlayer.getInstance();
                    localPlayer.setOnPlayListener(new LocalMusicPlayer.OnPlayListener() {
                        @Override
                        public void onPlayFinish() {
                            playRecordView.setSelected(false);
                        }

                        @Override
                        public void onPlayStart() {
                            playRecordView.setSelected(true);
                        }
                    });

                    localPlayer.initMusicPlayer(absolutePath);
                }
            }
        });

        deleteRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(GlobalUtil.USER_RECORD_PATH + topicId + "/" + statementId + "_record.mp3");
                // A missing file means there is nothing to do. After a successful delete the row
                // is marked as having no recording and the buttons hide again, so the next
                // recording animates them back in.
                if (file.exists()) {
                    boolean delete = file.delete();
                    if (delete) {
                        ToastUtil.showToast("移除成功~");
                        topic.setHasRecord(false);
                        topic.setHasShowRecordGroup(true);
                        deleteRecordView.setVisibility(View.INVISIBLE);
                        playRecordView.setVisibility(View.INVISIBLE);
                        talkTimeView.setText("长按录音");
                    } else {
                        ToastUtil.showToast("移除失败~");
                    }
                }

            }
        });


        // The popup is anchored to the bottom of the window. The dim set just after is undone by
        // the dismiss listener.
        recordPop.showAtLocation(imageView, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(getContext(), 0.7f);// 设置屏幕透明度

    }

    /**
     * Downloads the row's audio to _slow.mp3, converts it through the native decoder into
     * _slow.pcm, and plays that file. A later slow request then finds the PCM copy and skips the
     * download.
     */
    private void downloadAndDecodeSlow(final int position) {

        final TopicEntity slowTopic = mData.get(position);
        // The slow flag is set before the download so the row shows its progress ring while
        // waiting. The failure path clears it through onPlayFinish.
        slowTopic.setPlayingSlow(true);

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(position);
                }
            });

        final String mp3FilePath = GlobalUtil.USER_RECORD_PATH +
                slowTopic.getTopicId() +
                "/" + slowTopic.getStatementId() + "_slow.mp3";

        HttpUtil.downLoadFile("https://media.voiceapp.example" + slowTopic.getFilePath(), mp3FilePath,
                new MyFileCallBack() {
                    @Override
                    public void onResponse(final File file, int id) {

                        // The download can finish after the screen is gone. Returning here skips
                        // both decoding and playback.
                        if (destroyed) {
                            return;
                        }

                        String errmsg = FFmpegApiUtil.Mp3ToPcmFromJNI(file.getAbsolutePath(),
                                GlobalUtil.USER_RECORD_PATH +
                                        slowTopic.getTopicId() +
                                        "/" + slowTopic.getStatementId() + "_slow.pcm");

                        // Success is recognised only by this exact return string. Any other value,
                        // null included, is logged, reported as a decode failure, and then resets
                        // the row.
                        if ("Mp3toPcm Done".equals(errmsg)) {
                            AudioManager.getInstance().playPCM(GlobalUtil.USER_RECORD_PATH +
                                    slowTopic.getTopicId() +
                                    "/" + slowTopic.getStatementId() + "_slow.pcm", position, 0.8);
                        } else {
                            LogSingleton.logError("Mp3toPcm失败 errmsg:" + (errmsg == null ? "null" : errmsg));
                            String errorStr = LogFileWriter.buildErrorMessage(null, null, errmsg);
                            GlobalUtil.sendErrorFailure(getContext(), errorStr,
                                    "android音频解码失败(Mp3->PCM)", true);
                            onPlayFinish(position);
                        }
                    }
                });
    }

    /**
     * Teardown for the host screen. It sets destroyed first so pending callbacks bail out, then
     * stops each player and removes this adapter as a listener, and finally empties and drops the
     * handler.
     */
    public void release() {
        destroyed = true;
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.setOnPlayStartListener(null);
            musicPlayer.setOnPlayFinishListener(null);
        }
        if (localPlayer != null) {
            localPlayer.setOnPlayListener(null);
            localPlayer.stopMusicPlayer();
        }
        if (audioManager != null) {
            audioManager.stopPlay();
            audioManager.release();
        }
        // removeCallbacksAndMessages(null) drops all pending replies, progress ticks, recording
        // polls and delayed dialogs. The null checks elsewhere then skip new posts.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Stops only the slow PCM playback. The listeners and the handler stay in place, so the
     * adapter keeps working afterwards.
     */
    public void stopAudio() {
        if (audioManager != null) {
            audioManager.stopPlay();
        }
    }

    /**
     * Holds the row's views. onBindBaseViewHolder casts each holder to this type and reads these
     * fields.
     */
    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public TextView chineseText;
        public TextView englishText;
        public ImageView playButton;
        public RoundProgressView playProgress;
        public RoundProgressView slowProgress;
        public ImageView slowButton;
        public ImageView moreButton;

        public ViewHolder(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        /**
         * Looks up each row view by id. The same layout must contain all seven ids, or the binding
         * code will get null views.
         */
        @Override
        public void onInitializeView(View view) {
            this.itemView = view;
            chineseText = (TextView) view.findViewById(R.id.tv_chinese);
            englishText = (TextView) this.itemView.findViewById(R.id.tv_english);
            playButton = (ImageView) this.itemView.findViewById(R.id.iv_play);
            playProgress = (RoundProgressView) this.itemView.findViewById(R.id.rpv_play);
            slowProgress = (RoundProgressView) this.itemView.findViewById(R.id.rpv_slow);
            slowButton = (ImageView) this.itemView.findViewById(R.id.iv_slow);
            moreButton = (ImageView) this.itemView.findViewById(R.id.iv_more);
        }
    }
}
