/*
 * Callback carrying a single string for a click.
 */
package com.melnelix.peiyinkuang.base.listener;

public interface OnStringClickListener {
    /**
     * 点击事件
     */
    void onClick(String text);
}
