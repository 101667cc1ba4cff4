package com.melnelix.peiyinkuang.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.d.a.b.c_2;
import com.d.a.b.d_2;
import com.lzy.imagepicker.a.a_2;
import com.melnelix.peiyinkuang.R;

public class ImagePickerImageLoader implements a_2 {

    @Override
    public void a(Activity activity, String path, Uri uri, ImageView imageView, int width, int height) {
        c_2 options = new c_2.a_2()
                .a(R.drawable.ic_default_image)
                .b(R.drawable.ic_default_image)
                .a(Bitmap.Config.RGB_565)             // 设置图片的解码类型
                .c(true)
                .b(false)
                .a(true)
                .a();
        String realPath = "file://" + path;
        d_2.a().a(realPath, imageView, options);
    }

    @Override
    public void b(Activity activity, String path, Uri uri, ImageView imageView, int width, int height) {
        c_2 options = new c_2.a_2()
                .a(Bitmap.Config.RGB_565)             // 设置图片的解码类型
                .b(false)
                .c(true)
                .a();
        String realPath = "file://" + path;
        d_2.a().a(realPath, imageView, options);
    }
}
