/*
 * Lists LabelNewEntity items as single text rows. Each row shows the label name, or the type name
 * when the label name is empty. Selected entries are coloured mainBlue and the rest gray_686868.
 * Selection is read from each entity's isSelect flag on every bind, so callers change the flag and
 * then refresh; updateLabels replaces the list and refreshes.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.model.LabelNewEntity;
import com.melnelix.peiyinkuang.show.model.SearchConditionEntity;

import java.util.ArrayList;
import java.util.List;

public class LabelNewAdapter extends BaseAdapter {

    private Context context;

    private List<LabelNewEntity> labels;

    private ArrayList<SearchConditionEntity> conditions;

    public LabelNewAdapter(Context context,List<LabelNewEntity> labels) {
        this.context = context;
        this.labels = labels;
    }


    /**
     * Sets the new list and clears conditions before notifying, because getView tests conditions
     * first.
     */
    public void updateLabels(List<LabelNewEntity> l) {
        this.labels = l;
        if (conditions != null) {
            this.conditions = null;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no label list the count falls back to conditions, and to zero when both are null.
        if (labels == null) {
            return conditions == null ? 0 : conditions.size();
        }
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        if (labels == null) {
            return conditions == null ? null : conditions.get(position);
        }
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is built once per inflated row and kept in the tag for reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_textview_item_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (conditions != null) {
            SearchConditionEntity c = conditions.get(position);
            String lName = c.getLevelName();
            String oName = c.getOrderName();
            String specialName = c.getSpecialName();

            if (lName != null && !("".equals(lName))) {
                holder.nameText.setText(lName);
            }

            if (oName != null && !("".equals(oName))) {
                holder.nameText.setText(oName);
            }
            if (specialName != null && !("".equals(specialName))) {
                holder.nameText.setText(specialName);
            }
            if (conditions.get(position).isSelect()) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.mainBlue));
            } else {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.black_000832));
            }
        } else {
            LabelNewEntity label = labels.get(position);
            String typeName = label.getTypeName();
            String labelName = label.getLabelName();
            // A null or empty label name falls back to the type name; e.g. label "" with type "X"
            // shows "X".
            if (labelName != null && !("".equals(labelName))) {
                holder.nameText.setText(labelName);
            }else{
                holder.nameText.setText(typeName);
            }
            // The colour is set on both branches, so a reused row never keeps the previous row's
            // selected colour.
            if (labels.get(position).isSelect()) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.mainBlue));
            } else {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.gray_686868));
            }
        }
        return convertView;
    }

    public static class ViewHolder {
        public View rootView;
        public TextView nameText;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.nameText = (TextView) rootView.findViewById(R.id.tv_item_name);
        }
    }
}
