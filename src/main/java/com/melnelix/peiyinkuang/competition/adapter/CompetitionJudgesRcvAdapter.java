/*
 * Shows each judge's avatar and name from the row map and opens that judge's home page when the
 * row is tapped, passing along the signed-in user's id from SettingUtil.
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
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import java.util.List;
import java.util.Map;

/**
 * The judges of a competition in a horizontal row; a judge opens their home page.
 */
public class CompetitionJudgesRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public CompetitionJudgesRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_judges);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // Each value falls back to an empty string when its key is absent, so the views and the
        // click below never see null; values that are present become text through toString.
        String userId = map.get("userId") == null ? "" : map.get("userId").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();

        holder.userNameView.setText(userName);
        // The head picture path is appended to a fixed media host, so an empty path still starts a
        // load of the bare host.
        GlobalUtil.imageLoad(holder.headPicView, "https://media.app.example" + headPicture);
        // The listener is set again on every bind and captures this row's userId, so a recycled
        // holder never opens the previous judge; SettingUtil.getUserId is read at tap time.
        holder.itemView.setOnClickListener(v ->
                OtherPeopleHomePageActivity.start(getContext(), userId, SettingUtil.getUserId()));
    }

    public static class ViewHolder extends BaseViewHolder {

        public SelectableRoundedImageView headPicView;
        public TextView userNameView;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            headPicView = itemView.findViewById(R.id.iv_head_pic);
            userNameView = itemView.findViewById(R.id.tv_user_name);
        }
    }
}
