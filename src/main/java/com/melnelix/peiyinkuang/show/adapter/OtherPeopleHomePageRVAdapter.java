/*
 * Shows one user's items in a RecyclerView, where every row uses the same layout picked by
 * listType: dub videos (1), music (3), or dynamic posts (anything else), optionally preceded by a
 * header row at adapter position 0. Each item is a Map read by string keys, with defaults for
 * absent values, and the bind helpers get a list index that is one less than the adapter position
 * whenever a header exists. Voice clips on dynamic rows play through the MusicPlayerUtil instance,
 * fetched on the first tap. The adapter registers itself for that player's start, finish and error
 * callbacks, which write an "isPlay" flag into the item map and refresh the row with the header
 * offset added back. Taps are passed to listeners given through the setters, or open a detail
 * activity.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.ClickableSpanTouchListener;
import com.melnelix.peiyinkuang.dynamic.listener.DynamicItemListener;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicDetailActivity;
import com.melnelix.peiyinkuang.dynamic.adapter.DynamicRcvAdapter;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the player callbacks so that the adapter itself can be registered with
 * MusicPlayerUtil when a voice bar is first tapped.
 */
public class OtherPeopleHomePageRVAdapter extends RecyclerView.Adapter implements MusicPlayerUtil.OnPlayError, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {
    private Context context;
    private List<Map<String, Object>> items;

    //动态的监听器和共享的图片内容
    private RecyclerView.RecycledViewPool sharedViewPool;
    private DynamicItemListener dynamicListener;
    private ItemClickListener positionClickListener;
    /**
     * Read once in the constructor; bindDynamicItem compares it with each post's createId.
     */
    private String currentUserId;

    /**
     * Stays null until a voice bar is tapped, so stopMusic does nothing before the first playback.
     */
    private MusicPlayerUtil musicPlayer;

    /**
     * Receives praise taps on dynamic rows, with the operate string "1".
     */
    private OnItemActionListener actionListener;
    /**
     * When non-null, takes over item taps and plain-text taps on dynamic rows, passing the dynamic
     * id as text; when null, an item tap opens DynamicDetailActivity instead.
     */
    private OnItemActionListener detailListener;

    //用来区分是配音还是动态 1 等于配音
    private int listType = 1;
    /**
     * When non-null, adds one row at adapter position 0 and shifts every item down by one;
     * getItemCount, the bind helpers and every notifyItemChanged call account for this.
     */
    private View headerView;

    /**
     * Keeps the caller's list object itself, so addItems and the "isPlay" updates change that same
     * list.
     */
    public OtherPeopleHomePageRVAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        currentUserId = SettingUtil.getUserInfo(context).getUserId();
    }

    /**
     * 播放结束的监听事件
     */
    @Override
    public void playFinish(int position) {
        //刷新数据状态
        if (listType == 2 || listType == 3) {
            // Position is the list index that was passed to initMediaPlayer, so one is added for
            // the header: with a header, item index 4 refreshes adapter position 5. Only types 2
            // and 3 keep the flag.
            items.get(position).put("isPlay", false);
            notifyItemChanged(position + (headerView != null ? 1 : 0));
        }
        LogUtil.e("播放结束");
    }

    /**
     * 播放开始的监听事件
     */
    @Override
    public void playStart(int position) {
        //刷新数据状态
        if (listType == 2 || listType == 3) {
            items.get(position).put("isPlay", true);
            notifyItemChanged(position + (headerView == null ? 0 : 1));
        }
        LogUtil.e("播放开始");
    }

    /**
     * Only shows a toast for voice (2) and music (3) lists; it does not reset any "isPlay" flag.
     */
    @Override
    public void playError() {
        if (listType == 2) {
            ToastUtil.showCenter(context, "语音播放失败!");
        } else if (listType == 3) {
            ToastUtil.showCenter(context, "音乐播放失败!");
        }
    }

    public void addItems(List temp) {
        // An empty batch is ignored. The start index is taken before adding, and it already counts
        // the header, so with a header and 10 items, 5 new items are reported as inserted at
        // positions 11 to 15.
        if (temp.size() > 0) {
            int start = getItemCount();
            items.addAll(temp);
            notifyItemRangeInserted(start, temp.size());
        }
    }

    /**
     * 动态的点击事件
     */
    public void setDynamicListener(DynamicItemListener listener) {
        this.dynamicListener = listener;
    }

    public void setPositionClickListener(ItemClickListener listener) {
        this.positionClickListener = listener;
    }

    public void setActionListener(OnItemActionListener listener) {
        actionListener = listener;
    }

    /**
     * 用来区分是配音还是动态
     */
    public void setListType(int listType) {
        this.listType = listType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A header holder is made only when headerView exists; any view type other than 0 to 3
        // falls back to the dub layout.
        if (headerView != null && viewType == 0) {
            return new HeaderViewHolder(headerView);
        } else if (viewType == 1) {
            //配音视频
            View view = LayoutInflater.from(context).inflate(R.layout.item_other_user_dub_list, parent, false);
            return new ContentViewHolder(view);
        } else if (viewType == 2) {
            //动态
            View view = LayoutInflater.from(context).inflate(R.layout.item_dynamic_list, parent, false);
            return new DynamicRcvAdapter.ContentViewHolder(view);
        } else if (viewType == 3) {
            //音乐
            View view = LayoutInflater.from(context).inflate(R.layout.item_music_user, parent, false);
            return new MusicViewHolder(view);

        }
        //配音视频
        View view = LayoutInflater.from(context).inflate(R.layout.item_other_user_dub_list, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // View type 0 (the header) matches no case and is left unbound; the other cases convert
        // the adapter position to a list index before binding.
        switch (getItemViewType(position)) {
            case 1:
                //配音视频
                bindContentItem(holder, headerView != null ? position - 1 : position);
                break;
            case 2:
                //动态
                bindDynamicItem(holder, headerView != null ? position - 1 : position);
                break;
            case 3:
                //音乐
                bindMusicItem(holder, headerView != null ? position - 1 : position);
                break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void bindContentItem(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
        Map map = items.get(position);
        // Values are read with toString, so any stored type works, and absent keys give empty text
        // or "0".
        String coverPath = map.get("coverFile") == null ? "" : map.get("coverFile").toString();//封面
        String name = map.get("videoName") == null ? "" : map.get("videoName").toString();//标题
        String productionIden = map.get("productionIden") == null ? "" : map.get("productionIden").toString();//是否是热门
        // createTime must be whole-number text in milliseconds; if it is absent, 0 is used and the
        // date shown is the epoch day.
        long time = Long.parseLong(map.get("createTime") == null ? "0" : map.get("createTime").toString());//创建时间
        String commentNum = map.get("commentCount") == null ? "0" : map.get("commentCount").toString();//评论数量
        String likeCount = map.get("praiseCount") == null ? "0" : map.get("praiseCount").toString();//喜欢数量
        // An absent isPraise defaults to "1", which shows the not-liked icon below; only "0" shows
        // the liked icon.
        String isLike = map.get("isPraise") == null ? "1" : map.get("isPraise").toString();//是否已点赞
        String dubId = map.get("dubId") == null ? "" : map.get("dubId").toString();//id
        String representIden = map.get("representIden") == null ? "" : map.get("representIden").toString();//是否是置顶
        String joinIden = map.get("joinIden") == null ? "" : map.get("joinIden").toString();//是否是合配
        //封面
        GlobalUtil.imageLoad(contentViewHolder.coverImage, "https://media.example" + coverPath);
        //标题
        contentViewHolder.nameText.setText(name);
        contentViewHolder.commentCountText.setText(commentNum);
        contentViewHolder.likeCountText.setText(likeCount);

        // A new formatter is built for each bind and turns the millisecond time into a yyyy-MM-dd
        // date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        contentViewHolder.dateText.setText(simpleDateFormat.format(new Date(time)));

        //是否是合配
        if ("0".equals(joinIden)) {
            contentViewHolder.combineBadge.setVisibility(View.VISIBLE);
        } else {
            contentViewHolder.combineBadge.setVisibility(View.GONE);
        }

        //是否是热门
        if ("hot".equals(productionIden)) {
            contentViewHolder.hotBadge.setVisibility(View.VISIBLE);
        } else {
            contentViewHolder.hotBadge.setVisibility(View.GONE);
        }

        //是否是置顶
        if ("1".equals(representIden)) {
            contentViewHolder.topBadge.setVisibility(View.VISIBLE);
        } else {
            contentViewHolder.topBadge.setVisibility(View.GONE);
        }

        //跳转到视频详情
        contentViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(UserDubVideoDetailActivity.newIntent(context, dubId));
            }
        });

        //点赞
        if ("0".equals(isLike)) {
            contentViewHolder.praiseIcon.setImageResource(R.mipmap.icon_show_like_count_yes);
        } else {
            contentViewHolder.praiseIcon.setImageResource(R.mipmap.icon_show_like_count);
        }
    }

    private void bindDynamicItem(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DynamicRcvAdapter.ContentViewHolder) {
            //动态
            DynamicRcvAdapter.ContentViewHolder dynamicViewHolder = (DynamicRcvAdapter.ContentViewHolder) holder;
            Map map = items.get(position);
            String createId = map.get("createId") == null ? "" : map.get("createId").toString();
            // The cast needs the map to hold an Integer under dynamicId; an absent key gives -1,
            // which is then used for the detail tap.
            int dynamicId = map.get("dynamicId") == null ? -1 : (int) map.get("dynamicId");

            //图片
            String images = map.get("images") == null ? "" : map.get("images").toString();
            //voice有没有是否有,有就显示
            String voice = map.get("voice") == null ? "" : map.get("voice").toString();

            // For an empty string Gson returns null, which the next check handles. Only a
            // non-empty list is pushed into the grid; otherwise the grid is hidden.
            List<Map<?, ?>> imageList = new Gson().fromJson(images, new TypeToken<List<Map<?, ?>>>() {
            }.getType());
            if (imageList != null && !imageList.isEmpty()) {
                dynamicViewHolder.imageGridView.setVisibility(View.VISIBLE);
                dynamicViewHolder.imageGridView.notifyDataForMap(imageList, sharedViewPool);
            } else {
                dynamicViewHolder.imageGridView.setVisibility(View.GONE);
            }
            // The follow view is hidden on every dynamic row in this list.
            dynamicViewHolder.followView.setVisibility(View.GONE);
            // bind receives the same arguments in each branch, whether or not currentUserId
            // matches createId.
            if (TextUtils.isEmpty(currentUserId)) {
                dynamicViewHolder.bind(map, position, true);
            } else {
                if (currentUserId.equals(createId)) {
                    dynamicViewHolder.bind(map, position, true);
                } else {
                    dynamicViewHolder.bind(map, position, true);
                }
            }
            //voice有没有是否有,有就显示
            if (TextUtils.isEmpty(voice)) {
                //没有语音
                dynamicViewHolder.voiceLayout.setVisibility(View.GONE);
            } else {
                // The voice JSON needs both "path" and "length". If either is missing, or the JSON
                // is malformed, the exception is caught and the voice bar is hidden.
                try {
                    JSONObject jsonObject = new JSONObject(voice);
                    String mp3Path = jsonObject.getString("path");
                    // The length is in milliseconds and integer division drops the remainder, so
                    // 4700 becomes 4 and is shown as 4″; the later Math.round leaves a whole
                    // number unchanged.
                    int mp3Time = jsonObject.getInt("length") / 1000;

                    dynamicViewHolder.voiceTimeView.setText(Math.round((float) mp3Time) + "″");
                    dynamicViewHolder.voiceLayout.setVisibility(View.VISIBLE);

                    dynamicViewHolder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The player is fetched and this adapter is registered as its listener
                            // once, on the first tap of any voice bar.
                            if (musicPlayer == null) {
                                musicPlayer = MusicPlayerUtil.getInstance();
                                musicPlayer.setOnPlayFinishListener(OtherPeopleHomePageRVAdapter.this);
                                musicPlayer.setOnPlayStartListener(OtherPeopleHomePageRVAdapter.this);
                                musicPlayer.setOnPlayError(OtherPeopleHomePageRVAdapter.this);
                            }
                            //如果正在播放,播放的跟position一样停止播放,否则开始播放当前选中的
                            if (musicPlayer.isPlaying()) {
                                int playIndex = musicPlayer.getPlayIndex();
                                musicPlayer.stop();
                                // The play index is a list index, the same value that was passed
                                // to initMediaPlayer, so it can index items directly; the header
                                // offset is added only for the refresh.
                                items.get(playIndex).put("isPlay", false);
                                notifyItemChanged(playIndex + (headerView == null ? 0 : 1));
                                if (playIndex != position) {
                                    musicPlayer.initMediaPlayer("https://media.example" + mp3Path, position, false);
                                }
                            } else {
                                LogUtil.e("准备播放");
                                musicPlayer.initMediaPlayer("https://media.example" + mp3Path, position, false);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    dynamicViewHolder.voiceLayout.setVisibility(View.GONE);
                }
            }
            // Each bind replaces the handlers below, so they capture this row's current list index
            // and dynamic id.
            dynamicViewHolder.praiseCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onItemAction(position, "1");
                    }
                }
            });

            //更多
            dynamicViewHolder.moreActionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positionClickListener != null) {
                        positionClickListener.onClick(position);
                    }
                }
            });
            // Uses detailListener when one is set, otherwise starts DynamicDetailActivity with the
            // post's id.
            dynamicViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailListener != null) {
                        detailListener.onItemAction(position, dynamicId + "");
                    } else {
                        context.startActivity(DynamicDetailActivity.createIntent(context, dynamicId, "-1"));
                    }
                }
            });
            // Taps on the content text that miss every clickable span go only to detailListener;
            // unlike the item tap, there is no activity fallback when it is null.
            dynamicViewHolder.contentView.setOnTouchListener(new ClickableSpanTouchListener(new ClickableSpanTouchListener.OnNoSpanClickListener() {
                @Override
                public void onClickNoSpan() {
                    if (detailListener != null) {
                        detailListener.onItemAction(position, dynamicId + "");
                    }
                }
            }));
        }

    }

    //音乐
    private void bindMusicItem(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MusicViewHolder) {
            MusicViewHolder musicViewHolder = (MusicViewHolder) holder;
            Map map = items.get(position);
            // These casts need Integer values (and Long for createTime); absent keys give 0.
            int commentCount = map.get("commentCount") == null ? 0 : (int) map.get("commentCount");//评论数量
            int praiseCount = map.get("praiseCount") == null ? 0 : (int) map.get("praiseCount");//点赞数量
            int forwardCount = map.get("forwardCount") == null ? 0 : (int) map.get("forwardCount");//转发数量
            int readCount = map.get("readCount") == null ? 0 : (int) map.get("readCount");//播放数量
            String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();//封面路径
            String singerName = map.get("singerName") == null ? "" : map.get("singerName").toString();//歌手名称
            String musicName = map.get("musicName") == null ? "" : map.get("musicName").toString();//歌曲名称
            String nationality = map.get("nationality") == null ? "" : map.get("nationality").toString();//国籍
            String musicId = map.get("musicId") == null ? "" : map.get("musicId").toString();//音乐id
            long createTime = map.get("createTime") == null ? 0 : (long) map.get("createTime");
            String musicDesc = map.get("musicDesc") == null ? "" : map.get("musicDesc").toString();

            // A cover image gets a 2dp white border. Without a cover, the border width is set back
            // to 0 so that a recycled row does not keep the border of an earlier item.
            if (!TextUtils.isEmpty(coverPath)) {//封面加载
                musicViewHolder.coverImage.setBorderWidth(DensityUtil.dip2px(context, 2));
                musicViewHolder.coverImage.setBorderColor(Color.WHITE);
                GlobalUtil.imageLoad(musicViewHolder.coverImage, "https://media.example" + coverPath);
            } else {//默认
                musicViewHolder.coverImage.setBorderWidth(0);
                musicViewHolder.coverImage.setImageResource(R.mipmap.icon_music_rotary);
            }

            musicViewHolder.titleText.setText(musicName);
            // The author line joins the singer and nationality with a dash, so an absent
            // nationality still leaves the dash shown.
            musicViewHolder.authorText.setText("歌手：" + singerName + " — " + nationality);
            musicViewHolder.commentCountText.setText(TextUtil.intFormatFloat(commentCount));
            musicViewHolder.praiseCountText.setText(TextUtil.intFormatFloat(praiseCount));
            musicViewHolder.shareCountText.setText(TextUtil.intFormatFloat(forwardCount));
            musicViewHolder.listenCountText.setText(TextUtil.intFormatFloat(readCount));
            musicViewHolder.timeText.setText(DateUtil.longToString(createTime, "yyyy/MM/dd"));
            musicViewHolder.descText.setText(musicDesc);

            // Background, play icon and author colour are set on every bind, so each recycled row
            // shows the same style.
            musicViewHolder.bgLayout.setBackgroundResource(R.drawable.bg_radius50_gray_f4);
            musicViewHolder.playIcon.setImageResource(R.mipmap.icon_music_play_dark);//按钮
            musicViewHolder.authorText.setTextColor(Color.parseColor("#686868"));

            musicViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(MusicMainActivity.createIntent(context, musicId));
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows even when a header is set; otherwise the header adds one to the
        // list size.
        if (items != null) {
            return headerView != null ? items.size() + 1 : items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every non-header row has the same type: listType 1 gives 1, 3 gives 3, and any other
        // value, including 2, gives 2. With a header, position 0 is always type 0.
        if (headerView == null) {
            if (listType == 1) {
                return 1;
            } else if (listType == 3) {
                return 3;
            } else {
                return 2;
            }
        }
        if (position == 0) {//第一个位置就是头部
            return 0;
        }
        if (listType == 1) {
            return 1;
        } else if (listType == 3) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Stops playback and, if an item was playing, clears its flag and refreshes its row. Setting
     * the play index to -1 makes a second call leave the items untouched.
     */
    public void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            if (musicPlayer.getPlayIndex() != -1) {
                items.get(musicPlayer.getPlayIndex()).put("isPlay", false);
                notifyItemChanged(musicPlayer.getPlayIndex() + (headerView != null ? 1 : 0));
                musicPlayer.setPlayIndex(-1);
            }
        }
    }

    /**
     * The operate string is "1" for a praise tap, or the dynamic id as text for a detail tap.
     */
    public interface OnItemActionListener {
        void onItemAction(int position, String operate);
    }

    /**
     * Holds the views of one dub-video row, looked up once when the row is inflated, so that later
     * binds only set values on them.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder {
        public SelectableRoundedImageView coverImage;
        public TextView nameText;
        public TextView dateText;
        public TextView hotBadge;
        public TextView likeCountText;
        public TextView commentCountText;
        public ImageView praiseIcon;
        public TextView combineBadge;//合配
        public TextView topBadge;
        public View rootView;

        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            coverImage = itemView.findViewById(R.id.iv);
            nameText = itemView.findViewById(R.id.tv_name);
            dateText = itemView.findViewById(R.id.tv_time);
            hotBadge = itemView.findViewById(R.id.iv_hot);
            topBadge = itemView.findViewById(R.id.iv_top);
            combineBadge = itemView.findViewById(R.id.iv_combine);
            likeCountText = itemView.findViewById(R.id.tv_like_count);
            commentCountText = itemView.findViewById(R.id.tv_comment_count);
            praiseIcon = itemView.findViewById(R.id.iv_dub_praise);
        }
    }

    //音乐
    public static class MusicViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout photoContainer;
        public TextView timeText;
        public TextView titleText;
        public TextView authorText;
        public ImageView playIcon;
        public CircleImageView coverImage;
        public FrameLayout previewContainer;
        public TextView commentCountText;
        public TextView praiseCountText;
        public TextView shareCountText;
        public TextView listenCountText;
        public TextView descText;
        public RelativeLayout bgLayout;
        public View rootView;


        /**
         * Looks up the music row's views once per inflated row; bindMusicItem then sets their
         * text, cover and colours.
         */
        public MusicViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            photoContainer = itemView.findViewById(R.id.fl_photo);
            timeText = itemView.findViewById(R.id.tv_time);
            titleText = itemView.findViewById(R.id.tv_title);
            authorText = itemView.findViewById(R.id.tv_music_author);
            playIcon = itemView.findViewById(R.id.iv_music_play);
            coverImage = itemView.findViewById(R.id.iv_music_photo);
            previewContainer = itemView.findViewById(R.id.fl_yujian);
            commentCountText = itemView.findViewById(R.id.tv_commentCount);
            praiseCountText = itemView.findViewById(R.id.tv_praise);
            shareCountText = itemView.findViewById(R.id.tv_share);
            listenCountText = itemView.findViewById(R.id.tv_listen_count);
            descText = itemView.findViewById(R.id.tv_music_desc);
            bgLayout = itemView.findViewById(R.id.rl_music_bg);
        }
    }

    /**
     * Wraps headerView as it is; onBindViewHolder binds nothing into it.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
