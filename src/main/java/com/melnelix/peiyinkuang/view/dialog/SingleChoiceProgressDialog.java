/*
 * Full-screen progress dialog with a single negative button, set up through the nested Builder.
 * The Builder stores the bar maximum and the button text and listener until create() runs.
 * create() then inflates the layout, applies those values and keeps references to the progress bar
 * and the two panels. Later calls on the same Builder drive the dialog it returned. Before
 * create(), setProgressBar and setProgressBarLoadStyle do nothing, and setProgressBarMax only
 * records the value.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

/**
 * @package com.melnelix.peiyinkuang.view.dialog
 * @description 公共提示框
 */
public class SingleChoiceProgressDialog extends Dialog {

    //进度条样式
    public static final int SCROLL_PROGRESS_BAR = 1;
    public static final int HORIZONTAL_PROGRESS_BAR = 2;

    public SingleChoiceProgressDialog(Context context) {
        super(context);
    }

    public SingleChoiceProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        /**
         * Maximum handed to the bar in create(); it stays 100 unless setProgressBarMax is called
         * before create().
         */
        private int max = 100;
        private String negativeButtonText, percent;
        private DialogInterface.OnClickListener
                negativeButtonClickListener;
        /**
         * These stay null until create() runs, then point at the views of the dialog most recently
         * created by this Builder.
         */
        private ProgressBar progressBar;
        private LinearLayout llLoad, llFinish;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Before create() the value is stored for create() to apply. After create() it goes
         * straight to the bar and the stored field is left alone. For example,
         * setProgressBarMax(50) before create() gives a bar max of 50. setProgressBarMax(200)
         * afterwards changes the bar to 200, but the field stays 50.
         */
        public Builder setProgressBarMax(int max) {
            if (progressBar != null) {
                progressBar.setMax(max);
            } else {
                this.max = max;
            }
            return this;
        }

        /**
         * The progress is not stored, so a call made before create() is dropped.
         */
        public void setProgressBar(int progress) {//设置进度
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }

        /**
         * A value of 1 shows the finish panel and hides the load panel, and 2 does the reverse;
         * any other value changes nothing. Checking only one panel for null is enough because
         * create() assigns both together.
         */
        public void setProgressBarLoadStyle(int i) {
            if (i == 1) {
                if (llFinish != null) {
                    llFinish.setVisibility(View.VISIBLE);
                    llLoad.setVisibility(View.GONE);
                }
            } else if (i == 2) {
                if (llLoad != null) {
                    llLoad.setVisibility(View.VISIBLE);
                    llFinish.setVisibility(View.GONE);
                }
            }
        }

        /**
         * 按钮文本
         *
         * @param negativeButtonText 按钮文本
         */
        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 按钮文本
         *
         * @param negativeButtonText 按钮文本资源
         */
        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            // The resource id is resolved to text right away through the Builder's context.
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 创建窗口
         */
        public SingleChoiceProgressDialog create() {
            final SingleChoiceProgressDialog dialog = new SingleChoiceProgressDialog(context, R.style.Dialog_Fullscreen2);
            // Touching outside does not close the dialog; the back key keeps the Dialog default.
            dialog.setCanceledOnTouchOutside(false);
            View layout = View.inflate(context, R.layout.progress_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Assigning these fields after inflation lets the Builder's later setters reach this
            // dialog. Calling create() again repoints them to the newer dialog.
            progressBar = layout.findViewById(R.id.load_progress_bar);
            // Applies whatever max was stored by then, 100 by default.
            progressBar.setMax(max);
            llLoad = layout.findViewById(R.id.ll_load);
            llFinish = layout.findViewById(R.id.ll_finish);

            // The text and the listener are applied only when text was given, so a listener set
            // with null text is never attached.
            if (negativeButtonText != null) {
                ((TextView) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener gets this dialog and BUTTON_NEGATIVE. Nothing here
                            // dismisses the dialog, so closing it is up to the listener.
                            negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }
            return dialog;
        }
    }
}
