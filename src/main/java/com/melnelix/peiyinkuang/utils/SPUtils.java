package com.melnelix.peiyinkuang.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnelix.peiyinkuang.base.MyApplication;


/**
 * SharedPreferences by file name (getInstance("userInfo") is the file SettingUtil uses; getInstance() the
 * app's general one). The static setParam/getParam keep values in SettingUtil's file.
 */
public class SPUtils {

    private static final String DEFAULT_NAME = "spUtils";

    private final SharedPreferences sp;

    private SPUtils(String name) {
        sp = MyApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    /** The file's preferences (the platform keeps one SharedPreferences per file name). */
    public static SPUtils getInstance(String spName) {
        return new SPUtils(spName);
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public void clear() {
        sp.edit().clear().apply();
    }

    /**
     * Saves a String, Integer, Boolean, Float or Long value in SettingUtil's file.
     */
    public static void setParam(Context context, String key, Object value) {
        SettingUtil.putParam(key, value);
    }

    /**
     * Reads a value saved by setParam; the default also gives the type.
     */
    public static Object getParam(Context context, String key, Object defaultValue) {
        return SettingUtil.getParam(key, defaultValue);
    }

    public static void removeParam(Context context, String key) {
        Context c = context != null ? context : MyApplication.getAppContext();
        c.getSharedPreferences(SettingUtil.FILE_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
