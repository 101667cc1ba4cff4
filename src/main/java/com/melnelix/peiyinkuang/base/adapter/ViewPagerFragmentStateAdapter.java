/*
 * Feeds a ViewPager from two parallel lists, pairing each fragment with the title at the same
 * index. The page count comes only from the fragment list, so titles needs at least as many
 * entries as fragments.
 */
package com.melnelix.peiyinkuang.base.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ViewPagerFragmentStateAdapter extends FragmentStatePagerAdapter
{
	private ArrayList<Fragment> fragments;
	private ArrayList<String> titles;
	
	public ViewPagerFragmentStateAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles)
	{
		super(fm);
		this.fragments=fragments;
		this.titles=titles;
	}
	
	@Override
	public Fragment getItem(int position)
	{
		return fragments.get(position);
	}
	
	@Override
	public int getCount()
	{
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		return titles.get(position);
	}
}
