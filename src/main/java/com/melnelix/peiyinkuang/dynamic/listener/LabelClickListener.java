package com.melnelix.peiyinkuang.dynamic.listener;

/**
 * Click on a dynamic label; gives the label name.
 */
public interface LabelClickListener {
    void onLabelClick(String label);
}
