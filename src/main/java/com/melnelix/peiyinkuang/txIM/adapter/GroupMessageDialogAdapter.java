/*
 * Lists message maps as plain text rows, each showing the map's content entry with an empty
 * default.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Map;

public class GroupMessageDialogAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<Map<String, Object>> items;
    public GroupMessageDialogAdapter(Context context, ArrayList<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the dialog can be shown with no data.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so nothing carried
        // over from an earlier row can show through.
        View itemView = View.inflate(context, R.layout.item_group_message_dialog, null);
        TextView tv = itemView.findViewById(R.id.tv);
        tv.setText(GeneralUtils.getV(items.get(position), "content", ""));
        return itemView;
    }

}
