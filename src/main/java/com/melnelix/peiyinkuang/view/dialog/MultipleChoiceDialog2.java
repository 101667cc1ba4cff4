/*
 * Builds the same full-screen message dialog as the single-button variant, but with a second
 * "reject" button driven by its own text and listener. Setters only store values. create()
 * inflates dialog_multiple_choice2 into a new dialog, fills the message, title and icon, and shows
 * each button only if it has text. Each button either calls the caller's listener or, with no
 * listener, dismisses the dialog. The cancelable flag sets both background-tap dismissal and
 * setCancelable.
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

public class MultipleChoiceDialog2 extends Dialog {

    public MultipleChoiceDialog2(Context context) {
        super(context);
    }

    public MultipleChoiceDialog2(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        /**
         * Final because every create() call uses it to inflate views and resolve strings and
         * colours.
         */
        private final Context context;
        private String title;
        private String message;
        private String negativeButtonText;
        private String rejectButtonText;
        /**
         * True by default: background taps and the back key dismiss the dialog unless this is
         * turned off.
         */
        private boolean isCancel = true;

        /**
         * Null means "not set"; create() changes the icon or button colour only for non-null
         * values.
         */
        private Integer iconSource;
        private Integer colorId;

        private OnClickListener negativeButtonClickListener;
        /**
         * Null means a tap on the reject button just dismisses the dialog.
         */
        private OnClickListener rejectButtonClickListener;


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
         * The cast to String requires the resource to resolve to a plain String.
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
         * There is only a String overload here, unlike setNegativeButton, which also takes a
         * resource id.
         */
        public Builder setRejectButton(String rejectButtonText, OnClickListener listener) {
            this.rejectButtonText = rejectButtonText;
            this.rejectButtonClickListener = listener;
            return this;
        }

        /**
         * Each call creates a new dialog from the current settings. No view is shared between
         * calls.
         */
        public MultipleChoiceDialog2 create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // instantiate the dialog with the custom Theme
            final MultipleChoiceDialog2 dialog =
                    new MultipleChoiceDialog2(context, R.style.Dialog_Fullscreen2);

            final View layout = inflater.inflate(R.layout.dialog_multiple_choice2, null);
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ((TextView) layout.findViewById(R.id.tv_message)).setText(message);

            // An empty or null title leaves the title view as the layout defines it.
            if (!TextUtils.isEmpty(title)) {
                TextView tvTitle = layout.findViewById(R.id.title);
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }

            if (iconSource != null) {
                ((ImageView) layout.findViewById(R.id.iv_dialog_icon)).setImageResource(iconSource);
            }

            // The custom colour is applied only to the negative button; the reject button keeps
            // its layout colour.
            if (colorId != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setTextColor(context.getResources().getColor(colorId));
            }

            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeButtonText);
            } else {
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }
            // Each button is handled on its own, so the dialog can show zero, one or both buttons
            // depending on which texts are set.
            if (rejectButtonText != null) {
                ((Button) layout.findViewById(R.id.rejectButton)).setText(rejectButtonText);
            } else {
                layout.findViewById(R.id.rejectButton).setVisibility(View.GONE);
            }

            // The caller's listener is not followed by an automatic dismiss, so it must close the
            // dialog itself if needed.
            if (negativeButtonClickListener != null) {
                layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            } else {
                layout.findViewById(R.id.negativeButton).setOnClickListener(view -> dialog.dismiss());
            }
            // The reject button also reports DialogInterface.BUTTON_NEGATIVE, so one listener
            // shared by both buttons cannot tell them apart from its which argument.
            if (rejectButtonClickListener != null) {
                layout.findViewById(R.id.rejectButton).setOnClickListener(view -> {
                    rejectButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                });
            } else {
                layout.findViewById(R.id.rejectButton).setOnClickListener(view -> dialog.dismiss());
            }

            // ll_bg dismisses on tap. The no-op listener on rl_content makes it clickable, so taps
            // on the content do not close the dialog.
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

            // Keeps the back key's behaviour the same as the background-tap setting.
            dialog.setCancelable(isCancel);
            return dialog;
        }
    }
}
