/*
 * Shows the details of one invitation to review a dubbing work, built from a JSON string, and lets
 * the user accept or reject it. newInstance stores logId and the JSON in arguments, onCreate reads
 * them back, and onCreateView inflates the layout once and binds the JSON into the views. Tapping
 * the cover plays the video, and tapping the avatar opens OtherPeopleHomePageActivity for
 * createId. Agree or reject sets commentStatus to 2 or 9, shows a confirm dialog, then submits.
 * The handler passes the server reply to onSubmitResponse, which hides the buttons and, on accept,
 * reveals the review button.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.show.activity.InvitationToCommentNotifyActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

/**
 * 邀请点评通知详情
 */

public class InvitationToCommentNotifyFragment extends BaseFragment implements View.OnClickListener {

    private View contentView;
    private SelectableRoundedImageView photo;
    private FrameLayout photoLayout;
    private CircleImageView userPic;
    private TextView invitationTimeView, acceptTimeView, endTimeView, agreeButton, rejectButton;
    private TextView commentDubButton;
    private TextView titleView, videoNameView;
    private CheckBox rejectUserCheck;
    private LinearLayout acceptLayout;

    /**
     * Identifies the invitation record; it is sent as logId when the answer is submitted.
     */
    private String logId;
    /**
     * Detail JSON given by the caller. It is parsed in bindData and forwarded unchanged to
     * showWorksCommentFragment.
     */
    private String dataJson;

    private String filePath;
    private String videoName;
    private String createId;

    /**
     * 2 means accept and 9 means reject, as set in onClick. This value picks the dialog text,
     * whether rejectUser is sent, and which branch onSubmitResponse takes.
     */
    private int commentStatus;

    /**
     * what=1 carries the submit reply, and what=0 only shows a network error toast.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //请求失败
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    //请求完成的结果
                    onSubmitResponse(msg.obj.toString());
                    break;
            }
        }
    };


    /**
     * @return InvitationToCommentNotifyFragment
     */
    public static InvitationToCommentNotifyFragment newInstance(String logId, String data) {
        InvitationToCommentNotifyFragment fragment = new InvitationToCommentNotifyFragment();
        Bundle args = new Bundle();
        args.putString("logId", logId);
        args.putString("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            logId = getArguments().getString("logId");
            dataJson = getArguments().getString("data");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and bound only once and reused on later calls.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_invitation_to_comment_notify, container, false);
            initViews();
            setClickListeners();
            bindData();
        }
        return contentView;
    }

    private void initViews() {
        userPic = contentView.findViewById(R.id.iv_user_pic);
        titleView = contentView.findViewById(R.id.tv_title);
        photo = contentView.findViewById(R.id.iv_photo);
        videoNameView = contentView.findViewById(R.id.tv_video_name);
        invitationTimeView = contentView.findViewById(R.id.tv_invitation_time);
        acceptTimeView = contentView.findViewById(R.id.tv_accept_time);
        endTimeView = contentView.findViewById(R.id.tv_end_time);
        photoLayout = contentView.findViewById(R.id.fl_photo);
        rejectButton = contentView.findViewById(R.id.tv_reject);
        agreeButton = contentView.findViewById(R.id.tv_agree);
        rejectUserCheck = contentView.findViewById(R.id.cb_check);
        acceptLayout = contentView.findViewById(R.id.ll_accept_invitation);
        commentDubButton = contentView.findViewById(R.id.tv_comment_dub);

        // Cover height is (screen width − 38dp) / 1.8. For example, a 1080px screen at density 3
        // gives 1080 − 114 = 966, and 966 / 1.8 truncates to 536px.
        int photoWidth = ScreenUtils.getScreenWidth() - DensityUtil.dip2px(getContext(), 38);
        LayoutUtils.setLayoutHeight(photoLayout, (int)(photoWidth/1.8));
    }

    private void setClickListeners() {
        photoLayout.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        // tv_comment_dub gets its listener only after an accept succeeds, in onSubmitResponse.
        userPic.setOnClickListener(this);
    }

    private void bindData() {
        ApiParams apiParams = new ApiParams(dataJson);
        // If the JSON status is not success, nothing is bound, createId stays null, and
        // acceptLayout keeps its layout-default visibility.
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            videoName = (String) apiParams.get("videoName", "");
            filePath = (String) apiParams.get("filePath", "");
            String coverPath = (String) apiParams.get("coverPath", "");
            String designerHeadPicture = (String) apiParams.get("headPicture", "");
            String designerName = (String) apiParams.get("title", "");
            // The timestamps are cast to long with 0L as the default, so present values must be
            // Longs.
            long createTime = (long) apiParams.get("createTime", 0L);
            long updateTime = (long) apiParams.get("updateTime", 0L);
            long completeTime = (long) apiParams.get("commentTime", 0L);
            videoNameView.setText(videoName);
            titleView.setText(designerName);
            GlobalUtil.imageLoadRoundPic(userPic, "https://media.app.example" + designerHeadPicture);

            GlobalUtil.imageLoad(photo, "https://media.app.example" + coverPath);

            // A timestamp of 0 counts as absent, and its row is hidden.
            if (createTime != 0) {
                invitationTimeView.setText(String.format("邀请时间：%s", DateUtil.long2Str(createTime, "yyyy年MM月dd日HH:mm")));
                invitationTimeView.setVisibility(View.VISIBLE);
            } else {
                invitationTimeView.setVisibility(View.GONE);
            }

            if (updateTime != 0) {
                // The label comes from the server and is joined as label + "：" + formatted date.
                String updateTimeName = (String) apiParams.get("updateTimeName", "");
                acceptTimeView.setText(String.format("%s%s%s", updateTimeName, "：", DateUtil.long2Str(updateTime, "yyyy年MM月dd日HH:mm")));
                acceptTimeView.setVisibility(View.VISIBLE);
            } else {
                acceptTimeView.setVisibility(View.GONE);
            }

            if (completeTime != 0) {
                endTimeView.setText(String.format("点评时间：%s", DateUtil.long2Str(completeTime, "yyyy年MM月dd日HH:mm")));
                endTimeView.setVisibility(View.VISIBLE);
            } else {
                endTimeView.setVisibility(View.GONE);
            }

            createId = (String) apiParams.get("createId", "");
            // The accept/reject panel is shown only when createId differs from the current user's
            // id.
            if (!createId.equals(SettingUtil.getUserId())) {
                acceptLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_photo:
                //播放视频作品
                VideoPreviewView previewView = new VideoPreviewView(getContext(), filePath, videoName);
                previewView.setBtnViewVisibility(View.GONE);
                previewView.initPlayView();
                previewView.startPreview(v);
                break;

            case R.id.iv_user_pic:
                // An empty or null createId, for example when bindData did not succeed, means no
                // navigation.
                if (!TextUtils.isEmpty(createId)) {
                    OtherPeopleHomePageActivity.start(getContext(), createId, SettingUtil.getUserId());
                }
                break;

            case R.id.tv_reject:
                commentStatus = 9;
                showConfirmDialog();
                break;

            case R.id.tv_agree:
                commentStatus = 2;
                showConfirmDialog();
                break;

            case R.id.tv_comment_dub:
                // Works only when hosted in InvitationToCommentNotifyActivity, which receives the
                // whole detail JSON.
                if (getContext() instanceof InvitationToCommentNotifyActivity) {
                    ((InvitationToCommentNotifyActivity) getContext()).showWorksCommentFragment(dataJson);
                }
                break;
        }
    }

    private void showConfirmDialog() {
        Context context = getContext();
        // Accept shows the dub_comment_tips string, and reject asks to confirm the refusal.
        String message = commentStatus == 2 ? GeneralUtils.getString(R.string.dub_comment_tips) : "确定拒绝点评邀请?";
        GeneralUtils.showToastDialog(context, "", message,
                "取消", "确定", (dialog, which) -> onConfirmed(dialog, which));
    }

    private void onConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        submitComment();
    }

    /**
     * 提交接受与拒绝
     */
    private void submitComment() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());

            apiParams.put("logId", logId);
            apiParams.put("commentStatus", commentStatus);
            // rejectUser is sent only when rejecting with the checkbox ticked; on accept the
            // checkbox is ignored.
            if (commentStatus == 9 && rejectUserCheck.isChecked()) {
                apiParams.put("rejectUser", "yes");
            }
            HttpUtil.sendPostEncode(apiParams.buildRequestParams(),
                    "https://api.app.example/api/app/v1/vshowRim/updateInviteCommentStatus", handler, 1, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSubmitResponse(String json) {
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            // Hiding the panel keeps the same invitation from being answered twice.
            acceptLayout.setVisibility(View.GONE);
            if (commentStatus == 2) {
                //接受邀请
                ToastUtil.showToast("成功接受点评邀请!");
                commentDubButton.setVisibility(View.VISIBLE);
                commentDubButton.setOnClickListener(this);
                // The shown time is the device's current time at the moment of the reply, not a
                // value sent back by the server.
                acceptTimeView.setText(String.format("%s%s", "接受邀请时间：", DateUtil.long2Str(GlobalUtil.getCurrentTime(), "yyyy年MM月dd日HH:mm")));
            } else {
                ToastUtil.showToast("已拒绝用户点评邀请!");
                acceptTimeView.setText(String.format("%s%s", "拒绝邀请时间：", DateUtil.long2Str(GlobalUtil.getCurrentTime(), "yyyy年MM月dd日HH:mm")));
            }
            acceptTimeView.setVisibility(View.VISIBLE);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            // A permission error opens the login popup anchored on the accept panel.
            new LoginPopupWindow(getContext()).show(acceptLayout);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }
}
