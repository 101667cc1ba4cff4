/*
 * Static helpers that resize a view by rewriting its current LayoutParams, detect when a
 * RecyclerView has come to rest on its last item, and give an EditText a single input filter. The
 * size helpers do nothing for a null view or for a view whose LayoutParams are still null, such as
 * a view built in code and not yet added to a parent. All sizes are in pixels.
 */
package com.melnelix.peiyinkuang.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayoutUtils {
    public static void setLayoutHeight(View view, int h) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            return;
        }
        p.height = h;
        view.setLayoutParams(p);
    }

    public static void setLayoutWidth(View view, int w) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            return;
        }
        p.width = w;
        view.setLayoutParams(p);
    }

    /**
     * 设置View宽度为屏幕宽度的几分之几
     * @param view
     * @param multiple
     */
    public static void setLayoutWidthForMultiple(View view, float multiple) {
        if (view == null) {
            return;
        }

        // The product is truncated: a 1080-pixel screen and multiple 0.33f give 356 (from 356.4).
        setLayoutWidth(view, (int) (ScreenUtils.getScreenWidth() * multiple));
    }

    /**
     * 设置View高度为屏幕宽度的几分之几
     * @param view
     * @param multiple
     */
    public static void setLayoutHeightForMultiple(View view, float multiple) {
        if (view == null) {
            return;
        }

        // Height is derived from the screen width, not the screen height: width 1080 and multiple
        // 0.5f give a height of 540.
        setLayoutHeight(view, (int) (ScreenUtils.getScreenWidth() * multiple));
    }

    public static void setLayoutParams(View view, int w, int h) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            return;
        }

        p.width = w;
        p.height = h;
        view.setLayoutParams(p);
    }

    /**
     * 设置宽度
     * @param view
     */
    public static void setLayoutWidthForScreenWidth(View view) {
        setLayoutWidth(view, ScreenUtils.getScreenWidth());
    }

    public static void setLayoutWidthForScreenHalfWidth(View view) {
        // Integer division drops the odd pixel, so a 1081-pixel screen gives 540.
        setLayoutWidth(view, ScreenUtils.getScreenWidth() / 2);
    }

    /**
     * Returns true only when scrolling is idle, the last visible adapter position is the last
     * index, and at least one child is attached; with 20 items and position 19 showing, it returns
     * true. The layout manager must be a LinearLayoutManager and an adapter must be set, or this
     * throws.
     */
    public static boolean getLinerRcvIsLoadMore(RecyclerView recyclerView, int scrollState) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int itemCount = recyclerView.getAdapter().getItemCount();
        //获取最后一个可见的ItemPosition
        int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
        int count = recyclerView.getChildCount();
        // 判断RecyclerView的状态是否为闲置，同时判断是否滚动到最后一行
        return scrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem == itemCount - 1 && count > 0;
    }

    /**
     * Same test for a GridLayoutManager; a partly filled last row still counts, because only the
     * last item's position is compared.
     */
    public static boolean getGridRcvIsLoadMore(RecyclerView recyclerView, int scrollState) {
        GridLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int itemCount = recyclerView.getAdapter().getItemCount();
        //获取最后一个可见的ItemPosition
        int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
        int count = recyclerView.getChildCount();
        // 判断RecyclerView的状态是否为闲置，同时判断是否滚动到最后一行
        return scrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem == itemCount - 1 && count > 0;
    }

    /**
     * Returning "" drops the inserted text and returning null keeps it. Only an insertion that is
     * exactly one space is rejected, so pasting "a b" still inserts its space. setFilters replaces
     * the whole filter array, which removes any earlier filter such as a length limit, here and in
     * the two methods below.
     */
    public static void setEditTextInhibitInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" "))
                    return "";
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }

    public static void setEditTextInhibitInputSpeChat(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // One match anywhere rejects the whole inserted chunk, so pasting "ab!" inserts
                // nothing.
                String speChat = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                Pattern pattern = Pattern.compile(speChat);
                Matcher matcher = pattern.matcher(source.toString());
                if (matcher.find())
                    return "";
                else
                    return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }

    public static void setEditTextEmojiInputSpeChat(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // A SURROGATE char is one half of a character outside the Basic Multilingual
                // Plane, as most emoji are; one such char rejects the whole inserted range.
                for (int index = start; index < end; index++) {
                    int type = Character.getType(source.charAt(index));
                    if (type == Character.SURROGATE) {
                        return "";
                    }
                }
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }


}
