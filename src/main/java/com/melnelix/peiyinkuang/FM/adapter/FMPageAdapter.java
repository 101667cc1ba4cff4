/*
 * Hands a ViewPager a caller-built list of fragments by index, returning the same instances each
 * time; a null list gives a count of zero and no pages.
 */
package com.melnelix.peiyinkuang.FM.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FMPageAdapter extends FragmentPagerAdapter {
    ArrayList<Fragment> fragments;

    public FMPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }
}
