/*
 * Displays a syllabus HTML string, supplied through setHtml, in a WebView. onCreateView inflates
 * the view, finds the WebView and either loads the markup or shows a load-error toast, all in one
 * pass. The WebView client reloads tapped links in place.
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
 * 课程计划
 */
public class SyllabusFragment extends Fragment {

    /**
     * Shows the syllabus markup. Unlike the other two pages, it loads inside onCreateView, so
     * setHtml must run before the view is created.
     */
    private View rootView;
    private LollipopFixedWebView webView;
    private String html;

    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.syllabus_layout, container, false);
        webView = (LollipopFixedWebView) rootView.findViewById(R.id.syllabusWv);

        // A null or empty string leaves the WebView blank and only shows the error toast; nothing
        // here retries later.
        if (html != null && !"".equals(html)) {
            loadHtml(html);
        } else {
            ToastUtil.show(getActivity(), R.string.data_load_error);
        }
        return rootView;
    }

    private void loadHtml(String html) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        final WebSettings settings = webView.getSettings();
        // Wide viewport plus overview mode scale the page to the screen width, and the built-in
        // controls leave further zoom to the user.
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
