/*
 * Hosts an OnLineFragment that lists all programs (list type 2) and optionally marks the voice id
 * passed through newIntent's "VOICE_ID" extra as playing. The intent must be read before the
 * fragment is built, and the fragment must exist before syncPlayState copies FMPlayService's
 * current id and state into it, which happens only when the play source is 0. After that,
 * UPDATE_ONLINE_STATE events keep the fragment's playing row current.
 */
package com.melnelix.peiyinkuang.FM.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.melnelix.peiyinkuang.FM.fragment.OnLineFragment;
import com.melnelix.peiyinkuang.FM.service.FMPlayService;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.FMPlayEvent;
import com.melnelix.peiyinkuang.utils.FragmentUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FMOnLineActivity extends BaseWhiteStatusActivity {

    private OnLineFragment onLineFragment;
    //初始播放条目id
    private int initialVoiceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fmon_line);
        initTitle();
        readIntentData();
        initFragment();
        //重新进入时，同步播放页面的状态
        syncPlayState();
        EventBus.getDefault().register(this);
    }

    private void initTitle() {
        TextView titleText = findViewById(R.id.titleTt);
        titleText.setText("所有节目");
    }

    /**
     * 初始化fragment
     */
    private void initFragment() {
        onLineFragment = new OnLineFragment();
        onLineFragment.setListType(2);
        // -1 is the default used when the intent carries no id, so no row is preset.
        if (initialVoiceId != -1) {
            onLineFragment.setPlayingId(initialVoiceId);
        }
        FragmentUtils.replace(getSupportFragmentManager(), onLineFragment, R.id.ll_parent);
    }

    /**
     * 重新进入时，同步播放页面的状态
     */
    private void syncPlayState() {
        if (FMPlayService.getPlaySource() == 0) {
            int listenId = FMPlayService.getListenId();
            String playState = FMPlayService.getPlayState();
            onLineFragment.setPlayingState(listenId, playState);
        }
    }

    public static Intent newIntent(Context context, int id) {
        Intent intent = new Intent(context, FMOnLineActivity.class);
        intent.putExtra("VOICE_ID", id);
        return intent;
    }

    private void readIntentData() {
        initialVoiceId = getIntent().getIntExtra("VOICE_ID", -1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFMPlayEvent(FMPlayEvent msg) {
        String action = msg.getAction();
        if ("FMOnLineActivity.UPDATE_ONLINE_STATE".equals(action)) {
            //正在播放的条目ID
            int playVoiceId = msg.getPlayVoiceId();
            // Events with no id or an empty state are dropped, so the fragment keeps its current
            // marker.
            if (playVoiceId == -1) {
                return;
            }
            String state = msg.getPlayVoiceState();
            if (state == null || "".equals(state)) {
                return;
            }
            onLineFragment.setPlayingState(playVoiceId, state);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
