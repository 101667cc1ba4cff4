package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.view.View;

import com.melnelix.peiyinkuang.competition.activity.DubCompetitionModifyActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * The competitions the user created. Besides opening the detail, a competition that has not ended
 * can be modified from its row.
 */
public class MyCreateCompetitionRcvAdapter extends HotCompetitionRcvAdapter {

    public MyCreateCompetitionRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    protected void bindExtra(ViewHolder holder, Map<String, Object> map, String status) {
        if ("-1".equals(status) || "-2".equals(status)) {
            return;
        }
        String competitionId = GeneralUtils.getV(map, "competitionId", "");
        holder.modifyView.setVisibility(View.VISIBLE);
        holder.modifyView.setOnClickListener(v -> DubCompetitionModifyActivity.launch(getContext(), competitionId));
    }
}
