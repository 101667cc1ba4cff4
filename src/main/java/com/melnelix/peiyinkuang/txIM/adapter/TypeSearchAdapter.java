/*
 * Renders each map as a one-line selectable item showing its type name or label name, depending on
 * mode. Highlighting follows one of two rules. If matchByTypeId is off, only the row at
 * selectedPosition is selected. If it is on, every row whose typeId is "1" is selected. A row
 * click passes its position to the listener, and updating the selection is left to the caller.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;

import java.util.List;
import java.util.Map;

public class TypeSearchAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;
    private ItemClickListener listener;

    /**
     * This one layout is used for every row.
     */
    private int headLayoutId = R.layout.item_type_search_head;

    /**
     * Starts at 0, so the first item is highlighted until the caller changes it.
     */
    private int selectedPosition = 0; //默认第一项选中

    /**
     * Any value other than "type" or "label" leaves the text as inflated, or as the recycled row
     * last had it.
     */
    private String mode; //type-类型，label-标签
    private boolean matchByTypeId = false;

    public TypeSearchAdapter(Context context, List<Map<String, Object>> items, String mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * 匹配 typeId是否为1 判断是否选中
     * @param position 选中位置
     * @param matchByTypeId true-按照typeId匹配
     */
    public void setSelection(int position, boolean matchByTypeId) {
        // Both values change before a single redraw, so rows never bind with one updated and the
        // other stale.
        this.selectedPosition = position;
        this.matchByTypeId = matchByTypeId;
        notifyDataSetChanged();
    }

    public void setMatchByTypeId(boolean matchByTypeId) {
        this.matchByTypeId = matchByTypeId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        TypeSearchViewHolder mHolder;
        if (convertView == null) {
            mHolder = new TypeSearchViewHolder();
            convertView = View.inflate(context, headLayoutId, null);
            mHolder.label = (TextView) convertView.findViewById(R.id.tv_type);
            convertView.setTag(mHolder);
        } else {
            mHolder = (TypeSearchViewHolder) convertView.getTag();
        }
        Map<String, Object> item = items.get(position);
        if ("type".equals(mode)) { //类型
            String typeName = item.get("typeName") == null ? "未知类型" : item.get("typeName").toString();
            mHolder.label.setText(typeName);
        } else if ("label".equals(mode)) { //标签
            String labelName = item.get("labelName") == null ? "未知类型" : item.get("labelName").toString();
            mHolder.label.setText(labelName);
        }
        // The typeId is compared as text. An Integer 1 gives "1" and matches, while a Gson Double
        // 1.0 gives "1.0" and does not. In this mode selectedPosition is ignored.
        if (matchByTypeId) { //匹配typeId
            String typeId = item.get("typeId") != null ? item.get("typeId").toString() : "";
            if ("1".equals(typeId)) {
                mHolder.label.setSelected(true);
            } else {
                mHolder.label.setSelected(false);
            }
        } else {
            if (selectedPosition == position) {
                mHolder.label.setSelected(true);
            } else {
                mHolder.label.setSelected(false);
            }
        }
        // The handler is attached only when a listener exists at bind time. Rows bound before
        // setListener get one only after a redraw.
        if (listener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(position);
                }
            });
        }
        return convertView;
    }

    private class TypeSearchViewHolder {
        TextView label;
    }
}
