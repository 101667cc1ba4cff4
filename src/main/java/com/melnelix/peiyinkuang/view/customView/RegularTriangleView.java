/*
 * Draws a filled triangle whose apex sits at the view's centre and whose base runs along one full
 * edge, so the triangle points up, down, left or right according to the direction attribute. init
 * reads the direction and fill colour from XML once. onMeasure stores the measured width and
 * height in fields, and onDraw then uses them as the triangle's bounds, so drawing relies on a
 * measure pass having run first. setBgColor changes the colour and triggers a redraw.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

public class RegularTriangleView extends View {

    /**
     * Direction codes matched against the rtv_direction integer attribute: regular points up,
     * inverted points down, and left and right name the side the apex points toward.
     */
    public static final int regular = 0;
    public static final int inverted = 1;
    public static final int left = 2;
    public static final int right = 3;
    private int bgColor;
    private int width;
    private int height;
    private int direction;

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    public RegularTriangleView(Context context) {
        this(context, null);
    }

    public RegularTriangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegularTriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public RegularTriangleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RegularTriangleView);
        direction = ta.getInteger(R.styleable.RegularTriangleView_rtv_direction, regular);//first para is id，second para is default value
        bgColor = ta.getColor(R.styleable.RegularTriangleView_rtv_triangleColor, GeneralUtils.getColors(R.color.mainBlue));
        ta.recycle();//release
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The fallback of 10 is in raw pixels, not dp.
        int defaultSize = 10;
        width = measureDimension(defaultSize, widthMeasureSpec);
        height = measureDimension(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }


    /**
     * EXACTLY uses the given size, AT_MOST caps the 10 px default by the available size, and
     * UNSPECIFIED keeps the default; for wrap_content with 200 px available the result is min(10,
     * 200) = 10.
     */
    private int measureDimension(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int Mode = MeasureSpec.getMode(measureSpec);
        int Size = MeasureSpec.getSize(measureSpec);

        if (Mode == MeasureSpec.EXACTLY){
            result = Size;
        } else if (Mode == MeasureSpec.AT_MOST){
            result = Math.min(defaultSize, Size);
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A new Paint is created on each draw with the default fill style, so the closed path is
        // filled rather than outlined.
        Paint paint = new Paint();
        paint.setColor(bgColor);

        Path path = new Path();
        path.moveTo(width * 1.0f / 2, height * 1.0f / 2);// move to the  central point
        float pot1_x = 0;
        float pot1_y = 0;
        float pot2_x = 0;
        float pot2_y = 0;
        // For a 40 by 20 view with direction regular, the vertices are (20,10), (0,20) and
        // (40,20), giving a base on the bottom edge and the apex at the centre; a direction value
        // that matches no case leaves both points at (0,0), so nothing visible is filled.
        switch (direction){
            case left:
                pot1_x = width;
                pot1_y = 0;
                pot2_x = width;
                pot2_y = height;
                break;
            case regular:
                pot1_x = 0;
                pot1_y = height;
                pot2_x = width;
                pot2_y = height;
                break;
            case inverted:
                pot1_x = 0;
                pot1_y = 0;
                pot2_x = width;
                pot2_y = 0;
                break;
            case right:
                pot1_x = 0;
                pot1_y = 0;
                pot2_x = 0;
                pot2_y = height;
                break;
        }
        path.lineTo(pot1_x, pot1_y);// second vertex
        path.lineTo(pot2_x, pot2_y);// third vertex
        path.close();// close the path
        canvas.drawPath(path, paint);// draw the triangle

    }
}
