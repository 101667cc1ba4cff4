/*
 * Shows a list of ad images as rounded pages in a ViewPager with a row of dot indicators, and
 * advances the page every five seconds through a Handler loop. setFocusList stores the list of
 * maps and calls setData. setData rebuilds pages and dots, installs the adapter and a page
 * listener that keeps the dots and currentPage in step, then calls scrollPager to restart the
 * loop. The isScroll flag decides whether each handled message schedules the next one. onPause
 * clears it, onResume restarts the loop if it was cleared, and onDestroy removes pending messages
 * and drops the handler.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.elective.adapter.GuangGaoPagerAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 配音广告自定义View
 */
public class DubAdvCustomView extends FrameLayout {
    private static final int PHOTO_CHANGE_TIME = 5000; // 图片切换时间,5秒
    private LinearLayout llPoint;// 放置指点的 LinearLayout
    private ViewPager vpAdv;// 滚动广告 ViewPager
    private List focusList;
    private ImageView[] pointArr;// 保存指点的数组
    private ArrayList<View> focusImageList;
    private Context context;
    private boolean isScroll = true;
    /**
     * Kept modulo the page count by onPageSelected, and reused by setData so that a refreshed list
     * opens near the same page.
     */
    private int currentPage = 0;// 广告栏的当前显示图片索引/

    private Handler guangGaoHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message moves one page forward and, while isScroll holds, schedules the next
            // one 5000 ms later, which forms the carousel loop.
            if (msg.what == 0) {
                //防止空指针
                if (focusImageList == null) {
                    return;
                }
                currentPage = vpAdv.getCurrentItem() + 1;

                // With more than two pages the raw next index is passed on; with one or two pages
                // it wraps, e.g. two pages at index 1 go to 2 % 2 = 0.
                if (focusImageList.size() > 2) {
                    vpAdv.setCurrentItem(currentPage, true);
                } else if (focusImageList.size() != 0) {
                    vpAdv.setCurrentItem(currentPage % focusImageList.size(), true);
                }
                // After onPause, a message already queued still turns the page once but schedules
                // nothing further.
                if (isScroll) {
                    guangGaoHandler.sendEmptyMessageDelayed(0, PHOTO_CHANGE_TIME);
                }
            }
        }
    };

    public DubAdvCustomView(Context context) {
        this(context, null);
    }

    public DubAdvCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DubAdvCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public DubAdvCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    /**
     * init方法
     */
    private void init() {
        LayoutInflater.from(context).inflate(R.layout.layout_dub_adv_view, this);
        llPoint = findViewById(R.id.ll_point);
        vpAdv = findViewById(R.id.vp_adv);
    }

    public void setFocusList(List focusList) {
        this.focusList = focusList;
        setData();
    }

    /**
     * 设置广告控件的展示效果
     */
    private void setData() {
        if (focusList == null || focusList.isEmpty()) {
            return;
        }

        // Stops rescheduling while the lists are rebuilt; scrollPager at the end sets the flag
        // back.
        isScroll = false;

        llPoint.removeAllViews();// 先清空所有的圆点

        // 显示图片的配置
        if (focusImageList == null) {// 将图片装载进 ArrayList
            focusImageList = new ArrayList<>();
        } else {
            focusImageList.clear();
        }

        for (int i = 0; i < focusList.size(); i++) {

            if (context == null) {
                return;
            }

            SelectableRoundedImageView imageView = new SelectableRoundedImageView(context);
            imageView.setCornerRadiiDP(10, 10, 10, 10);
            imageView.setBorderWidthDP(0);
            imageView.setOval(false);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            String adValue;
            String adIden;
            String imagePath;

            // Each list entry must be a Map; a missing adValue falls back to "-1", and a missing
            // adIden or imagePath falls back to an empty string.
            Map map = (Map) focusList.get(i);
            Object adValueObj = map.get("adValue");
            adValue = (adValueObj == null ? "-1" : adValueObj.toString());
            Object adIdenObj = map.get("adIden");
            adIden = (adIdenObj == null ? "" : adIdenObj.toString());
            Object imagePathObj = map.get("imagePath");
            imagePath = (imagePathObj == null ? "" : imagePathObj.toString());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageView.setTransitionName(getResources().getString(R.string.transition_set_icon));// 设置转场动画。
            }

            // The listener captures this entry's adIden and adValue, so each page opens its own
            // ad.
            imageView.setOnClickListener(v ->
                    GeneralUtils.advJumpEvent(context, adIden, adValue));

            GlobalUtil.imageLoad(imageView, "https://media.example" + imagePath, false);// 加载图片
            // Wrapping the image gives each page 14dp of padding on all sides around the rounded
            // image.
            LinearLayout pageLayout = new LinearLayout(context);
            // 四周边距显示
            int paddingPixel = DensityUtil.dip2px(context, 14);
            pageLayout.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
            pageLayout.addView(imageView);
            // The layout params exist only after addView into the LinearLayout, which is why they
            // are read here and widened to fill the page.
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(layoutParams);

            focusImageList.add(pageLayout);
        }

        // 显示指点的配置
        pointArr = new ImageView[focusImageList.size()];// 创建小点的数目
        for (int i = 0; i < focusImageList.size(); i++) {// 给数组赋值
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            pointArr[i] = imageView;

            if (i == 0) {
                pointArr[i].setBackgroundResource(R.mipmap.dot_foused);// 设置默认图标
            } else {
                pointArr[i].setBackgroundResource(R.mipmap.dot_normal);
            }
            // These 15x15 params with 10px side margins are the ones used when adding the dot,
            // replacing the 10x10 params set above.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(15, 15));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            llPoint.addView(imageView, layoutParams);// 设置指点圆点之间的间距
        }

        GuangGaoPagerAdapter guangGaoAdapter = new GuangGaoPagerAdapter(focusImageList);

        vpAdv.setAdapter(guangGaoAdapter);//设置内容
        // Restores the earlier position wrapped to the new count, e.g. currentPage 4 with three
        // pages opens page 1.
        vpAdv.setCurrentItem(currentPage % focusImageList.size());
        // Clearing first keeps repeated setFocusList calls from stacking listeners.
        vpAdv.clearOnPageChangeListeners();
        vpAdv.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions are reduced modulo the page count, so the dots and currentPage stay
                // within range.
                currentPage = position % focusImageList.size();
                setImageBackground(position % focusImageList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // 更新图标之后需要重置图片滑动效果
        scrollPager();
    }

    /**
     * 设置选中的状态
     *
     * @param selectedIndex 选中的指点索引
     */
    private void setImageBackground(int selectedIndex) {
        // Focuses only the dot at selectedIndex and resets every other dot.
        for (int i = 0; i < pointArr.length; i++) {
            if (i == selectedIndex) {
                pointArr[i].setBackgroundResource(R.mipmap.dot_foused);
            } else {
                pointArr[i].setBackgroundResource(R.mipmap.dot_normal);
            }
        }
    }

    private void scrollPager() {
        isScroll = true;
        // 定时轮播
        if (guangGaoHandler != null) {
            // Removing pending messages first keeps a single loop running, since two queued
            // messages would double the paging speed.
            guangGaoHandler.removeCallbacksAndMessages(null);
            guangGaoHandler.sendEmptyMessageDelayed(0, PHOTO_CHANGE_TIME);
        }
    }

    public void onResume() {
        // Restarts only when scrolling was stopped, so a resume without a prior pause does not
        // reset the timer.
        if (!isScroll) {
            if (guangGaoHandler != null) {
                isScroll = true;
                guangGaoHandler.removeCallbacksAndMessages(null);
                guangGaoHandler.sendEmptyMessageDelayed(0, PHOTO_CHANGE_TIME);
            }
        }
    }

    public void onPause() {
        isScroll = false;
    }

    public void onDestroy() {
        isScroll = false;
        if (guangGaoHandler != null) {
            guangGaoHandler.removeCallbacksAndMessages(null);
            // With the handler set to null, later scrollPager or onResume calls start nothing.
            guangGaoHandler = null;
        }
    }
}
