/*
 * Renders a shared chat message that invites the reader to join a partly dubbed video, and sends a
 * tap to one of several places. The owner of the shared work goes straight to the combined-dub
 * detail screen, and so does anyone when the message carries a joinId. Otherwise a preview pops
 * up. When an infoId is present, getData fetches subtitles before the preview opens. The preview's
 * bottom button calls sendRequestForDub, whose reply arrives on the handler. The handler opens the
 * detail screen when the reply's list is non-empty, or calls readyToDub when it is empty, which
 * checks the microphone permission before starting DubActivity.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cheung.aescheck.Check;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;
import com.xiao.nicevideoplayer.DiySubTitle;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubCombinDetailActivity;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.show.model.PreviewUserInfo;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDubJoinMessageBean;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.AESUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.utils.okhttp.callback.StringCallback;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class TIMShareDubJoinMessageHolder extends BaseTIMMessageHolder<TIMShareDubJoinMessageBean> {
    /**
     * The msg.what used for the selectDubJoinInfo reply. A failed request, and getData's onError,
     * post what 0.
     */
    private static final int SELECT_DUB_JOIN_INFO = 0x01;

    public TIMShareDubJoinMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(TIMShareDubJoinMessageBean data, int position) {
        // A fresh ViewHolder is built on every bind, so each bind repeats the view lookups and the
        // width call in its constructor.
        ViewHolder viewHolder = new ViewHolder(itemView);
        // Own messages get the blue outer bubble with a white inner card, while other people's
        // messages get a white bubble with a gray card.
        if (data.isSelf()) {
            viewHolder.fl_message_bg.setBackgroundResource(R.drawable.bg_radius5_blue_006fff);
            viewHolder.ll_content_bg.setBackgroundResource(R.drawable.bg_radius5_white);
        } else {
            viewHolder.fl_message_bg.setBackgroundResource(R.drawable.bg_radius6_white);
            viewHolder.ll_content_bg.setBackgroundResource(R.drawable.bg_radius5_gray_f6f6f8);
        }

        // An empty ruleSex shows the bare video name. "0" appends one suffix, and any other
        // non-empty value, such as "1", appends the other suffix.
        String ruleSex = data.getRuleSex();
        if (!TextUtils.isEmpty(ruleSex)) {
            if ("0".equals(ruleSex)) {
                viewHolder.tv_content.setText(String.format("%s（缺女）", data.getVideoName()));
            } else {
                viewHolder.tv_content.setText(String.format("%s（缺男）", data.getVideoName()));
            }
        } else {
            viewHolder.tv_content.setText(data.getVideoName());
        }
        // The cover path from the message is appended to a fixed media base URL.
        GlobalUtil.imageLoad(viewHolder.iv_photo, "https://media.example" + data.getCoverPath());
        viewHolder.tv_title.setText(String.format("%s的待合配作品", data.getUserName()));
        viewHolder.iv_type.setImageResource(R.mipmap.icon_dub_join);
    }

    @Override
    public void onItemClick(View view, TIMShareDubJoinMessageBean data) {
        String userId = SettingUtil.getUserId();
        // An empty local user id never matches, so a logged-out reader takes the non-owner branch.
        if (!TextUtils.isEmpty(userId) && userId.equals(data.getUserId())) {
            UserDubCombinDetailActivity.start(view.getContext(), data.getSponsorId(), false);
        } else {
            // A non-empty joinId skips the preview and opens the detail screen, the same as for
            // the owner.
            if (TextUtils.isEmpty(data.getJoinId())) {
                // Without an infoId there are no subtitles to fetch, so the preview opens at once,
                // showing the sharer's profile and a visible join button.
                if (TextUtils.isEmpty(data.getInfoId())) {
                    String videoFilePath = data.getVideoFilePath();
                    String videoName = data.getVideoName();
                    PreviewUserInfo info = new PreviewUserInfo(data.getUserId(), data.getHeadPicture(),
                             data.getUserName(), data.getLevelIcon(), data.getSignature(), data.getRemark());
                    VideoPreviewView previewView = new VideoPreviewView(view.getContext(), videoFilePath, videoName, info);
                    previewView.setBtnViewVisibility(View.VISIBLE);
                    previewView.setListener(new VideoPreviewView.OnBottomItemClickListener() {
                        @Override
                        public void onClick() {
                            // Tapping the button starts the join check, whose result is handled
                            // later by handler.
                            sendRequestForDub(data.getSponsorId(), data.getVideoId());
                        }
                    });
                    previewView.initPlayView();
                    previewView.startPreview(view);
                } else {
                    // With an infoId, the preview waits until getData has loaded the subtitles.
                    getData(view, data);
                }

            } else {
                UserDubCombinDetailActivity.start(view.getContext(), data.getSponsorId(), false);
            }
        }
    }

    @Override
    public void onItemLongClick(View view, TIMShareDubJoinMessageBean data) {
        // Long clicks are passed to TIMSendMessageUtils along with this item's data position.
        TIMSendMessageUtils.postMessageLongClick(view.getContext(), data, getDataPosition());
    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_share_dub_message;
    }


    /**
     * Asks the server for page 1, with up to 8 rows, of records for sponsorId. Without a login
     * token nothing is sent and the tap has no visible effect. sponsorId and videoId are passed
     * with the request so the handler can read them back from the reply. Any exception thrown
     * while building the params is only printed.
     */
    private void sendRequestForDub(String sponsorId, String videoId) {
        String token = SettingUtil.getUserToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        try {
            ApiParams params = new ApiParams();
            params.put("token", token);
            params.put("sponsorId", sponsorId);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putInt("pageno", 1);
            params.putInt("pagerows", 8);
            HttpUtil.sendPostEncodeForParams(params.toJson(), "https://api.example/api/app/v1/vshowJoin/selectDubJoinInfo", handler, SELECT_DUB_JOIN_INFO, sponsorId, videoId, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the holder.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SELECT_DUB_JOIN_INFO:
                    // The reply is parsed from the text of msg.obj, and success is judged only by
                    // its code field.
                    String result = msg.obj.toString();
                    ApiParams params = new ApiParams(result);
                    if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
                        // sponsorId and videoId come back from the message bundle under param1 and
                        // param2, and default to empty strings when absent.
                        if (msg.getData() != null) {
                            String sponsorId = msg.getData().getString("param1", "");
                            // A missing or empty list leads to recording a part through
                            // readyToDub. A non-empty list opens the combined-dub detail screen
                            // instead.
                            if (params.getList() == null || params.getList().isEmpty()) {
                                String videoId = msg.getData().getString("param2", "");
                                // The application context is used because the handler holds no
                                // view. For that reason readyToDub adds FLAG_ACTIVITY_NEW_TASK.
                                readyToDub(MyApplication.getAppContext(), sponsorId, videoId);
                            } else {
                                UserDubCombinDetailActivity.start(MyApplication.getAppContext(), sponsorId, false);
                            }
                        }
                    } else {
                        ToastUtil.showToast("进入合配失败!");
                    }
                    break;
                // what 0 is posted by getData's onError, and here it only shows a network-error
                // toast.
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
            }
        }
    };

    /**
     * Starts DubActivity with videoId, sponsorId and dubType 3 once RECORD_AUDIO is granted,
     * requesting the permission first when needed. If the user refuses, a dialog is shown. Both
     * paths build the same bundle, so any change to the extras must be made in both.
     */
    private void readyToDub(Context context, String sponsorId, String videoId) {
        if (PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
            Bundle b = new Bundle();
            b.putString("videoId", videoId);
            b.putString("sponsorId", sponsorId);
            b.putInt("dubType", 3);
            Intent intent = DubActivity.createIntent(context, b);
            // A non-Activity context, such as the application context passed in by the handler,
            // needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);

        } else {
            PermissionUtils.permission(Manifest.permission.RECORD_AUDIO)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            Bundle b = new Bundle();
                            b.putString("videoId", videoId);
                            b.putString("sponsorId", sponsorId);
                            b.putInt("dubType", 3);
                            Intent intent = DubActivity.createIntent(context, b);
                            if (!(context instanceof Activity)) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent);
                        }

                        @Override
                        public void onDenied() {
                            showDialog(GeneralUtils.getString(R.string.recording_without_permission));
                        }
                    })
                    .request();
        }
    }

    /**
     * Plays the shared video, with subtitles when they are given. A null view returns early and
     * shows nothing. The join button is shown only when the message has no joinId, and it triggers
     * the same join check as the direct preview. This preview carries no sharer profile.
     */
    private void showDubbingPreview(View view, TIMShareDubJoinMessageBean data, List<DubEntity> list) {
        if (view == null) {
            return;
        }
        VideoPreviewView previewView = new VideoPreviewView(view.getContext(),data.getVideoFilePath(),data.getVideoName());
        if (TextUtils.isEmpty(data.getJoinId())) {
            previewView.setBtnViewVisibility(View.VISIBLE);
        } else {
            previewView.setBtnViewVisibility(View.GONE);
        }
        previewView.initPlayView();
        previewView.setListener(new VideoPreviewView.OnBottomItemClickListener() {
            @Override
            public void onClick() {
                sendRequestForDub(data.getSponsorId(), data.getVideoId());
            }
        });
        // getData passes null instead of an empty list, so a message without subtitles takes the
        // plain startPreview branch.
        if (list != null) {
            List<DiySubTitle> diySubTitles = new ArrayList<>();
            // Each DubEntity becomes one subtitle cue built from its begin time, end time and
            // text, and the cues keep the list's order.
            for (DubEntity dubEntity : list) {
                DiySubTitle title = new DiySubTitle(dubEntity.getBeginTime(), dubEntity.getEndTime(), dubEntity.getSubTitleContent());
                diySubTitles.add(title);
            }
            previewView.startPreview(view,diySubTitles);
        } else {
            previewView.startPreview(view);
        }
    }

    /**
     * Shows a non-cancelable two-button dialog on the current top activity, and shows nothing if
     * no top activity is known. The positive button calls PermissionUtils.jumpToSetting for that
     * activity. Both buttons dismiss the dialog.
     */
    private void showDialog(String msg) {
        Activity topActivity = MyApplication.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }
        new DoubleChoiceDialog.Builder(topActivity).setIsCancelable(false)
                .setMessage(msg)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PermissionUtils.jumpToSetting(topActivity);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Loads the subtitles for the message's infoId and then calls showDubbingPreview. The plain
     * JSON is AES-encoded into the json field, and sign is an MD5 signature of that same plain
     * JSON made with Check.getKey(). Both fields must therefore come from one json string. No
     * token means no request is sent.
     */
    private void getData(View view, TIMShareDubJoinMessageBean data) {
        String token = SettingUtil.getUserToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        try {
            ApiParams params = new ApiParams();
            params.put("token", token);
            params.put("infoId", data.getInfoId());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            String json = params.toJson();
            OkHttpUtils.post().url("https://api.example/api/app/v1/vshowRim/selectSubTitlesByInfoId")
                    .addParams("json", AESUtil.aesEncode(json))
                    .addParams("sign", MD5Util.getSign(json, Check.getKey()))
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    // Failures reach the handler as what 0, which shows a network-error toast. The
                    // error text placed in obj is never displayed.
                    if (null != handler) {
                        Message message = Message.obtain(handler, 0, " error=" + e.getMessage());
                        if (null != message) {
                            message.sendToTarget();
                        }
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    ApiParams apiParams = new ApiParams(response);
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
                        List list = apiParams.getList();
                        // A null or empty list still opens the preview, just without subtitles.
                        if (list == null || list != null && list.isEmpty()) {
                            if (data != null) {
                                showDubbingPreview(view, data, null);
                            }
                            return;
                        }
                        Gson gson = new Gson();
                        // The untyped list is serialized back to JSON and parsed again, so that
                        // each element becomes a DubEntity.
                        List<DubEntity> dubEntityList = gson.fromJson(gson.toJson(list), new TypeToken<List<DubEntity>>() {
                        }.getType());
                        if (data != null) {
                            showDubbingPreview(view, data, dubEntityList);
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                    } else {
                        ToastUtil.showToast(R.string.data_load_error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views of layout_share_dub_message. TIMShareDynamicMessageHolder reuses this
     * holder too, so changing its ids or fields affects that holder as well.
     */
    public static class ViewHolder {
        public View rootView;
        public TextView tv_content;
        public SelectableRoundedImageView iv_photo;
        public ImageView iv_type;
        public TextView tv_title;
        public FrameLayout fl_message_bg;
        public FrameLayout fl_photo;
        public LinearLayout ll_content_bg;
        public ImageView iv_play;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.tv_content = (TextView) rootView.findViewById(R.id.tv_content);
            this.iv_photo = (SelectableRoundedImageView) rootView.findViewById(R.id.iv_photo);
            this.iv_type = (ImageView) rootView.findViewById(R.id.iv_type);
            this.tv_title = (TextView) rootView.findViewById(R.id.tv_title);
            this.fl_message_bg = (FrameLayout) rootView.findViewById(R.id.fl_message_bg);
            this.fl_photo = (FrameLayout) rootView.findViewById(R.id.fl_photo);
            this.ll_content_bg = (LinearLayout) rootView.findViewById(R.id.ll_content_bg);
            iv_play = (ImageView) rootView.findViewById(R.id.iv_play);
            // The outer bubble's width is set by LayoutUtils with a factor of 0.7 every time a
            // holder is constructed.
            LayoutUtils.setLayoutWidthForMultiple(fl_message_bg, 0.7f);
        }

    }
}
