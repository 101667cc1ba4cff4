/*
 * Lists rule texts as bordered labels that all share one color, given at construction and used for
 * both text and border.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.view.customView.BorderTextView;

import java.util.List;

public class UserOptimumRuleRcvAdapter extends RcvBaseAdapter<String> {

    /**
     * Passed to TextView.setTextColor, so it must be a resolved color value, not a resource id.
     */
    private int textColor;

    public UserOptimumRuleRcvAdapter(Context context, List<String> ruleList, int textColor){
        super(context, ruleList);
        this.textColor = textColor;
    }


    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_user_optimum_ules);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        String ruleInfo = mData.get(position);
        viewHolder.ruleTextView.setText(ruleInfo);
        // Text and border color are set together on every bind so the outline always matches the
        // text.
        viewHolder.ruleTextView.setTextColor(textColor);
        viewHolder.ruleTextView.setStrokeColor(textColor);
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public BorderTextView ruleTextView;

        public ViewHolder(ViewGroup parentView, int layoutId) {
            super(parentView, layoutId);
        }

        /**
         * Looks up the label once per holder; rootView keeps the whole row view.
         */
        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            ruleTextView = (BorderTextView) itemView.findViewById(R.id.tv_main_timber);
        }
    }

}
