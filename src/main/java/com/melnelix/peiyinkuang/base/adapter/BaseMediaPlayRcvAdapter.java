/*
 * Base for RecyclerView adapters whose rows are maps and whose playback state is driven by a music
 * player helper. Subclasses create and bind the holders, while this class marks the row being
 * played through its isPlay key and redraws only that row. The player is a public field that a
 * subclass or caller sets; pause and stop do nothing while it is null.
 */
package com.melnelix.peiyinkuang.base.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;

public abstract class BaseMediaPlayRcvAdapter extends RecyclerView.Adapter implements MusicPlayerUtil.OnPlayError, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {
    public List<Map<String, Object>> items;
    public Context context;
    public MusicPlayerUtil player;

    public BaseMediaPlayRcvAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    //新增读取的数据
    public void appendItems(List<Map<String, Object>> list) {
        // Insertion starts at the old size, so with five rows and three new ones the notice covers
        // positions five to seven.
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    //音乐播放完毕
    @Override
    public void playFinish(int index) {
        // The index comes from the player, so it must still be a valid row in items.
        items.get(index).put("isPlay", false);
        notifyItemChanged(index);
        LogUtil.e("播放结束");
    }

    //音乐开始播放
    @Override
    public void playStart(int index) {
        items.get(index).put("isPlay", true);
        notifyItemChanged(index);
        LogUtil.e("播放开始");
    }

    @Override
    public void playError() {
        // A failure only shows a toast; it does not clear any row's isPlay flag.
        ToastUtil.showCenter(context, "音乐播放失败!");
    }

    /**
     * 暂停音乐播放
     */
    public void pausePlayback() {
        if (player != null) {
            player.pause();//暂停音乐播放
            // An index of -1 means no row is playing, so no row is touched.
            if (player.getPlayIndex() != -1) {
                items.get(player.getPlayIndex()).put("isPlay", false);
                notifyItemChanged(player.getPlayIndex());
            }
        }
    }

    public void stopPlayback() {
        if (player != null) {
            // The row is marked and redrawn before stop() is called, using the index the player
            // reports at that moment.
            if (player.getPlayIndex() != -1) {
                items.get(player.getPlayIndex()).put("isPlay", false);
                notifyItemChanged(player.getPlayIndex());
            }
            player.stop();//停止音乐播放
        }
    }

}
