/*
 * Renders a competition's member list for its creator, one row per judge or participant. A row can
 * carry a section heading, a state label, a remove action and, for judges still pending, a
 * resend-notice action. Each action goes to the screen through a listener with the row's id and
 * adapter position; the adapter itself changes no data. The competition status from setStatus
 * hides both actions once it is "-1". The resend button's enabled state comes from the row's
 * "isVisit" flag or from a CacheUtils entry keyed by competition and judge.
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
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.listener.OnStringStringIntClickListener;
import com.melnelix.peiyinkuang.utils.CacheUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * The judges ("identify" 1) and participants ("identify" 0) of a competition, for its creator. A
 * row carrying "letters" opens its section with that heading. Judges are removed with the group id
 * "1.11"; a judge who has not accepted yet (status other than "0") can be sent the notice again,
 * unless that was done in the last 10 minutes.
 */
public class CompetitionNumberSortAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Every judge removal passes this fixed group id instead of reading one from the row.
     */
    private static final String JURY_GROUP_ID = "1.11";

    /**
     * Fixed at construction and used only to build the CacheUtils key for resent notices.
     */
    private final String competitionId;
    /**
     * Null until setStatus is called; only the value "-1" changes what is shown.
     */
    private String status;
    private OnStringStringIntClickListener removeUserListener;
    private OnStringIntClickListener informJuryListener;

    public CompetitionNumberSortAdapter(Context context, List<Map<String, Object>> data, String competitionId) {
        super(context, data);
        this.competitionId = competitionId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOnRemoveUserListener(OnStringStringIntClickListener listener) {
        this.removeUserListener = listener;
    }

    public void setOnInformJuryListener(OnStringIntClickListener listener) {
        this.informJuryListener = listener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_number_sort);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String letters = GeneralUtils.getV(map, "letters", "");
        String userName = GeneralUtils.getV(map, "userName", "");
        // Any identify value other than "1", including a missing one, makes the row a participant.
        boolean isJury = "1".equals(GeneralUtils.getV(map, "identify", ""));

        // Both branches set visibility because holders are recycled; a heading left visible would
        // appear above the wrong row.
        if (TextUtils.isEmpty(letters)) {
            holder.lettersView.setVisibility(View.GONE);
        } else {
            holder.lettersView.setVisibility(View.VISIBLE);
            holder.lettersView.setText(letters);
        }
        holder.userNameView.setText(userName);
        GlobalUtil.imageLoad(holder.headPicView, "https://media.app.example" + GeneralUtils.getV(map, "headPicture", ""));
        // An ended competition keeps its members.
        holder.removeView.setVisibility("-1".equals(status) ? View.GONE : View.VISIBLE);

        if (isJury) {
            String juryId = GeneralUtils.getV(map, "juryId", "");
            // Here "status" is the row's own acceptance field, not the competition status held in
            // the field of the same name.
            boolean accepted = "0".equals(GeneralUtils.getV(map, "status", ""));
            holder.stateView.setText(accepted ? "已接受" : "待接受");
            // Neither an accepted judge nor any judge of an ended competition gets the resend
            // button.
            if (accepted || "-1".equals(status)) {
                holder.informView.setVisibility(View.GONE);
            } else {
                // Boolean.TRUE.equals copes with a missing or non-Boolean isVisit. The cache key
                // joins the ids with an underscore, so competition "7" and judge "42" give "7_42",
                // and any non-empty cached value counts as already notified.
                boolean visited = Boolean.TRUE.equals(map.get("isVisit"))
                        || !TextUtils.isEmpty(CacheUtils.getInstance().getString(competitionId + "_" + juryId));
                holder.informView.setVisibility(View.VISIBLE);
                // A notified judge keeps the button visible but disabled and labelled "已通知", so
                // the click listener below cannot fire for it.
                holder.informView.setEnabled(!visited);
                holder.informView.setText(visited ? "已通知" : "重发通知");
                holder.informView.setOnClickListener(v -> {
                    if (informJuryListener != null) {
                        informJuryListener.onClick(juryId, holder.getAdapterPosition());
                    }
                });
            }
            holder.removeView.setOnClickListener(v -> {
                if (removeUserListener != null) {
                    // Removing a judge reports the juryId, not a user id.
                    removeUserListener.onClick(juryId, JURY_GROUP_ID, holder.getAdapterPosition());
                }
            });
        } else {
            String userId = GeneralUtils.getV(map, "userId", "");
            String groupId = GeneralUtils.getV(map, "groupId", "");
            // Participants show their group name as the state label and are removed with their own
            // groupId.
            holder.stateView.setText(GeneralUtils.getV(map, "groupName", ""));
            // Hidden explicitly so that a holder recycled from a pending judge row does not keep
            // its resend button.
            holder.informView.setVisibility(View.GONE);
            holder.removeView.setOnClickListener(v -> {
                if (removeUserListener != null) {
                    removeUserListener.onClick(userId, groupId, holder.getAdapterPosition());
                }
            });
        }
    }

    public static class ViewHolder extends BaseViewHolder {

        public TextView lettersView, userNameView, stateView, informView, removeView;
        public SelectableRoundedImageView headPicView;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            lettersView = itemView.findViewById(R.id.tv_letters);
            headPicView = itemView.findViewById(R.id.iv_head_pic);
            userNameView = itemView.findViewById(R.id.tv_user_name);
            stateView = itemView.findViewById(R.id.tv_state);
            informView = itemView.findViewById(R.id.tv_inform);
            removeView = itemView.findViewById(R.id.tv_remove);
        }
    }
}
