package com.melnelix.peiyinkuang.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.adapter.ViewPagerFragmentStateAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;

/**
 * X秀 tab of the home screen: the dubbing home (DubFragment), the dynamics feed (DynamicFragment)
 * and the chats and groups (GroupFragment2), one page each in a fixed order. The badge over the
 * tab strip shows the unread IM message count of a logged-in user.
 */
public class ShowFragment extends BaseFragment {

    private static final int PAGE_DUB = 0;
    private static final int PAGE_DYNAMIC = 1;

    private View rootView;
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private TextView unreadBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_show, container, false);
            initViews();
            initPager();
        }
        return rootView;
    }

    private void initViews() {
        tabLayout = rootView.findViewById(R.id.tab);
        viewPager = rootView.findViewById(R.id.vp);
        unreadBadge = rootView.findViewById(R.id.tv_unread_badge);
        LayoutUtils.setLayoutHeight(rootView.findViewById(R.id.v_state),
                DensityUtil.getStatusBarHeight(getActivity()));
    }

    private void initPager() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // The order must match PAGE_DUB and PAGE_DYNAMIC.
        titles.add("配音");
        titles.add("动态");
        titles.add("群聊");
        fragments.add(new DubFragment());
        fragments.add(new DynamicFragment());
        fragments.add(GroupFragment2.newInstance());
        viewPager.setAdapter(new ViewPagerFragmentStateAdapter(getChildFragmentManager(), fragments, titles));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideBadgeIfLoggedOut();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            hideBadgeIfLoggedOut();
        }
    }

    /**
     * Hides the unread badge.
     */
    public void hideUnreadBadge() {
        if (unreadBadge != null) {
            unreadBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the badge when nobody is logged in; otherwise shows the current unread count.
     */
    public void hideBadgeIfLoggedOut() {
        if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
            hideUnreadBadge();
        } else {
            refreshUnreadBadge();
        }
    }

    private void refreshUnreadBadge() {
        V2TIMManager.getConversationManager().getTotalUnreadMessageCount(new V2TIMValueCallback<Long>() {
            @Override
            public void onSuccess(Long count) {
                if (unreadBadge == null) {
                    return;
                }
                if (count != null && count > 0) {
                    unreadBadge.setText(count > 99 ? "99+" : String.valueOf(count));
                    unreadBadge.setVisibility(View.VISIBLE);
                } else {
                    unreadBadge.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code, String desc) {
                hideUnreadBadge();
            }
        });
    }

    /**
     * Brings the dubbing page (true) or the dynamics feed (false) to the front.
     */
    public void onVisibilityChanged(boolean dubVisible) {
        if (viewPager != null) {
            viewPager.setCurrentItem(dubVisible ? PAGE_DUB : PAGE_DYNAMIC, false);
        }
    }
}
