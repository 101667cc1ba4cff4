/*
 * Binds a list of post maps into RecyclerView rows, with an optional header at position 0 that
 * shifts every data index by one. Each post row shows an image grid parsed from the JSON images
 * field and a voice clip parsed from the JSON voice field. The follow and operation icons are
 * hidden on the current user's own posts. Taps are forwarded, with the data index, to the
 * listeners set through the setters. Voice playback goes through a MusicPlayerUtil created on
 * first use, with the adapter registered as its listener; the start and finish callbacks flip each
 * item's isPlay flag and refresh that row.
 */
package com.melnelix.peiyinkuang.dynamic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.listener.ClickableSpanTouchListener;
import com.melnelix.peiyinkuang.dynamic.listener.DynamicItemClickListener;
import com.melnelix.peiyinkuang.dynamic.listener.DynamicItemListener;
import com.melnelix.peiyinkuang.dynamic.listener.OnSelectListener;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicBaseAdapter extends RecyclerView.Adapter implements MusicPlayerUtil.OnPlayError, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {
    /**
     * Holds the list passed to setItems by reference. The adapter writes the isPlay key into these
     * maps, so the caller's list sees those changes.
     */
    private List<Map<String, Object>> items;
    private Context context;
    private View headerView;
    private RecyclerView.RecycledViewPool recycledViewPool;

    private DynamicItemClickListener commentClickListener;
    private OnItemClickListener2 itemClickListener;
    private DynamicItemListener dynamicItemListener;
    private ItemClickListener userClickListener;
    private OnItemClickListener2 actionClickListener;
    private MusicPlayerUtil musicPlayer;
    /**
     * Read once in the constructor from SettingUtil, then compared with each post's createId to
     * decide whether the post is the user's own.
     */
    private String userId;
    private OnSelectListener selectListener;

    /**
     * Receives the index that was passed to initMediaPlayer, which is a data index. Indexes past
     * the end, e.g. after setItems swapped in a shorter list, are ignored.
     */
    @Override
    public void playFinish(int position) {
        if (position >= items.size()) return;
        items.get(position).put("isPlay", false);
        notifyItemChanged(position);
        LogUtil.e("播放结束");
    }

    @Override
    public void playStart(int position) {
        if (position >= items.size()) return;
        items.get(position).put("isPlay", true);
        notifyItemChanged(position);
        LogUtil.e("播放开始");
    }

    /**
     * Only shows a toast and leaves the row's isPlay flag as it was.
     */
    @Override
    public void playError() {
        ToastUtil.showCenter(context, "语音播放失败!");
    }

    public DynamicBaseAdapter(Context context) {
        this.context = context;
        userId = SettingUtil.getUserInfo(context).getUserId();
    }

    /**
     * Replaces the whole list and redraws every row. A null list gives a count of zero.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setDynamicItemListener(DynamicItemListener dynamicItemListener) {
        this.dynamicItemListener = dynamicItemListener;
    }

    public void setUserClickListener(ItemClickListener userClickListener) {
        this.userClickListener = userClickListener;
    }

    public void setCommentClickListener(DynamicItemClickListener commentClickListener) {
        this.commentClickListener = commentClickListener;
    }

    public void setItemClickListener(OnItemClickListener2 itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setActionClickListener(OnItemClickListener2 actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    public void setRecycledViewPool(RecyclerView.RecycledViewPool recycledViewPool) {
        this.recycledViewPool = recycledViewPool;
    }

    /**
     * Maps a data index to an adapter position, e.g. data index 3 becomes row 4 when a header is
     * present.
     */
    public int getAdjustedPosition(int originalPosition) {
        return headerView == null ? originalPosition : originalPosition + 1;
    }

    /**
     * Type 0 is the header and type 1 is a post row inflated from item_dynamic_list, matching
     * getItemViewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (headerView != null && viewType == 0) {
            return new HeaderViewHolder(headerView);
        }
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_dynamic_list, parent, false);
            return new DynamicRcvAdapter.ContentViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // 头布局无需绑定
            return;
        }

        if (holder instanceof DynamicRcvAdapter.ContentViewHolder) {
            if (headerView == null) {
                // 没有 headerView 时，position 直接对应数据列表的下标
                bindContent((DynamicRcvAdapter.ContentViewHolder) holder, position);
            } else {
                // 有 headerView 时，position 从 1 开始对应 contentList 的 0
                bindContent((DynamicRcvAdapter.ContentViewHolder) holder, position - 1);
            }
        }
    }

    /**
     * Adds one row for the header when present, e.g. 10 items give 11 rows. A null list gives 0
     * even when there is a header.
     */
    @Override
    public int getItemCount() {
        if (items != null) {
            int count = items.size();
            return headerView == null ? count : count + 1;
        } else {
            return 0;
        }
    }

    /**
     * Missing createId, images and voice become empty strings, and a missing dynamicId becomes -1.
     * position is a data index here, and every click listener below captures it.
     */
    private void bindContent(DynamicRcvAdapter.ContentViewHolder holder, int position) {
        Map<String, Object> map = items.get(position);
        String creatorId = map.get("createId") == null ? "" : map.get("createId").toString();
        int dynamicId = map.get("dynamicId") == null ? -1 : (int) map.get("dynamicId");
        String images = map.get("images") == null ? "" : map.get("images").toString();
        String voice = map.get("voice") == null ? "" : map.get("voice").toString();

        //解析图片
        Gson gson = new Gson();
        // images holds a JSON array of objects. The grid is shown and updated only when that array
        // is non-empty, and hidden otherwise.
        List<Map<?, ?>> imageMaps = gson.fromJson(images, new TypeToken<List<Map<?, ?>>>() {
        }.getType());
        // Gson returns null for an empty images string, so posts without images take the else
        // branch.
        if (imageMaps != null && !imageMaps.isEmpty()) {
            holder.imageGridView.setVisibility(View.VISIBLE);
            holder.imageGridView.notifyDataForMap(imageMaps, recycledViewPool); // 初始化图片
        } else {
            holder.imageGridView.setVisibility(View.GONE);
        }

        // 隐藏关注图标的情况
        if (TextUtils.isEmpty(userId) || !userId.equals(creatorId)) {
            // A post counts as someone else's when no user id is stored or the id differs from
            // createId. Only then are the follow and operation icons shown, and only then does the
            // operation icon forward to the noLook listener.
            holder.followView.setVisibility(View.VISIBLE);
            holder.operationIcon.setVisibility(View.VISIBLE);
            holder.bind(map, position, false);
            holder.operationIcon.setOnClickListener(v -> onNoLookClick(position, creatorId, v));
        } else {
            holder.followView.setVisibility(View.GONE);
            holder.operationIcon.setVisibility(View.GONE);
            holder.bind(map, position, true);
        }

        // 设置语音播放
        if (TextUtils.isEmpty(voice)) {
            // An empty voice string hides the clip. Otherwise voice must be a JSON object with
            // path and length, and bad JSON or a missing key hides the clip through the catch
            // below.
            holder.voiceLayout.setVisibility(View.GONE);
        } else {
            try {
                JSONObject voiceObj = new JSONObject(voice);
                String path = voiceObj.getString("path");
                int length = voiceObj.getInt("length");
                // Integer division by 1000 truncates to whole units before display, e.g. 4500
                // becomes 4 and shows as 4″.
                length = length / 1000;
                holder.voiceTimeView.setText(Math.round(length) + "″");
                holder.voiceLayout.setVisibility(View.VISIBLE);
                holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 显示帖子语音播放的逻辑
                        if (musicPlayer == null) {
                            // The player is set up on the first voice tap, with the adapter
                            // registered for finish, start and error so that playStart and
                            // playFinish can update rows.
                            musicPlayer = MusicPlayerUtil.getInstance();
                            musicPlayer.setOnPlayFinishListener(DynamicBaseAdapter.this);
                            musicPlayer.setOnPlayStartListener(DynamicBaseAdapter.this);
                            musicPlayer.setOnPlayError(DynamicBaseAdapter.this);
                        }

                        // A tap while something is playing stops it and clears that row's flag. A
                        // new clip starts only if a different row was tapped, so the playing row's
                        // own button acts as stop. For example, with row 2 playing, tapping row 2
                        // stops it, while tapping row 5 stops row 2 and starts row 5.
                        if (musicPlayer.isPlaying()) {
                            int currentPlayIndex = musicPlayer.getPlayIndex();
                            musicPlayer.stop();
                            if (currentPlayIndex >= 0 && currentPlayIndex < items.size()) {
                                items.get(currentPlayIndex).put("isPlay", false);
                                notifyItemChanged(currentPlayIndex);
                            }
                            if (currentPlayIndex != position) {
                                // The URL is the media host followed by the path from the voice
                                // JSON. position becomes the play index that later comes back to
                                // playStart and playFinish.
                                musicPlayer.initMediaPlayer("https://media.app.example" + path, position, true);
                            }
                        } else {
                            LogUtil.e("准备播放");
                            musicPlayer.initMediaPlayer("https://media.app.example" + path, position, true);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                holder.voiceLayout.setVisibility(View.GONE);
            }
        }

        // 绑定点击事件
        holder.followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentClickListener != null) {
                    commentClickListener.click(position);
                }
            }
        });

        holder.moreActionsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userClickListener != null) {
                    userClickListener.onClick(position);
                }
            }
        });
        holder.praiseCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.click(position, "1");
                }
            }
        });
        // Row taps go to actionClickListener with dynamicId as a string, which is -1 when the post
        // has none.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionClickListener != null) {
                    actionClickListener.click(position, dynamicId + "");
                }
            }
        });

        // Opens the creator's profile, passing the current user id read again from SettingUtil.
        holder.headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(OtherPeopleHomePageActivity.createIntent(context,
                        creatorId, SettingUtil.getUserInfo(context).getUserId()));
            }
        });

        // Text taps that ClickableSpanTouchListener reports through onClickNoSpan are routed the
        // same way as row taps.
        holder.contentView.setOnTouchListener(new ClickableSpanTouchListener(new ClickableSpanTouchListener.OnNoSpanClickListener() {
            @Override
            public void onClickNoSpan() {
                if (actionClickListener != null) {
                    actionClickListener.click(position, dynamicId + "");
                }
            }
        }));
    }

    /**
     * Passes the tapped view along with the data index and creator id. Nothing happens while no
     * listener is set.
     */
    private void onNoLookClick(int position, String creatorId, View v) {
        if (noLookListener != null) {
            noLookListener.noLook(position, creatorId, v);
        }
    }

    public void setNoLookListener(DynamicRcvAdapter.OnNoLookListener noLookListener) {
        this.noLookListener = noLookListener;
    }

    private DynamicRcvAdapter.OnNoLookListener noLookListener;

    /**
     * Without a header every row is a post; with one, only position 0 is the header.
     */
    @Override
    public int getItemViewType(int position) {
        if (headerView == null) {
            return 1; //  contentViewHolder
        }
        return position == 0 ? 0 : 1;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Clears the isPlay flag of the playing row when its index is still inside the list, refreshes
     * that row, then stops the player. Does nothing before the first voice tap has created the
     * player.
     */
    public void stopPlayback() {
        if (musicPlayer != null) {
            if (musicPlayer.getPlayIndex() != -1 && musicPlayer.getPlayIndex() < items.size()) {
                items.get(musicPlayer.getPlayIndex()).put("isPlay", false);
                notifyItemChanged(musicPlayer.getPlayIndex());
            }
            musicPlayer.stop();
        }
    }

    /**
     * Callback for taps that carry a value: praise taps send "1" and row taps send the dynamicId.
     */
    public interface OnItemClickListener2 {
        public void click(int pos, String value);
    }
}
