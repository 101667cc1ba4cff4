package com.melnelix.peiyinkuang.utils;

import android.os.Handler;

import com.melnelix.peiyinkuang.api.ApiParams;

import java.io.File;

/**
 * Head portrait pictures: the folder their scaled copies and crops go to, and the upload of a new head
 * portrait.
 */
public class TakePhoto {

    public static String picPhotoPathDir = GlobalUtil.HEAD_PORTRAIT_PATH;

    /**
     * A new file in the picture folder for a crop or a scaled copy.
     */
    public static File getPath() {
        FileUtil.createOrExistsDir(picPhotoPathDir);
        return new File(picPhotoPathDir, "img_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Uploads the picture at path (scaled down first) as the user's head portrait; the server's answer
     * comes to the handler as message what.
     */
    public static void send(Handler handler, String path, int what) {
        File file = ChoocePhoto.compressImage(path);
        ApiParams params = new ApiParams();
        params.put("token", SettingUtil.getUserToken());
        params.put("currentTime", System.currentTimeMillis());
        HttpUtil.sendFileEncode(params.build(), GlobalUtil.UPLOAD_HEAD_PORTRAIT, file, handler, what, -1L);
    }

    /**
     * Deletes the scaled copies and crops.
     */
    public static void deleteCacheImg() {
        FileUtil.deleteFilesInDir(picPhotoPathDir);
    }
}
