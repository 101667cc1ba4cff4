/*
 * Lists menu entries with an icon, text and optional custom text colour, and reports the tapped
 * entry's id and position to one click listener.
 */
package com.melnelix.peiyinkuang.base.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.model.MenuItemInfo;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;

/**
 * 菜单操作选择框
 */
public class MenuOperationSelectRcvAdapter extends RcvBaseAdapter<MenuItemInfo> {

    public MenuOperationSelectRcvAdapter(Context context, List<MenuItemInfo> data) {
        super(context, data);
    }

    /**
     * Set by setOnItemClickListener; while null, taps on rows do nothing.
     */
    private OnStringIntClickListener clickListener;

    public void setOnItemClickListener(OnStringIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(viewGroup, R.layout.item_menu_rcv_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int i) {
        ViewHolder viewHolder = (ViewHolder) holder;
        MenuItemInfo itemInfo = mData.get(i);
        viewHolder.text.setText(itemInfo.getText());
        viewHolder.icon.setImageResource(itemInfo.getResId());
        // An empty colour string uses the default dark text colour.
        if (TextUtils.isEmpty(itemInfo.getColor())) {
            viewHolder.text.setTextColor(GeneralUtils.getColors(R.color.black_3c4054));
        } else {
            // Color.parseColor accepts forms such as #RRGGBB; an unparsable string throws, the
            // stack trace is printed and no colour is set in this bind.
            try {
                viewHolder.text.setTextColor(Color.parseColor(itemInfo.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The id and position are captured when the row is bound, so a tap reports the values from
        // that bind.
        String id = itemInfo.getId();
        viewHolder.rootView.setOnClickListener(v -> handleClick(id, i, v));

    }

    /**
     * The view argument is not passed on; only id and position reach the listener.
     */
    private void handleClick(String id, int position, View view) {
        if (clickListener != null) {
            clickListener.onClick(id, position);
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public ImageView icon;
        public TextView text;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            // The whole row is the click target, so tapping the icon or the text both count.
            rootView = itemView;
            icon = itemView.findViewById(R.id.iv_icon);
            text = rootView.findViewById(R.id.tv_text);
        }
    }
}
