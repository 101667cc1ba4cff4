/*
 * Shows quick-comment phrases as tappable text. Tapping one passes its text and position to the
 * comment listener. The five palette colours are shuffled when the adapter is built and each time
 * new data is set, so the first rows get colours in a fresh random order for each data set.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DubFastCommentRcvAdapter extends RcvBaseAdapter<String> {

    /**
     * Arrays.asList gives a fixed-size list. Collections.shuffle can still reorder it in place
     * because it only swaps elements.
     */
    private List<String> colors = Arrays.asList("#006FFF","#FF7D00","#FF4954","#36CC95","#17B5C6");

    private OnStringIntClickListener commentClickListener;

    /**
     * The layout's text colours as inflated, before any palette colour is applied. They reset rows
     * past the palette on recycled holders.
     */
    private ColorStateList defaultTextColors;

    public void setCommentClickListener(OnStringIntClickListener commentClickListener) {
        this.commentClickListener = commentClickListener;
    }

    public DubFastCommentRcvAdapter(Context context, List<String> list) {
        super(context, list);
        Collections.shuffle(colors);
    }

    @Override
    public void setmData(List<String> mData) {
        // Shuffled before the base class receives the new list, so the new colour order is in
        // place when the new rows are bound.
        Collections.shuffle(colors);
        super.setmData(mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        BaseTextViewHolder h = new BaseTextViewHolder(parent, R.layout.item_dub_fast_comment);
        // Every newly created holder is freshly inflated and carries the layout's colours, so
        // capturing them from the first holder is enough.
        if (defaultTextColors == null) {
            defaultTextColors = h.textView.getTextColors();
        }
        return h;
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        BaseTextViewHolder h = (BaseTextViewHolder) holder;
        final String content = mData.get(position);
        h.textView.setText(content);
        // Only positions 0–4 get a palette colour. Later rows get the layout's default colour.
        if (position < colors.size()){
            h.textView.setTextColor(Color.parseColor(colors.get(position)));
        } else if (defaultTextColors != null) {
            h.textView.setTextColor(defaultTextColors);
        }
        // The content and position captured at this bind are what the listener receives.
        h.textView.setOnClickListener(view -> dispatchCommentClick(content,position,view));
    }

    private void dispatchCommentClick(String s, int position, View view) {
        if (commentClickListener != null){
            commentClickListener.onClick(s,position);
        }
    }

}
