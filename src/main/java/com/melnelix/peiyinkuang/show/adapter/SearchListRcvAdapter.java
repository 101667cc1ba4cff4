/*
 * Shows search results in the home page's material card holder and picks the content and tap
 * target from a list type string. For "set", the card shows an album badge, the set name and no
 * play count, and a tap opens the album screen for the set id. Any other type shows a video badge,
 * or a joint badge for "joinIden", plus the video name and a play count that switches to a
 * ten-thousand unit above 10000. A tap then opens the video detail screen.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.SpecialVideoActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 搜索结果适配器
 */
public class SearchListRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Defaults to "set", but the constructor always overwrites it. A null argument matches no type
     * and takes the video branch.
     */
    private String listType = "set";

    public SearchListRcvAdapter(Context context, List<Map<String, Object>> mData, String listType) {
        super(context, mData);
        this.listType = listType;
    }

    /**
     * Only rows bound afterwards use the new type. Album rows already bound also stop opening the
     * album, because their listener re-checks this field.
     */
    public void setListType(String listType) {
        this.listType = listType;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new DubIndexItemRcvAdapter.MaterialViewHolder(parent, R.layout.item_dub_index);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        final DubIndexItemRcvAdapter.MaterialViewHolder itemHolder = (DubIndexItemRcvAdapter.MaterialViewHolder) holder;

        Map<String, Object> map = mData.get(position);

        // The value must be a String, because it is cast rather than converted.
        String coverPath = map.get("coverPath") == null ? "" : (String) map.get("coverPath");

        // The badge is made visible for every row, since both branches set its text and
        // background.
        itemHolder.flagText.setVisibility(View.VISIBLE);

        // 搜索专辑
        if ("set".equals(listType)) {
            // 隐藏播放量
            itemHolder.playCountText.setVisibility(View.GONE);

            itemHolder.flagText.setText("专辑");
            itemHolder.flagText.setBackgroundResource(R.drawable.bg_radius4_blue_24a0ff);

            final String setId = map.get("setId") == null ? "" : map.get("setId").toString();
            final String setName = map.get("setName") == null ? "" : map.get("setName").toString();

            itemHolder.videoNameText.setText(setName);
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at tap time, not the value seen at bind.
                    if ("set".equals(listType)) {
                        Intent intent = SpecialVideoActivity.newIntent(getContext(), setId);
                        getContext().startActivity(intent);
                    }
                }
            });
        } else {
            // 显示播放量
            itemHolder.playCountText.setVisibility(View.VISIBLE);

            if ("joinIden".equals(listType)) {
                itemHolder.flagText.setText("合配");
                itemHolder.flagText.setBackgroundResource(R.drawable.bg_radius4_yellow_ff9f43);
            } else {
                itemHolder.flagText.setText("视频");
                itemHolder.flagText.setBackgroundResource(R.drawable.bg_radius4_blue_24a0ff);
            }

            // 搜索视频 | 合配
            final String videoId = map.get("videoId") == null ? "" : map.get("videoId").toString();
            final String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
            // Needs an Integer value; an absent key counts as 0.
            int playCount = map.get("playCount") == null ? 0 : (int) map.get("playCount");

            itemHolder.videoNameText.setText(videoName);

            // 播放量处理
            if (playCount > 10000) {
                // DecimalFormat uses a point separator whatever the default locale, so
                // parseDouble can read its output.
                try {
                    // Worked example: 12345 / 10000.0 = 1.2345, which formats as "1.2" and shows
                    // as "1.2万". 20000 formats as "2", parses back to 2.0 and shows as "2.0万".
                    DecimalFormat df = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
                    String number = df.format(playCount / 10000.0);
                    double result = Double.parseDouble(number);
                    itemHolder.playCountText.setText(String.format("%s万", result));
                } catch (NumberFormatException e) {
                    // 转化异常，显示空
                    itemHolder.playCountText.setText("");
                }
            } else {
                // 10000 itself and anything below shows as a plain integer, e.g. "10000".
                itemHolder.playCountText.setText(String.format(Locale.CHINESE, "%d", playCount));
            }

            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = VideoDetailActivity.createIntent(getContext(), videoId);
                    getContext().startActivity(intent);
                }
            });
        }

        // Cover paths are relative and get the media host prefix for every row type.
        GlobalUtil.imageLoadWithDisplayer(itemHolder.photoView, "https://media.dubapp.example" + coverPath);
    }
}
