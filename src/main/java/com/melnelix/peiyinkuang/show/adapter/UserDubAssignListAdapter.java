/*
 * Binds a list of dubbing-assignment records, each a map from string keys to objects, into
 * RecyclerView rows that show the poster, the video cover, the missing role and the dub
 * requirement. onBindBaseViewHolder reads the row's ids and paths, lets ViewHolder.bindData fill
 * the views, then attaches click handlers that capture those values. The dub button routes by
 * login state and ownership to a login popup, the combined detail screen, or DubActivity once the
 * record-audio permission is granted. Share and cover taps are handed out through listeners the
 * host sets, and a tap on the head picture opens the poster's home page.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubCombinDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

public class UserDubAssignListAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Stays null until setClickListener is called; share taps are then ignored.
     */
    private OnIntClickListener clickListener; //分享点击接口
    /**
     * May stay null; cover taps then fall through to the not-found toast.
     */
    private OnPreViewListener previewListener; //预览点击接口

    public UserDubAssignListAdapter(Context context, List<Map<String, Object>> t) {
        super(context, t);
    }

    public void setClickListener(OnIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setPreviewListener(OnPreViewListener previewListener) {
        this.previewListener = previewListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_user_dub_assign_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> map = mData.get(position);
        // Each field falls back to an empty string when its key is missing or maps to null, so the
        // checks below work on strings.
        String videoId = map.get("videoId") == null ? "" : map.get("videoId").toString();
        String sponsorId = map.get("sponsorId") == null ? "" : map.get("sponsorId").toString();
        String userId = map.get("userId") == null ? "" : map.get("userId").toString();
        String videoFilePath = map.get("videoFilePath") == null ? "" : map.get("videoFilePath").toString();
        String joinId = map.get("joinId") == null ? "" : map.get("joinId").toString();
        String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
        String subTitleType = map.get("subTitleType") == null ? "" : map.get("subTitleType").toString();
        viewHolder.bindData(map, position);
        // Listeners are set again on every bind, so a recycled holder captures the current row's
        // position and ids rather than those of the row it showed before.
        viewHolder.shareButton.setOnClickListener(view -> onShareClick(position, view));
        viewHolder.headPic.setOnClickListener(view -> openUserHomePage(userId, view));
        viewHolder.dubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login id is read at click time, so a user who logs in after the list was
                // bound reaches the logged-in branch without a rebind.
                String loginUserId = SettingUtil.getUserId();
                // With no logged-in user, the login popup is shown anchored to the tapped button
                // and nothing else happens.
                if (TextUtils.isEmpty(loginUserId)) {
                    LoginPopupWindow loginPopupWindow = new LoginPopupWindow(getContext());
                    loginPopupWindow.show(view);
                } else {
                    if (userId.equals(loginUserId)) { //用户是自己：跳转到预览用户自己配的配音
                        UserDubCombinDetailActivity.start(getContext(), sponsorId, false);
                    } else {
                        if (TextUtils.isEmpty(joinId)) { //没传配音：跳转到配音
                            // Dubbing needs the microphone, so DubActivity opens directly only
                            // when RECORD_AUDIO is already granted; otherwise the permission is
                            // requested and the activity opens from onGranted.
                            if (PermissionUtils.isGranted("android.permission.RECORD_AUDIO")) {
                                openDubActivity(videoId, sponsorId);
                            } else {
                                PermissionUtils.permission("android.permission.RECORD_AUDIO")
                                        .callback(new PermissionUtils.SimpleCallback() {
                                            @Override
                                            public void onGranted() {
                                                openDubActivity(videoId, sponsorId);
                                            }

                                            @Override
                                            public void onDenied() {
                                                // On denial a dialog offers to cancel or to jump to
                                                // the app's system settings, where the permission
                                                // can be switched on by hand.
                                                GeneralUtils.showToastDialog(getContext(), "", GeneralUtils.getString(R.string.recording_without_permission),
                                                        "取消", "去设置", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                PermissionUtils.jumpToSetting(getContext());
                                                            }
                                                        });
                                            }
                                        }).request();
                            }
                        } else { //传了配音：跳转到该配音
                            UserDubCombinDetailActivity.start(getContext(), sponsorId, false);
                        }
                    }
                }
            }
        });
        viewHolder.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preview needs both a host listener and a non-empty video path; if either is
                // missing the user sees the not-found toast instead.
                if (previewListener != null && !TextUtils.isEmpty(videoFilePath)) {
                    previewListener.onPreView(videoFilePath, videoName, position);
                } else {
                    ToastUtil.showToast("配音视频资源没找到!");
                }
            }
        });

    }

    /**
     * The view argument is not used; only the adapter position reaches the share listener.
     */
    private void onShareClick(int position, View view) {
        if (clickListener != null) {
            clickListener.onClick(position);
        }
    }

    /**
     * The login id is read at click time and passed along with the tapped poster's id.
     */
    private void openUserHomePage(String userId, View view) {
        String loginUserId = SettingUtil.getUserId();
        getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), userId, loginUserId));
    }

    /**
     * Builds the DubActivity extras: the video and sponsor ids from the tapped row plus a fixed
     * dubType of 3.
     */
    private void openDubActivity(String videoId, String sponsorId) {
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putString("sponsorId", sponsorId);
        bundle.putInt("dubType", 3);
        Intent intent = DubActivity.createIntent(getContext(), bundle);
        getContext().startActivity(intent);
    }

    /**
     * Holds the row's views, found once in onInitializeView, and fills the display-only parts in
     * bindData, while click handling stays in the adapter.
     */
    public static class ViewHolder extends BaseViewHolder {

        public View rootView; //根视图
        public CircleImageView headPic; //用户头像
        public ImageView levelIconView; //等级图标
        public TextView userNameText; //姓名
        public TextView signText; //签名
        public ImageView shareButton; //分享按钮
        public SelectableRoundedImageView coverImage; //图片
        public TextView ruleNameText; //角色
        public TextView stateText; //状态
        public TextView videoNameText; //视频名
        public TextView dubDescText; //配音要求
        public ImageView dubButton; //配音按钮


        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            headPic = itemView.findViewById(R.id.iv_head_pic);
            levelIconView = rootView.findViewById(R.id.iv_level);
            userNameText = rootView.findViewById(R.id.tv_user_name);
            signText = rootView.findViewById(R.id.tv_user_sign);
            shareButton = rootView.findViewById(R.id.tv_share);
            coverImage = rootView.findViewById(R.id.iv);
            ruleNameText = rootView.findViewById(R.id.tv_rule_name2);
            stateText = rootView.findViewById(R.id.tv_state2);
            videoNameText = rootView.findViewById(R.id.tv_video_name);
            dubDescText = rootView.findViewById(R.id.tv_dub_desc);
            dubButton = rootView.findViewById(R.id.iv_to_dub);
            // Fixes the cover width at 1.8 times the pixel size DensityUtil gives for 75 dp,
            // truncated to int; for example 150 px gives a width of 270 px.
            LayoutUtils.setLayoutWidth(coverImage, (int) (1.8 * DensityUtil.dip2px(rootView.getContext(), 75.0F)));
        }

        /**
         * Missing keys become empty strings except sex, which defaults to "1" and so shows the
         * girl icon.
         */
        public void bindData(Map<String, Object> map, int position) {
            String signature = map.get("signature") == null ? "" : map.get("signature").toString();
            String userName = map.get("userName") == null ? "" : map.get("userName").toString();
            String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
            String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
            String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
            String remark = map.get("remark") == null ? "" : map.get("remark").toString();
            String sex = map.get("sex") == null ? "1" : map.get("sex").toString();
            String ruleSex = map.get("ruleSex") == null ? "" : map.get("ruleSex").toString();
            String ruleName = map.get("ruleName") == null ? "" : map.get("ruleName").toString();
            String levelIcon = map.get("levelIcon") == null ? "" : map.get("levelIcon").toString();
            // Image paths are relative and get the media host prepended; an empty path still
            // produces a request for the bare host.
            GlobalUtil.imageLoadNoDisplay(headPic, "https://media.example" + headPicture);
            GlobalUtil.imageLoadNoDefault(levelIconView, "https://media.example" + levelIcon);
            GlobalUtil.imageLoadNoDisplay(coverImage, "https://media.example" + coverPath);
            userNameText.setText(userName);
            videoNameText.setText(videoName);
            dubDescText.setText(remark);
            if (TextUtils.isEmpty(signature)) {
                signText.setVisibility(View.GONE);
            } else {
                signText.setText(signature);
                signText.setVisibility(View.VISIBLE);
            }
            // Only sex "1", which is also the default, gets the girl icon; any other value gets
            // the boy icon.
            if (sex.equals("1")) {
                GeneralUtils.drawableRight(userNameText, R.mipmap.icon_sex_girl_big);
            } else {
                GeneralUtils.drawableRight(userNameText, R.mipmap.icon_sex_boy_big);
            }
            // The label is 缺 plus the role's sex and name: ruleSex "0" with ruleName "A" gives
            // 缺女（A）, while any other ruleSex, even an empty one, gives 男.
            ruleNameText.setText("缺" + (ruleSex.equals("0") ? "女" : "男") + "（" + ruleName + "）");
            // The state label is hidden again on every bind, so a recycled row never keeps it
            // visible.
            stateText.setVisibility(View.GONE);

            // The icon follows the same rule as the label text: "0" is female and every other
            // value male.
            if ("0".equals(ruleSex)) {
                GeneralUtils.drawableRight(ruleNameText, R.mipmap.icon_sex_girl_big);
            } else {
                GeneralUtils.drawableRight(ruleNameText, R.mipmap.icon_sex_boy_big);
            }
        }
    }

    //配音视频预览接口
    public interface OnPreViewListener {
        /**
         * Called with the row's video path, its name and its adapter position when the cover is
         * tapped and a path exists.
         */
        void onPreView(String videoFilePath, String videoName, int position);
    }

}
