/*
 * Shows the dub entries for one video, grouped into tabs with one tab per rule returned by the
 * server. The video id, name and cover come from intent extras set by start. They must be read
 * before the views and the first request use them. A loading overlay covers the page until the
 * first reply arrives. That reply builds one fragment per rule, hands the first page of rows
 * straight to the first fragment and binds the pager to the tab bar, and updateTabCount lets other
 * code rewrite a tab's count later.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.show.fragment.CombineListFromVideoDetailFragment;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CombineListFormVideoDetailActivity extends BaseWhiteStatusActivity {

    private String videoId;
    private String videoName;
    private String coverPath;
    /**
     * Bare rule names, kept so updateTabCount can append a fresh count without parsing the current
     * title.
     */
    private List<String> tabTitles;

    //标签栏
    private XTabLayout tabLayout;
    //页卡视图
    private ViewPager viewPager;
    private UserDubViewPagerAdapter pagerAdapter;
    private PageLoadingView loadingView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combine_list_form_video_detail);

        readIntentExtras();

        initViews();
        requestSponsors();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);
        //加载
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        // The overlay is added into fl_parent, so it sits over the pager until hideLoading removes
        // it.
        FrameLayout parent = findViewById(R.id.fl_parent);
        parent.addView(loadingView);

        TextView title = findViewById(R.id.titleTt);
        title.setText(videoName);

        //重新加载
        loadingView.setOnReLoadClickListener(() -> requestSponsors());
    }

    //请求分组数据
    private void requestSponsors(){
        // Fetches the first page of 15 rows for the video, and the same reply carries both the
        // rule list and that page. Code 1 routes the reply to handleSponsorResponse. A thrown
        // exception is only printed, and the overlay stays in place.
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("videoId", videoId);
            params.putPaging("pageno", 1);
            params.putPaging("pagerows", 15);

            HttpUtil.sendPostEncodeAndResultDecode(params.build(), "https://api.service.example/api/app/v1/vshowJoin/selectDubSponsorByVideoId", messageHandler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理分组数据
    private void handleSponsorResponse(String bodyString){
        // The overlay is removed for any reply that reaches this method, so a reply without rules
        // leaves an empty page with no tabs.
        hideLoading();
        ApiParams params = new ApiParams(bodyString);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())){
            Object rules = params.get("rules");
            if (rules != null) {
                // rowsall is shown as the count in the first tab's title.
                int detailCount = (int) params.get("rowsall");
                List list = params.getList();
                if (list == null) {
                    list = new ArrayList();
                }
                setupTabs((List<Map>) rules, list, detailCount);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())){
            new LoginPopupWindow(this).show(viewPager);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    //设置标签条
    private void setupTabs(List<Map> ruleList, List sponsorList, int firstRowCount){
        // Builds one fragment per rule map. Missing ruleId, ruleName or ruleSex values become
        // empty strings, and each fragment receives its index i. Only fragment 0 receives the
        // preloaded rows, and only its title carries a count. For example, the name Male with
        // rowsall 12 gives "Male(12)", while the later tabs show the bare name.
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        ArrayList<String> titleList = new ArrayList<>();
        tabTitles = new ArrayList<>();

        String ruleName, ruleId;
        for (int i = 0; i < ruleList.size(); i++) {
            Map map = ruleList.get(i);
            ruleId = map.get("ruleId") == null ? "" : map.get("ruleId").toString();
            ruleName = map.get("ruleName") == null ? "" : map.get("ruleName").toString();
            tabTitles.add(ruleName);
            CombineListFromVideoDetailFragment fragment = CombineListFromVideoDetailFragment.newInstance(videoId, ruleId, ruleName,
                    map.get("ruleSex") == null ? "" : map.get("ruleSex").toString(), videoName, coverPath, i);
            if (i == 0) {
                fragment.setDataList(sponsorList);
                titleList.add(ruleName + "(" + firstRowCount + ")");
            } else {
                titleList.add(ruleName);
            }
            fragmentList.add(fragment);
        }

        pagerAdapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragmentList, titleList);
        //为viewpager添加适配器
        viewPager.setAdapter(pagerAdapter);
        //设置Fragment预加载
        viewPager.setOffscreenPageLimit(fragmentList.size());
        //将viewPager与tabLayout关联
        tabLayout.setupWithViewPager(viewPager);
    }

    //修改标签统计个数
    public void updateTabCount(int index, int counts){
        // An index past the built tabs, or any call made before setupTabs, is ignored. Example:
        // index 1 with counts 8 and the name Female sets both the adapter title and the tab text
        // to "Female(8)".
        if (tabTitles == null || index >= tabTitles.size()){
            return;
        }
        String ruleName = tabTitles.get(index);
        String title = ruleName + "(" + counts +")";
        pagerAdapter.setTitleAt(index, title);

        XTabLayout.Tab tab = tabLayout.getTabAt(index);
        tab.setText(title);
    }


    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Code -1 passes the overlay and the failure code from arg1 to NetRequestFailManager,
            // and code 0 shows a network error toast.
            switch (msg.what) {
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleSponsorResponse(msg.obj.toString());
                    break;
            }
        }
    };

    private void hideLoading() {
        // The null check makes repeated calls harmless, because the first call removes the overlay
        // and clears the field.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parent = findViewById(R.id.fl_parent);
            parent.removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //释放
        hideLoading();
    }


    //----------------- 实现数据的获取-----------------
    private void readIntentExtras() {
        // A missing extra comes back as null.
        Intent intent = getIntent();
        videoId = intent.getStringExtra("videoId");
        videoName = intent.getStringExtra("videoName");
        coverPath = intent.getStringExtra("coverPath");
    }


    //----------------- 启动Activity的方法 -----------------
    public static void start(Context context, String videoId, String videoName, String coverUrl) {
        // A null context is ignored. The extra keys must match the ones read in readIntentExtras.
        if (context == null) { return; }
        Intent intent = new Intent(context, CombineListFormVideoDetailActivity.class);
        intent.putExtra("videoId", videoId);
        intent.putExtra("videoName", videoName);
        intent.putExtra("coverPath", coverUrl);
        context.startActivity(intent);
    }
}
