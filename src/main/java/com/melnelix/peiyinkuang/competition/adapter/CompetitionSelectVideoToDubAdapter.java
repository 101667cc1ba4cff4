/*
 * Shows each video a participant can dub with its cover and name. A tap on either the dub button
 * or anywhere on the row reports the video's id through videoSelectListener, leaving what happens
 * next to the screen.
 */
package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

/**
 * The videos of a competition a participant may dub; a video reports its id when picked.
 */
public class CompetitionSelectVideoToDubAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Null until setOnVideoSelectListener is called; taps are ignored until then.
     */
    private OnStringClickListener videoSelectListener;

    public CompetitionSelectVideoToDubAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    public void setOnVideoSelectListener(OnStringClickListener listener) {
        this.videoSelectListener = listener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_video_to_dub);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // Missing keys become empty strings, so a row without a videoId still reports "" when
        // tapped.
        String videoId = map.get("videoId") == null ? "" : map.get("videoId").toString();
        String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
        String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();

        holder.videoNameView.setText(videoName);
        // The cover path is appended to a fixed media host.
        GlobalUtil.imageLoad(holder.coverView, "https://media.app.example" + coverPath);
        // One listener instance serves both targets, so the button and the row always report the
        // same id; it captures this row's videoId at bind time.
        View.OnClickListener select = v -> {
            if (videoSelectListener != null) {
                videoSelectListener.onClick(videoId);
            }
        };
        holder.toDubView.setOnClickListener(select);
        holder.itemView.setOnClickListener(select);
    }

    public static class ViewHolder extends BaseViewHolder {

        public SelectableRoundedImageView coverView;
        public TextView videoNameView, toDubView;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            coverView = itemView.findViewById(R.id.iv_cover);
            videoNameView = itemView.findViewById(R.id.tv_video_name);
            toDubView = itemView.findViewById(R.id.tv_to_dub);
        }
    }
}
