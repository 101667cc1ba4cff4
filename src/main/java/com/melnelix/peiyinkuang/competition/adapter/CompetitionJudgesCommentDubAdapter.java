/*
 * Binds each work a judge scores to one page: cover, work name, author and a score label. A tap on
 * the cover plays the video, and the score button hands the row back to the screen through
 * scoreClickListener. The per-row score state lives in the row maps under "isCanSubmit",
 * "tempScore" and "JuryScore", and this adapter only reads those keys, so a new score appears only
 * after the row is bound again.
 */
package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * One page per work for a judge to score. A score picked but not yet saved ("tempScore") is shown
 * before the saved one ("JuryScore"). The score button reports the row's position.
 */
public class CompetitionJudgesCommentDubAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Null until setOnScoreClickListener is called; taps on the score button are ignored
     * meanwhile.
     */
    private OnIntClickListener scoreClickListener;

    public CompetitionJudgesCommentDubAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    public void setOnScoreClickListener(OnIntClickListener listener) {
        this.scoreClickListener = listener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_judges_comment_dub);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String videoName = GeneralUtils.getV(map, "videoName", "");
        String videoPath = GeneralUtils.getV(map, "videoPath", "");
        // The null check keeps an absent flag from being unboxed; any value that is present must
        // be a Boolean or the cast throws.
        boolean unsaved = map.get("isCanSubmit") != null && (boolean) map.get("isCanSubmit");
        // A pending pick wins over the saved score: with isCanSubmit true and tempScore "85" the
        // label reads "85分" whatever JuryScore holds, and an empty result shows "未评分".
        String score = unsaved ? GeneralUtils.getV(map, "tempScore", "") : GeneralUtils.getV(map, "JuryScore", "");

        // The row's cover path is appended to a fixed media host, so an absent path loads the bare
        // host.
        GlobalUtil.imageLoad(holder.coverView, "https://media.app.example" + GeneralUtils.getV(map, "coverPath", ""));
        holder.videoNameView.setText(videoName);
        holder.userNameView.setText(GeneralUtils.getV(map, "userName", ""));
        holder.scoreText.setText(TextUtils.isEmpty(score) ? "未评分" : score + "分");

        holder.coverView.setOnClickListener(v -> {
            // Checked at tap time rather than at bind time, so a row without a video still shows
            // its cover and only warns when tapped.
            if (TextUtils.isEmpty(videoPath)) {
                ToastUtil.showToast("暂无法播放该作品~");
            } else {
                getContext().startActivity(MediaPlayerActivity.createIntentWithName(getContext(), videoPath,
                        "NETWORK_VIDEO", videoName, -1));
            }
        });
        holder.scoreButton.setOnClickListener(v -> {
            if (scoreClickListener != null) {
                // getAdapterPosition is read when the button is tapped, so the reported row stays
                // right after items above it move without this one being rebound; it is -1 once
                // the holder is detached.
                scoreClickListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    public static class ViewHolder extends BaseViewHolder {

        public SelectableRoundedImageView coverView;
        public TextView videoNameView, userNameView, scoreText, scoreButton;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            coverView = itemView.findViewById(R.id.iv_cover);
            videoNameView = itemView.findViewById(R.id.tv_video_name);
            userNameView = itemView.findViewById(R.id.tv_user_name);
            scoreText = itemView.findViewById(R.id.tv_score);
            scoreButton = itemView.findViewById(R.id.tv_to_score);
        }
    }
}
