/*
 * Binds joint-dubbing entries, each a string-keyed map, into rows whose widgets come from the
 * holder inherited from the assignment list adapter. Each value read here has a null check and
 * falls back to an empty string, so absent keys show blank text instead of failing. Three taps are
 * routed. Share reports the row position to an optional int listener. The dub button opens
 * recording or the joint detail, depending on whether the entry already has a join id. The cover
 * passes the video path to an optional preview listener.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.listener.OnPreviewListener;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubCombinDetailActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;

/**
 * 用户合配视频适配器
 */
public class OtherUserDubCombineListAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Optional; while it is unset, tapping a cover only shows the not-found toast.
     */
    private OnPreviewListener previewListener;

    public OtherUserDubCombineListAdapter(Context context, List<Map<String, Object>> mData) {
        super(context, mData);
    }

    /**
     * Optional; share taps are dropped while it is null.
     */
    private OnIntClickListener clickListener;

    public void setClickListener(OnIntClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setPreviewListener(OnPreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_other_user_dub_combine_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        // The cast holds because onCreateBaseViewHolder returns this adapter's ViewHolder.
        final ViewHolder itemHolder = (ViewHolder) holder;

        Map<String, Object> item = mData.get(position);

        String videoName = item.get("videoName") == null ? "" : item.get("videoName").toString();
        String joinCount = item.get("joinCount") == null ? "" : item.get("joinCount").toString();
        final String videoId = item.get("videoId") == null ? "" : item.get("videoId").toString();
        final String sponsorId = item.get("sponsorId") == null ? "" : item.get("sponsorId").toString();
        final String userId = item.get("userId") == null ? "" : item.get("userId").toString();
        final String videoFilePath = item.get("videoFilePath") == null ? "" : item.get("videoFilePath").toString();
        final String joinId = item.get("joinId") == null ? "" : item.get("joinId").toString();
        String sponsorUserName = item.get("sponsorUserName") == null ? "" : item.get("sponsorUserName").toString();

        // Runs before the lines below, so their text and click listeners are the last ones applied
        // to the reused views.
        itemHolder.bindData(item, position);

        itemHolder.userNameText.setText(sponsorUserName);
        // joinCount is appended as is, so 12 gives "12人参与" and a missing count shows only the
        // suffix.
        itemHolder.joinCountView.setText(joinCount + "人参与");

        itemHolder.shareButton.setOnClickListener((v) -> onItemClick(position, v));

        // The lambdas capture the values read at bind time; rebinding a recycled row replaces them
        // with the new row's values.
        itemHolder.dubButton.setOnClickListener((v) -> joinCombine(userId, joinId, videoId, sponsorId, v));

        itemHolder.coverImage.setOnClickListener((v) -> previewCombine(videoFilePath, videoName, position, v));
    }

    private void onItemClick(int position, View v) {
        if (clickListener != null) {
            clickListener.onClick(position);
        }
    }

    /**
     * The check against the logged-in user's id comes first and stops users joining their own
     * joint dub. Otherwise an empty joinId opens the recording screen with dubType 3 for this
     * video and sponsor, and a non-empty joinId opens the joint detail for sponsorId.
     */
    private void joinCombine(String userId, String joinId, String videoId, String sponsorId, View view) {
        if (!userId.equals(SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId())) {
            if (TextUtils.isEmpty(joinId)) {
                Bundle bundle = new Bundle();
                bundle.putString("videoId", videoId);
                bundle.putString("sponsorId", sponsorId);
                bundle.putInt("dubType", 3);
                final Intent intent = DubActivity.createIntent(getContext(), bundle);

                // When applyRecordAudioPower returns true the intent starts here. Otherwise the
                // callback starts it from onGranted, or onDenied shows the permission dialog with
                // the same description string.
                if (GeneralUtils.applyRecordAudioPower(getContext(), getContext().getResources().getString(R.string.apply_record_permission_desc), new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        getContext().startActivity(intent);
                    }

                    @Override
                    public void onDenied() {
                        GeneralUtils.showPermissionDialog(getContext(), getContext().getResources().getString(R.string.apply_record_permission_desc));
                    }
                })) {
                    getContext().startActivity(intent);
                }
            } else {
                UserDubCombinDetailActivity.start(getContext(), sponsorId, false);
            }
        } else {
            ToastUtil.showCenter(getContext(), "\uD83D\uDE05 不能参与自己的合配~");
        }
    }

    private void previewCombine(String videoFilePath, String videoName, int position, View view) {
        // A missing listener and an empty path both end in the same toast, so the listener is only
        // called with a non-empty path.
        if (previewListener == null || TextUtils.isEmpty(videoFilePath)) {
            ToastUtil.showToast("配音视频资源没找到~");
            return;
        }
        previewListener.onPreView(videoFilePath, videoName, position);
    }

    /**
     * Adds the join count view to the holder fields inherited from the assignment list adapter.
     */
    public static class ViewHolder extends UserDubAssignListAdapter.ViewHolder {

        private TextView joinCountView;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            // The parent runs first so inherited views such as videoNameText are found before they
            // are used below.
            super.onInitializeView(itemView);
            joinCountView = (TextView) itemView.findViewById(R.id.tv_join_count);

            // videoNameText is inherited from the parent holder and is kept to one line here.
            videoNameText.setSingleLine(true);
        }
    }
}
