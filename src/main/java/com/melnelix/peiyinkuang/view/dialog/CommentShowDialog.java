/*
 * Builds a bottom-anchored input dialog for writing a comment or a reply, headed by a label pair
 * of a verb and a target name. The Builder stores the hint, button text, reply target, description
 * and empty-input rule before Create. Create inflates the layout, fills the header, wires the send
 * button and sets the window width to the display's. Setters called after Create also update the
 * live views when they find them. Tapping send hides the keyboard and passes the dialog and the
 * trimmed text to an OnSubmitListener, which handles dismissal.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.Locale;

/**
 * @Function: 评论自定义弹窗
 */
public class CommentShowDialog extends Dialog {


    public CommentShowDialog(Context context) {
        super(context);
    }

    public CommentShowDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {

        private Context context;
        private OnSubmitListener onClickListener;

        private int layout = R.layout.dialog_comment_show;

        /**
         * Kept so the send handler can pass along the dialog it belongs to.
         */
        private CommentShowDialog commentShowDialog;
        private EditText et;
        private TextView tvSend;
        private TextView tv_text_count;
        private TextView tv_target;
        private TextView tv_desc;
        /**
         * Reply mode and target name, read by Create and by both setReplay overloads to fill the
         * header.
         */
        private boolean isReplay;
        private String replayTarget;
        /**
         * Custom header verb; when it is non-empty and reply mode is off, Create shows it instead
         * of the default label.
         */
        private String descText;
        /**
         * The counter watcher added by setFilters, held so the dismiss handler can detach it.
         */
        private TextWatcher watcher;
        private View contentView;
        /**
         * Limit shown after the slash in the counter; it stays 0 until setFilters runs.
         */
        private int contentMaxCount;
        /**
         * When true, the send button stays enabled even with an empty input.
         */
        private boolean isCanEmpty;
        private String hintText;
        private String btnText;

        public Builder(Context context) {
            this.context = context;
        }


        public Builder setContentView(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setOnClickListener(OnSubmitListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        /**
         * Reads the input found in Create, so Create must have run.
         */
        public String getText() {
            return et.getText().toString();
        }

        public EditText getEt() {
            return et;
        }

        public void setBtnText(String text) {
            btnText = text;
        }

        public void requestFocus() {
            this.et.requestFocus();
        }

        /**
         * 设置是否可以为空
         */
        public void setCanEmpty(boolean canEmpty) {
            isCanEmpty = canEmpty;
        }

        /**
         * Header order: reply mode shows the reply label and the target. Otherwise a non-empty
         * description is shown with the target as given. Otherwise the default comment label is
         * shown with the target, or with a default target when none is set. Returns null when the
         * dialog has no window, after the views and listeners are already wired.
         */
        public CommentShowDialog Create() {

            commentShowDialog = new CommentShowDialog(context, R.style.Comment_Dialog);
            commentShowDialog.setCanceledOnTouchOutside(true);
            contentView = View.inflate(context, layout, null);
            et = contentView.findViewById(R.id.et);
            tv_text_count = contentView.findViewById(R.id.tv_text_count);
            tvSend = contentView.findViewById(R.id.tv_send);
            tv_target = contentView.findViewById(R.id.tv_target);
            tv_desc = contentView.findViewById(R.id.tv_desc);
            if (hintText != null && !"".equals(hintText)) {
                et.setHint(hintText);
            }
            if (!TextUtils.isEmpty(btnText)) {
                tvSend.setText(btnText);
            }


            if (isReplay) {
                tv_desc.setText("回复");
                tv_target.setText(replayTarget);
            } else {
                if (!TextUtils.isEmpty(descText)) {
                    tv_desc.setText(descText);
                    tv_target.setText(replayTarget);
                } else {
                    tv_desc.setText("评论");
                    if (TextUtils.isEmpty(replayTarget)) {
                        tv_target.setText("配音作品");
                    } else {
                        tv_target.setText(replayTarget);
                    }
                }
            }
            setListener();
            commentShowDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // On dismiss the counter watcher is detached and the keyboard hidden. Focus then moves
            // to the content view, so the input no longer holds it.
            commentShowDialog.setOnDismissListener((dialog) -> {
                et.removeTextChangedListener(watcher);
                GeneralUtils.hideSoftInputWindow(context, et);
                contentView.setFocusable(true);
                contentView.requestFocus();
            });
            Window window = commentShowDialog.getWindow();
            if (window == null) return null;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width comes from the host's window manager, which needs the context to be an
            // Activity; the cast throws ClassCastException otherwise.
            final WindowManager.LayoutParams lp = window.getAttributes();
            //设置弹窗在底部显示
            window.setGravity(Gravity.BOTTOM);
            //获取屏幕宽
            lp.width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
            window.setAttributes(lp);
            return commentShowDialog;

        }


        /**
         * The send button starts at the empty-input rule, then follows the text: enabled with any
         * character, back to isCanEmpty when empty. Whitespace counts as text here, but the
         * submitted string is trimmed, so the listener can receive an empty string.
         */
        private void setListener() {
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        tvSend.setEnabled(true);
                    } else {
                        tvSend.setEnabled(isCanEmpty);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            tvSend.setEnabled(isCanEmpty);
            tvSend.setOnClickListener(view -> {
                if (onClickListener != null && commentShowDialog != null) {
                    GeneralUtils.hideSoftInputWindow(context, et);
                    onClickListener.submit(commentShowDialog, et.getText().toString().trim());
                }
            });
        }

        /**
         * Does nothing without the input service. toggleSoftInput flips the keyboard's current
         * state, then showSoftInput asks for it on the input, which then takes focus.
         */
        public void openInputMethod() {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null == imm) {
                return;
            }
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            imm.showSoftInput(et, 4);
            et.requestFocus();
        }

        /**
         * Stores the hint for Create and applies it now if the input exists; null or empty values
         * leave the current hint in place.
         */
        public void setReplyHintText(String str) {
            hintText = str;
            if (et != null) {
                if (hintText != null && !"".equals(hintText)) {
                    et.setHint(hintText);
                }
            }
        }

        /**
         * @param isReply 是否回复（根据回复或者评论设置默认提示文字）
         * @param name 评论或回复的名称
         */
        public void setReplay(boolean isReply, String name) {
            // Repeats Create's header logic for reply and comment modes, updating the live views
            // when both exist. descText is not cleared, so a description set earlier still takes
            // precedence in Create when isReply is false.
            isReplay = isReply;
            replayTarget = name;
            if (tv_desc != null && tv_target != null) {
                if (isReplay) {
                    tv_desc.setText("回复");
                    tv_target.setText(name);
                } else {
                    tv_desc.setText("评论");
                    if (TextUtils.isEmpty(name)) {
                        tv_target.setText("配音作品");
                    } else {
                        tv_target.setText(name);
                    }
                }
            }
        }

        /**
         * @param desc 描述（根据desc显示文字）
         * @param name 提示内容
         */
        public void setReplay(String desc, String name) {
            // Sets the description and target but leaves isReplay untouched, so in Create reply
            // mode still overrides this description.
            descText = desc;
            replayTarget = name;
            if (tv_desc != null && tv_target != null) {
                tv_desc.setText(descText);
                tv_target.setText(name);
            }
        }

        /**
         * 过滤器
         * @param counts 长度
         */
        public void setFilters(int counts) {
            // Returns silently before Create. Caps input with a LengthFilter and shows a counter
            // such as 3/50 for 3 characters with a limit of 50, updated on each text change.
            if (et == null) return;
            contentMaxCount = counts;
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(counts)});
            int length = et.getText().toString().length();
            tv_text_count.setText(String.format(Locale.CHINESE, "%d/%d", length, counts));
            tv_text_count.setVisibility(View.VISIBLE);
            et.addTextChangedListener(watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    tv_text_count.setText(String.format(Locale.CHINESE, "%d/%d", s.length(), contentMaxCount));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        /**
         * Ignores null text and calls before Create. Moves the cursor to the end and refreshes the
         * counter to the new length over contentMaxCount.
         */
        public void setText(CharSequence text) {
            if (et != null && text != null) {
                et.setText(text);
                GeneralUtils.setSelectionToEnd(et);
                tv_text_count.setText(String.format(Locale.CHINESE, "%d/%d", et.getText().length(), contentMaxCount));
            }
        }
    }

    /**
     * Receives the dialog and the trimmed input when send is tapped; dismissing the dialog is left
     * to the implementation.
     */
    public interface OnSubmitListener {
        void submit(CommentShowDialog dialog, String commentStr);
    }
}
