/*
 * Lists users returned by a judge search, loading each avatar, colouring the searched text inside
 * the name with markKeyword, and reporting invite taps through inviteClickListener. setKeyword
 * must be called before rows are bound for the marks to match the current search. markKeyword is
 * package-visible so that the participant search list reuses the same marking.
 */
package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

/**
 * Users found when searching for judges to invite. The searched text is marked in each name, and
 * the invite button reports the user's id and row.
 */
public class CompetitionJudgesSearchAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Starts empty, so names render unmarked until a keyword is set.
     */
    private String keyword = "";
    private OnStringIntClickListener inviteClickListener;

    public CompetitionJudgesSearchAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    public void setKeyword(String keyword) {
        // Null is stored as empty, which markKeyword treats as no keyword.
        this.keyword = keyword == null ? "" : keyword;
    }

    public void setOnInviteClickListener(OnStringIntClickListener listener) {
        this.inviteClickListener = listener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_user_search);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String userId = map.get("userId") == null ? "" : map.get("userId").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();

        GlobalUtil.imageLoad(holder.headPicView, "https://media.app.example" + headPicture);
        holder.userNameView.setText(markKeyword(userName, keyword));
        holder.actionView.setText("邀请");
        holder.actionView.setOnClickListener(v -> {
            if (inviteClickListener != null) {
                // The row position is read at tap time, so it is -1 if the holder has been
                // detached.
                inviteClickListener.onClick(userId, holder.getAdapterPosition());
            }
        });
    }

    /**
     * The name with each occurrence of the keyword coloured (case is ignored).
     */
    static CharSequence markKeyword(String text, String keyword) {
        // An empty keyword must return early, because indexOf("") would match at 0 with length 0
        // and the loop below would never advance.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // Matching runs on lower-cased copies, so the key "AN" also marks "an" in the name, while
        // the colour is laid over the original text.
        String lowerText = text.toLowerCase();
        String lowerKey = keyword.toLowerCase();
        int index = lowerText.indexOf(lowerKey);
        while (index >= 0) {
            // A fresh span object is made for each match, because setting the same span object
            // again only moves it.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#24A0FF")), index,
                    index + lowerKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The next search starts after the current match, so matches never overlap: "annabann"
            // with the key "an" marks 0–2 and 5–7, then indexOf returns -1 and the loop ends.
            index = lowerText.indexOf(lowerKey, index + lowerKey.length());
        }
        return spannable;
    }

    public static class ViewHolder extends BaseViewHolder {

        public SelectableRoundedImageView headPicView;
        public TextView userNameView, actionView;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            headPicView = itemView.findViewById(R.id.iv_head_pic);
            userNameView = itemView.findViewById(R.id.tv_user_name);
            actionView = itemView.findViewById(R.id.tv_action);
        }
    }
}
