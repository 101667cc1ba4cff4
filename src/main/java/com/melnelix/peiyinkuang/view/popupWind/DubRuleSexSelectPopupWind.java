/*
 * Lets the user pick a role gender in a bottom sheet and returns it as the string "1" for male or
 * "0" for female. The constructor builds the window, then marks the row that matches the given
 * ruleSex. Tapping a gender row updates ruleSex and the selected state of both rows. OK passes
 * ruleSex to the OnStringClickListener and closes the window, while Cancel only closes it. show
 * dims the background to 0.7 before showing, and dismissal restores it.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

/**
 * 角色性别选择
 */
public class DubRuleSexSelectPopupWind extends PopupWindow implements View.OnClickListener {

    private Context context;
    private View contentView;   //整个显示View
    /**
     * Starts as the constructor argument and is later replaced only by showViewState, with "0" or
     * "1"; tv_ok will not confirm while it is null or empty.
     */
    private String ruleSex;   //规则性别

    private LinearLayout ll_sex_man;
    private LinearLayout ll_sex_woman;

    private TextView tv_cancel;     //取消
    private TextView tv_ok;     //确定

    /**
     * Set through setClickListener; if it is never set, OK still closes the window but reports
     * nothing.
     */
    private OnStringClickListener clickListener;

    public void setClickListener(OnStringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public DubRuleSexSelectPopupWind(Context context, String ruleSex) {
        super(context);
        this.context = context;
        this.ruleSex = ruleSex;
        init();
        // Must run after init, because showViewState uses the row views that initView looks up.
        showViewState(ruleSex);
    }


    private void init() {
        LayoutInflater mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mLayoutInflater == null)
            return;

        contentView = mLayoutInflater.inflate(R.layout.popupwind_rule_sex_select, null);

        initView(contentView);
        setListener();

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);


        setAnimationStyle(R.style.popupstyle_bottom);

        // 设置弹出窗体需要软键盘
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // 再设置模式，和Activity的一样，覆盖，调整大小。
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(() -> PopUpWindowUtil.setBackgroundAlpha(context, 1f));
    }


    private void initView(View contentView) {
        ll_sex_man = (LinearLayout) contentView.findViewById(R.id.ll_sex_man);
        ll_sex_woman = (LinearLayout) contentView.findViewById(R.id.ll_sex_woman);

        tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        tv_ok = (TextView) contentView.findViewById(R.id.tv_ok);
    }

    private void setListener() {
        tv_cancel.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        ll_sex_man.setOnClickListener(this);
        ll_sex_woman.setOnClickListener(this);
    }


    /**
     * 展示性别选择状态
     *
     * @param ruleSex 1 男  0 女
     */
    private void showViewState(String ruleSex) {
        // A null or empty value leaves both rows unselected and ruleSex unchanged. Any value other
        // than "0" or "1" also changes nothing.
        if (TextUtils.isEmpty(ruleSex)) {
            return;
        }

        if ("0".equals(ruleSex)) {
            this.ruleSex = ruleSex;
            // The two rows are always set opposite each other, so after a valid choice exactly one
            // is selected.
            ll_sex_woman.setSelected(true);
            ll_sex_man.setSelected(false);
        } else if ("1".equals(ruleSex)) {
            this.ruleSex = ruleSex;
            ll_sex_man.setSelected(true);
            ll_sex_woman.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.ll_sex_man:   //选择男性
                showViewState("1");
                break;
            case R.id.ll_sex_woman:   //选择女性
                showViewState("0");
                break;
            case R.id.tv_ok:    //确认
                // Blocks confirming when no gender was passed in and none has been picked.
                if (TextUtils.isEmpty(ruleSex)){
                    ToastUtil.showToast("请选择一个角色性别!");
                    return;
                }

                if (clickListener != null){
                    clickListener.onClick(this.ruleSex);
                }
                dismiss();
                break;
        }
    }

    public void show(View view) {
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }
}
