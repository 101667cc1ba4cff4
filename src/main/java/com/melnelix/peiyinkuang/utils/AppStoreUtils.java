package com.melnelix.peiyinkuang.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melnelix.peiyinkuang.base.MyApplication;

/**
 * Opening the app's page in an app store.
 */
public class AppStoreUtils {

    /**
     * An intent that shows the given store page, or with no url the app's own page in the phone's store.
     */
    public static Intent getAppStoreIntent(String url) {
        Uri uri = TextUtils.isEmpty(url)
                ? Uri.parse("market://details?id=" + MyApplication.getAppContext().getPackageName())
                : Uri.parse(url);
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
