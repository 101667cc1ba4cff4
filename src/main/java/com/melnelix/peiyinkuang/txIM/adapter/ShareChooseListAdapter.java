/*
 * Lists groups a share can be sent to, each row showing a group name and picture. Optional header
 * labels mark a recent-sessions part and an all-groups part. Tapping a row sends shareData to that
 * row's group id, through the share callback when musicId is set and as a plain message otherwise.
 * When enableShare is false, rows are created but nothing is bound to them.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class ShareChooseListAdapter extends RcvBaseAdapter<Map>{

    private String shareData;
    private String musicId;
    /**
     * Index of the first row of the all-groups part. A value of 0 means no headers are drawn even
     * when sections are on.
     */
    private int sectionPosition = 0;
    private boolean showSections;
    private boolean enableShare;
    /**
     * shareData is the payload sent when a row is tapped. A non-empty musicId sends the tap through
     * the share callback instead of a plain send.
     */
    public ShareChooseListAdapter(Context context, List data, boolean enableShare, String shareData, String musicId) {
        super(context, data);
        this.enableShare = enableShare;
        this.shareData = shareData;
        this.musicId = musicId;
    }

    /**
     * Also turns sections on, so only a later setShowSections(false) hides the headers again.
     */
    public void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
        this.showSections = true;
    }

    public void setShowSections(boolean showSections) {
        this.showSections = showSections;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_group_share_choose);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map map = mData.get(position);
        // Id, picture path and name default to empty strings when absent.
        String group_id = map.get("groupId") == null ? "" : map.get("groupId").toString();
        String group_pic = map.get("groupPath") == null ? "" : map.get("groupPath").toString();
        String group_name = map.get("groupName") == null ? "" : map.get("groupName").toString();
        if (enableShare) {
            // Headers need enableShare, showSections and a nonzero sectionPosition. With
            // sectionPosition 5, row 0 gets the recent-sessions label, row 5 gets the all-groups
            // label, and every other row hides its tag.
            if (showSections) {
                if (sectionPosition != 0) {
                    if (position == 0) {
                        viewHolder.tagView.setText("本地最近会话");
                        viewHolder.tagView.setVisibility(View.VISIBLE);
                    } else if (position == sectionPosition) {
                        viewHolder.tagView.setText("我的全部群组");
                        viewHolder.tagView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.tagView.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.tagView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.tagView.setVisibility(View.GONE);
            }
            viewHolder.nameView.setText(group_name);
            GlobalUtil.imageLoad(viewHolder.headerImage, "https://media.example" + group_pic);
            // Set on every bind so the tap carries this row's group id, not one from an earlier
            // row that used the view.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(musicId)) {
                        TIMSendMessageUtils.sendShareCallback(getContext(), shareData, true, group_id, musicId);
                    } else {
                        TIMSendMessageUtils.sendMessage(getContext(), shareData, true, group_id);
                    }
                }
            });
        }
    }

    public static class ViewHolder extends BaseViewHolder{

        public View itemView;
        public TextView nameView;
        public TextView tagView;
        public SelectableRoundedImageView headerImage;

        public ViewHolder(ViewGroup parentView, int layoutId) {
            super(parentView, layoutId);
        }

        @Override
        public void onInitializeView(View root) {
            itemView = root;
            tagView = root.findViewById(R.id.tag);
            headerImage = itemView.findViewById(R.id.iv_header);
            nameView = itemView.findViewById(R.id.tv_name);
        }
    }

}
