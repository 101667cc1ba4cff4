/*
 * Floating round image that spins, can be dragged around the screen, docks to the left or right
 * edge and can be dropped on a delete target. init inflates the layout, reads the screen size and
 * top bar height, and starts the rotation if the view is visible. From then on, the touch listener
 * on fl_touch_view drives everything. A drag lasting over 200ms reveals tv_del, and a release
 * either counts as a tap, removes the view when dropped below tv_del's top, or docks it through
 * adsorbView. showOrHide slides the docked image off or back on screen, and the host hears of each
 * step through OnListenerCallback.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.ObjectAnimatorUtils;

/**
 * 自定义音频显示的View
 */
public class TouchCircularImageView extends FrameLayout {
    private int screenWidth;
    private int screenHeight;
    private int screenHalfWidth;
    private boolean isShow = true;

    private CircleImageView iv_music_photo;
    private FrameLayout fl_touch_view;
    private TextView tv_del;

    /**
     * Status bar plus a 44dp title bar. While the finger is within this height plus the view width
     * from the top, the drag can't move the image vertically.
     */
    private int topHeight;
    /**
     * Last raw touch position. Each move event rewrites it, so it tracks the previous event, not
     * the touch-down point.
     */
    private float downX, downY;
    private float moveX, moveY;

    private int margin19dp;//显示创角的图标距离屏幕的margin的距离
    private int viewWidth; //该控件的宽度
    /**
     * Touch-down time; 200ms after it separates a tap from a drag.
     */
    private long clickTime = 0L;
    /**
     * True while tv_del is shown during a drag, so the enter animation and showDelView run once
     * per drag.
     */
    private boolean isShowDelView;
    private OnListenerCallback listenerCallback;
    private Animator animator;


    public void setListenerCallback(OnListenerCallback listenerCallback) {
        this.listenerCallback = listenerCallback;
    }

    public TouchCircularImageView(Context context) {
        this(context, null);
    }

    public TouchCircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchCircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_touch_image_view, this);
        iv_music_photo = findViewById(R.id.iv_music_photo);
        fl_touch_view = findViewById(R.id.fl_touch_view);
        tv_del = findViewById(R.id.tv_del);

        margin19dp = DensityUtil.dip2px(context, 19);
        viewWidth = DensityUtil.dip2px(context, 49);

        screenWidth = DensityUtil.getDisplayWidth(context);
        screenHeight = DensityUtil.getDisplayHeight(context);
        screenHalfWidth = screenWidth / 2;
        int statusBarHeight = DensityUtil.getStatusBarHeight(context);
        int titleHeight = DensityUtil.dip2px(context, 44);
        topHeight = statusBarHeight + titleHeight;

        // The rotation plays on fl_touch_view, not on this layout, and is only started here if the
        // view is already visible.
        animator = AnimatorInflater.loadAnimator(context, R.animator.animator_fm_cd_rotate);
        animator.setTarget(fl_touch_view);
        animator.setInterpolator(new LinearInterpolator());
        if (getVisibility() == VISIBLE) {
            startRotateAnim();
        }

        fl_touch_view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
                clickTime = GlobalUtil.getCurrentTime();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                moveX = event.getRawX();
                moveY = event.getRawY();

                float nowTranslationX = v.getX();
                float nowTranslationY = v.getY();

                // Near the top (above topHeight + viewWidth) or within 20px of the screen bottom,
                // only X follows the finger and downY is kept. The early return also skips the
                // delete-target check below.
                if (moveY < topHeight + viewWidth || moveY > screenHeight - 20) { //屏幕的顶部和底部
                    fl_touch_view.setX(nowTranslationX + (moveX - downX));
                    downX = moveX;
                    return true;
                } else {
                    fl_touch_view.setX(nowTranslationX + (moveX - downX));
                    fl_touch_view.setY(nowTranslationY + (moveY - downY));
                    downX = moveX;
                    downY = moveY;
                }

                // The delete target appears once a drag has lasted over 200ms from touch-down and
                // has reached the middle band.
                if (!isShowDelView && GlobalUtil.getCurrentTime() - clickTime > 200) {
                    if (listenerCallback != null) {
                        listenerCallback.showDelView();
                    }
                    enterAnimator();
                    isShowDelView = true;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                moveX = event.getRawX();
                moveY = event.getRawY();
                // A tap needs no movement since the last move event (or since touch-down) and less
                // than 200ms since touch-down. With a listener set the tap ends here; without one
                // it falls through to the drop check below.
                if (downX == moveX && downY == moveY && (GlobalUtil.getCurrentTime() - clickTime) < 200) { //点击该View
                    adsorbView(v);
                    if (listenerCallback != null) {
                        listenerCallback.onClick();
                        return true;
                    }
                } else {
                    // Any release that isn't a tap runs the hide animation, even when the delete
                    // target was never shown.
                    if (listenerCallback != null) {
                        listenerCallback.hideDelView();
                    }
                    exitAnimator();
                    isShowDelView = false;
                }

                // A drop more than 10px below the top edge of tv_del on screen counts as delete:
                // the host is told through cancel, the rotation and image are released and this
                // view goes GONE. Any other release docks the image.
                int[] delLocation = new int[2];
                tv_del.getLocationOnScreen(delLocation);
                int delViewY = delLocation[1];
                if (moveY > delViewY + 10) {
                    if (listenerCallback != null) {
                        listenerCallback.cancel();
                    }
                    release();
                    setVisibility(View.GONE);
                } else {
                    adsorbView(v);//子View与父布局的外边框产生吸附的距离
                }
            }

            return true;
        });

    }

    /**
     * Docks by animating translationX over 100ms and picks the side from the last touch X, not
     * from the view's own position. Right uses translation 0. Left moves the view by −(screenWidth
     * − viewWidth − 2 × margin19dp): with a 1080px screen, a 147px view and a 57px margin, that is
     * 57 − 876 = −819.
     */
    private void adsorbView(View v) {
        if (moveX > screenHalfWidth) {//view向右边吸附
            ObjectAnimator dockAnimator = ObjectAnimator.ofFloat(fl_touch_view, "translationX", v.getTranslationX(), 0);
            dockAnimator.setDuration(100).start();
        } else {//view向左边吸附
            ObjectAnimator dockAnimator = ObjectAnimator.ofFloat(fl_touch_view, "translationX", v.getTranslationX(), margin19dp - (screenWidth - viewWidth - margin19dp));
            dockAnimator.setDuration(100).start();
        }

    }


    /**
     * 展示或隐藏该控件
     *
     * @param show:true:显示 false:隐藏
     */
    public void showOrHide(boolean show) {
        // isShow starts true, so a first call with true does nothing.
        if (show == isShow) { //状态是一致的，不作任何消息处理
            return;
        }
        float translationX = fl_touch_view.getTranslationX();
        // Showing returns the image, over 600ms, to the same dock targets that adsorbView uses.
        if (show && !isShow) {
            // A translation beyond half the screen width marks the left-docked state; −819 on a
            // 1080px screen (half is 540) counts as left.
            if (Math.abs(translationX) > screenHalfWidth) {//说明控件向左边吸附着，靠边
                ObjectAnimatorUtils.translationXAnim(fl_touch_view, 600, translationX, margin19dp - (screenWidth - viewWidth - margin19dp));
            } else {
                ObjectAnimatorUtils.translationXAnim(fl_touch_view, 600, translationX, 0);
            }
        } else {
            // Hiding pushes the image viewWidth + 11dp further outward. Left-docked images move
            // further negative, and right-docked ones go to viewWidth + 11dp.
            if (Math.abs(translationX) > screenHalfWidth) {//view在左侧
                ObjectAnimatorUtils.translationXAnim(fl_touch_view, 600, translationX, translationX - viewWidth - DensityUtil.dip2px(fl_touch_view.getContext(), 11));
            } else {
                ObjectAnimatorUtils.translationXAnim(fl_touch_view, 600, translationX, viewWidth + DensityUtil.dip2px(fl_touch_view.getContext(), 11));
            }
        }
        isShow = show;
    }

    /**
     * Slides tv_del up from one of its own heights below its place while fading it in, both over
     * 300ms; tv_del becomes visible as the animation starts.
     */
    private void enterAnimator() {
        ObjectAnimator translationYObjectAnimator = ObjectAnimator.ofFloat(tv_del, "translationY", tv_del.getHeight(), 0);
        ObjectAnimator alphaObjectAnimator = ObjectAnimator.ofFloat(tv_del, "alpha", 0, 1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.playTogether(alphaObjectAnimator, translationYObjectAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                tv_del.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Reverses enterAnimator. tv_del is made GONE only when the animation ends, so it stays
     * visible through the 300ms fade.
     */
    private void exitAnimator() {
        ObjectAnimator translationYObjectAnimator = ObjectAnimator.ofFloat(tv_del, "translationY", 0, tv_del.getHeight());
        ObjectAnimator alphaObjectAnimator = ObjectAnimator.ofFloat(tv_del, "alpha", 1, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.playTogether(alphaObjectAnimator, translationYObjectAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                tv_del.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tv_del.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void startRotateAnim() {
        if (animator != null) {
            animator.start();
        }
    }

    /**
     * Starts the rotation if it never started. Otherwise it resumes the rotation on KITKAT and
     * later, or restarts it from the beginning on older versions.
     */
    public void resumeAnim() {
        if (!animator.isStarted()) {
            startRotateAnim();
            return;
        }
        if (animator != null && animator.isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                animator.resume();
            } else {
                animator.start();
            }
        }
    }

    /**
     * On KITKAT and later the rotation pauses at its current angle. Older versions cancel it, so a
     * later resume starts over.
     */
    public void pauseRotateAnim() {
        if (animator != null && animator.isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                animator.pause();
            } else {
                animator.cancel();
            }
        }
    }

    /**
     * Cancels the rotation and detaches fl_touch_view from this layout; afterwards this view no
     * longer shows the image or receives its touches.
     */
    public void release() {
        if (animator != null) {
            animator.cancel();
        }
        removeView(fl_touch_view);
        fl_touch_view.clearAnimation();
    }

    /**
     * Besides changing visibility, VISIBLE resumes the rotation and fades the image in over 300ms,
     * and GONE pauses it and fades the image out. INVISIBLE only changes visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            resumeAnim();
            ObjectAnimator alphaObjectAnimator = ObjectAnimator.ofFloat(fl_touch_view, "alpha", 0, 1);
            alphaObjectAnimator.setDuration(300).start();
        } else if (visibility == GONE) {
            pauseRotateAnim();
            ObjectAnimator alphaObjectAnimator = ObjectAnimator.ofFloat(fl_touch_view, "alpha", 1, 0);
            alphaObjectAnimator.setDuration(300).start();
        }
    }


    /**
     * Leaving the window releases the animator and removes the image, as a drop on the delete
     * target does.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }


    public void displayImage(String url) {
        GlobalUtil.imageLoadNoDefault(iv_music_photo, url);
    }

    /**
     * Lets the host react when the delete target appears or hides, when the image is dropped on it
     * (cancel) and when the image is tapped.
     */
    public interface OnListenerCallback {
        void showDelView();

        void hideDelView();

        void cancel();

        void onClick();
    }

}
