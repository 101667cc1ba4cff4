// Stand-in for lzy ImagePicker's ImageLoader (fork taking the image's Uri): how the picker's screens load their images.
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {

    /** A grid thumbnail: path is the local file, uri its MediaStore address (may be null). */
    void displayImage(Activity activity, String path, Uri uri, ImageView imageView, int width, int height);

    /** A full-size image for previewing or cropping. */
    void displayImagePreview(Activity activity, String path, Uri uri, ImageView imageView, int width, int height);
}
