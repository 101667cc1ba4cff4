package com.melnelix.peiyinkuang.utils;

import android.graphics.Bitmap;

import com.blankj.utilcode.util.CacheDiskUtils;

/**
 * A disk cache with a lifetime per entry (in seconds), by cache name; the served utilcode CacheDiskUtils
 * does the work.
 */
public class CacheUtils {

    private final CacheDiskUtils cache;

    private CacheUtils(CacheDiskUtils cache) {
        this.cache = cache;
    }

    public static CacheUtils getInstance() {
        return new CacheUtils(CacheDiskUtils.getInstance());
    }

    public static CacheUtils getInstance(String cacheName) {
        return new CacheUtils(CacheDiskUtils.getInstance(cacheName));
    }

    public void put(String key, String value, int saveTime) {
        cache.put(key, value, saveTime);
    }

    public void put(String key, Bitmap value, int saveTime) {
        cache.put(key, value, saveTime);
    }

    /**
     * The cached text, or null when there is none or it has run out.
     */
    public String getString(String key) {
        return cache.getString(key);
    }

    public Bitmap getBitmap(String key) {
        return cache.getBitmap(key);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
