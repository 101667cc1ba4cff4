package com.melnelix.peiyinkuang.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Holder of a one-text item: textView is the layout's root when that is a TextView, else the first
 * TextView inside it.
 */
public class BaseTextViewHolder extends BaseViewHolder {

    public TextView textView;
    public View rootView;

    public BaseTextViewHolder(ViewGroup parent, int layoutId) {
        super(parent, layoutId);
    }

    @Override
    public void onInitializeView(View itemView) {
        rootView = itemView;
        textView = findTextView(itemView);
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
