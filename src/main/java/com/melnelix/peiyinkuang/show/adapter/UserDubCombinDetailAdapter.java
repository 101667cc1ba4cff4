/*
 * Lists the participants of a combined dub in RecyclerView rows, each row a map holding the user's
 * head picture, name, ids and status codes. The logged-in user id is read once in the constructor
 * and compared with each row's userId to decide whether the row shows the own-user tag and whether
 * the combine button appears. setManageMode switches between two rule sets for that button, one
 * keyed on dubStatus and one on sponsorStatus, and takes effect only for rows bound after the
 * call. Combine and preview taps go out through listeners the host sets, and a head tap opens the
 * other user's home page.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnPreviewListener;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

/**
 * Uses the raw RcvBaseAdapter type, so each element is cast to a map when it is bound.
 */
public class UserDubCombinDetailAdapter extends RcvBaseAdapter {

    private OnPreviewListener previewListener;
    private OnStringClickListener dubListener;

    /**
     * Read only while binding, so a change shows on rows bound afterwards.
     */
    private boolean manageMode;

    private Context context;
    /**
     * The logged-in user id captured at construction; later login changes are not seen by the
     * ownership checks.
     */
    private String userId;

    public void setDubListener(OnStringClickListener dubListener) {
        this.dubListener = dubListener;
    }

    public UserDubCombinDetailAdapter(Context context, List t) {
        super(context, t);
        this.context = context;
        this.userId = SettingUtil.getUserId();
    }

    public void setPreviewListener(OnPreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    public void setManageMode(boolean manageMode) {
        this.manageMode = manageMode;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new MViewHolder(parent, R.layout.item_user_dub_combin_detail);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        // Every holder comes from onCreateBaseViewHolder as an MViewHolder; for any other holder
        // type the row is left unbound.
        if (holder instanceof MViewHolder) {
            MViewHolder viewHolder = (MViewHolder) holder;
            Map<String, Object> map = (Map<String, Object>) mData.get(position);
            String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
            String userName = map.get("userName") == null ? "" : map.get("userName").toString();
            // This local userId is the row's participant and shadows the field, which is why the
            // comparisons below use this.userId for the logged-in user.
            String userId = map.get("userId") == null ? "" : map.get("userId").toString();
            String videoFilePath = map.get("videoFilePath") == null ? "" : map.get("videoFilePath").toString();
            String joinId = map.get("joinId") == null ? "" : map.get("joinId").toString();
            String sponsorStatus = map.get("sponsorStatus") == null ? "" : map.get("sponsorStatus").toString();
            String dubStatus = map.get("dubStatus") == null ? "" : map.get("dubStatus").toString();
            GlobalUtil.imageLoad(viewHolder.headPic, "https://media.example" + headPicture);
            viewHolder.userName.setText(userName);
            if (manageMode) { //管理模式
                //根据dubStatus，生成状态不同
                boolean isOwner = !TextUtils.isEmpty(userId) && (this.userId.equals(userId));
                if (isOwner) {
                    viewHolder.userTagText.setVisibility(View.VISIBLE);
                    viewHolder.combineButton.setVisibility(View.VISIBLE);
                    // In manage mode the owner's button is grey and disabled once dubStatus is
                    // "2", and pink and enabled otherwise; other users' rows get neither the tag
                    // nor the button.
                    if (dubStatus.equals("2")) {
                        viewHolder.combineButton.setEnabled(false);
                        viewHolder.combineButton.setText("已生成");
                        viewHolder.combineButton.setBackgroundResource(R.drawable.bg_radius50_gray_d3d5db);
                    } else {
                        viewHolder.combineButton.setEnabled(true);
                        viewHolder.combineButton.setText("生成");
                        viewHolder.combineButton.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                    }
                } else {
                    viewHolder.userTagText.setVisibility(View.GONE);
                    viewHolder.combineButton.setVisibility(View.GONE);
                }
            } else { //非管理模式
                boolean isOwner = !TextUtils.isEmpty(userId) && (this.userId.equals(userId));
                if (isOwner) {
                    //如果是自己：显示tag，没按钮
                    viewHolder.userTagText.setVisibility(View.VISIBLE);
                    viewHolder.combineButton.setVisibility(View.GONE);
                } else {
                    //如果是别人
                    viewHolder.userTagText.setVisibility(View.GONE);
                    viewHolder.combineButton.setVisibility(View.VISIBLE);
                    // Outside manage mode the button state depends on sponsorStatus instead, and
                    // "1" disables it as already generated.
                    if ("1".equals(sponsorStatus)) {
                        viewHolder.combineButton.setText("已生成");
                        viewHolder.combineButton.setEnabled(false);
                        viewHolder.combineButton.setBackgroundResource(R.drawable.bg_radius50_gray_d3d5db);
                    } else {
                        viewHolder.combineButton.setEnabled(true);
                        viewHolder.combineButton.setText("生成");
                        viewHolder.combineButton.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                    }
                }
            }
            // The click handler is attached only if a dub listener exists at bind time, and it
            // sends the row's joinId, which is empty when the key is missing.
            if (dubListener != null) {
                viewHolder.combineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dubListener.onClick(joinId);
                    }
                });
            }


            viewHolder.headPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Here the login id is read from the stored user info at click time, not from
                    // the field set in the constructor.
                    String fromUserId = SettingUtil.getUserInfo(context).getUserId();
                    //防止自己点击自己主页
                    if (!TextUtils.isEmpty(fromUserId) && !fromUserId.equals(userId)) {
                        context.startActivity(OtherPeopleHomePageActivity.createIntent(context, userId, fromUserId));
                    }
                }
            });

            viewHolder.previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (previewListener != null) {
                        // No video name is passed, so the preview gets only the path and the
                        // position.
                        previewListener.onPreView(videoFilePath, "", position);
                    }
                }
            });
        }
    }

    /**
     * Row views for one participant, looked up once in onInitializeView when the holder is
     * created.
     */
    public static class MViewHolder extends BaseViewHolder {
        public CircleImageView headPic; //头像
        public ImageView levelIcon; //等级图标
        public FrameLayout photoLayout; //照片布局
        public TextView userName; //用户名
        public TextView userTagText; //用户标识
        public TextView previewButton; //预览
        public TextView combineButton; //合一


        public MViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }


        @Override
        public void onInitializeView(View itemView) {
            headPic = (CircleImageView) itemView.findViewById(R.id.iv_head_pic);
            levelIcon = (ImageView) itemView.findViewById(R.id.iv_level);
            photoLayout = (FrameLayout) itemView.findViewById(R.id.fl_photo);
            userName = (TextView) itemView.findViewById(R.id.tv_user_name);
            userTagText = (TextView) itemView.findViewById(R.id.tv_user_tag);
            previewButton = (TextView) itemView.findViewById(R.id.tv_dub_preview);
            combineButton = (TextView) itemView.findViewById(R.id.tv_dub_combine);
        }
    }


}
