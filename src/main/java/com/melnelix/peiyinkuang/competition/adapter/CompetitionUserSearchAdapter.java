/*
 * Lists participants matched by a name search and opens CompetitionUserWorkListActivity for a
 * tapped user. It reuses the judge-search row view and its keyword marking. competitionId, status
 * and the search key come in through setters and are read when rows are bound or tapped, so they
 * should be set before the list is shown.
 */
package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.competition.activity.CompetitionUserWorkListActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

/**
 * Participants found by name in a competition. The searched text is marked in each name, and a
 * row opens that user's works in the competition.
 */
public class CompetitionUserSearchAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Starts empty and turns null into empty, so names show unmarked until a key is set.
     */
    private String searchKey = "";
    /**
     * Both stay null until their setters are called, and both are passed to the works screen
     * exactly as held at tap time.
     */
    private String competitionId;
    private String status;

    public CompetitionUserSearchAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey == null ? "" : searchKey;
    }

    public void setCompetitionId(String competitionId) {
        this.competitionId = competitionId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // The holder type comes from CompetitionJudgesSearchAdapter, so the cast in
        // onBindBaseViewHolder must name the same class.
        return new CompetitionJudgesSearchAdapter.ViewHolder(parent, R.layout.item_competition_user_search);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        CompetitionJudgesSearchAdapter.ViewHolder holder = (CompetitionJudgesSearchAdapter.ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String userId = map.get("userId") == null ? "" : map.get("userId").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();

        GlobalUtil.imageLoad(holder.headPicView, "https://media.app.example" + headPicture);
        holder.userNameView.setText(CompetitionJudgesSearchAdapter.markKeyword(userName, searchKey));
        // The action view that reads "邀请" in the judge search is relabelled here on every bind.
        holder.actionView.setText("参赛作品");
        // One listener covers the action view and the whole row, so both open the same user's
        // works.
        View.OnClickListener openWorks = v ->
                CompetitionUserWorkListActivity.start(getContext(), competitionId, userName, userId, status);
        holder.actionView.setOnClickListener(openWorks);
        holder.itemView.setOnClickListener(openWorks);
    }
}
