/*
 * Builds a dialog showing a spinning loading icon and a progress string. The Builder keeps the
 * progress text until create inflates the layout. After that, setProgress writes straight to the
 * label, so callers can update it while the dialog is open. create starts a rotation animation
 * with a linear interpolator.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

public class DownloadProgressDialog extends Dialog {

    public DownloadProgressDialog(Context context) {
        super(context);
    }

    public DownloadProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private TextView tv; //  下载进度
        private ImageView iv; //  loading图标
        private String progress;
        private boolean isCancel;
        private View v;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置下载进度
         *
         * @param progress 进度字符串
         * @return builder
         */
        public Builder setProgress(String progress) {
            // Stores the text in both branches; after create it also updates the label at once, so
            // passing "45%" while shown changes the display immediately.
            if (tv == null) {
                this.progress = progress;
            } else {
                this.progress = progress;
                tv.setText(progress);
            }
            return this;
        }

        /**
         * Defaults to false, so the back key does not cancel the dialog unless this is set.
         */
        public Builder setCancelable(boolean cancelable) {
            this.isCancel = cancelable;
            return this;
        }

        /**
         * 显示loading动画
         */
        private void showLoadingAnimation() {
            // The linear interpolator keeps the rotation at a constant speed rather than easing in
            // and out.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.video_loading);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            if (iv != null) {
                iv.startAnimation(animation);
            }
        }

        /**
         * 清除loading动画
         */
        private void clearLoadingAnimation() {
            if (iv != null) {
                iv.clearAnimation();
            }
        }

        /**
         * Progress set before create is shown here; a null progress leaves the label empty. The
         * dialog uses the stored cancelable flag.
         */
        public DownloadProgressDialog create() {
            final DownloadProgressDialog dialog = new DownloadProgressDialog(context, R.style.Dialog);
            v = View.inflate(context, R.layout.dialog_listen_download_progress, null);
            tv = v.findViewById(R.id.tv);
            iv = v.findViewById(R.id.iv_progress);
            tv.setText(progress);
            // set the content view
            dialog.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(v);
            dialog.setCancelable(isCancel);
            showLoadingAnimation();
            return dialog;
        }
    }
}
