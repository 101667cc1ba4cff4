/*
 * Callback that receives a progress value as an int.
 */
package com.melnelix.peiyinkuang.base.listener;

//进度回调监听
public interface OnProgressListener {
    void progress(int progress);
}
