/*
 * Shows a grid of user cards, three across, each bound from a String-keyed map holding avatar,
 * pendant, name, signature and follow state. A tap on the follow button only reports the holder's
 * current adapter position to the ItemClickListener given through setClickListener. A tap on the
 * card opens that user's home page when a user id is present.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;

import java.util.List;
import java.util.Map;

public class DubMasterWorksRVAdapter extends RcvBaseAdapter<Map<String, Object>>{

    /**
     * Optional; while it is null, taps on the follow button do nothing.
     */
    private ItemClickListener clickListener;

    public DubMasterWorksRVAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(viewGroup, R.layout.item_master_works_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseViewHolder, int i) {
        Map<String, Object> item = mData.get(i);
        String headPic = item.get("headPicture") == null ? "" : item.get("headPicture").toString();
        // A missing signature shows a placeholder text instead of an empty line.
        String signature = item.get("signature") == null ? "暂未设置签名" : item.get("signature").toString();
        String userName = item.get("userName") == null ? "" : item.get("userName").toString();
        String levelIcon = item.get("levelIcon") == null ? "" : item.get("levelIcon").toString();
        // Numbers are reduced to their integer value, so 0, 0.0 and the string "0" all match below.
        Object follow = item.get("follow");
        String isFollow = follow == null ? "" : follow instanceof Number ? String.valueOf(((Number) follow).intValue()) : follow.toString();
        String userId = item.get("userId") == null ? "" : item.get("userId").toString();
        String faceSurround = item.get("faceSurround") == null ? "" : item.get("faceSurround").toString();

        ViewHolder holder = (ViewHolder) baseViewHolder;
        holder.avatarView.loadAllImagesNoScheme(headPic,levelIcon,faceSurround);
        holder.userNameText.setText(userName);
        holder.descText.setText(signature);
        // "0" means already followed and "1" means not followed. Any other value shows the
        // not-followed state.
        if ("0".equals(isFollow)) {
            holder.followText.setText("已关注");
            holder.followText.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
        } else {
            holder.followText.setText("+关注");
            holder.followText.setBackgroundResource(R.drawable.bg_radius50_mainpink);
        }
        // Listeners are set again on each bind, and the follow handler reads the position at click
        // time rather than capturing i, so the reported position stays correct after items move.
        holder.followText.setOnClickListener(v -> handleFollowClick(holder, v));
        holder.itemView.setOnClickListener(v -> openUserHomePage(userId, v));
    }

    private void handleFollowClick(ViewHolder holder, View v) {
        if (clickListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the holder is no longer
            // bound when the tap arrives; the listener receives that value unchanged.
            clickListener.onClick(holder.getAdapterPosition());
        }
    }

    private void openUserHomePage(String userId, View view) {
        // An empty id means the map had no userId, so a toast reports the failure instead of
        // opening a home page.
        if (!TextUtils.isEmpty(userId)){
            getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), userId,
                    SettingUtil.getUserId()));
        }else ToastUtil.showToast("拉取该用户信息失败~");
    }

    public static class ViewHolder extends BaseViewHolder{

        public PortraitPendantImageView avatarView;
        public TextView userNameText;//用户名
        public TextView followText;//关注按钮
        public TextView descText;//简介
        public View itemView;

        public ViewHolder(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        @Override
        public void onInitializeView(View childView) {
            itemView = childView;
            avatarView = itemView.findViewById(R.id.ppv_head);
            userNameText = itemView.findViewById(R.id.tv_user_name);
            followText = itemView.findViewById(R.id.tv_user_work);
            descText = itemView.findViewById(R.id.tv_user_desc);

            int width = ScreenUtils.getScreenWidth();

            // Three columns with four 14 dp gaps: on a 1080 px screen with 42 px per gap, (1080 -
            // 168) / 3 = 304 px.
            int itemWidth = (width-DensityUtil.dip2px(itemView.getContext(), 14)*4)/3;
            // Height is 42% of the screen width but never below 158 dp: 1080 × 0.42 gives 453 px,
            // so if 158 dp comes to 474 px, the floor of 474 px wins.
            int itemHeight = Math.max((int) (width*0.42f), DensityUtil.dip2px(itemView.getContext(), 158));
            LayoutUtils.setLayoutParams(itemView, itemWidth, itemHeight);
        }
    }
}
