/*
 * Loads and shows the details of one rating invitation, identified by a log id from the launching
 * intent. onCreate puts a loading view over the fl_parent container and sends a request. The
 * handler receives the reply, removes the loading view and puts one fragment into that same
 * container, chosen by the returned commentStatus. The shared field contentType records the page
 * shown: 1 turns on a work-details button, and 2 makes back presses ask for confirmation. A
 * permission error opens a login popup, and any other failure shows a toast and closes the
 * activity.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.fragment.DubCommentAfterFragment;
import com.melnelix.peiyinkuang.show.fragment.DubWorksCommentFragment;
import com.melnelix.peiyinkuang.show.fragment.InvitationToCommentNotifyFragment;
import com.melnelix.peiyinkuang.utils.FragmentUtils;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

public class InvitationToCommentNotifyActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private String logId;

    private FrameLayout contentLayout;
    private PageLoadingView loadingView;
    //1：作品详情按钮可用；2：点评页面，返回时需确认
    private int contentType=-1;
    private String dubId;
    /**
     * Dispatches on msg.what: -1 passes the loading view and msg.arg1 to NetRequestFailManager, 0
     * only shows a toast, and 1 treats msg.obj as the reply text; any other value is ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case -1:
                    new NetRequestFailManager(loadingView,msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    // The loading view is removed before the reply is handled, so the chosen
                    // fragment is the only content left in fl_parent.
                    hideLoading();
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_to_comment_notify);

        // This is the extra that start() puts; it is kept for the request and passed on to every
        // fragment.
        logId = getIntent().getStringExtra("logId");

        initViews();
        requestInvitationInfo();
    }

    private void initViews() {
        contentLayout = findViewById(R.id.fl_parent);
        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("邀请评分通知");
        loadingView = new PageLoadingView(this);
        // The reload listener resends the same request with the same logId, so a failed load can
        // be retried from the loading view.
        loadingView.startLoading();
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);
        loadingView.setOnReLoadClickListener(() -> requestInvitationInfo());
    }

    // 请求邀请点评详情
    private void requestInvitationInfo() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("logId", logId);
            // The handler, the code 1 and this activity's request tag go with the request; if
            // building the parameters throws, the exception is only printed and the loading view
            // keeps spinning.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.dubbing.example/api/app/v1/vshowRim/selectDubInviteCommentInfo", handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String data) {
        ApiParams apiParams = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            // Absent fields default to "", so a missing commentStatus matches no case and no
            // fragment is shown.
            String state = (String) apiParams.get("commentStatus", "");
            String accountId = (String) apiParams.get("createId", "");
            dubId = (String) apiParams.get("dubId", "");
            boolean isMyInvite = accountId.equals(SettingUtil.getUserId());//邀请由当前用户创建
            // Example: with status "2", if createId equals the current user's id, the notify
            // fragment is shown; if the invite came from someone else, the rating fragment is
            // shown and contentType becomes 2.
            switch (state) {
                case "0":
                    // Status "0" replaces the button area with a text label and sends its clicks
                    // to onClick, which opens the work for dubId only while contentType is 1.
                    RelativeLayout rl_btn=findViewById(R.id.rl_btn);
                    rl_btn.removeAllViews();
                    TextView tv=new TextView(this);
                    tv.setText("作品详情");
                    tv.setTextSize(16);
                    tv.setTextColor(super.getResources().getColor(R.color.black_000C1B));
                    rl_btn.addView(tv);
                    rl_btn.setOnClickListener(this);
                    contentType=1;
                    DubCommentAfterFragment commentAfterFragment = DubCommentAfterFragment.newInstance(logId,data);
                    FragmentUtils.replace(getSupportFragmentManager(), commentAfterFragment, R.id.fl_parent);
                    break;
                case "1":
                case "3":
                case "4":
                case "9":
                    InvitationToCommentNotifyFragment fragment = InvitationToCommentNotifyFragment.newInstance(logId, data);
                    FragmentUtils.replace(getSupportFragmentManager(), fragment, R.id.fl_parent);
                    break;
                case "2":
                    if (isMyInvite) {
                        InvitationToCommentNotifyFragment notifyFragment = InvitationToCommentNotifyFragment.newInstance(logId, data);
                        FragmentUtils.replace(getSupportFragmentManager(), notifyFragment, R.id.fl_parent);
                    } else {
                        //评分显示
                        showWorksCommentFragment(data);
                    }
                    break;
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            // The popup is anchored to the content layout and the activity stays open behind it.
            loginPopupWindow.show(contentLayout);
        } else {
            ToastUtil.showLongToast("邀请详情不存在或无权访问");
            finish();
        }
    }

    public void showWorksCommentFragment(String data){
        // This is set before the fragment is replaced, so every later back press asks for
        // confirmation first.
        contentType=2;
        DubWorksCommentFragment fragment = DubWorksCommentFragment.newInstance(logId,data);
        FragmentUtils.replace(getSupportFragmentManager(), fragment, R.id.fl_parent);
    }

    private void hideLoading() {
        // The null check means only the first call removes the view; later calls do nothing.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView = null;
        }
    }

    public static void start(Context context, String logId) {
        // A null context is ignored and nothing starts.
        if (context == null) return;
        Intent intent = new Intent(context, InvitationToCommentNotifyActivity.class);
        intent.putExtra("logId", logId);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_btn:
                // Taps that come too quickly after a previous one are dropped, so the detail page
                // opens only once.
                if(GlobalUtil.isFastClick())
                    return;
                if (contentType==1){
                    UserDubVideoDetailActivity.startDubDetail(this, dubId);
                }

                break;
        }
    }

    private void confirmExitComment() {
        // One listener only closes the dialog; the other also finishes the activity, which drops
        // the unsaved rating work.
        GeneralUtils.showToastDialog(this, "", "退出点评不会保存已操作的内容，确定要退出点评吗？", "退出点评", "继续点评", (dialog, which) -> dialog.dismiss(), (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
    }

    // 点评页面返回时先确认是否退出
    @Override
    public void onBackPressed() {
        // Only the rating page (contentType 2) asks first; every other state goes back at once.
        if (contentType==2) {
            confirmExitComment();
        } else {
            super.onBackPressed();
        }
    }
}
