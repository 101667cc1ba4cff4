/*
 * Binds filter maps to gray text chips and turns a tap into a (name, id) callback. Each bind reads
 * the row map afresh, converts typeId to an int, sets an optional left icon and installs a click
 * handler. That handler reads the listener field at tap time, so a listener set after binding
 * still receives taps. The three setters all store the same single listener, and the last one
 * called wins.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;

import java.util.List;
import java.util.Map;

/**
 * Grid of dub filters (types or orders). Each row map holds "typeName", "typeId" (a number as a
 * string) and an optional "icon" drawable id shown left of the name. A tap reports the name and
 * the id as an int.
 */
public class DubSelectRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * May be null; taps are then ignored.
     */
    private OnStringIntClickListener clickListener;

    public DubSelectRcvAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    public void setClickListener(OnStringIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemClickListener(OnStringIntClickListener clickListener) {
        setClickListener(clickListener);
    }

    public void setOnItemClickListener(OnStringIntClickListener clickListener) {
        setClickListener(clickListener);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_textview_wrap_gray);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        BaseTextViewHolder holder = (BaseTextViewHolder) baseHolder;
        Map<String, Object> map = mData.get(position);
        String typeName = map.get("typeName") == null ? "" : map.get("typeName").toString();
        String typeIdStr = map.get("typeId") == null ? "" : map.get("typeId").toString();
        // isDigitsOnly is true for an empty string, so the emptiness test is needed. "12" gives
        // 12, while "", "-3" or "a1" give -1.
        int typeId = TextUtils.isDigitsOnly(typeIdStr) && !typeIdStr.isEmpty() ? Integer.parseInt(typeIdStr) : -1;
        holder.textView.setText(typeName);
        // A missing or non-Integer icon gives 0, which removes any left drawable, so a recycled
        // chip does not keep the icon of an earlier row.
        int icon = map.get("icon") instanceof Integer ? (Integer) map.get("icon") : 0;
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        holder.rootView.setOnClickListener((View v) -> {
            if (clickListener != null) clickListener.onClick(typeName, typeId);
        });
    }
}
