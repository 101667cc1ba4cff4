/*
 * Shows swipeable guide pages in a ViewPager, with one fragment for each entry of TITLES. Each
 * page reads its index and its last flag from its fragment arguments, and the index picks both its
 * title and its colour. Only the last page shows the start button. Tapping it calls back into the
 * activity's enterIndex, which opens IndexActivity and finishes the guide. The activity registers
 * itself with MyApplication when created and unregisters when destroyed.
 */
package com.melnelix.peiyinkuang.welcome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.elective.adapter.GuideViewPagerAdapter;

import java.util.ArrayList;

/**
 * First-run guide, shown once for each new version (WelcomeActivity decides): a few pages to swipe
 * through; the last one leads on to the home screen.
 */
public class GuideActivity extends AppCompatActivity {

    private static final String[] TITLES = {"趣味配音", "海量微课", "口语与FM"};
    /**
     * Indexed together with TITLES, so both arrays must stay the same length; a page index past
     * the end of COLORS throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] COLORS = {R.color.guide_page_1, R.color.guide_page_2, R.color.guide_page_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_guide);
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            // With three titles, pages 0 and 1 get last=false and page 2 gets last=true.
            fragments.add(GuidePageFragment.newInstance(i, i == TITLES.length - 1));
        }
        ViewPager viewPager = findViewById(R.id.vp);
        viewPager.setAdapter(new GuideViewPagerAdapter(getSupportFragmentManager(), fragments));
    }

    /**
     * 进入首页
     */
    void enterIndex() {
        startActivity(new Intent(this, IndexActivity.class));
        // Finishing the guide means Back from the home screen does not return to it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    /**
     * One guide page: a solid colour with its title; the last page carries the start button.
     */
    public static class GuidePageFragment extends Fragment {

        static GuidePageFragment newInstance(int index, boolean last) {
            GuidePageFragment fragment = new GuidePageFragment();
            Bundle args = new Bundle();
            args.putInt("index", index);
            // Stored as arguments rather than fields so the values survive when the fragment
            // manager recreates the fragment.
            args.putBoolean("last", last);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_guide_page, container, false);
            // Without arguments the page falls back to index 0 with no start button.
            int index = getArguments() == null ? 0 : getArguments().getInt("index");
            boolean last = getArguments() != null && getArguments().getBoolean("last");
            rootView.findViewById(R.id.v_guide).setBackgroundResource(COLORS[index]);
            ((TextView) rootView.findViewById(R.id.tv_guide_title)).setText(TITLES[index]);
            View startView = rootView.findViewById(R.id.tv_start);
            // Only the last page changes the start view; on other pages it keeps the visibility
            // the layout gives it.
            if (last) {
                startView.setVisibility(View.VISIBLE);
                startView.setOnClickListener(v -> {
                    // getActivity can be null once the fragment is detached; in that case, or
                    // under any other host, the tap does nothing.
                    if (getActivity() instanceof GuideActivity) {
                        ((GuideActivity) getActivity()).enterIndex();
                    }
                });
            }
            return rootView;
        }
    }
}
