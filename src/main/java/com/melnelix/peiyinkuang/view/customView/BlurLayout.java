/*
 * Renders the whole view hierarchy into a small bitmap lined up with this layout, blurs that
 * bitmap and installs the result as this layout's background. startBlur and onAttachedToWindow
 * post a task that reschedules itself on the view's message queue. pauseBlur and
 * onDetachedFromWindow remove that task, and the running flag decides whether the task posts
 * itself again. While the capture is drawn, the capturing flag makes this layout draw nothing, so
 * its own background and children stay out of the copy.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout whose background is a blurred copy of what lies beneath it on the screen (frosted
 * glass). startBlur keeps the copy fresh a few times a second while the page is visible,
 * pauseBlur stops that, updateFrame takes a new copy now (e.g. after the picture behind changed).
 */
public class BlurLayout extends FrameLayout {

    /**
     * The capture is taken at one eighth of the view size: a 400 x 240 px layout gives a 50 x 30
     * bitmap, which keeps both the draw and the blur cheap.
     */
    private static final float DOWNSCALE = 0.125f;
    /**
     * Radius in pixels of the small bitmap, so each box spans 2*3+1 = 7 pixels, about 56 px of the
     * full-size view.
     */
    private static final int BLUR_RADIUS = 3;
    /**
     * At 250 ms the background is refreshed about four times a second while running.
     */
    private static final long FRAME_INTERVAL_MS = 250;

    /**
     * True between startBlur and pauseBlur; the task checks it after each frame to decide whether
     * to post itself again, and attaching to a window restarts the loop only when it is set.
     */
    private boolean running;
    private boolean capturing;
    /**
     * Raw scaled capture, reused across frames and recreated only when the scaled size changes.
     */
    private Bitmap frame;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            updateFrame();
            if (running) {
                postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    public BlurLayout(Context context) {
        super(context);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startBlur() {
        if (running) return;
        running = true;
        // Dropping any queued copy first keeps a single loop in the queue.
        removeCallbacks(frameTask);
        post(frameTask);
    }

    public void pauseBlur() {
        running = false;
        // Removing the queued task stops the loop at once; a later startBlur starts it again.
        removeCallbacks(frameTask);
    }

    /**
     * 立即重新截取并模糊背后的画面
     */
    public void updateFrame() {
        // Returns without change until the layout has a size and sits inside a larger hierarchy; a
        // root equal to this layout would capture only itself.
        int width = getWidth();
        int height = getHeight();
        View root = getRootView();
        if (width <= 0 || height <= 0 || root == null || root == this) return;
        // Math.max keeps at least one pixel: a 5 px tall layout gives (int)(5*0.125) = 0, raised
        // to 1.
        int scaledWidth = Math.max(1, (int) (width * DOWNSCALE));
        int scaledHeight = Math.max(1, (int) (height * DOWNSCALE));
        if (frame == null || frame.getWidth() != scaledWidth || frame.getHeight() != scaledHeight) {
            frame = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        }
        // Clearing first keeps areas that the root does not paint from showing the previous frame.
        frame.eraseColor(Color.TRANSPARENT);
        int[] rootLocation = new int[2];
        int[] location = new int[2];
        root.getLocationOnScreen(rootLocation);
        getLocationOnScreen(location);
        Canvas canvas = new Canvas(frame);
        // The scale comes before the translate, so the offset is given in full-size units.
        // Example: root at (0,0) and layout at (0,300) on screen gives translate(0,-300), which is
        // -37.5 pixels in the small bitmap, so the part of the screen under the layout's top-left
        // corner lands at (0,0).
        canvas.scale(DOWNSCALE, DOWNSCALE);
        canvas.translate(rootLocation[0] - location[0], rootLocation[1] - location[1]);
        // The flag makes this layout's draw return early while the root draws. The finally block
        // resets it even if drawing throws, so the layout does not stay invisible.
        capturing = true;
        try {
            root.draw(canvas);
        } finally {
            capturing = false;
        }
        // The blur works on a mutable copy, so frame keeps the raw capture for reuse and the
        // background gets its own bitmap.
        Bitmap blurred = frame.copy(Bitmap.Config.ARGB_8888, true);
        boxBlur(blurred, BLUR_RADIUS);
        setBackground(new BitmapDrawable(getResources(), blurred));
    }

    @Override
    public void draw(Canvas canvas) {
        // While the screen is copied this layout leaves itself out of the copy.
        if (capturing) return;
        super.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop while off screen but leaves running set, so attaching again resumes it.
        removeCallbacks(frameTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(frameTask);
            post(frameTask);
        }
    }

    /**
     * Three passes of a horizontal and vertical box blur (close to a gaussian blur).
     */
    private static void boxBlur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows from pixels into buffer, then columns from buffer back into pixels,
        // so after the loop the result is again in pixels.
        for (int pass = 0; pass < 3; pass++) {
            blurPass(pixels, buffer, w, h, radius, true);
            blurPass(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * For each pixel, averages the four ARGB channels separately over up to 2*radius+1 neighbours
     * on the same row (horizontal) or column. Near the edges the window is clipped and count
     * shrinks: with radius 3 the first pixel averages only 4 values.
     */
    private static void blurPass(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int color = horizontal ? in[line * w + k] : in[k * w + line];
                    // The unsigned shift keeps alpha in 0..255 despite the sign bit.
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                    count++;
                }
                // Each truncated average stays in 0..255, so the packed channels cannot overlap.
                int value = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                if (horizontal) {
                    out[line * w + i] = value;
                } else {
                    out[i * w + line] = value;
                }
            }
        }
    }
}
