/*
 * Lists one user's competition works with cover, name, a score-or-likes line and creation time,
 * and opens CompetitionUserWorkDetailActivity for a tapped row. The competition status from
 * setStatus decides whether the award line is offered and is passed on to the detail screen, so it
 * should be set before binding.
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
import com.melnelix.peiyinkuang.competition.activity.CompetitionWorkAwardDetailActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * One user's works in a competition. A work opens the work detail; once the competition has ended
 * ("-1"), an awarded work ("prizeAwarded") offers its award certificate.
 */
public class CompetitionUserWorkRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Null until setStatus is called, which hides every award line; "-1" marks an ended
     * competition.
     */
    private String status;

    public CompetitionUserWorkRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_user_work);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String dubId = GeneralUtils.getV(map, "dubId", "");
        // The competition id is read from each row; the adapter does not hold one.
        String competitionId = GeneralUtils.getV(map, "competitionId", "");
        String score = GeneralUtils.getV(map, "score", "");
        String praiseCount = GeneralUtils.getV(map, "praiseCount", "");
        String prize = GeneralUtils.getV(map, "prizeAwarded", "");

        GlobalUtil.imageLoad(holder.coverView, "https://media.app.example" + GeneralUtils.getV(map, "coverPath", ""));
        holder.videoNameView.setText(GeneralUtils.getV(map, "videoName", ""));
        // A row with a score shows that score; otherwise it shows likes, with "0" for a missing
        // count. For example, score "" and praiseCount "" give "获赞：0", and score "92" gives
        // "评分：92".
        holder.scoreView.setText(TextUtils.isEmpty(score)
                ? "获赞：" + (praiseCount.isEmpty() ? "0" : praiseCount) : "评分：" + score);
        holder.timeView.setText(GeneralUtils.getV(map, "createTime", ""));

        // Both conditions are needed, because an awarded work in a running competition shows no
        // award line; the else branch also hides the view again on recycled holders.
        if ("-1".equals(status) && !TextUtils.isEmpty(prize)) {
            holder.awardView.setVisibility(View.VISIBLE);
            holder.awardView.setText(prize + "  查看奖状");
            // The award screen needs only the dubId, which is captured on each bind so recycled
            // holders open the right work.
            holder.awardView.setOnClickListener(v -> CompetitionWorkAwardDetailActivity.start(getContext(), dubId));
        } else {
            holder.awardView.setVisibility(View.GONE);
        }
        // The whole row opens the work detail, while the award line has its own click target.
        holder.itemView.setOnClickListener(v ->
                CompetitionUserWorkDetailActivity.start(getContext(), competitionId, dubId, status));
    }

    public static class ViewHolder extends BaseViewHolder {

        public SelectableRoundedImageView coverView;
        public TextView videoNameView, scoreView, timeView, awardView;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            coverView = itemView.findViewById(R.id.iv_cover);
            videoNameView = itemView.findViewById(R.id.tv_video_name);
            scoreView = itemView.findViewById(R.id.tv_score);
            timeView = itemView.findViewById(R.id.tv_time);
            awardView = itemView.findViewById(R.id.tv_award);
        }
    }
}
