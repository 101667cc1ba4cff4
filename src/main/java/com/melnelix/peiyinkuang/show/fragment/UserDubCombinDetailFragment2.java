/*
 * Shows the detail page of one joint dubbing sponsorship, identified by the sponsorId argument:
 * the sponsor's cover, video and profile, followed by one row per participant with its role, user
 * and dubbing state. Every server call sends its reply to netHandler under its own message code,
 * and the handler routes each code to the matching update, so loading, reassigning roles, locking,
 * unlocking, generating, deleting, fetching subtitles and refusing all pass through that one
 * switch. onJoinInfoLoaded rebuilds the rows and stores ids (userId, videoId, ruleId, joinId) in
 * fields that later click handlers and requests read, so those actions depend on a successful load
 * first. A successful lock sets needUnlock before the recorder opens, and onResume uses it to send
 * the unlock when the user comes back.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;
import com.xiao.nicevideoplayer.DiySubTitle;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.NoResourcesActivity;
import com.melnelix.peiyinkuang.base.event.RemoveCombineEvent;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.show.model.FansOrFollowEntity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the shared click listener for its own buttons; onClick tells them apart by view id,
 * and onJoinInfoLoaded and updateCombineButton attach it only to the buttons that the loaded state
 * allows.
 */
public class UserDubCombinDetailFragment2 extends BaseFragment implements View.OnClickListener {
    private SelectableRoundedImageView coverView;
    private TextView nameView;
    private TextView descView;
    private LinearLayout detailLayout;
    private FrameLayout coverLayout;
    private TextView combineView;
    private TextView refuseView;

    private SelectableRoundedImageView headPicView;
    private ImageView levelIconView;
    private TextView userNameView;
    private TextView signatureView;

    private TextView dubMyselfView, deleteView, toDubView;
    private View headLayout;

    private PageLoadingView loadingView;

    private View rootView;

    /**
     * Participant rows parsed from the load reply, with the sponsor's own entry inserted at index
     * 0 by onJoinInfoLoaded, so list indices match the child order of detailLayout. It stays null
     * until the first successful load, and the reassignment code reads and updates entries in
     * place.
     */
    private List<Map> joinList;
    /**
     * Server path of the sponsor's video, prefixed with the file host when previewing. It becomes
     * empty when the reply has none, and then a tap on the cover shows a toast instead of playing.
     */
    private String videoFilePath;
    /**
     * "0" previews without subtitles. Any other value fetches subtitles first, but only when
     * infoId is non-empty.
     */
    private String subTitleType;
    private String infoId;
    /**
     * Id of the sponsor, who is always row 0. It is compared with the current user's id to choose
     * which row layout and buttons apply.
     */
    private String userId;
    private String videoName;
    /**
     * Key of the whole sponsorship. It is read from the arguments in onCreateView and sent with
     * the load, generate, invite and delete requests, and it is posted in the removal event after
     * a delete.
     */
    private String sponsorId;
    /**
     * First set from the reply as the sponsor's video. The current user's own unfinished or locked
     * row then replaces it with that participant's videoId, and the value is passed to
     * DubActivity.
     */
    private String videoId;
    /**
     * ruleId and joinId are filled only from the current user's own unfinished or locked row.
     * Otherwise they keep their earlier value, null at first, and they are what the lock, unlock,
     * refuse and record actions send.
     */
    private String ruleId;
    private String joinId;

    /**
     * Index of the row whose role is being reassigned, the same in joinList and in detailLayout's
     * children. It is set before the fan picker opens and read again when the picker result and
     * the server reply arrive.
     */
    private int selectedIndex;
    /**
     * User chosen in the fan picker. The code-2 reply copies it into the row on success and sets
     * it back to null on failure.
     */
    private FansOrFollowEntity selectedUser;
    /**
     * True from a successful lock until the next unlock reply. It tells onResume to unlock, and it
     * tells the unlock reply that the unlock was automatic rather than a tap on a row's unlock
     * button.
     */
    private boolean needUnlock;//是否需要解锁
    /**
     * Receives every network reply on the main thread. msg.what is the code given to HttpUtil or
     * ApiRequests (1 load, 2 invite, 3 generate, 4 lock, 5 unlock, 6 delete, 7 subtitles, 8
     * refuse), and msg.obj carries the raw JSON reply. Codes -1 and 0 are the failure paths
     * handled first.
     */
    private Handler netHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    if (msg.obj != null) {
                        ToastUtil.show(getActivity(), R.string.network_error);
                    }
                    // Re-enabled on every code-0 reply, so a generate request that disabled the
                    // button can be tried again.
                    combineView.setEnabled(true);
                    break;
                case 1://获取参与配音信息
                    onJoinInfoLoaded(msg.obj.toString());
                    break;
                case 2://更换指定配音用户
                    String resultJson = msg.obj.toString();
                    ApiParams apiParams2 = new ApiParams(resultJson);
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams2.getStatus())) {
                        // A missing joinId becomes an empty string. The row map is updated in
                        // place, so a later reassignment of the same row sends the new joinId.
                        String newJoinId = apiParams2.get("joinId") == null ? "" : apiParams2.get("joinId").toString();
                        Map joinMap = joinList.get(selectedIndex);
                        joinMap.put("userId", selectedUser.getUserId());
                        joinMap.put("userName", selectedUser.getUserName());
                        joinMap.put("joinId", newJoinId);
                        // Children exist only after a successful load. selectedIndex maps straight
                        // to a child because the rows were added in joinList order, sponsor first.
                        if (detailLayout.getChildCount() != 0) {
                            View child = detailLayout.getChildAt(selectedIndex);
                            CircleImageView headImg = child.findViewById(R.id.iv_user_head);
                            TextView nameView = child.findViewById(R.id.tv_user_name);
                            nameView.setText(selectedUser.getUserName());
                            TextView stateTv = child.findViewById(R.id.tv_state);
                            if (stateTv != null) {
                                // The newly assigned role is shown as unfinished in red, whatever
                                // its earlier state was.
                                stateTv.setText("(未完成)");
                                stateTv.setTextColor(GeneralUtils.getColors(R.color.red_f93c48));
                            }
                            // Avatar paths from the server are relative and get the file host
                            // prefixed, as for every image on this page.
                            GlobalUtil.imageLoad(headImg, "https://files.example" + selectedUser.getHeadPicture());
                        }
                        ToastUtil.showToastCenter("更换合配用户成功!");
                    } else {
                        ToastUtil.showToastCenter("更换合配用户失败，请稍候重试~");
                        selectedUser = null;
                    }
                    break;
                case 3://合成作品
                    onGenerateResult(msg.obj.toString());
                    break;
                case 4://锁定配音
                    String jsonLock = msg.obj.toString();
                    ApiParams apiParamsLock = new ApiParams(jsonLock);
                    if (ApiParams.SUCCESS_STATUS.equals(apiParamsLock.getStatus())) {
                        // Set before the recorder opens. Example: the lock succeeds, DubActivity
                        // starts, the user returns, onResume sends the unlock, and the code-5
                        // reply sees needUnlock true and reloads the rows without a toast.
                        needUnlock = true;
                        Bundle bundle = new Bundle();
                        bundle.putString("videoId", videoId);
                        bundle.putString("ruleId", ruleId);
                        bundle.putString("joinId", joinId);
                        bundle.putString("sponsorId", sponsorId);
                        bundle.putInt("dubType", 4);
                        Intent intent = DubActivity.createIntent(getActivity(), bundle);
                        startActivity(intent);
                    } else {
                        ToastUtil.show(apiParamsLock.getMessage());
                    }
                    break;
                case 5://解锁配音
                    String jsonUnlock = msg.obj.toString();
                    ApiParams apiParamsUnlock = new ApiParams(jsonUnlock);
                    if (ApiParams.SUCCESS_STATUS.equals(apiParamsUnlock.getStatus())) {
                        // A tapped unlock (needUnlock false) refreshes the rows and confirms on
                        // success, or shows the server message on failure. An automatic unlock
                        // after recording stays silent on success and reloads on failure. Both
                        // paths clear the flag, so the next resume does not unlock again.
                        if (!needUnlock) {
                            requestJoinInfo();//刷新并显示配音信息
                            ToastUtil.show(getActivity(), "已成功解锁~");
                        }
                        needUnlock = false;
                    } else {
                        if (!needUnlock) {
                            ToastUtil.show(apiParamsUnlock.getMessage());
                        } else {
                            requestJoinInfo();//刷新并显示配音信息
                        }
                        needUnlock = false;
                    }
                    break;
                case 6://删除合配
                    ApiParams delParams = new ApiParams(msg.obj.toString());
                    // The server message is shown whether or not the delete worked. Only on
                    // success are the list screens notified and the host activity closed.
                    ToastUtil.showLongToast(delParams.getMessage());
                    if (ApiParams.SUCCESS_STATUS.equals(delParams.getStatus())) {
                        //通知合配列表删除被删除合配对应的item
                        EventBus.getDefault().post(new RemoveCombineEvent(sponsorId));
                        getActivity().finish();
                    }
                    break;
                case 7://获取字幕
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        List data = apiParams.getData();
                        // An absent or empty subtitle list falls back to a preview without
                        // subtitles.
                        if (data == null || (data != null && data.isEmpty())) {
                            showVideoPreview(videoFilePath, videoName, null);
                        } else {
                            // The untyped list is turned back into JSON so Gson can rebuild typed
                            // DubEntity objects from the generic maps.
                            Gson gson = new Gson();
                            String jsonString = gson.toJson(data);//集合转换为json
                            Type listType = new TypeToken<List<DubEntity>>() {
                            }.getType();
                            List<DubEntity> list = gson.fromJson(jsonString, listType);
                            showVideoPreview(videoFilePath, videoName, list);
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                    } else {
                        ToastUtil.showToast(R.string.data_load_error);
                    }
                    break;
                case 8://拒绝合配
                    ApiParams refuseParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(refuseParams.getStatus())){
                        ToastUtil.showToast("成功拒绝当前合配邀请!");
                        // The refuse button is hidden at once, and the reload then redraws the
                        // rows with the refused state.
                        refuseView.setVisibility(View.GONE);
                        requestJoinInfo();//刷新并显示配音信息
                    }else if (ApiParams.PERMISSION_ERROR_STATUS.equals(refuseParams.getStatus())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                    } else {
                        ToastUtil.showToast(refuseParams.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Becomes 1 only when updateCombineButton finds the current user's role with status 1 and the
     * sponsor's status allows generating. The preview's bottom button checks it, and a successful
     * generate resets it to 0.
     */
    private int combineState = 0;//为1时可合成
    /**
     * Cleared by updateCombineButton when the current user's own row shows status 4, which is
     * displayed as refused. Nothing sets it back to true, so after that the delete button stays
     * hidden and its tap is ignored.
     */
    private boolean deletable = true;//是否可以删除合配

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments or a sponsorId no view is created, so no request is sent and no
        // listener is set.
        if (getArguments() == null) return null;
        sponsorId = getArguments().getString("sponsorId");
        if (TextUtils.isEmpty(sponsorId)) return null;

        rootView = inflater.inflate(R.layout.fragment_user_dub_combin2, container, false);
        // The order matters: the views must be found before listeners are bound and before the
        // request whose reply writes into them.
        initViews();
        bindListeners();
        requestJoinInfo();
        return rootView;
    }

    private void initViews() {
        headLayout = rootView.findViewById(R.id.fl_head);

        coverView = rootView.findViewById(R.id.iv_cover);
        nameView = rootView.findViewById(R.id.tv_name);
        descView = rootView.findViewById(R.id.tv_dub_desc);
        refuseView=rootView.findViewById(R.id.tv_refuse);

        detailLayout = rootView.findViewById(R.id.ll_dub_detail);
        coverLayout = rootView.findViewById(R.id.fl_cover_photo);
        combineView = rootView.findViewById(R.id.tv_dub_combine);
        toDubView = rootView.findViewById(R.id.tv_to_dub);

        headPicView = rootView.findViewById(R.id.iv_head_pic);
        levelIconView = rootView.findViewById(R.id.iv_level);
        userNameView = rootView.findViewById(R.id.tv_user_name);
        signatureView = rootView.findViewById(R.id.tv_user_sign);

        deleteView = rootView.findViewById(R.id.tv_dub_del);
        dubMyselfView = rootView.findViewById(R.id.tv_dub_myself);

        // The overlay sits on top of fl_parent until hideLoadingView removes it after a handled
        // reply. While it shows a load error, tapping reload sends the load request again.
        loadingView = new PageLoadingView(getActivity());
        loadingView.startLoading();

        FrameLayout parentLayout = rootView.findViewById(R.id.fl_parent);
        parentLayout.addView(loadingView);
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                requestJoinInfo();
            }
        });

        // The buttons take two thirds of the screen width, and the cover height is 0.56 of the
        // width left after 28dp of margin. Example: a screen 1080px wide at density 3, where 28dp
        // is 84px, gives 720px buttons and a cover of (1080 - 84) * 0.56 = 557px.
        int deviceWidth = ScreenUtils.getScreenWidth();
        LayoutUtils.setLayoutWidth(combineView, deviceWidth * 2 / 3);
        LayoutUtils.setLayoutWidth(dubMyselfView, deviceWidth * 2 / 3);
        LayoutUtils.setLayoutWidth(deleteView, deviceWidth * 2 / 3);
        LayoutUtils.setLayoutHeight(coverLayout, (int) ((deviceWidth - DensityUtil.dip2px(getContext(), 28)) * 0.56));
    }

    /**
     * The header and the generate button start disabled. Only updateCombineButton or a failure
     * reply enables generate, and the other buttons get their listeners once the loaded data
     * decides whether they show.
     */
    private void bindListeners() {
        headLayout.setEnabled(false);
        combineView.setEnabled(false);
        coverLayout.setOnClickListener(this);
        toDubView.setOnClickListener(this);
    }

    private void resetAndReload() {
        // Clears the rows before reloading, so old rows do not stay on screen if the reply is not
        // a success.
        detailLayout.removeAllViews();
        requestJoinInfo();
    }

    //获取配音信息
    private void requestJoinInfo() {
        // Returns without a stored token. No reply then arrives, so the loading overlay stays on a
        // first load.
        String userToken = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        if (TextUtils.isEmpty(userToken)) return;
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", userToken);
            apiParams.put("sponsorId", sponsorId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            // The reply comes back as code 1. This is the only request here that goes through
            // sendPostEncodeAndResultDecode instead of sendPostEncode.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.build(),
                    "https://service.example/api/app/v1/vshowJoin/selectDubJoinInfo", netHandler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //锁定
    private void requestLockJoin(String joinId) {
        // The reply comes back as code 4, and a success there opens the recorder for this role.
        String userToken = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        if (TextUtils.isEmpty(userToken)) return;
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", userToken);
            apiParams.put("joinId", joinId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.build(),
                    "https://service.example/api/app/v1/vshowJoin/lockJoin", netHandler, 4, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //解锁
    private void requestDeblockJoin(String joinId) {
        // Called from the unlock button of a locked row or from onResume after recording. The
        // code-5 reply checks needUnlock to tell the two cases apart.
        String userToken = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        if (TextUtils.isEmpty(userToken)) return;
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", userToken);
            apiParams.put("joinId", joinId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.build(),
                    "https://service.example/api/app/v1/vshowJoin/deblockJoin", netHandler, 5, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //合成
    private void requestGenerateProduct(String desc) {
        String userToken = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        if (TextUtils.isEmpty(userToken)) return;
        // Disabled before sending so a second generation cannot start. After a success the reload
        // decides the button's state, while failure replies and a thrown exception turn it back
        // on.
        combineView.setEnabled(false);
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", userToken);
            apiParams.put("sponsorId", sponsorId);
            // The remark is the text typed in the remark dialog. It may be empty and is limited
            // there to 500 characters.
            apiParams.put("remark", desc);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            ToastUtil.show("正在请求合成作品...");
            HttpUtil.sendPostEncode(apiParams.build(),
                    "https://service.example/api/app/v1/vshowJoin/generateDubProduct", netHandler, 3, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
            combineView.setEnabled(true);
        }
    }

    //更换合配用户
    private void requestInviteUser(String userId) {
        String userToken = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        if (TextUtils.isEmpty(userToken)) return;
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", userToken);
            apiParams.put("sponsorId", sponsorId);
            // Sends the joinId of the row at selectedIndex, the row picked before the fan picker
            // opened. The code-2 reply then writes the chosen user into that same row.
            apiParams.put("joinId", joinList.get(selectedIndex).get("joinId"));//待更换用户的JoinId
            apiParams.put("inviteUserId", userId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.build(),
                    "https://service.example/api/app/v1/vshowJoin/inviteDubJoin", netHandler, 2, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //拒绝合配请求
    private void requestRejectJoin(int blackType) {
        // Unlike the other requests, this one reads the token through SettingUtil.getUserToken.
        // The joinId comes from the current user's own unfinished row, which is the only place the
        // refuse button is shown.
        String userToken = SettingUtil.getUserToken();
        if (TextUtils.isEmpty(userToken)) return;

        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", userToken);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("joinId", joinId);
            // The days value is 10 when the dialog's checkbox was ticked and 0 otherwise, as
            // chosen in onClick.
            apiParams.put("days", blackType);
            ToastUtil.show("正在请求拒绝合配...");
            HttpUtil.sendPostEncode(apiParams.build(),
                    "https://service.example/api/app/v1/vshowJoin/rejectJoin", netHandler, 8, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("请求拒绝合配失败...");
        }
    }

    /**
     * Handles the code-1 reply and rebuilds the page. On success it fills the sponsor fields, puts
     * the sponsor first as row 0, inflates one row per entry with state-dependent labels and
     * actions, and then shows the dub-myself and delete buttons. A permission error opens the
     * login popup, a no-resource status moves to NoResourcesActivity, and any other status turns
     * the overlay into its load-error state.
     */
    private void onJoinInfoLoaded(String json) {
        final ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            rootView.findViewById(R.id.v_content).setVisibility(View.VISIBLE);
            // The data array holds only the participants who joined. Missing data becomes an empty
            // list, so the sponsor entry can still be added.
            joinList = apiParams.getData() == null ? new ArrayList<Map>() : apiParams.getData();

            //第一个参配者为发起者
            String oCoverUrl = apiParams.get("coverPath") == null ? "" : apiParams.get("coverPath").toString();
            videoFilePath = apiParams.get("videoFilePath") == null ? "" : apiParams.get("videoFilePath").toString();
            String videoName = apiParams.get("videoName") == null ? "" : apiParams.get("videoName").toString();
            String headUrl = apiParams.get("headPicture") == null ? "" : apiParams.get("headPicture").toString();
            userId = apiParams.get("userId") == null ? "" : apiParams.get("userId").toString();
            String userName = apiParams.get("userName") == null ? "" : apiParams.get("userName").toString();
            // Missing fields take defaults: a placeholder remark, a placeholder signature, sex "0"
            // and subtitle type "0".
            String remark = apiParams.get("remark") == null ? "快来人啊!" : apiParams.get("remark").toString();
            // dubStatus is cast straight to int, so it must arrive as an Integer. sponsorStatus is
            // then passed to every updateCombineButton call to judge whether the sponsor has
            // dubbed.
            int sponsorStatus = apiParams.get("dubStatus") == null ? 0 : (int) apiParams.get("dubStatus");
            //附加的用户信息
            String signature = apiParams.get("signature") == null ? "暂未设置签名" : apiParams.get("signature").toString();
            String sex = apiParams.get("sex") == null ? "0" : apiParams.get("sex").toString();//默认为男性
            String levelIcon = apiParams.get("levelIcon") == null ? "" : apiParams.get("levelIcon").toString();
            subTitleType = apiParams.get("subTitleType") == null ? "0" : apiParams.get("subTitleType").toString();
            infoId = apiParams.get("infoId") == null ? "" : apiParams.get("infoId").toString();
            videoId = apiParams.get("videoId") == null ? "" : apiParams.get("videoId").toString();//发起者的视频Id

            boolean isSelf = userId.equals(SettingUtil.getUserId());//首个参配者即作品发起者是否是自己
            //封面
            GlobalUtil.imageLoad(coverView, "https://files.example" + oCoverUrl);
            //发起者头像
            GlobalUtil.imageLoad(headPicView, "https://files.example" + headUrl);
            //等级图标
            GlobalUtil.imageLoad(levelIconView, "https://files.example" + levelIcon);
            userNameView.setText(userName);
            nameView.setText(videoName);
            descView.setText(remark);
            this.videoName = videoName;

            if (TextUtils.isEmpty(signature)) {
                signatureView.setVisibility(View.GONE);
            } else {
                signatureView.setText(signature);
                signatureView.setVisibility(View.VISIBLE);
            }

            //性别
            if (sex.equals("1")) {
                GeneralUtils.drawableRight(userNameView, R.mipmap.icon_sex_girl_big);
            } else {
                GeneralUtils.drawableRight(userNameView, R.mipmap.icon_sex_boy_big);
            }

            //将作品发起者信息存入联合配音数据结构
            Map submit = new HashMap();
            // The sponsor entry has no joinId or ruleSex. Its ruleName is empty, and its role
            // label is hidden in both branches below. Its dubStatus is the sponsor's own, so row 0
            // shows the sponsor's progress.
            submit.put("headPicture", headUrl);
            submit.put("userId", userId);
            submit.put("userName", userName);
            submit.put("ruleName", "");
            submit.put("dubStatus", sponsorStatus);
            // Putting the sponsor at index 0 shifts each server entry up by one and keeps joinList
            // aligned with the detailLayout children, which selectedIndex relies on.
            joinList.add(0, submit);

            // The rows are cleared here as well, so a reload after a generate, reassignment or
            // refusal does not stack duplicate rows.
            detailLayout.removeAllViews();
            // Always true at this point, because the sponsor entry was just added.
            if (!joinList.isEmpty()) {
                Map joinMap;
                String headPicture, uName, uId, ruleName, ruleSex;
                int status; //工作状态
                View joinView;
                CircleImageView headImg;
                TextView ruleView, nameView, workType, changeView;
                for (int i = 0; i < joinList.size(); i++) {
                    joinMap = joinList.get(i);
                    headPicture = joinMap.get("headPicture") == null ? "" : joinMap.get("headPicture").toString();
                    uName = joinMap.get("userName") == null ? "" : joinMap.get("userName").toString();
                    uId = joinMap.get("userId") == null ? "" : joinMap.get("userId").toString();
                    ruleName = joinMap.get("ruleName") == null ? "" : joinMap.get("ruleName").toString();
                    ruleSex = joinMap.get("ruleSex") == null ? "0" : joinMap.get("ruleSex").toString();
                    // Missing fields fall back to empty strings, ruleSex "0" and status 0, which
                    // is shown as unfinished.
                    status = joinMap.get("dubStatus") == null ? 0 : (int) joinMap.get("dubStatus");

                    // Stops building rows if the fragment has no activity, because inflation needs
                    // it. The buttons and the overlay below are then left as they are.
                    if (getActivity() == null) return;

                    joinView = View.inflate(getActivity(), R.layout.item_invisit_dub_combin, null);
                    ruleView = joinView.findViewById(R.id.tv_rule_name);
                    headImg = joinView.findViewById(R.id.iv_user_head);
                    nameView = joinView.findViewById(R.id.tv_user_name);
                    workType = joinView.findViewById(R.id.tv_state);
                    changeView = joinView.findViewById(R.id.tv_rule_change);

                    // There are two layouts. When the viewer is the sponsor, other participants'
                    // unfinished or refused roles can be reassigned. Otherwise the viewer can act
                    // only on their own row.
                    if (isSelf) {
                        if (uId.equals(SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId())) {//作品发起者
                            changeView.setVisibility(View.GONE);
                            workType.setText("发起者");
                            workType.setBackgroundResource(R.drawable.bg_radius50_green_36cc95);
                            updateCombineButton(uId, status, sponsorStatus);
                        } else {//非发起者(当前用户是发起者)
                            // An unfinished role gets a reassign action that opens the fan picker
                            // with request code 100. The picker title names the role and shows a
                            // sex word chosen from ruleSex.
                            if (status == 0) {
                                workType.setText("未完成");
                                workType.setBackgroundResource(R.drawable.bg_radius50_black_818597);
                                String changeText = "把\"" + ruleName + "  (" + ("1".equals(ruleSex) ? "男" : "女") + ")" + "\"指定给";
                                final int finalI = i;
                                changeView.setOnClickListener(v -> openFansSelect(finalI, changeText, v));
                                workType.setTextColor(GeneralUtils.getColors(R.color.red_f93c48));
                            } else if (status == 2) {
                                workType.setText("已生成");
                                workType.setBackgroundResource(R.drawable.bg_radius50_green_36cc95);
                                changeView.setVisibility(View.GONE);
                            } else if (status == 3) {//已锁定
                                workType.setText("已锁定");
                                workType.setBackgroundResource(R.drawable.bg_radius50_black_818597);
                                changeView.setVisibility(View.GONE);
                            } else if (status==4){
                                workType.setText("已拒绝");
                                workType.setBackgroundResource(R.drawable.bg_radius50_black_818597);
                                String changeText = "把\"" + ruleName + "  (" + ("1".equals(ruleSex) ? "男" : "女") + ")" + "\"指定给";
                                final int finalI = i;
                                changeView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        selectedIndex = finalI;
                                        Intent intent = new Intent(getActivity(), FansSelectActivity.class);
                                        intent.putExtra("title",changeText );
                                        startActivityForResult(intent, 100);
                                    }
                                });
                            }else {
                                workType.setText("已完成");
                                workType.setBackgroundResource(R.drawable.bg_radius50_green_36cc95);
                                changeView.setVisibility(View.GONE);
                            }
                        }

                        // Hides the role label when the role has no name, which is always so for
                        // the sponsor's own row.
                        if (TextUtils.isEmpty(ruleName)) {
                            ruleView.setVisibility(View.GONE);
                        }
                    } else {//当前用户非发起者
                        // The viewer is a participant or a visitor. Only the viewer's own
                        // unfinished or locked row gets actions, and its ids are stored in the
                        // fields that the lock, unlock, refuse and record requests read.
                        if (status == 0 || status == 3) {//未完成或已锁定
                            if (uId.equals(SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId())) {//当前为参与者本人查看时
                                //读取对应ruleId
                                ruleId = joinMap.get("ruleId") == null ? "" : joinMap.get("ruleId").toString();
                                videoId = joinMap.get("videoId") == null ? "" : joinMap.get("videoId").toString();
                                joinId = joinMap.get("joinId") == null ? "" : joinMap.get("joinId").toString();
                                // A locked row of the viewer's own offers an unlock. An unfinished
                                // one shows the page's refuse button and hides the action in the
                                // row.
                                if (status == 3) {//已锁定
                                    workType.setText("已锁定");
                                    changeView.setText("解锁");
                                    changeView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            requestDeblockJoin(joinId);
                                        }
                                    });
                                } else {//未完成
                                    workType.setText("未完成");
                                    refuseView.setVisibility(View.VISIBLE);
                                    refuseView.setOnClickListener(this);
                                    changeView.setVisibility(View.GONE);
                                }
                                // Status 0 and status 3 both end in updateCombineButton's last
                                // branch, which keeps generate disabled. The record button then
                                // takes the place of the generate button for this viewer.
                                updateCombineButton(uId, status, sponsorStatus);
                                toDubView.setVisibility(View.VISIBLE);
                                combineView.setVisibility(View.GONE);
                            } else {//非本人查看时
                                if (status==3){//已锁定
                                    workType.setText("已锁定");
                                }else {
                                    workType.setText("未完成");
                                }
                                changeView.setVisibility(View.GONE);
                            }
                            workType.setBackgroundResource(R.drawable.bg_radius50_black_818597);
                        } else {
                            // Generated, refused and all other statuses go through
                            // updateCombineButton, which only acts when the row is the viewer's
                            // own.
                            if (status == 2) {
                                workType.setText("已生成");
                                workType.setBackgroundResource(R.drawable.bg_radius50_green_36cc95);
                                updateCombineButton(uId, status, sponsorStatus);
                            } else if (status==4){
                                workType.setText("已拒绝");
                                workType.setBackgroundResource(R.drawable.bg_radius50_black_818597);
                                updateCombineButton(uId, status, sponsorStatus);
                            }else {
                                workType.setText("已完成");
                                workType.setBackgroundResource(R.drawable.bg_radius50_green_36cc95);
                                updateCombineButton(uId, status, sponsorStatus);
                            }
                            changeView.setVisibility(View.GONE);
                        }

                        // Row 0 is the sponsor entry put first above, so it is relabelled as the
                        // sponsor whatever its status is.
                        if (i == 0) {//第一个参配者为作品发起者
                            workType.setText("发起者");
                            workType.setBackgroundResource(R.drawable.bg_radius50_green_36cc95);
                            ruleView.setVisibility(View.GONE);
                        }
                    }

                    // A ruleSex of "1" chooses the girl icon, and any other value the boy icon.
                    ruleView.setText(ruleName + ":");
                    nameView.setText(uName);
                    if (ruleSex.equals("1")) {
                        GeneralUtils.drawableLeft(ruleView, R.mipmap.icon_sex_girl_big);
                    } else {
                        GeneralUtils.drawableLeft(ruleView, R.mipmap.icon_sex_boy_big);
                    }
                    GlobalUtil.imageLoad(headImg, "https://files.example" + headPicture);
                    detailLayout.addView(joinView);
                }
            }

            // The sponsor may add their own dub only while there are fewer than three rows, the
            // sponsor row included. For example, the sponsor plus one participant gives a size of
            // 2 and shows the button.
            if (isSelf && joinList.size() < 3) {//当前用户是发起者，另加自己配音
                dubMyselfView.setVisibility(View.VISIBLE);
                dubMyselfView.setOnClickListener(this);
            }

            // Reflects whether any own refused row has been seen so far, in this load or an
            // earlier one.
            if (deletable) {
                deleteView.setVisibility(View.VISIBLE);
                deleteView.setOnClickListener(this);
            } else {
                deleteView.setVisibility(View.GONE);
            }
            // The overlay is removed only for the statuses handled here. A generic error keeps it
            // visible in its error state with the reload action.
            hideLoadingView();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.show(getActivity(), R.string.user_permission_error);
            LoginPopupWindow popupWindow = new LoginPopupWindow(getActivity());
            popupWindow.show(combineView);
            hideLoadingView();
        } else if (ApiParams.NO_RESOURCE_STATUS.equals(apiParams.getStatus())) {
            hideLoadingView();
            NoResourcesActivity.start(getContext());
            getActivity().finish();
        } else {
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    private void openFansSelect(int index, String title, View v) {
        // Records which row is being changed before the picker opens, so that onActivityResult and
        // the code-2 reply both act on that row.
        selectedIndex = index;
        Intent intent = new Intent(getActivity(), FansSelectActivity.class);
        intent.putExtra("title", title);
        startActivityForResult(intent, 100);
    }

    //根据用户状态更新合成按钮的可用性
    private void updateCombineButton(String userId, int status, int sponsorStatus) {
        // Only the current user's own row can change the generate button; rows for other users are
        // ignored. Statuses 0, 3 and 4 in sponsorStatus block generation.
        if (userId.equals(SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId())) {//para1：当前参与者
            // Example: with the viewer's status 1 and sponsorStatus 1, the pink button is enabled
            // and combineState becomes 1. The same status with sponsorStatus 0 leaves the button
            // disabled and combineState unchanged.
            if (status == 1) {//当前用户已配音
                if (sponsorStatus != 0&&sponsorStatus != 3&&sponsorStatus!=4) {//发起者之前已配音
                    combineState = status;
                    combineView.setBackgroundResource(R.drawable.selector_btn_pink);
                    combineView.setClickable(true);
                    combineView.setEnabled(true);
                    combineView.setText("生成作品");
                    combineView.setOnClickListener(this);
                } else {//发起者之前未配音
                    combineView.setEnabled(false);
                }
            } else if (status == 2) {//作品已生成
                if (sponsorStatus != 0&&sponsorStatus !=3&&sponsorStatus != 4) {//发起者之前已配音
                    combineView.setBackgroundResource(R.drawable.bg_radius50_gray_d3d5db);
                    combineView.setText("已生成作品");
                    combineView.setEnabled(false);
                } else {
                    combineView.setEnabled(false);
                }
            } else if (status==4){
                combineView.setBackgroundResource(R.drawable.bg_radius50_gray_d3d5db);
                combineView.setText("已拒绝合配");
                combineView.setEnabled(false);
                // A viewer who refused can no longer delete. The flag is read after the row loop.
                deletable=false;
            } else {
                combineView.setEnabled(false);
            }
        }
    }

    //合成反馈
    private void onGenerateResult(String json) {
        // Handles the code-3 reply. A success reply must include dubId, which is read with
        // toString and used by the dialog's confirm button to open the new work. After that the
        // page reloads.
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            showVideoDetailDialog("", "恭喜您,合成成功!", "查看作品", "好的", apiParams.get("dubId").toString());
            // Reset so the preview's bottom button stops offering generation. If generating is
            // still possible, the reload sets it again.
            combineState = 0;
            resetAndReload();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.show(getActivity(), R.string.user_permission_error);
            LoginPopupWindow popupWindow = new LoginPopupWindow(getActivity());
            popupWindow.show(combineView);
        } else {
            ToastUtil.show("合成失败，请稍候重试~");
        }
        // The button is re-enabled only when generation did not succeed; on success the reload
        // decides its state.
        if (!ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            combineView.setEnabled(true);
        }
    }

    /**
     * Runs only once: the overlay is detached and the field set to null, so later calls do nothing
     * and reloads after that show no overlay.
     */
    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parentLayout = rootView.findViewById(R.id.fl_parent);
            parentLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * Collects an optional remark of up to 500 characters and sends it with the generate request
     * on confirm. Cancel only closes the dialog.
     */
    private void showRemarkDialog(String title, String msg, String yesBtn, String noBtn) {
        DoubleChoiceDialog.Builder doubBtnBuilder = new DoubleChoiceDialog.Builder(getActivity());
        doubBtnBuilder.setTitle(title);
        doubBtnBuilder.setMessage(msg);
        View customView = View.inflate(getActivity(), R.layout.layout_edt_view, null);
        final EditText remarkInput = customView.findViewById(R.id.edt_input);
        remarkInput.setHint("");
        remarkInput.setFocusableInTouchMode(true);
        remarkInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        doubBtnBuilder.setExtendView(customView);
        doubBtnBuilder.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String remark = remarkInput.getText().toString();
                requestGenerateProduct(remark);
            }
        });
        doubBtnBuilder.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        doubBtnBuilder.create().show();
    }

    /**
     * Shown after a successful generation. The dialog asks for the left-OK layout, and its confirm
     * button opens the detail page of the new work by its dubId.
     */
    private void showVideoDetailDialog(String title, String msg, String yesBtn, String noBtn, final String dubId) {
        DoubleChoiceDialog.Builder doubBtnBuilder = new DoubleChoiceDialog.Builder(getActivity());
        doubBtnBuilder.setTitle(title);
        doubBtnBuilder.setMessage(msg);
        doubBtnBuilder.setLeftOk(true);
        doubBtnBuilder.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(UserDubVideoDetailActivity.newIntent(getActivity(), dubId));
            }
        });
        doubBtnBuilder.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        doubBtnBuilder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only picker results with request code 100 that return a user are handled. Choosing the
        // user already in that row just shows a toast, and any other user sends the invite for the
        // row at selectedIndex.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            String userJson = data.getStringExtra("userInfo");
            if (!TextUtils.isEmpty(userJson)) {
                //更换指定用户
                Gson gson = new Gson();
                // Kept in the field so the code-2 reply can write this user's id, name and avatar
                // into the row.
                selectedUser = gson.fromJson(userJson, FansOrFollowEntity.class);
                if (joinList.get(selectedIndex).get("userId").toString().equals(selectedUser.getUserId())) {//没有改变
                    ToastUtil.show(getActivity(), "指定的合配用户并未改变~");
                } else {
                    requestInviteUser(selectedUser.getUserId());
                    ToastUtil.showToastCenter("正在向服务器请求更新合配用户...");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_head:
                if (!TextUtils.isEmpty(userId))
                    OtherPeopleHomePageActivity.start(getContext(), userId, SettingUtil.getUserId());
                break;
            case R.id.fl_cover_photo:
                // An empty path blocks the preview. Subtitle type "0" or a missing infoId plays
                // without subtitles. Otherwise the subtitles are fetched first, and the code-7
                // reply opens the preview.
                if (TextUtils.isEmpty(videoFilePath)) {
                    ToastUtil.show("没找到视频资源~");
                    return;
                }
                if ("0".equals(subTitleType)) {
                    showVideoPreview(videoFilePath, videoName, null);
                } else {
                    if (TextUtils.isEmpty(infoId)) {
                        showVideoPreview(videoFilePath, videoName, null);
                    } else {
                        ApiRequests.loadSubtitles(netHandler, infoId, 7);
                    }
                }
                break;
            case R.id.tv_dub_combine:
                // Opens the same remark dialog as the preview's bottom button. This button gets a
                // listener only once updateCombineButton allows generating.
                showRemarkDialog("", "给你的作品来一句个性介绍吧：", "确定", "再考虑一下");
                break;
            case R.id.tv_dub_del:
                // Checked again on tap. Deleting needs a confirm dialog, and the code-6 reply
                // closes the page on success.
                if (!deletable) return;
                GeneralUtils.showToastDialog(getContext(), "您确定要删除此合配发起吗？", "删除之后将不可恢复，请谨慎操作！", "取消", "确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApiRequests.closeDubSponsor(netHandler, sponsorId, 6);
                    }
                });
                break;
            case R.id.tv_dub_myself:
                // The sponsor records an extra role with the sponsor's videoId. Unlike tv_to_dub,
                // no lock is taken first.
                Bundle bundle = new Bundle();
                bundle.putString("videoId", videoId);//视频Id
                bundle.putString("sponsorId", sponsorId);//合配Id
                bundle.putInt("dubType", 8);//合配配音
                Intent intent = DubActivity.createIntent(getActivity(), bundle);
                startActivity(intent);
                break;
            case R.id.tv_to_dub:
                // The lock is requested right away when the permission helper returns true, or
                // later in onGranted once the user grants it. The code-4 reply then opens the
                // recorder.
                if (GeneralUtils.applyRecordAudioPower(getContext(), getContext().getResources().getString(R.string.apply_record_permission_desc), new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        requestLockJoin(joinId);
                    }

                    @Override
                    public void onDenied() {
                        GeneralUtils.showPermissionDialog(getContext(), getContext().getResources().getString(R.string.apply_record_permission_desc));
                    }
                })) {
                    requestLockJoin(joinId);
                }
                break;
            case R.id.tv_refuse:
                // A new checkbox view is inflated for each tap, and the confirm callback reads its
                // state only when the dialog is accepted.
                View refuseView=View.inflate(getContext(),R.layout.layout_check_view,null);
                CheckBox refuseBox=refuseView.findViewById(R.id.cb_check);
                GeneralUtils.showToastDialog(getContext(), "", "确定拒绝并退出此次合作配音吗？", "取消", "确定",refuseView, (dialog, which) -> {
                    dialog.dismiss();
                    requestRejectJoin(refuseBox.isChecked()?10:0);
                });
                break;
            default:
                break;
        }
    }

    /**
     * Plays the sponsor's video over the cover area, with subtitles when a list is given. The
     * preview's generate button is hidden while the page's generate button is disabled. When it is
     * shown, it opens the remark dialog only if combineState is 1.
     */
    private void showVideoPreview(String path, String title, List<DubEntity> list) {
        VideoPreviewView previewView = new VideoPreviewView(getActivity(), path, title);
        if (!combineView.isEnabled()) {
            previewView.setBtnViewVisibility(View.GONE);
        }
        previewView.setBottomViewText("生成作品");
        previewView.initPlayView();
        previewView.setListener(new VideoPreviewView.OnBottomItemClickListener() {
            @Override
            public void onClick() {
                if (combineState == 1) {
                    showRemarkDialog("", "给你的作品来一句个性介绍吧：", "确定", "再考虑一下");
                } else {
                    ToastUtil.show(getActivity(), "当前合配尚未完成~");
                }
            }
        });
        if (list != null) {
            // Turns each DubEntity into the player's subtitle type and keeps its begin time, end
            // time and text.
            List<DiySubTitle> diySubList = new ArrayList<>();
            for (DubEntity entity : list) {
                diySubList.add(new DiySubTitle(entity.getBeginTime(), entity.getEndTime(), entity.getSubTitleContent()));
            }
            previewView.startPreview(coverLayout, diySubList);
        } else {
            previewView.startPreview(coverLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume but sends a request only while needUnlock is set, that is, after a
        // successful lock. The code-5 reply clears the flag.
        if (needUnlock) {//从配音页返回后自动解锁
            requestDeblockJoin(joinId);
        }
    }
}
