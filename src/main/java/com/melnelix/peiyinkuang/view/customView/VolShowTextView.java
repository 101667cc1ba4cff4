/*
 * Draws five evenly spaced scale labels across the view's width, inset by a padding on each side,
 * showing maxVol split into quarters and divided by 100. The first label can be replaced by a
 * floor value, end labels carry a suffix, and a label equal to 1.0 is marked as the default.
 * Settings come from XML attributes and from the setters VolAdjustView calls.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.DensityUtil;

public class VolShowTextView extends View {

    private int maxVol;
    private int startVol;

    private int sdpToPx = 24;
    private int paddingParent = 20;
    private int textDefaultColor;
    private float lineDefaultStroke;


    private Paint textPaint;


    public VolShowTextView(Context context) {
        this(context, null);
    }

    public VolShowTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolShowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.VolShowTextView);
        // 获取自定义属性和默认值
        textDefaultColor = typedArray.getColor(R.styleable.VolShowTextView_vst_c_textColor,
                context.getResources().getColor(R.color.black_818597));
        lineDefaultStroke = typedArray.getDimension(R.styleable.VolShowTextView_vst_a_lineStroke,
                DensityUtil.dip2px(context,2));
        maxVol = typedArray.getInteger(R.styleable.VolShowTextView_vst_b_maxVol,100);
        startVol = typedArray.getInteger(R.styleable.VolShowTextView_vst_d_startVol,0);
        typedArray.recycle();
        initSet(context);
    }

    private void initSet(Context context) {
        textPaint = new Paint();
        textPaint.setColor(textDefaultColor);
        textPaint.setStrokeWidth(lineDefaultStroke);
        textPaint.setTextSize(DensityUtil.sp2px(context, 13));
        textPaint.setAntiAlias(true);
        sdpToPx = DensityUtil.dip2px(context, sdpToPx);
        // Replaces the 20 set on the field, so the inset on each side is 30 dp in pixels.
        paddingParent = DensityUtil.dip2px(context, 30);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth() - paddingParent * 2;
        //整份数
        int dividedNum = 4;
        //等分
        int widthpiece = width / dividedNum;
        for(int i = 0;i<dividedNum+1;i++){
            // Integer division comes first: maxVol 200 gives 0, 50, 100, 150, 200, shown as 0.0,
            // 0.5, 1.0, 1.5, 2.0, while maxVol 150 gives steps of 37.
            int showVolume = maxVol/ dividedNum * i;
            // Only a floor from 1 to 49 replaces the first label, so startVol 20 shows 0.2.
            if(i==0&&startVol!=0&&startVol<50){
                showVolume = startVol;
            }
            float showVol = showVolume *1.0f/100;
            String volumeStr = String.valueOf(showVol);
            if(i==0||i==dividedNum){
                volumeStr = showVol+"倍";
            }
            // Checked last, so it overrides the end suffix: with maxVol 100 the last label reads
            // 1.0 with the default mark instead of the suffix.
            if(showVol==1.0f){
                volumeStr = showVol+"默认";
            }
            float volumeWidth = textPaint.measureText(volumeStr);
            // Each label is centred on its tick by subtracting half its measured width; the y
            // value is the text baseline, placed at half the height.
            canvas.drawText(volumeStr,paddingParent+i*widthpiece - volumeWidth/2,height/2,textPaint);
        }


    }

    public int getMaxVol() {
        return maxVol;
    }

    public void setMaxVol(int maxVol) {
        this.maxVol = maxVol;
        invalidate();
    }

    public int getStartVol() {
        return startVol;
    }

    public void setStartVol(int startVol) {
        // No redraw is requested; the new floor shows on the next draw.
        this.startVol = startVol;
    }
}
