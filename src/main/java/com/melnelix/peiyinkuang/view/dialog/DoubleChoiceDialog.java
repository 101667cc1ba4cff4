/*
 * Builds a two-button confirmation dialog with an optional title, message and extra view, laid out
 * full screen over a background area. The Builder stores texts and DialogInterface listeners.
 * create picks one of two layouts by isLeftOk, binds the buttons, message, title and extra view,
 * and wires tap-outside cancel and a dismiss callback. A button's listener is attached only when
 * that button's text was set. It receives the dialog with BUTTON_POSITIVE or BUTTON_NEGATIVE, and
 * create itself wires no dismiss to these buttons.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;

public class DoubleChoiceDialog extends Dialog {
    public DoubleChoiceDialog(Context context) {
        super(context);
    }

    public DoubleChoiceDialog(Context context, int themeId) {
        super(context, themeId);
    }

    /**
     * The keyboard starts hidden, and the window resizes to make room for it when it appears.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Text and listener setters store values for create; setMessage(String), setTitle and the
     * text-only button setters also update views once create has found them.
     */
    public static class Builder {
        private Context context;
        private String negativeButtonText;
        private String positiveButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnClickListener onDismissListener;
        private String message;
        /**
         * Views found in create, kept so later setters can change them.
         */
        private TextView tv_message, tv_title;
        private boolean isCancel = true;
        private Button positiveButton, negativeButton;
        private View extendView;
        private boolean isLeftOk;
        private String title;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * After create, a null or empty message hides the message view. Before create the text is
         * only stored, and create sets it when it is non-null.
         */
        public Builder setMessage(String message) {
            this.message = message;
            if (tv_message != null) {
                if (TextUtils.isEmpty(message)) {
                    tv_message.setVisibility(View.GONE);
                } else {
                    tv_message.setText(message);
                    tv_message.setVisibility(View.VISIBLE);
                }
            }
            return this;
        }

        /**
         * Takes effect only after create, and colors both the message and the positive button;
         * before create nothing is stored.
         */
        public Builder setTextColor(int color) {
            if (tv_message != null) {
                tv_message.setTextColor(color);
                positiveButton.setTextColor(color);
            }
            return this;
        }

        public Builder setExtendView(View v) {
            extendView = v;
            return this;
        }

        /**
         * Selects the layout in create: true uses dialog_double_choice_layout, false uses
         * dialog_double_choice_layout2.
         */
        public Builder setLeftOk(boolean isLeftOk) {
            this.isLeftOk = isLeftOk;
            return this;
        }

        /**
         * Resolves the resource at once and casts the returned CharSequence to String, so the
         * resource must be plain text; the same holds for the int button setters.
         */
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            if (tv_title != null) {
                if (TextUtils.isEmpty(title)) {
                    tv_title.setVisibility(View.GONE);
                } else {
                    tv_title.setText(title);
                    tv_title.setVisibility(View.VISIBLE);
                }
            }
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, final DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the Positive button and button click listener,
         */
        public Builder setPositiveButton(String positiveButtonText, final DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the Positive button text,
         */
        public Builder setPositiveButton(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            if (positiveButton != null) {
                positiveButton.setText(positiveButtonText);
            }
            return this;
        }

        /**
         * Set the Negative button and button click listener,
         */
        public Builder setNegativeButton(int negativeButtonText, final DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Set the Negative button text,
         */
        public Builder setNegativeButton(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            if (negativeButton != null) {
                negativeButton.setText(negativeButtonText);
            }
            return this;
        }

        /**
         * Set the Negative button and button click listener,
         */
        public Builder setNegativeButton(String negativeButtonText, final DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Adapts a click-style listener to dismissal: the dismiss handler calls it with the
         * dismissing dialog and 0 as the button.
         */
        public Builder setDismissListener(DialogInterface.OnClickListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        /**
         * Controls both back-key cancel and closing on a background tap.
         */
        public Builder setIsCancelable(boolean isCancel) {
            this.isCancel = isCancel;
            return this;
        }

        /**
         * The content view fills the dialog, so ll_bg acts as the outside area. When cancelable, a
         * tap there dismisses the dialog, and rl_content gets an empty click handler so taps on
         * the card are consumed there.
         */
        public DoubleChoiceDialog create() {
            if (context == null) {
                // With no context given, the application's current top activity is used.
                context = MyApplication.getInstance().getTopActivity();
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Returns null when no inflater is available.
            if (inflater == null) return null;
            final DoubleChoiceDialog dialog = new DoubleChoiceDialog(context, R.style.Dialog_Fullscreen2);
            View view = inflater.inflate(isLeftOk ? R.layout.dialog_double_choice_layout : R.layout.dialog_double_choice_layout2, null);

            tv_message = view.findViewById(R.id.tv_message);
            tv_title = view.findViewById(R.id.tv_title);
            dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            positiveButton = view.findViewById(R.id.positiveButton);
            // Without text, a button keeps its layout text and gets no listener; a listener set
            // without text is ignored.
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    view.findViewById(R.id.positiveButton).setOnClickListener(v -> positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
                }
            }
            negativeButton = view.findViewById(R.id.negativeButton);
            // set the cancel button
            if (negativeButtonText != null) {
                negativeButton.setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    view.findViewById(R.id.negativeButton).setOnClickListener(v -> negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));
                }
            }
            if (message != null) {
                tv_message.setText(message);
            }
            // The title stays as the layout defines it unless a non-empty title was set.
            if (!TextUtils.isEmpty(title)) {
                tv_title.setText(title);
                tv_title.setVisibility(View.VISIBLE);
            }
            if (isCancel) {
                view.findViewById(R.id.ll_bg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.rl_content).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
            if (onDismissListener != null) {
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onDismissListener.onClick(dialogInterface, 0);
                    }
                });
            }
            // The extra view is added to fl_extend and that container is made visible; the view
            // must not already have a parent, or addView throws.
            if (extendView != null) {
                FrameLayout frameLayout = view.findViewById(R.id.fl_extend);
                frameLayout.addView(extendView);
                frameLayout.setVisibility(View.VISIBLE);
            }
            dialog.setCancelable(isCancel);
            return dialog;
        }

        /**
         * Null until create runs.
         */
        public TextView getMessageView() {
            return tv_message;
        }
    }
}
