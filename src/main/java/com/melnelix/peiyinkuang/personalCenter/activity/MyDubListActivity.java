/*
 * Shows the signed-in user's dubbing work in a three-page pager of published dubs, joint dubs and
 * drafts, with a row of header counters that mirror the selected page. onCreate reads the intent
 * extras, inflates the layout, finds the views, builds the pager and tabs, counts draft folders on
 * disk and then wires the clicks, and each step depends on the one before it. Selecting a tab
 * turns its header counter pink and, for page 0, shows an icon in that tab's custom view.
 * Reselecting page 0, or tapping the counter of the page already shown, opens a filter popup that
 * is built once and reused, and whose picks are posted on EventBus as DubSelectEvent.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.androidkun.xtablayout.XTabLayout;
import com.lzy.imagepicker.view.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.adapter.BaseFragmentPagerAdapter;
import com.melnelix.peiyinkuang.base.TabLayoutMediator;
import com.melnelix.peiyinkuang.base.event.DubSelectEvent;
import com.melnelix.peiyinkuang.show.db.DraftsBoxDao;
import com.melnelix.peiyinkuang.show.activity.ShareToMakeMoneyDetailActivity;
import com.melnelix.peiyinkuang.show.adapter.DubSelectRcvAdapter;
import com.melnelix.peiyinkuang.show.fragment.DraftsBoxFragment;
import com.melnelix.peiyinkuang.show.fragment.UserDubCombinListFragment;
import com.melnelix.peiyinkuang.show.fragment.UserDubListFragment;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import pl.droidsonroids.gif.GifImageView;

/**
 * 我的配音界面
 */

public class MyDubListActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private ImageView   backButton;
    private TextView    groupNameView;
    private GifImageView moreButton;
    /**
     * The header counters are bound to positions by setTabCount and updateTabColor: publishedTab
     * is index 0, unpublishedTab is index 1, draftsTab is index 2, and listensTab is index 3 for
     * counts only.
     */
    private TextView    publishedTab;
    private TextView    listensTab;
    private TextView    unpublishedTab;
    private TextView    draftsTab;
    private RelativeLayout headLayout;
    private XTabLayout tabLayout;
    private ViewPager2 contentPager;

    /**
     * Holds the page fragments in pager order (0 published, 1 joint dubs, 2 drafts) and is cleared
     * in onDestroy.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Stays null until the first filter request, then holds the one popup that later requests show
     * again.
     */
    private PopupWindow  selectPopup;

    /**
     * The title text inside tab 0's custom view, set by createTabView; it stays null until then,
     * so every use checks for null.
     */
    private TextView          tabTitleView;
    /**
     * The number of draft folders that countLocalDubs matched, shown on counter index 2.
     */
    private int               localDubCount;
    /**
     * The joint-dub count from the "dubJoinCount" extra, shown on counter index 1.
     */
    private int               joinCount;
    /**
     * Shows the network-error toast for message code 0 and ignores every other code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                ToastUtil.show(R.string.network_error);
            }
        }
    };
    /**
     * The page to open first, taken from the "toPosition" extra, which defaults to 0.
     */
    private int initialPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupContent, which reads joinCount and initialPosition.
        readIntentExtras();
        setContentView(R.layout.activity_mydub);
        // Every later step dereferences these views, so they must be found first.
        initViews();
        setupContent();
        bindClickListeners();
    }



    private void initViews(){

        backButton = findViewById(R.id.iv_return);
        groupNameView =findViewById(R.id.tv_group_name);
        moreButton =findViewById(R.id.iv_more);
        publishedTab =findViewById(R.id.tv_ispub);
        listensTab =findViewById(R.id.tv_mylistens);
        unpublishedTab =findViewById(R.id.tv_notpub);
        draftsTab =findViewById(R.id.tv_drafts);
        headLayout =findViewById(R.id.rl_layout_head);
        tabLayout = findViewById(R.id.tab);
        contentPager = findViewById(R.id.vp_content);

        // INVISIBLE keeps its layout space, and its onClick branch can only fire once the view is
        // shown again.
        moreButton.setVisibility(View.INVISIBLE);

    }

    private void bindClickListeners(){
        backButton.setOnClickListener(this);
        groupNameView.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        publishedTab.setOnClickListener(this);
        listensTab.setOnClickListener(this);
        unpublishedTab.setOnClickListener(this);
        draftsTab.setOnClickListener(this);

    }

    private void setupContent(){
        fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        //我的配音
        String userId = SettingUtil.getUserId();
        // Only this page receives arguments, namely the current user id under "userId"; the other
        // two pages are created bare.
        UserDubListFragment myDubFragment = new UserDubListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        myDubFragment.setArguments(bundle);
        fragments.add(myDubFragment);

        //我的合配
        UserDubCombinListFragment combinDubListFragment = new UserDubCombinListFragment();
        fragments.add(combinDubListFragment);

        //草稿箱
        DraftsBoxFragment draftsBoxFragment =new DraftsBoxFragment();
        fragments.add(draftsBoxFragment);

        // Titles are added in the same order as the fragments, so titles.get(position) labels the
        // matching page.
        titles.add("已发布");
        titles.add("我的合配");
        titles.add("草稿箱");

        BaseFragmentPagerAdapter adapter = new BaseFragmentPagerAdapter(this,fragments);
        contentPager.setAdapter(adapter);

        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, contentPager,
                (tab, position) ->tab.setText(titles.get(position))
        );
        mediator.attach();

        // Fills localDubCount, so it must come before the counter update on the next line; two
        // matched draft folders, for example, make draftsTab read "2".
        countLocalDubs();
        setTabCount(2, localDubCount);
        setTabCount(1, joinCount);

        // Only tab 0 gets the custom view with an icon, and creating it also sets tabTitleView;
        // its colours are set here by hand only when the activity opens on page 0.
        XTabLayout.Tab tabAt = tabLayout.getTabAt(0);
        if (tabAt != null) {
            tabAt.setCustomView(createTabView());
            if (initialPosition == 0) {
                if (tabTitleView != null) {
                    tabTitleView.setTextColor(GeneralUtils.getColors(R.color.mainPink));
                    publishedTab.setTextColor(GeneralUtils.getColors(R.color.mainPink));
                }
            }
        }

        this.tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                updateTabColor(tab, true);

                int position = tab.getPosition();
                // A tab not attached to the layout reports -1, so it must not be passed to the
                // pager.
                if (position == -1) {
                    return;
                }
                contentPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {
                updateTabColor(tab, false);
            }

            @Override
            public void onTabReselected(XTabLayout.Tab tab) {
                // Reselecting tab 0 opens the filter popup, and it does nothing for the other
                // tabs.
                if (tab.getPosition() == 0) {
                    showSelectPopup();
                }
            }
        });

        // Applied last, after the tabs and the listener are in place; false jumps straight to the
        // page without the scroll animation.
        contentPager.setCurrentItem(this.initialPosition, false);
    }

    /**
     * Colours the header counter for the tab's position, pink when selected and grey when not, and
     * shows tab 0's icon only while tab 0 is selected. tabTitleView goes grey only when another
     * tab is selected, not in the unselect branch. For example, moving from page 0 to page 1 first
     * greys publishedTab and hides the icon, then turns unpublishedTab pink and tabTitleView grey.
     */
    private void updateTabColor(XTabLayout.Tab tab, boolean isSelect) {
        if (isSelect) {
            if (tab.getPosition() == 0) {
                this.publishedTab.setTextColor(GeneralUtils.getColors(R.color.mainPink));
            } else if (tab.getPosition() == 1) {
                this.unpublishedTab.setTextColor(GeneralUtils.getColors(R.color.mainPink));
            } else if (tab.getPosition() == 2) {
                this.draftsTab.setTextColor(GeneralUtils.getColors(R.color.mainPink));
            }

            if (tab.getPosition() == 0) {
                if (tabTitleView != null) {
                    tabTitleView.setTextColor(GeneralUtils.getColors(R.color.mainPink));
                }
            } else {
                if (tabTitleView != null) {
                    tabTitleView.setTextColor(GeneralUtils.getColors(R.color.black_818597));
                }
            }
        } else {
            if (tab.getPosition() == 0) {
                this.publishedTab.setTextColor(GeneralUtils.getColors(R.color.black_818597));
            } else if (tab.getPosition() == 1) {
                this.unpublishedTab.setTextColor(GeneralUtils.getColors(R.color.black_818597));
            } else if (tab.getPosition() == 2) {
                this.draftsTab.setTextColor(GeneralUtils.getColors(R.color.black_818597));
            }
        }
        if (tab.getPosition() == 0) {
            View customView = tab.getCustomView();
            if (customView != null) {
                View viewById = customView.findViewById(R.id.iv_icon);
                if (viewById != null) {
                    if (isSelect) {
                        viewById.setVisibility(View.VISIBLE);
                    } else {
                        viewById.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

        /**
         * 统计本地草稿箱的配音数
         */
        private void countLocalDubs () {
            // listFiles is called only for the filter's side effect of incrementing localDubCount,
            // and its returned array is discarded.
            File dir = new File(GlobalUtil.DRAFTS_BOX_PATH);

            // Reset first so that repeated calls do not add to an old total.
            localDubCount = 0;

            //草稿箱文件夹不存在则清空草稿箱数据库
            if (!dir.exists()) {
                DraftsBoxDao.getInstance(getApplicationContext()).clearDrafts();
                return;
            }

            dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    // A name without "_" is looked up whole with flag 0, while "123_4" is looked
                    // up as "123" with flag 1.
                    String[] nameParts = s.split("_");
                    boolean hasDraft = false;
                    if (nameParts.length == 1) {
                        hasDraft = DraftsBoxDao.getInstance(getApplicationContext()).hasDraft(s, 0);
                    } else {
                        hasDraft = DraftsBoxDao.getInstance(getApplicationContext()).hasDraft(nameParts[0], 1);
                    }

                    // list() returns null for a plain file or a read error, so such entries are
                    // never counted.
                    String[] fileArr = new File(file, s).list();
                    if (fileArr == null) {
                        return false;
                    }
                    int count = fileArr.length;

                    // An entry counts only when the database knows it and its folder holds at
                    // least one entry.
                    if (hasDraft && count > 0) {
                        localDubCount++;
                    }

                    //搜索有子目录的文件
                    return file.isDirectory();
                }
            });
        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragments != null) {
            fragments.clear();
        }
    }

    /**
     * Builds a popup with two three-column grids: dub types from dub_type2 and sort orders from
     * dub_order. A pick posts a DubSelectEvent carrying the user id, the item name and its index,
     * with a final 0 for a type and 2 for an order, then dismisses the popup.
     */
    private void createSelectPopup(){
        // A finishing activity's window can no longer host a popup, so nothing is shown.
        if (isFinishing()) {
            return;
        }

        // Reuse the popup that is already built instead of inflating a second one.
        if (selectPopup != null) {
            selectPopup.showAtLocation(headLayout, Gravity.BOTTOM, 0, 0);
            return;
        }

        View view = View.inflate(this, R.layout.popupwind_dub_select, null);
        selectPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        RecyclerView rcvTag = view.findViewById(R.id.rcv_tag);
        RecyclerView rcvOrder = view.findViewById(R.id.rcv_order);
        // Auto-measure lets the grid size itself inside the WRAP_CONTENT popup.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };
        layoutManager.setRecycleChildrenOnDetach(true);
        layoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
        GridLayoutManager orderLayoutManager = new GridLayoutManager(this, 3) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };
        orderLayoutManager.setRecycleChildrenOnDetach(true);
        orderLayoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
        // 19dp gaps across 3 columns, matching the layout manager's span count.
        rcvTag.addItemDecoration(new GridSpacingItemDecoration(3, DensityUtil.dip2px(this, 19), true, false));
        rcvOrder.addItemDecoration(new GridSpacingItemDecoration(3, DensityUtil.dip2px(this, 19), true, false));
        rcvTag.setLayoutManager(layoutManager);
        rcvOrder.setLayoutManager(orderLayoutManager);
        String[] strings = getResources().getStringArray(R.array.dub_type2);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("typeName", strings[i]);
            // typeId is the item's index as a string; the third entry, for example, gets "2" and
            // the combined-dub icon.
            map.put("typeId", String.valueOf(i));
            // Only indexes 1, 2 and 3 get an icon, and index 0 or anything past 3 has none.
            if (i == 1) {
                map.put("icon", R.mipmap.icon_dub_hot_arange);
            } else if (i == 2) {
                map.put("icon", R.mipmap.icon_dub_combine_small);
            } else if (i == 3) {
                map.put("icon", R.mipmap.icon_dub_top_blue);
            }
            list.add(map);
        }

        DubSelectRcvAdapter adapter = new DubSelectRcvAdapter(this, list);
        adapter.setOnItemClickListener(new OnStringIntClickListener() {
            @Override
            public void onClick(String typeName, int typeId) {
                // The final 0 marks a type pick, as opposed to the 2 sent for an order pick below.
                EventBus.getDefault().post(new DubSelectEvent(SettingUtil.getUserId(), typeName, typeId, 0));
                selectPopup.dismiss();
            }
        });
        String[] orderNames = getResources().getStringArray(R.array.dub_order);
        List<Map<String, Object>> orderList = new ArrayList<>();
        for (int i = 0; i < orderNames.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("typeName", orderNames[i]);
            map.put("typeId", String.valueOf(i));
            orderList.add(map);
        }
        DubSelectRcvAdapter orderAdapter = new DubSelectRcvAdapter(this, orderList);
        orderAdapter.setOnItemClickListener(new OnStringIntClickListener() {
            @Override
            public void onClick(String typeName, int typeId) {
                EventBus.getDefault().post(new DubSelectEvent(SettingUtil.getUserId(), typeName, typeId, 2));
                selectPopup.dismiss();
            }
        });
        rcvTag.setAdapter(adapter);
        rcvOrder.setAdapter(orderAdapter);

        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPopup.dismiss();
            }
        });

        // Being focusable with a background drawable lets a touch outside the popup dismiss it.
        selectPopup.setFocusable(true);
        selectPopup.setFocusable(true);
        selectPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        selectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, by pick, by cancel or by outside touch, restores full window
                // opacity here.
                PopUpWindowUtil.setBackgroundAlpha(MyDubListActivity.this, 1.0f);
            }
        });
        // headLayout only supplies the window; BOTTOM with zero offsets places the popup at that
        // window's bottom edge.
        selectPopup.showAtLocation(headLayout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 设置顶部tabs文字
     */
    public void setTabCount(int index, int count) {
        // Any index outside 0 to 3 is ignored, and setTabCount(2, 3), for example, makes draftsTab
        // read "3".
        if (index == 0) {
            publishedTab.setText(String.valueOf(count));
        } else if (index == 1) {
            this.unpublishedTab.setText(String.valueOf(count));
        } else if (index == 2) {
            this.draftsTab.setText(String.valueOf(count));
        } else if (index == 3) {
            this.listensTab.setText(String.valueOf(count));
        }
    }

    @Override
    public void onClick(View v) {
        // The back arrow and the group name both close the screen, and the three page counters go
        // through selectTab. listensTab is registered but reaches the default case and does
        // nothing.
        switch (v.getId()){
            case R.id.iv_return:
            case R.id.tv_group_name:
                finish();
                return;
            case R.id.tv_drafts:
                selectTab(2);
                return;
            case R.id.tv_ispub:
                selectTab(0);
                return;
            case R.id.tv_notpub:
                selectTab(1);
                return;
            case R.id.iv_more:
                ShareToMakeMoneyDetailActivity.start(this);
                return;
            default:
                return;
        }
    }

    private View createTabView() {
        // Inflated with no parent and used as tab 0's custom view; each call replaces
        // tabTitleView.
        View tabView = LayoutInflater.from(this).inflate(R.layout.item_tablayout_imageview, null);
        this.tabTitleView = tabView.findViewById(android.R.id.text1);
        return tabView;
    }

    /**
     * Tapping the counter of the page already shown opens the filter popup, just as reselecting
     * tab 0 does. Any other counter scrolls to its page, so tapping draftsTab while on page 2
     * opens the popup.
     */
    private void selectTab(int tagIndex) {
        if (tagIndex == this.contentPager.getCurrentItem()) {
            showSelectPopup();
            return;
        }
        this.contentPager.setCurrentItem(tagIndex);
    }

    /**
     * 打开分类筛选
     */
    private void showSelectPopup() {
        // The first call builds the popup and shows it at the bottom of headLayout. Later calls
        // show the same popup at the same bottom position.
        if (this.selectPopup == null) {
            createSelectPopup();
        } else {
            this.selectPopup.showAtLocation(headLayout, Gravity.BOTTOM, 0, 0);
        }
    }

    private void readIntentExtras(){
        // Both values default to 0 when the extras are absent.
        joinCount =getIntent().getIntExtra("dubJoinCount",0);
        initialPosition = getIntent().getIntExtra("toPosition",0);
    }

    /**
     * @param joinCount      参配数量
     * @param initialPosition 显示的位置
     */
    public static void start(Context context, int joinCount, int initialPosition) {
        // The extra keys must match readIntentExtras; start(ctx, 5, 2), for example, opens the
        // drafts page with "5" on counter index 1.
        Intent intent = new Intent(context, MyDubListActivity.class);
        intent.putExtra("dubJoinCount", joinCount);
        intent.putExtra("toPosition", initialPosition);
        context.startActivity(intent);
    }

}
