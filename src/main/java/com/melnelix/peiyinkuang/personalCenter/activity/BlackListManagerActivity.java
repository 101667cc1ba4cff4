/*
 * Blacklist management hub. initViews binds two menu rows and adds an icon to the header
 * container, and onClick routes each of the three. Both rows open InteractiveBlackListActivity and
 * differ only in the mode string passed. The header icon shows a one-button dialog with the
 * blacklist description.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

public class BlackListManagerActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private LinearLayout interactiveBlacklistLayout;
    private LinearLayout notLookDynamicLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list_manager);

        initViews();
    }

    private void initViews() {
        interactiveBlacklistLayout = findViewById(R.id.ll_interactive_blacklist);
        notLookDynamicLayout = findViewById(R.id.ll_not_look_dynamic);

        // The icon is added in code, and the listener is registered on the container rather than
        // on the icon, so the whole container is the tap target.
        RelativeLayout btn = findViewById(R.id.rl_btn);
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.mipmap.icon_query_big);
        btn.addView(iv);

        ((TextView) findViewById(R.id.titleTt)).setText("黑名单管理");

        btn.setOnClickListener(this);
        interactiveBlacklistLayout.setOnClickListener(this);
        notLookDynamicLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_interactive_blacklist:
                //互动
                InteractiveBlackListActivity.start(this, "blackList");
                break;

            case R.id.ll_not_look_dynamic:
                //不看对方动态
                InteractiveBlackListActivity.start(this, "noLookDynamic");
                break;

            case R.id.rl_btn:
                // Passes this class name as the first argument and an empty title; the body text
                // comes from the app_black_list_desc string.
                GeneralUtils.showNewSingleDialog(this, BlackListManagerActivity.class.getName(), "", getString(R.string.app_black_list_desc), "我知道了");
                break;
        }
    }

    public static void start(Context context) {
        // A null context makes start a silent no-op rather than a crash.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, BlackListManagerActivity.class);
        context.startActivity(intent);
    }
}
