/*
 * Lists users with a follow button, reusing the user row holder from the search adapter. Each row
 * reads name, follow flag, id and auth type from its map. The follow button reports its position
 * and user id to an outside listener, which can then call toggleFollow to flip the flag in the map
 * and pass it back to the base adapter. Tapping the rest of the row opens that user's home page
 * together with the current user's id.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.adapter.SearchRcvAdapter;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import java.util.List;
import java.util.Map;

/**
 * 粉丝/关注列表适配器
 **/
public class FansOrFollowRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    private OnFollowClickListener followListener;

    public FansOrFollowRcvAdapter(Context context, List mData) {
        super(context, mData);
    }

    public void setOnFollowClickListener(OnFollowClickListener followListener){
        this.followListener = followListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new SearchRcvAdapter.UserViewHolder(parent, R.layout.item_search_user);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        SearchRcvAdapter.UserViewHolder holder= (SearchRcvAdapter.UserViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String isFollow = map.get("isFollow") == null ? "" : map.get("isFollow").toString();
        String userId = map.get("userId") == null ? "" : map.get("userId").toString();
        // authType picks the badge: 1 shows the official icon, 2 the certified icon, and any other
        // value hides it, including a missing key read as 0; a present value must be a boxed
        // Integer for the cast.
        int authType = map.get("authType") == null ? 0 : (int) map.get("authType");
        holder.bind(map);
        // A flag of "0" shows as already followed on the grey background; any other value,
        // including a missing key, shows the green +follow button.
        if(TextUtils.equals(isFollow,"0")){
            holder.followText.setText("已关注");
            holder.followText.setBackgroundResource(R.drawable.bg_radius7_gray_d1d2d8);
        }else{
            holder.followText.setText("+关注");
            holder.followText.setBackgroundResource(R.drawable.bg_radius7_maingreen);
        }

        if (authType == 1) {
            holder.vipIcon.setImageResource(R.mipmap.icon_official_account);
            holder.vipIcon.setVisibility(View.VISIBLE);
        } else if (authType == 2) {
            holder.vipIcon.setImageResource(R.mipmap.icon_certified_account);
            holder.vipIcon.setVisibility(View.VISIBLE);
        } else {
            holder.vipIcon.setVisibility(View.GONE);
        }
        holder.userNameText.setText(userName);

        // The follow click handler is attached only when a listener is already set at the time
        // this row is bound.
        if(followListener != null){
            holder.followText.setOnClickListener(v -> notifyFollowClick(position,userId,v));
        }
        holder.rootView.setOnClickListener(v -> openUserHome(userId,v));

    }
    /**
     * Flips the follow flag in the row's map: "0" becomes "1", "1" becomes "0", and a missing or
     * other value becomes "1", which binds as not followed. The changed map is then passed to
     * replace at the same position.
     */
    public void toggleFollow(int position){
        Map<String, Object> userMap = mData.get(position);
        String isFollow = userMap.get("isFollow") == null ? "" : userMap.get("isFollow").toString();
        if ("0".equals(isFollow)) {
            userMap.put("isFollow","1");
        } else if ("1".equals(isFollow)) {
            userMap.put("isFollow","0");
        }else{
            userMap.put("isFollow","1");
        }
        replace(userMap, position);
    }

    private void notifyFollowClick(int position, String userId, View view) {
        followListener.onFollowClick(position,userId);
    }

    private void openUserHome(String userId, View view) {
        getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), userId, SettingUtil.getUserId()));
    }

    public interface OnFollowClickListener {
        void onFollowClick(int position,String userId);
    }
}
