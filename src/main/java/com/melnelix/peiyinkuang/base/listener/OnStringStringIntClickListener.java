/*
 * Callback carrying an id, a link and a position for a click.
 */
package com.melnelix.peiyinkuang.base.listener;

public interface OnStringStringIntClickListener {
    /**
     * 点击事件
     */
    void onClick(String id, String link, int position);
}
