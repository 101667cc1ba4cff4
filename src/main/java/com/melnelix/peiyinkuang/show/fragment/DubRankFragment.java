/*
 * Shows one ranking list from a JSON array handed over as a fragment argument. The array is parsed
 * only the first time the page becomes visible in its pager. Each entry is numbered in array
 * order, and the list is shown in a vertical RecyclerView. The inflated root view is cached across
 * view re-creation.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.adapter.DubRankRcvAdapter3;
import com.melnelix.peiyinkuang.show.model.DubRankEntry;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;

import java.util.List;

/**
 * 牛人列表
 */
public class DubRankFragment extends ViewPagerFragment {

    private String dataJson;

    private RecyclerView recyclerView;
    private boolean needsLoad = true;

    public static DubRankFragment newInstance(String dataJsonStr) {
        DubRankFragment fragment = new DubRankFragment();
        Bundle args = new Bundle();
        args.putString("dataJsonStr", dataJsonStr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            dataJson = getArguments().getString("dataJsonStr");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inherited. Reusing it keeps an already-filled list when the pager rebuilds
        // this page's view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dub_rank, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
    }

    private void renderRanking() {
        if(TextUtils.isEmpty(dataJson) || getContext() == null) {
            return;
        }

        try {
            // Gson returns null for a JSON null, which is caught by the check below. Malformed
            // JSON throws JsonSyntaxException, which is logged, and the list stays empty.
            List<DubRankEntry> list = new Gson().fromJson(dataJson, new TypeToken<List<DubRankEntry>>() {}.getType());
            if(list == null) return;
            // Rankings start at 1 in JSON order; for example, three entries get 1, 2 and 3.
            int ranking = 0;
            for (DubRankEntry entry : list) {
                entry.setRanking(++ranking);
            }
            DubRankRcvAdapter3 adapter = new DubRankRcvAdapter3(getContext(), list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new LinearSpacingItemDecoration(
                    DensityUtil.dip2px(getContext(), 6), false));
            recyclerView.setAdapter(adapter);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean visible) {
        super.onFragmentVisibleChange(visible);

        // The flag is cleared on the first visible call even if renderRanking returned early
        // because of empty JSON or no context, so rendering is never tried again.
        if (needsLoad && visible) {
            renderRanking();
            needsLoad = false;
        }
    }
}
