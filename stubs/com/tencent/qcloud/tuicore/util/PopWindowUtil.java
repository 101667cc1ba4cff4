// Stand-in for the Tencent chat kit core (TUICore): shows a view as a pop-up at a point of a parent view.
package com.tencent.qcloud.tuicore.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopWindowUtil {
    /** x and y are relative to parent's top left corner. */
    public static PopupWindow popupWindow(View popView, View parent, int x, int y) {
        PopupWindow window = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        window.showAtLocation(parent, Gravity.TOP | Gravity.START, location[0] + x, location[1] + y);
        return window;
    }
}
