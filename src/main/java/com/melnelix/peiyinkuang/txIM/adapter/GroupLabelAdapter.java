/*
 * Shows a list of group labels as text rows whose selected state mirrors each entity's isSelect
 * flag. The adapter keeps the caller's list reference, so a selection appears when a flag is
 * toggled and notifyDataSetChanged is called.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.model.GroupLabelEntity;

import java.util.List;

public class GroupLabelAdapter extends BaseAdapter{

    private Context context;
    private List<GroupLabelEntity> labels;
    public GroupLabelAdapter(Context context, List<GroupLabelEntity> labels) {
        this.context = context;
        this.labels = labels;
    }
    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelViewHolder hold;
        if (convertView == null) {
            hold = new LabelViewHolder();
            convertView = View.inflate(context, itemLayoutId, null);
            hold.labelView = convertView.findViewById(R.id.tv_type_label);
            convertView.setTag(hold);
        } else {
            hold = (LabelViewHolder) convertView.getTag();
        }
        String labelName = labels.get(position).getLabelName();
        hold.labelView.setText(labelName);
        // Both branches are needed because rows are recycled, and a view last bound to a selected
        // label would otherwise stay highlighted.
        if (labels.get(position).isSelect()) {
            hold.labelView.setSelected(true);
        } else {
            hold.labelView.setSelected(false);
        }
        return convertView;
    }

    /**
     * Initialised with the other field initialisers before the constructor body runs, so it is
     * already set when getView first uses it.
     */
    private int itemLayoutId = R.layout.item_group_type_label;

    private static class LabelViewHolder {
        TextView labelView;
    }


}
