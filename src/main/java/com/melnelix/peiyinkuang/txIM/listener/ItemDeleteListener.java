/*
 * Callback asking for the item at a list position to be deleted.
 */
package com.melnelix.peiyinkuang.txIM.listener;

public interface ItemDeleteListener {

    void itemDelete(int position);
}
