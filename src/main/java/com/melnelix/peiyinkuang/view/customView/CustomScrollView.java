/*
 * Horizontally scrolling timeline in which a window widthSize pixels wide slides over content
 * viewWidth pixels wide via scrollTo, so an offset distance in 0..viewWidth-widthSize maps to the
 * scale distance/(viewWidth-widthSize), and the content x under the window's centre is
 * distance+widthSize/2. Outside draw mode it paints the segments saved in list. setDraw(true) or
 * modifyNode enters draw mode, where scrolling (by touch or manualScroll) stretches the selected
 * range [leftX, rightX] to follow the centre, limited by the neighbouring segments held in
 * maxLeftX/maxRightX. setDraw(false, id) stores the range back into list, and positions and edges
 * reach OnScrollListener as scales.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomScrollView extends View {
    private boolean isDraw;
    private Paint paint;
    private Paint selectedPaint;
    private Paint unablePaint;
    private float leftX;//下边界(小值)
    private float rightX;//上边界(大值)
    /**
     * x of the last touch that was applied; it is set on ACTION_DOWN and after each accepted move,
     * so each move adds only its own delta.
     */
    private float mX;
    private float distance = 0;//滑动位移（不包含控件长度，从0开始）
    /**
     * Integer offset from the previous scroll report, passed to listeners as the old value and
     * then updated.
     */
    private int oldDistance = 0;
    private OnScrollListener scrollListener;
    /**
     * Saved segments, each a map with float "leftX"/"rightX" in content pixels and an Integer
     * "id"; they are drawn only while not in draw mode.
     */
    private List<Map<String, Object>> list;
    private int viewWidth;
    private int viewHeight;

    public boolean isDraw() {
        return isDraw;
    }

    public CustomScrollView(Context context) {
        this(context, null);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Window width, taken as screen width minus 46dp rather than this view's width; half of it
     * offsets the timeline start, so content x = widthSize/2 is scale 0.
     */
    private int widthSize;

    /**
     * Three translucent fill paints: saved segments, the current selection, and the blocked zones
     * beside it.
     */
    private void init() {
        list = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setColor(Color.parseColor("#E6FFDD00"));
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setStrokeWidth(1);
        selectedPaint.setColor(Color.parseColor("#B3FFDD00"));
        unablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unablePaint.setStyle(Paint.Style.FILL);
        unablePaint.setStrokeWidth(1);
        unablePaint.setColor(Color.parseColor("#CC333333"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        widthSize = ScreenUtils.getScreenWidth() - DensityUtil.dip2px(getContext(), 46);
    }

    /**
     * Overrides the width used by every scale calculation until the next onSizeChanged.
     */
    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isDraw) {
            // Content x under the window centre, e.g. widthSize 1000 and distance 500 give 1000.
            // The selection only grows: an edge is pushed out to reach the centre, never pulled
            // in.
            float centerX = distance + widthSize / 2f;
            if (leftX > centerX) {
                leftX = centerX;
            }
            if (rightX < centerX) {
                rightX = centerX;
            }
            if (scrollListener != null) {
                // An edge equals the centre only right after it was moved there, so the listener
                // hears the new scales only while the range grows. If viewWidth equals widthSize,
                // this float division gives infinity or NaN.
                if (leftX == centerX || rightX == centerX) {
                    scrollListener.onSelectTimeNote((leftX - widthSize / 2f) / (viewWidth - widthSize), (rightX - widthSize / 2f) / (viewWidth - widthSize));
                }
            }
            canvas.drawRect(leftX, 0, rightX, viewHeight, selectedPaint);
            // Shades from the timeline start to the nearest segment on the left, and from the
            // nearest segment on the right to the timeline end, but only where such a neighbour
            // exists.
            if (!(maxLeftX <= widthSize / 2f)) {
                canvas.drawRect(widthSize / 2, 0, maxLeftX, viewHeight, unablePaint);
            }
            if (!(maxRightX >= (viewWidth - widthSize / 2f))) {
                canvas.drawRect(maxRightX, 0, viewWidth - widthSize / 2f, viewHeight, unablePaint);
            }
        } else {
            // The segment being edited is not drawn here, since modifyNode took it out of list.
            for (Map<String, Object> map : list) {
                canvas.drawRect((float) map.get("leftX"), 0, (float) map.get("rightX"), viewHeight, paint);
            }
        }
    }

    /**
     * Left edge as a fraction of the scroll range, e.g. widthSize 1000, viewWidth 3000 and leftX
     * 1500 give (1500-500)/2000 = 0.5.
     */
    public float getLeftScale() {
        return (leftX - widthSize / 2f) / (viewWidth - widthSize);
    }

    public float getRightScale() {
        return (rightX - widthSize / 2f) / (viewWidth - widthSize);
    }

    /**
     * Current position as a fraction 0..1 of the scroll range.
     */
    public float getCurrScale() {
        return distance / (viewWidth - widthSize);
    }

    private boolean isCanTouch;
    private boolean tempIsDraw;

    /**
     * Disabling saves isDraw in tempIsDraw, and enabling writes it back and clears it; tempIsDraw
     * starts false, so enabling without an earlier disable turns draw mode off.
     */
    public void setCanTouch(boolean canTouch) {
        isCanTouch = canTouch;
        if (!canTouch) {
            tempIsDraw = isDraw;
        } else {
            isDraw = tempIsDraw;
            tempIsDraw = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are still consumed while disabled, so they do not reach views below.
        if (!isCanTouch) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Moves under 2px are ignored without updating mX, so a slow drag adds up until it
                // passes the threshold.
                if (Math.abs(x - mX) < 2) {
                    return true;
                }
                // Finger moving right scrolls back: distance drops by the move, floored at 0, or
                // in draw mode at maxLeftX - widthSize/2 so the centre stays out of the left
                // neighbour; e.g. distance 300, move 50 and floor 280 give 280.
                if (x - mX > 0) {
                    distance = distance - Math.abs(x - mX) <= (isDraw ? (maxLeftX - widthSize / 2f) : 0) ? (isDraw ? (maxLeftX - widthSize / 2f) : 0) : distance - Math.abs(x - mX);
                    mX = x;
                    scrollTo((int) distance, 0);
                    if (scrollListener != null) {
                        scrollListener.onScroll((int) distance, oldDistance, distance / (viewWidth - widthSize));
                        oldDistance = (int) distance;
                        if (isDraw) {
                            scrollListener.onCanCut(leftX - widthSize / 2f < distance, rightX > distance);
                        }
                    }
                    if (isDraw) {
                        // Redraws only in draw mode, where onDraw extends the selection to the new
                        // centre.
                        postInvalidate();
                    }
                } else if (x - mX < 0) {
                    // Finger moving left scrolls forward: distance grows, capped at viewWidth -
                    // widthSize, or in draw mode at maxRightX - widthSize/2.
                    distance = distance + Math.abs(x - mX) >= (isDraw ? (maxRightX - widthSize / 2f) : (viewWidth - widthSize)) ? (isDraw ? (maxRightX - widthSize / 2f) : (viewWidth - widthSize)) : distance + Math.abs(x - mX);
                    mX = x;
                    scrollTo((int) distance, 0);
                    if (scrollListener != null) {
                        scrollListener.onScroll((int) distance, oldDistance, distance / (viewWidth - widthSize));
                        oldDistance = (int) distance;
                        if (isDraw) {
                            // canCutLeft is true when the left edge lies left of the centre and
                            // canCutRight when the right edge lies right of it, the same tests
                            // removeLeftBoundary and removeRightBoundary use.
                            scrollListener.onCanCut(leftX - widthSize / 2f < distance, rightX - widthSize / 2f > distance);
                        }
                    }
                    if (isDraw) {
                        postInvalidate();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Set together with maxRightX by setDraw(true) and modifyNode from the nearest saved segments,
     * defaulting to the timeline ends.
     */
    private float maxLeftX;//左边界最大值
    private float maxRightX;//右边界最大值

    /**
     * 设置时间选择
     */
    public boolean setDraw(boolean draw, int timeNoteId) {
        // Returns false when the mode is unchanged, when the centre lies inside a saved segment,
        // and whenever drawing ends; it returns true only when a new selection starts.
        if (this.isDraw == draw) {
            return false;
        }
        if (draw) {
            boolean isCover = false;
            float centerX = distance + widthSize / 2f;
            maxLeftX = widthSize / 2f;
            maxRightX = viewWidth - widthSize / 2;
            // A segment whose edges touch the centre counts as covering it; otherwise maxRightX
            // narrows to the nearest left edge at or after the centre and maxLeftX to the nearest
            // right edge at or before it.
            for (Map<String, Object> map : list) {
                float tempLeftX = (float) map.get("leftX");
                float tempRightX = (float) map.get("rightX");
                if (tempLeftX <= centerX && centerX <= tempRightX) {
                    isCover = true;
                    break;
                } else if (tempLeftX >= centerX && tempLeftX < maxRightX) {
                    maxRightX = tempLeftX;
                } else if (tempRightX <= centerX && tempRightX > maxLeftX) {
                    maxLeftX = tempRightX;
                }
            }
            if (isCover) {
                return false;
            } else {
                isDraw = draw;
                this.leftX = centerX;
                // Starts as a 5px sliver right of the centre so it shows before any scroll.
                this.rightX = this.leftX + 5;
                postInvalidate();
                if (scrollListener != null) {
                    // Reports the start, the left limit and the right limit as scales.
                    scrollListener.onBoundary((leftX - widthSize / 2f) / (viewWidth - widthSize), (maxLeftX - widthSize / 2f) / (viewWidth - widthSize), (maxRightX - widthSize / 2f) / (viewWidth - widthSize));
                }
                return true;
            }
        } else {
            isDraw = draw;
            currId = -1;
            // list.contains compares map contents, so a range with the same leftX, rightX and id
            // is not added twice.
            Map<String, Object> map = new HashMap<>();
            map.put("leftX", leftX);
            map.put("rightX", rightX);
            map.put("id", timeNoteId);
            if (!list.contains(map)) {
                list.add(map);
            }
            postInvalidate();
            return false;
        }
    }

    /**
     * 完成绘制
     */
    public void finishDraw() {
        // Leaves draw mode without storing the range, so a segment taken out by modifyNode stays
        // out of list.
        isDraw = false;
        currId = -1;
        postInvalidate();
    }

    private int currId = -1;

    @SuppressWarnings("all")
    public boolean modifyNode(int currId) {
        if (list == null) {
            return false;
        }
        Map<String, Object> targetMap = null;
        for (Map<String, Object> map : list) {
            // A map without an id matches -1; the first match wins.
            if (currId == (map.get("id") == null ? -1 : (int) map.get("id"))) {
                targetMap = map;
                break;
            }
        }
        if (targetMap == null) {
            return false;
        } else {
            this.currId = currId;
        }
        leftX = (float) targetMap.get("leftX");
        rightX = (float) targetMap.get("rightX");
        // Scrolls so the segment's left edge sits at the window centre.
        distance = leftX - widthSize / 2f;
        maxLeftX = widthSize / 2f;
        maxRightX = viewWidth - widthSize / 2;
        // Limits are measured from the segment's left edge rather than from the centre, and the
        // target itself is skipped.
        for (Map<String, Object> map : list) {
            if (map != targetMap) {
                float tempLeftX = (float) map.get("leftX");
                float tempRightX = (float) map.get("rightX");
                if (tempLeftX >= leftX && tempLeftX < maxRightX) {
                    maxRightX = tempLeftX;
                } else if (tempRightX <= leftX && tempRightX > maxLeftX) {
                    maxLeftX = tempRightX;
                }
            } else {
                Log.i("TEXT", "同一个对象");
            }
        }
        // The segment leaves list while it is edited; setDraw(false, id) puts it back and
        // finishDraw does not.
        list.remove(targetMap);
        isDraw = true;
        postInvalidate();
        scrollTo((int) distance, 0);
        if (scrollListener != null) {
            scrollListener.onBoundary((leftX - widthSize / 2f) / (viewWidth - widthSize), (maxLeftX - widthSize / 2f) / (viewWidth - widthSize), (maxRightX - widthSize / 2f) / (viewWidth - widthSize));
            scrollListener.onAutoScroll((int) distance, oldDistance, distance / (viewWidth - widthSize));
            oldDistance = (int) distance;
        }
        return true;
    }

    public int getCurrId() {
        return currId;
    }

    /**
     * 自动滑动
     */
    public void automaticScroll(float scale) {
        // Sets the position from a scale with no clamping and no change to the selection, e.g.
        // scale 0.25 over a 2000px range gives 500; it is reported through onAutoScroll, not
        // onScroll.
        distance = scale * (viewWidth - widthSize);
        scrollTo((int) distance, 0);
        if (scrollListener != null) {
            scrollListener.onAutoScroll((int) distance, oldDistance, distance / (viewWidth - widthSize));
            oldDistance = (int) distance;
        }
    }

    /**
     * 手动滑动边界
     */
    public void manualScroll(int flag, float scale) {
        if (!isDraw) {
            return;
        }
        // Flag 0 moves the left edge to the centre at the given scale and any other value moves
        // the right edge; the moved edge is not clamped to maxLeftX/maxRightX, only the opposite
        // edge it pushes is.
        if (flag == 0) {//滑动左边界
            distance = scale * (viewWidth - widthSize);
            float centerX = distance + widthSize / 2f;
            if (leftX != centerX) {
                leftX = centerX;
            }
            if (leftX >= rightX) {
                // If the left edge reaches the right one, the right edge is pushed 5px ahead,
                // capped at maxRightX; -1 means the left scale is not reported.
                rightX = leftX + 5 < maxRightX ? leftX + 5 : maxRightX;
                if (scrollListener != null) {
                    scrollListener.onSelectTimeNote(-1, (rightX - widthSize / 2f) / (viewWidth - widthSize));
                }
            }
        } else {
            distance = scale * (viewWidth - widthSize);
            float centerX = distance + widthSize / 2f;
            if (rightX != centerX) {
                rightX = centerX;
            }
            if (rightX <= leftX) {
                // Mirror case: the left edge is pushed 5px behind, floored at maxLeftX, with -1 in
                // place of the right scale.
                leftX = rightX - 5 > maxLeftX ? rightX - 5 : maxLeftX;
                if (scrollListener != null) {
                    scrollListener.onSelectTimeNote((leftX - widthSize / 2f) / (viewWidth - widthSize), -1);
                }
            }
        }
        scrollTo((int) distance, 0);
        if (scrollListener != null) {
            scrollListener.onScroll((int) distance, oldDistance, distance / (viewWidth - widthSize));
            oldDistance = (int) distance;
        }
        postInvalidate();
    }


    /**
     * 左边界超出当前位置时切回当前位置
     */
    public void removeLeftBoundary() {
        if (!isDraw) {
            return;
        }
        // True when the left edge lies left of the centre; the edge is then pulled in to the
        // centre, trimming the part behind the current position.
        if (leftX - widthSize / 2f < distance) {
            leftX = distance + widthSize / 2f;
            postInvalidate();
        }
    }

    /**
     * 右边界超出当前位置时切回当前位置
     */
    public void removeRightBoundary() {
        if (!isDraw) {
            return;
        }
        // True when the right edge lies right of the centre; it is cut back to the centre.
        if (rightX - widthSize / 2f > distance) {
            rightX = distance + widthSize / 2f;
            postInvalidate();
        }
    }

    public void setScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Positions arrive as scales of the scroll range; onScroll follows touch and manualScroll,
     * while onAutoScroll follows automaticScroll and modifyNode.
     */
    public interface OnScrollListener {

        void onCanCut(boolean canCutLeft, boolean canCutRight);

        void onSelectTimeNote(float leftScale, float rightScale);

        void onScroll(int distance, int oldDistance, float scale);

        void onAutoScroll(int distance, int oldDistance, float scale);

        void onBoundary(float centerScale, float leftScale, float rightScale);

    }
}
