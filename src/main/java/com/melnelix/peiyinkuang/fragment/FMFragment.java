/*
 * Shows the online FM programme list as a child fragment, plus a button to the download screen,
 * and keeps the list's playing marker in step with FMPlayService. The list gets play state in two
 * ways. When the page is selected, it pulls the service's listen id and state. While registered,
 * it also receives pushed FMPlayEvents. Registration lasts from onCreate to onDestroy, and the
 * root view and child list are built only once.
 */
package com.melnelix.peiyinkuang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.FM.activity.FMDownloadActivity;
import com.melnelix.peiyinkuang.FM.fragment.OnLineFragment;
import com.melnelix.peiyinkuang.FM.service.FMPlayService;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.event.FMPlayEvent;
import com.melnelix.peiyinkuang.utils.FragmentUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * FM page of the study tab: the online programme list (OnLineFragment) and the way to the
 * downloaded programmes. The list follows the play state of FMPlayService.
 */
public class FMFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private OnLineFragment onLineFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not just while its view exists, so the null
        // check on onLineFragment guards events that come before the view is built.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the first inflated view keeps the child list from being created and replaced
        // again when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_fm, container, false);
            rootView.findViewById(R.id.tv_fm_download).setOnClickListener(this);
            onLineFragment = new OnLineFragment();
            onLineFragment.setListType(2);
            FragmentUtils.replace(getChildFragmentManager(), onLineFragment, R.id.fl_fm_list);
        }
        return rootView;
    }

    /**
     * Told by the study tab whether the FM page is the one shown; on showing, the list takes up the
     * service's current play state.
     */
    public void setPageSelected(boolean selected) {
        if (selected) {
            syncPlayState();
        }
    }

    private void syncPlayState() {
        // Only play source 0 is copied into this list; any other source leaves its marker as it
        // is.
        if (onLineFragment != null && FMPlayService.getPlaySource() == 0) {
            onLineFragment.setPlayingState(FMPlayService.getListenId(), FMPlayService.getPlayState());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFMPlayEvent(FMPlayEvent msg) {
        if ("FMOnLineActivity.UPDATE_ONLINE_STATE".equals(msg.getAction()) && onLineFragment != null) {
            int playVoiceId = msg.getPlayVoiceId();
            String state = msg.getPlayVoiceState();
            // An id of -1 or a null or empty state carries nothing to show, so the list keeps its
            // current marker.
            if (playVoiceId == -1 || state == null || "".equals(state)) {
                return;
            }
            onLineFragment.setPlayingState(playVoiceId, state);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_fm_download) {
            startActivity(FMDownloadActivity.newIntent(getActivity()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
