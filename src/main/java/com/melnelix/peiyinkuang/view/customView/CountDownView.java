/*
 * Counts down visually from a given number, with one scale-and-fade animation of 1000 ms per step,
 * then notifies a listener and switches to a remaining-time label. Each animation end decrements
 * the count and starts the next step until the count drops below 1. reset sets isExit, which stops
 * that chain, and downFinish and setCurrTime change the text of the time label afterwards.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.DateUtil;

public class CountDownView extends FrameLayout {
    private TextView tv_count, tv_time_surplus;
    /**
     * Needed because ObjectAnimator.cancel also delivers onAnimationEnd. Without this flag, a
     * cancelled countdown would keep decrementing and could still fire the listener.
     */
    private boolean isExit;
    private ObjectAnimator countAnim;
    private int count;
    /**
     * Total length in ms. setCurrTime subtracts the current position from it.
     */
    private long duration;
    private OnCountDownEndListener downEndListener;
    private Context context;

    public void setDownEndListener(OnCountDownEndListener downEndListener) {
        this.downEndListener = downEndListener;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public CountDownView(Context context) {
        this(context, null);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_count_down_view, this);
        tv_count = findViewById(R.id.tv_count);
        tv_time_surplus = findViewById(R.id.tv_time_surplus);
    }

    public void startDown(int count) {
        this.count = count;
        isExit = false;
        tv_count.setVisibility(VISIBLE);
        tv_count.setText(String.valueOf(count));

        tv_time_surplus.setVisibility(GONE);
        startAnim();
    }

    private void startAnim() {
        //渐变缩放动画
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.2f, 1f);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 3, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 3, 1);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(tv_count, alpha, scaleX, scaleY).setDuration(1000);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isExit) return;
                // Tracing startDown(3): the view shows 3, then 2, then 1, then briefly 0, at which
                // point countDownEnd runs about 3000 ms after the start.
                CountDownView.this.count--;
                tv_count.setText(String.valueOf(CountDownView.this.count));
                if (CountDownView.this.count < 1) {
                    countDownEnd();
                } else {
                    startAnim();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        countAnim = anim;
        anim.start();
    }

    private void countDownEnd() {
        // The listener runs before the labels swap, so any text it sets on the time label is
        // cleared by the empty text set below.
        if (downEndListener != null) downEndListener.onEnd();

        tv_count.setVisibility(GONE);
        tv_time_surplus.setVisibility(VISIBLE);
        tv_time_surplus.setText("");
    }

    public void setCurrTime(long currTime) {
        tv_time_surplus.setText(String.format("配音剩余时间：%s", DateUtil.secondsformatTime(duration - currTime)));
    }

    public void reset() {
        // Set before cancel so the onAnimationEnd that cancel triggers returns early.
        isExit = true;
        if (countAnim != null) countAnim.cancel();
        tv_count.setVisibility(GONE);
        tv_time_surplus.setVisibility(GONE);
    }

    /**
     * 配音完毕
     */
    public void downFinish() {
        // Leaves the time label's visibility as it was. It is visible only if countDownEnd ran and
        // reset has not hidden it since.
        tv_count.setVisibility(GONE);
        tv_time_surplus.setText("配音完毕，您可点击预览配音按钮进行查看");
    }

    public interface OnCountDownEndListener {
        void onEnd();
    }

}
