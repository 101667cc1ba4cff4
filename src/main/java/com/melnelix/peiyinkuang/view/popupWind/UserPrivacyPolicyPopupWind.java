/*
 * Shows a centred popup holding a WebView that is built in code and loads the page whose address
 * is the privacyProtocol string resource. The window is sized from the screen width, and its ok
 * button only dismisses it. show() dims the host window, and the dismiss listener undims it and
 * tears the WebView down, so every show must end in a dismiss for the host's alpha to return to 1.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

public class UserPrivacyPolicyPopupWind extends PopupWindow {

    private Context mContext;
    private WebView mWebView;
    private LinearLayout web_layout;

    public UserPrivacyPolicyPopupWind(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        View contentView = inflater.inflate(R.layout.popupwind_user_privacy_policy, null);
        initView(contentView);
        setContentView(contentView);

        int width = ScreenUtils.getScreenWidth();
        // Width is two thirds of the screen width and height equals the full width, e.g. 1080 px
        // gives a 720 × 1080 window.
        setWidth(width * 2 / 3);
        setHeight(width);

        setAnimationStyle(R.style.popupstyle);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //恢复背景色
        setOnDismissListener(() -> {
            // Undoes the 0.7 alpha that show() applied to the host window.
            PopUpWindowUtil.setBackgroundAlpha(mContext, 1f);
            if (mWebView != null) {
                // The WebView is detached from web_layout before it is destroyed, so the layout no
                // longer holds a destroyed view.
                ViewParent parent = mWebView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(mWebView);
                }

                mWebView.stopLoading();
                WebSettings settings = mWebView.getSettings();
                settings.setJavaScriptEnabled(false);
                mWebView.clearHistory();
                // Loading a blank page after stopping drops the policy content before the settings
                // and clients are cleared.
                mWebView.loadUrl("about:blank");
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.clearView();
                mWebView.removeAllViews();

                mWebView.destroy();
                // Nulling the field makes the teardown run only once, because the block is guarded
                // by the null check above.
                mWebView = null;
            }
        });
    }

    private void initView(View contentView) {
        web_layout = contentView.findViewById(R.id.web_layout);
        contentView.findViewById(R.id.tv_ok).setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The WebView is created here rather than in the layout so that dismiss can remove and
        // destroy this exact instance.
        mWebView = new WebView(mContext);
        mWebView.setLayoutParams(params);
        web_layout.addView(mWebView);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.loadUrl(GeneralUtils.getString(R.string.privacyProtocol));
    }

    public void show(View anchor) {
        // A null anchor leaves the window hidden and the background alpha unchanged.
        if (anchor == null) return;
        PopUpWindowUtil.setBackgroundAlpha(mContext,0.7f);
        this.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
