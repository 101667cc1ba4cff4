/*
 * Shows an array of VIP description strings as a numbered list, using a plain BaseTextViewHolder
 * over item_course_vip_desc. Each row reads as its one-based index, an ideographic comma and the
 * string, so position 0 holding "A" shows "1、A".
 */
package com.melnelix.peiyinkuang.elective.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;

import java.util.Locale;

public class CourseVipDescAdapter extends RcvBaseAdapter<String> {
    public CourseVipDescAdapter(Context context, String[] vipDescs) {
        super(context, vipDescs);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_course_vip_desc);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ((BaseTextViewHolder)holder).textView.setText(String.format(Locale.CHINESE, "%d、%s", position + 1, mData.get(position)));
    }
}
