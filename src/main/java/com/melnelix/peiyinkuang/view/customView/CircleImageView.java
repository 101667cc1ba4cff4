/*
 * Replaces ImageView's own drawing with a circle. obtainBitmap turns the current drawable into a
 * bitmap, and a BitmapShader scaled to cover the circle's square fills the circle. A stroked
 * circle inside the same radius forms the border. Grey mode is a saturation-zero colour filter
 * kept on the bitmap paint, so it applies on every draw until switched off. The setters return
 * early on an unchanged value and otherwise invalidate.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Round image (centre-cropped into a circle) with an optional border ring; setGray shows it in
 * grey scale (e.g. an offline group member).
 */
public class CircleImageView extends AppCompatImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private int borderWidth;
    /**
     * Opaque white by default; drawn only when borderWidth is above zero.
     */
    private int borderColor = 0xFFFFFFFF;
    private boolean isGray;
    /**
     * Together with bitmap, caches the last non-bitmap drawable and its rendered bitmap, so the
     * drawable is not drawn into a new bitmap on every onDraw.
     */
    private Drawable shaderSource;
    private Bitmap bitmap;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderWidth(int borderWidth) {
        if (this.borderWidth == borderWidth) return;
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderWidthDP(float borderWidthDp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 1.5 dp at density 3 gives 4.5
        // + 0.5 = 5 px.
        setBorderWidth((int) (borderWidthDp * getResources().getDisplayMetrics().density + 0.5f));
    }

    public void setBorderColor(int borderColor) {
        if (this.borderColor == borderColor) return;
        this.borderColor = borderColor;
        invalidate();
    }

    /**
     * @param gray true：灰色显示
     */
    public void setGray(boolean gray) {
        if (isGray == gray) return;
        isGray = gray;
        if (gray) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns every colour into a grey of the same brightness and leaves alpha
            // unchanged.
            matrix.setSaturation(0);
            bitmapPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            bitmapPaint.setColorFilter(null);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The circle fits the shorter side of the padded area and is centred in it.
        float radius = Math.min(width, height) / 2f;

        Bitmap source = obtainBitmap();
        if (source != null) {
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // centre crop into the circle's square
            float size = radius * 2;
            // The larger ratio makes the bitmap cover the whole square and crops the longer side.
            // Example: a 200 x 100 bitmap in a 100 px circle gives max(0.5, 1.0) = 1.0, and the
            // translation centres it so 50 px are cut off on each side.
            float scale = Math.max(size / source.getWidth(), size / source.getHeight());
            shaderMatrix.reset();
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(cx - source.getWidth() * scale / 2f, cy - source.getHeight() * scale / 2f);
            shader.setLocalMatrix(shaderMatrix);
            bitmapPaint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, bitmapPaint);
        }
        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // The ring radius shrinks by half the border width so the stroke, centred on its path,
            // stays inside the circle.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    private Bitmap obtainBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            shaderSource = null;
            bitmap = null;
            return null;
        }
        // Bitmap drawables are used directly and never cached.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // The cache is hit only for the very same drawable instance; a new drawable object is
        // drawn into a new bitmap.
        if (drawable == shaderSource && bitmap != null) {
            return bitmap;
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, and colour drawables, are drawn at the view size,
        // at least 1 x 1.
        if (drawable instanceof ColorDrawable || w <= 0 || h <= 0) {
            w = Math.max(1, getWidth());
            h = Math.max(1, getHeight());
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        shaderSource = drawable;
        bitmap = result;
        return result;
    }
}
