/*
 * Renders a course-detail HTML string, handed in by the host through setHtml, inside a WebView.
 * onCreateView only inflates the layout and keeps its root. onActivityCreated then finds the
 * WebView in that root and either configures it and loads the markup, or shows a load-error toast
 * when nothing usable was supplied. Links tapped in the page are loaded back into the same
 * WebView.
 */
package com.melnelix.peiyinkuang.elective.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.LollipopFixedWebView;

/**
 * 课程详情
 */
public class CourseDetailFragment extends BaseFragment {

    /**
     * Shows course detail markup in a WebView. The content must be set through setHtml before
     * onActivityCreated, which reads it only once.
     */
    private View rootView;
    private String html;
    private LollipopFixedWebView webView;

    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.course_detail_layout, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView was stored by onCreateView, which the framework runs before this callback, so
        // the lookup has a view to search.
        webView = (LollipopFixedWebView) rootView.findViewById(R.id.courseDetailWv);
        if (html != null && !"".equals(html)) {
            loadHtml(html);
        } else {
            ToastUtil.show(getActivity(), R.string.data_load_error);
        }
    }

    private void loadHtml(String html) {
        // Calling loadUrl and returning true keeps every tapped link inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        final WebSettings settings = webView.getSettings();
        // Wide viewport together with overview mode scales the page to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        webView.loadDataWithBaseURL("file://", html, "text/html", "utf-8", "about:blank");
    }
}
