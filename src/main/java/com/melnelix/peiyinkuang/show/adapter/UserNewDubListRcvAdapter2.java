/*
 * Binds work maps into the recommended-works row holder from NetFriendRecommendAdapter. It then
 * overwrites the holder's play and praise counts with formatted numbers and puts the play icon to
 * the left of the play count.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.TextUtil;

import java.util.List;
import java.util.Map;

public class UserNewDubListRcvAdapter2 extends RcvBaseAdapter<Map<String, Object>> {

    public UserNewDubListRcvAdapter2(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new NetFriendRecommendAdapter.MyViewHolder(parent, R.layout.item_net_friend_rcd_works);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        NetFriendRecommendAdapter.MyViewHolder holder = (NetFriendRecommendAdapter.MyViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // setData fills the shared holder first; the count lines run after it, so their text is
        // what stays.
        holder.setData(map);
        // Counts must be stored as Integer objects for this cast; a missing key counts as 0.
        int playCount = map.get("playCount") == null ? 0 : (Integer) map.get("playCount");
        int praiseCount = map.get("praiseCount") == null ? 0 : (Integer) map.get("praiseCount");

        holder.playCountText.setText(TextUtil.intFormatFloat(playCount));
        holder.praiseCountText.setText(TextUtil.intFormatFloat(praiseCount));

        // The icon is set on every bind, so recycled holders always show it.
        GeneralUtils.drawableLeft(holder.playCountText , R.mipmap.icon_course_playcount);
    }
}
