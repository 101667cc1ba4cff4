// Stand-in for lzy ImagePicker's ImageItem (fork with bigUrl): one picked or shown image.
package com.lzy.imagepicker.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class ImageItem implements Serializable {

    public String name;
    /** Local file path. */
    public String path;
    public long size;
    public int width;
    public int height;
    public String mimeType;
    public long addTime;
    /** Address of the full-size image, for images shown from the network. */
    public String bigUrl;

    public ImageItem() {
    }

    /** Two items are the same image when their paths match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageItem)) {
            return false;
        }
        ImageItem other = (ImageItem) o;
        return path != null && TextUtils.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : super.hashCode();
    }
}
