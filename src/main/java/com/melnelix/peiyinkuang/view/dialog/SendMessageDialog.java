/*
 * Builds an input dialog with a title, a single text field, and send and cancel buttons. The
 * Builder stores the layout, title, hint, optional starting text and the send listener. Create()
 * inflates the layout into a new dialog, binds the field and buttons, and fills them in. Cancel
 * only dismisses; the send button calls the caller's listener. After Create(), getText() and
 * clearText() act on the field of the most recently created dialog.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

public class SendMessageDialog extends Dialog {
    public SendMessageDialog(Context context) {
        super(context);
    }

    public SendMessageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context context;
        private TextView tvTitle;
        private EditText et;
        private TextView tvCannel;
        private TextView tvSend;
        /**
         * Any layout passed to setContentView must contain the ids et, tv_send, tv_cannel and
         * tv_title, because Create() looks up and uses each of them.
         */
        private int layout = R.layout.dialog_join_group;
        private String title;
        private View.OnClickListener onClickListener;
        private String content;
        /**
         * Starts as "" rather than null, so et.setHint always gets a string unless setHint(null)
         * is called.
         */
        private String hint = "";

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The given content is placed in the field when Create() runs. Null or "" leaves the field
         * empty.
         */
        public Builder(Context context, String content) {
            this.context = context;
            this.content = content;
        }

        public Builder setContentView(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }


        public Builder setTitle(String s) {
            this.title = s;
            return this;
        }

        public Builder setHint(String s) {
            this.hint = s;
            return this;
        }

        /**
         * et is assigned only in Create(), so this and clearText() must be called after Create().
         */
        public String getText() {
            return et.getText().toString();
        }

        public void clearText() {
            et.setText("");
        }

        /**
         * Each call re-binds et and the other view fields to the new dialog's views, so the
         * Builder then tracks only the latest dialog.
         */
        public SendMessageDialog Create() {
            //  这里增加两个参数分别是要传的参数和dialog主题样式
            final SendMessageDialog dialog = new SendMessageDialog(context, R.style.inputDialog);
            // Tapping outside the window cancels the dialog.
            dialog.setCanceledOnTouchOutside(true);

            View view = View.inflate(context, layout, null);
            /*获取控件*/
            et = view.findViewById(R.id.et);
            et.setHint(hint);
            tvSend = view.findViewById(R.id.tv_send);
            tvCannel = view.findViewById(R.id.tv_cannel);
            tvTitle = view.findViewById(R.id.tv_title);
            // The title is set even when null, which leaves the title view empty.
            tvTitle.setText(title);

            if (!TextUtils.isEmpty(content)) {
                et.setText(content);
                GeneralUtils.setSelectionToEnd(et);
            }

            // The send button receives the caller's listener as given, and nothing here dismisses
            // the dialog on send.
            setListener();
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            tvCannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            return dialog;
        }

        private void setListener() {
            tvSend.setOnClickListener(onClickListener);
        }

        private void closeInputMethod() {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

    }
}
