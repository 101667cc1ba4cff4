/*
 * Lists subtitle lines, each split on "<br>" into at most two text views, with a position counter
 * and at most one selected item. setSelectedPosition flips the selected state directly on item
 * views that are on screen, while bindSubtitle sets it for views bound later, so both read the
 * same selectedPosition field.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melnelix.peiyinkuang.R;

import java.util.List;

public class SubtitleViewListAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    /**
     * -1 means no item is selected.
     */
    private int selectedPosition = -1;
    private final RecyclerView recyclerView;

    public SubtitleViewListAdapter(List<String> data, RecyclerView recyclerView) {
        super(R.layout.layout_subtitle_view_rcv_item, data);
        this.recyclerView = recyclerView;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Repeating the current position does nothing.
        if(this.selectedPosition ==  selectedPosition) {
            return;
        }
        //改变之前的选中的view的状态
        if(this.selectedPosition != -1) {
            View oldViewByPosition = getViewByPosition(recyclerView, this.selectedPosition, R.id.ll_item_parent);
            if(oldViewByPosition != null) {
                oldViewByPosition.setSelected(false);
            }
        }
        this.selectedPosition = selectedPosition;
        // getViewByPosition gives null for items not laid out; those pick up their state when
        // bindSubtitle runs.
        View parent = getViewByPosition(recyclerView, this.selectedPosition, R.id.ll_item_parent);
        if(parent != null) {

            parent.setSelected(this.selectedPosition != -1);
        }
    }

    protected void bindSubtitle(BaseViewHolder holder, String item) {
        // Strips one leading and one trailing "<br>": "<br>A<br>B<br>" becomes "A<br>B". Repeated
        // ones can still leave an empty first or last part after the split below.
        if(item.startsWith("<br>")) {
            item = item.replaceFirst("<br>", "");
        }
        if(item.endsWith("<br>")) {
            item = item.substring(0, item.length() - 4);
        }
        if(item.contains("<br>")) {
            // Limit -1 keeps empty trailing parts, so a text containing "<br>" always yields at
            // least two parts; parts after the second are not shown. For example "A<br>B" puts A
            // in the first view and B in the second.
            String[] texts = item.split("<br>", -1);
            if(!TextUtils.isEmpty(texts[0])) {
                holder.setGone(R.id.tv_content_1, true);
                holder.setText(R.id.tv_content_1, texts[0]);
            } else {
                holder.setGone(R.id.tv_content_1, false);
            }
            if(!TextUtils.isEmpty(texts[1])) {
                holder.setGone(R.id.tv_content_2, true);
                holder.setText(R.id.tv_content_2, texts[1]);
            } else {
                holder.setGone(R.id.tv_content_2, false);
            }
        }else {
            item = item.replaceAll("<br>", "\n\n");
            holder.setText(R.id.tv_content_1, item);
            holder.setGone(R.id.tv_content_1, true);
            holder.setGone(R.id.tv_content_2, false);
        }
        int position = holder.getAdapterPosition();
        // The counter is one-based: position 0 of 12 items shows "(1/12)".
        holder.setText(R.id.tv_count, "(" + (position + 1) + "/" + getItemCount() + ")");
        // Set on every bind so a recycled view never keeps another item's selection.
        holder.getView(R.id.ll_item_parent).setSelected(selectedPosition == position);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, String s) {
        bindSubtitle(baseViewHolder, s);
    }
}
