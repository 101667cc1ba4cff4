/*
 * Lists online programs with a remote cover, a title and a play-state marker, and routes two kinds
 * of tap per row. Tapping the row starts FMPlayService with an action string and extras for the
 * listen id, the adapter's fixed language and the row position. Tapping the download icon first
 * goes through the storage permission check and then passes the listen id to the
 * OnDownloadListener; the adapter starts no download itself. The caller owns the list and swaps it
 * through setEntities.
 */
package com.melnelix.peiyinkuang.FM.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.FM.modle.OnLineEntity;
import com.melnelix.peiyinkuang.FM.service.FMPlayService;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;

import java.util.List;

public class FMOnlineAdapter extends BaseAdapter {
    private List<OnLineEntity> entities;
    private Context context;
    /**
     * Fixed at construction and sent with every play request, so one adapter serves one language.
     */
    private final int language;
    private int layoutId = R.layout.item_fm_online;
    private OnDownloadListener listener;


    public FMOnlineAdapter(Context context, List<OnLineEntity> entities, int language) {
        this.context = context;
        this.entities = entities;
        this.language = language;
    }

    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn.
        return entities == null ? 0 : entities.size();
    }

    @Override
    public Object getItem(int i) {
        return entities.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        OnlineViewHolder holder;
        if (view == null) {
            holder = new OnlineViewHolder();
            // Inflated once per new row; later binds reuse the view and the holder kept in its
            // tag.
            view = View.inflate(context, layoutId, null);
            holder.stateView = view.findViewById(R.id.v_state);
            holder.coverView = view.findViewById(R.id.iv_cover);
            holder.downloadView = view.findViewById(R.id.iv_download);
            holder.titleView = view.findViewById(R.id.tv_title);

            view.setTag(holder);
        } else {
            holder = (OnlineViewHolder) view.getTag();
        }

        final OnLineEntity entity = entities.get(position);
        // getCover is appended directly to the media host, so it must hold the path part of the
        // URL.
        GlobalUtil.imageLoadNoLoadingPic(holder.coverView, "https://media.listening.example" + entity.getCover(), true);
        holder.titleView.setText(entity.getListenTitle() );

        // Comparing from the literal side means a null play state falls through to the default
        // branch instead of throwing; "states_play" gives pink and "states_pause" gives orange.
        if ("states_play".equals(entity.getPlayState())) {
            holder.stateView.setVisibility(View.VISIBLE);
            holder.stateView.setBackgroundResource(R.drawable.bg_radius5_mainpink);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.mainPink));
        } else if ("states_pause".equals(entity.getPlayState())) {
            holder.stateView.setVisibility(View.VISIBLE);
            holder.stateView.setBackgroundResource(R.drawable.bg_radius5_orange_ff7d00);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.themeOrange));
        } else {
            holder.stateView.setVisibility(View.INVISIBLE);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black_000832));
        }

        // The listener is set again on each bind and captures this row's entity and position, so a
        // recycled row plays the program it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FMPlayService.class);
                // The action and extra keys are plain strings, so the receiving side must read
                // them with exactly the same text.
                intent.setAction("FMPlayService.GET_NEW_FM");
                intent.putExtra("FMPlayService.FM_ID", entity.getListenId());
                intent.putExtra("FMPlayService.LANGUAGE", language);
                // The position sent is the row index in this adapter's current list.
                intent.putExtra("FMPlayService.ON_LINE_PLAY_LIST_POSITION", position);
                GeneralUtils.startService(context, intent);
            }
        });
        holder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the check returns false the click ends here, and the listener is reached
                // only through onGranted; when it returns true, the listener is called at once
                // below.
                if (!GeneralUtils.applyExternalStoragePower(context,
                        "需要授权存储空间权限，以存放下载的FM音频文件。",
                        new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                if (listener != null) {
                                    listener.onDownloadClick(entity.getListenId());
                                }
                            }

                            @Override
                            public void onDenied() {
                                // On denial a dialog repeats the same reason text, and the
                                // listener is not called.
                                GeneralUtils.showPermissionDialog(context, "需要授权存储空间权限，以存放下载的FM音频文件。");
                            }
                        }))
                    return;

                if (listener != null) {
                    listener.onDownloadClick(entity.getListenId());
                }
            }
        });

        return view;
    }

    // 页面更新数据
    public void setEntities(List<OnLineEntity> entities) {
        // Keeps the new list by reference and redraws.
        this.entities = entities;
        notifyDataSetChanged();
    }

    private class OnlineViewHolder {
        View stateView;
        ImageView coverView;
        TextView titleView;
        ImageView downloadView;
    }

    /**
     * Receives only the listen id; fetching and storing the audio is left to the implementer.
     */
    public interface OnDownloadListener {
        void onDownloadClick(int listenId);
    }
}
