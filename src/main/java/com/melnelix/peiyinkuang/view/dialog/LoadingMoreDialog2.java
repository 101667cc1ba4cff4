/*
 * Shows a plain Dialog with a loading image and an optional caption, in either a dark translucent
 * or a white opaque style. Title and theme can be set before show(): they are kept in fields and
 * applied in onCreate once the views exist, while calls made after creation update the views
 * directly. onStart starts the loading animation and onStop clears it, so the animation runs only
 * while the dialog is started.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnelix.peiyinkuang.R;

/**
 * 加载对话框，支持主题切换
 */
public class LoadingMoreDialog2 extends Dialog {
    private String title;
    private TextView tv;
    private ImageView iv;
    private LinearLayout ll_parent_bg;
    /**
     * isCreate turns true at the end of onCreate; setContent uses it to skip reapplying a theme
     * that is already shown.
     */
    private boolean isDarkTheme = true, isCreate;
    /**
     * Kept to load colors and the animation resource.
     */
    private final Context context;

    public LoadingMoreDialog2(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public LoadingMoreDialog2(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading_more2);
        tv = findViewById(R.id.tv);
        iv = findViewById(R.id.iv);
        ll_parent_bg = findViewById(R.id.ll_parent_bg);
        if (!TextUtils.isEmpty(title)) {
            tv.setText(title);
        } else {
            // An empty title hides the caption view instead of showing blank text.
            tv.setVisibility(View.GONE);
        }
        // isCreate is still false here, so the stored theme is applied whether or not setDarkTheme
        // was called.
        setContent(isDarkTheme);
        this.setCanceledOnTouchOutside(false);
        isCreate = true;
    }

    public void setTitle(String title) {
        this.title = title;
        if (tv != null) {
            if (!TextUtils.isEmpty(title)) {
                tv.setText(title);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置主题
     * @param isDarkTheme true：灰色半透明主题，false：白色不透明
     */
    public void setDarkTheme(boolean isDarkTheme) {
        // setContent runs before the field is updated, so it compares the requested theme with the
        // one currently shown and skips when they match.
        setContent(isDarkTheme);
        this.isDarkTheme = isDarkTheme;
    }

    private void setContent(boolean darkTheme) {
        // Before creation the views are null and nothing is applied, so this guard only matters
        // afterwards.
        if (isCreate) {
            if (isDarkTheme && darkTheme) {
                return;
            }
            if (!isDarkTheme && !darkTheme) {
                return;
            }
        }
        if (tv != null) {
            if (darkTheme) {
                tv.setTextColor(context.getResources().getColor(R.color.transparent_white_80));
                iv.setImageResource(R.mipmap.img_modify_user_info_loading);
                ll_parent_bg.setBackgroundResource(R.drawable.bg_radius6_dark_dialog);
            } else {
                tv.setTextColor(context.getResources().getColor(R.color.black));
                iv.setImageResource(R.mipmap.anim_show_dub_loading);
                ll_parent_bg.setBackgroundResource(R.drawable.bg_radius6_white);
            }
        }
    }

    /**
     * 开启加载动画
     */
    public void showLoadingAnimation() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.video_loading);
        // A new animation is loaded on each call, with a linear interpolator so it progresses at a
        // constant rate.
        animation.setInterpolator(new LinearInterpolator());
        // Before onCreate the image view is null and the call does nothing.
        if (iv != null) {
            iv.startAnimation(animation);
        }
    }

    /**
     * 清除动画
     */
    public void clearLoadingAnimation() {
        if (iv != null) {
            iv.clearAnimation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearLoadingAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        showLoadingAnimation();
    }
}
