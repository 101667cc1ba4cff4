/*
 * Loads the practice languages from SPEAK_INDEX and shows them in a two-column grid. A chosen
 * entry opens SceneTypeActivity. firstLoadPager starts the request through HttpUtil, and the
 * answer comes back on the handler as message 1, or -1 on network failure. showLanguages then
 * parses the answer with ApiParams and either fills the adapter or shows an empty or error state.
 * The PageLoadingView covers the grid from view creation until an answer arrives, and its reload
 * button repeats the same request.
 */
package com.melnelix.peiyinkuang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.speak.activity.SceneTypeActivity;
import com.melnelix.peiyinkuang.speak.adapter.SpeakListAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.List;
import java.util.Map;

/**
 * Speaking page of the study tab: the languages to practise (SPEAK_INDEX); an open one leads to its
 * scenes (SceneTypeActivity).
 */
public class SpeakFragment extends BaseFragment {

    /**
     * Built once and kept, so a later onCreateView returns the same tree with its grid, adapter
     * and loading view instead of inflating again.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private PageLoadingView loadingView;
    private SpeakListAdapter adapter;

    /**
     * Message codes: -1 network failure (arg1 goes to NetRequestFailManager), 1 the language list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    // The manager is created and dropped at once, so anything it does to the
                    // loading view happens in its constructor.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 1:
                    // A message 1 without a body is ignored, leaving the loading view as it is.
                    if (msg.obj != null) {
                        showLanguages(msg.obj.toString());
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_speak, container, false);
            recyclerView = rootView.findViewById(R.id.rcv);
            // Two columns, so the languages fill the grid two to a row.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            adapter = new SpeakListAdapter() {
            };
            // The adapter reports the chosen language's id, which openLanguage forwards to the
            // scene list.
            adapter.setListener(this::openLanguage);
            recyclerView.setAdapter(adapter);
            loadingView = new PageLoadingView(getActivity());
            // Loading shows at once and stays until showLanguages or the failure message changes
            // it.
            loadingView.startLoading();
            // Reload repeats the whole request, with a fresh token and time.
            loadingView.setOnReLoadClickListener(() -> loadLanguages());
            ((FrameLayout) rootView.findViewById(R.id.ll_loading)).addView(loadingView);
        }
        return rootView;
    }

    @Override
    protected boolean firstLoadPager() {
        // The first page load only starts the request; its answer arrives later on the handler.
        loadLanguages();
        return true;
    }

    private void loadLanguages() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // The answer is posted to the handler as what = 1.
            HttpUtil.sendPost(params.buildParams(), GlobalUtil.SPEAK_INDEX, handler, 1, true, getCurrTag());
        } catch (Exception e) {
            // Any exception while building or sending is only printed, and the loading view is
            // left as it is.
            e.printStackTrace();
        }
    }

    private void showLanguages(String response) {
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List<Map<String, Object>> languages = apiParams.getList();
            // A successful answer with a null or empty list shows the no-content view. The loading
            // view stays visible here because that view belongs to it.
            if (languages == null || languages.isEmpty()) {
                loadingView.showNoContentView(true, -1, "");
                return;
            }
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            // Only a non-empty list reaches the adapter, so an empty answer never clears rows
            // shown before.
            adapter.setmData(languages);
        } else {
            // Any other code hides the loading view and shows a toast, and the grid keeps whatever
            // it held.
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ToastUtil.show(getActivity(), R.string.data_load_error);
        }
    }

    private void openLanguage(String languageId) {
        Intent intent = new Intent(getActivity(), SceneTypeActivity.class);
        // The id travels as the string extra languageId.
        intent.putExtra("languageId", languageId);
        startActivity(intent);
    }
}
