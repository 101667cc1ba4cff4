/*
 * Shows a bottom confirm dialog with OK and cancel buttons, and runs an OnItemClickListener only
 * when OK is pressed. Either button closes the popup. show() dims the background before showing,
 * and the dismiss listener set in init() restores full opacity, so every way of closing undoes the
 * dimming. The listener can be given to the constructor or set later, and a null listener makes OK
 * behave like cancel.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;

public class DoubleChoicePopupWind extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private OnItemClickListener clickListener;

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public DoubleChoicePopupWind(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public DoubleChoicePopupWind(Context context, OnItemClickListener clickListener) {
        super(context);
        this.clickListener = clickListener;
        this.mContext = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the popup is left with no content and none of its window settings.
        if (inflater == null) return;
        View contentView = inflater.inflate(R.layout.popupwind_double_select_dialog, null);
        initView(contentView);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.popupstyle_bottom);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(() -> PopUpWindowUtil.setBackgroundAlpha(mContext, 1f));
    }

    private void initView(View contentView) {
        contentView.findViewById(R.id.tv_ok).setOnClickListener(this);
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                // Dismissing first means the background is restored before the listener's action
                // runs.
                dismiss();
                if (clickListener != null) clickListener.onClick();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

    public void show(View targetView) {
        // A null anchor makes show() do nothing, so the background is not dimmed either.
        if (targetView == null) return;
        PopUpWindowUtil.setBackgroundAlpha(mContext, 0.7f);
        showAtLocation(targetView, Gravity.BOTTOM, 0, 0);
    }

    public interface OnItemClickListener {
        void onClick();
    }
}
