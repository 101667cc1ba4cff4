/*
 * Shows award-winning dub works, one row per raw response map. Each row displays the awarded prize
 * level, the author's name and avatar, and either the praise count or the score. A tap on the work
 * label opens that work's detail screen by its dubId.
 */
package com.melnelix.peiyinkuang.competition.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.Map;

public class CompetitionAwardWorkRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {

    public CompetitionAwardWorkRcvAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_competition_award_work);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseHolder, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;

        // 数据
        Map<String, Object> map = mData.get(position);
        // Each field is read the same way: a missing key or a null value becomes an empty string,
        // so the row still binds.
        String level = map.get("prizeAwarded") == null ? "" : map.get("prizeAwarded").toString();
        String score = map.get("score") == null ? "" : map.get("score").toString();
        String headPic = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String dubId = map.get("dubId") == null ? "" : map.get("dubId").toString();
        String praiseCount = map.get("praiseCount") == null ? "" : map.get("praiseCount").toString();

        // 数据显示
        GlobalUtil.imageLoad(holder.headPicView, "https://media.app.example" + headPic);
        holder.numberView.setText(level);
        holder.userNameView.setText(userName);
        // The praise count wins: when present, the row shows the likes label. Only when it is
        // missing or empty does the score label show, even if the score is empty too, leaving just
        // the label text.
        if (!TextUtils.isEmpty(praiseCount)) {
            holder.scoreView.setText("作品获赞：" + praiseCount);
        } else {
            holder.scoreView.setText("评分：" + score);
        }

        // 点击事件
        holder.dubWorkView.setOnClickListener(v -> openWorkDetail(dubId, v));
    }

    private void openWorkDetail(String dubId, View view) {
        // Starts the detail screen from the adapter's context with the dubId, which is an empty
        // string when the map lacked it.
        getContext().startActivity(UserDubVideoDetailActivity.newIntent(getContext(), dubId));
    }

    public static class ViewHolder extends BaseViewHolder {

        public View itemView;
        public TextView numberView, userNameView, scoreView, dubWorkView;
        public SelectableRoundedImageView headPicView;
        public ImageView levelView;
        public FrameLayout headLayout;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            numberView = itemView.findViewById(R.id.tv_number);
            headPicView = this.itemView.findViewById(R.id.iv_head_pic);
            levelView = this.itemView.findViewById(R.id.iv_level);
            headLayout = this.itemView.findViewById(R.id.fl_head);
            userNameView = this.itemView.findViewById(R.id.tv_user_name);
            scoreView = this.itemView.findViewById(R.id.tv_score);
            dubWorkView = this.itemView.findViewById(R.id.tv_dub_work);
        }
    }

}
