package com.melnelix.peiyinkuang.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Saving, loading and drawing bitmaps.
 */
public class BitmapUtil {

    private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || file == null) {
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the bitmap as JPEG; false when it cannot be written.
     */
    public static boolean savePictureByBitmap(Bitmap bitmap, File file) {
        return save(bitmap, file, Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * Saves the bitmap as PNG (keeps transparency); false when it cannot be written.
     */
    public static boolean savePNGPictureByBitmap(Bitmap bitmap, File file) {
        return save(bitmap, file, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * What the view shows now, as a bitmap of its size; null when it has no size yet.
     */
    public static Bitmap getViewBitmap(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Lays the view out at the given width (its height as it needs, at most height) and draws it, for
     * views that are not on screen.
     */
    public static Bitmap layoutWithLoadBitmap(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Downloads a picture; null when it cannot be had. Do not call on the main thread.
     */
    public static Bitmap getHttpBitmap(String url) {
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A picture file as a bitmap; null when it cannot be read.
     */
    public static Bitmap getLocalBitmap(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
