/*
 * Callback for previewing an image from its thumbnail and original URLs.
 */
package com.melnelix.peiyinkuang.base.listener;

public interface OnPreviewListener {
    /**
     * 图片预览
     */
    void onPreView(String thumbUrl, String originUrl, int position);
}
