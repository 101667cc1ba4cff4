// Stand-in for SoulPlanet's SoulPlanetsView: spreads its adapter's item views over a slowly turning sphere that the user can spin and tap.
package me.haowen.soulplanet.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Comparator;

import me.haowen.soulplanet.adapter.PlanetAdapter;

public class SoulPlanetsView extends ViewGroup {

    public interface OnTagClickListener {
        void onItemClick(ViewGroup parent, View view, int position);
    }

    /** Turn per frame, in radians, while nobody touches the sphere. */
    private static final float IDLE_SPEED = 0.004f;
    private static final int FRONT_COLOR = Color.WHITE;
    private static final int BACK_COLOR = 0xFF8A8A99;

    private PlanetAdapter adapter;
    private OnTagClickListener onTagClickListener;
    /** Unit-sphere position (x, y, z) of each child. */
    private float[][] points = new float[0][];
    private Integer[] drawOrder = new Integer[0];
    private int[] shownColors = new int[0];
    private float speedX = IDLE_SPEED;
    private float speedY = IDLE_SPEED;
    private boolean paused;
    private boolean interceptTouch;
    private boolean running;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    private static final long FRAME_MS = 16;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (!paused) {
                if (!dragging) {
                    // a spin from the user slows back down to the idle turn
                    speedX += (Math.signum(speedX == 0 ? 1 : speedX) * IDLE_SPEED - speedX) * 0.05f;
                    speedY += (Math.signum(speedY == 0 ? 1 : speedY) * IDLE_SPEED - speedY) * 0.05f;
                    rotate(speedX, speedY);
                }
                placeChildren();
            }
            // a turn step every frame time (a plain postOnAnimation would ask for the next frame at once)
            postOnAnimationDelayed(this, FRAME_MS);
        }
    };

    public SoulPlanetsView(Context context) {
        this(context, null);
    }

    public SoulPlanetsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoulPlanetsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setChildrenDrawingOrderEnabled(true);
        setClipChildren(false);
    }

    public void setAdapter(PlanetAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.setOnDataSetChangeListener(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setOnDataSetChangeListener(new PlanetAdapter.OnDataSetChangeListener() {
                @Override
                public void onChange() {
                    rebuild();
                }
            });
        }
        rebuild();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    /** Stops (true) or resumes (false) the turning. */
    public void setPause(boolean pause) {
        paused = pause;
    }

    /** true: a drag on the planet turns it and is kept from the views around it (a pager, a scrolling page). */
    public void setInterceptTouch(boolean interceptTouch) {
        this.interceptTouch = interceptTouch;
    }

    private void rebuild() {
        removeAllViews();
        int count = adapter != null ? adapter.getCount() : 0;
        points = new float[count][];
        drawOrder = new Integer[count];
        shownColors = new int[count];
        for (int i = 0; i < count; i++) {
            // evenly spread over the sphere (golden-angle spiral)
            double phi = Math.acos(-1.0 + (2.0 * i + 1.0) / count);
            double theta = Math.sqrt(count * Math.PI) * phi;
            points[i] = new float[]{(float) (Math.cos(theta) * Math.sin(phi)),
                    (float) (Math.sin(theta) * Math.sin(phi)), (float) Math.cos(phi)};
            drawOrder[i] = i;
            View child = adapter.getView(getContext(), i, this);
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagClickListener != null) {
                        onTagClickListener.onItemClick(SoulPlanetsView.this, v, position);
                    }
                }
            });
            addView(child);
        }
        requestLayout();
    }

    /** Turns every point about the x axis by ax and about the y axis by ay. */
    private void rotate(float ax, float ay) {
        float sinX = (float) Math.sin(ax);
        float cosX = (float) Math.cos(ax);
        float sinY = (float) Math.sin(ay);
        float cosY = (float) Math.cos(ay);
        for (float[] p : points) {
            float y1 = p[1] * cosX - p[2] * sinX;
            float z1 = p[1] * sinX + p[2] * cosX;
            float x2 = p[0] * cosY + z1 * sinY;
            float z2 = -p[0] * sinY + z1 * cosY;
            p[0] = x2;
            p[1] = y1;
            p[2] = z2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childSpecW = MeasureSpec.makeMeasureSpec(Math.max(0, width / 2), MeasureSpec.AT_MOST);
        int childSpecH = MeasureSpec.makeMeasureSpec(Math.max(0, height / 2), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpecW, childSpecH);
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cx = (r - l) / 2;
        int cy = (b - t) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
        }
        placeChildren();
    }

    /** Moves each child to its projected point: nearer ones larger, brighter and on top. */
    private void placeChildren() {
        int count = Math.min(getChildCount(), points.length);
        if (count == 0) {
            return;
        }
        int maxChild = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            maxChild = Math.max(maxChild, Math.max(child.getWidth(), child.getHeight()));
        }
        float radius = Math.max(0, Math.min(getWidth(), getHeight()) / 2f - maxChild / 2f);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            float[] p = points[i];
            float depth = (p[2] + 1f) / 2f;
            float popularity = adapter != null ? Math.max(0, Math.min(10, adapter.getPopularity(i))) : 0;
            float scale = (0.45f + 0.55f * depth) * (1f + popularity * 0.03f);
            child.setTranslationX(p[0] * radius);
            child.setTranslationY(p[1] * radius);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setAlpha(0.35f + 0.65f * depth);
            int color = blend(BACK_COLOR, FRONT_COLOR, depth);
            if (adapter != null && color != shownColors[i]) {
                shownColors[i] = color;
                adapter.onThemeColorChanged(child, color);
            }
        }
        Arrays.sort(drawOrder, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(points[a][2], points[b][2]);
            }
        });
        invalidate();
    }

    private static int blend(int from, int to, float f) {
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.rgb(r, g, b);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        if (drawOrder.length != childCount) {
            return drawingPosition;
        }
        return drawOrder[drawingPosition];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        postOnAnimation(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                if (interceptTouch && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    lastY = ev.getY();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                if (interceptTouch && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                dragging = true;
                float radius = Math.max(1f, Math.min(getWidth(), getHeight()) / 2f);
                float dx = ev.getX() - lastX;
                float dy = ev.getY() - lastY;
                lastX = ev.getX();
                lastY = ev.getY();
                // a drag turns the sphere under the finger: sideways about y, up/down about x
                speedX = -dy / radius;
                speedY = dx / radius;
                if (!paused) {
                    rotate(speedX, speedY);
                    placeChildren();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
