/*
 * Shows the user's collections in three tabs on a ViewPager2 and opens on the tab index passed in
 * the "toPosition" extra. A header button drives editing of the first tab's CollectVideoFragment.
 * The editMode field tracks the button's state: 2 is disabled with "删除", 0 is enabled with "删除",
 * and 1 is enabled with "取消". A click in state 0 asks the fragment to start editing and moves to
 * state 1 only if the fragment returns true. A click in state 1 sends 1 to the fragment and goes
 * back to state 0. The button text is visible only while page 0 is selected.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.adapter.BaseFragmentPagerAdapter;
import com.melnelix.peiyinkuang.base.TabLayoutMediator;
import com.melnelix.peiyinkuang.show.fragment.CollectVideoFragment;
import com.melnelix.peiyinkuang.show.fragment.CommonVideoFragment;
import com.melnelix.peiyinkuang.speak.activity.SpeakCollectFragment;

import java.util.ArrayList;

public class MyCollectActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private XTabLayout tabLayout;
    private ViewPager2 viewPager;
    private ArrayList<Fragment> fragments;
    private int initPosition;
    private TextView deleteButton;
    private RelativeLayout buttonContainer;
    /**
     * Starts at 2 to match the disabled "删除" state set in initViews; onClick has no branch for 2,
     * so clicks do nothing until setEditState moves to 0 or 1.
     */
    private int editMode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the views exist and applied at the end of initFragments; a missing extra
        // gives 0, the first tab.
        initPosition = getIntent().getIntExtra("toPosition", 0);
        setContentView(R.layout.activity_my_collect_list);

        // Order matters: setupListeners attaches to views found in initViews, and initFragments
        // runs last so its setCurrentItem reaches the page callback that is already registered.
        initViews();
        setupListeners();
        initFragments();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);
        TextView title = findViewById(R.id.titleTt);
        title.setText("我的收藏");

        buttonContainer = findViewById(R.id.rl_btn);
        // The label is built in code inside the rl_btn container; the click listener and enabled
        // flag belong to the container, not to this TextView.
        deleteButton = new TextView(this);
        deleteButton.setText("删除");
        deleteButton.setTextSize(16);
        deleteButton.setTextColor(getResources().getColor(R.color.black_000832));
        buttonContainer.addView(deleteButton);
        buttonContainer.setEnabled(false);
    }

    /**
     * Any value other than 0, 1 or 2 is stored in editMode but leaves the label and enabled flag
     * as they were.
     */
    public void setEditState(int state) {
        editMode = state;
        switch (state) {
            case 2:
                deleteButton.setText("删除");
                buttonContainer.setEnabled(false);
                break;
            case 1:
                deleteButton.setText("取消");
                buttonContainer.setEnabled(true);
                break;
            case 0:
                deleteButton.setText("删除");
                buttonContainer.setEnabled(true);
                break;
        }
    }

    private void setupListeners() {
        buttonContainer.setOnClickListener(this);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the TextView is hidden, with INVISIBLE so it keeps its space; the
                // container's listener and enabled flag are not changed here.
                if (position == 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initFragments() {
        fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("配音收藏");
        titles.add("常用视频");
        titles.add("口语收藏");  // 添加第三个标题
        
        fragments.add(new CollectVideoFragment());
        fragments.add(CommonVideoFragment.newInstance());
        fragments.add(new SpeakCollectFragment());

        BaseFragmentPagerAdapter adapter = new BaseFragmentPagerAdapter(this, fragments);
        viewPager.setAdapter(adapter);
        // A limit equal to the page count (3) keeps every fragment alive, so fragments.get(0) in
        // onClick refers to a live page.
        viewPager.setOffscreenPageLimit(fragments.size());

        // The mediator asks bindTabTitle for each position, so the titles list must follow the
        // same order as fragments.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> bindTabTitle(titles, tab, position)).attach();

        viewPager.setCurrentItem(initPosition);
    }


    private static void bindTabTitle(ArrayList<String> list, XTabLayout.Tab tab, int i) {
            // list.get(i) throws if a position has no title, which is why titles and fragments
            // must stay the same length.
            tab.setText((CharSequence) list.get(i));
    }

    public static Intent createIntent(Context context, int position) {
        Intent intent = new Intent(context, MyCollectActivity.class);
        intent.putExtra("toPosition", position);
        return intent;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_btn) {
            switch (editMode) {
                case 0:
                    if (fragments != null) {
                        Fragment fragment = fragments.get(0);
                        if (fragment instanceof CollectVideoFragment) {
                            // Move to state 1 only when the fragment accepts the request; on false
                            // the button stays in state 0.
                            if (((CollectVideoFragment) fragment).setEditMode(0))
                                setEditState(1);
                        }
                    }
                    break;
                case 1:
                    // The label check makes this branch act only while 取消 is shown. The result of
                    // setEditMode is ignored here.
                    if ("取消".equals(deleteButton.getText().toString())) {
                        if (fragments != null) {
                            Fragment fragment = fragments.get(0);
                            if (fragment instanceof CollectVideoFragment) {
                                ((CollectVideoFragment) fragment).setEditMode(1);
                                setEditState(0);
                            }
                        }
                    }
                    break;
            }
        }
    }
}
