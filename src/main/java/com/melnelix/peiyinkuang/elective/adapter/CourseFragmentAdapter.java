/*
 * Serves a caller-supplied list of fragments as ViewPager pages: getItem returns the fragment at
 * the page index and getCount is the list size, so the list must not change size without notifying
 * the pager. destroyItem only delegates to FragmentPagerAdapter, which detaches the fragment
 * rather than destroying it.
 */
package com.melnelix.peiyinkuang.elective.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class CourseFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public CourseFragmentAdapter(FragmentManager fm,ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }
}
