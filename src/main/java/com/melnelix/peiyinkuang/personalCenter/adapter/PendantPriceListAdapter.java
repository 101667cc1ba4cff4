/*
 * Lists the price options for a pendant, one row per duration with its point cost, and keeps one
 * row selected. Tapping a different row moves the selection, rebinds the list and passes the price
 * text and position to the listener. getSelectedItem reads back the chosen option map.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;

import java.util.List;
import java.util.Map;

public class PendantPriceListAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Starts at 0, so the first option counts as selected before any tap; getSelectedItem relies
     * on the list holding an entry at this index.
     */
    private int selectedPosition;

    private OnStringIntClickListener itemClickListener;

    public void setItemClickListener(OnStringIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public Map<String, Object> getSelectedItem() {
        return mData.get(selectedPosition);
    }

    public PendantPriceListAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_pendant_price_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> map = mData.get(position);
        String integralPrice = map.get("integralPrice") == null ? "" : map.get("integralPrice").toString();  //积分
        // A missing month count defaults to 1; a present value must be a boxed Integer for the
        // cast. For example, months 3 shows "3个月".
        int months = map.get("months") == null ? 1 : //月数
                (int) map.get("months");
        viewHolder.integralNeedView.setText(integralPrice);
        viewHolder.validityDateView.setText(months + "个月");

        //onclick
        viewHolder.rootView.setSelected(position == selectedPosition);
        // The row's selected state, reapplied on every bind because holders are reused, drives its
        // selected look.
        viewHolder.rootView.setOnClickListener(view -> {
            onItemClick(position, integralPrice, view);
        });

    }

    private void onItemClick(int position, String integralPrice, View view) {
        // Tapping the selected row again is ignored, so the listener fires only when the selection
        // changes.
        if (position == selectedPosition) {
            return;
        }
        selectedPosition = position;
        notifyDataSetChanged();

        if (itemClickListener != null) {
            itemClickListener.onClick(integralPrice, position);
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public TextView integralNeedView;
        public TextView validityDateView;

        public ViewHolder(ViewGroup parentView, int layoutId) {
            super(parentView, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;

            integralNeedView = (TextView) itemView.findViewById(R.id.tv_integral_need);
            validityDateView = (TextView) rootView.findViewById(R.id.tv_validity_date);
        }
    }
}
