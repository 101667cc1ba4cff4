/*
 * Lists subtitle entries, each a map, showing the subtitle name, author, avatar and use count. The
 * first row is always drawn as a fixed entry, with the app logo and a flag in place of the avatar,
 * count and content block. Rows owned by the current user show a delete icon whose tap reports the
 * entry's infoId and position to the delete listener. Tapping any row reports its infoId to the
 * item listener.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import java.util.List;
import java.util.Map;

public class DubCustomSubRcvAdapter extends RcvBaseAdapter<Map> {

    /**
     * Either listener may stay null. Each click checks for null before calling, so taps are
     * ignored until a listener is set.
     */
    private OnStringClickListener itemClickListener;
    private OnStringIntClickListener deleteClickListener;
    public void setItemClickListener(OnStringClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public void setDeleteClickListener(OnStringIntClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    public DubCustomSubRcvAdapter(Context context, List<Map> list) {
        super(context, list);
    }

    /**
     * Holds one row's views, looked up once in onInitializeView from the item_custom_dub_sub
     * layout.
     */
    public static class ViewHolder extends BaseViewHolder{
        public View itemView;
        public TextView tvSubName;
        public SelectableRoundedImageView ivPic;
        public TextView tvUserName;
        public TextView tvUseCount;
        public TextView tvFlag;
        public LinearLayout llContent;
        public ImageView ivDelete;
        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            tvSubName = itemView.findViewById(R.id.tv_sub_name);
            ivPic = this.itemView.findViewById(R.id.iv_pic);
            tvUserName = this.itemView.findViewById(R.id.tv_user_name);
            tvUseCount = this.itemView.findViewById(R.id.tv_use_count);
            tvFlag = this.itemView.findViewById(R.id.tv_flag);
            llContent = this.itemView.findViewById(R.id.ll_content);
            ivDelete = this.itemView.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Captured once when the adapter is created. Every bind compares row owners against this value
     * instead of reading SettingUtil again.
     */
    private String userId = SettingUtil.getUserId();

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_custom_dub_sub);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder h = (ViewHolder) holder;
        Map map = mData.get(position);
        // Each missing key becomes an empty string, so the setText calls and the owner comparison
        // below never meet null.
        String headPic = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String useCount = map.get("useCount") == null ? "" : map.get("useCount").toString();
        String subName = map.get("subTitleName") == null ? "" : map.get("subTitleName").toString();
        String infoId = map.get("infoId") == null ? "" : map.get("infoId").toString();
        String uId = map.get("userId") == null ? "" : map.get("userId").toString();
        // Both branches set every visibility because holders are recycled. A holder first used for
        // row 0 and later for another row must show its count and content again, and the reverse.
        if (position == 0){
            h.ivPic.setImageResource(R.mipmap.logo);
            h.tvUseCount.setVisibility(View.INVISIBLE);
            h.tvFlag.setVisibility(View.VISIBLE);
            h.llContent.setVisibility(View.GONE);
        } else {
            // The avatar URL is the fixed host prefix joined with the headPicture value. An empty
            // value gives only the prefix.
            GlobalUtil.imageLoad(h.ivPic, "https://media.example"+headPic);
            h.tvUseCount.setText(useCount + "次使用");
            h.tvUseCount.setVisibility(View.VISIBLE);
            h.tvFlag.setVisibility(View.GONE);
            h.llContent.setVisibility(View.VISIBLE);
        }
        // only the current user's own subtitles can be deleted
        if (uId.equals(userId)){
            h.ivDelete.setVisibility(View.VISIBLE);
            h.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteClickListener != null){
                        deleteClickListener.onClick(infoId,position);
                    }
                }
            });
        } else {
            // Hiding the icon on recycled holders also stops taps: a view that is gone cannot
            // receive clicks, even though an earlier listener is still attached.
            h.ivDelete.setVisibility(View.GONE);
        }

        h.tvSubName.setText(subName);
        h.tvUserName.setText(userName);
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null){
                    itemClickListener.onClick(infoId);
                }
            }
        });
    }
}
