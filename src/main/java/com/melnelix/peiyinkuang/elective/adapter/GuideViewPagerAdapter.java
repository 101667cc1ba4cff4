/*
 * Serves a fixed list of guide-page fragments to a ViewPager, one page per list entry.
 * isViewFromObject matches a page view to the fragment whose getView returns that exact view, so a
 * fragment whose view is not yet created matches nothing.
 */
package com.melnelix.peiyinkuang.elective.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 指导页viewPager的适配器
 */
public class GuideViewPagerAdapter extends FragmentPagerAdapter {
    //帮助视图列表
    private ArrayList<Fragment> fragments;

    public GuideViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment)object).getView()==view;
    }
}
