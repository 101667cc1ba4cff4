/*
 * Callback carrying an id and a list position for a click.
 */
package com.melnelix.peiyinkuang.base.listener;

public interface OnStringIntClickListener {
    /**
     * 点击事件
     */
    void onClick(String id, int position);
}
