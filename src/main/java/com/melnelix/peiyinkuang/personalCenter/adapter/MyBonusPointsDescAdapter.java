/*
 * Shows a plain list of strings, one per row in the item_integral_desc_list layout, with no click
 * handling.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;

import java.util.List;

public class MyBonusPointsDescAdapter extends RcvBaseAdapter<String> {

    public MyBonusPointsDescAdapter(Context context, List<String> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_integral_desc_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        String string = mData.get(position);
        // Each entry is shown exactly as stored in mData, with no formatting or null default.
        viewHolder.nameText.setText(string);
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;//使用"holder.rootView"可以访问整个Item的View
        public TextView nameText;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            // The text view is looked up once when the holder is built and reused on every later
            // bind.
            nameText = rootView.findViewById(R.id.tv_name);
        }
    }
}
