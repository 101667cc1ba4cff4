/*
 * Binds each work map to a grid cell showing its cover, avatar, video name, author, and a score or
 * praise count. What a cell shows depends on `role`. A click opens the work detail with
 * `competitionId` and `status`, and these fields must be set through their setters before the grid
 * is shown. Setters do not refresh the grid, so changing role after binding needs a rebind before
 * the score/praise text follows.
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
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.competition.activity.CompetitionUserWorkDetailActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * Grid of a competition's works, each one a server map read by key. A work opens the
 * competition's work detail.
 */
public class CompetitionDubWorkRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Read when a cell is clicked rather than when it is bound, so setting it later still reaches
     * clicks on cells already shown.
     */
    private String competitionId;
    /**
     * Passed unchanged to the detail screen on click; null if setStatus was never called.
     */
    private String status;
    // 0 none, 1 participant, 2 creator, 3 judge
    private int role;

    public CompetitionDubWorkRcvAdapter(Context context) {
        super(context);
    }

    public CompetitionDubWorkRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    public void setCompetitionId(String competitionId) {
        this.competitionId = competitionId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRole(int role) {
        this.role = role;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_dub_work);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // getV falls back to "", so a missing dubId opens the detail with an empty id.
        String dubId = GeneralUtils.getV(map, "dubId", "");
        String score = GeneralUtils.getV(map, "score", "");
        String praiseCount = GeneralUtils.getV(map, "praiseCount", "");

        // Cover and avatar paths are appended to the media host; an empty path loads the host
        // root.
        GlobalUtil.imageLoad(holder.coverView, "https://media.app.example" + GeneralUtils.getV(map, "coverPath", ""));
        GlobalUtil.imageLoad(holder.headPicView, "https://media.app.example" + GeneralUtils.getV(map, "headPicture", ""));
        holder.videoNameView.setText(GeneralUtils.getV(map, "videoName", ""));
        holder.userNameView.setText(GeneralUtils.getV(map, "userName", ""));
        // The creator and the judges see the score once there is one; everyone else the praises.
        if ((role == 2 || role == 3) && !TextUtils.isEmpty(score)) {
            holder.scoreView.setText("评分：" + score);
        } else {
            // An empty praiseCount shows "0". A creator or judge also lands here while the score
            // is still empty.
            holder.scoreView.setText("获赞：" + (praiseCount.isEmpty() ? "0" : praiseCount));
        }

        // dubId is fixed at bind time, while competitionId and status are read from the fields
        // when the click happens.
        holder.itemView.setOnClickListener(v ->
                CompetitionUserWorkDetailActivity.start(getContext(), competitionId, dubId, status));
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
