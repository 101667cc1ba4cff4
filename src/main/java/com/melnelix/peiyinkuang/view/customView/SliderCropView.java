/*
 * Shows a horizontal range picker: two bitmap handles bound an outlined window, and the areas
 * outside the handles are shaded. onSizeChanged places the handles at the outer ends of the track
 * and derives the minimum and maximum gap allowed between them, and the setters can later change
 * those gaps. onTouchEvent drags whichever handle was pressed and clamps its position so the gap
 * stays within the limits and the handle stays inside the padding. It reports the selection to an
 * OnSelectedArea listener as two fractions of the track. Touches are ignored until
 * setCanScroll(true) is called.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melnelix.peiyinkuang.R;

public class SliderCropView extends View {
    private static final int LINE_WIDTH = 3;//矩形线的宽度
    private static final int DEFAULT_HEIGHT = 50;//默认高度
    private static final int SLIDER_WIDTH = 25;//滑块的宽度
    private static final int TOUCH_AREA_EXPAND = 10;//滑块左右扩展的触摸范围
    /**
     * Pixel gap kept between each view edge and the outer side of its handle; it defaults to the
     * handle width when scv_viewPadding is absent.
     */
    private int padding = 25;//左右多余的距离
    private Paint linePaint, sliderPaint, unablePaint;
    private int line_width, slider_width;
    private int lineColor = Color.RED;
    private int unableColor = Color.parseColor("#CC333333");
    private float touch_area_expand;
    private float rect_left_x, rect_right_x;//矩形的左右两个坐标
    private boolean isLeftScroll, isRightScroll;//左右滑块是否在滑动
    /**
     * slider1_x and slider2_x are the left edges of the two handles, so the selected window runs
     * from slider1_x + slider_width to slider2_x, which rect_left_x and rect_right_x mirror.
     */
    private float slider1_x = 25;//滑块1的x坐标
    private float slider2_x = 0;//滑块2的x坐标
    /**
     * Minimum allowed gap in pixels between the inner edges of the handles; maxUsableWidth holds
     * the maximum gap.
     */
    private float usableWidth;//实际可用的宽带
    /*手指按下瞬间，手指到矩形边界的距离，用于移动的时候和手指距离保持一致*/
    private float slider1_scroll_x, slider2_scroll_x;
    /*虚线框的实际最大宽带*/
    private float maxUsableWidth;
    /**
     * Fraction of the track used as the minimum gap whenever the size changes.
     */
    private float unableWidthScale = 0.5f;//不可用区域占比
    private Bitmap leftSliderBitmap, rightSliderBitmap;
    private int viewWidth, viewHeight;
    private boolean isCanScroll;//是否可以滑动
    private OnSelectedArea onSelectedArea;//选择的区域范围换算百分比，从左到右0~1，100%

    public void setOnSelectedArea(OnSelectedArea onSelectedArea) {
        this.onSelectedArea = onSelectedArea;
    }

    public void setCanScroll(boolean canScroll) {
        isCanScroll = canScroll;
    }

    public SliderCropView(Context context) {
        this(context, null);
    }

    public SliderCropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SliderCropView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * 设置两个滑块的间距
     *
     * @param width
     */
    public void setUsableWidth(int width) {
        // Sets the minimum gap directly in pixels; the handles keep their current positions until
        // the next drag.
        usableWidth = width;
        postInvalidate();
    }

    public void setUnableWidthScale(float scale) {
        unableWidthScale = scale;
        // The track is the width minus both paddings and both handle widths; for a 400 px view
        // with padding 25 and handle 25 it is 300, so a scale of 0.5 gives a 150 px minimum gap.
        usableWidth = (viewWidth - padding * 2 - slider_width * 2) * scale;
        postInvalidate();
    }

    /**
     * 设置最大距离
     *
     * @param scale 最大占比(0-1)，可选占整个距离的几分之几
     */
    public void setMaxUsableWidth(float scale) {
        // Scales of 1 or more are ignored; otherwise the right handle moves so the window is
        // exactly the new maximum. This and the previous setter read viewWidth, which stays 0
        // until onSizeChanged runs, and a later size change resets the maximum to the full track.
        if (scale >= 1) return;
        maxUsableWidth = (viewWidth - padding * 2 - slider_width * 2) * scale;
        slider2_x = rect_right_x = rect_left_x + maxUsableWidth;
        postInvalidate();
    }

    private void init(Context context, AttributeSet attrs) {

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SliderCropView);
        slider_width = ta.getDimensionPixelSize(R.styleable.SliderCropView_scv_sliderWidth, SLIDER_WIDTH);
        padding = ta.getDimensionPixelSize(R.styleable.SliderCropView_scv_viewPadding, slider_width);
        line_width = ta.getDimensionPixelSize(R.styleable.SliderCropView_scv_lineWidth, LINE_WIDTH);
        touch_area_expand = ta.getDimensionPixelSize(R.styleable.SliderCropView_scv_touchExpand, TOUCH_AREA_EXPAND);
        lineColor = ta.getColor(R.styleable.SliderCropView_scv_lineColor, lineColor);
        unableColor = ta.getColor(R.styleable.SliderCropView_scv_unableColor, unableColor);
        ta.recycle();

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(line_width);
        linePaint.setColor(lineColor);

        unablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unablePaint.setStyle(Paint.Style.FILL);
        unablePaint.setStrokeWidth(line_width);
        unablePaint.setColor(unableColor);

        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setStyle(Paint.Style.FILL);

        // Handle bitmaps are decoded once per instance and scaled into each handle's rectangle
        // when drawn.
        if (leftSliderBitmap == null) {
            leftSliderBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_crop_slider_left);
            rightSliderBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_crop_slider_right);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec in every mode; height falls back to 50 px unless it is
        // given exactly.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            height = DEFAULT_HEIGHT;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Resets the handles to the ends: with w 400, padding 25 and handle 25, slider1_x is 25,
        // the window spans 50 to 350, the maximum gap is 300 and the default minimum is 150;
        // earlier setter values are overwritten, except the stored minimum-gap fraction.
        rect_right_x = slider2_x = w - slider_width - padding;
        slider1_x = padding;
        rect_left_x = slider1_x + slider_width;
        maxUsableWidth = rect_right_x - rect_left_x;
        usableWidth = (w - padding * 2 - slider_width * 2) * unableWidthScale;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawRectF(canvas);
        drawSlider(canvas);
        drawUnableArea(canvas);

    }

    private void drawRectF(Canvas canvas) {

        canvas.drawRect(rect_left_x, 0, rect_right_x, viewHeight, linePaint);

    }

    private void drawSlider(Canvas canvas) {

        RectF rect1 = new RectF(slider1_x, 0, slider1_x + slider_width, viewHeight);
        RectF rect2 = new RectF(slider2_x, 0, slider2_x + slider_width, viewHeight);
        canvas.drawBitmap(leftSliderBitmap, null, rect1, sliderPaint);
        canvas.drawBitmap(rightSliderBitmap, null, rect2, sliderPaint);

    }

    private void drawUnableArea(Canvas canvas) {

        // Shades from the view's left edge to the left handle and from the right handle's outer
        // edge to the view's right edge, so the padding strips are shaded too.
        canvas.drawRect(0, 0, slider1_x, viewHeight, unablePaint);
        canvas.drawRect(slider2_x + slider_width, 0, viewWidth, viewHeight, unablePaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false here also refuses the DOWN event, so the rest of that gesture is not
        // delivered to this view.
        if (!isCanScroll) return false;
        float x = event.getX();

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Presses below the view's height are refused.
                if (event.getY() > viewHeight) return false;

                /*判断触摸位置在左滑块还是右滑块，滑块实际宽度为slider_width，但是左右各多扩展touch_area_expand的触摸区域*/
                if (x >= slider1_x - touch_area_expand && x <= slider1_x + slider_width + touch_area_expand) {
                    // The left handle is tested first, so where the expanded zones of both handles
                    // overlap, the left one wins; a press on neither zone sets no flag, and later
                    // moves change nothing.
                    isLeftScroll = true;
                    isRightScroll = false;
                    slider1_scroll_x = x - slider1_x;//手指按下时到左滑块左侧的距离，方便后面滑动保持和手指一样的距离
                    if (onSelectedArea != null) onSelectedArea.onSelectState(true);
                } else if (x >= slider2_x - touch_area_expand && x <= slider2_x + slider_width + touch_area_expand) {
                    isLeftScroll = false;
                    isRightScroll = true;
                    slider2_scroll_x = x - slider2_x;//手指按下时到右滑块左侧的距离，方便后面滑动保持和手指一样的距离
                    if (onSelectedArea != null) onSelectedArea.onSelectState(true);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                /*判断左滑块是否在滑动*/
                if (isLeftScroll) {
                    // With candidate = x - slider1_scroll_x and gap = slider2_x - candidate -
                    // slider_width, a gap smaller than the minimum in either direction snaps the
                    // handle to exactly the minimum gap: with slider2_x at 350, a minimum of 150
                    // and a handle of 25, a candidate of 200 (gap 125) puts slider1_x at 175.
                    if (Math.abs(slider2_x - (x - slider1_scroll_x) - slider_width) < usableWidth) {
                        slider1_x = slider2_x - usableWidth - slider_width;
                    } else if (x - slider1_scroll_x + slider_width < slider2_x) {
                        // A gap above the maximum holds the handle at the maximum gap, but never
                        // left of the padding when the finger has already moved past it.
                        if (Math.abs(slider2_x - (x - slider1_scroll_x) - slider_width) >= maxUsableWidth) {
                            if (x - slider1_scroll_x < padding) {
                                slider1_x = Math.max(padding, slider2_x - maxUsableWidth - slider_width);
                            } else {
                                slider1_x = slider2_x - maxUsableWidth - slider_width;
                            }
                        } else if (x - slider1_scroll_x < padding) {
                            // When the handle is already pinned at the padding, this returns
                            // without a redraw or a listener call.
                            if (slider1_x == padding) {
                                return true;
                            } else {
                                slider1_x = padding;
                            }
                        } else {
                            slider1_x = x - slider1_scroll_x;
                        }
                    } else {
                        // The candidate has crossed well past the right handle, so the left handle
                        // returns to the minimum gap.
                        slider1_x = slider2_x - usableWidth - slider_width;
                    }
                    rect_left_x = slider1_x + slider_width;
                    postInvalidate();
                }

                if (isRightScroll) {
                    // Mirrors the left branch with gap = candidate - slider1_x - slider_width,
                    // keeping the right handle's outer edge within viewWidth - padding.
                    if (Math.abs(x - slider2_scroll_x - slider1_x - slider_width) < usableWidth) {
                        slider2_x = slider1_x + usableWidth + slider_width;
                    } else if (x - slider2_scroll_x >= slider1_x + slider_width) {
                        if (Math.abs(x - slider2_scroll_x - slider1_x - slider_width) >= maxUsableWidth) {
                            if (x - slider2_scroll_x + slider_width > viewWidth - padding) {
                                slider2_x = Math.min(viewWidth - padding - slider_width, slider1_x + maxUsableWidth + slider_width);
                            } else {
                                slider2_x = slider1_x + maxUsableWidth + slider_width;
                            }
                        } else if (x - slider2_scroll_x + slider_width > viewWidth - padding) {
                            if (slider2_x == viewWidth - padding - slider_width) {
                                // Same early return when the handle already sits against the right
                                // padding.
                                return true;
                            } else {
                                slider2_x = viewWidth - padding - slider_width;
                            }
                        } else {
                            slider2_x = x - slider2_scroll_x;
                        }
                    } else {
                        slider2_x = slider1_x + usableWidth + slider_width;
                    }
                    rect_right_x = slider2_x;
                    postInvalidate();
                }

                // Fractions of the track: in the 400 px example, handles at 25 and 350 give left
                // (25-25)/300 = 0 and right (350-25-25)/300 = 1, while handles at 100 and 275 give
                // 0.25 and 0.75.
                if (onSelectedArea != null && (isRightScroll || isLeftScroll))
                    onSelectedArea.onSelect((slider1_x - padding) / (viewWidth - padding * 2 - slider_width * 2), (slider2_x - padding - slider_width) / (viewWidth - padding * 2 - slider_width * 2));

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onSelectState(false) is sent only if a handle was being dragged; both flags then
                // clear for the next press.
                if (onSelectedArea != null && (isRightScroll || isLeftScroll)) onSelectedArea.onSelectState(false);
                isLeftScroll = isRightScroll = false;
                break;
        }

        return true;
    }

    /**
     * Receives drag results: onSelect gets the two fractions on each move while a handle is held,
     * except for the early returns at the padding, and onSelectState gets true when a handle is
     * grabbed and false when it is released.
     */
    public interface OnSelectedArea {

//        这里直接裁减区域，左右开放区域都是减去了padding和slider_width的百分比，0~1，100%
        void onSelect(float left, float right);

        void onSelectState(boolean canShowSelectBtn);

    }

}
