/*
 * Builds one row view per notice in setTextArrays, in list order, so the ViewFlipper's child index
 * is also an index into notices; getDisplayedData relies on that pairing. Flipping runs only with
 * two or more notices, whether set by setTextArrays or by a later start. stop and releaseResources
 * halt it, and releaseResources also drops the rows and the data.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melnelix.peiyinkuang.elective.model.Notice;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One-line notices (ads) that scroll up one after another every few seconds, each with its icon;
 * getDisplayedData tells which notice is showing (e.g. to follow it on a tap).
 */
public class MarqueeAdvView extends ViewFlipper {

    /**
     * The gap between flips, in milliseconds; each 500 ms slide happens inside it.
     */
    private static final int FLIP_INTERVAL_MS = 3000;
    private static final int ANIM_DURATION_MS = 500;
    private static final int TEXT_COLOR = 0xFF333333;

    /**
     * Copy of the shown notices, in the same order as the child rows, so row i shows
     * notices.get(i).
     */
    private final List<Notice> notices = new ArrayList<>();

    public MarqueeAdvView(Context context) {
        super(context);
        init();
    }

    public MarqueeAdvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFlipInterval(FLIP_INTERVAL_MS);
        // Y goes from 1 to 0 times the row's own height, so the new row starts one full row below
        // and slides up into place.
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(ANIM_DURATION_MS);
        // Y goes from 0 to -1 heights, so the old row slides up and out as the new one enters.
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        out.setDuration(ANIM_DURATION_MS);
        setInAnimation(in);
        setOutAnimation(out);
    }

    public void setTextArrays(List<Notice> list) {
        // Old rows and data are removed first, so a second call replaces the notices instead of
        // appending them. A null or empty list leaves the view empty and still.
        stopFlipping();
        removeAllViews();
        notices.clear();
        if (list == null || list.isEmpty()) return;
        notices.addAll(list);
        for (Notice notice : notices) {
            addView(createItem(notice));
        }
        if (notices.size() > 1) {
            startFlipping();
        }
    }

    private View createItem(Notice notice) {
        Context context = getContext();
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        // This is 18 dp in whole pixels. At density 3 it gives 54 px, and the gap to the text is a
        // third of that, 18 px.
        int iconSize = (int) (18 * getResources().getDisplayMetrics().density);
        // A notice with an empty icon path gets a text-only row, with no space kept for an icon.
        if (!TextUtils.isEmpty(notice.getIcon())) {
            ImageView icon = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
            params.rightMargin = iconSize / 3;
            item.addView(icon, params);
            // The notice holds a relative path, and it is prefixed with GlobalUtil.IP2 before
            // loading.
            GlobalUtil.imageLoadNoDefault(icon, GlobalUtil.IP2 + notice.getIcon());
        }
        TextView text = new TextView(context);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(TEXT_COLOR);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        text.setText(notice.getContent());
        // Width 0 with weight 1 gives the text the rest of the row, so long text is cut with an
        // ellipsis instead of widening the row.
        item.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return item;
    }

    /**
     * 当前显示的广告
     */
    public Notice getDisplayedData() {
        int index = getDisplayedChild();
        // Returns null when no row is showing, for example after releaseResources or an empty
        // setTextArrays.
        if (index < 0 || index >= notices.size()) return null;
        return notices.get(index);
    }

    public void start() {
        // The isFlipping check avoids restarting a running timer. With fewer than two notices this
        // does nothing, as in setTextArrays.
        if (notices.size() > 1 && !isFlipping()) {
            startFlipping();
        }
    }

    public void stop() {
        stopFlipping();
    }

    public void releaseResources() {
        stopFlipping();
        removeAllViews();
        notices.clear();
    }
}
