/*
 * Shows group members in letter sections like a sorted contact list. Each row carries a sex icon,
 * an owner or admin tag, a "me" marker and an inactivity tag worked out from loginTime against
 * currentTime. Remove icons appear in manage mode. A row tap opens the member's home page, or in
 * pick mode reports the member's user id to MemberClickListener unless the member is the current
 * user. setCurrentTime should be called before rows bind, because it is the reference for every
 * inactivity tag, and setManageMode rebinds all rows.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.txIM.model.GroupMemberModel;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;

/**
 * 群成员列表适配器
 */
public class GroupMemberSortAdapter extends RcvBaseAdapter<GroupMemberModel> {

    private MemberClickListener listener;
    /**
     * Subtracted from each member's nonzero loginTime, so it must use the same unit. It stays 0
     * until setCurrentTime is called.
     */
    private long currentTime;   // 当前时间
    private RemoveClickListener removeListener;     // 移除成员监听
    private boolean manageMode = false;   //管理模式
    /**
     * Fixed at construction, and read in onItemClick.
     */
    private boolean pickMode;   //点击成员返回数据
    /**
     * When true, admin rows in manage mode also get an invisible remove icon, like the owner.
     */
    private boolean hideAdminRemove;

    public GroupMemberSortAdapter(Context context, List<GroupMemberModel> list, boolean pickMode, boolean hideAdminRemove) {
        super(context, list);
        this.pickMode = pickMode;
        this.hideAdminRemove = hideAdminRemove;
    }

    public void setListener(MemberClickListener listener) {
        this.listener = listener;
    }


    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_group_member_list);
    }

    @Override
    public void onBindBaseViewHolder(final BaseViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        int section = getFirstLetter(position);
        GroupMemberModel groupMemberModel = mData.get(position);
        // For letters A, A, B, rows 0 and 2 show "A  (2人)" and "B  (1人)". Row 1 hides its header
        // because the first 'A' is row 0. The header needs letters to start with a character that
        // uppercasing leaves unchanged, since the raw char is compared with uppercased initials.
        if (position == findPositionForSection(section)) {
            viewHolder.tagText.setVisibility(View.VISIBLE);
            int num = countSameLetter(position, groupMemberModel.getLetters());
            viewHolder.tagText.setText(groupMemberModel.getLetters() + "  (" + num + "人)");
        } else {
            viewHolder.tagText.setVisibility(View.GONE);
        }
        viewHolder.nameText.setText(mData.get(position).getName());

        // Sex "1" gets the girl icon. Any other value, including null, gets the boy icon.
        if ("1".equals(groupMemberModel.getSex())) {
            GeneralUtils.drawableRight(viewHolder.nameText, R.mipmap.icon_sex_girl);
        } else {
            GeneralUtils.drawableRight(viewHolder.nameText, R.mipmap.icon_sex_boy);
        }

        GlobalUtil.imageLoad(viewHolder.avatar, "https://cdn.example" + groupMemberModel.getHeadPicture());
        //用户标签：0表示群主；2表示管理员
        String state = groupMemberModel.getState();

        if ("2".equals(state)) {
            viewHolder.userTagText.setText("管理员");
            // Visibility is restored only from GONE, which a recycled holder may carry from a
            // plain member row.
            if (viewHolder.userTagText.getVisibility() == View.GONE) {
                viewHolder.userTagText.setVisibility(View.VISIBLE);
            }
        } else if ("0".equals(state)) {
            viewHolder.userTagText.setText("群主");
            if (viewHolder.userTagText.getVisibility() == View.GONE) {
                viewHolder.userTagText.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.userTagText.setVisibility(View.GONE);
        }

        //判断是否是我注册的账号，如果是，用户名后面加个（我）标识
        if (groupMemberModel.isMe()){
            viewHolder.meText.setVisibility(View.VISIBLE);
        }else {
            viewHolder.meText.setVisibility(View.GONE);
        }

        //显示最后一次登录时间，超过半年头像变成灰色
        if (groupMemberModel.getLoginTime() == 0) {
            viewHolder.loginTimeText.setVisibility(View.GONE);
            viewHolder.avatar.setGray(false);
        } else {
            long sinceLogin = currentTime - groupMemberModel.getLoginTime();
            long month = DateUtil.toMonths(sinceLogin);
            // Thresholds are checked from the highest down. A member 7 months out gets the
            // half-year tag and a gray avatar, one 4 months out gets the 3-month tag, and under 1
            // month no tag shows.
            if (month >= 6) {
                applyTagState(viewHolder.loginTimeText, "超过半年未冒泡", viewHolder.avatar, true);
            } else if (month >= 3) {
                applyTagState(viewHolder.loginTimeText, "超过3个月未冒泡", viewHolder.avatar, false);
            } else if (month >= 1) {
                applyTagState(viewHolder.loginTimeText, "超过1个月未冒泡", viewHolder.avatar, false);
            } else {
                viewHolder.loginTimeText.setVisibility(View.GONE);
                viewHolder.avatar.setGray(false);
            }
        }

        if (manageMode){
            // Shown first, then hidden for the owner always and for admins only when
            // hideAdminRemove is set. INVISIBLE keeps the icon's space reserved in the row.
            viewHolder.removeIcon.setVisibility(View.VISIBLE);
            //群主角色不可变更
            if ("0".equals(state)){
                viewHolder.removeIcon.setVisibility(View.INVISIBLE);
            }else {
                if (hideAdminRemove){
                    //管理员角色不可变更
                    if ("2".equals(state)) {
                        viewHolder.removeIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // The click is wired only if setRemoveListener ran before this bind. A listener set
            // later needs a rebind before it takes effect.
            if (removeListener != null){
                viewHolder.removeIcon.setOnClickListener(view -> onRemoveClick(groupMemberModel, position, view));
            }
        }else {
            viewHolder.removeIcon.setVisibility(View.GONE);
        }
        // The lambda captures this row's model, so a recycled row acts on its current member.
        viewHolder.itemView.setOnClickListener(view -> onItemClick(groupMemberModel, view));
    }

    private void onRemoveClick(GroupMemberModel memberModel, int position, View view){
        // removeListener is non-null here, because the icon's click listener is only attached when
        // it was set.
        removeListener.onRemoveClick(memberModel, position);
    }


    private void onItemClick(GroupMemberModel groupMemberModel, View view){
        String memberUserId = groupMemberModel.getUserId();
        String userId = SettingUtil.getUserId();
        if (pickMode){
            // In pick mode a tap on the current user's own row is ignored. Other rows report their
            // user id only if a listener is set.
            if (TextUtils.equals(memberUserId, userId)){
                return;
            }
            if (listener != null){
                listener.onMemberClick(memberUserId);
            }
        }else {
            getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), memberUserId, userId));
        }
    }

    private void applyTagState(final TextView textView, final String content,
                               final CircleImageView avatar, final boolean gray) {
        // Shows the inactivity text and sets the avatar's gray state together, so each bind resets
        // both.
        textView.setText(content);
        textView.setVisibility(View.VISIBLE);
        avatar.setGray(gray);
    }

    public void setRemoveListener(RemoveClickListener removeListener) {
        this.removeListener = removeListener;
    }

    private int getFirstLetter(int position) {
        // letters must be non-empty, or charAt(0) throws StringIndexOutOfBoundsException.
        return mData.get(position).getLetters().charAt(0);
    }

    public int findPositionForSection(int ascii) {
        // A linear scan per bind that returns the first match, or -1 when none matches.
        for (int i = 0; i < mData.size(); i++) {
            String sortStr = mData.get(i).getLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == ascii) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 统计同一字母中人员数量
     */
    private int countSameLetter(int position, String letter) {
        int num = 0;
        // Compares whole letters strings exactly and stops at the first differing row, so the
        // count is right only when equal letters are adjacent.
        while (position < mData.size() && mData.get(position).getLetters().equals(letter)) {
            num++;
            position++;
        }
        return num;
    }

    public boolean isManageMode() {
        return manageMode;
    }

    public void setManageMode(boolean manageMode) {
        this.manageMode = manageMode;
        // Rebinds all rows so remove icons appear or disappear at once.
        notifyDataSetChanged();
    }

    /**
     * Receives a member's user id when a row is tapped in pick mode.
     */
    public interface MemberClickListener {
        void onMemberClick(String memberUserId);
    }

    /**
     * Receives the member and its bind-time position when a remove icon is tapped in manage mode.
     */
    public interface RemoveClickListener {
        void onRemoveClick(GroupMemberModel memberModel, int position);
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
            // The content container is set to full screen width, using the utilcode library's
            // ScreenUtils.
            LayoutUtils.setLayoutWidth(itemView.findViewById(R.id.ll_content), ScreenUtils.getScreenWidth());
        }
    }

}
