// Stand-in for the Tencent chat kit (TUIChat): the frame of one chat row: time, revoke notice, avatars, name and the message body frame.
package com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qcloud.tuicore.util.AvatarUtil;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MaxWidthFrameLayout;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MaxWidthLinearLayout;

public class MessageRowView extends LinearLayout {
    final TextView chatTimeText;
    final TextView revokeText;
    final LinearLayout contentRow;
    final ImageView leftUserIcon;
    final ImageView rightUserIcon;
    final MaxWidthLinearLayout msgArea;
    final TextView usernameText;
    final MaxWidthFrameLayout msgContentFrame;

    public MessageRowView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = AvatarUtil.dp(context, 8);
        setPadding(pad, pad / 2, pad, pad / 2);

        chatTimeText = new TextView(context);
        chatTimeText.setPadding(pad, pad / 4, pad, pad / 4);
        LayoutParams centered = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centered.gravity = Gravity.CENTER_HORIZONTAL;
        centered.bottomMargin = pad / 2;
        addView(chatTimeText, centered);

        revokeText = new TextView(context);
        LayoutParams centered2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centered2.gravity = Gravity.CENTER_HORIZONTAL;
        addView(revokeText, centered2);

        contentRow = new LinearLayout(context);
        contentRow.setOrientation(HORIZONTAL);
        addView(contentRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        leftUserIcon = new ImageView(context);
        leftUserIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        contentRow.addView(leftUserIcon);

        msgArea = new MaxWidthLinearLayout(context);
        msgArea.setOrientation(VERTICAL);
        LayoutParams areaParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        areaParams.leftMargin = pad;
        areaParams.rightMargin = pad;
        contentRow.addView(msgArea, areaParams);

        usernameText = new TextView(context);
        msgArea.addView(usernameText);
        msgContentFrame = new MaxWidthFrameLayout(context);
        msgArea.addView(msgContentFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        rightUserIcon = new ImageView(context);
        rightUserIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        contentRow.addView(rightUserIcon);
    }
}
