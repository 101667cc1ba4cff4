package com.melnelix.peiyinkuang.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's cache: its size, clearing it, and dropping old played-video cache and temp drafts.
 */
public class DataCleanManager {

    /**
     * Cached videos and temp drafts older than this are dropped.
     */
    private static final long OUT_DATE = 7 * 24 * 60 * 60 * 1000L;

    private static File[] cacheDirs(Context context) {
        return new File[]{context.getCacheDir(), context.getExternalCacheDir(),
                new File(GlobalUtil.VIDEO_CACHE_PATH), new File(GlobalUtil.VOICE_CACHE_PATH),
                new File(GlobalUtil.TEMP_PATH)};
    }

    /**
     * The size of all cache folders as text, e.g. "12.5MB" ("0.0B" when empty).
     */
    public static String getTotalCacheSize(Context context) {
        long size = 0;
        for (File dir : cacheDirs(context)) {
            size += FileUtil.getFolderSize(dir);
        }
        return FileUtil.getFormatSize(size);
    }

    /**
     * Deletes what the cache folders hold.
     */
    public static void clearCache(Context context) {
        for (File dir : cacheDirs(context)) {
            if (dir != null) {
                FileUtil.deleteFilesInDir(dir.getAbsolutePath());
            }
        }
    }

    private static void deleteOlderThan(File dir, long before) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.lastModified() < before) {
                FileUtil.deleteDirs(child);
            }
        }
    }

    /**
     * Deletes played-video cache files older than a week.
     */
    public static void clearOutDateVideoCache() {
        deleteOlderThan(new File(GlobalUtil.VIDEO_CACHE_PATH), System.currentTimeMillis() - OUT_DATE);
    }

    /**
     * Deletes temp drafts older than a week.
     */
    public static void clearOutDateTempDrafts() {
        deleteOlderThan(new File(GlobalUtil.CACHE_DRAFTS_BOX), System.currentTimeMillis() - OUT_DATE);
    }
}
