/*
 * Pages a list of images in a ViewPager, each page a zoomable PhotoView with a progress bar and an
 * optional save button. A page first shows the item's path and then loads its bigUrl, toggling the
 * progress bar through load events. Saving hashes bigUrl into a file name under the picture folder
 * and downloads only if that file is absent. Taps on a photo are forwarded to the tap listener.
 */
package com.melnelix.peiyinkuang.base.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Call;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePreviewPageAdapter extends PagerAdapter {

    /**
     * Must be non-null, since the page count reads its size directly.
     */
    private ArrayList<ImageItem> items;
    private LayoutInflater inflater;
    public PhotoTapListener tapListener;
    private CustomImageLoader customLoader;
    /**
     * Chosen at construction; when false the save button keeps its layout visibility and gets no
     * click handler.
     */
    private boolean showDownload = false;

    public ImagePreviewPageAdapter(Context context, ArrayList<ImageItem> images, boolean showDownload) {
        this.items =  images;
        this.showDownload = showDownload;
        inflater = LayoutInflater.from(context);
    }

    public ImagePreviewPageAdapter(Context context, ArrayList<ImageItem> images) {
        this(context, images, false);
    }

    public void setPhotoTapListener(PhotoTapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public int getCount() {
        // Throws if the adapter was built with a null list.
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Each page's root view is the key returned by instantiateItem, so a page matches its key
        // only by identity.
        return view == obj;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting no fixed position makes the pager drop and rebuild every page after
        // notifyDataSetChanged, so list edits always show.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflating without a parent yields fresh layout params, and the view is added to the
        // container further down.
        View bannerView = inflater.inflate(R.layout.item_image_preview_vp, null);
        PhotoView imageView = (PhotoView) bannerView.findViewById(R.id.pv);
        ProgressBar loading = (ProgressBar) bannerView.findViewById(R.id.loading);
        ImageView iv_photo_download = (ImageView) bannerView.findViewById(R.id.iv_photo_download);
        ImageItem bean = items.get(position);
        // The large image URL serves both the save button and the full-size load.
        String bigUrl = bean.bigUrl;
        if (showDownload) {
            iv_photo_download.setVisibility(View.VISIBLE);
            iv_photo_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hashing the URL gives the same file name on every tap, so a second tap finds
                    // the file saved by the first.
                    String fileKey = FileUtil.hashKeyForDisk(bigUrl);
                    String newCachePath = GlobalUtil.MY_PICTURE_PATH+fileKey+".jpg";
                    FileUtil.existsMkdirs(GlobalUtil.MY_PICTURE_PATH);
                    // An existing file is reported with its path and no download is made.
                    if (new File(newCachePath).exists()){
                        LogUtil.e("大图片存在了");
                        ToastUtil.showToast("图片已保存:"+newCachePath);
                    }else {
                        File saveFile = new File(newCachePath);
                        // The callback gets the target folder and file name taken from the same
                        // path passed to the download.
                        HttpUtil.downLoadFile(bigUrl, newCachePath, new MyFileCallBack(
                                saveFile.getParent(), saveFile.getName()) {
                            @Override
                            public void onError(Call call, Exception e, int i) {
                                ToastUtil.showToast("图片保存失败");
                            }

                            @Override
                            public void onResponse(File file, int i) {

                                ToastUtil.showToast("图片已保存:"+file.getAbsolutePath());
                            }
                        });
                    }
                }
            });
        }

        // When a custom loader is set, it alone loads the image and the progress bar is not driven
        // by this class.
        if (customLoader != null) {
            customLoader.loadImage(bean, imageView);
        } else {
            // The path is shown first, then the full-size request below replaces it in the same
            // view once it loads.
            ImageLoader.getInstance().displayImage(bean.path, imageView);
            // Full-size images are cached in memory and on disk and decoded as ARGB_8888 to keep
            // colour depth.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .build();

            ImageLoader.getInstance().displayImage(bigUrl, imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    loading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    String message = null;
                    // Each failure type maps to its own toast, and the progress bar is hidden in
                    // every case.
                    switch (failReason.getType()) {
                        case UNKNOWN:
                            message = "未知的错误";
                            break;
                        case DECODING_ERROR:
                            message = "图片无法显示";
                            break;
                        case NETWORK_DENIED:
                            message = "网络有问题，无法下载";
                            break;
                        case OUT_OF_MEMORY:
                            message = "图片太大无法显示";
                            break;
                        case IO_ERROR:
                            message = "下载错误";
                            break;
                    }
                    ToastUtil.showToast(message);
                    loading.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    loading.setVisibility(View.GONE);
                }
            });
        }

        imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // The listener is read at tap time, so one set after the page was built still
                // receives taps.
                if (tapListener != null) tapListener.onPhotoTap(view, x, y);
            }
        });

        // The same view is added to the container and returned as this page's key.
        container.addView(bannerView);
        return bannerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the page view itself, so removing it undoes instantiateItem.
        container.removeView((View) object);
    }

    public interface PhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    public interface CustomImageLoader {
        void loadImage(ImageItem item, ImageView imageView);
    }

}
