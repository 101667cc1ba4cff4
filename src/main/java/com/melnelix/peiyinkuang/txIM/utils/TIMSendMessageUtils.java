/*
 * Builds JSON payloads for the app's share cards and sends them as V2TIM custom messages to a
 * single user or a group. Each getShare... method fills a message bean, gives it a fixed bracketed
 * content label and an app: type identifier, and serialises it with Gson. The send methods turn a
 * string or model into message bytes and send it. On success they show a toast and finish the
 * calling Activity if it still exists; the music variant also reports the forward to the server
 * first. Long-clicks on chat messages are passed on as MessageItem events on the event bus.
 */
package com.melnelix.peiyinkuang.txIM.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuisearch.bean.MessageInfo;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.music.model.MusicShareInfo;
import com.melnelix.peiyinkuang.show.model.DubShareModel;
import com.melnelix.peiyinkuang.show.model.SimpleUserInfo;
import com.melnelix.peiyinkuang.txIM.listener.MessageItem;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDubJoinMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDubMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDubVideoMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDynamicMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareGroupMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareMusicMessageBean;
import com.melnelix.peiyinkuang.txIM.message.TIMShareUserMessageBean;
import com.melnelix.peiyinkuang.utils.EventBusUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 分享消息工具类
 */

public class TIMSendMessageUtils {

    //发送自定义分享消息
    public static void sendMessage(Context context, String msg, boolean isGroup, String id){
        // TextUtils.isEmpty is true for both null and "", so either returns silently without any
        // toast.
        if (TextUtils.isEmpty(msg)){
            return;
        }
        // Only a weak reference is captured, so a pending send does not keep the screen alive; if
        // it has been collected by the time the callback runs, nothing is finished.
        WeakReference<Context> activityRef = new WeakReference<>(context);
        // getBytes() uses the platform default charset, which is UTF-8 on Android, so receivers
        // must decode the payload as UTF-8.
        V2TIMMessage message = V2TIMManager.getMessageManager().createCustomMessage(msg.getBytes());
        // isGroup decides which slot gets id: true sends receiver null and groupID id, false sends
        // receiver id and groupID null. This overload passes priority 2, while the other two
        // senders pass 0; false and null leave onlineUserOnly off and supply no offline push info.
        V2TIMManager.getMessageManager().sendMessage(message,
                isGroup?null:id,
                isGroup?id:null,
                2,
                false, null, new V2TIMSendCallback<V2TIMMessage>() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSuccess(V2TIMMessage v2TIMMessage) {
                        ToastUtil.showToast("分享成功");
                        // get() may return null; instanceof is false for null and for non-Activity
                        // contexts such as an application context, so those cases skip finish()
                        // without throwing.
                        Context screen = activityRef.get();
                        if (screen instanceof Activity){
                            ((Activity) screen).finish();
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        // On failure the screen stays open so the user can retry, and the SDK
                        // error code and description are logged.
                        LogUtil.e("sendTipsMessage fail:" + code + "=" + desc);
                        ToastUtil.showToast("分享失败，请重试~");
                    }
                });

    }

    //发送音乐分享消息，成功后更新音乐的转发次数
    public static void sendShareCallback(Context context, String msg, boolean isGroup, String id, String musicId){
        // Same empty-message guard as sendMessage: null or "" returns before anything is sent, so
        // no forward count is recorded.
        if (TextUtils.isEmpty(msg)){
            return;
        }
        WeakReference<Context> activityRef = new WeakReference<>(context);
        V2TIMMessage message = V2TIMManager.getMessageManager().createCustomMessage(msg.getBytes());
        V2TIMManager.getMessageManager().sendMessage(message,
                isGroup?null:id,
                isGroup?id:null,
                0,
                false, null, new V2TIMSendCallback<V2TIMMessage>() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSuccess(V2TIMMessage v2TIMMessage) {
                        // The forward count is only reported after the message has been accepted.
                        // Any exception while building or posting the request is caught and
                        // printed, so the success toast and finish() still happen.
                        try {
                            ApiParams apiParams = new ApiParams();
                            // The current time is boxed into a Long before it is put into the
                            // request parameters.
                            apiParams.put("currentTime", Long.valueOf(GlobalUtil.getCurrentTime()));
                            apiParams.put("musicId", musicId);
                            HttpUtil.sendPostEncode(apiParams.build(), "https://api.share-service.example/api/app/music/updateForwardCount", null, 88, -1L);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        ToastUtil.showToast("分享成功");
                        Context screen = activityRef.get();
                        if (screen instanceof Activity){
                            ((Activity) screen).finish();
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        LogUtil.e("sendTipsMessage fail:" + code + "=" + desc);
                        ToastUtil.showToast("分享失败，请重试~");
                    }
                });

    }

    //发送配音作品分享消息
    public static void sendMessage(Context context, DubShareModel dubShareModel, boolean isGroup, String id){
        // A null model returns silently; a non-null model with null fields is still sent, with
        // those fields serialised as Gson produces them.
        if (dubShareModel == null){
            return;
        }
        WeakReference<Context> activityRef = new WeakReference<>(context);
        // The type identifier goes through the constructor here, and unlike getShareDubMessage no
        // "[配音作品]" content label is set afterwards.
        TIMShareDubMessageBean shareDubMessageBean = new TIMShareDubMessageBean(
                "app:ImShareDubMessage", dubShareModel.getDubId(), dubShareModel.getVideoName(), dubShareModel.getUserName(), dubShareModel.getHeadPicture(), dubShareModel.getCoverPath());
        String messageJson = new Gson().toJson(shareDubMessageBean);
        V2TIMMessage message = V2TIMManager.getMessageManager().createCustomMessage(messageJson.getBytes());

        V2TIMManager.getMessageManager().sendMessage(message,
                isGroup?null:id,
                isGroup?id:null,
                0,
                false, null, new V2TIMSendCallback<V2TIMMessage>() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSuccess(V2TIMMessage v2TIMMessage) {
                        ToastUtil.showToast("分享成功");
                        Context screen = activityRef.get();
                        if (screen instanceof Activity){
                            ((Activity) screen).finish();
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        LogUtil.e("sendTipsMessage fail:" + code + "=" + desc);
                        ToastUtil.showToast("分享失败，请重试~");
                    }
                });

    }

    /**
     * The "[群组名片]" label is passed through the constructor. sysMsgTypeIden and businessID are then
     * both set to the same identifier. memberNum is carried as a string, not parsed.
     */
    public static String getShareGroupMessage(String groupId, String groupName, String groupPhoto, String memberNum){
        TIMShareGroupMessageBean shareGroupMessageBean = new TIMShareGroupMessageBean("[群组名片]", groupId, groupName, groupPhoto, memberNum);
        shareGroupMessageBean.setSysMsgTypeIden("app:ImShareGroupMessage");
        shareGroupMessageBean.setBusinessID("app:ImShareGroupMessage");

        return new Gson().toJson(shareGroupMessageBean);
    }

    /**
     * Returns a JSON string of the kind sendMessage(Context, String, ...) turns into custom
     * message bytes. A new Gson is created per call, so the method keeps no state between shares.
     */
    public static String getShareDynamicMessage(String dynamicId, String dynamicName, String name, String headPic, String dynamicPhoto){
        TIMShareDynamicMessageBean shareDynamicMessageBean = new TIMShareDynamicMessageBean();
        shareDynamicMessageBean.setContent("[动态分享]");
        shareDynamicMessageBean.setSysMsgTypeIden("app:ImShareDynamic");
        shareDynamicMessageBean.setBusinessID("app:ImShareDynamic");
        shareDynamicMessageBean.setDynamicId(dynamicId);
        shareDynamicMessageBean.setDynamicName(dynamicName);
        shareDynamicMessageBean.setDynamicPhoto(dynamicPhoto);
        shareDynamicMessageBean.setUserName(name);
        shareDynamicMessageBean.setUserPhoto(headPic);

        return new Gson().toJson(shareDynamicMessageBean);
    }

    public static String getShareDubJoinMessage(Map<String, Object> map){
        // The map is copied into a new HashMap before the bean gets it; a null map throws
        // NullPointerException here.
        TIMShareDubJoinMessageBean shareDubJoinMessageBean = new TIMShareDubJoinMessageBean(new HashMap<>(map));
        shareDubJoinMessageBean.setContent("[待合配作品]");
        shareDubJoinMessageBean.setSysMsgTypeIden("app:ImShareDubJoin");
        shareDubJoinMessageBean.setBusinessID("app:ImShareDubJoin");
        // If the bean has no user name, it falls back to the sponsorUserName entry. For example,
        // an empty name with sponsorUserName "A" gives "A". A missing key or null value gives "",
        // and a non-String value is converted with toString().
        if (TextUtils.isEmpty(shareDubJoinMessageBean.getUserName())){
            shareDubJoinMessageBean.setUserName(map.get("sponsorUserName") == null ? "" :map.get("sponsorUserName").toString());
        }

        return new Gson().toJson(shareDubJoinMessageBean);
    }

    /**
     * simpleUserInfo must not be null; its getters are called without a check, so null throws
     * NullPointerException at the first setUserId.
     */
    public static String getShareUserMessage(SimpleUserInfo simpleUserInfo){
        TIMShareUserMessageBean shareUserMessageBean = new TIMShareUserMessageBean();
        shareUserMessageBean.setContent("[用户名片]");
        shareUserMessageBean.setSysMsgTypeIden("app:ImShareUserInfo");
        shareUserMessageBean.setBusinessID("app:ImShareUserInfo");
        shareUserMessageBean.setUserId(simpleUserInfo.getUserId());
        shareUserMessageBean.setUserName(simpleUserInfo.getUserName());
        shareUserMessageBean.setSignature(simpleUserInfo.getSignature());
        shareUserMessageBean.setUserPhoto(simpleUserInfo.getUserPhoto());
        shareUserMessageBean.setLevelIcon(simpleUserInfo.getLevelIcon());
        shareUserMessageBean.setSex(simpleUserInfo.getSex());

        return new Gson().toJson(shareUserMessageBean);
    }

    /**
     * musicShareInfo must not be null; it is dereferenced unchecked for every field. The same
     * "app:ImShareMusic" value goes into both sysMsgTypeIden and businessID.
     */
    public static String getShareMusicMessage(MusicShareInfo musicShareInfo){
        TIMShareMusicMessageBean shareMusicMessageBean = new TIMShareMusicMessageBean();
        shareMusicMessageBean.setContent("[音乐分享]");
        shareMusicMessageBean.setSysMsgTypeIden("app:ImShareMusic");
        shareMusicMessageBean.setBusinessID("app:ImShareMusic");
        shareMusicMessageBean.setMusicId(musicShareInfo.getMusicId());
        shareMusicMessageBean.setMusicName(musicShareInfo.getMusicName());
        shareMusicMessageBean.setSingerName(musicShareInfo.getSingerName());
        shareMusicMessageBean.setCoverPath(musicShareInfo.getCoverPath());
        shareMusicMessageBean.setUserName(musicShareInfo.getUserName());
        shareMusicMessageBean.setUserPhoto(musicShareInfo.getUserPhoto());
        shareMusicMessageBean.setNationality(musicShareInfo.getNationality());

        return new Gson().toJson(shareMusicMessageBean);
    }

    /**
     * Builds the same dub card bean as the model-based sendMessage but from loose strings, and
     * also sets the "[配音作品]" content label.
     */
    public static String getShareDubMessage(String dubId, String videoName, String name, String headPic, String coverPath){
        TIMShareDubMessageBean shareDubMessageBean = new TIMShareDubMessageBean(
                "app:ImShareDubMessage",
                dubId, videoName,
                name, headPic, coverPath);
        shareDubMessageBean.setContent("[配音作品]");

        return new Gson().toJson(shareDubMessageBean);
    }

    /**
     * The video card carries only id, name and cover photo, under the "[外语配音]" label and the
     * "app:ImShareDubVideoMessage" type identifier.
     */
    public static String getShareDubVideoMessage(String videoId, String videoName, String videoPhoto){
        TIMShareDubVideoMessageBean videoMessageBean = new TIMShareDubVideoMessageBean();
        videoMessageBean.setSysMsgTypeIden("app:ImShareDubVideoMessage");
        videoMessageBean.setBusinessID("app:ImShareDubVideoMessage");
        videoMessageBean.setContent("[外语配音]");
        videoMessageBean.setVideoId(videoId);
        videoMessageBean.setVideoName(videoName);
        videoMessageBean.setVideoPhoto(videoPhoto);

        return new Gson().toJson(videoMessageBean);
    }

    /**
     * context is not used; the message and its list position are wrapped in a MessageItem and
     * published through EventBusUtils for subscribers to handle.
     */
    public static void postMessageLongClick(Context context, TUIMessageBean message, int position){
        EventBusUtils.sendEvent(new MessageItem(message, position));
    }

    public static void TIMMessageLongClickListener(Context context, MessageInfo t, int position){

    }
}
