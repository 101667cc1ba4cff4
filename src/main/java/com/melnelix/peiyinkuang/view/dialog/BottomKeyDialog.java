/*
 * Builds a bottom dialog with two action buttons and a cancel button from a fixed layout. The
 * Builder creates the dialog up front with a style and collects button texts, colours and
 * listeners. create() then inflates the layout, wires the buttons, applies any overrides and
 * stretches the window to full width. Each action button passes the dialog and BUTTON_POSITIVE to
 * its own listener; the cancel button and the rl area only dismiss.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.melnelix.peiyinkuang.R;

public class BottomKeyDialog extends Dialog {
    public BottomKeyDialog(Context context) {
        super(context);
    }

    public BottomKeyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    public static class Builder {
        private Context context;
        private String btn1Text;
        private Integer btn1TextColor;
        private Integer btn2TextColor;
        private String btn2Text;
        private DialogInterface.OnClickListener chooseButtonOnClickListener;
        private DialogInterface.OnClickListener takePhotoButtonOnClickListener;
        /**
         * Created in the Builder constructor, so every create() call works on this same dialog.
         */
        private BottomKeyDialog dialog;
        private int layout = R.layout.dialog_bottom_key;
        /**
         * Stays null until create() runs; the listener setters use that to tell whether create()
         * has happened.
         */
        private Button btChoose;
        private Button btTakePhoto;

        public Builder(Context context) {
            this.context = context;
            dialog = new BottomKeyDialog(context, R.style.BottomKeyDialog);
        }

        public Builder setChooseButtonOnClickListner(DialogInterface.OnClickListener listener) {
            // Once create() has bound the button, the listener is not stored and is lost, so
            // listeners must be set before create().
            if (btChoose == null) {
                this.chooseButtonOnClickListener = listener;
            }
            return this;
        }


        public Builder setTakePhotoButtonOnClickListner(DialogInterface.OnClickListener listener) {
            // Also checks btChoose; both buttons are bound together in create(), so the same rule
            // holds: set before create().
            if (btChoose == null) {
                this.takePhotoButtonOnClickListener = listener;
            }
            return this;
        }

        public Builder setBtn1Text(String btn1Text) {
            this.btn1Text = btn1Text;
            return this;
        }

        public Builder setBtn2Text(String btn2Text) {
            this.btn2Text = btn2Text;
            return this;
        }

        /**
         * Colours are held as Integer so that null means the layout's own colour stays.
         */
        public Builder setBtn2TextColor(int color) {
            btn2TextColor = color;
            return this;
        }

        public Builder setBtn1TextColor(int color) {
            btn1TextColor = color;
            return this;
        }

        public BottomKeyDialog create() {
            // Inflated with no parent; addContentView then attaches it at full width and wrapped
            // height.
            View view = View.inflate(context, layout, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            RelativeLayout rl = view.findViewById(R.id.rl);
            btTakePhoto = view.findViewById(R.id.bt_take_photo);
            btChoose = view.findViewById(R.id.bt_choose);
            Button btCancel = view.findViewById(R.id.bt_cannel);
            btTakePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No null check: clicking a button whose listener was never set throws. Both
                    // buttons pass BUTTON_POSITIVE, so callers tell them apart only by which
                    // listener runs.
                    takePhotoButtonOnClickListener.onClick(dialog,DialogInterface.BUTTON_POSITIVE);

                }

            });

            btChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseButtonOnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }

            });
            // Empty or null texts keep the layout's own labels.
            if (!TextUtils.isEmpty(btn1Text)) {
                btTakePhoto.setText(btn1Text);
            }
            if (!TextUtils.isEmpty(btn2Text)) {
                btChoose.setText(btn2Text);
            }
            if (btn1TextColor != null) {
                btTakePhoto.setTextColor(btn1TextColor);
            }
            if (btn2TextColor != null) {
                btChoose.setTextColor(btn2TextColor);
            }
            // Clicks on the rl container dismiss the dialog, as does the cancel button below.
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(true);
            // Without a window the dialog is returned at its default width.
            if (dialog.getWindow() == null) {
                return dialog;
            }
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Only the width is stretched; the height keeps the window's existing value.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
            return dialog;
        }
    }
}
