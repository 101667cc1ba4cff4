/*
 * Shows a user list in one of two row layouts, and the choice covers the whole list. While
 * headerEnabled is true, every row uses the fans layout and can carry section labels. Otherwise
 * every row uses the follow layout borrowed from SearchRcvAdapter. Both layouts read userName and
 * userId from each row map, report row taps to the OnIntClickListener by position, and open the
 * tapped user's home page from the avatar. setHeaderPosition also turns the labelled layout on.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

public class UserFansSelectListAdapter extends RcvBaseAdapter<Map<String, Object>> {

    private OnIntClickListener listener;
    /**
     * Index of the first row of the second section. With 0 no labels are shown, even while
     * headerEnabled is true.
     */
    private int headerPosition = 0;
    private boolean headerEnabled;

    public void setListener(OnIntClickListener listener) {
        this.listener = listener;
    }


    /**
     * Sets the split index and switches to the labelled layout. For example, 5 puts the first
     * label on row 0 and the second label on row 5.
     */
    public void setHeaderPosition(int headerPosition) {
        this.headerPosition = headerPosition;
        this.headerEnabled = true;
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    public UserFansSelectListAdapter(Context context, List list) {
        super(context, list);
    }


    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // Type 0 comes from getItemViewType only while headerEnabled is true; any other type gets
        // the follow-row holder.
        if (viewType == 0) {
            return new MViewHolder(parent, R.layout.item_user_fans_list);
        }else {
            return new SearchRcvAdapter.UserViewHolder(parent, R.layout.item_user_follow);
        }
    }

    @Override
    public int getItemViewType(int position){
        if (headerEnabled){
            return 0;
        }else {
            return 1;
        }
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        if (baseHolder instanceof MViewHolder) {
            MViewHolder holder = (MViewHolder) baseHolder;
            Map<String, Object> map = mData.get(position);
            // Missing keys become empty strings, so the name text and the image URL are never
            // built from null.
            String userName = (map.get("userName") == null ? "" : map.get("userName").toString());
            String headPicture = (map.get("headPicture") == null ? "" : map.get("headPicture").toString());
            String userId = (map.get("userId") == null ? "" : map.get("userId").toString());

            holder.userNameText.setText(userName);
            // headPicture is a path appended to the media host prefix; an empty path loads the
            // bare prefix.
            GlobalUtil.imageLoad(holder.headImage, "https://media.example" + headPicture);

            // Labels appear only at row 0 and at headerPosition. Every other row sets GONE
            // explicitly because holders are recycled and may still show a label from an earlier
            // bind.
            if (headerEnabled && headerPosition != 0){
                if (position == 0){
                    holder.tagText.setText("本地最近会话");
                    holder.tagText.setVisibility(View.VISIBLE);
                }else if (position == headerPosition){
                    holder.tagText.setText("关注我的好友");
                    holder.tagText.setVisibility(View.VISIBLE);
                }else {
                    holder.tagText.setVisibility(View.GONE);
                }

            }else {
                holder.tagText.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        // Reports the position captured at bind time, which is the index into
                        // mData.
                        listener.onClick(position);
                    }
                }
            });

            holder.headImage.setOnClickListener(v -> {
                openUserHomePage(userId, v);
            });
        }else {
            if (baseHolder instanceof SearchRcvAdapter.UserViewHolder) {
                SearchRcvAdapter.UserViewHolder holder = (SearchRcvAdapter.UserViewHolder) baseHolder;
                Map<String, Object> map = mData.get(position);
                String userName = (map.get("userName") == null ? "" : map.get("userName").toString());
                String userId = (map.get("userId") == null ? "" : map.get("userId").toString());

                // bind fills the row from the map first. The next lines run after it, so their
                // settings for the follow text and the name are the ones that stay.
                holder.bind(map);
                holder.followText.setVisibility(View.GONE);
                holder.userNameText.setText(userName);

                holder.rootView.setOnClickListener(v -> {
                    // Row taps in this layout reach the same listener through onItemClick, again
                    // with the bind-time position.
                    onItemClick(position, v);
                });

                holder.head.setOnClickListener(v -> {
                    openUserHomeFromRow(userId, v);
                });
            }
        }

    }

    /**
     * Opens the home page of userId and passes the signed-in user's id from SettingUtil as the
     * second argument.
     */
    private void openUserHomePage(String userId, View v) {
        OtherPeopleHomePageActivity.start(getContext(), userId, SettingUtil.getUserId());
    }

    private void onItemClick(int position, View v) {
        if (listener != null){
            listener.onClick(position);
        }
    }

    /**
     * Same launch as openUserHomePage, used by the avatar in the follow-row layout.
     */
    private void openUserHomeFromRow(String userId, View v) {
        OtherPeopleHomePageActivity.start(getContext(), userId, SettingUtil.getUserId());
    }

    public static class MViewHolder extends BaseViewHolder {

        public View itemView;
        public TextView userNameText;
        public CircleImageView headImage;
        public TextView tagText;

        public MViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            // Caches the fans-row views once per holder; tagText is the section label that
            // onBindBaseViewHolder shows or hides.
            this.itemView = itemView;
            headImage = (CircleImageView) this.itemView.findViewById(R.id.iv_user_head);
            userNameText = (TextView) this.itemView.findViewById(R.id.tv_user_name);
            tagText = (TextView) this.itemView.findViewById(R.id.tag);
        }

    }
}
