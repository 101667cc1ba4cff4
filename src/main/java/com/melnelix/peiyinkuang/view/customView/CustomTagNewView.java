/*
 * Speech-bubble tag with a triangular pointer, added to a FrameLayout and placed against a target
 * view. Build it with the four-argument constructor, chain the setters (each returns this), then
 * call init(). init() adds the tag and, after the first layout pass, computes margins from screen
 * locations, aims the pointer at the target and starts the countdown. Unless made permanent, the
 * tag removes itself on click or after about six seconds.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;

/*
 *
 *随时间变化消失的tag标签
 * */
public class CustomTagNewView extends LinearLayout {
    //父view
    private FrameLayout parent;
    //目标view，对准该view绘制
    private View target;
    //显示文本
    private String text;
    /**
     * When true, neither a click nor the countdown removes the tag.
     */
    private boolean isPermanent;
    //标签背景颜色
    private int tagBgColor;
    //该标签的左右边距
    private int marginLeft;
    private int marginRight;
    //该标签的底边距
    private int marginBottom;
    //标签整体的gravity
    private int layoutGravity = Gravity.LEFT;
    //标签背景
    private int bgResource;
    private TextView tv;
    /**
     * Remaining display time in ms, lowered by 1000 on each countdown tick.
     */
    private long time = 6 * 1000;
    //目标view的左margin（为了对准目标view）
    private int targetMarginLeft;

    //是否为顶部标签
    private boolean isTopTag;
    private RegularTriangleView v_tag_top;
    private RegularTriangleView v_tag_bottom;

    public void setTargetViewWidth(int targetViewWidth) {
        this.targetViewWidth = targetViewWidth;
    }

    //目标view的宽度
    private int targetViewWidth;

    /**
     * Set on removal, which stops the countdown from rescheduling.
     */
    private boolean isExit;
    /**
     * 5dp in pixels, used to shift the pointer.
     */
    private int dp_5;

    public CustomTagNewView(Context context) {
        this(context, null);
    }

    public CustomTagNewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the bubble layout into this view with the main blue defaults; parent, target and
     * text stay null here, so init() needs the four-argument constructor.
     */
    public CustomTagNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dp_5 = DensityUtil.dip2px(context, 5);
        LayoutInflater.from(context).inflate(R.layout.layout_bubble_tag_mainblue, this);
        tv = findViewById(R.id.tv_text);
        v_tag_top = findViewById(R.id.v_tag_top);
        v_tag_bottom = findViewById(R.id.v_tag_bottom);
        tagBgColor = R.color.mainBlue;
        bgResource = R.drawable.bg_radius5_mainblue;
    }

    public CustomTagNewView(Context context, FrameLayout parent, View target, String text) {
        this(context, null);
        this.parent = parent;
        this.target = target;
        this.text = text;
    }

    public CustomTagNewView setMarginRight(float value) {
        marginRight = DensityUtil.dip2px(getContext(), value);
        return this;
    }

    public CustomTagNewView setMarginLeft(float value) {
        marginLeft = DensityUtil.dip2px(getContext(), value);
        // Also fills targetMarginLeft while it is unset, so a later setTargetMarginLeft overrides
        // it and an earlier one is kept.
        if (targetMarginLeft == 0) {
            targetMarginLeft = marginLeft;
        }
        return this;
    }

    public CustomTagNewView setLayoutGravity(int layoutGravity) {
        this.layoutGravity = layoutGravity;
        return this;
    }

    public CustomTagNewView setTargetMarginLeft(float value) {
        targetMarginLeft = DensityUtil.dip2px(getContext(), value);
        return this;
    }

    /**
     * Unlike the other margin setters, this value is used as pixels without dp conversion.
     */
    public CustomTagNewView setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    public CustomTagNewView setTagBgColor(int tagBgColor) {
        this.tagBgColor = tagBgColor;
        return this;
    }

    public CustomTagNewView setBgResource(int bgResource) {
        this.bgResource = bgResource;
        return this;
    }

    public CustomTagNewView setColors(int bgRes, int colorRes) {
        this.bgResource = bgRes;
        this.tagBgColor = colorRes;
        return this;
    }

    /**
     * 该tag是否时永久显示
     */
    public CustomTagNewView setPermanent(boolean permanent) {
        isPermanent = permanent;
        return this;
    }

    public CustomTagNewView setTopTag(boolean topTag) {
        isTopTag = topTag;
        return this;
    }

    public void init() {
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        RegularTriangleView v = isTopTag ? v_tag_top : v_tag_bottom;
        // tagBgColor holds a colour resource id, and the pointer is recoloured only when it
        // differs from the default id.
        if (tagBgColor != R.color.mainBlue) {
            v.setBgColor(tagBgColor);
        }
        tv.setBackgroundResource(bgResource);
        if (isTopTag) {
            v_tag_top.setVisibility(VISIBLE);
        } else {
            v_tag_bottom.setVisibility(VISIBLE);
        }
        setOnClickListener(v1 -> {
            if (!isPermanent) {
                removeTag();
            }
        });
        // The view is added first because its FrameLayout params come from the parent.
        parent.addView(this);
        FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) getLayoutParams();
        parentParams.width = LayoutParams.WRAP_CONTENT;
        parentParams.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(parentParams);
        //计算目标位置
        post(() -> {
            // Runs after layout so getHeight and the screen locations hold real values.
            int[] parentP = new int[2];
            parent.getLocationOnScreen(parentP);
            int[] targetP = new int[2];
            target.getLocationOnScreen(targetP);
            int topMargin;
            // A top tag sits just below the target and any other just above it, as an offset from
            // the parent's top; a negative offset falls back to 12dp.
            if (isTopTag) {
                topMargin = targetP[1] - parentP[1] + target.getHeight();
            } else {
                topMargin = targetP[1] - parentP[1] - getHeight();
            }
            if (topMargin < 0) {
                topMargin = DensityUtil.dip2px(getContext(), 12);
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.setMargins(marginLeft, Math.abs(topMargin), marginRight, marginBottom);
            params.gravity = layoutGravity;
            setLayoutParams(params);
            RegularTriangleView regularTriangleView = isTopTag ? v_tag_top : v_tag_bottom;
            if (layoutGravity == Gravity.LEFT) {
                // Aims the pointer at the target's centre, e.g. target x 300, targetMarginLeft 20,
                // targetViewWidth 100 and dp_5 10 give 300-20+50-10 = 320px.
                int leftMargin = targetP[0] - targetMarginLeft + targetViewWidth / 2 - dp_5;
                if (leftMargin < 0) {
                    leftMargin = targetViewWidth / 2;
                }
                LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) regularTriangleView.getLayoutParams();
                viewParams.setMargins(leftMargin, viewParams.topMargin, 0, 0);
                regularTriangleView.setLayoutParams(viewParams);
            } else {
                // Otherwise the pointer is set by a right margin: the gap between parent and
                // target x, offset by the side margin, less half the target width and 10dp,
                // falling back to half targetViewWidth when negative.
                int marginR = parentP[0] - (marginRight == 0 ? targetMarginLeft : marginRight) - targetP[0];
                int leftMargin = Math.abs(marginR) - target.getWidth() / 2 - dp_5 * 2;
                if (leftMargin < 0) {
                    leftMargin = targetViewWidth / 2;
                }
                LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) regularTriangleView.getLayoutParams();
                viewParams.setMargins(0, viewParams.topMargin, leftMargin, 0);
                viewParams.gravity = layoutGravity;
                regularTriangleView.setLayoutParams(viewParams);
            }
            // The countdown starts only after positioning is done.
            countDown();
        });
    }

    private void removeView() {
        // Hiding first makes removeTag treat later calls as no-ops, and isExit halts a pending
        // countdown tick.
        setVisibility(GONE);
        isExit = true;
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * 移除view
     */
    public void removeTag() {
        // Repeat calls, such as a click followed by the timer, do nothing once the view is gone.
        if (parent == null || getVisibility() == GONE) {
            return;
        }
        removeView();
    }

    private void countDown() {
        if (!isPermanent) {
            // The first tick comes after 1s on the shared main-thread handler and later ticks
            // through this view's postDelayed; from 6000ms the tag goes on the sixth tick.
            OkHttpUtils.getInstance().getPostMainThread().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isExit) {
                        time = time - 1000;
                        if (time <= 0) {
                            removeTag();
                        } else {
                            postDelayed(this, 1000);
                        }
                    }
                }
            }, 1000);
        }
    }
}
