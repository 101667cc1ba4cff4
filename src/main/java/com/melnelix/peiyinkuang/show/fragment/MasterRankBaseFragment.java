/*
 * Hosts three ranking pages in a ViewPager with matching tabs, each page a MasterRankFragment
 * created with type 0, 1 or 2. Views are bound in onCreateView and the pager is filled in
 * onActivityCreated, so both widgets exist before setup runs. Transition animations come from
 * ObjectAnimatorUtils unless the host has turned them off for one transition.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.utils.ObjectAnimatorUtils;

import java.util.ArrayList;

public class MasterRankBaseFragment extends Fragment {

    private XTabLayout tabLayout;
    private ViewPager viewPager;

    private boolean animEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_base, container, false );
        bindViews(view);
        return view;
    }

    /**
     * Passing false suppresses only the next transition animation, because onCreateAnimation sets
     * the flag back to true after skipping it.
     */
    public void setAnimEnabled(boolean animEnabled) {
        this.animEnabled = animEnabled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupTabs();
    }

    private void bindViews(View view){
        tabLayout = (XTabLayout) view.findViewById(R.id.tab);
        viewPager = (ViewPager) view.findViewById(R.id.vp);
    }

    private void setupTabs(){
        // Setup is skipped when the fragment is not attached to a context.
        if (getContext() == null){
            return;
        }
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> tabNames = new ArrayList<>();

        fragments.add(MasterRankFragment.newInstance(0));
        tabNames.add("小编推选");

        fragments.add(MasterRankFragment.newInstance(1));
        tabNames.add("大神推选");

        fragments.add(MasterRankFragment.newInstance(2));
        tabNames.add("月活跃高手");

        // The child fragment manager makes the pages belong to this fragment, and the tab titles
        // follow the same order as the fragments list.
        UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(getChildFragmentManager(),fragments,tabNames);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (!animEnabled){
            animEnabled = true;
            return null;
        }
        Animation animation = ObjectAnimatorUtils.onCreateAnimation(transit,enter,nextAnim);
        // Falls back to the default fragment animation when the utility returns none for this
        // transit.
        if (animation == null){
            return super.onCreateAnimation(transit,enter,nextAnim);
        }
        return animation;
    }
}
