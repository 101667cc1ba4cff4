/*
 * DialogFragment that shows an optional title, optional content and one button that only dismisses
 * it. getInstance packs the back-key flag and up to three strings into the arguments, and onCreate
 * reads them back. onCreateView inflates the layout and binds the views, onActivityCreated applies
 * the values through setData, and onStart sizes the window. The public setters store their value
 * and touch a view only once it has been bound. Values set before onCreate are replaced by the
 * argument values.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

/**
 * @package com.melnelix.peiyinkuang.view.dialog
 * @description 公共提示框--确定按钮
 */
public class SingleShowToastDialog extends DialogFragment {

    //判断是否为可关闭
    private boolean cancelAble = true;
    private String title;
    private String content;
    private String btnText;
    private TextView tv_title;
    private TextView tv_content;
    private TextView tv_ok;
    private ImageView iv_icon;

    /**
     * 获取SingleShowToastDialog实例
     *
     * @param cancelAble Dialog 是否可以点击back返回;true可以，false不可以
     *
     * @return SingleShowToastDialog实例
     */
    public static SingleShowToastDialog getInstance(boolean cancelAble, String... params) {
        // The strings are positional: params[0] is the title, params[1] the content and params[2]
        // the button text. Extra entries are ignored, and missing ones leave their keys absent.
        // For example, getInstance(false, "Tip") stores only a title, so content reads back as "".
        SingleShowToastDialog fragment = new SingleShowToastDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("cancelAble", cancelAble);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (i == 0) {
                    bundle.putString("title", params[0]);
                } else if (i == 1) {
                    bundle.putString("content", params[1]);
                } else if (i == 2) {
                    bundle.putString("btnText", params[2]);
                }
            }
        }
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys become "", and cancelAble falls back to true, although getInstance
            // always writes it.
            cancelAble = bundle.getBoolean("cancelAble", true);
            title = bundle.getString("title", "");
            content = bundle.getString("content", "");
            btnText = bundle.getString("btnText", "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature has to be removed before content is added, so it is done before
        // inflating. getDialog() is null when the fragment is not shown as a dialog.
        if (getDialog() != null) {
            //设置dialog不显示title
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.dialog_single_show, container);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setData runs here because by now the views are bound and the arguments have been read.
        setData();
    }

    private void setData() {
        // For a DialogFragment this flag governs both the back key and touches outside the dialog.
        setCancelable(cancelAble);
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
            tv_title.setVisibility(View.VISIBLE);
        } else {
            tv_title.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(content)) {
            tv_content.setText(content);
            tv_content.setVisibility(View.VISIBLE);
        } else {
            tv_content.setVisibility(View.GONE);
        }
        // An empty button text keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(btnText)) {
            tv_ok.setText(btnText);
        }
        // The button only dismisses; no result is reported to the caller.
        tv_ok.setOnClickListener(view -> dismiss());
    }

    /**
     * Before the view exists this only stores the title, and setData shows it later. An empty
     * title hides the view.
     */
    public void setTitle(String title) {
        this.title = title;
        if (tv_title != null) {
            if (TextUtils.isEmpty(title)) {
                tv_title.setVisibility(View.GONE);
            } else {
                tv_title.setText(title);
                tv_title.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike setTitle, this never changes visibility. Content hidden by setData because it was
     * empty stays hidden after this call.
     */
    public void setContent(String content) {
        this.content = content;
        if (tv_content != null) {
            tv_content.setText(content);
        }
    }

    /**
     * The icon is not stored, so a call made before onCreateView has no effect.
     */
    public void setIcon(int resourceId) {
        if (iv_icon != null) {
            iv_icon.setImageResource(resourceId);
        }
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
        if (tv_ok != null) {
            tv_ok.setText(btnText);
        }
    }

    /**
     * The size is in sp, the unit TextView.setTextSize(float) uses. The call is dropped before the
     * view exists.
     */
    public void setContentTextSize(float size) {
        if (tv_content != null) {
            tv_content.setTextSize(size);
        }
    }

    /**
     * 根据屏幕宽度动态设置对话框大小
     */
    @Override
    public void onStart() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int widthThirds = 2;//设置宽度所占屏宽比例
            // Integer division runs first: a 1080 px screen gives 1080 / 3 = 360, times 2 is 720,
            // plus 20 is 740 px. A 1000 px screen gives 333 × 2 + 20 = 686.
            int width = (ScreenUtils.getScreenWidth() / 3) * widthThirds + 20;
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The window is configured before super.onStart(), which is where DialogFragment shows its
        // dialog.
        super.onStart();
    }

    private void initView(View view) {
        tv_title = view.findViewById(R.id.tv_title);
        tv_content = view.findViewById(R.id.tv_content);
        tv_ok = view.findViewById(R.id.tv_ok);
        iv_icon = view.findViewById(R.id.iv_icon);
    }
}
