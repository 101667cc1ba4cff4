/*
 * Lists group members in letter sections, with a header on the first row of each letter showing
 * the letter and how many rows share it. The sections rely on mData being sorted so that equal
 * letters strings sit next to each other. findPositionForSection finds the first row whose
 * uppercased initial matches, and countSameLetter counts the run from there. The shared row
 * layout's role tag, me marker, login time and remove icon are hidden on every bind, and avatars
 * are never gray. A row tap reports its position through OnIntClickListener.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.txIM.model.GroupMemberModel;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;

public class GroupMemberListAdapter extends RcvBaseAdapter<GroupMemberModel> {

    private OnIntClickListener listener;

    public GroupMemberListAdapter(Context context, List<GroupMemberModel> list) {
        super(context, list);
    }

    public void setListener(OnIntClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_group_member_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // The raw first char is compared with uppercased initials in findPositionForSection. A
        // header therefore shows only when letters begins with a character that uppercasing leaves
        // unchanged.
        int firstLetter = getFirstLetter(position);
        GroupMemberModel memberModel = mData.get(position);

        // For letters A, A, B: row 0 is the first 'A' and shows "A  (2人)". Row 1 finds 0, not
        // itself, so its header is hidden. Row 2 shows "B  (1人)".
        if (position == findPositionForSection(firstLetter)) {
            viewHolder.tagText.setVisibility(View.VISIBLE);
            // The run is counted by comparing the whole letters string, not just its first char.
            int num = countSameLetter(position, memberModel.getLetters());
            viewHolder.tagText.setText(memberModel.getLetters() + "  (" + num + "人)");
        } else {
            viewHolder.tagText.setVisibility(View.GONE);
        }

        viewHolder.nameText.setText(mData.get(position).getName());
        GlobalUtil.imageLoad(viewHolder.avatar, memberModel.getHeadPicture());
        // These parts of the layout are unused by this adapter and are reset on each bind, along
        // with the gray state.
        viewHolder.userTagText.setVisibility(View.GONE);
        viewHolder.meText.setVisibility(View.GONE);
        viewHolder.loginTimeText.setVisibility(View.GONE);
        viewHolder.avatar.setGray(false);
        viewHolder.removeIcon.setVisibility(View.GONE);

        // The lambda captures the position given at bind time.
        viewHolder.itemView.setOnClickListener(view -> onItemClick(position, view));
    }

    private void onItemClick(int position, View view) {
        if (listener != null) {
            listener.onClick(position);
        }
    }

    private int getFirstLetter(int position) {
        // letters must be non-empty, or charAt(0) throws StringIndexOutOfBoundsException.
        return mData.get(position).getLetters().charAt(0);
    }

    public int findPositionForSection(int letterAscii) {
        // A linear scan on every bind, so each bind costs time proportional to the list size. It
        // returns -1 when no row matches.
        for (int i = 0; i < mData.size(); i++) {
            String firstPinyin = mData.get(i).getLetters();
            if (firstPinyin.toUpperCase().charAt(0) == letterAscii) {
                return i;
            }
        }
        return -1;
    }

    private int countSameLetter(int position, String pinyin) {
        int num = 0;
        // Counting stops at the first row whose letters differ or at the end of the list, so only
        // a contiguous run is counted.
        while (position < mData.size() && mData.get(position).getLetters().equals(pinyin)) {
            num++;
            position++;
        }
        return num;
    }

    public static class ViewHolder extends BaseViewHolder {
        TextView tagText, nameText, userTagText, meText, loginTimeText;
        CircleImageView avatar;
        ImageView removeIcon;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            removeIcon = itemView.findViewById(R.id.iv_remove_member);
            tagText = itemView.findViewById(R.id.tag);
            nameText = itemView.findViewById(R.id.name);
            meText = itemView.findViewById(R.id.tv_me);
            loginTimeText = itemView.findViewById(R.id.tv_login_time);
            userTagText = itemView.findViewById(R.id.tv_user_tag);
            avatar = itemView.findViewById(R.id.iv_user_pic);
            avatar.setBorderWidth(0);
            // Sets the content container to the full screen width when the holder is created.
            LayoutUtils.setLayoutWidth(itemView.findViewById(R.id.ll_content), ScreenUtils.getScreenWidth());
        }
    }
}
