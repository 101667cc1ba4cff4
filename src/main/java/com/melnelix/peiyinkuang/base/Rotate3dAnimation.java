/*
 * Animates a view turning about its vertical axis from fromDegrees to toDegrees while shifting
 * along the camera's depth axis. With pivotMode 0, pivot and depth are fractions resolved against
 * the view size in initialize; otherwise they are used as given. reverse picks whether the depth
 * offset grows from zero or shrinks to zero.
 */
package com.melnelix.peiyinkuang.base;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private float pivotX;
    private float pivotY;
    private float depth;
    private final float pivotXValue;
    private final float pivotYValue;
    private final float depthValue;
    private final boolean reverse;
    private Camera camera;
    private int pivotMode = 1;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, float depth, boolean reverse, int pivotMode) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.pivotXValue = pivotX;
        this.pivotYValue = pivotY;
        this.depthValue = depth;
        this.reverse = reverse;
        this.pivotMode = pivotMode;
    }

    public Rotate3dAnimation(float fromDegrees, float toDegrees, boolean reverse) {
        // Pivots at the center with a depth of half the view width; for a 200 by 100 view,
        // initialize gives pivot (100, 50) and depth 100.
        this(fromDegrees, toDegrees, 0.5F, 0.5F, 0.5F, reverse, 0);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so applyTransformation relies on initialize having run
        // first.
        this.camera = new Camera();
        if (pivotMode == 0) {
            this.pivotX = (float) width * pivotXValue;
            this.pivotY = (float)height * pivotYValue;
            this.depth = (float)width * depthValue;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in interpolatedTime: from 0 to 90 degrees at 0.5 gives 45.
        float degrees = this.fromDegrees + (this.toDegrees - this.fromDegrees) * interpolatedTime;
        float centerX = this.pivotX;
        float centerY = this.pivotY;
        Matrix matrix = t.getMatrix();
        camera.save();
        if (this.reverse) {
            camera.translate(0.0F, 0.0F, this.depth * interpolatedTime);
        } else {
            // Without reverse the view starts pushed back by depth and comes forward to zero by
            // the end.
            camera.translate(0.0F, 0.0F, this.depth * (1.0F - interpolatedTime));
        }

        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the camera matrix and back after it makes the turn
        // happen around (pivotX, pivotY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
