/*
 * Hosts ten PastDubHostChildFragment pages, one per month offset, in a tabbed ViewPager that is
 * built the first time this fragment becomes visible.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.adapter.ViewPagerFragmentStateAdapter;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;

import java.util.ArrayList;

public class PastDubHostFragment extends ViewPagerFragment {

    private XTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Makes setupTabs run only once.
     */
    private boolean needInit = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept, so views are inflated and bound once.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_past_dubhost, container, false);
            bindViews(rootView);
        }
        return rootView;
    }

    private void bindViews(View rootView) {
        tabLayout = rootView.findViewById(R.id.tab);
        viewPager = rootView.findViewById(R.id.vp);
    }


    private void setupTabs(){
        if (getContext() == null) return;
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // i runs from 1 to 9, giving month offsets 1–9, each titled that many months ago.
        for (int i = 1; i < 10; i++) {
            fragments.add(PastDubHostChildFragment.newInstance(i));
            titles.add(i+"个月前");
        }
        // After the loop the size is 9, so the last page gets month offset 10 and the title for
        // earlier works.
        fragments.add(PastDubHostChildFragment.newInstance(fragments.size()+1));
        titles.add("更早");
        // The child fragment manager ties the pages to this fragment.
        viewPager.setAdapter(new ViewPagerFragmentStateAdapter(getChildFragmentManager(),fragments,titles));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOffscreenPageLimit(0);
    }


    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // The tabs are built only on the first visible change, after the view has been bound.
        if (needInit&&isVisible){
            setupTabs();
            needInit = false;
        }
    }
}
