/*
 * Shows an image in a PopupWindow sized to the display, with pinch zoom, tap-to-close and an
 * optional save button. How the image loads depends on drawable. With no drawable, ImageLoader
 * loads the URL with its default options. A very tall drawable means the bitmap is fetched on an
 * AsyncTask. Otherwise ImageLoader shows the drawable as a placeholder while the full image loads.
 * When context is an Activity, full screen mode is entered before the popup opens and left again
 * when the popup is dismissed.
 */
package com.melnelix.peiyinkuang.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;

import java.io.File;

import okhttp3.Call;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 放大图片
 */

public class LookBigPicUtil {
    /**
     * view serves only as the anchor whose window the popup attaches to. url is the image to show
     * and to save. drawable, if given, decides the loading path.
     */
    public static void LookBigPic(final Context context, final String url, View view, Drawable drawable, boolean isNeedDownLoad) {
        //隐藏虚拟按键
        if (context instanceof Activity) {
            ScreenUtils.setFullScreen((Activity) context);
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        //屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;


        View mInflaterView = LayoutInflater.from(context).inflate(R.layout.layout_lookbigpic, null);
        // The popup covers the whole display in pixels; with clipping disabled, it is not pushed
        // inside the screen decorations and can cover the status bar.
        final PopupWindow mPopupWindow = new PopupWindow(mInflaterView, w, h);
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setWindowLayoutMode(w, h);

        PhotoView photoView = (PhotoView) mInflaterView.findViewById(R.id.photo_view);
        ImageView iv_photo_download = (ImageView) mInflaterView.findViewById(R.id.iv_photo_download);
        if (isNeedDownLoad) {
            iv_photo_download.setVisibility(View.VISIBLE);
            iv_photo_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FileUtil.hashKeyForDisk names the file from the URL; when that file already
                    // exists, the tap only reports its path and nothing is downloaded.
                    String key = FileUtil.hashKeyForDisk(url);
                    String savePath = GlobalUtil.MY_PICTURE_PATH + key + ".jpg";
                    FileUtil.existsMkdirs(GlobalUtil.MY_PICTURE_PATH);
                    File file = new File(savePath);
                    if (file.exists()) {
                        LogUtil.i("大图片存在了");
                        ToastUtil.showToast("图片已保存:" + savePath);
                    } else {
                        HttpUtil.downLoadFile(url, savePath, new MyFileCallBack() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                ToastUtil.showToast("图片保存失败");
                            }

                            @Override
                            public void onResponse(File response, int id) {
                                ToastUtil.showToast("图片已保存:" + response.getAbsolutePath());
                            }
                        });
                    }
                }
            });
        } else {
            iv_photo_download.setVisibility(View.GONE);
        }
        // Lets the user zoom up to nine times the fitted size.
        photoView.setMaximumScale(9);
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A tap on the photo closes the viewer, and the dismiss listener then restores the
                // screen.
                mPopupWindow.dismiss();
            }
        });
        photoView.setClickable(false);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        final ProgressBar progressBar = (ProgressBar) mInflaterView.findViewById(R.id.loading);
        // With no drawable, the default ImageLoader options apply and no progress bar is shown. On
        // failure, a URL such as .../base/a.jpg is reloaded as .../big/a.jpg; replace swaps every
        // /base/ in the string.
        if (drawable == null) {
            ImageLoader.getInstance().displayImage(url, photoView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (imageUri.contains("/base/")) {
                        String newUrl = imageUri.replace("/base/", "/big/");
                        GlobalUtil.imageLoad((PhotoView) view, newUrl);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            // Images more than five times taller than they are wide bypass ImageLoader for a
            // direct bitmap fetch. For example, a 100 by 600 drawable (600 > 500) takes this path,
            // while a 100 by 500 drawable does not.
            if (drawable.getMinimumHeight() > drawable.getMinimumWidth() * 5) {
                new AsyncTask<String, Void, Bitmap>() {
                    @Override
                    protected void onPreExecute() {
                        progressBar.setVisibility(View.VISIBLE);
                        super.onPreExecute();
                    }

                    @Override
                    protected Bitmap doInBackground(String... params) {
                        // Runs off the main thread; onPostExecute then sets the bitmap on the main
                        // thread and hides the spinner.
                        return GlobalUtil.getHttpBitmap(params[0]);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        LogUtil.e(bitmap.getWidth() + "");
                        photoView.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                        super.onPostExecute(bitmap);
                    }
                }.execute(url);
            } else {
                // RGB_565 halves memory per pixel compared with ARGB_8888 but drops alpha; the
                // drawable stays on screen until the full image arrives.
                DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(drawable)
                        .cacheInMemory(true).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage(url, photoView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View imageView) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View imageView, FailReason failReason) {
                        String message = null;
                        switch (failReason.getType()) {
                            // An IO error retries the /big/ URL when the URL contains /base/, then
                            // hides the spinner without a toast; the other reasons below end in a
                            // toast.
                            case IO_ERROR:
                                if (imageUri.contains("/base/")) {
                                    String newUrl = imageUri.replace("/base/", "/big/");
                                    GlobalUtil.imageLoad((PhotoView) imageView, newUrl);
                                }
                                progressBar.setVisibility(View.GONE);
                                return;
                            case DECODING_ERROR:
                                message = "图片无法显示";
                                break;
                            case NETWORK_DENIED:
                                message = "网络有问题，无法下载";
                                break;
                            case OUT_OF_MEMORY:
                                message = "图片太大无法显示";
                                break;
                            case UNKNOWN:
                                message = "未知的错误";
                                break;
                        }
                        ToastUtil.show(context, message);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedBitmap) {
                        progressBar.setVisibility(View.GONE);
                        // Sets the bitmap explicitly, in addition to ImageLoader's own display
                        // into photoView.
                        photoView.setImageBitmap(loadedBitmap);
                    }
                });
            }
        }

        mPopupWindow.setAnimationStyle(R.style.popupstyle);
        // Being focusable with a non-null background lets the back key dismiss the popup; the soft
        // input settings resize the window if a keyboard appears.
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //重新显示虚拟按键
                if (context instanceof Activity) {
                    ScreenUtils.cancelFullScreen((Activity) context);
                }
            }
        });
        // Placed at the top-left of the anchor's window with no gravity; at the full display size,
        // this covers the whole screen.
        mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
    }
}
