/*
 * Shows a full-screen popup with the user's avatar in a square zoomable view, with actions to
 * close, save the picture, open the pendant shop or hand an avatar-change request to the caller.
 * The constructor rewrites the given URL into completeHeadPic before calling init(), so any hook
 * reached from init() loads that rewritten address. Saving passes a storage-permission check and
 * then downloads the same URL into the picture folder rather than writing the drawable on screen.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.personalCenter.activity.PortraitPendantShopActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;

import java.io.File;

import okhttp3.Call;

import uk.co.senab.photoview.PhotoView;

/**
 * Description: 查看个人大头像
 */
public class LookMyBigPicPopupWind extends BasePopupWind implements View.OnClickListener {

    /**
     * Set in initView; the listener, load and save code all reach views through it.
     */
    private ViewHolder holder;
    private String completeHeadPic;
    private OnIntClickListener clickListener;

    /**
     * Every "/big/" segment becomes "/base/", e.g. .../big/a.jpg becomes .../base/a.jpg; headPic
     * must not be null or replace throws.
     */
    public LookMyBigPicPopupWind(Context context, String headPic) {
        super(context);
        completeHeadPic = headPic.replace("/big/", "/base/");
        init();
    }

    public void setClickListener(OnIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int inflateView() {
        return R.layout.popupwind_look_my_big_pic;
    }

    @Override
    public void initView(View contentView) {
        holder = new ViewHolder(contentView);
        int screenWidth = ScreenUtils.getScreenWidth();
        LayoutUtils.setLayoutHeight(holder.iv_head_pic, screenWidth);//正方形高度=宽度

        // Both action texts take two thirds of the screen width, e.g. 720 pixels on a 1080-pixel
        // screen.
        int width = screenWidth * 2 / 3;
        LayoutUtils.setLayoutWidth(holder.tv_exchange_pendant, width);
        LayoutUtils.setLayoutWidth(holder.tv_exchange_portrait, width);
    }

    @Override
    public void setListener() {
        holder.iv_close.setOnClickListener(this);
        holder.tv_exchange_pendant.setOnClickListener(this);
        holder.tv_exchange_portrait.setOnClickListener(this);
        holder.iv_save_pic.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // Turning clipping off and using MATCH_PARENT both ways lets the window extend past the
        // normal screen bounds and cover everything.
        setClippingEnabled(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupEnterAndExit);
        //加载头像
        GlobalUtil.imageLoad(holder.iv_head_pic, completeHeadPic);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_save_pic:
                // A true return saves at once; otherwise saving waits for onGranted, and a denial
                // shows an explanation dialog instead.
                if (GeneralUtils.applyExternalStoragePower(context,
                        "需要授权存储空间权限，以存放下载的图片。", new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                savePic();
                            }

                            @Override
                            public void onDenied() {
                                GeneralUtils.showPermissionDialog(context,
                                        "需要授权存储空间权限，以存放下载的图片。");
                            }
                        }))
                    savePic();
                break;
            case R.id.tv_exchange_pendant:
                dismiss();
                PortraitPendantShopActivity.start(context);
                break;
            case R.id.tv_exchange_portrait:
                dismiss();
                //点击更换头像事件
                if (clickListener != null)
                    clickListener.onClick(0);
                break;
        }
    }

    private void savePic() {
        // A null drawable means the avatar never loaded, so nothing is downloaded.
        if (holder.iv_head_pic.getDrawable() == null) {
            ToastUtil.showToast("图片加载失败!");
            return;
        }
        File file = new File(GlobalUtil.MY_PICTURE_PATH, "英语配音狂头像_" + GlobalUtil.getCurrentTime() + ".jpg");
        // Fetches completeHeadPic again into the file built above; the success toast and media
        // refresh happen only in onResponse.
        HttpUtil.downLoadFile(completeHeadPic, file.getAbsolutePath(), new MyFileCallBack() {
            @Override
            public void onResponse(File response, int id) {
                super.onResponse(response, id);
                ToastUtil.showToast("头像已成功保存到本地!");
                //刷新媒体库
                GeneralUtils.updateMedia(file);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
                ToastUtil.showToast("头像保存失败!");
            }
        });
    }

    /**
     * Looks up each view once from the inflated root so the hooks above don't search the tree
     * again.
     */
    public static class ViewHolder {
        public View rootView;
        public View v_state;
        public ImageView iv_close;
        public PhotoView iv_head_pic;
        public TextView tv_exchange_portrait, tv_exchange_pendant;
        public ImageView iv_save_pic;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.v_state = rootView.findViewById(R.id.v_state);
            this.iv_close = rootView.findViewById(R.id.iv_close);
            this.iv_head_pic = rootView.findViewById(R.id.iv_head_pic);
            this.tv_exchange_portrait = rootView.findViewById(R.id.tv_exchange_portrait);
            this.tv_exchange_pendant = rootView.findViewById(R.id.tv_exchange_pendant);
            this.iv_save_pic = rootView.findViewById(R.id.iv_save_pic);
        }
    }

}
