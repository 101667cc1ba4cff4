/*
 * Builds a black full-screen popup in code: a ViewPager filled by ImagePreviewPageAdapter, with a
 * counter TextView laid over its top. Both the constructor and the page listener call updateIndex,
 * so the counter follows the current page from the first page onward. The adapter's photo-tap
 * listener is the only path shown that closes the popup besides the window's own dismissal.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.base.adapter.ImagePreviewPageAdapter;

import java.util.ArrayList;

/**
 * Full-screen picture viewer over the page (the popup form of ImagePreviewActivity): the pictures
 * page sideways starting at the tapped one, "n/total" shows where one is, a tap on a picture
 * closes the viewer.
 */
public class ImagePreviewPopupWindow extends PopupWindow {

    private final ArrayList<ImageItem> images;
    private final ViewPager viewPager;
    private final TextView indexText;

    /**
     * @param showDownload 是否显示下载（保存图片）按钮
     */
    public ImagePreviewPopupWindow(Context context, ArrayList<ImageItem> images, int position, boolean showDownload) {
        super(context);
        // A null list becomes an empty one so the adapter and counter never get null; a non-null
        // list is used as given.
        this.images = images == null ? new ArrayList<>() : images;
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        root.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        indexText = new TextView(context);
        indexText.setTextColor(Color.WHITE);
        indexText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        FrameLayout.LayoutParams indexParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The counter sits 40dp below the top, converted with the screen density.
        indexParams.topMargin = (int) (40 * context.getResources().getDisplayMetrics().density);
        root.addView(indexText, indexParams);

        ImagePreviewPageAdapter adapter = new ImagePreviewPageAdapter(context, this.images, showDownload);
        adapter.setPhotoTapListener((view, x, y) -> dismiss());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                updateIndex(index);
            }
        });
        // The start page is clamped into range; e.g. position 7 with 5 images gives 4, and with no
        // images the upper bound is -1, so start is 0.
        int start = Math.max(0, Math.min(position, this.images.size() - 1));
        // Jumps without animation; updateIndex is then called directly, since no page change fires
        // when start is already the current item.
        viewPager.setCurrentItem(start, false);
        updateIndex(start);

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Lets the popup extend past the screen's normal bounds, so it can cover the whole
        // display.
        setClippingEnabled(false);
        setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }

    private void updateIndex(int index) {
        // Shows the 1-based position over the total, e.g. index 2 of 5 shows "3/5"; an empty list
        // shows no text.
        indexText.setText(images.isEmpty() ? "" : (index + 1) + "/" + images.size());
    }

    public void show(View parent) {
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
}
