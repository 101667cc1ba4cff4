/*
 * Binds master maps into user rows through the static bindMaster, which MasterRankRcvAdapter also
 * calls, so both lists share one row logic. bindMaster lets the UserViewHolder fill its own fields
 * from the map, sets the name, and picks the follow button's text and background from isFollow. It
 * then wires two clicks: the button forwards userId and position to the listener, and the row
 * opens the user's home page with the current user's id. The adapter only hands over the row map,
 * its index and the listener.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import java.util.List;
import java.util.Map;

/**
 * Dub masters: head, name, signature, fans and works, and a follow button ("isFollow" "0" =
 * followed, "1" = not, as the fragments that flip it read it). The follow button reports the userId and data index; a tap on the row opens the
 * user's home page.
 */
public class MasterDubRcvAdapter extends RcvBaseAdapter<Map<Object, Object>> {

    /**
     * Optional; without it, taps on the follow button do nothing.
     */
    private OnStringIntClickListener followClickListener;

    public MasterDubRcvAdapter(Context context, List<Map<Object, Object>> list) {
        super(context, list);
    }

    public void setOnFollowClickListener(OnStringIntClickListener followClickListener) {
        this.followClickListener = followClickListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_search_user);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        // The map is passed as a raw Map to match bindMaster's String-keyed parameter;
        // followButton is the holder's followText.
        bindMaster(getContext(), holder, holder.followButton, (Map) mData.get(position), position, followClickListener);
    }

    /**
     * Fills a master row from its map; shared with MasterRankRcvAdapter.
     */
    static void bindMaster(Context context, SearchRcvAdapter.UserViewHolder holder, TextView followButton,
                           Map<String, Object> map, int position, OnStringIntClickListener followClickListener) {
        // Missing keys become "", so the row still binds and its clicks carry an empty id.
        String userId = map.get("userId") == null ? "" : map.get("userId").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        holder.bind(map);
        holder.userNameText.setText(userName);
        // String.valueOf turns a missing value into "null". So only a stored "0" or integer 0
        // shows as followed; anything else shows the follow prompt.
        if ("0".equals(String.valueOf(map.get("isFollow")))) {
            followButton.setText("已关注");
            followButton.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
        } else {
            followButton.setText("+关注");
            followButton.setBackgroundResource(R.drawable.bg_radius50_mainpink);
        }
        followButton.setOnClickListener(v -> {
            // position is the one captured at this bind, so the listener can update that map and
            // redraw the row.
            if (followClickListener != null) followClickListener.onClick(userId, position);
        });
        // The second id is the signed-in user's id from SettingUtil, read when the row is tapped.
        holder.rootView.setOnClickListener(v -> context.startActivity(
                OtherPeopleHomePageActivity.createIntent(context, userId, SettingUtil.getUserId())));
    }

    public static class ViewHolder extends SearchRcvAdapter.UserViewHolder {
        public TextView followButton;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View rootView) {
            super.onInitializeView(rootView);
            // Exposes the inherited followText under this name for bindMaster.
            followButton = followText;
        }
    }
}
