/*
 * Binds suggestion rows from map rows, showing each "name" with the keyword highlighted in the
 * main pink colour through TextUtil.matcherSearchTitle. setData replaces the list and the keyword
 * together, and refresh only forwards to it. Both the list and the keyword are held by reference
 * and read on each bind.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.TextUtil;

import java.util.List;
import java.util.Map;

/**
 * 搜索提示列表：每行显示 "name"，输入的关键字高亮。行的点击由 ListView 的 OnItemClickListener 处理。
 */
public class SearchTagAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;
    /**
     * May be null; the bind step passes "" in its place.
     */
    private String keyword;

    public SearchTagAdapter(Context context, List<Map<String, Object>> items, String keyword) {
        this.context = context;
        this.items = items;
        this.keyword = keyword;
    }

    /**
     * 列表和关键字一起换，高亮与当前结果一致
     */
    public void setData(List<Map<String, Object>> items, String keyword) {
        this.items = items;
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    /**
     * Identical to setData, kept as a second name for the same call.
     */
    public void refresh(List<Map<String, Object>> items, String keyword) {
        setData(items, keyword);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView nameText;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_fuzzy_search, null);
            // The type label is hidden only when a row is inflated, because recycled rows already
            // have it hidden.
            convertView.findViewById(R.id.tv_type).setVisibility(View.GONE);
            nameText = (TextView) convertView.findViewById(R.id.tv_name);
            // The tag holds the name TextView directly, with no holder class.
            convertView.setTag(nameText);
        } else {
            nameText = (TextView) convertView.getTag();
        }
        Map<String, Object> map = items.get(position);
        // A missing name binds as empty text, with nothing to highlight.
        String name = map.get("name") == null ? "" : map.get("name").toString();
        nameText.setText(TextUtil.matcherSearchTitle(context.getResources().getColor(R.color.mainPink), name,
                keyword == null ? "" : keyword));
        return convertView;
    }
}
