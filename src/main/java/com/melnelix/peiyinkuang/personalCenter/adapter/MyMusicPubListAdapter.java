/*
 * Shows a user's music entries, each a Map with string keys, in one of three row layouts that
 * setViewType chooses for the whole list. A row's play button starts or stops playback through the
 * shared MusicPlayerUtil instance. createItemViewHolder picks the holder class from the type,
 * bindItemViewHolder dispatches on that class, and every bind path ends in bindCommonFields, which
 * fills the shared cover, text and play-state views. The play state is read from each map's
 * "isPlay" entry, and the click handler writes false back for the row it stops, so the row's look
 * follows the map on rebind. Rows of types 1 and 2 forward delete-icon taps to
 * OnMusicClickListener, while type 0 rows open the music screen for their id.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.adapter.BaseMediaPlayRcvAdapter;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

public class MyMusicPubListAdapter extends BaseMediaPlayRcvAdapter {

    /**
     * Only audit and rejected rows use this. It must be set before those rows bind, because the
     * delete handler is attached only when it is non-null.
     */
    private OnMusicClickListener musicClickListener;
    private OnPlayStartListener playStartListener;

    public void setMusicClickListener(OnMusicClickListener musicClickListener) {
        this.musicClickListener = musicClickListener;
    }

    public void setPlayStartListener(OnPlayStartListener playStartListener) {
        this.playStartListener = playStartListener;
    }

    private AdapterListener adapterListener;

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    /**
     * One type applies to every row: 0 and unknown values use item_music_pub_list, 1 uses the
     * audit layout and 2 uses the rejected layout.
     */
    private int viewType = 0;

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public MyMusicPubListAdapter(Context context, List<Map<String, Object>> items) {
        super(context, items);
    }

    /**
     * Runs the base class's start handling first, then tells the optional listener that playback
     * started.
     */
    @Override
    public void playStart(int position) {
        super.playStart(position);

        if(playStartListener != null) {
            playStartListener.onPlayStart();
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_music_pub_list, null));
        } else if(viewType == 1) {
            return new AuditViewHolder(LayoutInflater.from(context).inflate(R.layout.item_music_audit_list, null));
        } else if(viewType == 2) {
            return new NotPassViewHolder(LayoutInflater.from(context).inflate(R.layout.item_music_notpass_list, null));
        }

        // Any type other than 0, 1 or 2 falls back to the normal published row.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_music_pub_list, null));
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches by holder class. The three classes are siblings under AllViewHolder, so the
        // order of the checks does not matter.
        if(holder instanceof ViewHolder) {
            bindItemViewHolder((ViewHolder)holder, position);
        } else if(holder instanceof AuditViewHolder) {
            bindAuditItem((AuditViewHolder) holder, position);
        } else if(holder instanceof NotPassViewHolder) {
            bindNotPassItem((NotPassViewHolder) holder, position);
        }
    }

    private void bindItemViewHolder(ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        // Count values must be Integer objects when present, since they are cast to int; a missing
        // key counts as 0.
        int readCount = item.get("readCount") == null ? 0 : (int)item.get("readCount");
        int commentCount = item.get("commentCount") == null ? 0 : (int)item.get("commentCount");
        int praiseCount = item.get("praiseCount") == null ? 0 : (int)item.get("praiseCount");
        String musicId = item.get("musicId") == null ? "" : item.get("musicId").toString();
        // A missing flag defaults to "1", so the tab label appears only when the map explicitly
        // holds "0".
        String isRecommend = item.get("isRecommend") == null ? "1" : item.get("isRecommend").toString();

        holder.praiseView.setText(TextUtil.intFormatFloat(praiseCount));
        holder.commentView.setText(TextUtil.intFormatFloat(commentCount));
        holder.listenCountView.setText(TextUtil.intFormatFloat(readCount));

        if("0".equals(isRecommend)) {
            holder.tabView.setVisibility(View.VISIBLE);
        } else {
            holder.tabView.setVisibility(View.GONE);
        }

        bindCommonFields(holder, item, position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open music main screens are closed first, then a new one opens for this id;
                // a missing id is passed as an empty string.
                MyApplication.getInstance().finishMusicMainActivities();
                context.startActivity(MusicMainActivity.createIntent(context, musicId));
            }
        });
    }

    private void bindAuditItem(AuditViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        String musicId = item.get("musicId") == null ? "" : item.get("musicId").toString();

        bindCommonFields(holder, item, position);

        // With no listener, the delete icon gets no click handler at bind time. Setting the
        // listener later only affects rows bound afterwards.
        if(musicClickListener != null) {
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    musicClickListener.onMusicClick(position, musicId);
                }
            });
        }
    }

    private void bindNotPassItem(NotPassViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        String musicId = item.get("musicId") == null ? "" : item.get("musicId").toString();
        // A missing reason shows the prefix with nothing after it.
        String rejectDesc = item.get("rejectDesc") == null ? "" : item.get("rejectDesc").toString();

        bindCommonFields(holder, item, position);
        holder.causeView.setText("未通过原因：" + rejectDesc);

        if(musicClickListener != null) {
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    musicClickListener.onMusicClick(position, musicId);
                }
            });
        }
    }

    /**
     * 绑定公用属性
     * @param holder
     * @param item
     * @param position
     */
    private void bindCommonFields(AllViewHolder holder, Map<String, Object> item, int position) {
        // Each value falls back to an empty string or zero when its key is missing; createTime
        // must be a Long when present.
        String musicCover = item.get("coverPath") == null ? "" : item.get("coverPath").toString();
        String musicUrlPath = item.get("musicPath") == null ? "" : item.get("musicPath").toString();
        String singerName = item.get("singerName") == null ? "" : item.get("singerName").toString();
        String musicName = item.get("musicName") == null ? "" : item.get("musicName").toString();
        String nationality = item.get("nationality") == null ? "" : item.get("nationality").toString();
        long createTime = item.get("createTime") == null ? 0L : (long)item.get("createTime");
        // "isPlay" becomes 1 when present and true, and 0 when false or absent; the value must be
        // a Boolean when the key exists.
        int playStatus = item.containsKey("isPlay") ? (Boolean) item.get("isPlay") ? 1 : 0 : 0;
        String musicDesc = item.get("musicDesc") == null ? "" : item.get("musicDesc").toString();

        // Both branches set the border and the image, so a reused holder never keeps the previous
        // row's cover look.
        if(!TextUtils.isEmpty(musicCover)) {
            GlobalUtil.imageLoad(holder.coverView, "https://media.app.example" + musicCover);
            holder.coverView.setBorderWidth(DensityUtil.dip2px(context, 2.0F));
            holder.coverView.setBorderColor(Color.WHITE);
        } else {
            holder.coverView.setBorderColor(Color.BLACK);
            holder.coverView.setBorderWidth(0);
            holder.coverView.setImageResource(R.mipmap.icon_music_rotary);
        }

        holder.titleView.setText(musicName);
        holder.authorView.setText("歌手："+ singerName + " — " + nationality);
        holder.timeView.setText(DateUtil.longToString(createTime, "yyyy/MM/dd"));
        holder.descView.setText(musicDesc);

        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared player is fetched lazily on the first tap, after the stop-play
                // broadcasts are sent. The adapter then registers itself as the player's finish,
                // start and error listener.
                if(player == null) {
                    MyApplication.getInstance().sendStopPlayBroadcasts(context);

                    player = MusicPlayerUtil.getInstance();
                    player.setOnPlayFinishListener(MyMusicPubListAdapter.this);
                    player.setOnPlayStartListener(MyMusicPubListAdapter.this);
                    player.setOnPlayError(MyMusicPubListAdapter.this);
                }

                // The row that was playing is found by the player's index, marked not playing and
                // rebound. A new track starts only if a different row was tapped, so with row 2
                // playing, a tap on row 5 stops row 2 and starts row 5, while a tap on row 2 only
                // stops it.
                if(player.isPlaying()) {//播放中点击停止播放
                    int lastPosition = player.getPlayIndex();

                    player.stop();
                    items.get(lastPosition).put("isPlay", false);
                    notifyItemChanged(lastPosition);

                    if(lastPosition != position) {
                        player.initMediaPlayer("https://media.app.example" + musicUrlPath, position, false);
                    }
                } else {//没有播放点击开始播放
                    LogUtil.e("准备播放");
                    // The track URL is the media host followed by musicPath, and the tapped
                    // position is handed to the player along with it.
                    player.initMediaPlayer("https://media.app.example" + musicUrlPath, position, false);
                }
            }
        });

        // A playing row gets the blue background, the pause icon, white author text and a rotating
        // cover. The linear interpolator keeps the rotation at a constant speed, and fillAfter
        // keeps the view at the rotation the animation ends on.
        if(playStatus != 0) {
            holder.bgLayout.setBackgroundResource(R.drawable.bg_radius50_mainblue);
            holder.playIcon.setImageResource(R.mipmap.icon_music_pause);
            holder.authorView.setTextColor(Color.WHITE);

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_fm_cd_rotate);
            animation.setFillAfter(true);
            animation.setInterpolator(new LinearInterpolator());
            holder.coverView.startAnimation(animation);
        } else {
            // The idle branch resets each of those properties and stops the rotation, so a reused
            // holder drops the previous row's playing look.
            holder.bgLayout.setBackgroundResource(R.drawable.bg_radius50_white_1f);
            holder.playIcon.setImageResource(R.mipmap.icon_music_play);
            holder.authorView.setTextColor(Color.parseColor("#686868"));
            holder.coverView.clearAnimation();
        }
    }

    /**
     * Returns the same type for every position, so the whole list changes layout together once
     * setViewType is followed by a refresh.
     */
    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    /**
     * Holds the views every row layout shares; each layout must contain all these ids, or the
     * lookups return null.
     */
    public static class AllViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView timeView, titleView, descView, authorView;
        public ImageView playIcon;
        public RelativeLayout bgLayout;
        public CircleImageView coverView;

        public AllViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            timeView = rootView.findViewById(R.id.tv_time);
            titleView = rootView.findViewById(R.id.tv_title);
            authorView = rootView.findViewById(R.id.tv_music_author);
            playIcon = rootView.findViewById(R.id.iv_music_play);
            bgLayout = rootView.findViewById(R.id.rl_music_bg);
            coverView = rootView.findViewById(R.id.iv_music_photo);
            descView = rootView.findViewById(R.id.tv_music_desc);
        }
    }

    public static class ViewHolder extends AllViewHolder {

        public TextView commentView, praiseView, listenCountView;
        public TextView tabView;

        public ViewHolder(View view) {
            super(view);
            tabView = view.findViewById(R.id.tv_tab);
            commentView = view.findViewById(R.id.tv_commentCount);
            praiseView = rootView.findViewById(R.id.tv_praise);
            listenCountView = rootView.findViewById(R.id.tv_listen_count);
        }
    }

    /**
     * Adds the delete icon used by the type 1 layout.
     */
    public static class AuditViewHolder extends AllViewHolder {
        public ImageView deleteIcon;

        public AuditViewHolder(View view) {
            super(view);
            deleteIcon = rootView.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Adds the delete icon and the rejection-reason text used by the type 2 layout.
     */
    public static class NotPassViewHolder extends AllViewHolder {
        public ImageView deleteIcon;
        public TextView causeView;

        public NotPassViewHolder(View view) {
            super(view);
            causeView = rootView.findViewById(R.id.tv_cause);
            deleteIcon = rootView.findViewById(R.id.iv_delete);
        }
    }

    /**音乐播放开始监听器*/
    public interface OnPlayStartListener {
        void onPlayStart();
    }

    /**
     * Receives the bound position and music id when a delete icon is tapped.
     */
    public interface OnMusicClickListener {
        void onMusicClick(int position, String musicId);
    }

    public interface AdapterListener {

    }
}
