/*
 * Hosts the dub competition hub: a tab bar over four pages (hot, created by me, joined by me,
 * rules) and a title-bar button for creating a competition. The create button first asks the
 * server for permission. The response arrives on the main thread through handler and decides
 * whether to open the creation screen, prompt for login or show the server's message. Callers can
 * open a given tab through startWithPosition, whose index is read in onCreate before the pager is
 * built.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.competition.fragment.CompetitionRuleDescFragment;
import com.melnelix.peiyinkuang.competition.fragment.DubHotCompetitionFragment;
import com.melnelix.peiyinkuang.competition.fragment.MyCreateDubCompetitionFragment;
import com.melnelix.peiyinkuang.competition.fragment.MyJoinsDubCompetitionFragment;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;

public class DubCompetitionMainActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private XTabLayout tabLayout;
    private ViewPager viewPager;

    private ArrayList<Fragment> fragments;

    /**
     * Receives results from HttpUtil. Message what 1 carries the response body, matching the code
     * passed in requestCreatePermit. What 0 shows a network error toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleResponse(msg.obj.toString());
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
            }
        }
    };

    private int initialPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Tab index to open, defaulting to 0 (hot) when the extra is absent.
        initialPosition = intent.getIntExtra("toPosition", 0);
        setContentView(R.layout.activity_dub_competition_main);
        initViews();
        setupViewPager();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);

        ((TextView) findViewById(R.id.titleTt)).setText("配音大赛");
        RelativeLayout submitButton = findViewById(R.id.rl_btn);
        TextView save = new TextView(this);
        save.setText("创建大赛");
        save.setTextSize(13);
        save.setTextColor(GeneralUtils.getColors(R.color.mainPink));
        // The button is 80x27dp, with centered text on a pink rounded outline.
        int width = DensityUtil.dip2px(this, 80f);
        int height = DensityUtil.dip2px(this, 27f);
        save.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        save.setWidth(width);
        save.setHeight(height);
        save.setGravity(Gravity.CENTER);
        save.setBackgroundResource(R.drawable.bg_radius50_mainpink_line);
        submitButton.addView(save);
        submitButton.setOnClickListener(this);
    }

    private void setupViewPager() {
        fragments = new ArrayList<>();

        // Titles and fragments are paired by index, so both lists must keep the same order. These
        // indexes are what startWithPosition targets.
        ArrayList<String> titles = new ArrayList<>();
        titles.add("热门大赛");
        titles.add("我创建的");
        titles.add("我参加的");
        titles.add("规则说明");
        fragments.add(DubHotCompetitionFragment.newInstance());
        fragments.add(MyCreateDubCompetitionFragment.newInstance());
        fragments.add(MyJoinsDubCompetitionFragment.newInstance());
        fragments.add(CompetitionRuleDescFragment.newInstance());

        UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(
                getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // Keeps all four pages in memory, so switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(fragments.size());
        tabLayout.setupWithViewPager(viewPager);
        // Applied after setupWithViewPager, so the tab bar follows the chosen page.
        viewPager.setCurrentItem(initialPosition);
    }

    private void requestCreatePermit() {
        // Any exception while building or sending the request is only printed, so the tap then has
        // no visible effect.
        try {
            ApiParams params = new ApiParams();
            // The request carries the user token and the current time.
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app-service.example/api/app/v1/dubCompetition/createPermit",
                    handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String response) {
        ApiParams result = new ApiParams(response);
        // Success opens the creation screen. A permission error shows the login popup anchored on
        // the pager. Any other status shows the server's message in a long toast.
        if (ApiParams.SUCCESS_STATUS.equals(result.getStatus())) {
            DubCompetitionCreateActivity.start(this);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(result.getStatus())) {
            new LoginPopupWindow(this).show(viewPager);
        } else {
            ToastUtil.showLongToast(result.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_btn:
                requestCreatePermit();
                break;
        }
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, DubCompetitionMainActivity.class);
        context.startActivity(intent);
    }

    /**
     * toPosition is a tab index from 0 to 3, in the order set up in setupViewPager.
     */
    public static void startWithPosition(Context context, int toPosition) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, DubCompetitionMainActivity.class);
        intent.putExtra("toPosition", toPosition);
        context.startActivity(intent);
    }
}
