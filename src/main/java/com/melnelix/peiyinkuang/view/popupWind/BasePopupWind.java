/*
 * Serves as a template for bottom popups: a subclass supplies a layout id and fills in view setup,
 * listeners and data, and init() calls these hooks in a fixed order. The constructor does not call
 * init(), so a subclass calls it itself, after setting any fields its hooks read. show() anchors
 * the popup at the bottom of the parent and dims the background to 0.7 alpha.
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

public abstract class BasePopupWind extends PopupWindow {
    protected Context context;
    protected View contentView;
    public BasePopupWind(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Inflates the inflateView() layout and runs initView(), then sets the full-width, wrap-height
     * window. setListener() and loadData() run last, after the views they use exist. A missing
     * inflater skips everything and leaves contentView null.
     */
    protected void init(){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null){
            return;
        }
        contentView = layoutInflater.inflate(inflateView(), null);
        initView(contentView);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setListener();
        loadData();
    }

    public void show(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(context,0.7f);
    }

    /**
     * 加载布局
     */
    public abstract int inflateView();

    /**
     * 初始化控件
     */
    public abstract void initView(View contentView);

    /**
     * 设置事件监听
     */
    public abstract void setListener();

    /**
     * 加载数据
     */
    public abstract void loadData();

    public Context getContext(){ return context; }
}
