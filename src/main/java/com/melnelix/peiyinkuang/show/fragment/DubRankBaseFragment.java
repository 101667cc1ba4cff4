/*
 * Loads the ranking board once the activity exists and turns it into a tabbed pager. Each chart in
 * the reply becomes a tab: total, month and week, each a DubRankFragment, followed by a fixed
 * net-friend recommendation tab. A loading overlay is added when the view is built; its reload
 * click sends the request again, and it is removed after the first reply of any status. Replies
 * come through the handler: -1 goes to NetRequestFailManager, 0 shows a network toast and 1 builds
 * the pages. setAnimationEnabled(false) suppresses only the next transition animation.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.google.gson.Gson;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ObjectAnimatorUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;

/**
 * 父容器
 */
public class DubRankBaseFragment extends BaseFragment {

    private PageLoadingView loadingView;
    private XTabLayout tabLayout;
    private ViewPager viewPager;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;

                case 1:
                    handleBillboardResponse(msg.obj.toString());
                    break;
            }
        }
    };
    /**
     * This is a one-shot switch: onCreateAnimation sets it back to true after skipping a single
     * animation.
     */
    private boolean animationEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dub_rank_base, container, false);
        initViews(rootView);

        setupReloadListener();

        return rootView;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request is sent here, after onCreateView, so the loading view and the pager already
        // exist when the reply arrives.
        requestBillboard();
    }

    private void setupReloadListener() {
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                requestBillboard();
            }
        });
    }

    /**
     * 申请榜单排行
     */
    private void requestBillboard() {
        ApiParams params = new ApiParams();
        try {
            String userAccessToken = SettingUtil.getUserToken();
            if(!TextUtils.isEmpty(userAccessToken)){
                params.put("token",userAccessToken);
            }
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncodeAndResultDecode(params.toJsonString(),
                    "https://api.voiceapp.example/api/app/v1/vshow/billboard",
                    handler, 1,
                    true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(View view) {
        // Without a context, no views are created and all the view fields stay null.
        if (getContext() == null) {
            return;
        }

        // The overlay is added as the last child of the FrameLayout, so it is drawn above the
        // pager until it is removed.
        loadingView = new PageLoadingView(getContext());
        loadingView.startLoading();
        FrameLayout parentLayout = view.findViewById(R.id.fl_parent);
        parentLayout.addView(loadingView);

        tabLayout = view.findViewById(R.id.tab);
        viewPager = view.findViewById(R.id.vp);
    }

    private void handleBillboardResponse(String res) {
        if (getContext() == null) {
            return;
        }

        ApiParams params = new ApiParams(res);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            Object charts = params.get("charts");
            Object monthCharts = params.get("monthCharts");
            Object weekCharts = params.get("weekCharts");

            // Tabs appear in a fixed order: total, month, week, then recommendation. A chart
            // missing from the reply gets no tab; for example, a reply with only weekCharts gives
            // two tabs, "周榜" and "网友推荐". Each chart is turned back into JSON with Gson and passed
            // to its page as an argument.
            ArrayList<Fragment> fragments = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            if (charts != null) {
                fragments.add(DubRankFragment.newInstance(new Gson().toJson(charts)));
                titles.add("总榜");
            }
            if (monthCharts != null) {
                fragments.add(DubRankFragment.newInstance(new Gson().toJson(monthCharts)));
                titles.add("月榜");
            }
            if (weekCharts != null) {
                fragments.add(DubRankFragment.newInstance(new Gson().toJson(weekCharts)));
                titles.add("周榜");
            }

            // 网友推荐
            fragments.add(NetFriendRecommendFragment.newInstance());
            titles.add("网友推荐");

            // The child fragment manager is used because the pages are nested inside this
            // fragment.
            UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(getChildFragmentManager(), fragments, titles);
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
        } else {
            ToastUtil.showToast(R.string.data_load_error);
        }

        // This runs for both success and failure, so the overlay is removed after the first reply
        // whatever its status.
        hideLoading();
    }

    /**
     * 隐藏loading界面
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.stopLoading();

            // Once the root view is gone, the overlay can no longer be detached from its
            // container, so only the reference is dropped.
            if (getView() == null) {
                loadingView = null;
                return;
            }
            FrameLayout container = getView().findViewById(R.id.fl_parent);
            container.removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (!animationEnabled) {
            animationEnabled = true;
            return null;
        }

        Animation animation = ObjectAnimatorUtils.onCreateAnimation(transit, enter, nextAnim);
        // If the utility supplies no animation for this transition, the default behaviour is used.
        if (animation == null) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view is normally already destroyed by onDestroy, so this usually just stops the
        // overlay and clears the field.
        hideLoading();
    }
}
