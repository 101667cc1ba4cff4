/*
 * Shows a competition's winning dub works grouped into at most three tabs. start() launches it
 * with a competitionId extra; onCreate builds the list and a loading overlay, then posts a request
 * whose reply reaches messageHandler. The handler removes the overlay, and a parsed reply stores
 * the groups, labels the tabs and binds the first group's winners to the adapter. Later tab clicks
 * move the selection and rebind the adapter to that group's winners.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionAwardWorkRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompetitionAwardDubWorkActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    /**
     * Group maps from the reply, each read for groupName and winners; index i backs tab i+1 and
     * showWinners(i).
     */
    private List<Map<String,Object>> groups;
    private String competitionId;

    private TextView tabGroup1;
    private TextView tabGroup2;
    private TextView tabGroup3;
    private LinearLayout groupLayout;

    private CompetitionAwardWorkRcvAdapter workAdapter;
    private RecyclerView recyclerView;
    private FrameLayout parentLayout;

    private PageLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_award_dub_work);

        // Null when the activity is launched without the extra; it is then sent unchanged in the
        // request.
        competitionId = getIntent().getStringExtra("competitionId");

        initViews();
        requestWinners();
    }

    private void initViews(){
        tabGroup1 = findViewById(R.id.tv_group_1);
        tabGroup2 = findViewById(R.id.tv_group_2);
        tabGroup3 = findViewById(R.id.tv_group_3);
        groupLayout = findViewById(R.id.ll_group);
        recyclerView = findViewById(R.id.rcv);
        parentLayout = findViewById(R.id.fl_parent);
        // The overlay stays inside parentLayout until the first handler message, success or
        // failure, removes it.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        parentLayout.addView(loadingView);

        TextView title = findViewById(R.id.titleTt);
        title.setText("获奖作品");

        workAdapter = new CompetitionAwardWorkRcvAdapter(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Adds 8 dp of spacing between rows, converted to pixels for the current screen density.
        recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(this,8),true));
        recyclerView.setAdapter(workAdapter);
    }

    /**
     * Posts token, current time and competitionId; messageHandler treats what 1 as a reply body
     * and what 0 as a network error.
     */
    private void requestWinners(){
        try{
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put( "currentTime",GlobalUtil.getCurrentTime());
            params.put("competitionId",competitionId);
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.service.example/api/app/v1/dubCompetition/getWinners", messageHandler,1,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void handleResponse(String result) {
        ApiParams params = new ApiParams(result);
        if(ApiParams.SUCCESS_STATUS.equals(params.getStatus())){
            List<Map<String,Object>> list = params.getList();
            // A null list ends the screen; an empty list is kept, hides the tab bar and leaves the
            // adapter unbound.
            if(list == null){
                ToastUtil.showLongToast("没有获奖作品!");
                finish();
                return;
            }
            groups = list;

            // A single group needs no tabs, so the bar is hidden and only group 0 is shown below.
            if (groups.size() < 2) {
                groupLayout.setVisibility(View.GONE);
            } else {
                // Only the first three groups get tabs; with four groups, group 3 is stored but no
                // tab can reach it.
                for (int i = 0; i < groups.size(); i++) {
                    Map<String,Object> map = groups.get(i);
                    // A missing groupName gives the tab empty text.
                    String groupName = map.get("groupName") == null ? "" : map.get("groupName").toString();
                    if (i == 0) {
                        tabGroup1.setText(groupName);
                        tabGroup1.setOnClickListener(this);
                    } else if (i == 1) {
                        tabGroup2.setText(groupName);
                        tabGroup2.setVisibility(View.VISIBLE);
                        tabGroup2.setOnClickListener(this);
                    } else if (i == 2) {
                        tabGroup3.setText(groupName);
                        tabGroup3.setVisibility(View.VISIBLE);
                        tabGroup3.setOnClickListener(this);
                    }
                }
                groupLayout.setVisibility(View.VISIBLE);
                // Matches the showWinners(0) call below so the highlighted tab and the list agree.
                tabGroup1.setSelected(true);
            }

            if(!groups.isEmpty()) {
                showWinners(0);
            }
        }else if(ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())){
            new LoginPopupWindow(this).show(recyclerView);
        }else{
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void showWinners(int index){
        // Returns early on a click before any reply arrives, or on an index past the list, for
        // example index 2 with two groups.
        if(groups == null || index >= groups.size() || groups.isEmpty()){
            return;
        }
        // Unchecked cast: "winners" must hold a List or this throws ClassCastException. When it is
        // absent, the adapter is given an empty list.
        List<Map<String, Object>> workList = (List<Map<String, Object>>) groups.get(index).get("winners");
        if(workAdapter != null){
            workAdapter.setmData(workList != null ? workList : new ArrayList<Map<String, Object>>());
        }
    }

    /**
     * type is 1-based and matches the tab number; any other value clears all three tabs.
     */
    private void selectTab(int type){
        tabGroup1.setSelected(type == 1);
        tabGroup2.setSelected(type == 2);
        tabGroup3.setSelected(type == 3);
    }


    @Override
    public void onClick(View view) {
        // Tapping the tab that is already selected returns early, so the same list is not bound
        // again; otherwise tab n selects itself and shows group n-1, so tab 2 shows groups.get(1).
        switch (view.getId()){
            case R.id.tv_group_1:
                if(view.isSelected()){
                    return;
                }
                selectTab(1);
                showWinners(0);
                break;
            case R.id.tv_group_2:
                if(view.isSelected()){
                    return;
                }
                selectTab(2);
                showWinners(1);
                break;
            case R.id.tv_group_3:
                if(view.isSelected()){
                    return;
                }
                selectTab(3);
                showWinners(2);
                break;
        }
    }

    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that constructs the
     * activity.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch so the overlay goes away on both outcomes.
            hideLoading();
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    private void hideLoading(){
        if(loadingView != null){
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            parentLayout.removeView(loadingView);
            // Nulling the field makes every later call do nothing, so the overlay is removed only
            // once.
            loadingView = null;
        }
    }

    /**
     * A null context is ignored; otherwise the id is passed as the competitionId extra that
     * onCreate reads.
     */
    public static void start(Context context,String competitionId){
        if(context == null){
            return;
        }
        Intent intent = new Intent(context, CompetitionAwardDubWorkActivity.class);
        intent.putExtra("competitionId",competitionId);
        context.startActivity(intent);
    }
}
