/*
 * Shows one review album as a cover image plus a grid whose header holds the name, description and
 * action buttons, followed by the elements two per row. Requests go out through HttpUtil with this
 * handler and a message code (1 load, 2 claim, 3 submit), and handleMessage routes each reply to
 * its handler method; code 4 only starts the first load. refreshElementStates reads the
 * state_<elementId> values that ReviewResultActivity writes and decides what the main button does.
 * Submitting sends the reject_<setId> JSON, or a pass when that is empty, then clears both kinds
 * of stored keys.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseBlackStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnPreviewListener;
import com.melnelix.peiyinkuang.material.adapter.TaskAlbumDetailAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *任务专辑详情
 */
public class TaskAlbumDetailActivity extends BaseBlackStatusActivity implements View.OnClickListener{

    /**
     * specialId is the album's setId and is sent in every request. dynamicStatus is "0" once
     * submitted and "1" once claimed; any other value means not yet claimed.
     */
    private String specialId,dynamicStatus;
    private TextView startButton, passAllButton;
    private SelectableRoundedImageView coverImage;
    private TaskAlbumDetailAdapter adapter;
    private RecyclerView recyclerView;
    private List<Map<String, Object>> elements;
    /**
     * Id of the first element whose stored state is "0", or empty when none is pending. It is
     * passed to ElementReviewActivity as the starting element.
     */
    private String firstPendingElementId;
    /**
     * True when no element of a claimed album still has state "0". Rejected elements ("1") count
     * as reviewed as well.
     */
    private boolean allElementsPassed;
    /**
     * Sets what the start button does: 0 claims, 1 starts reviewing, 2 submits. It stays -1 until
     * updateButtons runs, and that method leaves it unchanged in the completed state, where the
     * button is disabled.
     */
    private int auditStateIndex = -1;
    private boolean hasIconTransition;
    private String setName,setDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature must be called before any content is set, so this check comes before
        // setContentView. The flag is set only when the caller passed an icon and the device runs
        // Lollipop or later.
        if (getIntent().hasExtra("icon") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hasIconTransition = true;
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
        readIntentExtras();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_album_detail);

        initViews();
        initRecyclerView();
        // The first load is posted with a 300 ms delay through the handler, and onDestroy drops it
        // if the screen closes before then.
        handler.sendEmptyMessageDelayed(4,300);//请求专辑详情
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        specialId=intent.getStringExtra("SPECIAL_ID");
        dynamicStatus=intent.getStringExtra("dynamicStatus");
    }

    private void initViews(){
        ((TextView) findViewById(R.id.tv_title)).setText("任务专辑详情");
        recyclerView = (RecyclerView) findViewById(R.id.rcv_album);
        coverImage = (SelectableRoundedImageView) findViewById(R.id.iv_special_photo);

        int displayWidth = DensityUtil.getDisplayWidth(this);
        int margin = DensityUtil.dip2px(this, 16);
        ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
        // The cover is as wide as the screen minus 16 dp and half that tall. For example, a 1080
        // px screen at 3x density gives a margin of 48, a width of 1032 and a height of 516.
        layoutParams.height = (displayWidth - margin) / 2;
        layoutParams.width=displayWidth-margin;
        coverImage.setLayoutParams(layoutParams);

        if(hasIconTransition){
            // With a transition the cover is loaded at once from the icon extra; without one,
            // onElementsLoaded loads it from coverPath.
            String iconUrl = getIntent().getStringExtra("icon");
            GlobalUtil.imageLoadNoDefault(coverImage,"https://media.appservice.example"+iconUrl);
        }

        findViewById(R.id.iv_return).setOnClickListener(this);
    }

    private void initRecyclerView() {
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TaskAlbumDetailAdapter(this);
        adapter.setSetId(specialId);
        // View type 0, the header, spans both columns and every element takes one column, so
        // elements appear two per row under the header.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 类型 0 为头部，占满整行
                return (adapter.getItemViewType(position) == 0) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setAdapter(adapter);

        //元素预览
        adapter.setListener(new OnPreviewListener(){
            @Override
            public void onPreView(String url,String name, int position) {
                // setName and setDescription come from onElementsLoaded; the adapter's position
                // argument is not used.
                VideoPreviewActivity.startWithSet(TaskAlbumDetailActivity.this,url,name,setName,setDescription);//播放预览
            }
        });
    }

    //领取审校任务
    private void requestAuditTask(String setId){
        try {
            ApiParams params = new ApiParams();
            String token = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
            params.put("token", token);
            params.put("setId", setId);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            String signParams = params.buildParams();
            String url = "https://api.appservice.example/api/app/v1/element/getAuditTask";
            // Message code 2 routes the reply to onClaimResult. If building the parameters throws,
            // the stack trace is printed and no request is sent.
            HttpUtil.sendPostEncode(signParams, url, handler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //提交审校结果
    private void submitAudit(String rejectDesc){
        try {
            ApiParams params = new ApiParams();
            String token = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
            params.put("token", token);
            params.put("setId", specialId);
            // TextUtils.isEmpty treats null and "" alike, so both onConfirmPassAll and an empty
            // stored reject list send auditIden "0" with no rejectDesc. Any other text is sent as
            // rejectDesc with auditIden "1".
            if (TextUtils.isEmpty(rejectDesc)){//通过
                params.put("auditIden","0");//0--通过,1--驳回
            } else {//不通过，传驳回原因
                params.put("auditIden","1");
                params.put("rejectDesc",rejectDesc);
            }
            params.put("currentTime", GlobalUtil.getCurrentTime());
            String signParams = params.buildParams();
            String url = "https://api.appservice.example/api/app/v1/element/auditResultSubmit";
            HttpUtil.sendPostEncode(signParams, url, handler, 3, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //专辑详情页面加载(元素等)
    private void loadElements() {
        try {
            ApiParams params = new ApiParams();
            params.put("setId", specialId);
            params.put("token", SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            String signParams = params.buildParams();
            String url = "https://api.appservice.example/api/app/v1/element/selectElements";
            // Unlike the claim and submit calls, this one uses the decoding variant, and code 1
            // routes the reply to onElementsLoaded.
            HttpUtil.sendPostEncodeAndResultDecode(signParams, url, handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //更新底部按钮状态
    private void updateButtons(){
        // The fully reviewed case must be checked before the plain claimed case, or it would show
        // the start button again. For example, status "1" with allElementsPassed true sets index
        // 2.
        if("1".equals(dynamicStatus) &&allElementsPassed){     //3-----已领取,且所有资源已通过(即全部通过),按钮提交审校任务
            startButton.setBackgroundResource(R.drawable.bg_radius50_mainblue);
            startButton.setText("提交审校任务");
            auditStateIndex = 2;
            passAllButton.setVisibility(View.GONE);
        } else if ("0".equals(dynamicStatus)) {   //4-----提交后，变为已完成状态
            startButton.setBackgroundResource(R.drawable.bg_radius50_gray_68_line);
            startButton.setTextColor(getResources().getColor(R.color.gray_686868));
            startButton.setEnabled(false);
            startButton.setText("任务已完成");
            passAllButton.setVisibility(View.GONE);
        } else if("1".equals(dynamicStatus)){//2-----已领取（开始入口，一键通过入口）
            startButton.setBackgroundResource(R.drawable.bg_radius50_white_line);
            startButton.setText("开始审校任务");
            auditStateIndex = 1;
            passAllButton.setVisibility(View.VISIBLE);
        }else{//1-----待领取
            startButton.setText("领取审校任务");
            auditStateIndex = 0;
            passAllButton.setVisibility(View.GONE);
        }
    }

    //处理请求数据结果(审校任务)
    private void onClaimResult(String result){
        ApiParams review = new ApiParams(result);
        String code = review.getCode();
        if (ApiParams.SUCCESS_STATUS.equals(code)) {
            ToastUtil.showToast("成功领取任务!");
            // Setting "1" before refreshElementStates makes that method read the stored states and
            // pick the button. The broadcast then carries the new status outward.
            dynamicStatus = "1";
            if(adapter!=null){
                adapter.setShowState(true);
            }
            refreshElementStates();
            broadcastRefresh();

        } else {
            ToastUtil.show("任务领取失败~");
        }
    }

    //审校任务结果
    private void onSubmitResult(String result){
        ApiParams review = new ApiParams(result);
        String code = review.getCode();
        if (ApiParams.SUCCESS_STATUS.equals(code)) {
            ToastUtil.showToast("提交成功!");
            // 1. 清空所有元素状态
            for (Map<String, Object> item : elements) {
                String elementId=item.get("elementId")==null? "": item.get("elementId").toString();
                SPUtils.removeParam(this,"state_"+elementId);
            }
            // 2. 清空驳回记录
            SPUtils.removeParam(this,"reject_"+specialId);

            dynamicStatus = "0";
            // The flag is reset along with status "0", so updateButtons takes the completed
            // branch. refreshElementStates skips reading states for any status other than "1".
            allElementsPassed=false;

            broadcastRefresh();

            if(adapter!=null){
                // setShowState(false) is followed by a full notify because element states are no
                // longer shown for a completed album.
                adapter.setShowState(false);
                adapter.notifyDataSetChanged();
            }
            updateButtons();
        } else {
            ToastUtil.show("提交失败~");
        }
    }

    //加载数据页面数据
    private void onElementsLoaded(String result){
        ApiParams review = new ApiParams(result);
        String code = review.getCode();
        if (ApiParams.SUCCESS_STATUS.equals(code)) {
            String setDesc = review.get("setDesc") == null ? "" : review.get("setDesc").toString();
            setName = review.get("setName") == null ? "" : review.get("setName").toString();
            String coverPath = review.get("coverPath") == null ? "" : review.get("coverPath").toString();
            String copyRight = review.get("copyRight") == null ? "" : review.get("copyRight").toString();

            View headerView = View.inflate(this, R.layout.layout_task_album_header, null);
            ((TextView) headerView.findViewById(R.id.tv_video_name)).setText(setName);

            setDescription=(TextUtils.isEmpty(copyRight) ? "" : copyRight + "\n") + "专辑简介：" + setDesc;
            ((TextView) headerView.findViewById(R.id.tv_dec)).setText(setDescription);
            // The buttons live in the header inflated here, so they exist only after a successful
            // load. updateButtons is reached only after that point: through refreshElementStates
            // once elements is set, or after a submit.
            startButton = (TextView) headerView.findViewById(R.id.tv_start);
            passAllButton = (TextView) headerView.findViewById(R.id.tv_pass_all);
            startButton.setOnClickListener(this);
            passAllButton.setOnClickListener(this);

            if(!hasIconTransition){
                GlobalUtil.imageLoad(coverImage,"https://media.appservice.example"+coverPath);
            }

            if(adapter!=null){
                adapter.setHeaderView(headerView);
            }
            // A missing list becomes an empty list rather than null, so refreshElementStates and
            // onSubmitResult can always iterate it.
            elements=review.getDataList() == null ? new ArrayList<Map<String, Object>>() : review.getDataList();

            refreshElementStates();

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(code)) {
            ToastUtil.show(this, R.string.user_permission_error);
            // On a permission error the login popup is shown, anchored on the grid.
            new LoginPopupWindow(TaskAlbumDetailActivity.this).show(recyclerView);
        } else {
            ToastUtil.show(this, review.getMessage());
        }
    }

    /* --------------------------页面刷新状态管理------------------------- */
    private void broadcastRefresh() {
        // Sent after a claim and after a submit, with action "refresh_item" carrying the setId and
        // the latest dynamicStatus.
        Intent intent = new Intent("refresh_item");
        intent.putExtra("setId", specialId
        );
        intent.putExtra("dynamicStatus",dynamicStatus);  // 传递最新状态
        sendBroadcast(intent);
    }

    /**
     * 1. 更新adapter状态标识
     * 2. 判断当前阶段是否全部通过（状态为2），并找到第一个待处理的索引
     * 3. 更新按钮状态，
     */
    private void refreshElementStates(){
        // Returns early until the first load has set elements, because onResume calls this before
        // any load has finished.
        if (adapter==null||elements==null) return;

        // Only a claimed album reads local states; for any other status the server data goes to
        // the adapter unchanged.
        if("1".equals(dynamicStatus)){
            firstPendingElementId="";
            allElementsPassed=true;

            for(Map<String,Object> item:elements){
                String elementId=item.get("elementId")==null? "": item.get("elementId").toString();

                // Missing keys default to "0", meaning pending. For example, stored states for e1
                // to e4 of "2", absent, "1", "0" give firstPendingElementId e2 and
                // allElementsPassed false. If e2 and e4 are also "2", allElementsPassed is true
                // and the button becomes submit.
                String localState=SPUtils.getParam(this,"state_"+elementId,"0").toString();
                //初始化数据状态和指针
                if("0".equals(localState)){
                    if(TextUtils.isEmpty(firstPendingElementId)){
                        firstPendingElementId=elementId;
                    }
                    allElementsPassed=false;
                }
                // Replaces each item's "state" with the local value so the adapter shows it.
                item.put("state",localState);
            }
            if(adapter!=null){
                adapter.setShowState(true);
            }
        }
        adapter.setData(elements);
        updateButtons();
    }

    public static Intent createIntent(Context context,String setId,String dynamicStatus){
        Intent intent = new Intent(context,TaskAlbumDetailActivity.class);
        intent.putExtra("SPECIAL_ID",setId);
        intent.putExtra("dynamicStatus",dynamicStatus);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so verdicts written by ReviewResultActivity appear
        // and the button turns to submit once nothing is pending.
        refreshElementStates();
    }

    @Override
    public void onClick(View view) {
        int id=view.getId();
        if(id==R.id.iv_return){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                super.onBackPressed();
            }
        }else if(id==R.id.tv_start){
            //识别当前按钮
            switch(auditStateIndex){
                case 0://领取审校任务
                    requestAuditTask(specialId);
                    break;
                case 1://审校

                    Bundle bundle = new Bundle();
                    // Index 1 is set only while some element is still pending, so this id is
                    // non-empty when review starts.
                    bundle.putString("elementId",firstPendingElementId);
                    bundle.putString("setId",specialId);
                    bundle.putInt("dubType",0);

                    startActivity(ElementReviewActivity.newIntent(this,bundle));

                    break;
                case 2:  //提交审校任务
                    // The stored reject list is sent as it is. An empty string means no element
                    // was rejected, and submitAudit then sends a pass.
                    String rejectJson = SPUtils.getParam(this, "reject_" + specialId, "").toString();
                    submitAudit(rejectJson);
                    break;
            }
        }else if(id==R.id.tv_pass_all){
            // One-tap pass goes through a confirmation dialog before onConfirmPassAll sends its
            // pass without reading any stored rejects.
            GeneralUtils.showToastDialog(TaskAlbumDetailActivity.this,
                    "操作提示",
                    "确认是否一键通过审核?",
                    "再考虑一下",
                    "确定",
                    (dialog, which) -> onConfirmPassAll(dialog, which));
        }
    }

    private void onConfirmPassAll(DialogInterface dialog, int which){
        dialog.dismiss();
        // Null arrives in submitAudit as an empty rejectDesc, so auditIden "0" is sent whatever
        // the local element states are.
        submitAudit(null);//传null--直接通过
    }

    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler!=null){
            // Removes every pending message, including the delayed first load and any replies not
            // yet handled, so none of them runs on a destroyed screen.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0://失败
                    ToastUtil.show(TaskAlbumDetailActivity.this, R.string.network_error);
                    break;
                case 1:
                    // Replies arrive in msg.obj. Code 0 only shows a network error toast.
                    onElementsLoaded(msg.obj.toString());
                    break;
                case 2:
                    onClaimResult(msg.obj.toString());
                    break;
                case 3:
                    onSubmitResult(msg.obj.toString());
                    break;
                case 4:
                    loadElements();
                    break;

                default:
                    break;
            }
        }
    };
}
