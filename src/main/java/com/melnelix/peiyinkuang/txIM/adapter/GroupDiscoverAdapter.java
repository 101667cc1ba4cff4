/*
 * Shows discoverable groups as rows with avatar, name, description and member count, and opens a
 * group info screen when a row is tapped. Each item is a string-keyed map. onCreateBaseViewHolder
 * builds a ViewHolder whose onInitializeView caches the child views once. onBindBaseViewHolder
 * then reads the map at the position and fills those cached views.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.txIM.activity.GroupInfoActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

public class GroupDiscoverAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public GroupDiscoverAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_group_discover);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> bean = mData.get(position);

        // A missing key or a null value becomes an empty string, and other values go through
        // toString, so an Integer 12 stored under groupUserCount becomes "12".
        String groupPath = bean.get("groupPath") == null ? "" : bean.get("groupPath").toString();
        String groupName = bean.get("groupName") == null ? "" : bean.get("groupName").toString();
        String groupDesc = bean.get("groupDesc") == null ? "" : bean.get("groupDesc").toString();
        String groupUserCount = bean.get("groupUserCount") == null ? "" : bean.get("groupUserCount").toString();
        String groupId = bean.get("groupId") == null ? "" : bean.get("groupId").toString();
        
        // The limit defaults to 0 when absent. The cast unboxes through Integer, so a present
        // value must be stored as an Integer; a Long or Double fails the cast.
        int userCountLimit = 0;
        if (bean.get("userCountLimit") != null){
            userCountLimit = (int) bean.get("userCountLimit");
        }

        // The path is appended to a fixed CDN prefix, so an empty groupPath leaves just the
        // prefix.
        String pictureTxt = "https://cdn.example" + groupPath;

        GlobalUtil.imageLoad(viewHolder.avatar, pictureTxt);
        viewHolder.nameText.setText(groupName);
        viewHolder.noticeText.setText(groupDesc);
        // With count "12" and limit 50 the row shows "12/50". With no stored limit it shows
        // "12/0". VISIBLE is set again because a recycled row may have been hidden by an earlier
        // item.
        if(!TextUtils.isEmpty(groupUserCount)){
            viewHolder.memberCountText.setText(groupUserCount + "/" + userCountLimit);
            viewHolder.memberCountText.setVisibility(View.VISIBLE);
        }else{
            viewHolder.memberCountText.setVisibility(View.GONE);
        }

        // A fresh listener is set on every bind, so a recycled row opens the group of the item it
        // now shows, captured in groupId.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(GroupInfoActivity.createIntent(getContext(), groupId));
            }
        });
    }


    public static class ViewHolder extends BaseViewHolder {

        public View rootView;
        public CircleImageView avatar;
        public TextView nameText;
        public TextView noticeText;
        public TextView memberCountText;
        public TextView livenessText;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            // The whole row view is the click target used in onBindBaseViewHolder.
            this.rootView = itemView;
            avatar = itemView.findViewById(R.id.iv_photo);
            nameText = rootView.findViewById(R.id.tv_name);
            noticeText = rootView.findViewById(R.id.tv_notice);
            memberCountText = rootView.findViewById(R.id.tv_member);
            livenessText = rootView.findViewById(R.id.tv_liveness);
        }

    }
}
