/*
 * Builds one column per state in the constructor and stacks the three in this FrameLayout;
 * afterwards only their visibility changes. Each state method hides the other states before
 * showing its own, so at most one is visible at a time. cancelLoading leaves none visible, while
 * the white, clickable overlay still covers the page. A new instance starts in the loading state.
 * The colour setters restyle the overlay and its messages without changing which state is shown.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Full-page state view added over a page's content: loading (spinner), failed (message and a
 * reload button) and empty (icon and message). Reload switches back to loading and calls the
 * page's OnReLoadClickListener, which sends the request again.
 */
public class PageLoadingView extends FrameLayout {

    private static final String LOADING_TEXT = "加载中...";
    private static final String ERROR_TEXT = "网络不给力，请检查网络后重试";
    private static final String RELOAD_TEXT = "重新加载";
    private static final String NO_CONTENT_TEXT = "暂无内容";
    private static final int TEXT_COLOR = 0xFF999999;
    private static final int BUTTON_COLOR = 0xFF3A8CFF;
    private static final int PLACEHOLDER_COLOR = 0xFFD8D8D8;

    private final LinearLayout loadingLayout;
    private final ProgressBar progressBar;
    private final LinearLayout errorLayout;
    private final LinearLayout noContentLayout;
    private final ImageView noContentIcon;
    private final TextView noContentText;
    private final TextView loadingText;
    private final TextView errorText;
    private OnReLoadClickListener reLoadClickListener;

    public PageLoadingView(Context context) {
        super(context);
        // Match-parent params make the overlay cover the whole content area of its parent.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);
        // Touches stop here, so the page underneath cannot be used while a state is shown.
        setClickable(true);

        // The loading column is a 36 dp spinner above the loading text, centred in the view.
        loadingLayout = column(context);
        progressBar = new ProgressBar(context);
        loadingLayout.addView(progressBar, new LinearLayout.LayoutParams(dp(36), dp(36)));
        loadingText = text(context, LOADING_TEXT);
        loadingLayout.addView(loadingText);
        addView(loadingLayout, centered());

        errorLayout = column(context);
        errorText = text(context, ERROR_TEXT);
        errorLayout.addView(errorText);
        TextView reloadButton = new TextView(context);
        reloadButton.setText(RELOAD_TEXT);
        reloadButton.setTextColor(Color.WHITE);
        reloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        reloadButton.setGravity(Gravity.CENTER);
        reloadButton.setPadding(dp(24), dp(8), dp(24), dp(8));
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setColor(BUTTON_COLOR);
        buttonBg.setCornerRadius(dp(18));
        reloadButton.setBackground(buttonBg);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(16);
        errorLayout.addView(reloadButton, buttonParams);
        // Switching to loading before calling the page keeps the spinner up while the request
        // runs. The page then has to call stopLoading, setNetLoadError or showNoContentView to
        // leave that state.
        reloadButton.setOnClickListener(v -> {
            startLoading();
            if (reLoadClickListener != null) {
                reLoadClickListener.click();
            }
        });
        addView(errorLayout, centered());

        noContentLayout = column(context);
        noContentIcon = new ImageView(context);
        noContentLayout.addView(noContentIcon, new LinearLayout.LayoutParams(dp(100), dp(100)));
        noContentText = text(context, NO_CONTENT_TEXT);
        noContentLayout.addView(noContentText);
        // Unlike the other two columns, this one fills the whole view, so
        // setNoContentViewBackground colours the full area. The column centres its icon and text
        // itself.
        addView(noContentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Both are hidden here, so a new instance opens in the loading state.
        errorLayout.setVisibility(GONE);
        noContentLayout.setVisibility(GONE);
    }

    /**
     * 显示加载中
     */
    public void startLoading() {
        errorLayout.setVisibility(GONE);
        noContentLayout.setVisibility(GONE);
        loadingLayout.setVisibility(VISIBLE);
        // The spinner must be shown again because stopLoading hides it separately from its layout.
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * 加载结束：收起加载圈
     */
    public void stopLoading() {
        // Hides only the loading state; the error and empty states keep whatever visibility they
        // had.
        progressBar.setVisibility(GONE);
        loadingLayout.setVisibility(GONE);
    }

    /**
     * 取消加载：收起加载圈，不显示任何状态
     */
    public void cancelLoading() {
        stopLoading();
        errorLayout.setVisibility(GONE);
        noContentLayout.setVisibility(GONE);
    }

    /**
     * 网络请求失败，显示重新加载
     */
    public void setNetLoadError() {
        stopLoading();
        noContentLayout.setVisibility(GONE);
        errorLayout.setVisibility(VISIBLE);
    }

    /**
     * 无内容提示
     *
     * @param isShow  是否显示
     * @param iconRes 图标资源，-1 为默认图标
     * @param text    提示文字，空为默认文字
     */
    public void showNoContentView(boolean isShow, int iconRes, String text) {
        // Loading and error are hidden even when isShow is false, so a false call ends in the same
        // blank state as cancelLoading.
        stopLoading();
        errorLayout.setVisibility(GONE);
        if (!isShow) {
            noContentLayout.setVisibility(GONE);
            return;
        }
        // -1 selects a grey oval drawn in code instead of a resource.
        if (iconRes == -1) {
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.OVAL);
            placeholder.setColor(PLACEHOLDER_COLOR);
            noContentIcon.setImageDrawable(placeholder);
        } else {
            noContentIcon.setImageResource(iconRes);
        }
        // Null, empty or whitespace-only text falls back to the default message. Other text is
        // shown trimmed, so "  none  " becomes "none".
        noContentText.setText(TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim()) ? NO_CONTENT_TEXT : text.trim());
        noContentLayout.setVisibility(VISIBLE);
    }

    /**
     * Colours the whole overlay, behind every state.
     */
    public void setContentBackground(int color) {
        setBackgroundColor(color);
    }

    public void setContentTextColor(int color) {
        loadingText.setTextColor(color);
        errorText.setTextColor(color);
        noContentText.setTextColor(color);
    }

    /**
     * Affects only the empty state's full-size column, so it shows only while that state is
     * visible.
     */
    public void setNoContentViewBackground(int color) {
        noContentLayout.setBackgroundColor(color);
    }

    public void setOnReLoadClickListener(OnReLoadClickListener reLoadClickListener) {
        this.reLoadClickListener = reLoadClickListener;
    }

    private LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    private TextView text(Context context, String content) {
        TextView textView = new TextView(context);
        textView.setText(content);
        textView.setTextColor(TEXT_COLOR);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        // There is no bottom padding, so each text sits 12 dp under the spinner or icon above it.
        textView.setPadding(dp(16), dp(12), dp(16), 0);
        return textView;
    }

    private LayoutParams centered() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * Rounds to the nearest pixel. For example, 36 dp at density 2.625 is 94.5, which becomes 95
     * px.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface OnReLoadClickListener {
        void click();
    }
}
