/*
 * Shows a bottom sheet where the user types a correction report and submits it. init inflates the
 * layout and lets initView wire the character counter and buttons. It then sets the window up for
 * the soft keyboard and installs the final dismiss listener. Submitting non-empty text passes it
 * to OnCallBack.onSubmit before the window closes. Each dismissal calls onDismiss when a callback
 * is set and restores the background from the 0.7 dim that show applies.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

public class DubReportPopupWind extends PopupWindow {

    private View contentView;
    private Context context;
    private DubReportPopupWind.OnCallBack callBack;

    public DubReportPopupWind(Context context, DubReportPopupWind.OnCallBack callBack) {
        super(context);
        this.context = context;
        this.callBack = callBack;
        init();
    }

    private void init() {
        LayoutInflater mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mLayoutInflater == null) {
            return;
        }
        contentView = mLayoutInflater.inflate(R.layout.popuwind_dud_report, null);
        initView();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Focusable with INPUT_METHOD_NEEDED and ADJUST_RESIZE, so the keyboard can open for the
        // text field and the sheet is resized to stay above it.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Replaces the listener set earlier in initView, because a PopupWindow keeps only one;
        // this one both notifies the caller and restores the background.
        setOnDismissListener(() -> {
            if (callBack != null) {
                callBack.onDismiss();
            }
            PopUpWindowUtil.setBackgroundAlpha(context, 1f);
        });
        // Gives tv_cancel the same dismiss action it already received in initView.
        contentView.findViewById(R.id.tv_cancel).setOnClickListener((v) -> dismiss());
    }

    public void show(View view) {
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
    }

    private void initView() {
        TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        TextView tv_submit = (TextView) contentView.findViewById(R.id.tv_submit);
        EditText edt_dec = (EditText) contentView.findViewById(R.id.edt_dec);
        TextView tv_count = (TextView) contentView.findViewById(R.id.tv_count);

        setOnDismissListener(() -> PopUpWindowUtil.setBackgroundAlpha(context, 1f));

        edt_dec.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down from 300: after 12 characters the label reads 288/300.
                final int remainNum = 300 - s.length();
                tv_count.setText("" + remainNum + "/300");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tv_cancel.setOnClickListener(v -> dismiss());

        tv_submit.setOnClickListener(v -> {
            String dec = edt_dec.getText().toString();
            // Empty text only shows a toast and leaves the window open. Text that is only
            // whitespace is not empty here and is submitted.
            if (TextUtils.isEmpty(dec)) {
                ToastUtil.showToast("请填写纠错内容!");
                return;
            }

            if (callBack != null) {
                callBack.onSubmit(dec);
            }
            // Dismissing after onSubmit also fires the dismiss listener, so the caller receives
            // onSubmit first and then onDismiss.
            dismiss();
        });
    }

    public interface OnCallBack {
        void onSubmit(String desc);

        void onDismiss();
    }
}
