/*
 * Hosts the group home screen: a custom tab strip with four entries above a ViewPager2 that holds
 * three pages (conversation list, group square, my groups). The view is inflated once and cached
 * in rootView, so later onCreateView calls reuse the same tree and skip setup. Tabs and pager are
 * kept in step both ways: a tab selection moves the pager, and a page change marks its tab. The
 * fourth tab has no page; selecting it opens the group search activity instead.
 */
package com.melnelix.peiyinkuang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.adapter.BaseFragmentPagerAdapter;
import com.melnelix.peiyinkuang.base.model.TabLayoutItemInfo;
import com.melnelix.peiyinkuang.txIM.activity.GroupSearchActivity;
import com.melnelix.peiyinkuang.txIM.fragment.ConversationListFragment;
import com.melnelix.peiyinkuang.txIM.fragment.GroupDiscoverFragment;
import com.melnelix.peiyinkuang.txIM.fragment.MyGroupFragment;
import com.melnelix.peiyinkuang.view.customView.MyTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 群主页2 含聊天列表，广场，我的群，加群
 */
public class GroupFragment2 extends BaseFragment {

    /**
     * Cached root view; it is non-null after the first onCreateView, which keeps the adapter and
     * listeners from being set up a second time.
     */
    private View rootView;
    private MyTabLayout tabLayout;
    private ViewPager2 viewPager;

    public static GroupFragment2 newInstance() {
        return new GroupFragment2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_group2, container, false);
            initViews();
            //依次设置TabLayout和ViewPager
            setupPages();
            setListeners();
        }
        return rootView;
    }

    private void initViews() {
        tabLayout = rootView.findViewById(R.id.tab);
        viewPager = rootView.findViewById(R.id.vp);
    }

    /**
     * @Description 设置滑动子页
     */
    private void setupPages() {
        // Without an activity the adapter can't be built, so both the tab data and the pages are
        // skipped.
        if (getActivity() == null) return;
        //设置数据
        List<TabLayoutItemInfo> tabs = new ArrayList<>();
        tabs.add(new TabLayoutItemInfo("聊天", R.drawable.selector_icon_chat));
        tabs.add(new TabLayoutItemInfo("广场", R.drawable.selector_icon_chat_square_check));
        tabs.add(new TabLayoutItemInfo("我的群", R.drawable.selector_icon_my_group));
        tabs.add(new TabLayoutItemInfo("搜索群", R.mipmap.icon_group_search));
        // Tab order must match the fragment order below, since tab positions are used directly as
        // pager positions; index 3 is the only tab with no matching fragment.
        tabLayout.setData(tabs);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(ConversationListFragment.newInstance());    //聊天列表页
        fragments.add(GroupDiscoverFragment.newInstance());    //群广场页
        fragments.add(MyGroupFragment.newInstance());    //我的群组页

        BaseFragmentPagerAdapter fragmentAdapter = new BaseFragmentPagerAdapter(getActivity(), fragments);
        viewPager.setAdapter(fragmentAdapter);
        viewPager.setCurrentItem(0, false);
    }

    /**
     * @Description 设置监听
     */
    private void setListeners() {
        tabLayout.setSelectListener(new MyTabLayout.OnItemSelectListener() {
            @Override
            public void onSelect(int position) {
                if (position == 3) {    //加群 弹起搜索群页
                    startActivity(GroupSearchActivity.newIntent(getContext()));
                    //延迟恢复打开搜索群前选中的tab
                    int currIndex = viewPager.getCurrentItem();
                    // The tab strip has by now moved to the search tab, so after 500 ms it is set
                    // back to the page still shown, e.g. a user on 我的群 (index 2) sees tab 2 marked
                    // again.
                    tabLayout.postDelayed(() -> {
                        setCurrentTab(currIndex);
                    }, 500);
                } else {
                    viewPager.setCurrentItem(position);
                }
            }

            private void setCurrentTab(int position) {
                tabLayout.setCurrTab(position);
            }

            @Override
            public void onReSelect(int position) {
            }

        });
        // Swiping pages updates the tab highlight, the reverse of the onSelect path above.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabLayout.setCurrTab(position);
            }
        });
    }
}
