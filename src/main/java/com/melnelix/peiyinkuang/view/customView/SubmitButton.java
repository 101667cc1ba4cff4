/*
 * Wraps an inflated layout as a submit button with three visual states: ready, loading and
 * finished. Callers move between them with initSubmitBtn, startLoading and finishLoading. These
 * switch the enabled state of the inner frame and the visibility of the label, an animated loading
 * image and a finish image. The only constructor takes an AttributeSet, from which the label text
 * can be set.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

public class SubmitButton extends FrameLayout {

    private FrameLayout flSubmit;
    private TextView tvSubmit;
    private ImageView ivLoading;
    private ImageView ivFinish;

    private final Context context;

    public SubmitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with this view as the root attaches the layout's children directly, so the
        // findViewById calls below can resolve them.
        LayoutInflater.from(context).inflate(R.layout.view_submit_btn, this);

        flSubmit = findViewById(R.id.fl_submit);
        tvSubmit = findViewById(R.id.tv_submit);
        ivLoading = findViewById(R.id.iv_loading);
        ivFinish = findViewById(R.id.iv_finish);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SubmitButton);
        int count = array.getIndexCount();
        // getIndexCount covers only attributes actually set, so the layout's default text stays
        // unless sb_text is given.
        for (int i = 0; i < count; i++) {
            int index = array.getIndex(i);
            if (index == R.styleable.SubmitButton_sb_text) {
                int resourceId = array.getResourceId(R.styleable.SubmitButton_sb_text, 0);
                // A resource reference is loaded as text from resources; otherwise the attribute's
                // literal string is used.
                tvSubmit.setText(resourceId > 0 ? array.getResources().getText(resourceId) : array.getString(R.styleable.SubmitButton_sb_text));
            }
        }
        array.recycle();
    }

    public void setText(String text) {
        if (text != null && tvSubmit != null) {
            tvSubmit.setText(text);
        }
    }

    /**
     * Restores the ready state, and is the only method that shows the label again after
     * startLoading hides it.
     */
    public void initSubmitBtn() {
        flSubmit.setEnabled(true);
        tvSubmit.setVisibility(VISIBLE);
        ivFinish.setVisibility(GONE);
        clearLoadingAnimation();
    }

    public void startLoading() {

        flSubmit.setEnabled(false);
        tvSubmit.setVisibility(GONE);
        showLoadingAnimation();
    }

    /**
     * Re-enables the frame and shows the finish image, but leaves the label hidden.
     */
    public void finishLoading() {
        flSubmit.setEnabled(true);
        clearLoadingAnimation();
        ivFinish.setVisibility(VISIBLE);
    }

    public void setSubmitBtnEnable(boolean enable) {
        // Acts on the inner frame, not on this outer layout.
        flSubmit.setEnabled(enable);
    }

    //显示加载动画
    private void showLoadingAnimation() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.video_loading);
        // Overrides any interpolator set in the animation resource so the animation runs at a
        // constant rate.
        animation.setInterpolator(new LinearInterpolator());
        if (ivLoading != null) {
            ivLoading.setVisibility(View.VISIBLE);
            ivLoading.startAnimation(animation);
        }
    }

    private void clearLoadingAnimation() {
        if (ivLoading != null) {
            ivLoading.clearAnimation();
            ivLoading.setVisibility(View.GONE);
        }
    }
}
