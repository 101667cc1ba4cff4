package com.melnelix.peiyinkuang.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lcodecore.tkrefreshlayout.IBottomView;
import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;

/**
 * Progress-ring header (and footer) for TwinklingRefreshLayout: the ring closes as the list is
 * pulled, spins while refreshing and disappears when refreshing is done.
 */
public class MProgressRefreshView extends View implements IHeaderView, IBottomView {

    private static final int RING_COLOR = 0xFF3A8CFF;
    private static final int TRACK_COLOR = 0x22000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float sweep;
    private float rotation;
    private ValueAnimator spinAnimator;

    public MProgressRefreshView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(12 * getResources().getDisplayMetrics().density, Math.min(getWidth(), getHeight()) / 3f);
        if (radius <= 0 || sweep <= 0) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(TRACK_COLOR);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(RING_COLOR);
        canvas.drawArc(rect, rotation - 90, sweep, false, paint);
    }

    private void pulled(float fraction) {
        stopSpin();
        rotation = 0;
        sweep = Math.min(1f, Math.max(0f, fraction)) * 300f;
        invalidate();
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        pulled(fraction);
    }

    @Override
    public void onPullingUp(float fraction, float maxBottomHeight, float bottomHeight) {
        pulled(fraction);
    }

    @Override
    public void onPullReleasing(float fraction, float maxHeight, float height) {
        if (spinAnimator == null) {
            pulled(fraction);
        }
    }

    @Override
    public void startAnim(float maxHeight, float height) {
        sweep = 270f;
        stopSpin();
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        spinAnimator.setDuration(800);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(animation -> {
            rotation = (float) animation.getAnimatedValue();
            invalidate();
        });
        spinAnimator.start();
    }

    @Override
    public void onFinish(OnAnimEndListener animEndListener) {
        stopSpin();
        animEndListener.onAnimEnd();
    }

    @Override
    public void onFinish() {
        stopSpin();
    }

    @Override
    public void reset() {
        stopSpin();
        sweep = 0;
        rotation = 0;
        invalidate();
    }

    private void stopSpin() {
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSpin();
        super.onDetachedFromWindow();
    }
}
