/*
 * Shows a list of level privileges, each row a map holding an icon path, a name, a qualification
 * flag, a description and an action key. Binding draws unlocked rows (isQualified "0") in dark
 * text with the lock hidden, and records in SPUtils which recommendation lists the user may open.
 * Locked rows get the lock icon and grey text. A tap on an unlocked row either calls the listener
 * from setItemClickListener or opens UserDubRecommendActivity in mode 0 or 1. A tap on a locked
 * row shows its description as a toast.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.personalCenter.activity.UserDubRecommendActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;

public class LevelPrivilegesAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Receives the row position when an unlocked "create_group" row is tapped; while it is null
     * such taps do nothing.
     */
    private OnIntClickListener itemClickListener;

    public void setItemClickListener(OnIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public LevelPrivilegesAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_level_privileges_list2);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> map = mData.get(position);

        String permitIcon = map.get("permitIcon") == null ? "" : map.get("permitIcon").toString();
        String permitName = map.get("permitName") == null ? "" : map.get("permitName").toString();
        // A missing flag defaults to "1", so a row without isQualified is drawn and handled as
        // locked.
        String isQualified = map.get("isQualified") == null ? "1" : map.get("isQualified").toString();
        String permitDesc = map.get("permitDesc") == null ? "" : map.get("permitDesc").toString();
        String targetAction = map.get("targetAction") == null ? "" : map.get("targetAction").toString();

        // The icon value is a relative path appended to a fixed CDN prefix, so an empty path
        // requests just the prefix.
        GlobalUtil.imageLoadNoDisplay(viewHolder.iconImage, "https://cdn.example" + permitIcon);
        viewHolder.nameText.setText(permitName);

        if ("0".equals(isQualified)) {//已解锁
            viewHolder.lockImage.setVisibility(View.GONE);
            viewHolder.nameText.setTextColor(GeneralUtils.getColors(R.color.black_383C50));

            // Only the two recommendation actions write a preference, and each bind of such a row
            // sets it to true again; nothing here ever sets it back to false.
            if (targetAction.equals("dub_recommend_list")) {
                SPUtils.setParam(getContext(), "canDubRecommend", true);
            } else if (targetAction.equals("superior_recommend_list")) {
                SPUtils.setParam(getContext(), "canSuperiorRecommend", true);//大神推荐
            }

        } else {//未解锁
            viewHolder.lockImage.setVisibility(View.VISIBLE);
            viewHolder.nameText.setTextColor(GeneralUtils.getColors(R.color.gray_d3d5db));
        }

        viewHolder.itemView.setOnClickListener(v -> {
            // The lambda captures this bind's isQualified, targetAction and position, so a
            // recycled holder acts on the values from its latest binding.
            if ("0".equals(isQualified)) {

                // Any other action key, including the empty default, matches no case and the tap
                // does nothing.
                switch (targetAction) {
                    case "create_group":
                        if (itemClickListener != null) {
                            itemClickListener.onClick(position);
                        }
                        break;
                    case "dub_recommend_list":
                        UserDubRecommendActivity.start(getContext(), 0);
                        break;
                    case "superior_recommend_list":
                        // 大神推荐
                        UserDubRecommendActivity.start(getContext(), 1);
                        break;
                }

            } else {
                // When the description is empty, a fixed message saying the privilege is not yet
                // unlocked is shown instead.
                ToastUtil.showToast(TextUtils.isEmpty(permitDesc) ? "此特权尚未解锁" : permitDesc);
            }
        });
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;//使用"holder.rootView"可以访问整个Item的View
        public ImageView iconImage, lockImage;
        public TextView nameText;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            iconImage = rootView.findViewById(R.id.img_privileges_icon);
            lockImage = rootView.findViewById(R.id.iv_privileges_lock);
            nameText = rootView.findViewById(R.id.tv_privileges_name);
        }
    }
}
