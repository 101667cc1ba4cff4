/*
 * Lets a logged-in user pick someone from their fans and, optionally, from the users they follow.
 * The picked user either receives a share message through the IM helpers or is returned to the
 * caller as an activity result. startShare sets isShare and the share payload, which selects share
 * mode. startForResult sets isNeedTwo and leaves isShare false, which selects result mode. The
 * fragments report a tap through onUserSelected, and sendShare then branches on the mode that
 * readIntent loaded.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.show.fragment.UserFansOrFollowFragment;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.ArrayList;

/**
 * 粉丝选择.
 */

public class FansSelectActivity extends BaseWhiteStatusActivity implements UserFansOrFollowFragment.OnUserSelectedListener{

    private ViewPager viewPager;
    private XTabLayout tabLayout;

    /**
     * From "isShare" and true only through startShare. It is also passed to every fragment.
     */
    private boolean share;
    /**
     * From "isNeedTwo", which only startForResult sets. When it is false only the fans tab exists
     * and the tab strip is not made visible.
     */
    private boolean needTwo;
    private String title;

    /**
     * Set in onCreate to this activity and handed to the IM send helpers.
     */
    private Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserInfo userInfo = SettingUtil.getUserInfo(MyApplication.getAppContext());
        String userToken = userInfo.getUserToken();
        // An empty token means the user is not logged in. The activity shows a toast and finishes
        // before the layout is inflated, so no view setup runs.
        if(TextUtils.isEmpty(userToken)){
            ToastUtil.showLong(this,"此操作请先登录!");
            this.finish();
            return;
        }

        // Must run before initViews and setupViewPager, which read title, share and needTwo.
        readIntent();

        setContentView(R.layout.activity_select_fans);

        activityContext = this;

        initViews();

        setupViewPager();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);

        TextView tv = findViewById(R.id.titleTt);
        tv.setText(title);
    }

    private void setupViewPager() {
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        ArrayList<String> tabName = new ArrayList<>();

        tabName.add("我的粉丝");
        fragmentList.add(UserFansOrFollowFragment.newInstance(share, true));
        if(needTwo){
            tabName.add("我关注的");
            fragmentList.add(UserFansOrFollowFragment.newInstance(share, false));
        }

        UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragmentList, tabName);
        viewPager.setAdapter(adapter);
        // Equals the page count, 1 or 2, so every page stays loaded.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        if(needTwo){
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * userId is the picked user, who receives the share. userInfo is only passed back
     * in result mode.
     */
    private void sendShare(String userId, String userInfo) {
        if(share) {
            Intent intent = getIntent();

            boolean isShareMusic = intent.getBooleanExtra("isShareMusic", false);
            // Both share kinds require a non-empty "jsonData" and finish with a failure toast
            // without it. The music share also passes the "musicId" extra to its helper.
            if(isShareMusic) {
                String jsonStr = intent.getStringExtra("jsonData");
                if(TextUtils.isEmpty(jsonStr)) {
                    ToastUtil.show("分享失败!");
                    this.finish();
                    return;
                }
                String musicId = intent.getStringExtra("musicId");

                TIMSendMessageUtils.sendShareCallback(activityContext, jsonStr, false, userId, musicId);
            }else {
                String jsonStr = intent.getStringExtra("jsonData");
                if(TextUtils.isEmpty(jsonStr)) {
                    ToastUtil.show("分享失败!");
                    this.finish();
                    return;
                }

                TIMSendMessageUtils.sendMessage(activityContext, jsonStr, false, userId);
            }

        } else {
            // Result mode returns only the picked user's userInfo string under "userInfo" with
            // RESULT_OK, and then closes.
            Intent intent = new Intent();
            intent.putExtra("userInfo", userInfo);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        share = intent.getBooleanExtra("isShare", false);
        needTwo = intent.getBooleanExtra("isNeedTwo", false);
    }

    /**
     * Share entry point. isNeedTwo is not set, so the picker shows only the fans tab.
     */
    public static void startShare(Context context, String title,boolean isShare, String jsonData, boolean isShareMusic, String musicId) {
        Intent intent = new Intent(context, FansSelectActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("isShare", isShare);
        intent.putExtra("isShareMusic", isShareMusic);
        intent.putExtra("jsonData", jsonData);
        intent.putExtra("musicId", musicId);
        context.startActivity(intent);
    }

    /**
     * Result entry point. isShare is not set, so picks come back to the caller's onActivityResult
     * under requestCode.
     */
    public static void startForResult(Activity context, String title, int requestCode, boolean isNeedTwo) {
        Intent intent = new Intent(context, FansSelectActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("isNeedTwo", isNeedTwo);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onUserSelected(String userId, String userInfo) {
        sendShare(userId, userInfo);
    }
}
