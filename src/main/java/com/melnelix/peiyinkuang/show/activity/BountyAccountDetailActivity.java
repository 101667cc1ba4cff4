/*
 * Shows two tabbed pages of bounty account records, income details and withdrawal details, in a
 * ViewPager linked to a tab layout. onCreate looks up the views before the tabs are built, because
 * initTabs uses the pager and tab layout found there.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.show.fragment.BountyDetailIncomeFragment;
import com.melnelix.peiyinkuang.show.fragment.BountyDetailSpendFragment;

import java.util.ArrayList;

public class BountyAccountDetailActivity extends BaseWhiteStatusActivity {

    private ViewPager viewPager;
    private XTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bounty_account_detail);
        initViews();
        initTabs();
    }

    private void initViews(){
        RelativeLayout layout = findViewById(R.id.rl_back);
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);

        // The back area just finishes this screen.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initTabs(){
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("赏金明细");
        titles.add("提现明细");
        fragments.add(BountyDetailIncomeFragment.newInstance());
        fragments.add(BountyDetailSpendFragment.newInstance());
        // Titles and fragments are added in matching order, so title i labels fragment i: income
        // first, withdrawals second.
        UserDubViewPagerAdapter mAdapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(mAdapter);
        // The limit equals the page count, two, so both pages stay alive while the user switches
        // between them.
        viewPager.setOffscreenPageLimit(fragments.size());

        //将TabLayout和ViewPage关联起来
        tabLayout.setupWithViewPager(viewPager);
        //设置当前tab显示哪个fragment
        viewPager.setCurrentItem(0);
    }

    /**
     * 跳转赏金明细
     */
    public static void start(Context mContext){
        // A null context makes the call a no-op.
        if (mContext == null){
            return;
        }
        mContext.startActivity(new Intent(mContext, BountyAccountDetailActivity.class));
    }

}
