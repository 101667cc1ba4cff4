/*
 * Shows a list of string labels in which at most one row is marked selected, tracked by a single
 * index. Binding marks each row selected by comparing its position with that index. Tapping a
 * different row moves the index, redraws the whole list and then reports the new position to the
 * listener. The index can also be set from outside, with or without a redraw, and read back as the
 * label text.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;

public class CommentSettingListAdapter extends RcvBaseAdapter<String> {
    /**
     * -2 matches no row, so no label shows as selected and getSelectedItem returns an empty string
     * until an index is set.
     */
    private int selectedPosition = -2;

    private OnIntClickListener itemListener;

    public CommentSettingListAdapter(Context context, String[] mData) {
        super(context, mData);
    }

    /**
     * 设置当前选择的标签索引
     */
    public void setSelectedIndex(int selectedPosition) {
        // Unlike selectPosition, this does not call notifyDataSetChanged, so rows already bound
        // keep their old state until they are bound again.
        this.selectedPosition = selectedPosition;
        //传入 -1 时，把选择位置置为4
        if (selectedPosition == -1) {
            this.selectedPosition = 4;
        }
    }

    /**
     * 选择指定的标签
     */
    public void selectPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * 获取当前选择的标签
     */
    public String getSelectedItem() {
        // Any index outside 0..size-1, such as the initial -2, yields an empty string rather than
        // throwing.
        if (selectedPosition >= 0 && selectedPosition < mData.size())
            return mData.get(selectedPosition);
        else
            return "";
    }

    /**
     * 设置选择条目的监听器，当其条目被选择的时候，会回调
     */
    public void setOnItemSelectListener(OnIntClickListener listener) {
        itemListener = listener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_comment_setting);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        String label = mData.get(position);
        holder.nameView.setText(label);

        if (selectedPosition == position) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }

        //绑定点击事件
        holder.itemView.setOnClickListener(v -> onItemClick(position, v));
    }

    /**
     * Tapping the row that is already selected returns early, so the listener fires only when the
     * selection actually changes.
     */
    private void onItemClick(int position, View v) {
        //如果点击的是已经选择的
        if (selectedPosition == position)
            return;

        //切换位置
        selectedPosition = position;
        notifyDataSetChanged();

        if (itemListener != null) {    //通知监听者
            itemListener.onClick(position);
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public View itemView;
        public TextView nameView;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.tv_name);
        }
    }

}
