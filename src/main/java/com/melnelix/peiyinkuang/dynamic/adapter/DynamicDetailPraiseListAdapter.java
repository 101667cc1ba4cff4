/*
 * Shows the avatars of users who liked a post as a row of circular images, each opening that
 * user's profile when tapped. Avatar paths are appended to the media host. The profile intent gets
 * the tapped user's createId and the current user's id from SettingUtil.getUserInfo.
 */
package com.melnelix.peiyinkuang.dynamic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

public class DynamicDetailPraiseListAdapter extends RcvBaseAdapter<Map<String, Object>> {
    /**
     * Kept so that openUserProfile can start activities outside the binding call.
     */
    private Context context;

    public DynamicDetailPraiseListAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
        this.context = context;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_dynamic_praise_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        // The map is read before the holder type check, so every position needs a map in mData.
        Map<String, Object> data = mData.get(position);
        String headPicture = data.get("headPicture") == null ? "" : data.get("headPicture").toString();
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            GlobalUtil.imageLoad(viewHolder.avatarView, "https://media.example" + headPicture);
            viewHolder.avatarView.setOnClickListener(v -> openUserProfile(data, v));
        }
    }

    private void openUserProfile(Map<String, Object> data, View view) {
        // A missing createId is passed on as an empty string.
        String createId = data.get("createId") == null ? "" : data.get("createId").toString();
        context.startActivity(OtherPeopleHomePageActivity.createIntent(context,
                createId,
                SettingUtil.getUserInfo(context).getUserId()));
    }

    // Shows at most 7 avatars
    @Override
    public int getItemCount() {
        // For example, 10 likers give 7 items, 3 likers give 3 items, and null data gives 0.
        return mData == null ? 0 : mData.size() > 7 ? 7 : mData.size();
    }

    public static class ViewHolder extends BaseViewHolder {
        public View itemView;
        public CircleImageView avatarView;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View rootView) {
            itemView = rootView;
            avatarView = rootView.findViewById(R.id.iv);
        }
    }
}
