/*
 * Backs a ViewPager2 with a list of already created fragments supplied by the caller.
 */
package com.melnelix.peiyinkuang.base.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class BaseFragmentPagerAdapter extends FragmentStateAdapter {

    /**
     * The caller's list is held by reference, so each page returns the same fragment instance that
     * sits in the list.
     */
    private List<Fragment> fragments;

    public BaseFragmentPagerAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments) {
        super(fragmentActivity);
        this.fragments = fragments;
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero pages.
        return fragments == null ? 0 : fragments.size();
    }
}
