/*
 * Lists search filters as single text rows in one of two modes, labels (LabelEntity) or search
 * conditions (SearchConditionEntity), chosen by the constructor used. getView tests conditions
 * first, so updateLabels clears them to switch an adapter built from conditions into label mode.
 * In condition mode, selected rows are mainBlue and others black_000832. In label mode, selected
 * rows are mainBlue and others gray_686868.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.model.LabelEntity;
import com.melnelix.peiyinkuang.show.model.SearchConditionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 *标签适配器
 */
public class SearchLabelAdapter extends BaseAdapter {

    private Context context;
    private List<LabelEntity> labels;

    private ArrayList<SearchConditionEntity> conditions;

    public SearchLabelAdapter(Context context, List<LabelEntity> labels) {
        this.context = context;
        this.labels = labels;
    }

    /**
     * Condition-mode constructor; labels stay null, so getCount and getItem read from conditions.
     */
    public SearchLabelAdapter(Context context, ArrayList<SearchConditionEntity> conditions) {
        this.context = context;
        this.conditions = conditions;
    }

    /**
     * Clearing conditions is what moves the adapter to label mode, since getView tests conditions
     * before labels.
     */
    public void updateLabels(List<LabelEntity> l) {
        this.labels = l;
        if (conditions != null) {
            this.conditions = null;
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // Labels take priority when set; with neither list the count is zero.
        if (labels == null) {
            return conditions == null ? 0 : conditions.size();
        }
        return labels.size();

    }

    @Override
    public Object getItem(int position) {
        if (labels == null) {
            // Returns null rather than throwing when neither list is set.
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

            // Names are checked in the order level, order, special, and each non-empty one
            // overwrites the text, so the last one present wins. Example: level "A", order "",
            // special "B" shows "B".
            if (lName != null && !("".equals(lName))) {
                holder.nameText.setText(lName);
            }

            if (oName != null && !("".equals(oName))) {
                holder.nameText.setText(oName);
            }
            if (specialName != null && !("".equals(specialName))) {
                holder.nameText.setText(specialName);
            }
            // The colour is set on both branches, so a reused row drops the previous row's
            // selected colour.
            if (conditions.get(position).isSelect()) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.mainBlue));
            } else {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.black_000832));
            }
        } else {
            LabelEntity label = labels.get(position);
            String typeName = label.getTypeName();
            String labelName = label.getLabelName();
            // A null or empty label name falls back to the type name.
            if (labelName != null && !("".equals(labelName))) {
                holder.nameText.setText(labelName);
            }else{
                holder.nameText.setText(typeName);
            }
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
