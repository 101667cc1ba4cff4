/*
 * DialogFragment that asks the user to accept the user agreement and privacy policy and reports
 * the answer to its host. onAttach casts the host context to both listener interfaces. Confirm
 * writes the "userAgreementIsShow" flag through SPUtils, dismisses, and reports 0 to the int
 * listener. Cancel dismisses and reports "" to the string listener. With no content argument,
 * setData builds a default message containing four tappable links that open the agreement and
 * privacy screens. show() adjusts two private DialogFragment fields by reflection and commits with
 * state loss allowed. The listeners are cleared on detach and destroy.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.NoRefCopySpan;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SpanUtils;

import java.lang.reflect.Field;

/**
 * @package com.melnelix.peiyinkuang.view.dialog
 * @description 用户协议提示框
 */
public class UserAgreementTipsDialog extends DialogFragment {

    //判断是否为可关闭
    private boolean cancelAble = true;
    private String title;
    private String content;
    /**
     * Both listeners come from the host and stay null if the host does not implement the
     * interface.
     */
    private OnStringClickListener clickListener;
    private OnIntClickListener itemClickListener;
    private TextView tv_title;
    private TextView tv_content;
    private TextView tv_ok;
    private TextView tv_cancel;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both casts sit in one try block. If the first cast fails, the second is never tried and
        // both stay null. If only the second fails, clickListener is set and itemClickListener
        // stays null. Either way the failure is only logged.
        try {
            clickListener = (OnStringClickListener) context;
            itemClickListener = (OnIntClickListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Dropping the host references here means a click arriving after detach reports nothing.
        super.onDetach();
        clickListener = null;
        itemClickListener = null;
    }

    /**
     * 获取UserAgreementTipsDialog实例
     *
     * @param cancelAble Dialog 是否可以点击back返回;true可以，false不可以
     * @return UserAgreementTipsDialog实例
     */
    public static UserAgreementTipsDialog getInstance(boolean cancelAble, String... params) {
        // Only two positional strings are used: params[0] is the title and params[1] the content.
        // Any further entries are ignored.
        UserAgreementTipsDialog fragment = new UserAgreementTipsDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("cancelAble", cancelAble);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (i == 0) {
                    bundle.putString("title", params[0]);
                } else if (i == 1) {
                    bundle.putString("content", params[1]);
                }
            }
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys become "", and an empty content makes setData build the default
            // agreement text.
            cancelAble = bundle.getBoolean("cancelAble", true);
            title = bundle.getString("title", "");
            content = bundle.getString("content", "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) {
            //设置dialog不显示title
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.dialog_user_agreement_tips, container);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() returns null when the fragment is not shown as a dialog, so the listeners
        // are attached only when a dialog exists.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Placed after super so the show listener is removed.
            // Cancelling or closing the dialog is routed to this fragment.
            dialog.setOnShowListener(null);
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);
        }
        setData();
    }

    private void setData() {
        // Controls both the back key and touches outside the dialog.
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
            // Reached when no content was supplied; the app name is read from resources and used
            // twice in the message.
            String appName = GeneralUtils.getString(R.string.app_name);
            // LinkMovementMethod lets taps on the text reach the click spans attached below.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            // The first link is built on its own, and the greeting is inserted in front of it
            // afterwards. Inserting text into a SpannableStringBuilder keeps existing spans on
            // their characters, so the link stays on its title.
            SpannableStringBuilder spannableStringBuilder = new SpanUtils()
                    .append("《用户使用协议》").setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color.blue_006fff))
                    .setClickSpan(new NoRefCopySpan() {
                        @Override
                        public void onClick(View view) {
                            GeneralUtils.gotoUserProtocolActivity(getContext());
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(ds.linkColor);
                            ds.setUnderlineText(false);
                        }
                    }).create();
            spannableStringBuilder.insert(0, "欢迎来到" + appName + "！" + appName
                    + "重视您的个人隐私，我们依据最新的监管要求更新了");
            // Appends "和" and the first privacy-policy link right after the first agreement link.
            spannableStringBuilder.append("和").append(new SpanUtils()
                    .append("《隐私政策》").setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color.blue_006fff))
                    .setClickSpan(new NoRefCopySpan() {
                        @Override
                        public void onClick(View view) {
                            GeneralUtils.gotoPrivacyProtocolActivity(getContext());
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(ds.linkColor);
                            ds.setUnderlineText(false);
                        }
                    }).create());
            // A second agreement link and privacy link follow the descriptive string and the app
            // name. The full text reads: greeting, agreement link, "和", privacy link, description,
            // app name, agreement link, "和", privacy link, "查看".
            spannableStringBuilder.append(GeneralUtils.getString(R.string.user_agreement_desc)).append(appName).append(new SpanUtils()
                    .append("《用户使用协议》").setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color.blue_006fff))
                    .setClickSpan(new NoRefCopySpan() {
                        @Override
                        public void onClick(View view) {
                            GeneralUtils.gotoUserProtocolActivity(getContext());
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(ds.linkColor);
                            ds.setUnderlineText(false);
                        }
                    }).create()).append("和").append(new SpanUtils()
                    .append("《隐私政策》").setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color.blue_006fff))
                    .setClickSpan(new NoRefCopySpan() {
                        @Override
                        public void onClick(View view) {
                            GeneralUtils.gotoPrivacyProtocolActivity(getContext());
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(ds.linkColor);
                            ds.setUnderlineText(false);
                        }
                    }).create()).append("查看");
            // Shown only on this branch; when content is supplied, the plain string is used
            // instead.
            tv_content.setText(spannableStringBuilder);
        }
        // The acceptance flag is written before the dismiss. The int listener then receives 0
        // after the dialog starts closing.
        tv_ok.setOnClickListener(view -> {
            SPUtils.getInstance().put("userAgreementIsShow", true);
            dismiss();
            if (itemClickListener != null) {
                itemClickListener.onClick(0);
            }
        });
        // Cancel writes no flag and reports an empty string to the string listener.
        tv_cancel.setOnClickListener(view -> {
            dismiss();
            if (clickListener != null) {
                clickListener.onClick("");
            }
        });
    }

    /**
     * Before the view exists this only stores the title, and setData applies it later. An empty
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
     * Only the toString() form is stored, so spans passed here reach the screen only when the view
     * already exists. A value applied later by setData is plain text.
     */
    public void setContent(CharSequence content) {
        this.content = content.toString();
        if (tv_content != null) {
            tv_content.setText(content);
        }
    }

    /**
     * The size is in sp and is not stored, so it is dropped before the view exists.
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
            // Integer division first: a 1080 px screen gives 1080 / 4 = 270, times 3 is 810, plus
            // 20 is 830 px.
            int width = (ScreenUtils.getScreenWidth() / 4) * 3 + 20;
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The window is configured before super.onStart(), where DialogFragment shows the dialog.
        super.onStart();
    }

    private void initView(View view) {
        tv_title = view.findViewById(R.id.tv_title);
        tv_content = view.findViewById(R.id.tv_content);
        tv_ok = view.findViewById(R.id.tv_ok);
        tv_cancel = view.findViewById(R.id.tv_cancel);
    }

    /**
     * Instead of DialogFragment's own show, this sets the private mDismissed and mShownByMe fields
     * to false by reflection. It then adds the fragment in a transaction committed with
     * commitAllowingStateLoss, which does not throw after the host has saved its state. If the
     * fields cannot be found, the failure is only logged and the fragment is still added.
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            Class<?> clazz = Class.forName("androidx.fragment.app.DialogFragment");
            Field field_mDismissed = clazz.getDeclaredField("mDismissed");
            field_mDismissed.setAccessible(true);
            field_mDismissed.set(this, false);
            Field field_mShownByMe = clazz.getDeclaredField("mShownByMe");
            field_mShownByMe.setAccessible(true);
            field_mShownByMe.set(this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // Clears the cancel button's listener and both host callbacks so no click can reach the
        // host after destruction.
        super.onDestroy();
        if (tv_cancel != null) {
            tv_cancel.setOnClickListener(null);
        }
        clickListener = null;
        itemClickListener = null;
    }

}
