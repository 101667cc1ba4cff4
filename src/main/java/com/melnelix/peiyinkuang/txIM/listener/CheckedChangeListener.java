/*
 * Callback reporting that the checked state at a list position changed.
 */
package com.melnelix.peiyinkuang.txIM.listener;

public interface CheckedChangeListener {
    void onCheckedChanged(int position, boolean isChecked);
}
