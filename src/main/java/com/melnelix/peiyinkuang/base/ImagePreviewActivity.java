/*
 * Shows a full-screen, swipeable preview of the images passed in the launching Intent, with one
 * indicator dot per image. onCreate hides the status and navigation bars, then initViews reads the
 * extras, builds the dots and hooks page changes to updateDots, and setupAdapter attaches the
 * pager adapter and jumps to the starting page. Tapping a photo and pressing back both leave
 * through exitWithAnimation.
 */
package com.melnelix.peiyinkuang.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.view.ViewPagerFixed;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.adapter.ImagePreviewPageAdapter;

import java.util.ArrayList;

public class ImagePreviewActivity extends BaseActivity {

    protected ViewPagerFixed viewPager;
    protected ImagePreviewPageAdapter adapter;
    protected ArrayList<ImageItem> images;
    private int currentPosition = 0;
    /**
     * One dot per image, in the same order as images.
     */
    private ImageView[] dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //隐藏状态栏
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview_92);
        initViews();
        // setupAdapter must follow initViews, since it reads images and viewPager set there.
        setupAdapter();
    }

    /**
     * 初始化view视图
     */
    private void initViews() {
        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        LinearLayout llPoint = findViewById(R.id.ll_point);


        Intent intent = getIntent();
        // currentPosition falls back to 0 when the extra is absent.
        currentPosition = intent.getIntExtra("currentPosition", 0);
        // The caller must pass an ArrayList<ImageItem> under "data"; if it is missing, images is
        // null and the images.size() call below throws.
        images = (ArrayList<ImageItem>) getIntent().getSerializableExtra("data");

        viewPager.setPageMargin(20);

        //设置点容器
        dots = new ImageView[images.size()];

        for (int i = 0; i < images.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(5, 5));
            dots[i] = imageView;
            // Only the first dot starts focused; later changes come from onPageSelected.
            if (i == 0) {
                dots[i].setBackgroundResource(R.mipmap.dot_foused);
            } else {
                dots[i].setBackgroundResource(R.mipmap.dot_normal);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(10, 10));
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            llPoint.addView(imageView, lp);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                updateDots(position);
            }
        });


    }

    /**
     * 更新指示点的背景
     */
    private void updateDots(int position) {

        // Exactly one dot is focused when position is within range; an out-of-range position
        // leaves every dot normal.
        for (int i = 0; i < dots.length; i++) {
            if (i == position) {
                dots[i].setBackgroundResource(R.mipmap.dot_foused);
            } else {
                dots[i].setBackgroundResource(R.mipmap.dot_normal);
            }
        }
    }

    /**
     * 设置数据适配器
     */
    private void setupAdapter() {
        adapter = new ImagePreviewPageAdapter(this, images);
        adapter.setPhotoTapListener(new ImagePreviewPageAdapter.PhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                exitWithAnimation();
            }
        });
        viewPager.setAdapter(adapter);
        // false jumps straight to the starting page without a scroll animation.
        viewPager.setCurrentItem(currentPosition, false);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; exitWithAnimation finishes the activity itself so the
        // custom transition applies.
        exitWithAnimation();
    }

    /**
     * 自定义退出动画
     */
    private void exitWithAnimation() {
        finish();
        // Called right after finish so the closing uses the scale exit animation instead of the
        // default one.
        overridePendingTransition(R.anim.anim_enter_no_any, R.anim.anim_scale_activity_exit);
    }

}
