/*
 * Callback carrying a single integer value for a click.
 */
package com.melnelix.peiyinkuang.base.listener;

public interface OnIntClickListener {
    /**
     * 点击事件
     */
    void onClick(int num);
}
