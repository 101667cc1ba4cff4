/*
 * Binds audit dub entries, each a map, into recycler rows. Each row shows a cover image loaded
 * from a fixed media host plus the entry's coverPath, and the video name. Tapping a row opens
 * AuditDubWorksActivity with its auditId and position. The view holder sets the cover height from
 * the screen width when it is created.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.AuditDubWorksActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;

public class AuditDubWorksRcvAdapter extends RcvBaseAdapter<Map<String,Object>> {

    public AuditDubWorksRcvAdapter(Context context, List<Map<String,Object>> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_audit_hot_dub);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        final Map dataMap = mData.get(position);
        // Missing keys become empty strings, so binding never calls toString on null; an absent
        // coverPath loads just the host prefix.
        final String coverPath = dataMap.get("coverPath") == null ? "" : dataMap.get("coverPath").toString();
        String videoName = dataMap.get("videoName") == null ? "" : dataMap.get("videoName").toString();
        final String auditId=dataMap.get("auditId")==null?"":dataMap.get("auditId").toString();

        viewHolder.videoNameText.setText(videoName);
        GlobalUtil.imageLoad(viewHolder.coverImage, "https://media.language-app.example"+coverPath);

        viewHolder.itemView.setOnClickListener(view -> openAuditWorks(auditId,position,view));
    }

    /**
     * Starts AuditDubWorksActivity from the adapter's context with the row's auditId and adapter
     * position.
     */
    private void openAuditWorks(String auditId,int position,View view){
        AuditDubWorksActivity.start(getContext(),auditId,position);
    }

    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public SelectableRoundedImageView coverImage;
        public TextView videoNameText;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;

            coverImage = itemView.findViewById(R.id.iv_photo);
            videoNameText=itemView.findViewById(R.id.tv_video_name);

            // Half the display width less 21dp. Example: 1080px wide at density 3 gives 21dp =
            // 63px, so 540 − 63 = 477px.
            double itemWidth = DensityUtil.getDisplayWidth(itemView.getContext()) / 2.0F - DensityUtil.dip2px(itemView.getContext(), 21.0F);

            ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
            // Height is width / 1.8, truncated to int; for the 477px example that gives 265px.
            layoutParams.height = (int) (itemWidth / 1.8);
            coverImage.setLayoutParams(layoutParams);
        }
    }
}
