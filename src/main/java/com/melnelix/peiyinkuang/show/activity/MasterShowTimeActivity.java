/*
 * Shows two tab pages, master works and past works, in a ViewPager tied to an XTabLayout. start
 * passes the first tab's index as the "showType" extra, which onCreate reads; the back area calls
 * onBackPressed.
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
import com.melnelix.peiyinkuang.show.fragment.MasterWorksFragment;
import com.melnelix.peiyinkuang.show.fragment.PastDubHostFragment;

import java.util.ArrayList;

/**
 * 高手秀场
 *
 */
public class MasterShowTimeActivity extends BaseWhiteStatusActivity implements View.OnClickListener{

    private RelativeLayout backLayout;
    private XTabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Index of the page shown first: 0 (the default) is master works, 1 is past works.
     */
    private int showType = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_show_time);
        showType = getIntent().getIntExtra("showType", 0);

        bindViews();
        bindListeners();
        setupViewPager();
    }

    private void bindViews() {
        backLayout = (RelativeLayout) findViewById(R.id.backRl);
        tabLayout = (XTabLayout) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.vp);
    }

    private void bindListeners() {
        backLayout.setOnClickListener(this);
    }

    /**
     * 只在页面被调用一次，直接设置好Fragment即可
     */
    private void setupViewPager(){
        // Fragments and titles are paired by index, so both lists must keep the same order. An
        // offscreen limit of 2 keeps both pages alive when switching tabs.
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        ArrayList<String> titleList = new ArrayList<>();
        fragmentList.add(new MasterWorksFragment());
        fragmentList.add(new PastDubHostFragment());
        titleList.add("高手作品");
        titleList.add("往期佳作");
        UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(getSupportFragmentManager(),fragmentList,titleList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(showType);
        tabLayout.setupWithViewPager( viewPager);
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * A null context is ignored; showType becomes the ViewPager's first item.
     */
    public static void start(Context context, int showType) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MasterShowTimeActivity.class);
        intent.putExtra("showType", showType);
        context.startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backRl:
                onBackPressed();
                break;
        }
    }
}
