/*
 * Adapts the image picker's loader interface to Universal Image Loader, turning a local file path
 * into a file URI and showing it with either grid or preview display settings.
 */
package com.melnelix.peiyinkuang.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lzy.imagepicker.loader.ImageLoader;
import com.melnelix.peiyinkuang.R;

public class ImagePickerImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, Uri uri, ImageView imageView, int width, int height) {
        // Grid thumbnails show a placeholder while loading and on failure, cache only in memory,
        // honour EXIF rotation, and decode as RGB_565, which uses two bytes per pixel instead of
        // four.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_image)
                .showImageOnFail(R.drawable.ic_default_image)
                .bitmapConfig(Bitmap.Config.RGB_565)             // 设置图片的解码类型
                .considerExifParams(true)
                .cacheOnDisk(false)
                .cacheInMemory(true)
                .build();
        String realPath = "file://" + path;
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(realPath, imageView, options);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, Uri uri, ImageView imageView, int width, int height) {
        // Preview settings have no placeholder and turn on no memory cache, so each preview
        // decodes the file again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)             // 设置图片的解码类型
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();
        String realPath = "file://" + path;
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(realPath, imageView, options);
    }
}
