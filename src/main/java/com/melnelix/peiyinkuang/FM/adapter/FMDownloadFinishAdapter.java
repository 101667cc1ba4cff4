/*
 * Lists finished downloads with a local cover, a play-state marker and a per-row more button, and
 * supports a select mode for picking rows. The selection lives in a map keyed by the listen id as
 * a string, so it survives scrolling and redraws; each toggle redraws the list and, when the
 * context is FMDownloadActivity, reports the new count to it. Share requests post to the
 * listen-share endpoint with this adapter's Handler as the reply target, and a successful reply is
 * parsed and passed to ShareSdkUtil.showShare. The Handler is created along with the adapter, so
 * construction must happen on a thread that has a Looper, normally the main thread.
 */
package com.melnelix.peiyinkuang.FM.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.FM.activity.FMDownloadActivity;
import com.melnelix.peiyinkuang.FM.modle.FMEntity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ShareSdkUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FMDownloadFinishAdapter extends BaseAdapter {
    private ArrayList<FMEntity> entities;
    private Context context;
    private OnItemMoreListener moreListener;

    private boolean selectMode = false;
    /**
     * Keyed by the listen id turned into a string; rows whose entities share a listen id share one
     * entry, so selecting one marks all of them.
     */
    private Map<String, FMEntity> selectedEntities;

    public FMDownloadFinishAdapter(Context context, ArrayList<FMEntity> entities) {
        this.context = context;
        this.entities = entities;
        this.selectedEntities = new HashMap<>();
    }

    public void setMoreListener(OnItemMoreListener moreListener) {
        this.moreListener = moreListener;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        // Only stores the flag; rows show or hide the select layout at their next getView, so
        // callers must redraw, for example with notifyDataSetChanged, after switching.
        this.selectMode = selectMode;
    }

    public Map<String, FMEntity> getSelectedEntities() {
        // Returns the live map, not a copy, so any change the caller makes is seen by later binds
        // and toggles.
        return selectedEntities;
    }

    public void clearSelection() {
        // Empties the map without redrawing or reporting a count, so rows keep their checked look
        // until the next redraw.
        this.selectedEntities.clear();
    }

    @Override
    public int getCount() {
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
        FinishViewHolder holder;

        if (view == null) {
            holder = new FinishViewHolder();
            view = View.inflate(context, R.layout.item_fm_download_finish, null);
            holder.stateView = view.findViewById(R.id.v_state);
            holder.coverView = view.findViewById(R.id.iv_cover);
            holder.moreView = view.findViewById(R.id.iv_more);
            holder.selectView = view.findViewById(R.id.iv_select);
            holder.titleView = view.findViewById(R.id.tv_title);
            holder.selectLayout = view.findViewById(R.id.fl_select);
            view.setTag(holder);
        } else {
            holder = (FinishViewHolder) view.getTag();
        }

        FMEntity entity = entities.get(i);
        GlobalUtil.imageLoad(holder.coverView, "file://" + entity.getLocalCoverPath(), true);
        holder.titleView.setText(entity.getTitle());

        holder.moreView.setOnClickListener(v -> onMoreClicked(i, entity, v));
        // Play state 1 draws the pink marker and title and state 2 the orange ones; any other
        // value hides the marker with INVISIBLE, which keeps its space so titles stay aligned
        // across rows.
        if (entity.getPlayState() == 1) {
            holder.stateView.setVisibility(View.VISIBLE);
            holder.stateView.setBackgroundResource(R.drawable.bg_radius5_mainpink);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.mainPink));
        } else if (entity.getPlayState() == 2) {
            holder.stateView.setVisibility(View.VISIBLE);
            holder.stateView.setBackgroundResource(R.drawable.bg_radius5_orange_ff7d00);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.themeOrange));
        } else {
            holder.stateView.setVisibility(View.INVISIBLE);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black_000832));
        }

        // The check state is rebuilt from the map on each bind, because a recycled row may still
        // show the previous entity's state.
        if (selectedEntities.containsKey(entity.getListenId() + "")) {
            holder.selectView.setSelected(true);
        } else {
            holder.selectView.setSelected(false);
        }
        // In select mode the more button is GONE, so the select layout takes its place and the
        // more actions can't be opened while rows are being picked.
        if (selectMode) {
            holder.selectLayout.setVisibility(View.VISIBLE);
            holder.moreView.setVisibility(View.GONE);
        } else {
            holder.selectLayout.setVisibility(View.GONE);
            holder.moreView.setVisibility(View.VISIBLE);
        }
        // The lambda captures this row's entity, so a tap toggles the entity shown now, not the
        // one a recycled view first held.
        holder.selectLayout.setOnClickListener(v -> toggleSelection(entity, v));

        return view;
    }

    private static class FinishViewHolder {
        View stateView;
        ImageView coverView;
        TextView titleView;
        ImageView moreView;
        ImageView selectView;
        FrameLayout selectLayout;
    }

    public void setEntities(ArrayList<FMEntity> entities) {
        this.entities = entities;
        notifyDataSetChanged();
    }

    private void onMoreClicked(int position, FMEntity entity, View view) {
        if (moreListener != null)
            moreListener.onItemMore(position, view, entity);
    }


    private void toggleSelection(FMEntity entity, View selectView) {
        // Adds the entity if its key is absent and removes it otherwise; for example, listenId 42
        // becomes key "42", and two taps leave the map as it was.
        if (selectedEntities.containsKey(entity.getListenId() + "")) {
            selectedEntities.remove(entity.getListenId() + "");
        } else {
            selectedEntities.put(entity.getListenId() + "", entity);
        }
        notifyDataSetChanged();

        // Other contexts still get the redraw but no count update.
        if (context instanceof FMDownloadActivity)
            ((FMDownloadActivity) context).updateSelectionCount(selectedEntities.size());
    }

    public interface OnItemMoreListener {
        void onItemMore(int position, View moreView, FMEntity entity);
    }

    // ----------------------------------------------分享--------------------------------------------

    // 分享Handler: 0 网络错误, 1 请求成功
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes other than 0 and 1 are ignored.
            switch (msg.what) {
                case 0:
                    ToastUtil.show(context, R.string.network_error);
                    break;
                case 1:
                    // A null body on success shows the load-error toast instead of opening the
                    // share panel.
                    if (msg.obj != null) {
                        shareFromJson(msg.obj.toString());
                    } else {
                        ToastUtil.show(context, R.string.data_load_error);
                    }
                    break;
            }
        }
    };

    // 请求节目的分享信息
    public void shareListen(int listenId) {
        try {
            ApiParams params = new ApiParams();
            // A value of -1 marks that no program was chosen: the user gets a prompt toast and no
            // request is sent.
            if (listenId == -1) {
                ToastUtil.show(context, "请收听你喜欢的节目");
            } else {
                params.put("listenId", listenId);
                // Reply code 1 matches the handler's success case, and the tag derived from the
                // context is passed along with the request.
                HttpUtil.sendPost(params.buildParams(), "https://api.dubbing.example/api/app/fm/listenShare", handler, 1,
                        GeneralUtils.getTagByContext(context));
            }
        } catch (Exception e) {
            // Any exception while building or sending the request is only printed, so the caller
            // never sees a failure.
            e.printStackTrace();
        }
    }

    // 解析分享信息并弹出分享
    private void shareFromJson(String jsonString) {
        ApiParams resultParams = new ApiParams(jsonString);

        // Each field falls back to "" when its key is missing or null; the keys must match the
        // reply exactly, including the camel-case coverPath.
        String content = resultParams.get("listen_content") == null ? "" : resultParams.get("listen_content").toString();
        String pageUrl = resultParams.get("share_path") == null ? "" : resultParams.get("share_path").toString();
        String audioUrl = resultParams.get("voice_path") == null ? "" : resultParams.get("voice_path").toString();
        String title = resultParams.get("listen_title") == null ? "" : resultParams.get("listen_title").toString();
        String coverPath = resultParams.get("coverPath") == null ? "" : resultParams.get("coverPath").toString();

        String imagePath = null;
        String siteUrl = null;

        // imagePath and siteUrl go out as null and customer as false, so the share gets no local
        // image or site URL, only the page, cover and audio values from the reply.
        boolean customer = false;

        ShareSdkUtil.showShare(context, imagePath, customer,
                content, title, pageUrl, coverPath, siteUrl, audioUrl);
    }

}
