/*
 * Lists the videos of an album as name chips. The chip whose videoId equals selectedVideoId gets a
 * pink outline and pink text; the others get a gray background and dark text. selectedVideoId and
 * listener are fixed at construction. A tap passes the row's videoId to OnVideoSelectedListener,
 * and the adapter does not move the highlight itself.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.List;
import java.util.Map;

public class VideoDetailAlbumAdapter extends RecyclerView.Adapter {
    private List<Map<String, Object>> dataList;
    private LayoutInflater inflater;
    /**
     * Compared with each row's videoId; a null or empty value highlights nothing.
     */
    private String selectedVideoId;
    private OnVideoSelectedListener listener;

    public VideoDetailAlbumAdapter(Context context, List<Map<String, Object>> dataList, String selectedVideoId, OnVideoSelectedListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.dataList = dataList;
        this.selectedVideoId = selectedVideoId;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((ViewHolder) holder , position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every row uses one layout, so viewType is passed on but not consulted.
        return createItemHolder(viewGroup , viewType);
    }

    public ViewHolder createItemHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.item_album_list, null);
        return new ViewHolder(view);
    }

    public void bindItem(ViewHolder holder , int position){
        Map<String, Object> map = dataList.get(position);
        String videoId = map.get("videoId") == null ? "" : map.get("videoId").toString();
        String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();


        // The isEmpty check comes first, so a null selection never reaches equals. Both branches
        // set the background and text color, so recycled chips drop an earlier highlight.
        if (!TextUtils.isEmpty(selectedVideoId) && selectedVideoId.equals(videoId)){
            holder.nameText.setBackgroundResource(R.drawable.bg_radius10_mainpink_line);
            holder.nameText.setTextColor(GeneralUtils.getColors(R.color.mainPink));
        } else {
            holder.nameText.setBackgroundResource(R.drawable.bg_radius10_gray_f5f6fa);
            holder.nameText.setTextColor(GeneralUtils.getColors(R.color.black_383C50));
        }

        holder.nameText.setText(videoName);

        // With no listener, no click handler is attached.
        if (listener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the videoId captured at bind time, or an empty string when the map had
                    // none.
                    listener.onVideoSelected(videoId);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return dataList == null ? 0 : dataList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public View itemView;
        public TextView nameText;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.tv_videoName);
        }
    }

    public interface OnVideoSelectedListener {//item点击监听器
        void onVideoSelected(String videoId);
    }
}
