/*
 * Lists every entry of one dub competition, with one pager page per group. readIntent runs first
 * because initViews and initPager read the extras it stores. btnType picks the bottom bar (manage,
 * judge, my works, or an ended notice), and dubStatus can then override that bar with a signed-up
 * or submitted notice. Each CompetitionGroupEntry becomes a CompetitionGroupWorkFragment page, and
 * tabs are attached only when there is more than one group. The sort popup forwards the chosen
 * order to the page in view, and a DubCompetitionEvent with action 0 closes the screen.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.adapter.BaseFragmentPagerAdapter;
import com.melnelix.peiyinkuang.base.TabLayoutMediator;
import com.melnelix.peiyinkuang.base.event.DubCompetitionEvent;
import com.melnelix.peiyinkuang.competition.fragment.CompetitionGroupWorkFragment;
import com.melnelix.peiyinkuang.competition.modle.CompetitionGroupEntry;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DubCompetitionAllWorkActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private LinearLayout llToDub;
    private TextView tvText;
    private TextView titleText;
    private FrameLayout flBottomView;
    private TextView tvJoinCompetition, tvJoinCount;
    private String judgeRule;
    private String joinUserCount;
    private int needJudgeCount;
    private int dubStatus;
    private int btnType;
    private String competitionId;
    private ViewPager2 viewPager;
    private ArrayList<Fragment> fragments;
    private XTabLayout tabLayout;
    private LinearLayout llJoinCompetitionParent, llJoinCompetition, llReadyJoin;
    private String status;
    private ArrayList<CompetitionGroupEntry> entries;
    /**
     * Page to open first, read from the "toIndex" extra; it defaults to 0.
     */
    private int startIndex = 0;
    private TextView sortButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_competition_all_work);
        readIntent();
        initViews();
        initPager();
        initListeners();

        EventBus.getDefault().register(this);
    }

    private void initViews() {
        llToDub = findViewById(R.id.ll_to_dub);
        tvText = findViewById(R.id.tv_text);
        llReadyJoin = findViewById(R.id.ll_ready_join);
        titleText = findViewById(R.id.titleTt);
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);
        tvJoinCompetition = findViewById(R.id.tv_join_competition);
        tvJoinCount = findViewById(R.id.tv_join_count);
        llJoinCompetition = findViewById(R.id.ll_join_competition);
        llJoinCompetitionParent = findViewById(R.id.ll_join_competition_parent);
        flBottomView = findViewById(R.id.fl_bottom_view);

        // The sort label is built in code and added into rl_btn, and taps are handled on that
        // container rather than on the TextView.
        RelativeLayout btn = findViewById(R.id.rl_btn);
        sortButton = new TextView(this);
        sortButton.setText("排序");
        sortButton.setTextColor(GeneralUtils.getColors(R.color.black_000832));
        sortButton.setTextSize(16);
        GeneralUtils.drawableRight(sortButton, R.mipmap.icon_change_type);
        sortButton.setCompoundDrawablePadding(DensityUtil.dip2px(this, 4.0f));
        btn.addView(sortButton);
        btn.setOnClickListener(this);

        // Only btnType 1, 2, 4 and 6 change the bottom area; any other value, including -1 when
        // the extra is missing, leaves the layout's own visibility.
        switch (btnType) {
            case 1:
                flBottomView.setVisibility(View.VISIBLE);
                llJoinCompetitionParent.setVisibility(View.VISIBLE);
                llReadyJoin.setVisibility(View.GONE);
                tvJoinCompetition.setText("赛事管理");
                tvJoinCount.setText("（" + joinUserCount + "人参赛）");
                llJoinCompetition.setOnClickListener(this);
                break;
            case 2:
                flBottomView.setVisibility(View.VISIBLE);
                llJoinCompetitionParent.setVisibility(View.VISIBLE);
                llReadyJoin.setVisibility(View.GONE);
                tvJoinCompetition.setText("点评参赛作品");
                tvJoinCount.setText("（" + needJudgeCount + "未评分）");
                llJoinCompetition.setOnClickListener(this);
                break;
            case 4:
                flBottomView.setVisibility(View.VISIBLE);
                llJoinCompetitionParent.setVisibility(View.VISIBLE);
                llReadyJoin.setVisibility(View.GONE);
                tvJoinCompetition.setText("我的参赛作品");
                tvJoinCount.setVisibility(View.GONE);
                llJoinCompetition.setOnClickListener(this);
                break;
            // Type 6 shows the ended notice and hides the dub button, and sets no click listener.
            case 6:
                flBottomView.setVisibility(View.VISIBLE);
                llJoinCompetitionParent.setVisibility(View.GONE);
                llReadyJoin.setVisibility(View.VISIBLE);
                tvText.setText("大赛已结束，等待评委评分");
                llToDub.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void initPager() {
        //参赛状态  1:已报名待提交作品、2:已提交作品等待比赛结果
        if (dubStatus == 1) {
            llReadyJoin.setVisibility(View.VISIBLE);
            llToDub.setVisibility(View.VISIBLE);
            tvText.setText("您已报名，请提交配音作品");
            llToDub.setOnClickListener(this);
            flBottomView.setVisibility(View.VISIBLE);
            llJoinCompetitionParent.setVisibility(View.GONE);
        } else if (dubStatus == 2) {
            llReadyJoin.setVisibility(View.VISIBLE);
            llToDub.setVisibility(View.GONE);
            tvText.setText("您已提交参赛作品，请等待比赛结果!");
            flBottomView.setVisibility(View.VISIBLE);
            llJoinCompetitionParent.setVisibility(View.GONE);
        }
        fragments = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();
        // Titles and fragments are added in the same order, so tab i labels page i.
        for (CompetitionGroupEntry groupEntry : entries) {
            titles.add(groupEntry.getGroupName());
            fragments.add(CompetitionGroupWorkFragment.newInstance(competitionId, groupEntry.getGroupId(), judgeRule, status));
        }
        BaseFragmentPagerAdapter pagerAdapter = new BaseFragmentPagerAdapter(this, fragments);
        viewPager.setAdapter(pagerAdapter);

        // With a single group no mediator is attached, and the tab strip keeps the layout's
        // visibility.
        if (entries.size() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles.get(position))).attach();
        }
        // Passing false jumps straight to the start page without a scroll animation.
        viewPager.setCurrentItem(startIndex, false);
        titleText.setText("全部参赛作品");
    }

    private void initListeners() {
        // Only the back button is wired here; ll_to_dub and ll_join_competition get their
        // listeners during initViews and initPager, and only in the states that show them.
        findViewById(R.id.backRl).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backRl:
                finish();
                break;
            case R.id.ll_to_dub:
                SelectVideoToDubActivity.launch(this, competitionId);
                break;
            case R.id.ll_join_competition://赛事管理、点评参赛作品或我的参赛作品
                if (btnType == 1) {
                    // The invite flag is "0" only when status is "3" and judgeRule is "1"; for
                    // example status "3" with judgeRule "0" gives "1".
                    String juryInviteIden = "3".equals(status) && "1".equals(judgeRule) ? "0" : "1";
                    DubCompetitionNumberManagerActivity.start(this, competitionId, juryInviteIden, status, judgeRule, entries);
                } else if (btnType == 2) {
                    CompetitionJudgesCommentDubActivity.start(this, competitionId);
                } else if (btnType == 4) {
                    CompetitionUserWorkListActivity.start(this, competitionId, "我", SettingUtil.getUserId(), status);
                }
                break;
            case R.id.ll_to_search:
                CompetitionUserSearchActivity.start(this, competitionId, status);
                break;
            case R.id.rl_btn:
                // The second option's label follows judgeRule: "0" means ordering by likes, and
                // any other value means ordering by score.
                String sort = "0".equals(judgeRule) ? "按点赞数（从高到低）" : "按评分（从高到低）";
                // Each callback receives the chosen label text, which the sort methods ignore.
                GeneralUtils.showTwoSelectPopup(this, view, "按最新发布时间", sort, this::sortByNewest, this::sortByScore);
                break;
            default:
                break;
        }
    }

    private void sortByNewest(String str) {
        // Only the page in view is re-sorted; other group pages keep their current order.
        int index= viewPager.getCurrentItem();
        Fragment fragment=fragments.get(index);
        if(fragment instanceof CompetitionGroupWorkFragment){
            ((CompetitionGroupWorkFragment) fragment).setSort(1,"new");
        }
    }

    private void sortByScore(String str) {
        int index= viewPager.getCurrentItem();
        Fragment fragment=fragments.get(index);
        if(fragment instanceof CompetitionGroupWorkFragment){
            ((CompetitionGroupWorkFragment) fragment).setSort(2,"score");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDubCompetitionEvent(DubCompetitionEvent event) {
        // Events with any other action are ignored.
        if (event.getAction() == 0) {
            finish();
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        // Missing int extras fall back to -1, which matches no status or button branch, so those
        // sections keep their layout defaults.
        dubStatus = intent.getIntExtra("dubStatus", -1);
        btnType = intent.getIntExtra("btnType", -1);
        startIndex = intent.getIntExtra("toIndex", 0);
        needJudgeCount = intent.getIntExtra("needJudgeCount", 0);
        competitionId = intent.getStringExtra("competitionId");
        joinUserCount = intent.getStringExtra("joinUserCount");
        judgeRule = intent.getStringExtra("judgeRule");
        status = intent.getStringExtra("status");
        entries = intent.getParcelableArrayListExtra("list");
    }

    /**
     * Every value is packed under the key that readIntent reads back, so the two methods must
     * change together.
     */
    public static void start(Context context, String competitionId, String judgeRule, int dubStatus, int btnType, String joinUserCount, int needJudgeCount, String status, ArrayList<CompetitionGroupEntry> list, int toIndex) {
        if (context == null) return;
        Intent starter = new Intent(context, DubCompetitionAllWorkActivity.class);
        starter.putExtra("competitionId", competitionId);
        starter.putExtra("judgeRule", judgeRule);
        starter.putExtra("dubStatus", dubStatus);
        starter.putExtra("btnType", btnType);
        starter.putExtra("joinUserCount", joinUserCount);
        starter.putExtra("needJudgeCount", needJudgeCount);
        starter.putExtra("status", status);
        starter.putExtra("toIndex", toIndex);
        starter.putParcelableArrayListExtra("list", list);
        context.startActivity(starter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
