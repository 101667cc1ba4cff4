/*
 * Shows one group's profile and runs the viewer's group actions against a server API. The group id
 * is read from the launching intent and a group-info request is posted; every request passes
 * messageHandler and its own what code (1 info, 2 quit, 3 dissolve, 4 join request, 6 nickname, 8
 * upgrade), and the handler routes each reply to the matching handle method. The info reply fills
 * the views and fields such as groupUserState, groupName and groupHeadPath, and picks the buttons
 * for the viewer's role; later click handlers read those fields, so they depend on the info having
 * loaded. For members, the IM SDK is then asked for the receive option that drives the mute
 * switch. A RefreshGroupInfoEvent reloads the whole screen.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.LogUtils;
import com.joooonho.SelectableRoundedImageView;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.base.event.CreateGroupEvent;
import com.melnelix.peiyinkuang.base.event.RefreshGroupInfoEvent;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.EventBusUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.dialog.SendMessageDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Group profile screen; onClick is the single listener for every clickable row and button,
 * dispatching on view id.
 */
@TypeMarker
public class GroupInfoActivity extends BaseWhiteStatusActivity implements View.OnClickListener{

    private TextView sendText, groupNameText, groupIdText, typeText, ownerNameText,
            noticeText, memberCountText, negativeText, groupNumberText, upgradeText ,groupUserNameText, bannedText;
    /**
     * groupUserState holds the viewer's role code as the server sends it: "0", "1", "2", or "-1"
     * when the field is absent; most branches below compare against these strings.
     */
    private String receiveState, groupId, groupUserState, typeName, ownerId, groupUserName, groupHeadPath, remark;//群聊ID
    private LinearLayout ownerLayout, memberLayout, groupUserNameLayout, messageQuietLayout, labelLayout, memberHeadLayout, groupManagerLayout, managerLayout;
    private RelativeLayout rightButtonLayout;
    private String groupName, groupDesc;
    /**
     * Raw label entries from the info reply, kept so the edit screen can be opened with the
     * current labels.
     */
    private List labelList;
    private SelectableRoundedImageView groupHeadImage, ownerHeadImage;
    /**
     * Holds the nickname typed in the edit dialog until the update reply arrives, because
     * handleUpdateNameResponse shows it only after success.
     */
    private String newGroupUserName;
    private SendMessageDialog.Builder nameDialogBuilder;
    private SendMessageDialog nameDialog;
    private SendMessageDialog.Builder remarkDialogBuilder;
    private SendMessageDialog remarkDialog;
    private LoadingMoreDialog2 loadingDialog;
    private Switch messageQuietSwitch;
    /**
     * True until the first info reply is handled; only that first load shows the spinner, so
     * event-driven refreshes reload without a dialog.
     */
    private boolean loadPending = true;
    private TextView setAdministerText;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: groupId must be read before requestGroupInfo uses it, and the views must
        // be bound before listeners are attached or data is written into them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        readGroupIdExtra();
        initViews();
        setClickListeners();
        requestGroupInfo();
    }

    /**
     * Binds every view field once; any method that touches these fields relies on this having run
     * first.
     */
    private void initViews() {

        TextView titleTt = (TextView) findViewById(R.id.titleTt);
        titleTt.setText("群组资料");

        rightButtonLayout = (RelativeLayout) findViewById(R.id.rl_btn);

        groupHeadImage = (SelectableRoundedImageView) findViewById(R.id.iv_group_head);

        groupNameText = (TextView) findViewById(R.id.tv_group_name);
        groupIdText = (TextView) findViewById(R.id.tv_group_id);
        typeText = (TextView) findViewById(R.id.tv_type);

        ownerNameText = (TextView) findViewById(R.id.tv_group_owner);
        ownerHeadImage = (SelectableRoundedImageView) findViewById(R.id.iv_group_owner_head);

        noticeText = (TextView) findViewById(R.id.tv_notice);

        memberCountText = (TextView) findViewById(R.id.tv_member_count);
        groupNumberText = (TextView) findViewById(R.id.tv_group_number);
        negativeText = (TextView) findViewById(R.id.tv_negative);
        groupUserNameText = (TextView) findViewById(R.id.tv_group_user_name);
        sendText = (TextView) findViewById(R.id.tv_send);
        bannedText = (TextView) findViewById(R.id.tv_banned);
        upgradeText = (TextView) findViewById(R.id.tv_upgrade);


        groupUserNameLayout = (LinearLayout) findViewById(R.id.ll_group_user_name);

        memberHeadLayout = (LinearLayout) findViewById(R.id.ll_member_head);
        memberLayout = (LinearLayout) findViewById(R.id.ll_member);
        ownerLayout = (LinearLayout) findViewById(R.id.ll_owner);
        labelLayout = (LinearLayout) findViewById(R.id.ll_label);
        groupManagerLayout = (LinearLayout) findViewById(R.id.ll_group_manager);

        managerLayout = (LinearLayout) findViewById(R.id.ll_manager);

        messageQuietLayout = (LinearLayout) findViewById(R.id.ll_message_quiet);
        messageQuietSwitch = (Switch) findViewById(R.id.sh_message_quiet);

        setAdministerText = (TextView) findViewById(R.id.tv_set_administer);
    }

    /**
     * rightButtonLayout is not wired here; its content and listener are set later, once the info
     * reply shows which role the viewer has.
     */
    private void setClickListeners() {
        negativeText.setOnClickListener(this);
        sendText.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        ownerLayout.setOnClickListener(this);
        memberHeadLayout.setOnClickListener(this);
        messageQuietLayout.setOnClickListener(this);
        groupUserNameLayout.setOnClickListener(this);
        managerLayout.setOnClickListener(this);
        bannedText.setOnClickListener(this);
        upgradeText.setOnClickListener(this);
    }

    /**
     * Posts the info request asking for up to 10 member entries; the reply comes back as what code
     * 1. If building or sending throws, the spinner opened here is closed again.
     */
    private void requestGroupInfo() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("groupId", groupId);
            apiParams.put("groupUserListCount", 10);
            apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            if(loadPending)showLoadingDialog();
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.group-app.example/api/app/v1/group/groupInfo", messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Reuses the loading dialog if it already exists and retitles it for the upgrade; if it was
     * never created, showLoadingDialog creates it with the default title instead. The reply comes
     * back as what code 8.
     */
    private void requestUpgrade() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("groupId", groupId);
            apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            if(loadingDialog!=null)loadingDialog.setTitle("请求升级中...");
            showLoadingDialog();
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.group-app.example/api/app/v1/group/groupUserCountLimitUpgrade", messageHandler, 8, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Created on the thread that builds the activity, so replies are handled on the UI thread and
     * may touch views directly. What code 0 is treated as a network failure.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.show(GroupInfoActivity.this, R.string.network_error);
                    dismissLoadingDialog();
                    break;
                case 1:
                    // Closes the spinner only on the first reply; later replies come from silent
                    // refreshes, which never opened it.
                    if(loadPending){
                        loadPending = false;
                        dismissLoadingDialog();
                    }
                    handleGroupInfoResponse(msg.obj.toString());
                    break;
                case 2:
                    handleQuitResponse(msg.obj.toString());
                    break;
                case 3:
                    handleDismissResponse(msg.obj.toString());
                    break;
                case 4:
                    handleRequestAddResponse(msg.obj.toString());
                    break;
                case 5:
                    handleReceiveOptResponse(msg.obj.toString());
                    break;
                case 6:
                    handleUpdateNameResponse(msg.obj.toString());
                    break;
                case 7:
                    validateGroupUsers(msg.obj.toString());
                    break;
                case 8:
                    dismissLoadingDialog();
                    handleUpgradeResponse(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Copies each server field into a field or local with a fallback for absent keys, rebuilds the
     * dynamic views, then sets the buttons for the viewer's role. Nested maps and lists default to
     * empty containers, so the loops below run zero times instead of failing.
     */
    private void handleGroupInfoResponse(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            Map map = apiParams.getData();
            groupUserState = map.get("groupUserState") == null ? "-1" : map.get("groupUserState").toString(); //群成员身份
            groupName = map.get("groupName") == null ? "" : map.get("groupName").toString();
            receiveState = map.get("receiveState") == null ? "" : map.get("receiveState").toString();
            groupUserName = map.get("groupUserName") == null ? "" : map.get("groupUserName").toString();
            String groupNumber = map.get("groupNum") == null ? "" : map.get("groupNum").toString();
            groupHeadPath = map.get("groupPath") == null ? "" : map.get("groupPath").toString();
            typeName = map.get("typeName") == null ? "" : map.get("typeName").toString();
            String memberCount = map.get("groupUserCount") == null ? "" : map.get("groupUserCount").toString();
            groupDesc = map.get("groupDesc") == null ? "" : map.get("groupDesc").toString();
            Map owner = map.get("groupOwner") == null ? new HashMap() : (Map) map.get("groupOwner");
            String ownerHead = owner.get("headPicture") == null ? "" : owner.get("headPicture").toString();
            ownerId = owner.get("userId") == null ? "" : owner.get("userId").toString() ;
            String ownerName = owner.get("userName") == null ? "" : owner.get("userName").toString() ;
            // The cast expects an Integer in the map; an absent key yields 0, so the count reads
            // for example "8/0".
            int groupCountLimit = map.get("userCountLimit") == null ? 0 : (int) map.get("userCountLimit");

            labelList = map.get("labelMap") == null ? new ArrayList() : (List) map.get("labelMap");
            // Cleared first so a refresh replaces the label chips instead of appending a second
            // copy.
            labelLayout.removeAllViews();
            for(int i = 0; i<labelList.size();i++){
                Map labelMap = (Map) labelList.get(i);
                String labelName = labelMap.get("labelName") == null ? "" : labelMap.get("labelName").toString() ;
                View labelView = View.inflate(this, R.layout.item_group_label, null);
                ((TextView)labelView.findViewById(R.id.tv)).setText(labelName);
                labelLayout.addView(labelView);
            }

            // Owner branch: dissolve button, member list, settings menu icon on the right, and the
            // owner-only rows. rightButtonLayout is emptied before the icon is added so repeated
            // refreshes never stack icons.
            if ("0".equals(groupUserState)) {
                //群主
                sendText.setVisibility(View.VISIBLE);
                negativeText.setText("解散该群");
                negativeText.setVisibility(View.VISIBLE);
                negativeText.setBackground(getResources().getDrawable(R.drawable.selector_btn_red));
                memberLayout.setVisibility(View.VISIBLE);
                rightButtonLayout.removeAllViews();
                ImageView rightImage = new ImageView(this);
                rightImage.setImageResource(R.mipmap.icon_more_black);
                rightButtonLayout.addView(rightImage);
                rightButtonLayout.setOnClickListener(this);
                groupUserNameText.setText(groupUserName);
                groupUserNameLayout.setVisibility(View.VISIBLE);
                setAdministerText.setVisibility(View.VISIBLE);
                bannedText.setVisibility(View.VISIBLE);
                upgradeText.setVisibility(View.VISIBLE);
                findViewById(R.id.iv_to_administer).setVisibility(View.VISIBLE);
            } else if ("1".equals(groupUserState) || "2".equals(groupUserState) ) {
                //管理员、群成员
                sendText.setVisibility(View.VISIBLE);
                negativeText.setText("退出该群");
                negativeText.setVisibility(View.VISIBLE);
                negativeText.setBackground(getResources().getDrawable(R.drawable.selector_btn_red));
                memberLayout.setVisibility(View.VISIBLE);
                setAdministerText.setVisibility(View.INVISIBLE);
                findViewById(R.id.iv_to_administer).setVisibility(View.INVISIBLE);


                addShareCardButton();
                groupUserNameText.setText(groupUserName);
                groupUserNameLayout.setVisibility(View.VISIBLE);
                if ("2".equals(groupUserState) ) {
                    bannedText.setVisibility(View.VISIBLE);
                }
            } else if ("-1".equals(groupUserState)) {
                //非群用户
                sendText.setVisibility(View.GONE);
                negativeText.setText("申请加入");
                negativeText.setVisibility(View.VISIBLE);
                negativeText.setBackground(getResources().getDrawable(R.drawable.selector_btn_blue));
                memberLayout.setVisibility(View.GONE);
                addShareCardButton();
                groupUserNameLayout.setVisibility(View.GONE);
                managerLayout.setVisibility(View.GONE);
                setAdministerText.setVisibility(View.INVISIBLE);
                findViewById(R.id.iv_to_administer).setVisibility(View.INVISIBLE);
            }else{
                managerLayout.setVisibility(View.GONE);
            }

            // Member avatars are built only for roles 0, 1 and 2, one view per entry the server
            // returned (the request asked for 10).
            if ("0".equals(groupUserState) || "1".equals(groupUserState) || "2".equals(groupUserState) ) {
                List groupUserList = map.get("userList") == null ? new ArrayList() : (List) map.get("userList");
                memberHeadLayout.removeAllViews();
                for (int i = 0; i < groupUserList.size(); i++) {
                    Map mapUser = (Map) groupUserList.get(i);
                    String userHead = mapUser.get("headPicture") == null ? "" : mapUser.get("headPicture").toString();
                    String userId = mapUser.get("userId") == null ? "" : mapUser.get("userId").toString();
                    View userView = View.inflate(this, R.layout.item_group_user_head, null);
                    GlobalUtil.imageLoadRoundPic((CircleImageView) userView.findViewById(R.id.iv_user_head),
                            "https://media.group-app.example" + userHead);

                    // userId is a fresh local on each pass, so each lambda opens the page of its
                    // own member.
                    userView.setOnClickListener((View v) -> openUserHomePage(userId, v));
                    memberHeadLayout.addView(userView);
                }
                managerLayout.setVisibility(View.VISIBLE);
            }

            // An absent managerList gives null, which showManagerAvatars skips, leaving any
            // avatars from a previous load in place.
            showManagerAvatars((List<String>) map.get("managerList"));

            groupNameText.setText(groupName);
            groupIdText.setText("群号：" + groupNumber);
            typeText.setText(typeName);
            // For groupUserCount 8 and userCountLimit 50 this shows "8/50" here and "(8)" on the
            // next line.
            memberCountText.setText(memberCount + "/" + groupCountLimit);
            groupNumberText.setText("(" + memberCount + ")");

            ownerNameText.setText(ownerName);
            GlobalUtil.imageLoad(ownerHeadImage, "https://media.group-app.example" + ownerHead);
            GlobalUtil.imageLoad(groupHeadImage, "https://media.group-app.example" + groupHeadPath);
            noticeText.setText(groupDesc);

            // Receive state "0" unchecks the mute switch and "1" checks it; other values leave it
            // unchanged. fetchImGroupInfo may then overwrite the switch from the IM SDK.
            if("0".equals(receiveState)){
                messageQuietSwitch.setChecked(false);
            }else if("1".equals(receiveState)){
                messageQuietSwitch.setChecked(true);
            }
            fetchImGroupInfo();
        } else {
            // A non-success status shows the server message and closes the screen, since nothing
            // useful can be shown.
            ToastUtil.show(this, apiParams.getMessage());
            finish();
        }
    }

    /**
     * Opens a member's home page only for a logged-in viewer; an empty or null user id shows the
     * login popup anchored to the tapped avatar.
     */
    private void openUserHomePage(String targetUserId, View view) {
        String userId = SettingUtil.getUserInfo(getApplicationContext()).getUserId();
        if (userId==null||"".equals(userId)) {
            new LoginPopupWindow(this).show(view);
        }else{
            startActivity(OtherPeopleHomePageActivity.createIntent(this, targetUserId, userId));
        }
    }

    /**
     * Replaces the right-side content with a "card" text button. setBounds is required because
     * setCompoundDrawables draws with the drawable's own bounds; without it the icon has zero
     * size.
     */
    private void addShareCardButton() {
        rightButtonLayout.removeAllViews();
        TextView textView = new TextView(this);
        textView.setText("群名片");
        textView.setTextColor(getResources().getColor(R.color.black_000832));
        textView.setTextSize(16);
        int width = DensityUtil.dip2px(this, 16);
        Drawable drawable = getResources().getDrawable(R.mipmap.icon_share_group);
        drawable.setBounds(0, 0, width, width);
        textView.setCompoundDrawables(null, null, drawable, null);
        textView.setCompoundDrawablePadding(3);
        rightButtonLayout.addView(textView);
        rightButtonLayout.setOnClickListener(this);
    }

    /**
     * Adds one 29dp round avatar per path. A single LayoutParams instance is shared by all
     * avatars, and setMargins is in pixels, not dp.
     */
    private void showManagerAvatars(List<String> avatars) {
        if (avatars != null) {
            groupManagerLayout.removeAllViews();
            int w = DensityUtil.dip2px(this, 29);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
            params.setMargins(1, 0, 5, 0);
            for (int i = 0, size = avatars.size(); i < size; i++) {
                CircleImageView pic = new CircleImageView(this);
                pic.setLayoutParams(params);
                GlobalUtil.imageLoad(pic, "https://media.group-app.example" + avatars.get(i));
                groupManagerLayout.addView(pic);
            }
        }
    }

    /**
     * Checks each returned entry for a non-empty group id, user id and group nickname, and returns
     * at the first entry missing any of them.
     */
    private void validateGroupUsers(String responseString) {

        ApiParams apiParams = new ApiParams(responseString);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List list = apiParams.getList();
            if (list != null && list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    Map map = (Map) list.get(i);
                    String groupid = map.get("group_id") == null ? "" : map.get("group_id").toString();
                    String userId = map.get("user_id") == null ? "" : map.get("user_id").toString();
                    String groupUserName = map.get("group_user_name") == null ? "" : map.get("group_user_name").toString();
                    if ("".equals(groupid) || "".equals(userId) || "".equals(groupUserName)) {
                        //群信息缺失
                        return;
                    }
                }
            }
        }
    }

    /**
     * On success, closes the group-related activities through the application object, then backs
     * out of this screen via super.onBackPressed. A permission-error status shows a login-expired
     * message.
     */
    private void handleUpgradeResponse(String result){
        LogUtil.e("升级结果:"+result);
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this,"升级成功!");
            MyApplication.getInstance().finishGroupActivities();
            super.onBackPressed();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, "登录已过期!");
        } else {
            ToastUtil.show(this, params.getMessage());
        }
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_negative) {
            onNegativeButtonClick();

        } else if (i == R.id.tv_send) {
            openGroupChat();

        } else if (i == R.id.rl_btn) {
            onRightButtonClick(v);

        } else if (i == R.id.ll_member) {
            // The second argument selects the list mode: "0" here for the member list and "1" for
            // the banned-list entry below.
            startActivity(GroupMemberListActivity.createIntent(this, groupId, "0"));

        } else if (i == R.id.ll_owner) {
            String userId = SettingUtil.getUserInfo(getApplicationContext()).getUserId();
            startActivity(OtherPeopleHomePageActivity.createIntent(this, ownerId, userId));

        } else if (i == R.id.ll_group_user_name) {
            showGroupNameEditDialog();

        } else if (i == R.id.ll_message_quiet) {
            // The switch state is captured before the asynchronous call. Option 0 is sent when the
            // switch is currently checked and 2 otherwise, and the switch is flipped only when the
            // SDK reports success. Example: checked sends 0, and on success the switch becomes
            // unchecked.
            final boolean checked = messageQuietSwitch.isChecked();
            V2TIMManager.getMessageManager().setGroupReceiveMessageOpt(groupId, checked ? 0 : 2, new V2TIMCallback() {
                @Override
                public void onError(int errCode, String errDesc) {
                    LogUtils.d("failure, code:" + errCode + ", desc:" + errDesc);
                }

                @Override
                public void onSuccess() {
                    setQuietSwitch(!checked);
                }
            });

        } else if (i == R.id.ll_manager) {
            // Only the owner opens the administrator screen; taps by other roles do nothing.
            if ("0".equals(groupUserState))
                startActivity(GroupSetAdministerActivity.newIntent(this, groupId));

        }else if (i == R.id.tv_banned) {
            startActivity(GroupMemberListActivity.createIntent(this, groupId, "1"));

        }else if (i == R.id.tv_upgrade) {
            showUpgradeDialog("确定升级扩展最大成员数？", "确定");

        }
    }

    /**
     * The dialog is prefilled with the nickname from the last info load. The builder and dialog
     * are kept in fields because the anonymous listener reads the text through the builder and
     * dismisses through the dialog.
     */
    private void showGroupNameEditDialog() {
        nameDialogBuilder = new SendMessageDialog.Builder(this, groupUserName)
                .setHint("")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newGroupUserName = nameDialogBuilder.getText();
                        updateGroupUserName(newGroupUserName);
                        nameDialog.dismiss();
                    }
                });
        nameDialog = nameDialogBuilder.Create();
        nameDialog.show();
    }

    /**
     * Sends the new group nickname; the reply arrives as what code 6. No spinner is shown, and an
     * exception while building the request is only printed.
     */
    private void updateGroupUserName(String newGroupUserName) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            apiParams.put("groupId", groupId);
            apiParams.put("groupUserName", newGroupUserName);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.group-app.example/api/app/v1/group/updateGroupUser", messageHandler, 6, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success only the label changes; the groupUserName field keeps the value from the last
     * info load.
     */
    private void handleUpdateNameResponse(String response) {
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            groupUserNameText.setText(newGroupUserName);
        }else {
            ToastUtil.show(this, apiParams.getMessage());
        }
    }

    /**
     * Updates receiveState from a top-level key of the reply; a permission failure and other
     * failures show different toasts.
     */
    private void handleReceiveOptResponse(String responseString) {
        ApiParams apiParams = new ApiParams(responseString);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            receiveState = apiParams.get("receiveState") == null ? "" : apiParams.get("receiveState").toString() ;
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus()) ) {
            ToastUtil.show(this, R.string.user_permission_error);
        } else {
            ToastUtil.show(GroupInfoActivity.this, R.string.data_load_error);
        }
    }

    /**
     * Non-members are skipped. Otherwise the IM SDK is asked for this one group's info, and its
     * reply decides the mute switch and shows the mute row. On error nothing changes, so the row
     * keeps whatever visibility it had.
     */
    private void fetchImGroupInfo() {
        if("-1".equals(groupUserState))return;
        ArrayList<String> groupList = CollectionUtils.newArrayList(new String[]{groupId});
        V2TIMManager.getGroupManager().getGroupsInfo(groupList, new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
            @Override
            public void onSuccess(List<V2TIMGroupInfoResult> v2TIMGroupInfoResults) {
                handleGroupsInfo(v2TIMGroupInfoResults);
            }

            @Override
            public void onError(int errCode, String errDesc) {

            }
        });
    }

    /**
     * Each result sets the switch: receive options 1 and 2 count as silent. With several results
     * the last one wins. The mute row is made visible even for an empty list.
     */
    private void handleGroupsInfo(List<V2TIMGroupInfoResult> groupResultInfo) {
        for (V2TIMGroupInfoResult infoResult : groupResultInfo) {
            int recvOpt = infoResult.getGroupInfo().getRecvOpt();
            setQuietSwitch(recvOpt == 1 || recvOpt == 2);
        }
        messageQuietLayout.setVisibility(View.VISIBLE);
    }

    private void setQuietSwitch(boolean isSilent) {
        messageQuietSwitch.setChecked(isSilent);
    }

    /**
     * Needs both groupId and groupName; groupName is set only by a successful info reply, so a tap
     * before that shows a load error and closes the screen.
     */
    private void openGroupChat() {
        if (groupId == null || "".equals(groupId) || groupName == null || "".equals(groupName)) {
            ToastUtil.show(GroupInfoActivity.this, R.string.data_load_error);
            finish();
        }else{
            GroupConversationActivity.startConversation(this, groupId, groupName);
        }
    }

    /**
     * Dispatches on role: the owner confirms a dissolve, roles 1 and 2 confirm quitting, and a
     * non-member needs a login token before the join-request dialog opens. Any other role does
     * nothing.
     */
    private void onNegativeButtonClick() {
        if ("0".equals(groupUserState)) {
            showConfirmDialog("是否解散群？", "解散", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dismissGroup();
                }
            });
        } else if ("1".equals(groupUserState) || "2".equals(groupUserState) ) {
            showConfirmDialog("是否退出群？", "退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    quitGroup();
                }
            });
        } else if ("-1".equals(groupUserState)) {
            String token = SettingUtil.getUserInfo(this).getUserToken();
            if(token==null||"".equals(token)){
                ToastUtil.show(GroupInfoActivity.this, R.string.no_login);
                new LoginPopupWindow(this).show(setAdministerText);
            }else{
                showInviteDialog();
            }
        }
    }

    /**
     * Requires a login token. The owner gets the two-item menu anchored to the tapped view;
     * everyone else goes straight to the share dialog.
     */
    private void onRightButtonClick(View v){
        String token = SettingUtil.getUserInfo(this).getUserToken();
        if(token==null||"".equals(token)){
            ToastUtil.show(GroupInfoActivity.this, R.string.no_login);
            new LoginPopupWindow(this).show(setAdministerText);
        }else{
            if ("0".equals(groupUserState)) {
                showMoreMenu(v);
            }else{
                showShareDialog();
            }
        }
    }

    /**
     * Hides five built-in share platforms and adds two custom entries, one per forwarding path.
     * Both build the group-card message from the current group fields, so they need the info to
     * have loaded.
     */
    private void showShareDialog() {
        OnekeyShare share = new OnekeyShare();
        share.addHiddenPlatform(Wechat.NAME);
        share.addHiddenPlatform(SinaWeibo.NAME);
        share.addHiddenPlatform(QQ.NAME);
        share.addHiddenPlatform(QZone.NAME);
        share.addHiddenPlatform(WechatMoments.NAME);

        // This entry forwards the card through the fan picker screen.
        share.setCustomerLogo(BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_private),"92好友", new View.OnClickListener() {

            public void onClick(View v) {
                String message = TIMSendMessageUtils.getShareGroupMessage(groupId, groupName, typeName, groupHeadPath);
                FansSelectActivity.startShare(GroupInfoActivity.this, "选择分享", true, message, false, "");
            }
        });
        // This entry forwards the card through the share-choose list screen.
        share.setCustomerLogo(BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_group),"92群组", new View.OnClickListener() {

            public void onClick(View v) {
                String message = TIMSendMessageUtils.getShareGroupMessage(groupId, groupName, typeName, groupHeadPath);
                startActivity(ShareChooseListActivity.createIntent(GroupInfoActivity.this, true, message));
            }
        });
        share.show(this);
    }

    /**
     * Two-item popup for the owner. The fourth constructor argument makes it focusable, so back
     * and outside taps can dismiss it. The window is dimmed to 0.7 while it is open and restored
     * to full opacity in the dismiss listener.
     */
    private void showMoreMenu(View v){
        View view = View.inflate(this, R.layout.popupwindow_more_2_item, null);
        final PopupWindow popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        LinearLayout ll1 = (LinearLayout) view.findViewById(R.id.ll1);
        LinearLayout ll2 = (LinearLayout) view.findViewById(R.id.ll2);

        ImageView iv1 = (ImageView) view.findViewById(R.id.iv1);
        ImageView iv2 = (ImageView) view.findViewById(R.id.iv2);

        iv1.setImageResource(R.mipmap.icon_share_group);
        iv2.setImageResource(R.mipmap.icon_modify_group_info);

        TextView tv1 = (TextView) view.findViewById(R.id.tv1);
        TextView tv2 = (TextView) view.findViewById(R.id.tv2);

        tv1.setText("分享群名片");
        tv2.setText("修改群组资料");

        ll1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                showShareDialog();
            }
        });

        ll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                // Passes the current name, head path, description, labels and type so the edit
                // screen starts from the loaded values.
                startActivity(GroupInfoEditActivity.newIntent(GroupInfoActivity.this, groupName, groupHeadPath, groupDesc, labelList, typeName, groupId));
            }
        });

        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        PopUpWindowUtil.setBackgroundAlpha(this, 0.7f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(GroupInfoActivity.this, 1f);
            }
        });

        // A background drawable is set because PopupWindow on older Android versions dismisses on
        // an outside touch only when it has one.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.img_transparent));
        popupWindow.showAsDropDown(v);
    }

    /**
     * The typed greeting is stored in remark before requestAddGroup runs, because that request
     * reads the field rather than taking an argument.
     */
    private void showInviteDialog() {
        remarkDialogBuilder = new SendMessageDialog.Builder(this)
                .setHint("跟群主打个招呼呗~")
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remark = remarkDialogBuilder.getText();
                        requestAddGroup();
                        remarkDialog.dismiss();
                    }
                });
        remarkDialog = remarkDialogBuilder.Create();
        remarkDialog.show();
    }

    /**
     * Posts the join request with the stored remark; the reply arrives as what code 4.
     */
    private void requestAddGroup() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("groupId", groupId);
            apiParams.put("remark", remark);
            apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.group-app.example/api/app/v1/group/requestAddGroup", messageHandler, 4, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful request tells the viewer to wait for the owner's approval and closes the
     * screen.
     */
    private void handleRequestAddResponse(String result){
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.show(GroupInfoActivity.this, "申请成功,等待群主审核");
            finish();
        } else {
            ToastUtil.show(this, apiParams.getMessage());
        }
    }

    /**
     * Posts the dissolve request; the reply arrives as what code 3. It is reached only from the
     * owner's confirm dialog.
     */
    private void dismissGroup() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("groupId", groupId);
            apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.group-app.example/api/app/v1/group/dismissGroup", messageHandler, 3, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, posts a CreateGroupEvent on the bus, closes the conversation activities through
     * the application object, then finishes this screen.
     */
    private void handleDismissResponse(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus()) ) {
            ToastUtils.showLong("解散成功");
            EventBusUtils.sendEvent(new CreateGroupEvent());
            MyApplication.getInstance().finishConversationActivities();
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus()) ) {
            ToastUtil.show(GroupInfoActivity.this, R.string.user_permission_error);
        } else {
            ToastUtil.show(GroupInfoActivity.this, apiParams.getMessage());
        }
    }

    /**
     * Posts the quit request; the reply arrives as what code 2.
     */
    private void quitGroup() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("groupId", groupId);
            apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.group-app.example/api/app/v1/group/quitGroup", messageHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, closes the conversation activities and this screen, the same way as after a
     * dissolve but without posting an event.
     */
    private void handleQuitResponse(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus()) ) {
            ToastUtil.show(GroupInfoActivity.this, "退出成功");
            MyApplication.getInstance().finishConversationActivities();
            finish();
        } else {
            ToastUtil.show(this, apiParams.getMessage());
        }
    }

    /**
     * If the extra is absent, groupId stays null and later requests carry that null value.
     */
    private void readGroupIdExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            ToastUtil.show(this, R.string.data_load_error);
            finish();
            return;
        }
        groupId = intent.getStringExtra("groupId");
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for a non-Activity context, because Android refuses to
     * start an activity from such a context without it.
     */
    public static Intent createIntent(Context context, String groupId) {
        Intent intent = new Intent(context, GroupInfoActivity.class);
        intent.putExtra("groupId", groupId);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Generic confirm dialog. The positive listener passed in must dismiss the dialog itself; both
     * callers do so before acting.
     */
    private void showConfirmDialog(String message, String text, DialogInterface.OnClickListener positiveListener) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton(text, positiveListener);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Same confirm layout as showConfirmDialog, but the positive button is fixed to dismiss the
     * dialog and then start the upgrade request.
     */
    private void showUpgradeDialog(String message, String text) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestUpgrade();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Lazily creates one loading dialog and reuses it. Its title is set only on creation, so a
     * title set by requestUpgrade stays for later shows. The isShowing check prevents a second
     * show call.
     */
    private void showLoadingDialog(){
        if(loadingDialog==null){
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("加载群信息...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never created, so it can be called from any error or
     * teardown path.
     */
    private void dismissLoadingDialog(){
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Runs on the main thread. After the first reply loadPending is false, so this reload shows no
     * spinner; before that reply it still would.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshGroupInfoEvent(RefreshGroupInfoEvent event) {
        requestGroupInfo();
    }

    /**
     * Closes the loading dialog so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoadingDialog();
    }
}
