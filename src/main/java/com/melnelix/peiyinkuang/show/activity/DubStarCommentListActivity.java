/*
 * Lists received comment invitations in two tabs, "未点评" and "已点评". Each tab is a
 * DubStarCommentNotFragment created with 1 and 0 respectively. onCreate inflates the layout, binds
 * the title, tab strip and pager, and then builds the pager, whose tabs follow its adapter.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.show.fragment.DubStarCommentNotFragment;

import java.util.ArrayList;

/**
 * 接受到的邀请点评的列表.
 */
public class DubStarCommentListActivity extends BaseWhiteStatusActivity{

    private ViewPager viewPager;

    private XTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_star_comment_list);

        initViews();
        setupViewPager();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);

        TextView title = findViewById(R.id.titleTt);
        title.setText("接受到的点评邀请");
    }

    private void setupViewPager() {
        // The two lists are parallel: the title at index i labels the fragment at index i, so
        // items must be added in pairs.
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        ArrayList<String> tabName = new ArrayList<>();

        tabName.add("未点评");
        fragmentList.add(DubStarCommentNotFragment.newInstance(1));
        tabName.add("已点评");
        fragmentList.add(DubStarCommentNotFragment.newInstance(0));

        UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragmentList, tabName);
        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // rebuild either list.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * A null context is ignored silently instead of throwing.
     */
    public static void start(Context context) {
        if (context == null) return;
        context.startActivity(new Intent(context, DubStarCommentListActivity.class));
    }
}
