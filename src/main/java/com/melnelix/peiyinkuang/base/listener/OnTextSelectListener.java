/*
 * Callback that receives the selected text content.
 */
package com.melnelix.peiyinkuang.base.listener;

public interface OnTextSelectListener {
    void onTextSelect(CharSequence content);
}
