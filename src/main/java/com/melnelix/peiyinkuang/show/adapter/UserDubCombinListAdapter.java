/*
 * Binds each dubbing-combination row, held as a raw map, into a recycled view holder, and picks
 * the tag, progress text, sponsor block and refresh button from the item's dubStatus and joinType.
 * Rows with status 0 and joinType 1 either offer a refresh once 30 minutes have passed since
 * updateTime, or run a per-item countdown timer. These timers are kept in a map keyed by
 * sponsorId. Each bind first cancels any timer still tied to the holder's refresh view, so a
 * reused row does not keep ticking for an earlier item. The share and refresh callbacks are
 * supplied through setters, and cancelAllTimers stops every countdown that is still running.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.show.activity.UserDubCombinDetailActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @Des 配音合成列表Adapter
 */
public class UserDubCombinListAdapter extends RcvBaseAdapter {
    /**
     * Receives the bound position when the share view of a joinType 1 row is tapped.
     */
    private OnIntClickListener itemClickListener;
    private Context context;
    /**
     * Receives the sponsorId and position from a refresh tap. It is only read during bind, so
     * setting it later has no effect until the rows bind again.
     */
    private RefreshListener refreshListener;
    /**
     * Countdown timers for status 0 rows, keyed by sponsorId. The map is created on the first
     * countdown, so null means no timer has ever started.
     */
    private Map<String, RefreshCountdownTimer> countdownTimers;

    public void setItemClickListener(OnIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Position of the last row whose body was tapped, recorded just before the detail screen
     * opens. It stays -1 until the first tap.
     */
    private int clickedPosition = -1;

    public int getClickedPosition() {
        return clickedPosition;
    }
    public UserDubCombinListAdapter(Context context, List data) {
        super(context, data);
        this.context = context;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new MViewHolder(parent, R.layout.item_user_dub_combin_list2);
    }

    /**
     * Returns the row's raw map, or null when there is no data or the index is at or past the end
     * of the list. Entries are cast to maps without a check.
     */
    public Map<String, Object> getItemMap(int index) {
        if (mData != null && index < mData.size()) {
            return (Map<String, Object>) mData.get(index);
        } else {
            return null;
        }
    }


    @Override
    public Object getDataForPosition(int position) {
        return getItemMap(position);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof MViewHolder) {
            MViewHolder viewHolder = (MViewHolder) holder;
            // Stops any countdown left on this reused holder's refresh view before the new item is
            // drawn. Otherwise the old timer would keep writing its time into this row.
            cancelTimerFor(viewHolder.refreshText);
            Map itemMap = (Map) mData.get(position);
            //封面
            String coverPath = itemMap.get("coverPath") == null ? "" : itemMap.get("coverPath").toString();
            //视频名称
            String videoName = itemMap.get("videoName") == null ? "" : itemMap.get("videoName").toString();
            //参与人数
            String joinCount = itemMap.get("joinCount") == null ? "0" : itemMap.get("joinCount").toString();
            String sponsorId = itemMap.get("sponsorId") == null ? "" : itemMap.get("sponsorId").toString();
            //配音状态
            int dubStatus = itemMap.get("dubStatus") == null ? 1 : (int) itemMap.get("dubStatus");
            final int joinType = itemMap.get("joinType") == null ? 1 : (int) itemMap.get("joinType");
            long createTime = itemMap.get("createTime") == null ? 0 : (long) itemMap.get("createTime");
            long updateTime = itemMap.get("updateTime") == null ? 0 : (long) itemMap.get("updateTime");
            // The cover path and avatar path are relative and get the fixed media host prepended.
            GlobalUtil.imageLoadNoDisplay(viewHolder.coverImage, "https://media.dubbing.example" + coverPath);
            viewHolder.nameText.setText(videoName);
            viewHolder.timeText.setText(DateUtil.longToString(createTime, "yyyy-MM-dd"));
            // Only joinType 1 rows show the share entry. Its click reports the position captured
            // at bind time.
            if (joinType == 1) {
                viewHolder.shareText.setVisibility(View.VISIBLE);
                viewHolder.shareText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onClick(position);
                        }
                    }
                });
            } else {
                viewHolder.shareText.setVisibility(View.GONE);
            }
            // Status 1 is the only state that shows the sponsor name and avatar. The refresh view
            // is made INVISIBLE rather than GONE, so it keeps its space in the layout.
            if (dubStatus == 1) {
                viewHolder.tagText.setText("参与");
                viewHolder.tagText.setBackgroundResource(R.drawable.bg_radius50_yellow_ff9f43);
                String sponsorUserName = itemMap.get("sponsorUserName") == null ? "" : itemMap.get("sponsorUserName").toString();//发起人
                String headPicture = itemMap.get("headPicture") == null ? "" : itemMap.get("headPicture").toString();//头像
                viewHolder.sponsorNameText.setText(sponsorUserName);
                GlobalUtil.imageLoad(viewHolder.headImage, "https://media.dubbing.example" + headPicture);
                viewHolder.sponsorLayout.setVisibility(View.VISIBLE);
                if (joinType == 1) {
                    viewHolder.progressText.setText(joinCount + "人参与配音");
                } else {
                    viewHolder.progressText.setText("进度：" + joinCount);
                }
                viewHolder.refreshText.setVisibility(View.INVISIBLE);
            } else if (dubStatus == 0) {
                viewHolder.tagText.setText("发起");
                viewHolder.tagText.setBackgroundResource(R.drawable.bg_radius50_blue_4a99ff);
                if (joinType == 1) {
                    viewHolder.progressText.setText(joinCount + "人参与配音");
                    // Milliseconds since the last update. The limit 1800000 equals 30 minutes. The
                    // listener is cleared first so that a listener from the previous item cannot
                    // survive.
                    long elapsedMs = GlobalUtil.getCurrentTime() - updateTime;
                    viewHolder.refreshText.setVisibility(View.VISIBLE);
                    viewHolder.refreshText.setOnClickListener(null);
                    // The view is enabled only after 30 minutes. In the countdown case it stays
                    // disabled until the timer's onFinish enables it.
                    viewHolder.refreshText.setEnabled(elapsedMs > 1800000);
                    if (elapsedMs > 1800000) {//超过30分钟就显示刷新
                        viewHolder.refreshText.setText("刷新");
                        viewHolder.refreshText.setTextColor(GeneralUtils.getColors(R.color.mainPink));
                        viewHolder.refreshText.setBackgroundResource(R.drawable.bg_radius50_mainpink_line);
                        if (refreshListener != null) {
                            viewHolder.refreshText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    refreshListener.onRefresh(sponsorId, position);
                                }
                            });
                        }
                    } else {//不超过30分钟就显示倒计时刷新
                        if (countdownTimers == null) {
                            countdownTimers = new HashMap<>();
                        }
                        // A timer from an earlier bind of the same sponsorId may still be running
                        // on another view. It is cancelled and dropped, so at most one timer per
                        // sponsorId is kept.
                        RefreshCountdownTimer countdownTimer = countdownTimers.get(sponsorId);
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimers.remove(sponsorId);
                        }
                        viewHolder.refreshText.setTextColor(GeneralUtils.getColors(R.color.gray_d1d2d8));
                        viewHolder.refreshText.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8_line);
                        if (refreshListener != null) {
                            // This listener is attached while the view is disabled, so a tap only
                            // takes effect once onFinish enables the view.
                            viewHolder.refreshText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    refreshListener.onRefresh(sponsorId, position);
                                }
                            });
                        }
                        // Counts down the rest of the 30 minutes, once per second. For example,
                        // updateTime 10 minutes ago gives elapsedMs 600000 and a 1200000 ms
                        // countdown. The refresh text comes from each tick and is not set here.
                        RefreshCountdownTimer refreshCountdownTimer = new RefreshCountdownTimer(1800000 - elapsedMs, 1000, viewHolder.refreshText);
                        refreshCountdownTimer.start();
                        countdownTimers.put(sponsorId, refreshCountdownTimer);
                    }
                } else {
                    viewHolder.progressText.setText("进度：" + joinCount);
                    viewHolder.refreshText.setVisibility(View.INVISIBLE);
                }
                viewHolder.sponsorLayout.setVisibility(View.GONE);
            } else if (dubStatus == 2 || dubStatus == 3) {
                if (dubStatus == 2) {
                    viewHolder.tagText.setText("未完成");
                    viewHolder.tagText.setBackgroundResource(R.drawable.bg_radius50_black_818597);
                } else {
                    viewHolder.tagText.setText("未生成");
                    viewHolder.tagText.setBackgroundResource(R.drawable.bg_radius50_green_36cc95);
                }
                if (joinType == 1) {
                    viewHolder.progressText.setText(joinCount + "人参与配音");
                } else {
                    viewHolder.progressText.setText("进度：" + joinCount);
                }
                viewHolder.sponsorLayout.setVisibility(View.GONE);
                viewHolder.refreshText.setVisibility(View.INVISIBLE);
            } else if (dubStatus == 4) {//已生成
                viewHolder.tagText.setText("已生成");
                viewHolder.tagText.setBackgroundResource(R.drawable.bg_radius50_green_36cc95);
                if (joinType == 1) {
                    viewHolder.progressText.setText(joinCount + "人参与配音");
                } else {
                    viewHolder.progressText.setText("进度：" + joinCount);
                }
                viewHolder.sponsorLayout.setVisibility(View.GONE);
                viewHolder.refreshText.setVisibility(View.INVISIBLE);
            }
            // Opens the detail screen with sponsorId and a flag that is true for any joinType
            // other than 1.
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickedPosition = position;
                    UserDubCombinDetailActivity.start(context, sponsorId, joinType != 1);
                }
            });
        }
    }

    /**
     * Holds the row's views. onInitializeView also fixes the photo box size once for each holder.
     */
    public static class MViewHolder extends BaseViewHolder {
        public SelectableRoundedImageView coverImage;
        public TextView timeText, tagText, nameText, progressText, sponsorNameText, shareText, refreshText;
        public CircleImageView headImage;
        public LinearLayout sponsorLayout;
        private View rootView;
        public FrameLayout photoContainer;

        public MViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.rootView = itemView;
            coverImage = (SelectableRoundedImageView) itemView.findViewById(R.id.iv_photo);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            tagText = (TextView) itemView.findViewById(R.id.tv_tag);
            photoContainer = (FrameLayout) itemView.findViewById(R.id.fl_photo);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            progressText = (TextView) itemView.findViewById(R.id.tv_dub_progress);
            headImage = (CircleImageView) itemView.findViewById(R.id.iv_head);
            sponsorNameText = (TextView) itemView.findViewById(R.id.tv_sponsor_user_name);
            sponsorLayout = (LinearLayout) itemView.findViewById(R.id.ll_sponsor);
            shareText = (TextView) itemView.findViewById(R.id.tv_to_share);
            refreshText = (TextView) itemView.findViewById(R.id.tv_refresh);
            // Converts 21 dp to pixels. For example, on a 1080 px wide screen where the margin
            // comes to 63 px, height is 540 - 63 = 477 and width is (1080 - 126) / 2 = 477. The
            // box becomes 477 by 265.
            int margin = DensityUtil.dip2px(itemView.getContext(), 21);
            //动态修改长宽比例
            double height = ScreenUtils.getScreenWidth() / 2 - margin;
            int photoWidth = (ScreenUtils.getScreenWidth() - margin * 2) / 2;
            LayoutUtils.setLayoutParams(photoContainer, photoWidth, (int) (height / 1.8));
        }
    }

    /**
     * Writes the remaining time into one refresh view. When it ends, it restores the refresh
     * label, sets a blue colour and enables the view. The background keeps the grey outline set
     * during bind.
     */
    private static class RefreshCountdownTimer extends CountDownTimer {
        private TextView textView;

        public RefreshCountdownTimer(long millisInFuture, long countDownInterval, TextView textView) {
            super(millisInFuture, countDownInterval);
            this.textView = textView;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            textView.setText(DateUtil.longToString(millisUntilFinished,"mm:ss"));
        }

        @Override
        public void onFinish() {
            textView.setText("刷新");
            textView.setTextColor(Color.parseColor("#0984f8"));
            textView.setEnabled(true);
        }
    }

    /**
     * Cancels every timer whose view is this exact TextView. Views are compared by identity
     * because the map is keyed by sponsorId, not by view. Removal goes through the iterator so the
     * map can change while it is being walked.
     */
    private void cancelTimerFor(TextView textView) {
        if (countdownTimers == null) {
            return;
        }
        Iterator<RefreshCountdownTimer> iterator = countdownTimers.values().iterator();
        while (iterator.hasNext()) {
            RefreshCountdownTimer timer = iterator.next();
            if (timer.textView == textView) {
                timer.cancel();
                iterator.remove();
            }
        }
    }

    //取消所有计时器
    public void cancelAllTimers() {
        // Cancels every stored timer and then empties the map. The map itself stays, so later
        // binds reuse it.
        if (countdownTimers != null && !countdownTimers.isEmpty()) {
            for (RefreshCountdownTimer timer : countdownTimers.values()) {
                timer.cancel();
            }
            countdownTimers.clear();
        }
    }

    /**
     * Called with the row's sponsorId and the position captured when the row was bound.
     */
    public interface RefreshListener {
        void onRefresh(String sponsorId, int position);
    }
}
