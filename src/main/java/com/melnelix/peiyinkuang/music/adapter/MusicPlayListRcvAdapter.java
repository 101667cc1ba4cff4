/*
 * Binds music entries, each a string-keyed map, into RecyclerView rows that show the cover, title,
 * singer, counts, an optional date, uploader info and a play/pause button. A row looks like it is
 * playing for one of two reasons: the item map has its own "isPlay" flag, which updatePlayState
 * sets, or MusicPlayService's static state says it is already playing that music id. In the second
 * case bind writes the flag back into the map. Tapping play sends stop and/or init-play intents to
 * the service and reports each newly started track through ApiRequests. Tapping the row opens
 * MusicMainActivity for that id. setItems must run before appendItems, because appendItems assumes
 * the list exists.
 */
package com.melnelix.peiyinkuang.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.music.model.MusicInfo;
import com.melnelix.peiyinkuang.music.service.MusicPlayService;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

public class MusicPlayListRcvAdapter extends RecyclerView.Adapter<MusicPlayListRcvAdapter.ViewHolder> {

    /**
     * The first list passed to setItems is kept by reference. Later setItems and appendItems calls
     * change that same list, so the caller's original list changes with them.
     */
    private List<Map<String, Object>> items;
    private Context context;
    /**
     * When false, the date view is made INVISIBLE rather than GONE, so rows keep the same layout
     * height either way.
     */
    private boolean showDate;

    public MusicPlayListRcvAdapter(Context context) {
        this.context = context;
    }

    /**
     * When true, bind stops inferring a playing row from the service state. Only the item's own
     * "isPlay" flag can then mark a row as playing.
     */
    private boolean autoPlay;


    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    /**
     * On the first call the given list is adopted as is. Later calls copy its contents into the
     * kept list, so data must then be non-null, because addAll rejects null. A null first call
     * leaves items null and the count at 0.
     */
    public void setItems(List<Map<String, Object>> data) {
        if (items == null) {
            items = data;
        } else if (items != data) {
            items.clear();
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * The row is changed only if the item at that position still has the given musicId, so a stale
     * position from an older list marks nothing. A negative position, or an item with no
     * "musicId", throws inside the try; the exception is printed and the list stays unchanged.
     */
    public void updatePlayState(int position, String musicId, boolean isPlay) {
        try {
            if (items != null && position < items.size()) {
                if (!TextUtils.equals(musicId, items.get(position).get("musicId").toString()))
                    return;
                items.get(position).put("isPlay", isPlay);
                notifyItemChanged(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The old size is read before adding, so the inserted range starts right after the existing
     * rows. For example, 10 items plus 5 new gives notifyItemRangeInserted(10, 5). This needs
     * items to be set already.
     */
    public void appendItems(List<Map<String, Object>> data) {
        int start = items.size();
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_music_play_list, null);
        return new ViewHolder(root);
    }

    /**
     * Every field is read from the map with a default: 0 for counts, "" for strings and "0" for
     * anonym. The views are then filled, and each view whose look depends on state is set again,
     * because holders are recycled between rows.
     */
    public void bindItemViewHolder(ViewHolder holder, int position) {
        Map<String, Object> item = this.items.get(position);
        final String musicId;
        String musicCoverPath, musicPlayPath, headPicture, toUserId, levelIcon, signature, singerName, musicName, nationality, musicDesc, toUserName;
        int commentCountInt, likeCountInt, forwardCountInt, showCountInt;
        // The counts are unboxed with an int cast, so each must be stored as an Integer. A Long or
        // Double value throws ClassCastException here.
        commentCountInt = item.get("commentCount") == null ? 0 : (int) item.get("commentCount");
        likeCountInt = item.get("praiseCount") == null ? 0 : (int) item.get("praiseCount");
        forwardCountInt = item.get("forwardCount") == null ? 0 : (int) item.get("forwardCount");
        showCountInt = item.get("readCount") == null ? 0 : (int) item.get("readCount");
        musicCoverPath = item.get("coverPath") == null ? "" : item.get("coverPath").toString();
        musicPlayPath = item.get("musicPath") == null ? "" : item.get("musicPath").toString();
        headPicture = item.get("headPicture") == null ? "" : item.get("headPicture").toString();
        toUserName = item.get("userName") == null ? "" : item.get("userName").toString();
        toUserId = item.get("userId") == null ? "" : item.get("userId").toString();
        levelIcon = item.get("levelIcon") == null ? "" : item.get("levelIcon").toString();
        signature = item.get("signature") == null ? "" : item.get("signature").toString();
        singerName = item.get("singerName") == null ? "" : item.get("singerName").toString();
        musicName = item.get("musicName") == null ? "" : item.get("musicName").toString();
        nationality = item.get("nationality") == null ? "" : item.get("nationality").toString();
        musicDesc = item.get("musicDesc") == null ? "" : item.get("musicDesc").toString();
        musicId = item.get("musicId") == null ? "" : item.get("musicId").toString();
        // The flag is false when the key is absent. When the key is present, its value must be a
        // non-null Boolean.
        boolean isPlay = item.containsKey("isPlay") && (boolean) item.get("isPlay");
        String anonym = item.get("anonym") == null ? "0" : item.get("anonym").toString();

        // The border is set in both branches because a recycled holder may still have the 2dp
        // white border from a row that had a cover.
        if (!TextUtils.isEmpty(musicCoverPath)) {
            GlobalUtil.imageLoad(holder.musicCover, "https://cdn.example" + musicCoverPath);
            holder.musicCover.setBorderWidth(DensityUtil.dip2px(context, 2));
            holder.musicCover.setBorderColor(Color.WHITE);
        } else {
            holder.musicCover.setBorderWidth(0);
            holder.musicCover.setImageResource(R.mipmap.icon_music_rotary);
        }

        holder.titleText.setText(musicName);
        holder.authorText.setText("歌手：" + singerName + " — " + nationality);
        holder.commentCount.setText(TextUtil.intFormatFloat(commentCountInt));
        holder.praiseCount.setText(TextUtil.intFormatFloat(likeCountInt));
        holder.listenCount.setText(TextUtil.intFormatFloat(showCountInt));
        holder.shareCount.setText(TextUtil.intFormatFloat(forwardCountInt));
        if (showDate) {
            // showTime is preferred, then createTime, then 0. Each value must be a boxed Long for
            // the cast. For example, with no showTime and a createTime present, createTime is
            // formatted as yyyy/MM/dd.
            long time = item.get("showTime") == null ? item.get("createTime") == null ? 0 : (long) item.get("createTime") : (long) item.get("showTime");
            holder.timeText.setText(DateUtil.longToString(time, "yyyy/MM/dd"));
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
            holder.timeText.setVisibility(View.INVISIBLE);
        }
        holder.descText.setText(musicDesc);

        // The uploader block is shown only when anonym is exactly "0" and a user name exists. For
        // example, anonym "1" hides the block even when a name is present.
        if ("0".equals(anonym) && !TextUtils.isEmpty(toUserName)) {
            holder.userLayout.setVisibility(View.VISIBLE);
            holder.userName.setText(toUserName);
            if (TextUtils.isEmpty(signature)) {
                holder.userSign.setVisibility(View.GONE);
            } else {
                holder.userSign.setText(signature);
                holder.userSign.setVisibility(View.VISIBLE);
            }
            GlobalUtil.imageLoad(holder.headPic, "https://cdn.example" + headPicture);
            GlobalUtil.imageLoad(holder.levelIcon, "https://cdn.example" + levelIcon);
        } else {
            holder.userLayout.setVisibility(View.INVISIBLE);
        }

        // The listener captures position, musicId and the paths at bind time. The MusicInfo sent
        // to the service carries this position as the row index.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int playingPosition = MusicPlayService.getCurrentPosition();
                // If the service is playing this same id, the tap only stops it. If it is playing
                // another id, the tap stops it, rebinds the old row and starts this one. If
                // nothing is playing, the tap starts this one.
                if ("states_play".equals(MusicPlayService.getPlayState())) {
                    if (musicId.equals(MusicPlayService.getCurrentMusicId())) {
                        Intent mIntent = new Intent(context, MusicPlayService.class);
                        mIntent.setAction(MusicPlayService.ACTION_STOP);
                        GeneralUtils.startService(context, mIntent);
                    } else {
                        Intent mIntent = new Intent(context, MusicPlayService.class);
                        mIntent.setAction(MusicPlayService.ACTION_STOP);
                        GeneralUtils.startService(context, mIntent);
                        // This rebinds the row at the position the service last recorded, so that
                        // row can drop its playing look.
                        notifyItemChanged(playingPosition);
                        mIntent = new Intent(context, MusicPlayService.class);
                        mIntent.putExtra("MusicInfo", new MusicInfo(musicId, musicName, "https://cdn.example" + musicCoverPath, "https://cdn.example" + musicPlayPath, position));
                        mIntent.setAction(MusicPlayService.ACTION_INIT_PLAY);
                        GeneralUtils.startService(context, mIntent);
                        // A play is reported only when a track is started, never when it is
                        // stopped.
                        reportPlay(toUserId, musicId);
                    }
                } else {
                    Intent mIntent = new Intent(context, MusicPlayService.class);
                    mIntent.putExtra("MusicInfo", new MusicInfo(musicId, musicName, "https://cdn.example" + musicCoverPath, "https://cdn.example" + musicPlayPath, position));
                    mIntent.setAction(MusicPlayService.ACTION_INIT_PLAY);
                    GeneralUtils.startService(context, mIntent);
                    reportPlay(toUserId, musicId);
                }
            }
        });

        // The map flag takes priority. Otherwise the row adopts the playing look only when the
        // service reports "states_play" for this id and autoPlay is off. Any other case resets the
        // row to the idle look.
        if (isPlay) {
            holder.musicBg.setBackgroundResource(R.drawable.bg_radius50_mainblue);
            holder.playButton.setImageResource(R.mipmap.icon_music_pause);
            holder.authorText.setTextColor(Color.WHITE);
            // Clearing first stops an old rotation carried by a recycled view. The linear
            // interpolator keeps the cover spinning at a constant speed.
            holder.musicCover.clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_fm_cd_rotate);
            animation.setInterpolator(new LinearInterpolator());
            holder.musicCover.startAnimation(animation);
        } else if ("states_play".equals(MusicPlayService.getPlayState()) && musicId.equals(MusicPlayService.getCurrentMusicId()) && !autoPlay) {
            // the service is already playing this item: mark it as playing
            items.get(position).put("isPlay", true);
            // This records this row's position in the service, so a later tap on another row
            // rebinds the right one.
            MusicPlayService.setCurrentPosition(position);
            holder.musicBg.setBackgroundResource(R.drawable.bg_radius50_mainblue);
            holder.playButton.setImageResource(R.mipmap.icon_music_pause);
            holder.authorText.setTextColor(Color.WHITE);
            holder.musicCover.clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_fm_cd_rotate);
            animation.setInterpolator(new LinearInterpolator());
            holder.musicCover.startAnimation(animation);
            MusicPlayService.setCurrentPosition(position);
        } else {
            // This resets every view the playing branches change, because a recycled holder may
            // still show a previous row's playing state.
            holder.musicBg.setBackgroundResource(R.drawable.bg_radius50_white_1f);
            holder.playButton.setImageResource(R.mipmap.icon_music_play);
            holder.authorText.setTextColor(Color.parseColor("#686868"));
            holder.musicCover.clearAnimation();
        }

        // A row tap opens the detail screen for this id whatever the play state is.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(MusicMainActivity.createIntent(context, musicId));
            }
        });
    }

    /**
     * The arguments are passed on in the order musicId then toUserId, which is the reverse of this
     * method's own parameter order.
     */
    private void reportPlay(String toUserId, String musicId) {
        ApiRequests.playMusic(musicId, toUserId);
    }

    @Override
    public int getItemCount() {
        // This returns 0 until setItems has supplied a list.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * The views are looked up once per inflated row and reused each time the holder is rebound.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView userName, userSign, timeText, titleText, authorText, commentCount, praiseCount, shareCount, listenCount, descText;
        public CircleImageView headPic, musicCover;
        public SelectableRoundedImageView levelIcon;
        public ImageView playButton;
        public RelativeLayout userLayout, musicBg;
        public FrameLayout photoLayout, previewLayout;

        public ViewHolder(View root) {
            super(root);
            this.root = root;
            headPic = root.findViewById(R.id.iv_head_pic);
            levelIcon = root.findViewById(R.id.iv_level);
            photoLayout = root.findViewById(R.id.fl_photo);
            userName = root.findViewById(R.id.tv_user_name);
            userSign = root.findViewById(R.id.tv_user_sign);
            timeText = root.findViewById(R.id.tv_time);
            userLayout = root.findViewById(R.id.rl_user);
            titleText = root.findViewById(R.id.tv_title);
            authorText = root.findViewById(R.id.tv_music_author);
            playButton = root.findViewById(R.id.iv_music_play);
            musicCover = root.findViewById(R.id.iv_music_photo);
            previewLayout = root.findViewById(R.id.fl_yujian);
            commentCount = root.findViewById(R.id.tv_commentCount);
            praiseCount = root.findViewById(R.id.tv_praise);
            shareCount = root.findViewById(R.id.tv_share);
            listenCount = root.findViewById(R.id.tv_listen_count);
            descText = root.findViewById(R.id.tv_music_desc);
            musicBg = root.findViewById(R.id.rl_music_bg);
        }
    }

}
