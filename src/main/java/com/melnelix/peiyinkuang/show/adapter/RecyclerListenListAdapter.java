/*
 * Shows a user's past listening sessions as cards, each from a map with snake_case keys. A card
 * shows cover, name, date and used time, plus wrong and right answer counts when both are present.
 * The item list is a raw list, and each entry is cast to a map on bind. Tapping a card opens a
 * dialog asking whether to listen again. Its listener dismisses the dialog and opens the listening
 * screen for that video id.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.ListenShowActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.util.List;
import java.util.Map;

/**
 * 用户听力适配器
 */
public class RecyclerListenListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Raw list held by reference; each entry must be a Map<String, Object>, because
     * onBindViewHolder casts it unchecked.
     */
    private List items;
    private int layoutId = R.layout.item_user_listen_list;
    private Context context;

    public RecyclerListenListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(0, parent, false);
            return new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Map<String, Object> map = (Map<String, Object>) items.get(position);

        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // 视频信息
            final String coverPath = map.get("cover_path").toString();
            final String videoName = map.get("video_name").toString();
            final String videoId = map.get("video_id") == null ? "" : map.get("video_id").toString();
            // create_time must be stored as a Long, because the cast unboxes it directly.
            final long createTime = (long) map.get("create_time");
            final Object selectError = map.get("select_error");
            final Object selectRight = map.get("select_right");
            // used_time is parsed from its text form, so "35" shows as "用时：35秒"; a non-numeric
            // value throws NumberFormatException.
            final int usedTime = Integer.parseInt(map.get("used_time") == null ? "0" : map.get("used_time").toString());

            // The counts are shown only as a pair. If either is absent, both views are cleared so
            // a recycled card does not show another session's numbers.
            if (selectError != null && selectRight != null) {
                final String selectRightCount = selectRight.toString();
                final String selectErrorCount = selectError.toString();

                itemHolder.wrongCountView.setText("错误数：" + selectErrorCount);
                itemHolder.rightCountView.setText("正确数：" + selectRightCount);
            } else {
                itemHolder.wrongCountView.setText("");
                itemHolder.rightCountView.setText("");
            }

            GlobalUtil.imageLoad(itemHolder.photoView, "https://media.dubapp.example" + coverPath);
            itemHolder.nameView.setText(videoName);
            itemHolder.timeView.setText(DateUtil.longToString(createTime, "yyyy-MM-dd"));
            itemHolder.usedTimeView.setText("用时：" + usedTime + "秒");
            // The captured videoId is the one the dialog later uses; it is "" when the map has no
            // video_id.
            itemHolder.rootView.setOnClickListener((v) -> showRelistenDialog(videoId, v));

        }
    }

    /**
     * 重新听某次听力
     */
    private void showRelistenDialog(String videoId, View view) {
        // The title is empty, and the lambda is passed to showToastDialog together with the two
        // button labels.
        GeneralUtils.showToastDialog(context, "", "是否重新进行听力？", "取消", "进入听力", (dialog, which) -> startListen(videoId, dialog, which));
    }

    /**
     * which is not inspected: any button that invokes this listener dismisses the dialog and then
     * starts ListenShowActivity.
     */
    private void startListen(String videoId, DialogInterface dialog, int which) {
        dialog.dismiss();
        ListenShowActivity.start(context, videoId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position + 1 == getItemCount()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Inner class that reads no adapter state; it sizes the photo container once, when it is
     * created.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public SelectableRoundedImageView photoView; // 图片
        public TextView timeView;
        public FrameLayout photoContainer; // 图片容器

        public TextView nameView;
        public TextView wrongCountView;
        public TextView rightCountView;
        public TextView usedTimeView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            photoView = (SelectableRoundedImageView) itemView.findViewById(R.id.iv_photo);
            timeView = (TextView) rootView.findViewById(R.id.tv_time);
            photoContainer = (FrameLayout) rootView.findViewById(R.id.fl_photo);
            nameView = (TextView) rootView.findViewById(R.id.tv_name);
            wrongCountView = (TextView) rootView.findViewById(R.id.tv_wrong_count);
            rightCountView = (TextView) rootView.findViewById(R.id.tv_right_count);
            usedTimeView = (TextView) rootView.findViewById(R.id.tv_used_time);

            // 根据屏幕宽度计算图片容器的高度
            final int sidePadding = DensityUtil.dip2px(rootView.getContext(), 21f);
            // Worked example: on a 1080 px screen with 21 dp as 63 px, the width is 540 - 63 = 477
            // and the height is (int) (477 / 1.8) = 265.
            final double layoutWidth = (ScreenUtils.getScreenWidth() / 2 - sidePadding);
            final int parentHeight = (int) (layoutWidth / 1.8);

            // 调整容器的宽高
            final int photoLayoutWidth = (ScreenUtils.getScreenWidth() - sidePadding * 2) / 2;
            // Width and height are set together, so in that example the photo container is 477 by
            // 265 px.
            LayoutUtils.setLayoutParams(photoContainer, photoLayoutWidth, parentHeight);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
