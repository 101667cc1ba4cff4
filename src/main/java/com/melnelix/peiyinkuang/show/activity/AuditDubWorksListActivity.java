/*
 * Shows a screen of up to two tabbed pages for handling popular dubbing works: an audit list and a
 * pin-to-top list. Which pages appear depends on two per-user stored permission strings and on the
 * "type" extra that start puts in the intent. onCreate reads that extra before setupViewPager
 * runs, because the extra both forces the pin page in and picks the opening page.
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
import com.melnelix.peiyinkuang.show.fragment.AuditDubWorksListFragment;
import com.melnelix.peiyinkuang.show.fragment.HotDubToTopListFragment;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import java.util.ArrayList;

public class AuditDubWorksListActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private XTabLayout tabLayout;
    private ViewPager viewPager;

    private int initialTab = 0;//默认加载待审核，1加载待置顶

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit_dub_works_list);
        // Read before setupViewPager, which uses it to decide the tabs and the first page; an
        // intent without the extra behaves like 0.
        initialTab = getIntent().getIntExtra("type", 0);

        initViews();
        setListeners();
        setupViewPager();
    }

    private void initViews() {
        backLayout = findViewById(R.id.rl_back);
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);
    }

    private void setListeners() {
        backLayout.setOnClickListener(this);
    }

    private void setupViewPager() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // The audit page is added only when this user's stored "auditDubPermit" is exactly "0";
        // any other value leaves it out.
        if ("0".equals(SPUtils.getInstance(SettingUtil.getUserId()).getString("auditDubPermit")))
        {
            titles.add("审核热门作品");
            fragments.add(AuditDubWorksListFragment.newInstance());
        }
        // Type 1 adds the pin page even without the "topHotDubPermit" permission. For example,
        // type 1 with audit permitted and pin not permitted gives two tabs, and the pager opens on
        // index 1, the pin page.
        if (initialTab == 1 ||
                "0".equals(SPUtils.getInstance(SettingUtil.getUserId()).getString("topHotDubPermit")))
        {
            titles.add("置顶热门作品");
            fragments.add(HotDubToTopListFragment.newInstance());
        }

        // With a single page the tab indicator is made transparent, so the lone title does not
        // look like a selected choice.
        if (fragments.size() == 1){
            tabLayout.setSelectedTabIndicatorColor(GeneralUtils.getColors(R.color.transparent));
        }

        UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // A limit of 2 covers both possible pages, so neither fragment is torn down when the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(2);
        //将TabLayout和ViewPage关联起来
        tabLayout.setupWithViewPager(viewPager);
        // initialTab is also the page index. ViewPager clamps an index past the end to the last
        // page, so type 1 with only the top tab still lands on it.
        viewPager.setCurrentItem(initialTab);
    }

    /**
     * A null context does nothing. Type 0 opens on the audit page and type 1 opens on the pin
     * page.
     */
    public static void start(Context mContext, int type) {
        if (mContext == null){
            return;
        }
        Intent intent = new Intent(mContext, AuditDubWorksListActivity.class);
        intent.putExtra("type", type);
        mContext.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
