/*
 * Wraps a seek bar and a row of scale labels from one inflated layout, reads the maximum, starting
 * progress and floor value from XML attributes, and passes the maximum and floor on to the label
 * view. Each seek bar change is remapped, turned into a fraction of the maximum and stored. It is
 * then sent to the registered listener along with the progress and maximum.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.melnelix.peiyinkuang.R;

public class VolAdjustView extends LinearLayout {

    private int maxVol;
    private int progress;
    private int startVol;


    /**
     * Progress divided by maxVol, last set by calculateCurrVol; it already holds the starting
     * fraction once the constructor finishes.
     */
    private float currVol = 0.0f;
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

    public VolAdjustView(Context context) {
        this(context, null);
    }

    public VolAdjustView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolAdjustView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.VolAdjustView);
        // 获取自定义属性和默认值
        maxVol = typedArray.getInteger(R.styleable.VolAdjustView_vav_maxVol, 100);
        progress = typedArray.getInteger(R.styleable.VolAdjustView_vav_progress, 50);
        startVol = typedArray.getInteger(R.styleable.VolAdjustView_vav_startVol, 0);
        typedArray.recycle();
        initSet(context);
    }

    private void initSet(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vol_adjust_view, this);
        SeekBar seekBar = findViewById(R.id.seek_Progress);
        seekBar.setMax(maxVol);
        seekBar.setProgress(progress);
        // Fills currVol and progress before any drag; the starting progress is stored as given,
        // without the remapping the listener applies.
        calculateCurrVol(progress,maxVol);
        VolShowTextView vv_vol = findViewById(R.id.vv_vol);
        vv_vol.setMaxVol(maxVol);
        vv_vol.setStartVol(startVol);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the lower half is remapped so that it spans startVol to 50 instead of 0 to
                // 50: with startVol 20, raw 25 becomes 25/50*30+20 = 35 and raw 0 becomes 20. The
                // 50 is fixed whatever maxVol is, and 50 and above pass through unchanged.
                if(progress<50){
                    progress = (int) (progress * 1.0f / 50 * (50-startVol) + startVol);
                }
                invalidate();
                if (onTouchingLetterChangedListener != null) {
                    // calculateCurrVol also stores the remapped value in the progress field, so
                    // getProgress follows the last change.
                    onTouchingLetterChangedListener.onTouchingLetterChanged(calculateCurrVol(progress,maxVol),progress,maxVol);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    private float calculateCurrVol(int progress, int maxVol) {
        // Float division, so 35 of 100 gives 0.35; a zero maximum yields infinity or NaN rather
        // than an exception.
        currVol = progress * 1.0f / maxVol;
        this.progress = progress;
        return currVol;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        SeekBar seekBar = findViewById(R.id.seek_Progress);
        // The seek bar may call the listener above for this change, which stores the remapped
        // value; the next line then leaves the raw value in the field.
        seekBar.setProgress(progress);
        this.progress = progress;
        invalidate();
    }

    public int getMaxVol() {
        return maxVol;
    }

    public void setMaxVol(int maxVol) {
        // The seek bar range and the label scale both follow the new maximum; currVol keeps its
        // old fraction until the next change.
        this.maxVol = maxVol;
        SeekBar seekBar = findViewById(R.id.seek_Progress);
        seekBar.setMax(maxVol);
        VolShowTextView vv_vol = findViewById(R.id.vv_vol);
        vv_vol.setMaxVol(maxVol);
        invalidate();
    }

    public int getStartVol() {
        return startVol;
    }

    public void setStartVol(int startVol) {
        // Only the field changes: the listener reads it on the next change, but the label view
        // keeps the floor it was given at construction.
        this.startVol = startVol;
    }

    public float getCurrVol() {
        return currVol;
    }

    /**
     * 回调接口，用于传递拖动后的音量比例、进度和最大值
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(float currVol,int progress, int maxVol);
    }

    /**
     * 设置音量改变监听
     *
     * @param onTouchingLetterChangedListener
     */
    public void setOnTouchingLetterChangedListener
    (OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }
}
