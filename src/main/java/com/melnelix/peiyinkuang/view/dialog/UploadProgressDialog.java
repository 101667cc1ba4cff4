/*
 * Dialog that shows an upload title, content text, a progress bar with a percentage, and a result
 * panel with a confirm button, built and driven through the nested Builder. The Builder stores
 * title, content, progress and the cancel flag until create() runs. create() inflates the layout,
 * fills it and keeps the views so that later setters update the live dialog. setResult reads the
 * inflated view directly, so it needs create() first. The confirm button dismisses the dialog and
 * then calls the OnClickOk callback.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

/**
 * @package com.melnelix.peiyinkuang.view.dialog
 * @description 公共提示框
 */
public class UploadProgressDialog extends Dialog {


    public UploadProgressDialog(Context context) {
        super(context);
    }

    public UploadProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static class Builder {
        private Context context;
        private String title;
        private String content;
        /**
         * Kept as long values and cast to int only when they reach the bar.
         */
        private long current, total;
        private boolean isCancel;
        private ProgressBar pb_upload;
        private TextView tv_title;
        private TextView tv_content;
        private TextView tv_progress;
        private View v;
        /**
         * Read when the confirm button is clicked, so it can be set before or after create().
         */
        private OnClickOk onClickOk;

        public void setOnClickOk(OnClickOk onClickOk) {
            this.onClickOk = onClickOk;
        }

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The percentage uses long arithmetic with integer division, and is 0 when total is 0 or
         * less. For example, total 2000 and current 500 give 500 × 100 / 2000 = 25%. The bar's max
         * is reset only when it differs from total. Before create() the values are only stored.
         */
        public Builder setProgress(long total, long current) {
            this.total = total;
            this.current = current;
            if (pb_upload != null) {
                if (pb_upload.getMax() != total) {
                    pb_upload.setMax((int) total);
                }
                pb_upload.setProgress((int) current);
                tv_progress.setText((total > 0 ? current * 100 / total : 0) + "%");
            }
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            if (tv_title != null) {
                tv_title.setText(title);
            }
            return this;
        }

        /**
         * The text goes into the same view in both cases. Success shows the result panel and hides
         * the uploading panel, and failure does the opposite. create() must have run, because v is
         * used without a null check.
         */
        public Builder setResult(String result, boolean success) {
            TextView tv_result = v.findViewById(R.id.tv_result);
            tv_result.setText(result);
            if (success) {
                v.findViewById(R.id.ll_uploading).setVisibility(View.GONE);
                v.findViewById(R.id.ll_upload_result).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.ll_uploading).setVisibility(View.VISIBLE);
                v.findViewById(R.id.ll_upload_result).setVisibility(View.GONE);
            }
            return this;
        }

        /**
         * Once the views exist, this resets the percent text to "0%" and current to 0. The bar's
         * position and max are left as they were.
         */
        public Builder setMission(String title, String content) {
            this.title = title;
            this.content = content;
            if (tv_title != null) {
                tv_title.setText(title);
                tv_content.setText(content);
                tv_progress.setText("0%");
                current = 0;
            }
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            if (tv_content != null) {
                tv_content.setText(content);
            }
            return this;
        }

        /**
         * The flag is applied only inside create(), so calling this afterwards does not change the
         * shown dialog.
         */
        public Builder setCancelable(boolean isCancel) {
            this.isCancel = isCancel;
            return this;
        }

        /**
         * 创建窗口
         */
        public UploadProgressDialog create() {
            final UploadProgressDialog dialog = new UploadProgressDialog(context,R.style.uploadDialog);
            v = View.inflate(context, R.layout.dialog_music_upload_loading, null);
            tv_title = v.findViewById(R.id.tv_title);
            tv_content = v.findViewById(R.id.tv_content);
            tv_progress = v.findViewById(R.id.tv_progress);
            pb_upload = v.findViewById(R.id.pb_upload);
            // The bar starts at the stored total and current, but the percent text always starts
            // at "0%". For example, setProgress(100, 50) before create() shows a half-full bar
            // next to "0%".
            pb_upload.setMax((int) total);
            pb_upload.setProgress((int) current);

            tv_title.setText(title);
            tv_content.setText(content);
            tv_progress.setText("0%");

            dialog.addContentView(v, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(v);
            // Uses the flag stored by setCancelable, which is false unless set.
            dialog.setCancelable(isCancel);
            v.findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the callback runs, so the callback sees it
                    // already closing.
                    dialog.dismiss();
                    if (onClickOk != null) {
                        onClickOk.click();
                    }
                }
            });
            return dialog;
        }

        /**
         * Callback for the confirm button, run after the dialog is dismissed.
         */
        public interface OnClickOk {
            void click();
        }
    }


}
