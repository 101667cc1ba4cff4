/*
 * Shows one of two ranking lists, works (showType 1) or top users (showType 2), in a single
 * container, and flips between them when the title is tapped. Each switch runs one fragment
 * transaction with a rotate-3D animation that adds the chosen fragment on first use or shows it,
 * hides the other, and then recolors the title bar. The showType intent extra picks the first list
 * and defaults to 1.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BasePromptActivity;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.fragment.DubRankBaseFragment;
import com.melnelix.peiyinkuang.show.fragment.MasterRankBaseFragment;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.ObjectAnimatorUtils;

public class DubRankActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private ImageView backView;
    private ImageView queryView;
    private TextView titleView;
    private FrameLayout titleBar;
    private DubRankBaseFragment rankFragment;
    private MasterRankBaseFragment masterFragment;
    /**
     * Only 1 and 2 are handled; with any other value initTitle shows no fragment and toggleType
     * does nothing.
     */
    private int showType = 1; // 1:作品, 2:高手
    private static final String TAG_RANK = "dub_rank_fragment";
    private static final String TAG_MASTER = "master_rank_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_rank);
        // After recreation the FragmentManager has already restored the fragments, so they are
        // looked up by tag; creating them again would add a second copy to the container.
        if (savedInstanceState != null) {
            rankFragment = (DubRankBaseFragment) getSupportFragmentManager().findFragmentByTag(TAG_RANK);
            masterFragment = (MasterRankBaseFragment) getSupportFragmentManager().findFragmentByTag(TAG_MASTER);
        }
        Intent intent = getIntent();
        // Read from the intent on every onCreate, defaulting to 1 when the extra is absent, as it
        // is with open().
        showType = intent.getIntExtra("showType", 1);
        initViews();
        setListeners();
        initTitle();
    }

    private void initViews(){
        backView = findViewById(R.id.iv_back);
        queryView = findViewById(R.id.iv_query);
        titleView = findViewById(R.id.titleTt);
        titleBar = findViewById(R.id.fl_title);
    }
    
    private void setListeners(){
        queryView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        // Back is handled through the backRl container's click; backView itself gets no listener.
        findViewById(R.id.backRl).setOnClickListener(this);
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        // The first display passes false, so the initial fragment is created with its animation
        // off; only toggleType passes true.
        if (showType == 1) {
            titleView.setText("作品排行榜");
            showRankFragment(false);
        } else if (showType == 2) {
            titleView.setText("高手用户榜");
            showMasterFragment(false);
        }
    }

    /**
     * 切换类型
     */
    private void toggleType() {
        // Flips showType, the title text and the visible fragment together, so showType always
        // names the list on screen.
        if (showType == 1) {
            showType = 2;
            titleView.setText("高手用户榜");
            showMasterFragment(true);
        } else if (showType == 2) {
            showType = 1;
            titleView.setText("作品排行榜");
            showRankFragment(true);
        }
    }

    /**
     * The animation flag takes effect only when the fragment is created here; on later calls the
     * existing fragment is just shown and the flag is not used.
     */
    private void showRankFragment(boolean enableAnim) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ObjectAnimatorUtils.setUpRotate3dAnimation(fragmentTransaction);

        if (rankFragment == null) {
            rankFragment = new DubRankBaseFragment();
            rankFragment.setAnimationEnabled(enableAnim);
            fragmentTransaction.add(R.id.ll_fragment_parent, rankFragment, TAG_RANK);
        } else {
            fragmentTransaction.show(rankFragment);
        }
        if (masterFragment != null) {
            fragmentTransaction.hide(masterFragment);
        }
        fragmentTransaction.commit();

        // 应用主题
        applyTheme(false);
    }

    /**
     * true gives white icons and text on a mainPink bar (top users); false gives dark icons and
     * text on a white bar (works).
     */
    private void applyTheme(boolean isRed) {
        if (isRed) {
            backView.setImageResource(R.mipmap.icon_return_white);
            backView.setBackgroundResource(R.drawable.bg_oval_white_transparent30);
            titleView.setTextColor(GeneralUtils.getColors(R.color.white));
            GeneralUtils.drawableRight(titleView, R.mipmap.icon_change_type_white);
            queryView.setImageResource(R.mipmap.icon_question_white);
            queryView.setBackgroundResource(R.drawable.bg_oval_white_transparent30);
            titleBar.setBackgroundColor(GeneralUtils.getColors(R.color.mainPink));
        } else {
            backView.setImageResource(R.mipmap.icon_return_black);
            backView.setBackgroundResource(R.drawable.bg_oval_gray_f5f6fa);
            titleView.setTextColor(GeneralUtils.getColors(R.color.black_383C50));
            GeneralUtils.drawableRight(titleView, R.mipmap.icon_change_type);
            queryView.setImageResource(R.mipmap.icon_query_big);
            queryView.setBackgroundResource(R.drawable.bg_oval_gray_f5f6fa);
            titleBar.setBackgroundColor(GeneralUtils.getColors(R.color.white));
        }
    }

    /**
     * Same steps as showRankFragment for the top-user list, ending with the pink theme.
     */
    private void showMasterFragment(boolean enableAnim) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ObjectAnimatorUtils.setUpRotate3dAnimation(fragmentTransaction);

        if (masterFragment == null) {
            masterFragment = new MasterRankBaseFragment();
            masterFragment.setAnimEnabled(enableAnim);
            fragmentTransaction.add(R.id.ll_fragment_parent, masterFragment, TAG_MASTER);
        } else {
            fragmentTransaction.show(masterFragment);
        }

        if (rankFragment != null) {
            fragmentTransaction.hide(rankFragment);
        }
        fragmentTransaction.commit();

        // 应用主题
        applyTheme(true);
    }

    /**
     * Starts with no extra, so the works list is shown; a null context is ignored.
     */
    public static void open(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, DubRankActivity.class);
        context.startActivity(intent);
    }

    /**
     * @param showType 1:作品, 2:高手
     */
    public static void openWithType(Context context, int showType) {
        if (context == null) return;
        Intent intent = new Intent(context,DubRankActivity.class);
        intent.putExtra("showType",showType);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Tapping the title switches lists; the query icon opens the ranking-rules page.
        switch(v.getId()){
            case R.id.backRl:
                onBackPressed();
                break;
            case R.id.iv_query://排行榜规则
                BasePromptActivity.start(this, R.layout.activity_rank_rule_description, "榜单规则说明");
                break;
            case R.id.titleTt:
                toggleType();
                break;
            default:
                break;
        }
    }
}
