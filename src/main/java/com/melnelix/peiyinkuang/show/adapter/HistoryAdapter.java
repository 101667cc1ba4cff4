/*
 * ListView adapter that shows each history string in a single text row, reusing
 * SearchLabelAdapter.ViewHolder for the row's text view. The list reference is held, not copied,
 * so the caller's changes show after notifyDataSetChanged. The gray flag, fixed at construction,
 * picks the text color for all rows.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnelix.peiyinkuang.R;

import java.util.ArrayList;

/**
 * Search history list. The list is the caller's: it refills it and calls notifyDataSetChanged.
 */
public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> history;
    /**
     * true: the entries are shown in gray (history style), false: in black.
     */
    private boolean gray;

    public HistoryAdapter(Context context, ArrayList<String> history, boolean gray) {
        this.context = context;
        this.history = history;
        this.gray = gray;
    }

    @Override
    public int getCount() {
        // A null list shows as empty; getItem and getView are only called for positions below this
        // count.
        return history == null ? 0 : history.size();
    }

    @Override
    public Object getItem(int position) {
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchLabelAdapter.ViewHolder holder;
        // A new row is inflated only when no recycled view is offered. Its holder is kept in the
        // tag so later calls skip the view lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_textview_item_list, null);
            holder = new SearchLabelAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SearchLabelAdapter.ViewHolder) convertView.getTag();
        }
        holder.nameText.setText(history.get(position));
        // The color is set on every bind, since a recycled row keeps whatever color it had before.
        holder.nameText.setTextColor(context.getResources().getColor(gray ? R.color.gray_686868 : R.color.black_000832));
        return convertView;
    }
}
