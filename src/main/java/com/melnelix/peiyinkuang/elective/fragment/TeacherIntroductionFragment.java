/*
 * Renders a teacher-introduction HTML string in a WebView. The host hands the markup in with
 * setHtml, and onCreateView only inflates the layout and keeps its root view. onActivityCreated
 * finds the WebView and loads the markup, or shows a load-error toast when the string is null or
 * empty. The WebView client keeps link navigation inside this view.
 */
package com.melnelix.peiyinkuang.elective.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.LollipopFixedWebView;

/**
 * 教师介绍
 */
public class TeacherIntroductionFragment extends Fragment {

    /**
     * Shows the teacher introduction markup. setHtml must be called before onActivityCreated, where
     * the content is read only once.
     */
    private View rootView;
    private LollipopFixedWebView webView;

    private String html;

    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.teacher_introduction_layout, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The WebView is found here rather than in onCreateView, so webView stays null until the
        // activity is created and loadHtml must not run earlier.
        webView = (LollipopFixedWebView) rootView.findViewById(R.id.tiWv);
        if (html != null && !"".equals(html)) {
            loadHtml(html);
        } else {
            ToastUtil.show(getActivity(), R.string.data_load_error);
        }
    }

    private void loadHtml(String html) {
        // Returning true after loadUrl means the link is loaded by this WebView itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        final WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadDataWithBaseURL("file://", html, "text/html", "utf-8", "about:blank");
    }
}
