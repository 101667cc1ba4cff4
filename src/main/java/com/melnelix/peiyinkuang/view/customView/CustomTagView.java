/*
 * Shows a small bubble with a pointer triangle inside a FrameLayout just below a target view, and
 * removes it after a countdown or when tapped. The caller passes parent, target and text through
 * the four-argument constructor and may chain the setters to change margins, colors, side and
 * permanence. It then calls init, which reads all those fields, positions the bubble, plays the
 * enter animation and starts the countdown. Removal goes through removeViewByAnim, which plays the
 * exit animation for the chosen side; removeView then detaches the bubble and sets isExit, which
 * stops the countdown loop.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;

/**
 * Description:带小尖角的view
 * 显示一段时间之后自动消失
 */
public class CustomTagView extends LinearLayout {
    /**
     * Held in pixels; setMarginRight converts it from dp, and the constructor sets it to 10dp.
     */
    private int marginRight;//右边外边距
    private int marginLeft;//左边外边距（经过dp转）
    /**
     * Held as raw pixels with no conversion; init treats 0 as unset and uses -15dp instead, so a
     * zero offset cannot be requested.
     */
    private int marginTop;//距离target底部的间距，不设置的话，默认为-15dp
    private TextView tv;
    private String text;//要显示的内容
    private int tagBgColor;//背景色
    private int bgResource;//背景drawable

    private int layoutGravity = Gravity.RIGHT;//viewGravity,默认在右边
    private FrameLayout parent;
    private View target;
    /**
     * Remaining display time in milliseconds, reduced by 1000 on each countdown tick; 6000 gives
     * six ticks before removal.
     */
    private long time = 6000;//多久消失,默认6S
    /**
     * Set by removeView so that a pending countdown tick stops rescheduling itself.
     */
    private boolean isExit;//标记该view是否已经退出
    private boolean isPermanent;//是否一直显示，不消失的标志

    public CustomTagView(Context context) {
        this(context, null);
    }

    public CustomTagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the bubble layout into this LinearLayout; tv_text and the triangle v_tag both
        // come from it.
        LayoutInflater.from(context).inflate(R.layout.layout_bubble_mainblue, this);
        tv = findViewById(R.id.tv_text);
        setMarginRight(10);//默认右边10dp
        // The mainBlue default also serves as a marker: init recolors the triangle only when this
        // value has been changed.
        tagBgColor = R.color.mainBlue;
        bgResource = R.drawable.bg_radius5_mainblue;
    }

    /**
     * @param context 上下文
     * @param parent  当前要显示的界面
     * @param target  目标view
     * @param text    要显示的内容,默认蓝色小气泡
     */
    public CustomTagView(Context context, FrameLayout parent, View target, String text) {
        this(context);
        this.parent = parent;
        this.target = target;
        this.text = text;
    }

    /**
     * 设置右边的外边距
     *
     * @param marginRight 可能包含目标view的宽度的dp值
     * @return CustomTagView
     */
    public CustomTagView setMarginRight(float marginRight) {
        // Converted to pixels when set, e.g. 10dp at density 2 becomes 20px.
        this.marginRight = DensityUtil.dip2px(getContext(), marginRight);
        return this;
    }

    /**
     * 设置左边的外边距
     *
     * @param marginLeft 左边的外边距(可能有目标view的宽度)
     * @return CustomTagView
     */
    public CustomTagView setMarginLeft(float marginLeft) {
        this.marginLeft = DensityUtil.dip2px(getContext(), marginLeft);
        return this;
    }

    /**
     * 设置距离target底部的margin
     *
     * @param marginTop 距离target底部的像素值
     * @return CustomTagView
     */
    public CustomTagView setMarginTop(int marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    /**
     * 设置小气泡tag颜色
     *
     * @param tagBgColor 背景色
     * @return CustomTagView
     */
    public CustomTagView setTagBgColor(int tagBgColor) {
        this.tagBgColor = tagBgColor;
        return this;
    }

    /**
     * 设置tag的样式
     *
     * @param bgResource 背景drawable
     * @return CustomTagView
     */
    public CustomTagView setBgResource(int bgResource) {
        this.bgResource = bgResource;
        return this;
    }

    /**
     * 直接设置drawable和tag样式
     *
     * @param bgResource  tag的drawable样式
     * @param tagBgColor  小三角背景色
     * @return CustomTagView
     */
    public CustomTagView setColors(int bgResource, int tagBgColor) {
        this.bgResource = bgResource;
        this.tagBgColor = tagBgColor;
        return this;
    }

    /**
     * 设置布局位置
     *
     * @param layoutGravity Gravity.RIGHT/Gravity.LEFT
     * @return CustomTagView
     */
    public CustomTagView setLayoutGravity(int layoutGravity) {
        this.layoutGravity = layoutGravity;
        return this;
    }

    /**
     * 设置是否一致显示该tag，不消失
     *
     * @param permanent true 永久显示,默认不是永久显示
     * @return CustomTagView
     */
    public CustomTagView setPermanent(boolean permanent) {
        isPermanent = permanent;
        return this;
    }

    /**
     * 构造好控制器后，控制Tag显示
     */
    public void init() {
        // Must run after parent and target are set and after any setters, since it reads every
        // configured field; the target should already be measured so that its height counts.
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);//文字居中

        //处理小三角的背景
        RegularTriangleView v_tag = findViewById(R.id.v_tag);
        if (tagBgColor != R.color.mainBlue) {
            v_tag.setBgColor(tagBgColor);
        }
        tv.setBackgroundResource(bgResource);

        //挂载点击事件,点击移除View
        setOnClickListener(v -> {
            removeViewByAnim(true);
        });

        //先获取父控件的位置坐标
        int[] parentCoord = new int[2];
        parent.getLocationOnScreen(parentCoord);
        //再拿到目标控件的位置坐标
        int[] targetCoord = new int[2];
        target.getLocationOnScreen(targetCoord);

        //(y坐标-当前界面父控件的y坐标)+target的高度
        int marginTop = (targetCoord[1] - parentCoord[1]) + target.getMeasuredHeight();
        //如果没有设置margin的View
        marginTop += this.marginTop == 0 ? -DensityUtil.dip2px(getContext(), 15) : this.marginTop;
        //将当前view添加到界面上
        parent.addView(CustomTagView.this);

        //修改下当前View所处位置
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.setMargins(marginLeft, marginTop, marginRight, 0);
        layoutParams.gravity = layoutGravity;//设置布局位置
        setLayoutParams(layoutParams);

        //修改v_tag的位置
        if (layoutGravity == Gravity.LEFT) {
            // For left placement the triangle moves to the left edge with a 10dp left margin; for
            // right placement it keeps its inflated position.
            LinearLayout.LayoutParams triangleParams = (LinearLayout.LayoutParams) v_tag.getLayoutParams();
            triangleParams.setMargins(DensityUtil.dip2px(getContext(), 10), 1, 0, 0);
            triangleParams.gravity = layoutGravity;
            v_tag.setLayoutParams(triangleParams);
        }
        showAnim();      //执行一个入场动画

        countDown();
    }


    /**
     * 直接从父控件移除自身
     */
    private void removeView() {
        // GONE also turns later removeViewByAnim calls into no-ops, since that method checks
        // visibility.
        setVisibility(GONE);
        isExit = true;
        if (parent != null) {
            parent.removeView(CustomTagView.this);
        }
    }

    /**
     * 入场动画
     */
    private void showAnim() {
        clearAnimation();//清空所有的动画
        // Any gravity other than RIGHT uses the left-side animation.
        Animation anim = AnimationUtils.loadAnimation(
                getContext(), (layoutGravity == Gravity.RIGHT) ? R.anim.anim_enter_to_right_tag : R.anim.anim_enter_to_left_tag
        );
        setAnimation(anim);
        anim.start();
    }

    /**
     * 出场动画，根据需求删除该view
     *
     * @param animate 是否执行出场动画后再移除
     */
    public void removeViewByAnim(boolean animate) {
        //先判定下view是否已经在父界面上了
        if (parent != null && getVisibility() != GONE) {
            // Without animation the bubble is detached at once; with it, removeView runs only in
            // onAnimationEnd, so the view stays attached while the exit plays.
            if (animate) {
                clearAnimation();//清空所有的动画
                Animation anim = AnimationUtils.loadAnimation(
                        getContext(), (layoutGravity == Gravity.RIGHT) ? R.anim.anim_exit_to_right_tag : R.anim.anim_exit_to_left_tag
                );
                setAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        removeView();//移除view
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                anim.start();
            } else {
                removeView();
            }
        }
    }

    /**
     * 开启倒计时，到时后移除该view
     */
    private void countDown() {
        if (!isPermanent) {
            // The first tick is posted through a shared main-thread handler; later ticks go
            // through this view's own postDelayed, once per second.
            OkHttpUtils.getInstance().getPostMainThread().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once the bubble has been removed by a tap or any other call, no further
                    // ticks are scheduled.
                    if (!isExit) {
                        time -= 1000;
                        // With the default 6000, the sixth tick brings time to 0 and starts the
                        // animated removal.
                        if (time <= 0) {
                            removeViewByAnim(true);
                        } else {
                            postDelayed(this, 1000);
                        }
                    }
                }
            }, 1000);
        }
    }
}
