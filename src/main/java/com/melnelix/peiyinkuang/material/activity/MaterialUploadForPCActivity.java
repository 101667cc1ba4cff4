/*
 * Shows a single tutorial image, loaded from a fixed remote address, full screen in its own
 * activity.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

/**
 * 素材电脑上传教程
 */
public class MaterialUploadForPCActivity extends BaseWhiteStatusActivity {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_upload_for_pc);
        initView();
        // Must run after initView, because the loader writes into the bound imageView.
        loadImage();
    }

    private void initView() {
        imageView = findViewById(R.id.iv_img);
    }

    private void loadImage(){
        String imagePath = "https://media.example/images/linshi/elementCourseForPC.png";
        GlobalUtil.imageLoadNoLoadingPic(imageView,imagePath,false, Bitmap.Config.ARGB_8888);
    }

    public static void start(Context context) {
        // A null context makes start a no-op instead of throwing.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MaterialUploadForPCActivity.class);
        context.startActivity(intent);
    }
}
