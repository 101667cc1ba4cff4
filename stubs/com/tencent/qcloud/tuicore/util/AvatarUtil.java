// Stand-in for the Tencent chat kit core (TUICore): avatars as a round placeholder shape, with the picture loaded over it when the app's image loader is set up.
package com.tencent.qcloud.tuicore.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AvatarUtil {
    public static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** radiusPx: corner radius of the placeholder; at least half the size makes it a circle. */
    public static void show(ImageView view, String url, int radiusPx) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(0xC5, 0xCA, 0xD6));
        shape.setCornerRadius(radiusPx);
        view.setBackground(shape);
        view.setImageDrawable(null);
        if (url != null && !url.isEmpty() && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(url, view);
        }
    }
}
