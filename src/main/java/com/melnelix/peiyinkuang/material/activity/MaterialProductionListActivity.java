/*
 * Shows two fragment tabs on a ViewPager2, with the tab titles supplied through a
 * TabLayoutMediator callback. onCreate looks up the views, wires the back area and then builds the
 * pager. start opens the screen and ignores a null context.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.TabLayoutMediator;
import com.melnelix.peiyinkuang.base.adapter.BaseFragmentPagerAdapter;
import com.melnelix.peiyinkuang.material.fragment.MadeMaterialsMethodFragment;
import com.melnelix.peiyinkuang.material.fragment.MyMaterialFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 自制素材、我的素材列表
 */
public class MaterialProductionListActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private XTabLayout tabLayout;
    private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_production_list);

        initViews();
        initListeners();
        initPager();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);
    }

    private void initListeners() {
        findViewById(R.id.backRl).setOnClickListener(this);
    }

    private void initPager() {
        // titles and fragments share indexes, so titles.get(position) in the mediator callback
        // names the fragment on that page; adding a page means adding to both lists in the same
        // order.
        List<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("自制素材");
        fragments.add(MadeMaterialsMethodFragment.newInstance());
        titles.add("我的素材");
        fragments.add(MyMaterialFragment.newInstance());

        BaseFragmentPagerAdapter pageAdapter = new BaseFragmentPagerAdapter(this, fragments);
        viewPager.setAdapter(pageAdapter);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> setTabTitle(titles, tab, position));
        // attach links the tab strip to the pager, and the callback runs once per tab with its
        // position; for example, position 1 reads titles.get(1), the second title.
        tabLayoutMediator.attach();
    }

    private static void setTabTitle(ArrayList<String> titles, XTabLayout.Tab tab, int position) {
        tab.setText(titles.get(position));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back area uses this listener, and tapping it closes the screen.
        if (id == R.id.backRl) {
            finish();
        }
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(new Intent(context, MaterialProductionListActivity.class));
    }
}
