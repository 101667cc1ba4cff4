package com.melnelix.peiyinkuang.base;

import android.content.Context;

/**
 * Web page screen opened from adverts and notices: the same page screen as Html5Activity, as a
 * separate activity of its own.
 */
public class Html5Activity2 extends Html5Activity {

    public static void start(Context context, String url, String title) {
        context.startActivity(buildIntent(context, Html5Activity2.class, url, null, title));
    }
}
