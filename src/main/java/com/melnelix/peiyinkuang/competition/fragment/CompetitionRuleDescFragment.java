/*
 * Shows the competition rule text that the server returns. When the fragment is initialised,
 * onFragmentInit lays a PageLoadingView over fl_parent and sends the request; the overlay's reload
 * button sends it again. The handler routes a network failure and the overlay to
 * NetRequestFailManager, shows a toast for code 0, and for a reply removes the overlay, then
 * passes the body to handleResponse. handleResponse puts the ruleText value into the text view.
 * loadingView is shared by onFragmentInit, the handler and removeLoadingView.
 */
package com.melnelix.peiyinkuang.competition.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

/**
 * 大赛规则
 */
public class CompetitionRuleDescFragment extends ViewPagerFragment {

    private TextView ruleTextView;
    /**
     * Non-null only while the overlay is attached; removeLoadingView sets it back to null.
     */
    private PageLoadingView loadingView;

    public static CompetitionRuleDescFragment newInstance() {
        return new CompetitionRuleDescFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inherited and kept, so the layout is inflated and bound only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_competition_rule_desc, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        ruleTextView = rootView.findViewById(R.id.tv_rule);
    }

    private void requestRule() {
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // The request carries only the current time; its reply reaches the handler below.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/dubCompetition/getCompetitionRule", handler, 1,
                    true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String response) {
        // A reply that arrives after the fragment has lost its context is ignored.
        if (getContext() == null) {
            return;
        }

        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            // ruleText falls back to an empty string when the reply lacks it, leaving the text
            // view blank.
            String rule = (String) apiParams.getValue("ruleText", "");
            ruleTextView.setText(rule);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            //需要重新登录
            new LoginPopupWindow(getContext()).show(ruleTextView);

        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On a network failure the overlay stays attached and is handed with arg1 to
                // NetRequestFailManager.
                case -1:
                    //网络错误相应处理
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;

                case 1:
                    // The overlay is removed before the status is checked, so a login or server
                    // error also clears it.
                    removeLoadingView();
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * 移除加载页面
     */
    private void removeLoadingView() {
        // Setting the field to null afterwards makes later calls do nothing.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) rootView.findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    protected void onFragmentInit() {
        super.onFragmentInit();
        // Without a context neither the overlay nor the request is created.
        if (getContext() == null) {
            return;
        }
        // If the view is not inflated yet, no overlay is added, but the request is still sent.
        if (rootView != null) {
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            loadingView.setOnReLoadClickListener(() -> requestRule());
            ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
        }
        requestRule();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay if the reply never arrived.
        removeLoadingView();
    }
}
