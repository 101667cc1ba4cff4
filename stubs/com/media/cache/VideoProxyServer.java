// Stand-in for the private video cache com.media.cache.VideoProxyServer: gives a player the cached local copy of a video URL when there is one, else the URL itself.
package com.media.cache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VideoProxyServer {

    private final File cacheDir;

    public VideoProxyServer(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        cacheDir = new File(base, "video-cache");
    }

    /**
     * Returns a playable address for url: the cached file's URI when the whole video is cached and
     * allowCachedFileUri is set, else url unchanged.
     */
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (isCached(url)) {
            return allowCachedFileUri ? Uri.fromFile(getCacheFile(url)).toString() : url;
        }
        return url;
    }

    public boolean isCached(String url) {
        File file = getCacheFile(url);
        return file.isFile() && file.length() > 0;
    }

    public String getCachedPath(String url) {
        return getCacheFile(url).getAbsolutePath();
    }

    private File getCacheFile(String url) {
        String path = Uri.parse(url).getPath();
        String extension = "";
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
                extension = path.substring(dot);
            }
        }
        return new File(cacheDir, md5(url) + extension);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return String.valueOf(text.hashCode());
        }
    }
}
