/*
 * Builds the cards of one dub-index list. Every row of an adapter uses the same card kind, chosen
 * by the viewType given to the constructor or to setViewType. getItemViewType returns that kind,
 * and onCreateBaseViewHolder turns 15 into a WorksViewHolder, 7 into a
 * SearchListRcvAdapter2.VideoViewHolder and anything else into a MaterialViewHolder.
 * onBindBaseViewHolder then hands the row's map to whichever holder class it got. Each holder
 * reads its fields from the map, with fallbacks to alternate keys, loads images from the media
 * host plus a stored path, and sets a click listener that starts a detail or home-page activity.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.SpecialVideoActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DubIndexItemRcvAdapter extends RcvBaseAdapter {

    /**
     * Card kind shared by every row; the constructor always overwrites this default.
     */
    private int viewType = 16;

    public DubIndexItemRcvAdapter(Context context, List datas, int viewType) {
        super(context, datas);
        this.viewType = viewType;
    }

    /**
     * Only changes what later getItemViewType calls return; this method does not trigger a redraw
     * by itself.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }


    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup viewGroup, int viewType) {
        // The viewType argument comes from getItemViewType, so with the field at 15 every row gets
        // a works card, with 7 a search-style video card, and with 16 or any other type a material
        // card.
        if (viewType == 15){
            return new WorksViewHolder(viewGroup, R.layout.item_dub_index_works);
        }else if (viewType == 7){
            return new SearchListRcvAdapter2.VideoViewHolder(viewGroup, R.layout.item_video_material_center);
        }else {
            return new MaterialViewHolder(viewGroup, R.layout.item_dub_index);
        }
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseViewHolder, int i) {
        // Dispatch goes by holder class, not by position, and each row of mData is cast to a
        // String-keyed map; a holder of any other class is left unbound.
        if (baseViewHolder instanceof MaterialViewHolder) {
            ((MaterialViewHolder) baseViewHolder).bindData((Map<String, Object>)mData.get(i));
        }else if (baseViewHolder instanceof WorksViewHolder){
            ((WorksViewHolder) baseViewHolder).bindData((Map<String, Object>)mData.get(i));
        }else if (baseViewHolder instanceof SearchListRcvAdapter2.VideoViewHolder){
            ((SearchListRcvAdapter2.VideoViewHolder) baseViewHolder).bind((Map<String, Object>)mData.get(i));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The same type is returned for every position, so one list never mixes card kinds; only
        // 15, 7 and 16 are forced, and other values fall back to the base adapter's answer.
        if (viewType == 15) return 15;
        if (viewType == 7) return 7;
        if (viewType == 16) return 16;
        return super.getItemViewType(position);
    }

    /**
     * Card for a user's finished dub: cover, avatar with level badge, user and video names, a
     * joint-dub flag and an optional score row. Tapping the card opens the dub detail page, and
     * tapping the avatar opens the creator's home page.
     */
    public static class WorksViewHolder extends BaseViewHolder{

        public SelectableRoundedImageView photoView;//封面
        public CircleImageView headPicView;//头像
        public ImageView levelIconView;//用户等级标识
        public TextView userNameText;//用户名
        public TextView videoNameText;//视频名称
        public FrameLayout headLayout;
        public View itemView;

        private View scoreLayout;
        public CircleImageView scoreUserPicView;
        public TextView scoreText;

        public TextView flagText;

        public WorksViewHolder(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        @Override
        public void onInitializeView(View childView) {
            itemView = childView;
            photoView = childView.findViewById(R.id.iv_photo);
            headPicView = itemView.findViewById(R.id.iv_head_pic);
            scoreUserPicView = itemView.findViewById(R.id.iv_score_user_pic);

            levelIconView = itemView.findViewById(R.id.iv_level);
            userNameText = itemView.findViewById(R.id.tv_user_name);
            videoNameText = itemView.findViewById(R.id.tv_video_name);
            headLayout = itemView.findViewById(R.id.fl_head);
            flagText = itemView.findViewById(R.id.iv_flag);
            scoreText = itemView.findViewById(R.id.tv_score);
            scoreLayout = itemView.findViewById(R.id.ll_score);

            headPicView.setBorderWidth(DensityUtil.dip2px(itemView.getContext(), 1));
            int parentPadding = DensityUtil.dip2px(itemView.getContext(), 21);
            // Cover height is half the screen width, by integer division, minus the padding,
            // divided by 1.8. For a 1080 px screen and 63 px of padding: 1080 / 2 = 540, 540 - 63
            // = 477, and 477 / 1.8 gives 265 px.
            int photoHeight = (int) ((ScreenUtils.getScreenWidth() / 2 - parentPadding)/1.8);
            LayoutUtils.setLayoutHeight(photoView, photoHeight);
            // The avatar frame is one padding taller than the cover, 265 + 63 = 328 px in that
            // example.
            LayoutUtils.setLayoutHeight(headLayout, photoHeight + parentPadding);
        }

        public void bindData(Map<String, Object> item) {
            // Each field becomes an empty string when its key is missing; where a second key is
            // tried, the camelCase key wins over the snake_case one, e.g. createId before
            // create_id.
            String dubId = item.get("dubId")==null&&item.get("dubId")==null?"":item.get("dubId").toString();//配音id
            String createId = item.get("createId")==null?(item.get("create_id") == null?"":item.get("create_id").toString()):item.get("createId").toString();//创建人id
            String userName = item.get("userName") == null ? "" : item.get("userName").toString();// 用户名
            String coverPath = item.get("coverPath")==null&&item.get("coverPath")==null?"":item.get("coverPath").toString();// 封面
            String videoName = item.get("videoName") == null?(item.get("video_name") == null?"":item.get("video_name").toString()):item.get("videoName").toString();// 视频名称
            String headPicture = item.get("headPicture") == null ? "" : (String)item.get("headPicture");//用户头像
            String userLevel =  item.get("levelIcon") == null?(item.get("level_icon") == null?"":item.get("level_icon").toString()):(String)item.get("levelIcon");
            // A missing joinIden counts as "1", so the joint-dub flag stays hidden unless the item
            // says "0".
            String joinIden = item.get("joinIden") == null?"1":item.get("joinIden").toString();//是否合配
            String score = item.get("score") == null?"":item.get("score").toString();
            videoNameText.setText(videoName);
            userNameText.setText(userName);
            GlobalUtil.imageLoad(photoView, "https://media.example"+coverPath);
            GlobalUtil.imageLoadWithDisplayer(headPicView,
                    "https://media.example" + headPicture);
            GlobalUtil.imageLoadWithDisplayer(levelIconView,
                    "https://media.example" + userLevel);
            //合配标记
            if (flagText!=null){
                // The enclosing null check covers layouts without this view, since findViewById
                // returns null for an absent id; only "0" shows the flag, and any other value
                // hides it.
                if ("0".equals(joinIden)) {
                    flagText.setVisibility(View.VISIBLE);
                } else {
                    flagText.setVisibility(View.GONE);
                }
            }
            //评分
            if (scoreLayout!=null){
                // An empty score hides the whole score row, avatar included; a non-empty score
                // also loads the commenter's round avatar from commentHeadPicture.
                if (!TextUtils.isEmpty(score)){
                    scoreText.setText(score);
                    String commentHeadPicture = item.get("commentHeadPicture")==null ? "":item.get("commentHeadPicture").toString();
                    GlobalUtil.imageLoadRoundPic(scoreUserPicView, "https://media.example"+commentHeadPicture);
                    scoreLayout.setVisibility(View.VISIBLE);
                }else {
                    scoreLayout.setVisibility(View.GONE);
                }
            }

            // Listeners are set again on every bind, so a recycled view opens the ids of the item
            // it now shows.
            itemView.setOnClickListener(v -> {openDubDetail(dubId,v);});
            headPicView.setOnClickListener(v -> {openHomePage(createId,v);});
        }

        private void openHomePage(String createId, View view) {
            // The creator's id is sent to OtherPeopleHomePageActivity together with the current
            // user's id, read from SettingUtil; the clicked view is not used.
            itemView.getContext().startActivity(OtherPeopleHomePageActivity.createIntent(itemView.getContext(), createId, SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId()));
       }

        private void openDubDetail(String dubId, View view) {
            itemView.getContext().startActivity(UserDubVideoDetailActivity.newIntent(itemView.getContext(), dubId));
        }
    }

    /**
     * Card for a source video or album: cover, name, play count and a flag whose text and colour
     * depend on the item type. A click opens the page that matches that type.
     */
    public static class MaterialViewHolder extends BaseViewHolder{

        public SelectableRoundedImageView photoView;//封面
        public TextView videoNameText;//视频名称
        public TextView playCountText;//播放数量
        public TextView flagText;//标识
        private View playCountLayout;
        public View itemView;

        public MaterialViewHolder(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        @Override
        public void onInitializeView(View childView) {
            itemView = childView;
            photoView = childView.findViewById(R.id.iv_photo);
            playCountText = itemView.findViewById(R.id.tv_play_count);
            playCountLayout = itemView.findViewById(R.id.ll_play_count);
            flagText = itemView.findViewById(R.id.iv_flag);
            videoNameText = itemView.findViewById(R.id.tv_video_name);

            int parentPadding = DensityUtil.dip2px(itemView.getContext(), 21);
            // Same height formula as WorksViewHolder, but the half is a double, so an odd screen
            // width keeps its half pixel until the final truncation; 1080 px with 63 px of padding
            // still gives 265 px.
            int photoHeight = (int) ((ScreenUtils.getScreenWidth() / 2d - parentPadding)/1.8);
            LayoutUtils.setLayoutHeight(photoView, photoHeight);
        }

        public void bindData(Map<String, Object> item) {
            // videoId falls back to id and videoName to name; a missing playCount counts as zero.
            String videoId = item.get("videoId")==null?(item.get("id") == null?"":item.get("id").toString()):item.get("videoId").toString();
            int playCount = item.get("playCount")==null?0:(int)item.get("playCount");//播放量
            String type = item.get("type")==null?"":item.get("type").toString();//素材类型
            String coverPath = item.get("coverPath")==null ? "" : (String)item.get("coverPath");//封面
            String videoName = item.get("videoName")==null?(item.get("name") == null?"": item.get("name").toString()):item.get("videoName").toString();//视频名称
            // Only "set" (album, green) and "joinIden" (joint dub, yellow) show the flag; the else
            // branch hides it so that a recycled card does not keep an earlier row's flag.
            if ("set".equals(type)) {//专辑
                flagText.setVisibility(View.VISIBLE);
                flagText.setText("专辑");
                flagText.setBackgroundResource(R.drawable.bg_radius4_maingreen);
            } else if ("joinIden".equals(type)) {//合配
                flagText.setVisibility(View.VISIBLE);
                flagText.setText("合配");
                flagText.setBackgroundResource(R.drawable.bg_radius4_yellow_ff9f43);
            }else {
                flagText.setVisibility(View.GONE);
            }

            GlobalUtil.imageLoadWithDisplayer(photoView,
                    "https://media.example" +  coverPath);
            videoNameText.setText(videoName);

            try {
                // Counts above 10000 are shown in units of ten thousand with one decimal. For
                // example, 12345 becomes 1.2345, ".#" formats it as "1.2", and the parsed double
                // prints as "1.2万"; 10000 itself and anything below print as plain integers.
                if (playCount>10000){
                    DecimalFormat df = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
                    double conversionPlayCount = playCount / 10000d  ;//转换播放数量
                    // DecimalFormat uses a point separator whatever the default locale, so
                    // parseDouble can read its output.
                    double playNumber = Double.parseDouble(df.format(conversionPlayCount));
                    playCountText.setText(String.format("%s万", playNumber));
                }else {
                    playCountText.setText(String.format(Locale.CHINESE,"%d",playCount));
                }
            } catch (NumberFormatException e) {
                // If the formatted text cannot be parsed back, the count is blanked rather than
                // left showing an earlier row's value.
                playCountText.setText("");
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = itemView.getContext();
                    // "video" and "joinIden" both open VideoDetailActivity; "set" and every other
                    // type, an empty one included, open SpecialVideoActivity with the same id.
                    if ("video".equals(type)) {
                        context.startActivity(VideoDetailActivity.createIntent(context, videoId));
                    } else if ("set".equals(type)) {
                        context.startActivity(SpecialVideoActivity.newIntent(context, videoId));
                    } else if ("joinIden".equals(type)) {
                        context.startActivity(VideoDetailActivity.createIntent(context, videoId));
                    }else {
                        context.startActivity(SpecialVideoActivity.newIntent(context, videoId));
                    }
                }
            });
        }
    }
}
