/*
 * Turns a list of integers into sex chips: 0 becomes a 女 (female) chip on a pink background and
 * any other value a 男 (male) chip on a blue one. Each item uses a plain text holder.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;

import java.util.List;

public class SpecialRulerSexRcvAdapter extends RcvBaseAdapter<Integer> {

    public SpecialRulerSexRcvAdapter(Context context, List mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_special_ruler_sex);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        BaseTextViewHolder viewHolder = (BaseTextViewHolder) holder;
        Integer value = mData.get(position);
        // Only 0 maps to female; 1, 2 or any other number all show the male chip.
        if (value == 0) {
            viewHolder.textView.setText("女");
            viewHolder.textView.setBackgroundResource(R.drawable.bg_radius5_pink);
        } else {
            viewHolder.textView.setText("男");
            viewHolder.textView.setBackgroundResource(R.drawable.bg_radius5_blue_4a99ff);
        }
    }
}
