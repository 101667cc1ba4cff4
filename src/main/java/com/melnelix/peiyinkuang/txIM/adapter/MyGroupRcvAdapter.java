/*
 * Lists groups from maps, reusing GroupDiscoverAdapter's view holder and discover layout. It shows
 * each group's cover, name, description and a member count against its limit. A tap opens the
 * group conversation when both the group id and the name are present.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.txIM.activity.GroupConversationActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class MyGroupRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {
    public MyGroupRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // The holder is borrowed from GroupDiscoverAdapter, so the discover layout must provide
        // every view that holder looks up.
        return new GroupDiscoverAdapter.ViewHolder(parent, R.layout.item_group_discover);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseViewHolder, final int position) {
        GroupDiscoverAdapter.ViewHolder holder = (GroupDiscoverAdapter.ViewHolder) baseViewHolder;
        Map<String, Object> data = mData.get(position);

        String img_url = data.get("groupPath") == null ? "": data.get("groupPath").toString();
        String name = data.get("groupName") == null ? "": data.get("groupName").toString();
        String notice = data.get("groupDesc") == null ? "": data.get("groupDesc").toString();
        String num = data.get("groupUserCount") == null ? "": data.get("groupUserCount").toString();
        String groupId = data.get("groupId") == null ? "": data.get("groupId").toString();
        // The cast needs an Integer value under userCountLimit. A missing key gives 0, so a count
        // of 12 shows as "12/0".
        int userCountLimit = data.get("userCountLimit") == null ? 0:(int)data.get("userCountLimit");

        img_url = "https://media.example" + img_url;
        GlobalUtil.imageLoad(holder.avatar,img_url);

        holder.nameText.setText(name);
        holder.noticeText.setText(notice);
        // Shows text such as "12/50". When the count is missing, the text is cleared.
        if (!"".equals(num)){
            holder.memberCountText.setText(num+"/"+userCountLimit);
        } else {
            holder.memberCountText.setText("");
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: an empty groupId or an empty name makes the tap do nothing, and no
                // conversation opens.
                if (!"".equals(groupId) && !TextUtils.isEmpty(name)) {
                    GroupConversationActivity.startConversation(getContext(),groupId,name);
                }
            }
        });
    }

}
