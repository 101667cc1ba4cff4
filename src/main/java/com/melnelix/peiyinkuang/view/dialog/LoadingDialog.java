/*
 * Adds only a one-argument constructor that passes the R.style.dialog theme to LoadingMoreDialog2,
 * so callers supply just a Context.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.content.Context;

import androidx.annotation.NonNull;

import com.melnelix.peiyinkuang.R;

/**
 * 加载对话框：即 LoadingMoreDialog2（show / dismiss / isShowing），用其常用的 dialog 主题
 */
public class LoadingDialog extends LoadingMoreDialog2 {

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.dialog);
    }
}
