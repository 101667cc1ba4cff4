/*
 * Callback carrying three strings for a click.
 */
package com.melnelix.peiyinkuang.base.listener;

public interface OnTripleStringClickListener {
    /**
     * 点击事件
     */
    void onClick(String one, String two, String three);
}
