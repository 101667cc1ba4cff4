/*
 * Hosts a group chat as two swipeable tabs, the conversation and the group's dubbing tasks, both
 * keyed by the group id from the launching intent. readIntent runs before the layout is set.
 * initViews fills the title and adds a more button that opens the group info screen. initPages
 * then builds the two fragments behind a tab strip. When this screen is finishing and the app has
 * no home activity, onDestroy starts one.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.fragment.GroupTaskFragment;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.txIM.fragment.GroupConversationFragment;
import com.melnelix.peiyinkuang.txIM.utils.MessageNotification;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.ArrayList;

/**
 * @Description 群聊会话界面
 */

public class GroupConversationActivity extends BaseWhiteStatusActivity implements View.OnClickListener{
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private TextView titleView;
    private String title;
    private String groupId;
    private String conversationId;
    private ArrayList<Fragment> fragments;
    /**
     * True only when the intent carries isFromNotification. Neither start method here sets it, so
     * it is false for those launches.
     */
    private boolean fromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        setContentView(R.layout.activity_group_conversation);
        initViews();
        initPages();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleTt);
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        tabLayout = (XTabLayout) findViewById(R.id.tab);
        fragments = new ArrayList<>();
        // An empty or missing title leaves the title text as the layout defines it.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        RelativeLayout rightButton = findViewById(R.id.rl_btn);
        // The more icon is added in code to the title bar's right container, and that container is
        // the click target checked in onClick.
        ImageView moreIcon = new ImageView(this);
        moreIcon.setImageResource(R.mipmap.icon_more_black);
        rightButton.addView(moreIcon);
        rightButton.setOnClickListener(this);
        //如果是从通知界面打开的要取消所有通知消息的通知
        if (fromNotification) {
            MessageNotification.getInstance().cancelAllNotify();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_btn) {
            startActivity(GroupInfoActivity.createIntent(this, groupId));
        }
    }

    private void initPages() {
        ArrayList<String> pageTitles = new ArrayList<>();
        pageTitles.add("聊天");
        pageTitles.add("配音任务");

        // Page order matters: index 0 is the chat and index 1 is the task list that showTaskPage
        // jumps to. conversationId is null when the screen was opened through startConversation.
        fragments.add(GroupConversationFragment.newInstance(groupId, title, conversationId));
        GroupTaskFragment taskFragment = new GroupTaskFragment();
        // The task fragment receives the group id and name as arguments under the groupId and
        // groupName keys.
        Bundle bundle = new Bundle();
        bundle.putString("groupId", groupId);
        bundle.putString("groupName", title);
        taskFragment.setArguments(bundle);
        fragments.add(taskFragment);
        UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(getSupportFragmentManager(),
                fragments, pageTitles);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void readIntent() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        groupId = intent.getStringExtra("groupId");
        conversationId = intent.getStringExtra("conversationID");
        fromNotification = getIntent().getBooleanExtra("isFromNotification", false);
        if (TextUtils.isEmpty(groupId)) {
            ToastUtil.show("群组会话加载失败!");
            finish();
        }
    }

    public void showTaskPage() {
        if (viewPager != null) {
            // Smooth-scrolls to the second tab. Does nothing if viewPager has not been set yet.
            viewPager.setCurrentItem(1, true);
        }
    }

    /**
     * Leaves conversationID unset; startConversationWithId is the variant that passes one.
     */
    public static void startConversation(Context context, String groupId, String title) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GroupConversationActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void startConversationWithId(Context context, String groupId, String title,
                                         String conversationId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GroupConversationActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("title", title);
        intent.putExtra("conversationID", conversationId);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Runs after super.onDestroy. isFinishing is false when the system destroys the activity
        // for a configuration change, so the home activity is started only when this screen is
        // actually closing.
        super.onDestroy();
        //若主页不存在停留到首页
        if (isFinishing() && MyApplication.getInstance().getIndexActivity() == null) {
            LogUtil.i("推送的消息，初始化应用首页");
            Intent intent = new Intent(MyApplication.getAppContext(), IndexActivity.class);
            intent.putExtra("fragmentName", "DUB_FRAGMENT");
            intent.putExtra("IS_LOGIN", false);
            // The start goes through the application context, which is not an activity, so
            // FLAG_ACTIVITY_NEW_TASK is required for startActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(intent);
        }
    }
}
