/*
 * Shows pendants as cards with a preview picture, a name and either a point price or the remaining
 * validity, chosen by a mode flag. At most one card is selected, with -1 meaning none. Tapping the
 * selected card again clears the selection, and only the old and new cards are rebound. The
 * listener gets the pendant image path and the new selected position, which is -1 after a
 * deselect. getSelectedItem returns the selected map, or null when nothing is selected.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PortraitPendantShopRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    private OnStringIntClickListener itemClickListener;

    /**
     * -1 means nothing is selected, which is the starting state and the result of tapping the
     * selected card again.
     */
    private int selectedPosition = -1;

    /**
     * When true, the second text line shows the time until expiry instead of the price; the setter
     * triggers no redraw, so set it before the list binds.
     */
    private boolean showExpireTime;

    public PortraitPendantShopRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    public void setShowExpireTime(boolean showExpireTime) {
        this.showExpireTime = showExpireTime;
    }

    /**
     * Sets the selection directly, without the toggle a tap applies and without calling the
     * listener, and redraws every card.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public Map<String, Object> getSelectedItem() {
        if (selectedPosition == -1) {
            return null;
        }
        return mData.get(selectedPosition);
    }

    public void setItemClickListener(OnStringIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_portrait_pendant_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> map = mData.get(position);
        String decoratePropName = map.get("decoratePropName") == null ? "" : map.get("decoratePropName").toString(); //挂件名称
        String decoratePropPath = map.get("decoratePropPath") == null ? "" : map.get("decoratePropPath").toString(); //挂件图片

        if (showExpireTime) {
            //显示有效期
            long currentTime = GlobalUtil.getCurrentTime();
            // A missing expiry equals now, so the difference is 0 and the card reads expired.
            long expireTime = map.get("expireTime") == null ? currentTime :    //过期时间
                    (long) map.get("expireTime");
            long offsetTime = expireTime - currentTime;
            if (offsetTime <= 0) {
                viewHolder.integralNeedView.setText("已过期");
            } else {
                // DateUtil.howDay turns the positive remainder into a day count; 3 shows "3天后过期",
                // and 0 shows that the pendant expires soon.
                int howDay = DateUtil.howDay(offsetTime);
                if (howDay > 0) {
                    viewHolder.integralNeedView.setText(String.format(Locale.CHINESE, "%d天后过期", howDay));
                } else {
                    viewHolder.integralNeedView.setText("即将过期");
                }
            }

        } else {
            //显示积分
            Object prices = map.get("prices");  //积分
            // Only the first entry of the prices list is used, and the text is set only when
            // prices is a non-empty list; for example, an integralPrice of 200 shows "200积分".
            if (prices instanceof List) {
                List priceList = (List) prices;
                if (!priceList.isEmpty()) {
                    String integralPrice = ((Map<String, Object>) priceList.get(0)).get("integralPrice") == null ? "" :
                            ((Map<String, Object>) priceList.get(0)).get("integralPrice").toString();
                    viewHolder.integralNeedView.setText(String.format("%s积分", integralPrice));
                }
            }
        }

        // The selected state is reapplied on every bind, which lets refreshSelection repaint just
        // the two affected cards.
        viewHolder.rootView.setSelected(position == selectedPosition);
        viewHolder.pendantNameView.setText(decoratePropName);
        GlobalUtil.imageLoadWithNull(viewHolder.pendantHeadView.getIvPortraitPendant(), "https://media.example" + decoratePropPath);

        //onclick
        viewHolder.rootView.setOnClickListener(view -> {
            onItemClick(position, decoratePropPath, view);
        });

    }

    /**
     * Keeps the previous selection so its card can be repainted. If selection is 2 and card 5 is
     * tapped, cards 2 and 5 rebind and 5 is reported; tapping 5 again rebinds only 5 and reports
     * -1.
     */
    private void onItemClick(int position, String decoratePropPath, View v) {
        int oldSelectedPosition = selectedPosition;
        if (position == selectedPosition) {
            selectedPosition = -1;
        } else {
            selectedPosition = position;
        }
        refreshSelection(oldSelectedPosition);
        if (itemClickListener != null) {
            itemClickListener.onClick(decoratePropPath, selectedPosition);
        }
    }

    /**
     * Skips -1 on either side, since "no selection" has no card to rebind.
     */
    private void refreshSelection(int oldSelectedPosition) {
        if (oldSelectedPosition != -1) {
            notifyItemChanged(oldSelectedPosition);
        }
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public PortraitPendantImageView pendantHeadView;
        public FrameLayout pendantContainer;
        public TextView pendantNameView;
        public TextView integralNeedView;

        public ViewHolder(ViewGroup parentView, int layoutId) {
            super(parentView, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            pendantHeadView = (PortraitPendantImageView) itemView.findViewById(R.id.ppv_head);
            pendantContainer = (FrameLayout) rootView.findViewById(R.id.fl_portrait_pendant);
            pendantNameView = (TextView) rootView.findViewById(R.id.tv_pendant_name);
            integralNeedView = (TextView) rootView.findViewById(R.id.tv_integral_need);

            // Each card's pendant area is one third of the screen width tall; the preview hides
            // its level icon and draws a 2dp white ring around the head picture.
            LayoutUtils.setLayoutHeight(pendantContainer, ScreenUtils.getScreenWidth() / 3);
            pendantHeadView.getIvLevel().setVisibility(View.GONE);
            pendantHeadView.getIvHeadPic().setBorderWidthDP(2f);
            pendantHeadView.getIvHeadPic().setBorderColor(Color.parseColor("#FFFFFF"));
            pendantHeadView.getIvHeadPic().setBackgroundResource(R.drawable.bg_oval_gray_d1d2d8_bolder_white);
        }
    }
}
