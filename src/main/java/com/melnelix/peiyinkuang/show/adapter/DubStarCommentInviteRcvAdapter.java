/*
 * Binds each invitation map into a row with the inviter's head, the dub cover, the dub name, the
 * inviter's name and the time. Every value is read through GeneralUtils.getV with an empty
 * default. The click handler captures the row's logId at bind time and starts
 * InvitationToCommentNotifyActivity with it; the adapter keeps no other state.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.InvitationToCommentNotifyActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * My comment invitations: who invited, which dub, when. A tap opens the invitation by its logId.
 */
public class DubStarCommentInviteRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public DubStarCommentInviteRcvAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_im_jury_invite);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // Read before the click handler is built so the lambda carries this row's id; an absent
        // key gives "".
        String logId = GeneralUtils.getV(map, "logId", "");
        holder.titleText.setText(GeneralUtils.getV(map, "videoName", ""));
        // The content line shows the inviter's name, while the title shows the dub name.
        holder.contentText.setText(GeneralUtils.getV(map, "userName", ""));
        holder.timeText.setText(GeneralUtils.getV(map, "createTime", ""));
        // Both images load from the media host prefix plus the stored relative path; a missing
        // path leaves only the prefix.
        GlobalUtil.imageLoad(holder.coverImage, "https://media.example" + GeneralUtils.getV(map, "coverPath", ""));
        GlobalUtil.imageLoad(holder.userImage, "https://media.example" + GeneralUtils.getV(map, "headPicture", ""));
        holder.itemView.setOnClickListener(v -> InvitationToCommentNotifyActivity.start(getContext(), logId));
    }

    /**
     * Holds the views of item_im_jury_invite, looked up once when the holder is created.
     */
    public static class ViewHolder extends BaseViewHolder {
        public SelectableRoundedImageView userImage;
        public SelectableRoundedImageView coverImage;
        public TextView titleText;
        public TextView contentText;
        public TextView timeText;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            // The inviter's head goes into iv_from_user and the dub cover into iv_pic.
            userImage = itemView.findViewById(R.id.iv_from_user);
            coverImage = itemView.findViewById(R.id.iv_pic);
            titleText = itemView.findViewById(R.id.tv_title);
            contentText = itemView.findViewById(R.id.tv_content);
            timeText = itemView.findViewById(R.id.tv_time);
        }
    }
}
