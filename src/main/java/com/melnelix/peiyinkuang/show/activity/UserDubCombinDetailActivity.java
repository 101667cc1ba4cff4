/*
 * Opens a co-dub detail screen that hosts one of two fragments in ll_dub_detail, chosen by the
 * isInvitation extra. readIntentExtras has to run before showDetailFragment, which depends on
 * sponsorId and isInvitation. The invitation variant gets only sponsorId. The other variant also
 * gets an optional "data" string, and it adds a "more" icon to the title bar that asks the
 * fragment to open its share dialog.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.fragment.UserDubCombinDetailFragment;
import com.melnelix.peiyinkuang.show.fragment.UserDubCombinDetailFragment2;
import com.melnelix.peiyinkuang.utils.FragmentUtils;

/**
 * 用户配音合配详情界面
 */
public class UserDubCombinDetailActivity extends BaseWhiteStatusActivity {
    private String sponsorId;
    private UserDubCombinDetailFragment detailFragment;
    private boolean isInvitation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        setContentView(R.layout.activity_user_dub_combin_detail);
        showDetailFragment();
    }

    private void showDetailFragment() {
        ((TextView) findViewById(R.id.titleTt)).setText("合配详情");
        // Only the non-invitation branch keeps a field reference to its fragment and adds the
        // title-bar button.
        if (isInvitation) {
            UserDubCombinDetailFragment2 fragment = new UserDubCombinDetailFragment2();
            Bundle bundle = new Bundle();
            bundle.putString("sponsorId", sponsorId);
            fragment.setArguments(bundle);
            FragmentUtils.replace(getSupportFragmentManager(), fragment, R.id.ll_dub_detail);
        } else {
            detailFragment = new UserDubCombinDetailFragment();
            String dataSt = getIntent().getStringExtra("data");
            Bundle bundle = new Bundle();
            bundle.putString("sponsorId", sponsorId);
            // The "data" key is added only when the extra is non-empty. start() never sets it, so
            // launches through start() pass only sponsorId.
            if (!TextUtils.isEmpty(dataSt)) {
                bundle.putString("data", dataSt);
            }
            detailFragment.setArguments(bundle);
            FragmentUtils.replace(getSupportFragmentManager(), detailFragment, R.id.ll_dub_detail);
            RelativeLayout rlBtn = (RelativeLayout) findViewById(R.id.rl_btn);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.mipmap.icon_more_black);
            rlBtn.addView(imageView);
            rlBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // detailFragment is set just before this listener is attached, so the button
                    // always has a fragment to call.
                    if (detailFragment != null) detailFragment.showShareDialog();
                }
            });
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        sponsorId = intent.getStringExtra("sponsorId");
        isInvitation = intent.getBooleanExtra("isInvitation", false);
    }

    /**
     * Returns without doing anything for a null context. A context that is not an Activity gets
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from outside an
     * activity.
     */
    public static void start(Context context, String sponsorId, boolean isInvitation) {
        if (null == context) return;
        Intent intent = new Intent(context, UserDubCombinDetailActivity.class);
        intent.putExtra("sponsorId", sponsorId);
        intent.putExtra("isInvitation", isInvitation);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
