/*
 * Single-choice list of type names. The row at selectedPosition is drawn selected, and tapping
 * another row moves the selection, redraws every row and reports the new position to the
 * OnIntClickListener.
 */
package com.melnelix.peiyinkuang.dynamic.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;

public class DynamicTypeRcvAdapter extends RcvBaseAdapter<String> {

    /**
     * Starts at 0, so the first row is selected before any tap.
     */
    private int selectedPosition;
    private OnIntClickListener clickListener;
    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_dynamic_type);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.nameView.setText(mData.get(position));
        if (position == selectedPosition) {
            viewHolder.nameView.setSelected(true);
        }else{
            viewHolder.nameView.setSelected(false);
        }
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already selected row does nothing and sends no callback.
                // notifyDataSetChanged redraws both the old and the new row, since both change
                // state.
                if (position != selectedPosition) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (clickListener != null) {
                        clickListener.onClick(position);
                    }
                }
            }
        });
    }

    /**
     * Protected, so only subclasses or classes in this package can create one; it starts with null
     * data.
     */
    protected DynamicTypeRcvAdapter() {
        super(null);
    }

    public void setOnIntClickListener(OnIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static class ViewHolder extends BaseViewHolder {
        View rootView;
       TextView nameView;

        public ViewHolder(ViewGroup parent, int itemLayoutId) {
            super(parent, itemLayoutId);
        }

        @Override
        public void onInitializeView(View rootView) {
            this.rootView = rootView;
            nameView = rootView.findViewById(R.id.tv_type_name);
        }
    }
}
