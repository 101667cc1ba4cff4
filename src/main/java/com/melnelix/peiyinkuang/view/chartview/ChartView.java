package com.melnelix.peiyinkuang.view.chartview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melnelix.peiyinkuang.view.chartview.draw.data.InputData;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart of InputData: one point per item, left to right in list order, the value axis on
 * the left (from 0 to a rounded-up maximum) and the time labels underneath. Tapping near a point
 * reports its index and its position in the view.
 */
public class ChartView extends View {

    private static final int LINE_COLOR = 0xFF3A8CFF;
    private static final int FILL_TOP_COLOR = 0x553A8CFF;
    private static final int FILL_BOTTOM_COLOR = 0x003A8CFF;
    private static final int GRID_COLOR = 0xFFE8E8E8;
    private static final int LABEL_COLOR = 0xFF999999;
    private static final int GRID_LINES = 4;
    private static final int MAX_X_LABELS = 7;

    private final List<InputData> dataList = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float[] pointX = new float[0];
    private float[] pointY = new float[0];
    private int selected = -1;
    private OnChartClickListener clickListener;

    public ChartView(Context context) {
        super(context);
        init();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(LINE_COLOR);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(LINE_COLOR);
        gridPaint.setColor(GRID_COLOR);
        gridPaint.setStrokeWidth(Math.max(1, density / 2));
        labelPaint.setColor(LABEL_COLOR);
        labelPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List<InputData> data) {
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        selected = -1;
        invalidate();
    }

    public void setClickListener(OnChartClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private int maxValue() {
        int max = 0;
        for (InputData data : dataList) {
            if (data.getValue() != null) {
                max = Math.max(max, data.getValue());
            }
        }
        if (max < GRID_LINES) {
            return GRID_LINES;
        }
        // round up so that every grid line has a whole value
        int step = (max + GRID_LINES - 1) / GRID_LINES;
        return step * GRID_LINES;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        int max = maxValue();
        float labelWidth = labelPaint.measureText(String.valueOf(max)) + 8 * density;
        float left = getPaddingLeft() + labelWidth;
        float right = getWidth() - getPaddingRight() - 16 * density;
        float top = getPaddingTop() + 16 * density;
        float bottom = getHeight() - getPaddingBottom() - 24 * density;
        if (right <= left || bottom <= top) return;

        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= GRID_LINES; i++) {
            float y = bottom - (bottom - top) * i / GRID_LINES;
            canvas.drawLine(left, y, right, y, gridPaint);
            canvas.drawText(String.valueOf(max * i / GRID_LINES), left - 4 * density,
                    y - (metrics.ascent + metrics.descent) / 2, labelPaint);
        }

        int size = dataList.size();
        pointX = new float[size];
        pointY = new float[size];
        if (size == 0) return;
        for (int i = 0; i < size; i++) {
            Integer value = dataList.get(i).getValue();
            pointX[i] = size == 1 ? (left + right) / 2 : left + (right - left) * i / (size - 1);
            pointY[i] = bottom - (bottom - top) * (value == null ? 0 : value) / max;
        }

        path.reset();
        path.moveTo(pointX[0], bottom);
        for (int i = 0; i < size; i++) {
            path.lineTo(pointX[i], pointY[i]);
        }
        path.lineTo(pointX[size - 1], bottom);
        path.close();
        fillPaint.setShader(new LinearGradient(0, top, 0, bottom, FILL_TOP_COLOR, FILL_BOTTOM_COLOR, Shader.TileMode.CLAMP));
        canvas.drawPath(path, fillPaint);

        path.reset();
        path.moveTo(pointX[0], pointY[0]);
        for (int i = 1; i < size; i++) {
            path.lineTo(pointX[i], pointY[i]);
        }
        canvas.drawPath(path, linePaint);

        float pointRadius = (size > 31 ? 1.5f : 3f) * density;
        for (int i = 0; i < size; i++) {
            canvas.drawCircle(pointX[i], pointY[i], i == selected ? pointRadius * 2 : pointRadius, pointPaint);
        }

        labelPaint.setTextAlign(Paint.Align.CENTER);
        int labelStep = Math.max(1, (size + MAX_X_LABELS - 1) / MAX_X_LABELS);
        for (int i = 0; i < size; i += labelStep) {
            canvas.drawText(shortTime(dataList.get(i).getTimeStr()), pointX[i], bottom - metrics.ascent + 6 * density, labelPaint);
        }
    }

    /**
     * "yyyy-MM-dd" is shown as "MM-dd"; other labels as given.
     */
    private String shortTime(String time) {
        if (time == null) return "";
        return time.length() == 10 && time.charAt(4) == '-' ? time.substring(5) : time;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pointX.length == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < pointX.length; i++) {
                if (Math.abs(pointX[i] - event.getX()) < Math.abs(pointX[nearest] - event.getX())) {
                    nearest = i;
                }
            }
            selected = nearest;
            invalidate();
            if (clickListener != null) {
                clickListener.onClick(nearest, pointX[nearest], pointY[nearest]);
            }
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public interface OnChartClickListener {
        void onClick(int position, float x, float y);
    }
}
