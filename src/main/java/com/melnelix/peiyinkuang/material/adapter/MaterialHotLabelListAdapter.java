/*
 * Shows label names taken from maps under the "labelName" key, and reports a tapped row's position
 * to itemClickListener.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;

import java.util.List;
import java.util.Map;

public class MaterialHotLabelListAdapter extends RcvBaseAdapter<Map<String,Object>> {
    private OnIntClickListener itemClickListener;

    public void setItemClickListener(OnIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public MaterialHotLabelListAdapter(Context context, List<Map<String, Object>> mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // Rows reuse the shared text holder, so no holder class is declared here.
        return new BaseTextViewHolder(parent, R.layout.item_material_hot_label);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        BaseTextViewHolder viewHolder = (BaseTextViewHolder) holder;
        Map<String, Object> dataMap = mData.get(position);
        // A missing or null value shows as an empty label; any other value is shown through
        // toString.
        String labelName = dataMap.get("labelName") == null ? "" : dataMap.get("labelName").toString();
        viewHolder.textView.setText(labelName);
        // The position is the one at bind time, passed unchanged to the listener; nothing happens
        // if no listener is set.
        viewHolder.rootView.setOnClickListener(v -> onItemClick(position, v));
    }

    private void onItemClick(int position, View v) {
        if (itemClickListener != null) {
            itemClickListener.onClick(position);
        }
    }
}
