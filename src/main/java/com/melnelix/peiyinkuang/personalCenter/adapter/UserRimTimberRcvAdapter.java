/*
 * Lists timbre entries as single text rows, each joining the entry's timberName and ratio with a
 * space. Rows come from mData, which the RcvBaseAdapter base class holds, and use a shared
 * text-only holder.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;

import java.util.List;
import java.util.Map;

public class UserRimTimberRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public UserRimTimberRcvAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_textview_34height_gray);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        BaseTextViewHolder holder1 = (BaseTextViewHolder) holder;
        Map<String,Object> item = mData.get(position);
        String timberName = item.get("timberName") == null ? "" : item.get("timberName").toString();
        String timberRatio = item.get("ratio") == null ? "" : item.get("ratio").toString();
        // Missing fields become empty, so name "X" with ratio "0.5" shows "X 0.5", and a missing
        // name shows " 0.5".
        holder1.textView.setText(String.format("%s %s", timberName, timberRatio));
    }
}
