/*
 * Lists members who can be invited to a group, each row with an invite button and an optional
 * multi-select mode. Selection is kept in two places: each entity's select flag and the
 * selectedEntities set. Row taps keep the two in step and report the set size through
 * InviteListener.onSelectionCountChanged. Outside select mode a row tap opens the member's home
 * page, and binding clears any leftover flag. setSelectMode rebinds every row and, when turning
 * the mode on, starts the selection from empty.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.model.InviteMemberEntity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupInviteMemberListAdapter extends RcvBaseAdapter<InviteMemberEntity> {
    /**
     * Optional host callback; while null, selection counts and invite taps are not reported.
     */
    private InviteListener listener;
    private boolean selectMode = false;
    /**
     * Chosen entities in select mode; HashSet membership uses InviteMemberEntity's equals and
     * hashCode.
     */
    private Set<InviteMemberEntity> selectedEntities = new HashSet<>();

    public GroupInviteMemberListAdapter(Context context, List<InviteMemberEntity> models) {
        super(context, models);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new InviteViewHolder(parent, R.layout.item_group_invite_member);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        InviteViewHolder viewHolder = (InviteViewHolder) holder;
        final InviteMemberEntity member = mData.get(position);

        // 选择模式处理
        if (selectMode) {
            viewHolder.selectIcon.setSelected(member.isSelect());
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            // Flags are cleared lazily, only for rows that get bound. selectedEntities is not
            // emptied here, so getSelectedEntities still holds earlier picks until select mode is
            // turned on again.
            if (member.isSelect()){
                mData.get(position).setSelect(false);
            }
            viewHolder.selectIcon.setVisibility(View.GONE);
        }

        // 邀请状态
        if (member.isInvite()) {
            viewHolder.inviteText.setText("已邀请");
            viewHolder.inviteText.setSelected(true);
        } else {
            viewHolder.inviteText.setText("邀请TA");
            viewHolder.inviteText.setSelected(false);
        }

        // 基本信息绑定
        viewHolder.nameText.setText(member.getCreateUserName());
        GlobalUtil.imageLoadNoDefault(viewHolder.avatar, "https://cdn.example" + member.getHeadPicture());

        // 点击事件
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode) {
                    // Tapping an unselected row sets its flag to true, adds it to the set, rebinds
                    // only that row so its icon turns selected, and reports a count of 1. A second
                    // tap reverses each step and reports 0.
                    InviteMemberEntity inviteMemberEntity = mData.get(position);
                    inviteMemberEntity.setSelect(!inviteMemberEntity.isSelect());
                    if (inviteMemberEntity.isSelect()) {
                        selectedEntities.add(inviteMemberEntity);
                    } else {
                        selectedEntities.remove(inviteMemberEntity);
                    }
                    notifyItemChanged(position);
                } else {
                    getContext().startActivity(
                            OtherPeopleHomePageActivity.createIntent(
                                    getContext(),
                                    member.getCreateId() + "",
                                    SettingUtil.getUserId()
                            )
                    );
                }

                // 更新选中数量
                if (listener != null) {
                    // This runs after either branch, so opening a home page also reports the
                    // count, unchanged.
                    listener.onSelectionCountChanged(selectedEntities.size());
                }
            }
        });

        // 邀请按钮点击
        viewHolder.inviteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already-invited member gets a toast and no callback. Otherwise the listener
                // receives the row position and the creator id as a string.
                if (member.isInvite()) {
                    ToastUtil.showToastCenter("😄 今日已邀请过TA了");
                } else if (listener != null) {
                    listener.onInviteClick(position, String.valueOf(member.getCreateId()));
                }
            }
        });
    }

    public void setListener(InviteListener listener) {
        this.listener = listener;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Turning the mode on clears the flags of previously chosen entities and empties the set, so
     * counting starts at zero. Turning it off leaves the set as it is. notifyDataSetChanged
     * rebinds every row so the select icons appear or hide.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (selectMode) {
            for (InviteMemberEntity entity : selectedEntities) {
                entity.setSelect(false);
            }
            selectedEntities.clear();
        }
        notifyDataSetChanged();
    }

    public Set<InviteMemberEntity> getSelectedEntities() {
        // Returns the live set rather than a copy, so changes made by a caller alter the adapter's
        // selection state.
        return selectedEntities;
    }

    private static class InviteViewHolder extends BaseViewHolder{

        private SelectableRoundedImageView avatar;
        private TextView nameText;
        private TextView inviteText;
        private ImageView selectIcon;
        private View rootView;

        public InviteViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            avatar = itemView.findViewById(R.id.iv_header);
            nameText = rootView.findViewById(R.id.tv_name);
            inviteText = rootView.findViewById(R.id.tv_add);
            selectIcon = rootView.findViewById(R.id.iv_select);

            LinearLayout llContent = rootView.findViewById(R.id.ll_content);
            // Sets the row content container to the full screen width once, when the holder is
            // created.
            LayoutUtils.setLayoutWidth(llContent, ScreenUtils.getScreenWidth());
        }
    }

    /**
     * Callbacks from rows to the host screen: the selection size after a row tap, and invite
     * requests for members not yet invited.
     */
    public interface InviteListener {
        void onSelectionCountChanged(int count);
        void onInviteClick(int position, String createId);
    }
}
