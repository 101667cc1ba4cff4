/*
 * Shows a list of strings in a RecyclerView, one string per row, each set as the text of a
 * BaseTextViewHolder inflated from the gray wrap text layout.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;

import java.util.List;

public class TextRcvAdapter extends RcvBaseAdapter<String> {

    public TextRcvAdapter(Context context, List<String> t) {
        super(context, t);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new BaseTextViewHolder(parent, R.layout.item_textview_wrap_gray);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        // The cast holds because onCreateBaseViewHolder returns a BaseTextViewHolder for every
        // view type.
        BaseTextViewHolder viewHolder = (BaseTextViewHolder) holder;
        viewHolder.textView.setText(mData.get(position));
    }
}
