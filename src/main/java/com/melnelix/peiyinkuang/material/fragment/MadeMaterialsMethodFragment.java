/*
 * Offers three ways to make material: picking a video on the phone, opening the PC upload screen,
 * or reading the audit instructions. initView sizes the two upload images from the screen width
 * and routes all three clicks to onClick. A phone pick starts the system video chooser with
 * request code 1. onActivityResult turns the returned Uri into a file path and measures the
 * video's duration with a MediaPlayer. Only videos from 15 seconds to 4 minutes are passed on to
 * MaterialVideoCropActivity.
 */
package com.melnelix.peiyinkuang.material.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.material.activity.MaterialAuditInstructionsActivity;
import com.melnelix.peiyinkuang.material.activity.MaterialUploadForPCActivity;
import com.melnelix.peiyinkuang.material.activity.MaterialVideoCropActivity;
import com.melnelix.peiyinkuang.utils.ChoocePhoto;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.io.File;

/**
 * Description: 制作素材方式选择页面
 */
public class MadeMaterialsMethodFragment extends BaseFragment implements View.OnClickListener {
    private View contentView;
    private TextView tvAuditInstructions;

    public static MadeMaterialsMethodFragment newInstance() {
        return new MadeMaterialsMethodFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in contentView, so a recreated view reuses it and initView
        // runs only once.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_made_materials_method, container, false);
            initView();
        }
        return contentView;
    }

    private void initView() {
        tvAuditInstructions = contentView.findViewById(R.id.tv_audit_instructions);
        View ivUploadFromPhone = contentView.findViewById(R.id.iv_upload_from_phone);
        View ivUploadFromPc = contentView.findViewById(R.id.iv_upload_from_pc);
        // Both images get the same height: the screen width minus 28 dp, times 0.37. For example,
        // a 1080 px screen at density 3 gives (1080 - 84) * 0.37 = 368.52, which is truncated to
        // 368 px.
        int height = (int) ((ScreenUtils.getScreenWidth() - DensityUtil.dip2px(getContext(), 28)) * 0.37f);
        LayoutUtils.setLayoutHeight(ivUploadFromPhone, height);
        LayoutUtils.setLayoutHeight(ivUploadFromPc, height);
        // The instructions label is two thirds of the screen width; for example, 1080 * 2 / 3 =
        // 720 px.
        LayoutUtils.setLayoutWidth(tvAuditInstructions, (ScreenUtils.getScreenWidth() * 2) / 3);

        ivUploadFromPhone.setOnClickListener(this);
        ivUploadFromPc.setOnClickListener(this);
        tvAuditInstructions.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_upload_from_phone://手机上传
                // Below API 21 (Lollipop) only a toast is shown and no chooser opens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ToastUtil.showLongToast("很抱歉，当前设备暂不支持素材制作，感谢您的支持!");
                    return;
                }

                // Request code 1 must match the check in onActivityResult.
                ChoocePhoto.chooseVideo(this, 1);
                break;
            case R.id.iv_upload_from_pc://电脑上传
                MaterialUploadForPCActivity.start(getContext());
                break;
            case R.id.tv_audit_instructions://审核说明
                MaterialAuditInstructionsActivity.start(getContext());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode,  resultCode,  data);
        // Only results for request code 1 with non-null data are handled; anything else passes
        // through after the super call.
        if (requestCode == 1 && data != null) {//选择视频结果
            Uri uri = data.getData();
            if (uri != null) {
                // Resolves the picked Uri to a file path; a null or empty path ends with a failure
                // toast.
                String path = ChoocePhoto.getAudioRealFilePath(getActivity(), uri);
                LogUtil.i("视频路径:" + path);
                if (TextUtils.isEmpty(path)) {
                    ToastUtil.showToast("视频获取失败~");
                    return;
                }
                //判断视频时长
                File file = new File(path);
                // MediaPlayer.create returns null when the file can't be prepared, which is
                // treated as a failed pick.
                MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                if (mediaPlayer == null) {
                    ToastUtil.showToast("视频获取失败~");
                    return;
                }
                // The duration is in milliseconds. The player is released right away because it is
                // only used to measure.
                int duration = mediaPlayer.getDuration();
                mediaPlayer.release();

                //4分钟
                if (duration > 240000) {
                    ToastUtil.showLongToast("素材文件最短15秒，最长不超过4分钟，此视频已超过4分钟，请重新选择!");
                    return;
                }
                //15秒
                if (duration < 15000) {
                    ToastUtil.showLongToast("素材文件最短15秒，最长不超过4分钟，此视频少于15秒，请重新选择!");
                    return;
                }

                // Only a clip inside both limits reaches the crop screen, which receives the
                // resolved file path.
                MaterialVideoCropActivity.start(getActivity(), path);
            }
        }
    }
}
