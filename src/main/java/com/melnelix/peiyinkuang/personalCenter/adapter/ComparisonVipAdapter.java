/*
 * Binds each privilege entry to a row that shows the entry's text and an image loaded from its
 * icon path. Each entry is a map with optional "icon" and "text" values. Missing values become
 * empty strings, so a row with no icon still requests the fixed host prefix on its own.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

/**
 * 会员权益列表
 */
public class ComparisonVipAdapter extends RcvBaseAdapter<Map<String, Object>> {


    public ComparisonVipAdapter(Context context, List<Map<String, Object>> mData) {
        super(context, mData);
    }


    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_vip_privileges_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        // The icon value is a path appended to a fixed media host prefix; a null or absent key
        // gives an empty string instead of a NullPointerException from toString.
        String icon = map.get("icon") == null ? "" : map.get("icon").toString();
        String text = map.get("text") == null ? "" : map.get("text").toString();
        holder.descView.setText(text);
        GlobalUtil.imageLoadNoDefault(holder.iconView, "https://media.example" + icon);
    }


    /**
     * Row views are looked up by id once in onInitializeView and then reused each time this holder
     * is bound.
     */
    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public TextView descView;
        // 权益图标
        public ImageView iconView;
        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            descView = itemView.findViewById(R.id.tv_vip_desc);
            iconView = itemView.findViewById(R.id.iv_vip_icon);
        }
    }
}
