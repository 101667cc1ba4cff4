/*
 * Renders label maps as clickable text chips and gives one label id a custom icon. A tapped chip's
 * name is reported to a LabelClickListener. The base adapter is built with null data here.
 */
package com.melnelix.peiyinkuang.dynamic.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.dynamic.listener.LabelClickListener;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.Map;

public class DynamicLabelAdapter extends RcvBaseAdapter<Map<String, Object>> {
    /**
     * While this is null, handleLabelClick drops taps.
     */
    private LabelClickListener listener;

    protected DynamicLabelAdapter() {
        super(null);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_dynamic_label_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        // The cast holds because onCreateBaseViewHolder only ever builds this ViewHolder.
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> data = mData.get(position);
        String labelName = data.get("labelName") == null ? "" : data.get("labelName").toString();
        String labelId = data.get("labelId") == null ? "" : data.get("labelId").toString();
        // Label id "3" marks a custom label
        if ("3".equals(labelId)) {
            GeneralUtils.drawableLeft(viewHolder.labelView, R.mipmap.icon_dynamic_label_custom);
        } else {
            // Holders are recycled, so the icon is reset for other labels; otherwise a chip reused
            // from a custom label would keep its icon.
            GeneralUtils.drawableLeft(viewHolder.labelView, null);
        }
        viewHolder.labelView.setText(labelName);
        viewHolder.labelView.setOnClickListener(v -> handleLabelClick(labelName, v));
    }

    /**
     * Only the label name reaches the listener, not its id or position.
     */
    private void handleLabelClick(String labelName, View v) {
        if (this.listener != null) {
            this.listener.onLabelClick(labelName);
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public View itemView;
        public TextView labelView;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View rootView) {
            itemView = rootView;
            labelView = rootView.findViewById(R.id.tv_caprice);
        }
    }
}
