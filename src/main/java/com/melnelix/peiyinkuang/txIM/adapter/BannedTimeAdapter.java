/*
 * Backs a single-choice list of ban durations. Each row shows one string from the array and marks
 * its check image when the row index equals the selected index. The caller changes the choice
 * through setSelectedIndex, which redraws the list, and the first row starts out selected.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

public class BannedTimeAdapter extends BaseAdapter {

    private Context context;
    private String[] items;
    private int selectedIndex = 0;
    public BannedTimeAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Skips the redraw when the index is unchanged. Otherwise every visible row is rebound, so
     * picking 2 after 0 clears row 0 and checks row 2.
     */
    public void setSelectedIndex(int index) {
        if (index == selectedIndex) return;
        this.selectedIndex = index;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.length;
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
        BannedTimeViewHolder hold;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_banned_time_list, null);
            hold = new BannedTimeViewHolder(convertView);
            convertView.setTag(hold);
        } else {
            hold = (BannedTimeViewHolder) convertView.getTag();
        }
        hold.nameView.setText(items[position]);
        // Set on every bind, true or false, so a recycled row never keeps the check mark of the
        // row it showed before.
        hold.checkView.setSelected(position == selectedIndex);
        return convertView;
    }

    public static class BannedTimeViewHolder {

        public TextView nameView;
        public ImageView checkView;
        public BannedTimeViewHolder(View item) {
            nameView = item.findViewById(R.id.tv_time_name);
            checkView = item.findViewById(R.id.iv_check);
        }

    }

}
