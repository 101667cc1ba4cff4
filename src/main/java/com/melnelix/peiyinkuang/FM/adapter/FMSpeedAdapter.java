/*
 * Shows a list of option labels and highlights the one at selectedPosition. Rows come from the
 * data map list when it is non-null and otherwise from the items array, and each source has its
 * own styling.
 */
package com.melnelix.peiyinkuang.FM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

import java.util.List;
import java.util.Map;

public class FMSpeedAdapter extends BaseAdapter {

    private Context context;
    private String[] items;
    private List<Map<String, Object>> data;

    /**
     * -1 matches no position, so nothing is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public FMSpeedAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectedPosition(int position) {
        // Stores the index only; the highlight moves at the next redraw, so callers follow up with
        // notifyDataSetChanged.
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        // The data list wins when it is non-null, then the items array; both null gives 0 rows.
        return data == null ? (items == null ? 0 : items.length) : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a String from items or a Map from data, so callers must cast to match the source
        // in use.
        return data == null ? (items == null ? null : items[position]) : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpeedViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_fm_speed, null);
            holder = new SpeedViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SpeedViewHolder) convertView.getTag();
        }

        // The items branch styles the label as a pill, white text on blue when selected and grey
        // on light grey otherwise; both branches set the text colour on every bind, so a recycled
        // row drops a stale highlight.
        if (items != null) {
            holder.nameView.setText(items[position]);
            if (position == selectedPosition) {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
                holder.nameView.setBackgroundResource(R.drawable.bg_radius50_mainblue);
            } else {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_9294A0));
                holder.nameView.setBackgroundResource(R.drawable.bg_radius50_gray_f5f6fa);
            }
        } else {
            // A missing or null "type_name" shows an empty label, and here only the text colour
            // marks the selection.
            Map<String, Object> item = data.get(position);
            String typeName = item.get("type_name") == null ? "" : item.get("type_name").toString();
            holder.nameView.setText(typeName);
            if (position == selectedPosition) {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.mainBlue));
            } else {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_686868));
            }
        }

        return convertView;
    }

    public static class SpeedViewHolder {

        public View itemView;
        public TextView nameView;

        /**
         * Looks up the label view once per inflated row.
         */
        public SpeedViewHolder(View convertView) {
            this.itemView = convertView;
            nameView = convertView.findViewById(R.id.tv_item_name);
        }
    }
}
