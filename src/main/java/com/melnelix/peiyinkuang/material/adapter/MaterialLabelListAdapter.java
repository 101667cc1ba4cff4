/*
 * Shows chosen labels, each with a delete icon, optionally followed by one "+ 添加" add item at the
 * end when showAddButton is true. getItemCount and getItemViewType both depend on that flag: the
 * add item is the last position and view type 0, and every label is type 1. Deleting removes the
 * label from the data and then reports its position. Tapping the add item reports its own position
 * to itemClickListener.
 */
package com.melnelix.peiyinkuang.material.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.material.model.MaterialLabelInfo;

import java.util.List;

/**
 * 素材标签列表
 */
public class MaterialLabelListAdapter extends RcvBaseAdapter<MaterialLabelInfo> {

    /**
     * Adds one trailing add item when true; the setter itself does not refresh the list.
     */
    private boolean showAddButton;
    private OnIntClickListener itemClickListener;

    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    public void setItemClickListener(OnIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private OnIntClickListener deleteClickListener;

    public void setDeleteClickListener(OnIntClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    public MaterialLabelListAdapter(Context context, List<MaterialLabelInfo> mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // Type 0, the add item, reuses the hot-label text layout.
        if (viewType == 0) {
            return new BaseTextViewHolder(parent, R.layout.item_material_hot_label);
        } else {
            return new ViewHolder(parent, R.layout.item_material_label);
        }
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            MaterialLabelInfo labelInfo = mData.get(position);
            String labelName = labelInfo.getLabelName() == null ? "" : labelInfo.getLabelName();
            viewHolder.labelName.setText(labelName);
            viewHolder.deleteIcon.setOnClickListener(v -> onDeleteItem(position, v));
        } else if (holder instanceof BaseTextViewHolder) {
            BaseTextViewHolder viewHolder = (BaseTextViewHolder) holder;
            // The add item has no data behind it; its reported position equals the label count,
            // for example 3 with three labels.
            viewHolder.textView.setText("+ 添加");
            viewHolder.rootView.setOnClickListener(v -> onItemClick(position, v));
        }
    }

    private void onDeleteItem(int position, View v) {
        // The label is removed first, and then the listener gets the position it had.
        removeData(position);
        if (deleteClickListener != null)
            deleteClickListener.onClick(position);
    }

    private void onItemClick(int position, View v) {
        if (itemClickListener != null) {
            itemClickListener.onClick(position);
        }
    }

    @Override
    public int getItemCount() {
        // Example: three labels give 4 items with the add item and 3 without; a null list gives 1
        // or 0.
        if (mData == null)
            return showAddButton ? 1 : 0;
        else
            return mData.size() + (showAddButton ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Checking against the count keeps the add item as the last row; with the flag off, every
        // row is a label.
        if (showAddButton && position == getItemCount() - 1) {
            return 0;
        } else {
            return 1;
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public ImageView deleteIcon;
        public TextView labelName;

        public ViewHolder(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        @Override
        public void onInitializeView(View itemView) {
            deleteIcon = itemView.findViewById(R.id.iv_delete);
            labelName = itemView.findViewById(R.id.tv_label_name);
        }
    }
}
