/*
 * Shows a vertical list of tutorial videos that arrives as a JSON string in the "data" argument.
 * onCreateView parses it with Gson into a list of maps and hands the list to
 * MaterialTutorialAdapter.
 */
package com.melnelix.peiyinkuang.material.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.material.adapter.MaterialTutorialAdapter;
import com.melnelix.peiyinkuang.utils.LogUtil;

import java.util.List;
import java.util.Map;

/**
 * Description: 素材教程Fragment
 */
public class MaterialTutorialFragment extends BaseFragment {
    private View contentView;
    private List<Map<String, Object>> videoList;//视频列表
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            // A missing "data" key yields the empty default.
            String dataJson = getArguments().getString("data", "");
            if (TextUtils.isEmpty(dataJson)) {
                // Returns no view when there is no data. contentView stays null, so the next
                // onCreateView tries again.
                return null;
            }
            LogUtil.e("视频列表:" + dataJson);
            // Parsing with the raw List.class gives untyped Gson output: JSON objects become maps,
            // and JSON numbers become Double values.
            videoList = new Gson().fromJson(dataJson, List.class);

            contentView = inflater.inflate(R.layout.fragment_material_tutorial, container, false);
            initRecyclerView(contentView);
        }
        return contentView;
    }

    private void initRecyclerView(View contentView) {
        recyclerView = contentView.findViewById(R.id.rcv);
        // The adapter is built once from videoList and never replaced.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new MaterialTutorialAdapter(getActivity(), videoList));
    }
}
