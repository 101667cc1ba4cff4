/*
 * Callback reporting which list position was clicked.
 */
package com.melnelix.peiyinkuang.txIM.listener;

public interface ItemClickListener {
    void onClick(int selectPosition);
}
