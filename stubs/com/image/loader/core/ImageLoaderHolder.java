// Stand-in for com.image.loader.core.ImageLoaderHolder: hands on Universal-Image-Loader's shared ImageLoader.
package com.image.loader.core;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class ImageLoaderHolder {

    private ImageLoaderHolder() {
    }

    public static ImageLoader getInstance() {
        return ImageLoader.getInstance();
    }
}
