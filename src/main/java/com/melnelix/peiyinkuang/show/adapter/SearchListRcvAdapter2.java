/*
 * Binds search results to one grid of album cards and video cards, choosing the card from each
 * row's type field. getItemViewType decides the kind, onCreateBaseViewHolder builds the matching
 * holder, and onBindBaseViewHolder fills album cards inline while video cards fill themselves
 * through VideoViewHolder.bind. Both card kinds size their cover container from the screen width
 * once, when the holder is created, not at bind time. The mode string, set by the constructor or
 * setMode, only decides whether tapping an album opens its album screen.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.SpecialVideoActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Search result list that mixes album rows and video rows in one RecyclerView. Data rows use view
 * type 1 for albums (type "set") and 2 for everything else; HEADER_TYPE, FOOT_TYPE and
 * EMPTY_TYPE mark header, footer and empty rows.
 */
public class SearchListRcvAdapter2 extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Defaults to "set", but the constructor always overwrites it, so a null passed there leaves
     * album taps doing nothing.
     */
    private String mode = "set";

    public SearchListRcvAdapter2(Context mContext, List<Map<String, Object>> mData, String mode) {
        super(mContext, mData);
        this.mode = mode;
    }

    /**
     * Takes effect on the next tap without a rebind, because the album click listener reads this
     * field when clicked rather than copying it at bind time.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // Only view type 2 gets the video card; any other type that reaches this method gets the
        // album card.
        if (viewType == 2)
            return new VideoViewHolder(parent, R.layout.item_video_material_center);
        return new ViewHolder(parent, R.layout.item_album_material_center);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        // Each branch below sets every view it uses on each bind, since holders are recycled
        // between rows.
        Map<String, Object> materialMap = mData.get(position);
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;

            String coverPath = materialMap.get("coverPath") == null ? "" : (String) materialMap.get("coverPath");

            // The tag is forced visible and relabelled on every bind, so a recycled album card
            // always shows the album badge on the blue background.
            viewHolder.tagText.setVisibility(View.VISIBLE);
            viewHolder.tagText.setText("专辑");
            viewHolder.tagText.setBackgroundResource(R.drawable.bg_radius4_blue_006fff);

            // A missing setId becomes an empty string; the click listener below captures this
            // per-row value, so a recycled card opens the album it currently shows.
            String setId = materialMap.get("setId") == null ? "" : materialMap.get("setId").toString();

            String title = materialMap.get("setName") != null ? materialMap.get("setName").toString() : "";
            viewHolder.nameText.setText(title);

            // Cover paths are relative and are appended to a fixed media host; a missing path
            // still yields a request to the bare host.
            String imgUrl = "https://media.dubbing.example" + coverPath;

            GlobalUtil.imageLoadWithDisplayer(viewHolder.cover, imgUrl);

            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Album taps open SpecialVideoActivity only in "set" mode; in any other mode,
                    // including null, the tap does nothing.
                    if ("set".equals(mode)) {
                        Intent intent = SpecialVideoActivity.newIntent(getContext(), setId);
                        getContext().startActivity(intent);
                    }

                }
            });

        } else if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).bind(materialMap);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in order: header at slot 0, footer at the last slot, then the empty
        // placeholder when there is no data, so a header or footer wins even when the list is
        // empty.
        if (isHasHeader() && position == 0)
            return HEADER_TYPE;
        if (isHasFoot() && position == getItemCount() - 1)
            return FOOT_TYPE;
        if (isHasEmpty() && (mData == null || mData.isEmpty()))
            return EMPTY_TYPE;
        if (mData != null && !mData.isEmpty()) {
            // With a header, adapter position 3 reads mData index 2; a missing type counts as
            // "video", so only an explicit "set" yields the album type 1.
            Map<String, Object> materialMap = mData.get(isHasHeader() ? position - 1 : position);
            String type = materialMap.get("type") == null ? "video" : materialMap.get("type").toString();
            if ("set".equals(type)) {
                return 1;
            } else {
                return 2;
            }
        }
        // Reached only when the data is null or empty and no empty view is enabled.
        return EMPTY_TYPE;
    }


    public static class ViewHolder extends BaseViewHolder {
        public View rootView;

        public SelectableRoundedImageView cover;
        public TextView tagText;
        public FrameLayout coverContainer;
        public TextView nameText;


        public ViewHolder(ViewGroup viewGroup, int layoutRes) {
            super(viewGroup, layoutRes);
        }

        @Override
        public void onInitializeView(View rootView) {
            this.rootView = rootView;
            cover = (SelectableRoundedImageView) rootView.findViewById(R.id.iv_pic);
            tagText = (TextView) this.rootView.findViewById(R.id.tv_tag);
            coverContainer = (FrameLayout) this.rootView.findViewById(R.id.fl_pic);
            nameText = (TextView) this.rootView.findViewById(R.id.tv_material_name);
            // Two cards share a row: the container height is half the screen width after 42dp of
            // margins, times 0.562. If 42dp is 126px on a 1080px screen, the width is 477 and the
            // height 268.
            int cWidth = (ScreenUtils.getScreenWidth() - DensityUtil.dip2px(rootView.getContext(), 42)) / 2;
            LayoutUtils.setLayoutHeight(coverContainer, (int) (cWidth * 0.562));

        }
    }

    /**
     * Video card holder that fills itself from a row map in bind, including a nested horizontal
     * list built from the sexs entries and a tap that opens the video's detail screen.
     */
    public static class VideoViewHolder extends BaseViewHolder {
        public View rootView;
        public SelectableRoundedImageView cover;
        public FrameLayout coverContainer;
        public TextView nameText;
        public TextView providerText;
        public TextView labelText;
        public TextView playCountText;

        public ImageView lockIcon;
        public LinearLayout rulerLayout;
        public RecyclerView sexRecycler;
        public CircleImageView userHead;
        public View userLayout;

        public VideoViewHolder(ViewGroup viewGroup, int layoutRes) {
            super(viewGroup, layoutRes);
        }

        @Override
        public void onInitializeView(View rootView) {
            this.rootView = rootView;
            cover = (SelectableRoundedImageView) rootView.findViewById(R.id.iv_pic);
            coverContainer = (FrameLayout) this.rootView.findViewById(R.id.fl_pic);
            nameText = (TextView) this.rootView.findViewById(R.id.tv_material_name);
            providerText = (TextView) this.rootView.findViewById(R.id.tv_video_provider);
            labelText = (TextView) this.rootView.findViewById(R.id.tv_label_name);
            playCountText = (TextView) this.rootView.findViewById(R.id.tv_play_count);

            lockIcon = (ImageView) this.rootView.findViewById(R.id.iv_video_lock);
            rulerLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_ruler);

            userHead = (CircleImageView) this.rootView.findViewById(R.id.iv_user_head);
            userLayout = this.rootView.findViewById(R.id.ll_user);

            sexRecycler = (RecyclerView) this.rootView.findViewById(R.id.rcv);
            // Same sizing rule as the album card, so album and video covers line up in the grid.
            int cWidth = (ScreenUtils.getScreenWidth() - DensityUtil.dip2px(rootView.getContext(), 42)) / 2;
            LayoutUtils.setLayoutHeight(coverContainer, (int) (cWidth * 0.562));

        }

        public void bind(Map<String, Object> materialMap) {

            playCountText.setVisibility(View.VISIBLE);

            String tagName = materialMap.get("labelName") == null ? "" : materialMap.get("labelName").toString();
            String userName = materialMap.get("userName") == null ? "" : materialMap.get("userName").toString();
            String coverPath = materialMap.get("coverPath") == null ? "" : materialMap.get("coverPath").toString();
            String headPicture = materialMap.get("headPicture") == null ? "" : materialMap.get("headPicture").toString();
            String videoId = materialMap.get("videoId") == null ? "" : materialMap.get("videoId").toString();
            String title = materialMap.get("videoName") == null ? "" : materialMap.get("videoName").toString();
            // A missing playCount counts as 0 and shows as plain "0".
            int playCount = materialMap.get("playCount") == null ? 0 : (int) materialMap.get("playCount");

            nameText.setText(title);

            // An empty or missing label hides the label view instead of leaving the previous row's
            // text on a recycled card.
            if (TextUtils.isEmpty(tagName)) {
                labelText.setVisibility(View.GONE);
            } else {
                labelText.setText(tagName);
                labelText.setVisibility(View.VISIBLE);
            }

            String imgUrl = "https://media.dubbing.example" + coverPath;

            GlobalUtil.imageLoadWithDisplayer(cover, imgUrl);

            // The avatar is requested even when headPicture is missing; only the user block's
            // visibility depends on userName.
            String userImgUrl = "https://media.dubbing.example" + headPicture;

            GlobalUtil.imageLoad(userHead, userImgUrl);

            if ("".equals(userName)) {
                userLayout.setVisibility(View.GONE);
            } else {
                providerText.setText(String.format("%s", userName));
                userLayout.setVisibility(View.VISIBLE);
            }


            // Counts above 10000 show in 万 with one decimal: 123456 gives 12.3456, formatted as
            // "12.3", so the view shows "12.3万"; exactly 10000 takes the plain branch.
            if (playCount > 10000) {
                // DecimalFormat uses a point separator whatever the default locale, so
                // parseDouble can read its output.
                try {
                    Double countD = (double) playCount / (double) 10000;
                    DecimalFormat df = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
                    // Parsing turns the "10" formatted from 100000 back into 10.0, so whole values
                    // print with a trailing ".0".
                    Double finalCountD = Double.parseDouble(df.format(countD));
                    playCountText.setText(String.format("%s万", finalCountD));
                } catch (NumberFormatException e) {
                    // On a parse failure the count is blanked rather than left showing a previous
                    // row's value.
                    playCountText.setText("");
                }
            } else {
                // Counts up to 10000 print as plain digits with no grouping separator.
                playCountText.setText(String.format(Locale.CHINESE, "%d", playCount));
            }


            Object sexsO = materialMap.get("sexs");

            // A missing key or any value that is not a List hides the ruler strip, just as an
            // empty list does.
            if (sexsO != null && sexsO instanceof List) {
                List sexs = (List) sexsO;

                if (sexs.size() == 0) {
                    rulerLayout.setVisibility(View.GONE);
                } else {
                    // The nested list keeps its adapter across rebinds of a recycled holder: the
                    // first bind sets a horizontal layout manager and a SpecialRulerSexRcvAdapter,
                    // and later binds only swap the data in through setmData.
                    RecyclerView.Adapter adapter = sexRecycler.getAdapter();
                    if (adapter == null) {
                        sexRecycler.setHasFixedSize(true);
                        sexRecycler.setLayoutManager(
                                new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false)
                        );

                        SpecialRulerSexRcvAdapter specialRulerSexRcvAdapter = new SpecialRulerSexRcvAdapter(rootView.getContext(), sexs);
                        sexRecycler.setAdapter(specialRulerSexRcvAdapter);

                    } else {
                        ((SpecialRulerSexRcvAdapter) adapter).setmData(sexs);
                    }

                    rulerLayout.setVisibility(View.VISIBLE);
                }

            } else {
                rulerLayout.setVisibility(View.GONE);
            }


            // Set on every bind so the captured videoId matches the row currently shown.
            rootView.setOnClickListener(v -> openDetail(videoId, v));
        }

        /**
         * Starts the detail screen from the holder's own context with the id captured at bind
         * time.
         */
        private void openDetail(String id, View v) {
            Intent intent = VideoDetailActivity.createIntent(rootView.getContext(), id);
            rootView.getContext().startActivity(intent);
        }
    }


}
