/*
 * Shows points history in two tabs, income and expense, each an IntegralDetailFragment made with
 * type 0 or 1 and linked to a tab bar through a ViewPager. A text button added to the title bar
 * opens a dialog with the points reset rule, read from stored preferences under "clearRule" and
 * empty when nothing is stored. start opens the screen and does nothing for a null context.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.blankj.utilcode.util.SPUtils;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.personalCenter.fragment.IntegralDetailFragment;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.ArrayList;

/**
 * Description: 积分明细
 */
public class IntegralDetailActivity extends BaseWhiteStatusActivity {
    private XTabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_detail);

        initViews();
        initViewPager();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);

        //设置清零规则
        RelativeLayout rightBtn = findViewById(R.id.rl_btn);
        TextView view = new TextView(this);
        view.setText("清零规则");
        view.setTextColor(getResources().getColor(R.color.mainBlue));
        view.setTextSize(16);
        rightBtn.addView(view);
        // The click is taken by the whole right container, not just the added text.
        rightBtn.setOnClickListener(v -> onRuleClick(v));
    }

    private void onRuleClick(View v) {
        // Passes this class's name as a string with the title, the stored rule text and the button
        // label; an unset "clearRule" gives an empty message.
        GeneralUtils.showNewSingleDialog(this
                ,"IntegralDetailActivity"
                ,"账户积分清零规则:"
                ,SPUtils.getInstance().getString("clearRule",""),
                "我知道了");
    }

    //显示积分收入和积分支出两页
    private void initViewPager() {
        ArrayList<Fragment> list = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("积分收入");
        titles.add("积分支出");


        // Tab order follows titles: index 0 is income and index 1 is expense, matching each
        // fragment's type.
        list.add(IntegralDetailFragment.newInstance(0));
        list.add(IntegralDetailFragment.newInstance(1));

        //初始化适配器
        UserDubViewPagerAdapter mFragmentAdapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), list, titles);
        //绑定适配器
        viewPager.setAdapter(mFragmentAdapter);
        // The limit equals the page count, so both fragments stay alive when switching tabs.
        viewPager.setOffscreenPageLimit(list.size());
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, IntegralDetailActivity.class);
        context.startActivity(intent);
    }

}
