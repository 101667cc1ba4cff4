/*
 * Backs a ListView of dubbing lines, one row per DubEntity, where each row can record the user's
 * voice for that line and then play it back. A record click seeks the dubbing player to the line's
 * begin time and has AudioManager record into a per-position .pcm file in the dub folder.
 * AudioManager then calls back onRecordingStart, onRecording and onRecordingFinish. The finish
 * callback mixes the recording into the background copy through FFmpegApiUtil and plays the
 * result. The canRecord flag is shared by click handling, getView and the callbacks, and blocks a
 * second recording while one runs. Callbacks post to the adapter's own Handler, so list refreshes
 * and progress bars update on the thread that created the adapter.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.bluesky.ffmpegapi.FFmpegApiUtil;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.utils.AudioManager;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.DubMixTimeUtil;
import com.melnelix.peiyinkuang.utils.DubbingPlayerUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.io.File;
import java.util.List;

/**
 * 配音Adapter
 */

public class DubLineAdapter extends BaseAdapter implements
        AudioManager.OnAudioManagerPlayFinishListener, AudioManager.OnAudioManagerRecordListener {
    private Context context;
    private List<DubEntity> entities;
    private ListView listView;
    private String dubFolder;
    /**
     * Message what 4 carries a recording progress update. arg1 is the row position and obj is the
     * boxed percent, both sent by postMessage from onRecording.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    setItemProgress(msg.arg1, (Integer) msg.obj);
                    break;
            }
        }
    };
    /**
     * Seeked to a line's begin time before recording and before playback, and muted in both cases.
     */
    private DubbingPlayerUtil dubbingPlayer;
    private AudioManager audioManager;
    /**
     * bgmDuration and bgmLength go to DubMixTimeUtil.getDataCount to turn a line's begin time into
     * an offset in the background data. Each record click refreshes bgmLength from the size of
     * bgm.pcm_copy.
     */
    private int bgmDuration;
    private long bgmLength;

    /**
     * True when no recording is running. A record click and every progress callback clear it, and
     * onRecordingFinish sets it again. It is read and written from click handling and from
     * AudioManager callbacks, so volatile keeps the latest value visible across threads.
     */
    private volatile boolean canRecord = true;
    private RecordStateListener recordListener;


    public DubLineAdapter(Context context, List<DubEntity> entities, String dubFolder, final DubbingPlayerUtil dubbingPlayer, AudioManager audioManager, int bgmDuration, long bgmLength,
                          Handler handler, ListView listView) {
        this.context = context;
        this.entities = entities;
        this.dubFolder = dubFolder;

        this.dubbingPlayer = dubbingPlayer;
        this.audioManager = audioManager;
        this.bgmDuration = bgmDuration;
        this.bgmLength = bgmLength;
        this.listView = listView;
    }

    public void setRecordListener(RecordStateListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * Only a row that is currently on screen is updated. A row that was scrolled off picks up the
     * stored entity progress when getView binds it again.
     */
    private void setItemProgress(int position, int progress) {
        View itemView = getItemView(position);
        if (itemView != null) {
            ProgressBar pb = (ProgressBar) itemView.findViewById(R.id.pb);
            pb.setProgress(progress);
        }
    }

    private void postMessage(int what, Object obj, int pos) {
        Message message = Message.obtain();
        message.obj = obj;
        message.what = what;
        message.arg1 = pos;
        handler.sendMessage(message);
    }

    /**
     * ListView children cover only the visible rows, so the adapter position is shifted by the
     * first visible position; position 7 with first visible 5 gives child 2. getChildAt returns
     * null for a row outside the visible range, and a null listView also gives null.
     */
    private View getItemView(int position) {
        if (listView == null) {
            return null;
        }
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return entities == null ? 0 : entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LineViewHolder vh;
        // A new row inflates the layout and caches its child views in a LineViewHolder kept as the
        // view's tag; a recycled row reuses that holder.
        if (convertView == null) {
            vh = new LineViewHolder();
            convertView = View.inflate(context, R.layout.item_element_ctr_listview, null);
            vh.countText = (TextView) convertView.findViewById(R.id.tv_count);
            vh.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            vh.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            vh.progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
            vh.playButton = (ImageView) convertView.findViewById(R.id.iv_play);
            vh.talkButton = (ImageView) convertView.findViewById(R.id.iv_talk);
            vh.buttonLayout = (LinearLayout) convertView.findViewById(R.id.ll_button);

            vh.ruleNameText = (TextView) convertView.findViewById(R.id.tv_rule_name);
            vh.moreButton = (ImageView) convertView.findViewById(R.id.iv_more);

            // The progress bar width is set to one third of the display width, once per inflated
            // row.
            ViewGroup.LayoutParams lp = vh.progressBar.getLayoutParams();
            lp.width = DensityUtil.getDisplayWidth(context) / 3;
            vh.progressBar.setLayoutParams(lp);
            convertView.setTag(vh);
        } else {
            vh = (LineViewHolder) convertView.getTag();
        }
        DubEntity entity = entities.get(position);

        String subTitleContent = entity.getSubTitleContent();
        // Each <br> marker in the subtitle becomes a blank-line break.
        if (!TextUtils.isEmpty(subTitleContent)) {
            subTitleContent = subTitleContent.replaceAll("<br>", "\n\n");
            vh.contentText.setText(subTitleContent);
        } else {
            vh.contentText.setText("");
        }

        // Line length in milliseconds, shown in seconds with two decimals: begin 1200 and end 4550
        // give 3350 and the text 3.35 s. The same value is handed to the record click as the
        // recording length.
        double time = entity.getEndTime() - entity.getBeginTime();
        vh.timeText.setText(String.format("%.2f", time / 1000) + " s");

        // One-based counter, so position 0 of 12 lines shows 1/12.
        vh.countText.setText(position + 1 + "/" + entities.size());

        vh.ruleNameText.setVisibility(View.INVISIBLE);
        vh.talkButton.setVisibility(View.VISIBLE);
        vh.ruleNameText.setTextColor(context.getResources().getColor(R.color.mainBlue));
        // For a recorded line, anim holds the play button state. 0 keeps play hidden. 1 means a
        // recording just finished: the slide-in runs once and anim moves to 2. 2 shows play only
        // while no recording runs. A line that is not recorded never shows play.
        if (entity.isRecord()) {
            if (entity.getAnim() == 0) {
                vh.playButton.setVisibility(View.GONE);
            } else if (entity.getAnim() == 1) {
                entity.setAnim(2);
                animateButtons(vh.playButton, vh.talkButton, vh.buttonLayout);
            } else if (entity.getAnim() == 2) {
                if (canRecord) {
                    vh.playButton.setVisibility(View.VISIBLE);
                } else {
                    vh.playButton.setVisibility(View.GONE);
                }
            }
        } else {
            vh.playButton.setVisibility(View.GONE);
        }
        // The icon follows the entity's play flag, which onPlayStart sets and onPlayFinish clears.
        if (vh.playButton.getVisibility() == View.VISIBLE) {
            if (!entity.isPlay()) {
                vh.playButton.setImageResource(R.drawable.selector_play_btn);
            } else {
                vh.playButton.setImageResource(R.drawable.selector_pause_btn);
            }
        }
        vh.progressBar.setProgress(entity.getProgress());
        // Listeners are set again on every bind, so a recycled row acts on the position and entity
        // it currently shows.
        vh.playButton.setOnClickListener(v -> onPlayClick(position, v));
        vh.moreButton.setVisibility(View.INVISIBLE);
        LineViewHolder finalVh = vh;
        vh.talkButton.setOnClickListener(v -> onRecordClick(finalVh, entity, position, time, v));
        // While a recording runs, the talk button of every bound row is disabled. The record click
        // calls notifyDataSetChanged so that visible rows rebind with this state.
        vh.talkButton.setEnabled(canRecord);
        return convertView;
    }

    private void onPlayClick(int position, View v) {
        playRecording(position);
    }

    /**
     * Ignored while a recording runs or when the record permission check fails (request code 333).
     * canRecord and the row's buttons are locked before checking for bgm.pcm_copy. If that file
     * does not exist yet, a toast is shown and the locks are undone so the user can try again.
     */
    private void onRecordClick(LineViewHolder holder, DubEntity entity, int position, double time, View v) {
        if (!canRecord) {
            return;
        }
        if (!PermissionUtils.getRecordAudioPermission(context, 333)) {
            return;
        }
        canRecord = false;
        holder.talkButton.setClickable(false);
        holder.moreButton.setEnabled(false);

        File bgmFile = new File(GlobalUtil.DUB_FILE_PATH + dubFolder + "/bgm.pcm_copy");
        if (bgmFile.exists()) {
            // bgmLength is taken from the file as it is now; onRecordingFinish later uses it to
            // compute this line's offset.
            bgmLength = bgmFile.length();
            dubbingPlayer.startToDub(entity.getBeginTime());
            // The same <position>.pcm path is written here, read by playRecording and passed to
            // the mix, so the row position ties the three together.
            String recordPath = GlobalUtil.DUB_FILE_PATH + dubFolder + "/" + position + ".pcm";
            audioManager.setOnAudioManagerRecordListener(this);
            // The line length in ms, truncated to int, and the position go to startRecording. The
            // position comes back as index or position in the callbacks.
            audioManager.startRecording(recordPath, (int) time, position);
            notifyDataSetChanged();
        } else {
            ToastUtil.show(context, "数据处理中，请稍候~");
            canRecord = true;
            holder.talkButton.setClickable(true);
            holder.moreButton.setEnabled(true);
        }
    }

    /**
     * Seeks the dubbing player to the line's begin time, mutes it and plays the line's .pcm file.
     * onPlayStart and onPlayFinish then switch the row's play flag.
     */
    private void playRecording(int position) {
        dubbingPlayer.startToPlay(entities.get(position).getBeginTime());
        dubbingPlayer.setVolume(0);

        audioManager.setOnAudioManagerPlayListener(this);
        String recordPath = GlobalUtil.DUB_FILE_PATH + dubFolder + "/" + position + ".pcm";
        audioManager.playPCM(recordPath, position);
    }

    /**
     * Runs only while play is hidden. It shows play and, over 500 ms, slides play in from the
     * right and talk in from the left. Each moves by half the layout width minus half the talk
     * button width; a 400 px layout with an 80 px talk button gives a 160 px offset.
     */
    private void animateButtons(ImageView playButton, ImageView talkButton, LinearLayout buttonLayout) {
        if (playButton.getVisibility() == View.GONE) {
            playButton.setVisibility(View.VISIBLE);
            int width = buttonLayout.getWidth() / 2 - talkButton.getWidth() / 2;
            TranslateAnimation translateAnimation = new TranslateAnimation(width, 0f, 0f, 0f);
            translateAnimation.setDuration(500);
            playButton.startAnimation(translateAnimation);

            TranslateAnimation translateAnimation2 = new TranslateAnimation(-width, 0f, 0f, 0f);
            translateAnimation2.setDuration(500);
            talkButton.startAnimation(translateAnimation2);
        }
    }

    @Override
    public void onRecording(int progress, int videoLen, int index) {
        DubEntity entity = entities.get(index);
        canRecord = false;
        if (videoLen > 0) {
            int percent = progress * 100 / videoLen;
            entity.setProgress(percent);
            postMessage(4, percent, index);
        }
    }

    @Override
    public void onRecordingStart(int position) {
        if (recordListener != null) recordListener.onRecordStart();

        dubbingPlayer.startToPlay(entities.get(position).getBeginTime());
        dubbingPlayer.setVolume(0);
    }

    @Override
    public void onRecordingFinish(final int position, boolean userToStop) {
        DubEntity entity = entities.get(position);
        entity.setRecord(true);
        entity.setAnim(1);
        canRecord = true;
        handler.post(this::notifyDataSetChanged);
        // Offset into the background, derived from the line's begin time, the background duration
        // and the background length.
        long time = DubMixTimeUtil.getDataCount(entities.get(position).getBeginTime(), bgmDuration, bgmLength);
        final String mixResult = FFmpegApiUtil.pcmixFromJNI(GlobalUtil.DUB_FILE_PATH + dubFolder + "/bgm_mute.pcm", GlobalUtil.DUB_FILE_PATH + dubFolder + "/" + position + ".pcm", GlobalUtil.DUB_FILE_PATH + dubFolder + "/bgm.pcm_copy", time);

        // The dub session is stopped after the mix returns and before its result is handled.
        dubbingPlayer.stopToDub();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if ("pcm_mix Done".equals(mixResult)) {
                    playRecording(position);
                } else if ("pcm_mix Failed".equals(mixResult)) {
                    ToastUtil.show(context, "录音失败,请重试~");
                }
            }
        });
        // The listener is told right after posting, not after the posted playback or toast has
        // run.
        if (recordListener != null) recordListener.onRecordFinish();
    }

    @Override
    public void onPlaying(int position, long ms, long fileSize) {

    }

    @Override
    public void onPlayStart(int position) {
        entities.get(position).setPlay(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public synchronized void onPlayFinish(int position) {
        if (audioManager.isRecord()) {
            dubbingPlayer.setVolume(0);
        } else {
            dubbingPlayer.pause();
            dubbingPlayer.setVolume(1);
        }

        entities.get(position).setPlay(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private static class LineViewHolder {
        TextView countText;
        TextView contentText;
        TextView timeText;
        ProgressBar progressBar;
        ImageView playButton;
        ImageView talkButton;
        LinearLayout buttonLayout;
        TextView ruleNameText;
        ImageView moreButton;
    }

    /**
     * Told when a recording starts, and again once its finish handling has posted its result.
     */
    public interface RecordStateListener {
        void onRecordStart();

        void onRecordFinish();
    }

}
