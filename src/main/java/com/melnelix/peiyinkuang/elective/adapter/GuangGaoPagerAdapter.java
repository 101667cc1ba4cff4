/*
 * Pages a caller-supplied list of views in a ViewPager and loops endlessly when there are more
 * than two. In that case getCount reports Integer.MAX_VALUE and instantiateItem folds each page
 * index back onto the list, so the same View objects are reused across pages.
 */
package com.melnelix.peiyinkuang.elective.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class GuangGaoPagerAdapter extends PagerAdapter {

    private ArrayList<View> views;

    public GuangGaoPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }


    @Override
    public int getCount() {
        if (views.size()>2)
            return Integer.MAX_VALUE;
        else
            return views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Folds the page index onto the list, so with 3 views position 7 maps to 1. The negative
        // branch applies only if a negative position arrives.
        int newPosition = position % views.size();
        if (newPosition < 0)
            newPosition=newPosition + views.size();
        
        View view = views.get(newPosition);
        //ViewPager需要验证添加进来的View是否已经有了父布局，所以我们也需要在这里进行一下检验
        ViewParent vp = view.getParent();
        // A view already shown at another index must leave its old parent first, because addView
        // throws for a child that already has a parent.
        if (vp != null) {
            ViewGroup parent = (ViewGroup) vp;
            parent.removeView(view);
        }
        container.addView(view);
        return view;
    }

    /**
     * Left empty, so views are never removed here, whereas the base PagerAdapter implementation
     * would throw.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

    }



}
