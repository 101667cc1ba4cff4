/*
 * Builds a full-screen dialog with a message, an optional title and icon, and one optional button.
 * Callers chain the Builder setters and then call create(), which inflates the
 * dialog_multiple_choice layout into a new dialog and applies each stored value. Values left unset
 * (null, or an empty title) leave the matching view as the layout defines it; the only exception
 * is an unset button text, which hides the button. The cancelable flag controls two things:
 * whether tapping the background dismisses the dialog, and what setCancelable receives.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

public class MultipleChoiceDialog extends Dialog {

    public MultipleChoiceDialog(Context context) {
        super(context);
    }

    public MultipleChoiceDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Holds settings until create() runs; nothing touches a view before then, so setters may be
     * called in any order.
     */
    public static class Builder {

        private Context context;
        private String title;
        private String message;
        private String negativeButtonText;
        /**
         * Defaults to true, so the dialog dismisses on background taps and on back unless
         * setIsCancelable(false) is called.
         */
        private boolean isCancel = true;

        /**
         * Boxed so that null means "not set"; create() applies the icon and colour only when they
         * are non-null.
         */
        private Integer iconSource;
        private Integer colorId;

        private OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setIconSource(int source) {
            this.iconSource = source;
            return this;
        }

        public Builder setColorId(int colorId) {
            this.colorId = colorId;
            return this;
        }

        public Builder setIsCancelable(boolean isCancel) {
            this.isCancel = isCancel;
            return this;
        }

        /**
         * The CharSequence from getText is cast to String, so this requires the resource to
         * resolve to a plain String.
         */
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the current settings, so one Builder can produce
         * several independent dialogs.
         */
        public MultipleChoiceDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // instantiate the dialog with the custom Theme
            final MultipleChoiceDialog dialog =
                    new MultipleChoiceDialog(context, R.style.Dialog_Fullscreen2);

            // Inflated without a parent, so the MATCH_PARENT params passed to setContentView
            // decide the root's size.
            View layout = inflater.inflate(R.layout.dialog_multiple_choice, null);
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ((TextView) layout.findViewById(R.id.tv_message)).setText(message);

            // Both null and "" skip this block, so the title view keeps whatever visibility the
            // layout gives it.
            if (!TextUtils.isEmpty(title)) {
                TextView tvTitle = layout.findViewById(R.id.title);
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }

            if (iconSource != null) {
                ((ImageView) layout.findViewById(R.id.iv_dialog_icon)).setImageResource(iconSource);
            }

            // The colour goes only to the negative button, and is applied even when that button
            // ends up hidden below.
            if (colorId != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setTextColor(context.getResources().getColor(colorId));
            }

            // A null text hides the button with GONE, but the click listener below is still
            // attached to it.
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
            } else {
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }

            // The caller's listener receives the dialog and BUTTON_NEGATIVE, and the dialog is not
            // dismissed here; the listener must call dismiss itself if it should close.
            if (negativeButtonClickListener != null) {
                layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            } else {
                // Without a caller listener, the button simply closes the dialog.
                layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }

            // A tap on ll_bg dismisses the dialog. The empty listener on rl_content makes that
            // view clickable, so taps on the content are handled there and do not dismiss. When
            // isCancel is false, neither listener is set.
            if (isCancel) {
                layout.findViewById(R.id.ll_bg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                //消掉event事件
                layout.findViewById(R.id.rl_content).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }

            // This also decides whether the back key cancels the dialog, so it matches the
            // background-tap behaviour above.
            dialog.setCancelable(isCancel);
            return dialog;
        }
    }
}
