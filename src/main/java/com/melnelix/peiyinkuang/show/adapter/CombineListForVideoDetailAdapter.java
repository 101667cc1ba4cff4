/*
 * Binds one row per dub in a video's co-dub list from a map of string keys, showing the dubber's
 * avatar, level icon, name with a sex icon, optional signature and remark. Taps are routed to
 * private handlers. Share forwards the row position to an OnIntClickListener, and the avatar opens
 * that user's home page. Play hands the dub's video path to an OnPreViewListener. The dub button
 * chooses between logging in, starting a co-dub and opening the co-dub detail. The videoId given
 * at construction is the video used whenever a new co-dub screen starts.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubCombinDetailActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

public class CombineListForVideoDetailAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Id of the video this list belongs to; a new co-dub started from any row uses it rather than
     * a per-row value.
     */
    private String videoId;
    private OnPreViewListener preViewListener;
    private OnIntClickListener itemClickListener;


    public void setItemClickListener(OnIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setPreViewListener(OnPreViewListener preViewListener) {
        this.preViewListener = preViewListener;
    }


    public CombineListForVideoDetailAdapter(Context context, List<Map<String, Object>> list, String videoId) {
        super(context, list);
        this.videoId = videoId;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_video_combine_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Every key falls back to an empty string except sex, which defaults to "1"; an empty
        // joinId marks a co-dub the current user has not joined.
        Map<String, Object> dubMap = mData.get(position);
        String signature = dubMap.get("signature") == null ? ""
                : dubMap.get("signature").toString(); //个性签名
        String userName = dubMap.get("userName") == null ? ""
                : dubMap.get("userName").toString(); //用户名
        String headPicture = dubMap.get("headPicture") == null ? ""
                : dubMap.get("headPicture").toString(); //头像
        String sex = dubMap.get("sex") == null ? "1"
                : dubMap.get("sex").toString();
        String levelIcon = dubMap.get("levelIcon") == null ? ""
                : dubMap.get("levelIcon").toString(); //等级图标
        String remark = dubMap.get("remark") == null ? ""
                : dubMap.get("remark").toString(); //配音介绍
        String videoFilePath = dubMap.get("videoFilePath") == null ? ""
                : dubMap.get("videoFilePath").toString();
        String userId = dubMap.get("userId") == null ? ""
                : dubMap.get("userId").toString();
        String joinId = dubMap.get("joinId") == null ? ""
                : dubMap.get("joinId").toString();// joinId不为空是已加入，否则未加入
        String sponsorId = dubMap.get("sponsorId") == null ? ""
                : dubMap.get("sponsorId").toString();// 合配sponsorId


        GlobalUtil.imageLoadNoDisplay(viewHolder.headView,
                "https://media.example" + headPicture);
        GlobalUtil.imageLoadNoDefault(viewHolder.levelIcon,
                "https://media.example" + levelIcon);

        viewHolder.userNameView.setText(userName);
        viewHolder.dubDescView.setText(remark);

        // An empty signature hides its line; otherwise the line is filled and made visible again,
        // which matters for a recycled holder that had hidden it.
        if (TextUtils.isEmpty(signature)) {
            viewHolder.signView.setVisibility(View.GONE);
        } else {
            viewHolder.signView.setText(signature);
            viewHolder.signView.setVisibility(View.VISIBLE);
        }

        // "1", including a missing sex, draws the girl icon to the right of the name; any other
        // value draws the boy icon.
        if (sex.equals("1")) {
            GeneralUtils.drawableRight(viewHolder.userNameView, R.mipmap.icon_sex_girl_big);
        } else {
            GeneralUtils.drawableRight(viewHolder.userNameView, R.mipmap.icon_sex_boy_big);
        }

        //item分享 回调
        viewHolder.shareView.setOnClickListener(view -> notifyItemClick(position, view));
        //头像点击打开用户主页
        viewHolder.headView.setOnClickListener(view -> openUserHome(userId, view));

        // 预览配音（播放）视频
        viewHolder.playView.setOnClickListener(view -> previewDub(videoFilePath, position, view));
        // 去配音
        viewHolder.toDubView.setOnClickListener(view -> onDubClick(userId,
                joinId,sponsorId, view));


    }

    /**
     * Share taps only report the row position; the view argument is not passed on, and nothing
     * happens without a listener.
     */
    private void notifyItemClick(int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onClick(position);
        }
    }

    /**
     * Rows without a userId do nothing; otherwise both the row's user id and the signed-in user's
     * id go to the home page screen.
     */
    private void openUserHome(String userId, View view) {
        String localUserId = SettingUtil.getUserId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(),
                userId, localUserId));
    }


    /**
     * A missing listener and an empty video path both end in the same not-found toast; the video
     * name is always passed as an empty string.
     */
    private void previewDub(String videoFilePath, int position, View view) {
        if (preViewListener == null || TextUtils.isEmpty(videoFilePath)) {
            ToastUtil.showToast("配音视频资源没找到!");
            return;
        }
        preViewListener.onPreView(videoFilePath, "", position);
    }


    /**
     * 点击配音
     */
    private void onDubClick(String userId, String joinId, String sponsorId, View view) {
        //判断是否登录
        String localUserId = SettingUtil.getUserId();
        // An empty stored user id counts as not logged in, and the login popup is anchored to the
        // tapped dub button.
        if (TextUtils.isEmpty(localUserId)) {
            new LoginPopupWindow(getContext()).show(view);
        } else {
            // A row without a userId compares an empty string against the signed-in id, so it
            // takes the other-user branch.
            if(!userId.equals(localUserId)){//不是自己的配音：已加入合配则跳转个人合配，否则去合配
                // Not yet joined: the dub screen needs the microphone, so it opens at once when
                // RECORD_AUDIO is granted and otherwise only after the runtime request is granted.
                if (TextUtils.isEmpty(joinId)) {
                    if(PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)){
                        //去合配界面
                        startDubActivity(videoId,sponsorId);
                    } else {
                        PermissionUtils.permission(Manifest.permission.RECORD_AUDIO)
                                .callback(new PermissionUtils.SimpleCallback() {
                                    @Override
                                    public void onGranted() {
                                        startDubActivity(videoId,sponsorId);//去合配界面
                                    }
                                    @Override
                                    public void onDenied() {
                                        // On denial a dialog explains that recording needs the
                                        // permission, and jumpToSettings is passed as its click
                                        // handler to open the app settings.
                                        GeneralUtils.showToastDialog(getContext(),"",
                                                GeneralUtils.getString(R.string.recording_without_permission),"取消",
                                                "去设置", this::jumpToSettings);
                                    }
                                    private void jumpToSettings( DialogInterface dialog,int position) {
                                        PermissionUtils.jumpToSetting(getContext());
                                    }
                                }).request();
                    }
                } else {
                    // Already joined: opens the co-dub detail for sponsorId with the same false
                    // flag used for the user's own dub.
                    UserDubCombinDetailActivity.start(getContext(), sponsorId,false);
                }
            }else{
                UserDubCombinDetailActivity.start(getContext(), sponsorId,false);//去我的合配
            }
        }
    }

    /**
     * Packs videoId, sponsorId and a dubType of 3 into the bundle that DubActivity.createIntent
     * takes; both call sites pass the adapter's videoId field.
     */
    private void startDubActivity(String videoId, String sponsorId) {
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId); //视频id
        bundle.putString("sponsorId", sponsorId); //合配ID
        bundle.putInt("dubType", 3);

        Intent intent = DubActivity.createIntent(getContext(), bundle);
        getContext().startActivity(intent);
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public CircleImageView headView;
        public SelectableRoundedImageView levelIcon;
        public FrameLayout photoLayout;
        public TextView userNameView;
        public TextView signView;
        public RelativeLayout userLayout;
        public ImageView shareView;
        public TextView dubDescView;
        public ImageView playView;
        public ImageView toDubView;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        /**
         * Looks up each child view once per holder, so binding only sets content and listeners.
         */
        @Override
        public void onInitializeView(View rootView) {
            this.rootView = rootView;
            headView = rootView.findViewById(R.id.iv_head_pic);
            levelIcon = rootView.findViewById(R.id.iv_level);
            photoLayout = rootView.findViewById(R.id.fl_photo);
            userNameView = rootView.findViewById(R.id.tv_user_name);
            signView = rootView.findViewById(R.id.tv_user_sign);
            userLayout = rootView.findViewById(R.id.rl_user);
            shareView = rootView.findViewById(R.id.tv_share);
            dubDescView = rootView.findViewById(R.id.tv_dub_desc);
            playView = rootView.findViewById(R.id.iv_dub_play);
            toDubView = rootView.findViewById(R.id.iv_to_dub);
        }
    }


    /**
     * Receives the dub's video path, a video name that this adapter always leaves empty, and the
     * row position.
     */
    public interface OnPreViewListener {
        void onPreView(String url, String videoName, int videoPosition);
    }
}
