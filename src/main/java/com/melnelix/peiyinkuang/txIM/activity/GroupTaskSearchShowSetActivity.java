/*
 * Lets the user pick videos from one album for a new group task. onCreate reads specialId, groupId
 * and groupName, requests the album's videos and shows them in a grid. The chosen videos live in
 * TaskSelectVideoUtil.videoList, which the adapters, the popup and the next screen also use; this
 * page reads only its size to refresh the counter, the Next label color and the selected strip.
 * Next opens GroupNewTaskActivity only when at least one video is chosen. A finish broadcast
 * closes the page through the handler; the receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupNewTaskSelectedVideoAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.SelectVideoAdapter;
import com.melnelix.peiyinkuang.txIM.listener.CheckedChangeListener;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupTaskSearchShowSetActivity extends BaseWhiteStatusActivity implements View.OnClickListener{

    /**
     * Album id, sent as setId in the load request.
     */
    private String specialId ;
    private String groupId ;
    private String groupName ;

    private ImageView returnView ;
    private TextView groupNameView ;
    private TextView titleView;
    private TextView todoView;
    private GridView videoGrid ;//专辑里的视频
    private TextView selectCountView;//已选择视频数量
    private RecyclerView selectedRecycler;//已选择的视频
    private LinearLayout bottomLayout;//底部已选视频栏
    private RelativeLayout headLayout ;//头布局，用来弹出窗口时候做为parent

    private SelectVideoAdapter videoSetAdapter;
    private GroupNewTaskSelectedVideoAdapter selectedVideoAdapter;

    private List<Map<String, Object>> setList;

    private LoadingMoreDialog2 loadingDialog;
    private BroadcastReceiver finishReceiver;//关闭当前页面


    /**
     * Code 1 carries the album reply, 0 a network error and 10 the close request posted by
     * FinishReceiver; codes 0 and 1 dismiss the loading dialog first.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0://网络错误
                    hideLoading();
                    ToastUtil.show(GroupTaskSearchShowSetActivity.this, R.string.network_error);
                    break;
                case 1://专辑数据加载结果
                    hideLoading();
                    String setResult = msg.obj.toString();
                    LogUtil.e("GroupTaskSearchShowSetActivity", setResult);

                    handleSetResult(setResult);
                    break;
                case 10://关闭此页面
                    finish();
                    break;

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_task_search_show_set);
        readIntentExtras();
        initViews();

        bindListeners();

        loadSetData(); //加载专辑视频

        registerFinishReceiver();//注册关闭当前页面的广播
    }

    private void initViews(){
        returnView = (ImageView)findViewById(R.id.iv_return);
        groupNameView = (TextView)findViewById(R.id.tv_group_name);
        titleView = (TextView)findViewById(R.id.tv_title);
        todoView = (TextView)findViewById(R.id.tv_todo);
        videoGrid = (GridView)findViewById(R.id.gv_set_video);
        selectCountView = (TextView)findViewById(R.id.tv_video_select_count);
        selectedRecycler = (RecyclerView) findViewById(R.id.rv_select_video);
        bottomLayout = (LinearLayout)findViewById(R.id.ll_bottom_selected);
        headLayout = (RelativeLayout)findViewById(R.id.rl_layout_head);

        titleView.setText("专辑视频");
        todoView.setText("下一步");

        // Shows the shared selection size against a limit of 6; for example, it reads "(2/6)" when
        // two videos were already chosen on an earlier screen.
        selectCountView.setText("("+ TaskSelectVideoUtil.videoList.size()+"/"+6+")");

        // With nothing selected the Next label is grayed; the selection listener turns it blue
        // once the list is non-empty.
        if(TaskSelectVideoUtil.videoList.size()==0){
            todoView.setTextColor(getResources().getColor(R.color.gray_cf));
        }

        LinearLayoutManager manager =  new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedRecycler.setLayoutManager(manager);
        // The horizontal strip shows the selected videos, and tapping any item opens the same
        // popup as the bottom bar.
        selectedVideoAdapter = new GroupNewTaskSelectedVideoAdapter(this);
        selectedRecycler.setAdapter(selectedVideoAdapter);
    }

    private void bindListeners(){
        returnView.setOnClickListener(this);
        todoView.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);

        selectedVideoAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                //弹出已选视频列表
                showSelectedVideoPopup();
            }
        });
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        specialId = intent.getStringExtra("specialId");
        groupId = intent.getStringExtra("groupId");
        groupName = intent.getStringExtra("groupName");

    }
    /**
     * 加载专辑数据
     */
    private void loadSetData(){
        showLoading();
        try{
            ApiParams params = new ApiParams();
            params.putValue("setId",specialId);
            params.putValue("token", SettingUtil.getUserToken());
            params.putValue("currentTime", GlobalUtil.getCurrentTime());
            // The reply comes back as message 1. If building the request throws, the dialog is
            // hidden here because no reply will arrive.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/vshow/selectSetById" , handler, 1, getRequestTag());
        } catch (Exception e1){
            e1.printStackTrace();
            hideLoading();
        }

    }

    /**
     * 处理加载专辑视频列表
     */
    private void handleSetResult(String data){
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // A null list is replaced by an empty one so the grid adapter always receives a list.
            setList = params.getList() == null? new ArrayList<Map<String, Object>>() : params.getList();
            // A new adapter is built on each successful reply.
            videoSetAdapter = new SelectVideoAdapter(this, setList);
            videoGrid.setAdapter(videoSetAdapter);
            //选择视频状态改变监听器
            videoSetAdapter.setSelectionListener(new CheckedChangeListener() {
                @Override
                public void onCheckedChanged(int position, boolean checked) {
                    // Runs after each check change reported by the adapter and re-reads the shared
                    // list, so the counter, the label color and the strip match the current
                    // selection.
                    selectCountView.setText("("+ TaskSelectVideoUtil.videoList.size()+"/"+6+")");
                    if(TaskSelectVideoUtil.videoList.size()>0){
                        todoView.setTextColor(getResources().getColor(R.color.mainBlue));
                    }else{
                        todoView.setTextColor(getResources().getColor(R.color.gray_cf));
                    }

                    if(selectedVideoAdapter!=null){
                        selectedVideoAdapter.notifyDataSetChanged();
                    }

                }
            });

        } else{
            ToastUtil.show(this, "加载专辑数据失败，您可以尝试重新打开此页面~");
        }
    }

    /**
     * 弹出已选视频列表
     */
    private void showSelectedVideoPopup(){
        // An empty selection shows a toast instead of an empty popup.
        if(TaskSelectVideoUtil.videoList.size()==0){
            ToastUtil.show(this,"您还没选择有视频呢~");
            return;
        }
        PopUpWindowUtil.setBackgroundAlpha(this, 0.5f);//背景半透明
        PopUpWindowUtil.showSelectedVideoPopup(headLayout,this,groupId,groupName,null,null,todoView);
    }

    /**
     * 启动本页面
     */
    public static Intent createIntent(Context context, String specialId ,String groupId, String groupName){
        // The extra keys here must match those read in readIntentExtras.
        Intent intent = new Intent(context, GroupTaskSearchShowSetActivity.class);
        intent.putExtra("specialId",specialId);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        return intent;
    }

    //关闭当前界面的广播
    private void registerFinishReceiver(){
        finishReceiver = new FinishReceiver();
        // This action string must equal the one FinishReceiver checks.
        IntentFilter finishFilter = new IntentFilter("com.melnelix.peiyinkuang.finish");
        registerReceiver(finishReceiver, finishFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
                finish();
                break;
            case R.id.ll_bottom_selected:
                //弹出已选视频列表
                showSelectedVideoPopup();

                break;
            case R.id.tv_todo:
                // Opens the task-creation screen without finishing this page, which stays open
                // until the back button or the finish broadcast.
                if (TaskSelectVideoUtil.videoList.size() > 0) {
                    startActivity(GroupNewTaskActivity.createIntent(this,groupId, groupName));

                } else{
                    ToastUtil.show(this, "请先选择视频~");
                }
                break;
        }
    }

    /**
     * 显示加载框
     */
    private void showLoading() {
        // The dialog is created once and reused; the isShowing check avoids showing it twice.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("正在玩命加载中...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 隐藏加载框
     */
    private void hideLoading() {
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before registerFinishReceiver has run.
        if(finishReceiver!=null){
            unregisterReceiver(finishReceiver);
        }

    }

    /**
     * Checks the action again and routes the close through handler message 10 instead of finishing
     * directly.
     */
    class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.melnelix.peiyinkuang.finish".equals(intent.getAction())) {
                handler.obtainMessage(10).sendToTarget();
            }
        }
    }

}
