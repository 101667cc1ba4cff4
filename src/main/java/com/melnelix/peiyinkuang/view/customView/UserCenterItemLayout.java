/*
 * Row for a user-center menu: an icon that can play a Lottie animation, a label, a count and a red
 * "new" marker. When the row is inflated from XML, its attributes set the first values, and each
 * setter stores its value and updates the matching view. LoadJsonAnimData swaps the icon for a
 * looping animation loaded from assets, and changes in window focus pause and resume that
 * animation.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.melnelix.peiyinkuang.R;

public class UserCenterItemLayout extends LinearLayout {
    private LottieAnimationView iv_icon;
    private TextView tv_count;
    private TextView tv_new_red;
    private TextView tv_content;
    private String content;
    private String count;
    private int ivPic;
    private boolean isNewView;//是否显示红点


    public UserCenterItemLayout(Context context) {
        this(context, null);
    }

    public UserCenterItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserCenterItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public UserCenterItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_item_user_function, this);
        iv_icon = findViewById(R.id.iv_icon);
        tv_content = findViewById(R.id.tv_content);
        tv_count = findViewById(R.id.tv_count);
        tv_new_red = findViewById(R.id.tv_new_red);

        // Without attrs (built in code) no text, icon or marker is set, and the layout's own
        // defaults stay until the setters are called.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UserCenterItemLayout);
            // Without an icon attribute, icon_my_course is used.
            ivPic = typedArray.getResourceId(R.styleable.UserCenterItemLayout_ucil_c_icon, R.mipmap.icon_my_course);
            content = typedArray.getString(R.styleable.UserCenterItemLayout_ucil_d_content);
            count = typedArray.getString(R.styleable.UserCenterItemLayout_ucil_e_count);
            isNewView = typedArray.getBoolean(R.styleable.UserCenterItemLayout_ucil_a_isNew, false);
            typedArray.recycle();

            iv_icon.setImageResource(ivPic);
            if (!TextUtils.isEmpty(content)) {
                tv_content.setText(content);
            }
            // An empty count string still replaces the layout's text, while an empty content does
            // not.
            if (count != null) {
                tv_count.setText(count);
            }
            setIsNewView(isNewView);
        }


    }

    public void setIvPic(int ivPic) {
        this.ivPic = ivPic;
        if (iv_icon != null) {
            iv_icon.setImageResource(ivPic);
        }
    }

    public void setContent(String title) {
        this.content = title;
        if (tv_content != null) {
            tv_content.setText(title);
        }
    }

    /**
     * Null becomes an empty string, so passing null clears the shown count.
     */
    public void setCount(String count) {
        count = (count == null) ? "" : count;
        this.count = count;
        if (tv_count != null) {
            tv_count.setText(count);
        }
    }

    /**
     * Shows or hides the red marker; init must have found tv_new_red before this is called.
     */
    public void setIsNewView(boolean isNewView) {
        this.isNewView = isNewView;
        if (isNewView) {
            tv_new_red.setVisibility(VISIBLE);
        } else {
            tv_new_red.setVisibility(GONE);
        }
    }

    public boolean isNewView() {
        return isNewView;
    }

    /**
     * Loads the JSON animation from assets asynchronously. Listeners are removed and looping is
     * set before the load, and the icon stays as it was until the composition arrives. Then any
     * running animation is cancelled, and the new one starts from progress 0 and repeats
     * indefinitely.
     */
    public void LoadJsonAnimData(String fileName) {
        if (getContext() == null) {
            return;
        }
        iv_icon.removeAllAnimatorListeners();
        iv_icon.setRepeatCount(LottieDrawable.INFINITE);
        LottieCompositionFactory.fromAsset(getContext(), fileName)
                .addListener(lottieComposition -> {
                    if (lottieComposition != null) {
                        iv_icon.cancelAnimation();
                        iv_icon.setComposition(lottieComposition);
                        iv_icon.setProgress(0);
                        iv_icon.playAnimation();
                    }
                });
    }

    public void setIvBg(int ivBgImgSrc) {

    }

    /**
     * Losing window focus pauses the icon's animation where it is. Regaining focus resumes it from
     * there if it isn't already running.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (iv_icon != null) {
                if (!iv_icon.isAnimating()) {
                    iv_icon.resumeAnimation();
                }
            }
        } else {
            if (iv_icon != null && iv_icon.isAnimating()) {
                iv_icon.pauseAnimation();
            }
        }
    }
}
