/*
 * Shows each GroupTypeEntity as a text label whose selected state mirrors the entity's isSelect
 * flag. Selection is not changed here; the caller updates the entities and then refreshes the
 * adapter.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.model.GroupTypeEntity;

import java.util.List;

public class GroupTypeLabelAdapter extends BaseAdapter {
    private Context context;
    private List<GroupTypeEntity> groupTypes;

    /**
     * The list is kept by reference and has no null check, so it must be non-null before getCount
     * runs.
     */
    public GroupTypeLabelAdapter(Context context, List<GroupTypeEntity> groupTypes) {
        this.context = context;
        this.groupTypes = groupTypes;
    }

    @Override
    public int getCount() {
        return groupTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return groupTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GroupTypeLabelViewHolder mHolder;
        if (convertView == null) {
            mHolder = new GroupTypeLabelViewHolder();
            // The label view is looked up once per inflated row and cached in the holder.
            convertView = View.inflate(context, R.layout.item_group_type_label, null);
            mHolder.label = (TextView) convertView.findViewById(R.id.tv_type_label);
            convertView.setTag(mHolder);
        } else {
            mHolder = (GroupTypeLabelViewHolder) convertView.getTag();
        }
        GroupTypeEntity type = groupTypes.get(position);
        String labelName = type.getTypeName();
        mHolder.label.setText(labelName);
        // The selected state is set on every bind, so a recycled label never keeps the previous
        // entity's highlight.
        mHolder.label.setSelected(type.isSelect());
        return convertView;
    }

    private static class GroupTypeLabelViewHolder {
        TextView label;
    }
}
