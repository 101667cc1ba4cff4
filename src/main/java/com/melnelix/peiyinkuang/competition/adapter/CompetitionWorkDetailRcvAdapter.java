/*
 * Binds each work page with its cover, author avatar and name, work name, and a score or likes
 * line, and plays the video when the cover is tapped. After every bind it checks whether the page
 * at either end of the list should ask for a neighbour. Such a request reports the neighbour's id
 * and direction through requestDubListener. The "neighbourRequested" mark written into the row map
 * keeps each edge page from asking twice. setStatus must be called before binding for scores to
 * appear.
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
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * Pages of competition works, one per work. When the first page was loaded as a previous work
 * ("type" 1) or the last one as a next work ("type" 2), showing it asks once for its own
 * neighbour ("prevDubId" / "nextDubId") through the request listener, with the same type.
 */
public class CompetitionWorkDetailRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Null until setStatus is called, in which case every page shows likes instead of a score.
     */
    private String status;
    /**
     * Without a listener, requestNeighbour returns at once and no neighbours are requested.
     */
    private OnStringIntClickListener requestDubListener;

    public CompetitionWorkDetailRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOnRequestDubListener(OnStringIntClickListener listener) {
        this.requestDubListener = listener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_work_detail);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String videoName = GeneralUtils.getV(map, "videoName", "");
        String videoPath = GeneralUtils.getV(map, "videoPath", "");
        String score = GeneralUtils.getV(map, "score", "");
        String praiseCount = GeneralUtils.getV(map, "praiseCount", "");

        GlobalUtil.imageLoad(holder.coverView, "https://media.app.example" + GeneralUtils.getV(map, "coverPath", ""));
        GlobalUtil.imageLoad(holder.headPicView, "https://media.app.example" + GeneralUtils.getV(map, "headPicture", ""));
        holder.videoNameView.setText(videoName);
        holder.userNameView.setText(GeneralUtils.getV(map, "userName", ""));
        // Scores are shown once the competition has ended.
        if ("-1".equals(status) && !TextUtils.isEmpty(score)) {
            // Reached only for an ended competition with a non-empty score.
            holder.scoreView.setText("评分：" + score);
        } else {
            // Covers running competitions and ended ones whose score is empty; a missing like
            // count shows as "0".
            holder.scoreView.setText("获赞：" + (praiseCount.isEmpty() ? "0" : praiseCount));
        }
        holder.coverView.setOnClickListener(v -> {
            // Checked at tap time, so a work without a video path warns instead of starting the
            // player.
            if (TextUtils.isEmpty(videoPath)) {
                ToastUtil.showToast("暂无法播放该作品~");
            } else {
                getContext().startActivity(MediaPlayerActivity.createIntentWithName(getContext(), videoPath,
                        "NETWORK_VIDEO", videoName, -1));
            }
        });

        // Runs on every bind after the views are filled; the guard inside keeps repeat binds of
        // the same page from firing again.
        requestNeighbour(map, position);
    }

    private void requestNeighbour(Map<String, Object> map, int position) {
        // The mark lives in the row map, so it survives scrolling away and back, but not a
        // replacement of that map.
        if (requestDubListener == null || map.get("neighbourRequested") != null) {
            return;
        }
        String type = GeneralUtils.getV(map, "type", "");
        // Both "1" and "1.0" are accepted so that a type stored as a double still matches. With a
        // single page, position 0 is also the last, so a type-2 page there falls through to the
        // next branch.
        if (position == 0 && ("1".equals(type) || "1.0".equals(type))) {
            String prevDubId = GeneralUtils.getV(map, "prevDubId", "");
            if (!TextUtils.isEmpty(prevDubId)) {
                // The mark is written before the callback, so a bind triggered from inside the
                // listener cannot ask again. It is set only when an id exists, so a page without a
                // neighbour id is checked again on each bind.
                map.put("neighbourRequested", true);
                requestDubListener.onClick(prevDubId, 1);
            }
        } else if (position == mData.size() - 1 && ("2".equals(type) || "2.0".equals(type))) {
            String nextDubId = GeneralUtils.getV(map, "nextDubId", "");
            if (!TextUtils.isEmpty(nextDubId)) {
                map.put("neighbourRequested", true);
                requestDubListener.onClick(nextDubId, 2);
            }
        }
    }

    public static class ViewHolder extends BaseViewHolder {

        public SelectableRoundedImageView coverView, headPicView;
        public TextView videoNameView, userNameView, scoreView;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            coverView = itemView.findViewById(R.id.iv_cover);
            headPicView = itemView.findViewById(R.id.iv_head_pic);
            videoNameView = itemView.findViewById(R.id.tv_video_name);
            userNameView = itemView.findViewById(R.id.tv_user_name);
            scoreView = itemView.findViewById(R.id.tv_score);
        }
    }
}
