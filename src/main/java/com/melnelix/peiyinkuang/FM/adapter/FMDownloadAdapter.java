/*
 * Lists downloads that are still in progress, drawing each row's title, a percentage progress bar
 * and a cover image chosen by the entity's download state. Tapping the delete icon or the cover
 * builds an intent that carries the row's entity to FMDownloadService, with the DELETE or the
 * START_OR_PAUSE action, and sends it through GeneralUtils.startService; the adapter never edits
 * the list itself. The caller owns the list reference, and setEntities replaces it and redraws.
 */
package com.melnelix.peiyinkuang.FM.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelix.peiyinkuang.FM.modle.FMEntity;
import com.melnelix.peiyinkuang.FM.service.FMDownloadService;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.ArrayList;

public class FMDownloadAdapter extends BaseAdapter {
    private ArrayList<FMEntity> entities;
    private Context context;

    public FMDownloadAdapter(Context context, ArrayList<FMEntity> entities) {
        this.context = context;
        this.entities = entities;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn and getView never indexes into it.
        return entities == null ? 0 : entities.size();
    }

    @Override
    public Object getItem(int i) {
        return entities.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DownloadViewHolder holder;

        // Rows are recycled: a new view is inflated and its child views are looked up once, then
        // the holder kept in the tag serves every later reuse of that view.
        if (view == null) {
            view = View.inflate(context, R.layout.item_fm_download, null);
            holder = new DownloadViewHolder();
            holder.titleView = view.findViewById(R.id.tv_title);
            holder.coverView = view.findViewById(R.id.iv_cover);
            holder.deleteView = view.findViewById(R.id.iv_delete);
            holder.progressBar = view.findViewById(R.id.pb);
            view.setTag(holder);
        } else {
            holder = (DownloadViewHolder) view.getTag();
        }

        FMEntity entity = entities.get(i);
        holder.titleView.setText(entity.getTitle());

        // Both strings must hold decimal integers, because Integer.parseInt throws
        // NumberFormatException otherwise.
        int progress = Integer.parseInt(entity.getProgress());
        int total = Integer.parseInt(entity.getTotal());
        // A zero total shows no progress so the percentage never divides by zero.
        if (total != 0) {
            // The 100L widens the product to long before the division, so large byte counts don't
            // overflow int; for example, progress 30000000 of total 60000000 gives 3000000000 /
            // 60000000 = 50.
            holder.progressBar.setProgress((int) (progress * 100L / total));
        } else {
            holder.progressBar.setProgress(0);
        }

        // Listeners are set again on each bind, so a recycled row acts on the entity at its
        // current position, which the anonymous class captures.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entities.size() <= 0)
                    return;

                Intent intent = new Intent(context, FMDownloadService.class);
                intent.setAction(FMDownloadService.DELETE);
                // The whole entity travels as an extra, so FMEntity must be Serializable or
                // Parcelable for this putExtra overload to compile.
                intent.putExtra(FMDownloadService.FM_ENTITY, entity);
                GeneralUtils.startService(context, intent);

                // 刷新
                notifyDataSetChanged();
            }
        });


        // 状态: 1 下载中, 2 暂停, 0 等待, 4 失败
        if (entity.getState() == 1) {
            holder.coverView.setImageResource(R.mipmap.icon_bgm_download);
        } else if (entity.getState() == 2) {
            holder.coverView.setImageResource(R.mipmap.fm_download_pause);
        } else if (entity.getState() == 0) {
            holder.coverView.setImageResource(R.mipmap.fm_download_wait);
        } else if (entity.getState() == 4) {
            holder.coverView.setImageResource(R.mipmap.fm_download_fail);
        }

        // The cover doubles as the start/pause control, and the adapter sends the same
        // START_OR_PAUSE action whatever state the row shows.
        holder.coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FMDownloadService.class);
                intent.setAction(FMDownloadService.START_OR_PAUSE);
                intent.putExtra(FMDownloadService.FM_ENTITY, entity);
                GeneralUtils.startService(context, intent);
            }
        });

        return view;
    }

    /**
     * Caches the four child views of one row, so getView skips findViewById when a view is reused.
     */
    private static class DownloadViewHolder {
        TextView titleView;
        ImageView coverView;
        ImageView deleteView;
        ProgressBar progressBar;
    }

    // 页面更新数据
    public void setEntities(ArrayList<FMEntity> entities) {
        // Stores the new list by reference and redraws; passing null shows an empty list.
        this.entities = entities;
        notifyDataSetChanged();
    }
}
