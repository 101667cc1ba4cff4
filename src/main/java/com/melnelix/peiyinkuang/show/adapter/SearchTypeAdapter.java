/*
 * Shows a fixed array of search type names, with the one at selectedPosition in blue and the rest
 * in gray. setSelectedPosition moves the highlight and redraws, and getItemText returns the name
 * for a position. Rows reuse SearchLabelAdapter's holder, and the adapter has no tap handling of
 * its own.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnelix.peiyinkuang.R;

/**
 * Search type list (video, user ...). The selected type is blue, the others gray.
 */
public class SearchTypeAdapter extends BaseAdapter {

    private Context context;
    private String[] items;
    /**
     * Starts at 0, so the first type is highlighted before any call; a value outside the array
     * highlights nothing.
     */
    private int selectedPosition = 0;

    public SearchTypeAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public String getItemText(int position) {
        // A missing array or an out-of-range position returns "" instead of throwing; for example,
        // position 3 of a three-item array returns empty.
        if (items == null || position < 0 || position >= items.length) return "";
        return items[position];
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchLabelAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_textview_item_list, null);
            holder = new SearchLabelAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SearchLabelAdapter.ViewHolder) convertView.getTag();
        }
        holder.nameText.setText(items[position]);
        // Both colours are set explicitly, so a recycled row loses the highlight it had before.
        if (position == selectedPosition) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.mainBlue));
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.gray_686868));
        }
        return convertView;
    }
}
