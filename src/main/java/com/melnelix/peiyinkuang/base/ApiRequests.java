/*
 * Sends the app's API requests and sets up the shared image picker. Each request method fills an
 * ApiParams with its fields, usually the user token and GlobalUtil.getCurrentTime(), turns it into
 * a request body with build(), and posts it through HttpUtil, which reports back to the caller's
 * Handler under the caller's what code. Some calls also pass a list position or a request tag to
 * HttpUtil so the reply can be matched to where it came from. The picker methods first reset the
 * ImagePicker singleton to a circle or rectangle crop profile, then launch ImageGridActivity for a
 * result.
 */
package com.melnelix.peiyinkuang.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.utils.CacheUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

/**
 * Exceptions raised while building or sending a request are caught and printed, never rethrown, so
 * a caller is not told of a failure here.
 */
public class ApiRequests {

    /**
     * 点赞动态模块. The reply carries position as its arg1, so it reaches the row that was tapped.
     */
    public static void praiseDynamic(Handler handler, String dynamicId, int what, int position) {
        try {
            ApiParams p = new ApiParams();
            // If getUserInfo returns null, getUserToken throws a NullPointerException that the
            // catch below swallows, so no request goes out.
            p.put("token", SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken());
            p.put("currentTime", GlobalUtil.getCurrentTime());
            p.put("dynamicId", dynamicId);
            String signature = p.build();

            // The trailing -1L is the request tag, the same default the follow helpers use when
            // the caller has none.
            HttpUtil.sendPostEncode(signature, "https://api.engdub.com/api/app/v1/dynamic/dynamicPraise", handler, what, position, -1L);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses position -1 for callers that have no list row to tie the reply to.
     */
    public static void followUserDefault(Handler handler, String uid, int what) {
        followUser(handler, uid, what, -1);
    }

    public static void followUser(Handler handler, String uid, int what, int position) {
        // Fills in the default request tag -1L, so followUser and followUserDefault both end up in
        // sendFollowUser.
        sendFollowUser(handler, uid, what, position, -1L);
    }

    public static void sendFollowUser(Handler handler, String uid, int what, int position, long requestTag) {
        try {
            ApiParams p = new ApiParams();
            p.put("userId", uid);
            // Unlike closeDubSponsor, there is no empty-token check; the request is sent with
            // whatever SettingUtil.getUserToken() returns.
            p.put("token", SettingUtil.getUserToken());
            p.put("currentTime", GlobalUtil.getCurrentTime());
            String signature = p.build();

            // position and requestTag are handed to HttpUtil unchanged along with the caller's
            // what code.
            HttpUtil.sendPostEncode(signature, "https://api.engdub.com/api/app/v1/user/focus", handler,
                    what, position, requestTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a play of a music item without waiting for a reply; nothing is sent when no user is
     * logged in, or when userId equals the current user's id, so plays of one's own item are not
     * reported.
     */
    public static void playMusic(String musicId, String userId) {
        UserInfo me = SettingUtil.getUserInfo(MyApplication.getAppContext());
        if (me == null || TextUtils.isEmpty(me.getUserId())) return;
        if (me.getUserId().equals(userId)) return;
        try {
            ApiParams p = new ApiParams();
            p.put("token", me.getUserToken());
            p.put("musicId", musicId);
            // Unlike the other requests, no currentTime field is added and no Handler is involved.
            HttpUtil.sendPostEncodeNoResponse("https://api.engdub.com/api/app/music/musicPlay", p.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadDubTypes(Handler handler, int what) {
        // The cache key is the MD5 of the endpoint URL, so one cached list serves every caller of
        // this method.
        Object obj = CacheUtils.getInstance().getString(MD5Util.MD5("https://api.engdub.com/api/app/v1/vshow/selectDubTypeList"));
        if (!TextUtils.isEmpty((String) obj)) {
            // On a cache hit the cached string is posted to the Handler as obj under the same what
            // code, and no network request is made.
            obj = Message.obtain(handler, what, obj);
            if (obj != null) {
                Message msg = (Message) obj;
                msg.sendToTarget();
            }
            return;
        }
        try {
            ApiParams p = new ApiParams();
            p.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(p.build(), "https://api.engdub.com/api/app/v1/vshow/selectDubTypeList",
                    handler, what, true, -1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeDubSponsor(Handler handler, String id, int what) {
        String token = SettingUtil.getUserToken();
        // Returns silently when there is no token, so the caller's Handler gets nothing from this
        // call.
        if (TextUtils.isEmpty(token)) return;

        try {
            ApiParams p = new ApiParams();
            p.put("token", token);
            p.put("sponsorId", id);
            p.put("currentTime", GlobalUtil.getCurrentTime());
            // The toast appears before the request is sent, so it shows even if the request later
            // fails.
            ToastUtil.showToast("正在请求删除合配...");
            HttpUtil.sendPostEncode(p.build(), "https://api.engdub.com/api/app/v1/vshowJoin/closeDubSponsor", handler, what, -1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadSubtitles(Handler handler, String id, int what) {
        String token = SettingUtil.getUserToken();
        // Same token guard as closeDubSponsor: with no token nothing is sent.
        if (TextUtils.isEmpty(token)) return;
        try {
            ApiParams p = new ApiParams();
            p.put("token", token);
            p.put("infoId", id);
            p.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(p.build(), "https://api.engdub.com/api/app/v1/vshowRim/selectSubTitlesByInfoId",
                    handler, what, -1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void praiseComment(int position, String id, Handler handler, int what) {
        try {
            ApiParams p = new ApiParams();
            // No currentTime field and no token check here; position travels with the request as
            // in praiseDynamic.
            p.put("token", SettingUtil.getUserToken());
            p.put("commentId", id);
            HttpUtil.sendPostEncode(p.build(), "https://api.engdub.com/api/app/v1/vshow/DubCommentPraise", handler, what,
                    position, -1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fields as addUserBlacklist; only the endpoint differs, and the caller's requestTag is
     * passed through.
     */
    public static void addDynamicBlacklist(String uid, Handler handler, int what, long requestTag) {
        try {
            ApiParams p = new ApiParams();
            p.put("token", SettingUtil.getUserToken());
            p.put("currentTime", GlobalUtil.getCurrentTime());
            p.put("userId", uid);
            HttpUtil.sendPostEncode(p.build(), "https://api.engdub.com/api/app/v1/dynamic/addBlacklist", handler,
                    what, requestTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addUserBlacklist(String uid, Handler handler, int what, long requestTag) {
        try {
            ApiParams p = new ApiParams();
            p.put("token", SettingUtil.getUserToken());
            p.put("currentTime", GlobalUtil.getCurrentTime());
            p.put("userId", uid);
            HttpUtil.sendPostEncode(p.build(), "https://api.engdub.com/api/app/v1/user/addBlacklist", handler,
                    what, requestTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends no token, so it can run before login; the channel, terminal and app identifier values
     * are fixed in the code.
     */
    public static void startShowAdvert(Handler handler, int what, long requestTag) {
        try {
            ApiParams p = new ApiParams();
            p.put("channelNo", 1);
            p.put("terminal", 1);
            // Reports the installed version name as read by AppUtils.
            p.put("version", com.blankj.utilcode.util.AppUtils.getAppVersionName());
            p.put("appIden", "01");
            p.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(p.build(), "https://api.engdub.com/api/app/v1/appAdvert/startShow", handler,
                    what, true, requestTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开相册选择图片（圆形裁剪）
     */
    public static void openImagePicker(Activity activity, int code) {
        // The picker is a singleton, so every launcher reapplies a full profile first; otherwise
        // settings from an earlier rectangle crop would carry over into this one.
        configureCircleCrop();
        ImagePicker.getInstance().setSelectLimit(1);
        Intent intent = new Intent(activity, ImageGridActivity.class);
        activity.startActivityForResult(intent, code);
    }

    /**
     * 打开相册选择图片（圆形裁剪）
     */
    public static void openImagePickerFromFragment(Fragment fragment, int code) {
        // fragment must not be null here, since its getContext() is called directly; the picked
        // image comes back to the fragment's onActivityResult.
        ApiRequests.configureCircleCrop();
        ImagePicker.getInstance().setSelectLimit(1);
        Intent intent = new Intent(fragment.getContext(), ImageGridActivity.class);
        fragment.startActivityForResult(intent, code);
    }

    /**
     * 打开相册选择图片（矩形裁剪）
     * 尺寸:740/416
     */
    public static void openCropPickerFromFragment(Fragment fragment, int code) {
        // A null fragment is ignored and nothing is launched.
        if (fragment == null) {
            return;
        }
        configureRectCrop();
        ImagePicker.getInstance().setSelectLimit(1);
        Intent intent = new Intent(fragment.getContext(), ImageGridActivity.class);
        fragment.startActivityForResult(intent, code);
    }

    /**
     * 配置圆形裁剪使用的ImagePicker
     */
    private static void configureCircleCrop() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        //设置图片加载器
        imagePicker.setImageLoader(new ImagePickerImageLoader());
        //显示相机
        imagePicker.setMultiMode(false);
        //允许裁剪（单选才有效）
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);//是否按矩形区域保存
        imagePicker.setSelectLimit(1);
        //样式 矩形不规则 或 圆形
        imagePicker.setStyle(CropImageView.Style.CIRCLE);
        //裁剪框的宽高
        int width = ScreenUtils.getScreenWidth();
        // The focus box is a square as wide as the screen, and the cropped file is saved at 500 by
        // 500 pixels.
        imagePicker.setFocusWidth(width);
        imagePicker.setFocusHeight(width);
        //保存文件的宽高
        imagePicker.setOutPutX(500);
        imagePicker.setOutPutY(500);
    }

    /**
     * 尺寸:740/416
     */
    private static void configureRectCrop() {
        // Same setup as configureCircleCrop except that the camera entry is hidden, the style is a
        // rectangle and the sizes below differ.
        ImagePicker imagePicker = ImagePicker.getInstance();
        //设置图片加载器
        imagePicker.setImageLoader(new ImagePickerImageLoader());
        //显示相机
        imagePicker.setMultiMode(false);
        //允许裁剪（单选才有效）
        imagePicker.setShowCamera(false);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);//是否按矩形区域保存
        imagePicker.setSelectLimit(1);
        //样式 矩形不规则 或 圆形
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        //裁剪框的宽高
        int width = ScreenUtils.getScreenWidth();
        imagePicker.setFocusWidth(width);
        // The focus height is 0.562 of the width, close to the 416/740 output ratio; on a
        // 1080-pixel-wide screen it is (int) 606.96 = 606.
        imagePicker.setFocusHeight((int) (width * 0.562f));
        //保存文件的宽高
        imagePicker.setOutPutX(740);
        imagePicker.setOutPutY(416);
    }
}
