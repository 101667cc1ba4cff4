/*
 * Lists background music tracks, each a map whose downState decides what the row shows and which
 * taps work. updateDownloadState writes a reported state, and a local file path once downloaded,
 * into the row's map and refreshes that row. Playback runs through the shared MusicPlayerUtil
 * instance. Its start and finish callbacks set rows to the playing and downloaded states. Only one
 * row plays at a time, because starting another first resets and stops the one playing.
 * releasePlayer stops playback and drops the player, so the next listen tap fetches and registers
 * it again.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.event.BgmDownLoadEvent;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;

public class DubDiyBgmRcvAdapter extends RcvBaseAdapter<Map> implements MusicPlayerUtil.OnPlayError, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {

    /**
     * itemClickListener receives the local file path of a downloaded row. playClickListener
     * receives the row's bgmPath and position when the download icon is tapped.
     */
    private OnStringClickListener itemClickListener;
    private OnStringIntClickListener playClickListener;
    public void setItemClickListener(OnStringClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public void setPlayClickListener(OnStringIntClickListener playClickListener) {
        this.playClickListener = playClickListener;
    }

    public DubDiyBgmRcvAdapter(Context context, List<Map> list) {
        super(context, list);
    }

    /**
     * Ignores an event whose position is past the end of the list or whose bgmPath no longer
     * matches that row. This keeps a stale event from marking the wrong track after the list has
     * changed. Only state 2 stores a file path; other states leave any earlier path in place.
     */
    public void updateDownloadState(BgmDownLoadEvent event){
        int position = event.getPosition();
        if (mData == null || mData.size() <= position){
            return;
        }
        Map map = mData.get(position);
        String path = map.get("bgmPath") == null ? "" : map.get("bgmPath").toString();
        if (path.equals(event.getBgmPath())){
            map.put("downState",event.getDownState());
            if (event.getDownState() == 2){
                map.put("filePath",event.getFilePath());
            }
            notifyItemChanged(position);
        }
    }

    public static class ViewHolder extends BaseViewHolder{
        public View itemView;
        public TextView tvSubName;
        public SelectableRoundedImageView ivPic;
        public TextView tvUserName;
        public TextView tvDownloadFinish;
        public TextView tvListen;
        public ImageView ivDownload;
        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            tvSubName = itemView.findViewById(R.id.tv_sub_name);
            ivPic = this.itemView.findViewById(R.id.iv_pic);
            tvUserName = this.itemView.findViewById(R.id.tv_user_name);
            tvDownloadFinish = this.itemView.findViewById(R.id.tv_download_finish);
            tvListen = this.itemView.findViewById(R.id.tv_listen);
            ivDownload = this.itemView.findViewById(R.id.iv_iv_download);
        }
    }

    /**
     * Null until the first listen tap on a downloaded or playing row, and null again after
     * releasePlayer.
     */
    private MusicPlayerUtil musicPlayer;

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_custom_dub_bgm);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        ViewHolder h = (ViewHolder) holder;
        Map map = mData.get(position);
        String headPic = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String bgmName = map.get("bgmName") == null ? "" : map.get("bgmName").toString();
        // downState: 1 downloading, 2 downloaded, 3 playing, otherwise not downloaded
        int downState = map.get("downState") == null ? 0 : (int)map.get("downState");
        String bgmPath = map.get("bgmPath") == null ? "" : map.get("bgmPath").toString();
        final String filePath = map.get("filePath") == null ? "" : map.get("filePath").toString();
        // Loads the avatar with the no-default loader, and only when a headPicture is present.
        if (!TextUtils.isEmpty(headPic)){
            GlobalUtil.imageLoadNoDefault(h.ivPic, "https://media.example"+headPic);
        }
        h.tvSubName.setText(bgmName);
        h.tvUserName.setText(userName);
        // Each branch sets all three controls, so a recycled holder shows only this row's state.
        // States 2 and 3 differ only in the listen label.
        if (downState == 1){
            h.tvDownloadFinish.setText("下载中");
            h.tvDownloadFinish.setVisibility(View.VISIBLE);
            h.tvDownloadFinish.setTextColor(GeneralUtils.getColors(R.color.gray_9294A0));
            h.ivDownload.setVisibility(View.GONE);
            h.tvListen.setVisibility(View.GONE);
        } else if (downState == 2){
            h.tvDownloadFinish.setText("替换");
            h.tvDownloadFinish.setVisibility(View.VISIBLE);
            h.tvDownloadFinish.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
            h.ivDownload.setVisibility(View.GONE);
            h.tvListen.setVisibility(View.VISIBLE);
            h.tvListen.setText("试听");
        } else if (downState == 3){
            h.tvDownloadFinish.setVisibility(View.VISIBLE);
            h.tvDownloadFinish.setText("替换");
            h.tvDownloadFinish.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
            h.ivDownload.setVisibility(View.GONE);
            h.tvListen.setVisibility(View.VISIBLE);
            h.tvListen.setText("停止");
        } else {
            h.ivDownload.setVisibility(View.VISIBLE);
            h.ivDownload.setImageResource(R.mipmap.icon_bgm_download);
            h.tvDownloadFinish.setTextColor(GeneralUtils.getColors(R.color.gray_9294A0));
            h.tvDownloadFinish.setVisibility(View.GONE);
            h.tvListen.setVisibility(View.GONE);
        }
        // downState, filePath and position are the values at bind time. Each state change calls
        // notifyItemChanged, which rebinds the row so later taps see the new values.
        h.tvListen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downState == 2 || downState == 3){
                    // The player is fetched lazily, and this adapter registers as its finish,
                    // start and error listener so the callbacks below update rows.
                    if (musicPlayer == null){
                        musicPlayer = MusicPlayerUtil.getInstance();
                        musicPlayer.setOnPlayFinishListener(DubDiyBgmRcvAdapter.this);
                        musicPlayer.setOnPlayStartListener(DubDiyBgmRcvAdapter.this);
                        musicPlayer.setOnPlayError(DubDiyBgmRcvAdapter.this);
                    }
                    // Example: row 1 is playing (state 3) and the user taps listen on row 4. Row 1
                    // is set back to 2 and refreshed, playback stops, and row 4's file is loaded.
                    // When the player reports start, playStart(4) sets row 4 to 3. Tapping the
                    // playing row itself only stops it.
                    if (musicPlayer.isPlaying()){
                        int index = musicPlayer.getPlayIndex();
                        mData.get(index).put("downState",2);
                        notifyItemChanged(index);
                        musicPlayer.stop();
                        if (index != position){
                            musicPlayer.initMediaPlayer(filePath,position,false);
                        }
                    } else {
                        LogUtil.e("准备播放");
                        musicPlayer.initMediaPlayer(filePath,position,false);
                    }
                }
            }
        });
        h.ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same toast appears when no listener is set as when the row has no bgmPath.
                if (playClickListener != null && !TextUtils.isEmpty(bgmPath)){
                    playClickListener.onClick(bgmPath,position);
                } else {
                    ToastUtil.showToast("背景资源没找到!");
                }
            }
        });
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // && binds tighter than ||. The toast therefore shows when the row is neither
                // downloaded nor playing, when it has no local file, or when no listener is set.
                if (downState != 2 && downState != 3 || TextUtils.isEmpty(filePath) || itemClickListener == null){
                    ToastUtil.showToast("请先下载!");
                    return;
                }
                itemClickListener.onClick(filePath);

            }
        });
    }

    @Override
    public void playFinish(int position) {
        // A position of -1 is skipped. Any other value is used directly as an index into mData, so
        // it must be a valid row.
        if (position == -1){
            return;
        }
        mData.get(position).put("downState",2);
        notifyItemChanged(position);
    }

    @Override
    public void playStart(int position) {
        if (position == -1){
            return;
        }
        // Marks the row as playing, which turns its listen label into the stop label when the row
        // is rebound.
        mData.get(position).put("downState",3);
        notifyItemChanged(position);
    }

    @Override
    public void playError() {
        // Only shows a message. Row states are left unchanged.
        ToastUtil.showCenter(getContext(),"背景音播放失败!");
    }

    public void releasePlayer() {
        if (musicPlayer != null){
            musicPlayer.stop();
            musicPlayer = null;
        }

    }
}
