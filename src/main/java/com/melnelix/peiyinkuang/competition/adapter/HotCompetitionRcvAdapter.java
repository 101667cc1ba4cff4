/*
 * Fills each competition card from one server map: name, a state label from the status code, a
 * begin–end time range, the joined count and the poster image. The common fields are set first.
 * Then bindExtra lets a subclass add to the row, given the same status. Last, the row click is
 * wired to open the detail with the competitionId read at bind time. The state label and the time
 * text come from two static helpers.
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
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionDetailActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * Rows of competitions (the hot list), each one a server map read by key. A row opens the
 * competition's detail.
 */
public class HotCompetitionRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public HotCompetitionRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is not consulted.
        return new ViewHolder(parent, R.layout.item_competition_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);

        String competitionId = GeneralUtils.getV(map, "competitionId", "");
        String status = GeneralUtils.getV(map, "status", "");
        holder.nameView.setText(GeneralUtils.getV(map, "competitionName", ""));
        holder.stateView.setText(stateText(status));
        // Each end goes through date(), so a missing time shows as "--" and the range reads "-- -
        // --" when both are absent.
        holder.timeView.setText(String.format("%s - %s", date(map.get("beginTime")), date(map.get("endTime"))));
        String joinCount = GeneralUtils.getV(map, "joinUserCount", "");
        // An empty count, as when the key is absent, is shown as 0 rather than leaving a bare
        // suffix.
        holder.joinCountView.setText(String.format("%s人参赛", joinCount.isEmpty() ? "0" : joinCount));
        GlobalUtil.imageLoad(holder.coverView, "https://media.app.example" + GeneralUtils.getV(map, "posterPath", ""));
        // Hidden on every bind so that a recycled row a subclass made visible does not carry the
        // button over; a subclass shows it again in bindExtra.
        holder.modifyView.setVisibility(View.GONE);
        bindExtra(holder, map, status);

        // competitionId is captured on each bind, so a reused holder opens the competition it
        // shows now, not the one it held before.
        holder.itemView.setOnClickListener(v -> DubCompetitionDetailActivity.start(getContext(), competitionId));
    }

    /**
     * Lets the other competition lists add to a row after the common fields are shown.
     */
    protected void bindExtra(ViewHolder holder, Map<String, Object> map, String status) {
    }

    /**
     * The state label for the competition status the server keeps.
     */
    protected static String stateText(String status) {
        // Any status outside these four, an empty one included, gives an empty label.
        switch (status) {
            case "0":
                return "进行中";
            case "3":
                return "未开始";
            case "-2":
                return "等待评委评分";
            case "-1":
                return "已结束";
            default:
                return "";
        }
    }

    /**
     * Accepts a number, a numeric string or null. A string is parsed as a double and truncated, so
     * "1500.9" gives 1500 ms. Text that does not parse is shown as it is, and null or 0 gives
     * "--".
     */
    private static String date(Object time) {
        long millis = 0;
        if (time instanceof Number) {
            millis = ((Number) time).longValue();
        } else if (time != null) {
            try {
                millis = (long) Double.parseDouble(time.toString());
            } catch (NumberFormatException e) {
                return time.toString();
            }
        }
        return millis == 0 ? "--" : DateUtil.long2Str(millis, "yyyy-MM-dd HH:mm");
    }

    public static class ViewHolder extends BaseViewHolder {

        public SelectableRoundedImageView coverView;
        public TextView nameView, stateView, timeView, joinCountView, modifyView;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            coverView = itemView.findViewById(R.id.iv_cover);
            nameView = itemView.findViewById(R.id.tv_name);
            stateView = itemView.findViewById(R.id.tv_state);
            timeView = itemView.findViewById(R.id.tv_time);
            joinCountView = itemView.findViewById(R.id.tv_join_count);
            modifyView = itemView.findViewById(R.id.tv_modify);
        }
    }
}
