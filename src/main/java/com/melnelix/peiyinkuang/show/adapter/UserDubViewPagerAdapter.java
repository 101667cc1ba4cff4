/*
 * Serves a fixed list of fragments as pages with editable tab titles. The page count comes from
 * the fragment list, so the title list must be at least as long as it.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class UserDubViewPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;


    public UserDubViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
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
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * 动态修改标签
     */
    public void setTitles(ArrayList<String> titles) {
        this.titles = titles;
        notifyDataSetChanged();
    }

    /**
     * A count of 0 is ignored. Any other count replaces that tab's title and refreshes the pager.
     */
    public void updateMaterialCount(int index, int text) {
        if (text == 0) {
            return;
        }
        titles.set(index, "素材 " + text);
        notifyDataSetChanged();
    }

    /**
     * Ignores empty text. It changes the title without notifying the pager, so the tab only shows
     * the new text after a later refresh.
     */
    public void setTitleAt(int index, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        titles.set(index, text);
    }

    /**
     * Skips empty text and text equal to the current title, so it avoids a needless refresh.
     */
    public void updateTitleAt(int index, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (text.equals(titles.get(index))) {
            return;
        }
        titles.set(index, text);
        notifyDataSetChanged();
    }

    public ArrayList<Fragment> getFragments() {
        return fragments;
    }
}
