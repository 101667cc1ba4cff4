package com.melnelix.peiyinkuang.utils;

import android.content.Context;
import android.renderscript.RenderScript;

/**
 * Blur engine set up once for the app: the RenderScript context is made ahead of use, so the first blur
 * on a screen does not wait for it.
 */
public class BlurKit {

    private static RenderScript renderScript;

    public static synchronized void init(Context context) {
        if (renderScript == null) {
            renderScript = RenderScript.create(context.getApplicationContext());
        }
    }
}
