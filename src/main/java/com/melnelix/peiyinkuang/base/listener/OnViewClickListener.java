/*
 * Callback carrying the clicked view and its position.
 */
package com.melnelix.peiyinkuang.base.listener;

import android.view.View;

public interface OnViewClickListener {

    void onClick(View view, int position);
}
