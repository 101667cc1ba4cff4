/*
 * Sizes and places itself in the constructor with FrameLayout params, so that placement takes
 * effect inside a FrameLayout parent. It draws the planet and ring on the canvas in onDraw. The
 * bob is a single ObjectAnimator on translationY, created lazily by startAnim and shared by
 * pauseAnim, resumeAnim and onDetachedFromWindow.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Floating entrance to the "meet planet" page, placed at the bottom right of the page: a small
 * planet with a ring that bobs up and down; a tap calls the listener.
 */
public class MeetPlanetEntranceView extends View {

    private static final int PLANET_COLOR = 0xFF7B61FF;
    private static final int RING_COLOR = 0xFFFFC940;
    private static final int SIZE_DP = 64;
    private static final int MARGIN_DP = 16;
    private static final int BOTTOM_MARGIN_DP = 80;

    private final Paint planetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private ObjectAnimator floatAnimator;
    private OnListenerCallback listenerCallback;

    public MeetPlanetEntranceView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (SIZE_DP * density);
        // A 64 dp square anchored to the bottom end corner. At density 2 it is 128 px wide, 32 px
        // from the right and 160 px from the bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        params.rightMargin = (int) (MARGIN_DP * density);
        params.bottomMargin = (int) (BOTTOM_MARGIN_DP * density);
        setLayoutParams(params);
        planetPaint.setColor(PLANET_COLOR);
        ringPaint.setColor(RING_COLOR);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        // The callback is read at tap time, so setListenerCallback can come before or after the
        // view is shown. With no callback set, a tap does nothing.
        setOnClickListener(v -> {
            if (listenerCallback != null) {
                listenerCallback.onClick();
            }
        });
    }

    public void setListenerCallback(OnListenerCallback listenerCallback) {
        this.listenerCallback = listenerCallback;
    }

    public void startAnim() {
        // The animator is built once and reused. The distance is 6 dp, so at density 3 the view
        // moves between -18 and +18 px around its laid-out position.
        if (floatAnimator == null) {
            float distance = 6 * getResources().getDisplayMetrics().density;
            floatAnimator = ObjectAnimator.ofFloat(this, "translationY", -distance, distance);
            floatAnimator.setDuration(1500);
            // Infinite repeats in REVERSE mode swing the view up and down, 1500 ms each way,
            // without jumping back to the start.
            floatAnimator.setRepeatCount(ValueAnimator.INFINITE);
            floatAnimator.setRepeatMode(ValueAnimator.REVERSE);
            floatAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        // isStarted stays true while the animator is paused, so this neither restarts nor resumes
        // a paused animator; resumeAnim handles that case.
        if (!floatAnimator.isStarted()) {
            floatAnimator.start();
        }
    }

    public void pauseAnim() {
        if (floatAnimator != null && floatAnimator.isRunning()) {
            floatAnimator.pause();
        }
    }

    public void resumeAnim() {
        // A never-built or cancelled animator starts from scratch, and a paused one continues from
        // where it stopped.
        if (floatAnimator == null || !floatAnimator.isStarted()) {
            startAnim();
        } else if (floatAnimator.isPaused()) {
            floatAnimator.resume();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The planet radius is 30% of the smaller side, and the ring spans 1.6 radii wide and 0.5
        // radii high each way. A 128 px view gives radius 38.4 and a ring of 122.88 by 38.4 px.
        float radius = Math.min(getWidth(), getHeight()) * 0.3f;
        canvas.drawCircle(cx, cy, radius, planetPaint);
        ringRect.set(cx - radius * 1.6f, cy - radius * 0.5f, cx + radius * 1.6f, cy + radius * 0.5f);
        // save and restore limit the -20 degree rotation to the ring, so later drawing is not
        // tilted.
        canvas.save();
        canvas.rotate(-20, cx, cy);
        canvas.drawOval(ringRect, ringPaint);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator when the view leaves the window. A later startAnim or
        // resumeAnim builds a fresh run.
        if (floatAnimator != null) {
            floatAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public interface OnListenerCallback {
        void onClick();
    }
}
