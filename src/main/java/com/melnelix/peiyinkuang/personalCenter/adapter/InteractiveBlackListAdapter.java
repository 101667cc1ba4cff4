/*
 * Lists blocked users, each row built from a map with avatar, level icon, name, id and creation
 * time. Avatar and level images are loaded by appending their paths to a fixed media host prefix.
 * The creation time is shown as the date the user was added. The row's action button hands the
 * user id and row position to a listener set from outside, while tapping the photo area opens that
 * user's home page with the current user's id.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

/**
 * 黑名单列表适配器
 **/
public class  InteractiveBlackListAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * May be null; the click handler checks it when clicked, so a listener set after binding still
     * receives clicks from rows already shown.
     */
    private OnStringIntClickListener blackListListener;

    public InteractiveBlackListAdapter(Context context, List<Map<String, Object>> mData) {
        super(context, mData);
    }

    public void setOnBlackListClickListener(OnStringIntClickListener blackListClickListener){
        this.blackListListener = blackListClickListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new InteractiveBlackListAdapter.ViewHolder(parent, R.layout.item_black_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);

        String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
        String levelIcon = map.get("levelIcon") == null ? "": map.get("levelIcon").toString();
        String name = map.get("userName") == null ? "":map.get("userName").toString();
        String userId = map.get("userId") == null ? "":map.get("userId").toString();
        // A missing createTime becomes 0 and is still formatted as a date; a present value must be
        // a boxed Long for the cast to work.
        Long createTime = map.get("createTime") == null ? 0 : (Long) map.get("createTime");
        GlobalUtil.imageLoadRoundPic(holder.avatarView, "https://media.example" + headPicture);
        GlobalUtil.imageLoadNoDefault(holder.levelView, "https://media.example" + levelIcon);
        holder.nameView.setText(name);
        holder.signView.setText("添加时间：" + DateUtil.longToString(createTime,"yyyy-MM-dd"));
        holder.followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(blackListListener != null){
                    // position is the value captured at bind time, so it only matches the row
                    // while no rows before it have been added or removed without a rebind.
                    blackListListener.onClick(userId,position);
                }
            }
        });
        holder.photoLayout.setOnClickListener(v -> openUserHome(userId,v));
    }

    /**
     * Uses the activity's start helper rather than building an intent here, passing the viewed
     * user's id and the id SettingUtil.getUserId returns.
     */
    private void openUserHome(String userId, View view) {
        OtherPeopleHomePageActivity.start(getContext(), userId, SettingUtil.getUserId());
    }

    /**
     * Views are looked up once per holder by id; photoLayout is the view whose tap opens the home
     * page, and followView carries the listener callback.
     */
    public static class ViewHolder extends BaseViewHolder {
        public View itemView;

        public CircleImageView avatarView;
        public ImageView levelView;
        public ImageView vipView;
        public TextView nameView;
        public TextView followView;
        public TextView signView;
        public FrameLayout photoLayout;
        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            avatarView = itemView.findViewById(R.id.iv_head_pic);
            levelView = itemView.findViewById(R.id.iv_level);
            photoLayout = itemView.findViewById(R.id.fl_photo);

            nameView = itemView.findViewById(R.id.tv_user_name);
            vipView = itemView.findViewById(R.id.iv_user_vip);
            signView = itemView.findViewById(R.id.tv_user_sign);
            followView = itemView.findViewById(R.id.tv_follow);
        }
    }
}
