/*
 * Lists the user's music on three pages: published, under review and rejected. Each page is a
 * MyMusicPubListFragment that learns which page it is from the "type" argument 0, 1 or 2. The tab
 * strip, the three count texts and the ViewPager are kept in step: choosing a tab updates the text
 * colors and the page, and clicking a count text switches the page. The fragments report back
 * through setTabCount and refreshOtherFragments, and a finished upload comes back through
 * onActivityResult and opens the review page.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseBlackStatusActivity;
import com.melnelix.peiyinkuang.music.activity.MusicUploadActivity;
import com.melnelix.peiyinkuang.personalCenter.fragment.MyMusicPubListFragment;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;

import java.util.ArrayList;

/**
 * 我的音乐
 */
public class MyMusicActivity extends BaseBlackStatusActivity implements View.OnClickListener{

    private ImageView backIcon;
    private TextView titleText, uploadText;
    private TextView publishedText, auditText, rejectedText;
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * An index in this list is both the page position and the fragment's "type". The list is
     * filled once in setupViewPager and read by the refresh methods and onActivityResult.
     */
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(true);
        setContentView(R.layout.activity_my_music);
        initViews();
        setupViewPager();
        bindListeners();
    }

    private void initViews() {
        backIcon = findViewById(R.id.iv_return);
        titleText = findViewById(R.id.tv_title);
        uploadText = findViewById(R.id.tv_todo);
        publishedText = findViewById(R.id.tv_ispub);
        auditText = findViewById(R.id.tv_audit);
        rejectedText = findViewById(R.id.tv_notpass);
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);
        titleText.setText("我的音乐");
        uploadText.setText("上传音乐");
        Drawable upload = getResources().getDrawable(R.mipmap.icon_music_upload);
        //调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
        upload.setBounds(0, 0, upload.getMinimumWidth(),upload.getMinimumHeight());
        uploadText.setCompoundDrawables(null, null, upload, null);
        uploadText.setCompoundDrawablePadding(4);
        uploadText.setVisibility(View.VISIBLE);
    }

    private void bindListeners() {
        backIcon.setOnClickListener(this);
        uploadText.setOnClickListener(this);
        publishedText.setOnClickListener(this);
        auditText.setOnClickListener(this);
        rejectedText.setOnClickListener(this);
        // The chosen tab's count text turns white and the others turn gray. The pager is moved
        // only when it is not already on that page, so a tab change caused by a swipe sets nothing
        // again.
        tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                int position = tab.getPosition();
                updateTabColors(position);
                if(viewPager.getCurrentItem() != position) {
                    viewPager.setCurrentItem(position);
                }
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(XTabLayout.Tab tab) {

            }
        });
    }

    /**
     * Positions outside 0 to 2 leave all colors unchanged.
     */
    private void updateTabColors(int position) {
        if(position == 0) {
            publishedText.setTextColor(getResources().getColor(R.color.white));
            auditText.setTextColor(getResources().getColor(R.color.gray_686868));
            rejectedText.setTextColor(getResources().getColor(R.color.gray_686868));
        } else if(position == 1) {
            publishedText.setTextColor(getResources().getColor(R.color.gray_686868));
            auditText.setTextColor(getResources().getColor(R.color.white));
            rejectedText.setTextColor(getResources().getColor(R.color.gray_686868));
        } else if(position == 2) {
            publishedText.setTextColor(getResources().getColor(R.color.gray_686868));
            auditText.setTextColor(getResources().getColor(R.color.gray_686868));
            rejectedText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_audit:
                if(viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                }
                break;
            case R.id.tv_ispub:
                if(viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.tv_notpass:
                if(viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2);
                }
                break;
            case R.id.tv_todo:
                // 跳转到上传页面
                Intent intent = new Intent(MyMusicActivity.this, MusicUploadActivity.class);
                // Request code 3 is the code that onActivityResult matches.
                startActivityForResult(intent, 3);
                break;
        }
    }

    private void setupViewPager() {
        fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("已发布");
        titles.add("审核中");
        titles.add("未通过");
        // The loop index is both the list position and the "type" argument, so titles, fragments
        // and count texts line up by index.
        for(int i = 0; i < 3; i++) {
            MyMusicPubListFragment fragment = new MyMusicPubListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", i);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // With three pages, a limit of 3 keeps every page's view alive while it is off screen.
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * Resets the adapter of every page except pos; pos 0, for example, resets pages 1 and 2.
     */
    public void refreshOtherFragments(int pos) {
        for(int i = 0; i < fragments.size(); i++) {
            if(i == pos) {
                continue;
            }
            if(fragments.get(i) instanceof MyMusicPubListFragment) {
                ((MyMusicPubListFragment) fragments.get(i)).resetAdapter();
            }
        }
    }

    /**
     * type follows the page numbering 0 to 2, and other values are ignored.
     */
    public void setTabCount(int type, int total) {
        if(type == 0) {
            publishedText.setText(String.valueOf(total));
        } else if(type == 1) {
            auditText.setText(String.valueOf(total));
        } else if(type == 2) {
            rejectedText.setText(String.valueOf(total));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 3 with result code 100 counts as a finished upload. The pager then moves to
        // the review page and that page's fragment is refreshed.
        if (requestCode == 3 && resultCode == 100) {
            viewPager.setCurrentItem(1);
            Fragment fragment = fragments.get(1);
            if(fragment instanceof MyMusicPubListFragment) {
                ((MyMusicPubListFragment) fragment).refresh();
            }
        }
    }

    /**
     * Clears the adapter's fragment list after super.onDestroy; whether that list is the same
     * object as fragments depends on the adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(viewPager != null && viewPager.getAdapter() != null) {
            ((UserDubViewPagerAdapter) viewPager.getAdapter()).getFragments().clear();
        }
    }
}
