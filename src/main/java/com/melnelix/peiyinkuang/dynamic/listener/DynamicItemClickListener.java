package com.melnelix.peiyinkuang.dynamic.listener;

/**
 * Click on a part of a dynamic row (follow, comment); gives the row position.
 */
public interface DynamicItemClickListener {
    void click(int position);
}
