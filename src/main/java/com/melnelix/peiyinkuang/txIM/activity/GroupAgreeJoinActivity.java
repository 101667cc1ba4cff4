/*
 * Shows a group invitation or a join application taken from the launching intent and lets the user
 * accept or refuse it. onCreate reads the message bean, fills the header from it, wires the clicks
 * and then asks the server for the current decision. Every server reply returns through one
 * handler, keyed by message code. The decision picks one of three layouts: accepted (a notice plus
 * a button into the chat), refused (a notice only) or pending (accept and refuse buttons).
 * Accepting or refusing posts the chosen state and, on success, switches to the matching finished
 * layout.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMAddGroupMessageBean;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class GroupAgreeJoinActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    /**
     * Set by readIntent and read by initViews, both request builders and onClick. It is null if
     * the intent has no "data" extra.
     */
    private TIMAddGroupMessageBean messageBean;
    private TextView detailView;
    private SelectableRoundedImageView fromUserAvatar;
    private TextView contentView;
    private RelativeLayout groupInfoLayout;
    private LinearLayout userDetailLayout;
    private CircleImageView groupPicView;
    /**
     * The server's decision for this request: "0" accepted, "1" refused, and anything else,
     * including a missing value stored as "", still pending.
     */
    private String controlState;
    private TextView noticeView;
    private TextView unAgreeView;
    private TextView agreeView;
    private TextView sendView;
    private TextView groupNameView;
    private TextView groupDescView;
    private TextView groupCountView;
    private LinearLayout buttonLayout;
    /**
     * Code 0 shows the network-error toast. Codes 1 and 2 carry the accept and refuse replies, and
     * code 3 carries the decision lookup. Codes 1 to 3 need the response text in msg.obj.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    ToastUtil.show(GroupAgreeJoinActivity.this, R.string.network_error);
                    break;
                case 1:
                    handleAgreeResult(msg.obj.toString());
                    break;
                case 2:
                    handleRefuseResult(msg.obj.toString());
                    break;
                case 3:
                    handleJoinInfo(msg.obj.toString());
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_agree_join);
        // readIntent must come before initViews, which reads messageBean straight away.
        readIntent();
        initViews();
        bindListeners();
        // The notice and buttons keep their layout defaults until this reply arrives and
        // handleJoinInfo picks a state.
        requestJoinInfo();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.titleTt);
        userDetailLayout = (LinearLayout) findViewById(R.id.ll_user_detail);
        buttonLayout = (LinearLayout) findViewById(R.id.ll_btn);
        groupPicView = (CircleImageView) findViewById(R.id.iv_group_pic);
        groupNameView = (TextView) findViewById(R.id.tv_group_name);
        detailView = (TextView) findViewById(R.id.tv_detail);
        noticeView = (TextView) findViewById(R.id.tv_notice);
        unAgreeView = (TextView) findViewById(R.id.tv_un_agree);
        sendView = (TextView) findViewById(R.id.tv_send);
        agreeView = (TextView) findViewById(R.id.tv_agree);
        groupDescView = (TextView) findViewById(R.id.tv_group_desc);
        groupCountView = (TextView) findViewById(R.id.tv_number_count);
        fromUserAvatar = (SelectableRoundedImageView) findViewById(R.id.iv_from_user);
        contentView = (TextView) findViewById(R.id.tv_content);
        groupInfoLayout = (RelativeLayout) findViewById(R.id.rl_group_info);
        // The picture paths from the bean are relative, so the media host is prefixed here and
        // again for the group picture.
        GlobalUtil.imageLoadNoLoadingPic(fromUserAvatar,
                "https://media.example" + messageBean.getFromHeadPicture(), true);
        contentView.setText(messageBean.getContent());

        // joinState "1" is an invitation and shows the group card while hiding the detail line.
        // "2" is an application and shows the applicant's remark instead. Any other value only
        // hides the title.
        if ("1".equals(messageBean.getJoinState())) {
            title.setText("群组邀请通知");
            groupInfoLayout.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.GONE);
            GlobalUtil.imageLoad(groupPicView, "https://media.example" + messageBean.getGroupPicture());
            groupDescView.setText(messageBean.getGroupDesc());
            groupNameView.setText(messageBean.getGroupName());
        } else if ("2".equals(messageBean.getJoinState())) {
            title.setText("用户申请入群通知");
            groupInfoLayout.setVisibility(View.GONE);
            detailView.setVisibility(View.VISIBLE);
            detailView.setText("附加消息：" + messageBean.getRemark());
        } else {
            title.setVisibility(View.GONE);
        }
    }

    private void requestJoinInfo() {
        ApiParams apiParams = new ApiParams();
        try {
            apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("groupId", messageBean.getGroupId());
            apiParams.put("joinState", messageBean.getJoinState());
            apiParams.put("sendUserId", messageBean.getFromUserId());
            // Uses the call that also decodes the reply, unlike the posts in submitControlState.
            // The reply comes back as code 3.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(),
                    "https://api.example/api/app/v1/group/userRequestInfo",
                    handler, 3, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleJoinInfo(String response) {
        ApiParams apiResult = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiResult.getStatus())) {
            // A missing userApply map is replaced by an empty one, so the lookup below yields ""
            // and the pending layout.
            Map userApply = apiResult.get("userApply") == null ? new HashMap<String, String>() :
                (Map<String, String>) apiResult.get("userApply");
            controlState = userApply.get("control_state") == null ? "" : userApply.get("control_state").toString();
            // Example: control_state "0" hides the buttons and shows the agreed notice with the
            // send button. A null value becomes "", which shows the accept and refuse buttons.
            if ("0".equals(controlState)) {
                noticeView.setText("已同意");
                noticeView.setVisibility(View.VISIBLE);
                sendView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else if ("1".equals(controlState)) {
                noticeView.setText("已拒绝");
                noticeView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
                sendView.setVisibility(View.GONE);
            } else {
                noticeView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                sendView.setVisibility(View.GONE);
            }
        } else {
            // Any non-success status shows the server message and closes the screen.
            ToastUtil.show(this, apiResult.getMessage());
            finish();
        }
    }

    private void submitControlState(String state) {
        ApiParams apiParams = new ApiParams();
        try {
            apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("groupId", messageBean.getGroupId());
            // "0" accepts and "1" refuses. Both post to the same endpoint, and only the handler
            // code differs, so the reply reaches handleAgreeResult or handleRefuseResult.
            apiParams.put("controlState", state);
            apiParams.put("sendUserId", messageBean.getFromUserId());
            apiParams.put("joinState", messageBean.getJoinState());
            // A state other than "0" or "1" builds the parameters but sends nothing.
            if ("0".equals(state)) {
                HttpUtil.sendPostEncode(apiParams.buildParams(),
                        "https://api.example/api/app/v1/group/addGroupUser",
                        handler, 1, getRequestTag());
            } else if ("1".equals(state)){
                HttpUtil.sendPostEncode(apiParams.buildParams(),
                        "https://api.example/api/app/v1/group/addGroupUser",
                        handler, 2, getRequestTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleAgreeResult(String response) {
        ApiParams apiResult = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiResult.getStatus())) {
            // Produces the same layout as the accepted branch of handleJoinInfo.
            noticeView.setText("已同意");
            noticeView.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            sendView.setVisibility(View.VISIBLE);
        } else {
            // On failure the buttons stay visible, so the choice can be made again.
            ToastUtil.showToast(apiResult.getMessage());
        }
    }

    /**
     * Counterpart of handleAgreeResult for the refused layout, which offers no chat button.
     */
    private void handleRefuseResult(String response) {
        ApiParams apiResult = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiResult.getStatus())) {
            noticeView.setText("已拒绝");
            noticeView.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            sendView.setVisibility(View.GONE);
        } else {
            ToastUtil.showToast(apiResult.getMessage());
        }
    }

    private void bindListeners() {
        userDetailLayout.setOnClickListener(this);
        unAgreeView.setOnClickListener(this);
        agreeView.setOnClickListener(this);
        sendView.setOnClickListener(this);
    }

    private void readIntent() {
        messageBean = getIntent().getParcelableExtra("data");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_user_detail:
                // Opens the sender's profile page, passing the sender's id and
                // SettingUtil.getUserId().
                Intent intent = OtherPeopleHomePageActivity.createIntent(this,
                        messageBean.getFromUserId(), SettingUtil.getUserId());
                startActivity(intent);
                break;
            case R.id.tv_agree:
                //同意加群请求
                submitControlState("0");
                break;
            // Earlier conversation activities and this screen are closed before the group chat
            // opens. A null group name is passed as "" for the title.
            case R.id.tv_send:
                //前往群聊界面
                MyApplication.getInstance().finishConversationActivities();
                finish();
                GroupConversationActivity.startConversation(this, messageBean.getGroupId(),
                        messageBean.getGroupName() == null ? "" : messageBean.getGroupName());
                break;
            case R.id.tv_un_agree:
                //拒绝加群请求
                submitControlState("1");
                break;
        }
    }

    public static void start(Context context, TIMAddGroupMessageBean bean) {
        // Returns without starting anything on a null context or bean, because readIntent and
        // initViews depend on the bean.
        if (context == null || bean == null) {
            return;
        }
        Intent intent = new Intent(context, GroupAgreeJoinActivity.class);
        // The cast selects the Parcelable overload of putExtra, which matches getParcelableExtra
        // in readIntent.
        intent.putExtra("data", (Parcelable) bean);
        context.startActivity(intent);
    }
}
