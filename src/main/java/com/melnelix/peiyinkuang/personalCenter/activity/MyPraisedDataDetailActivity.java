/*
 * Shows the signed-in user's like statistics as a daily chart for a chosen date range and like
 * type. The counts passed in by start label a horizontal row of type tabs. Picking a tab or a
 * range sets praiseType or beginMillis/endMillis and then calls requestStatistics. The handler
 * passes the reply to handleResponse, which turns the returned list into one chart point per day.
 * Tapping a point places a tip bubble beside it, and tapping the bubble hides it.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.personalCenter.adapter.MyPraiseDetailRcvAdapter;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearHorizontalSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.chartview.ChartView;
import com.melnelix.peiyinkuang.view.chartview.draw.data.InputData;
import com.melnelix.peiyinkuang.view.popupWind.CustomTimeSelectPopup;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperationSelectPopup;

import java.util.ArrayList;
import java.util.List;

public class MyPraisedDataDetailActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private RecyclerView rcvPraise;
    private MyPraiseDetailRcvAdapter adapter;
    private TextView timeText;
    private TextView beginTimeText;
    private TextView endTimeText;
    private TextView detailText;
    private TextView valueText;
    private ChartView chartView;
    private View tipView;
    /**
     * Created on the first tap of the time label, then reused, so its listener is set once.
     */
    private OperationSelectPopup timePopup;
    //屏幕宽
    private int screenWidth;
    private int tipSpacing;
    private int chartHeight;
    /**
     * Reused and cleared on every reply. Index i is the day beginMillis plus i days, which is what
     * showTip reads by position.
     */
    private List<InputData> chartData;
    //获取数据开始日期
    private long beginMillis;
    //获取数据结束日期
    private long endMillis;
    //点赞-配音上传数
    private int dubPraiseCount;
    //点赞-动态数
    private int dynamicPraiseCount;
    //点赞-音乐投稿数
    private int musicPraiseCount;
    //点赞总数
    private int praiseCount;
    //点赞类型
    private int praiseType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_praised_data_detail);
        // Extras must be read before initRecycler, because the tab labels are built from the
        // counts.
        this.readIntentExtras();
        // bindViews also calls setDateRange, which writes to the date labels, so views must be
        // bound before any range is set and before the first request reads beginMillis and
        // endMillis.
        this.bindViews();
        this.bindListeners();
        this.initRecycler();
        this.requestStatistics();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_time) {
            this.showTimePopup(v);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * UI is updated on that thread. Code 1 matches the what value passed to sendPostEncode in
     * requestStatistics, and code 0 is treated as a network failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage( Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    MyPraisedDataDetailActivity.this.handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    private void initRecycler() {
        // Only the first four labels get a count appended, and any further entries are left as
        // they are. For example, with praiseCount 12 the first label becomes "<label> 12".
        String[] strings = getResources().getStringArray(R.array.praise_type);
        //修改提示文字，带上数量
        for (int i = 0; i < strings.length; i++) {
            if (i == 0) {
                strings[i] += " " + this.praiseCount;
            } else if (i == 1) {
                strings[i] += " " + this.dubPraiseCount;
            } else if (i == 2) {
                strings[i] += " " + this.dynamicPraiseCount;
            } else if (i == 3) {
                strings[i] += " " + this.musicPraiseCount;
            }
        }

        adapter = new MyPraiseDetailRcvAdapter(this, strings);
        // The tapped position becomes the type sent to the server.
        adapter.setItemClickListener((data, position) -> onPraiseTypeSelected(data, position));

        rcvPraise.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rcvPraise.setLayoutManager(linearLayoutManager);
        rcvPraise.addItemDecoration(new LinearHorizontalSpacingItemDecoration(DensityUtil.dip2px(this, 14), true));
        rcvPraise.setAdapter(adapter);
    }

    private void onPraiseTypeSelected(String data, int position) {
        this.praiseType = position;
        this.requestStatistics();
        // For the third tab it scrolls to the next index, which brings the tab after it on screen
        // as well. Other tabs scroll to their own index.
        if (position == 2) {
            this.rcvPraise.scrollToPosition(position + 1);
        } else {
            this.rcvPraise.scrollToPosition(position);
        }
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        this.rcvPraise = findViewById(R.id.rcv);
        this.timeText = findViewById(R.id.tv_time);
        this.chartView = findViewById(R.id.cv);
        this.beginTimeText = findViewById(R.id.tv_time_begin);
        this.endTimeText = findViewById(R.id.tv_time_end);
        this.detailText = findViewById(R.id.tv_text_detail);
        this.valueText = findViewById(R.id.tv_text);
        this.tipView = findViewById(R.id.cdv);

        TextView titleText = findViewById(R.id.titleTt);
        titleText.setText("获赞数据分析");

        this.screenWidth = ScreenUtils.getScreenWidth();
        // For example, on a 1080 px wide screen this is 720 px plus 10 dp. showTip uses the same
        // height to decide when the bubble must flip upward.
        chartHeight = screenWidth * 2 / 3 + DensityUtil.dip2px(this, 10);

        View parentView = findViewById(R.id.fl_parent);
        LayoutUtils.setLayoutHeight(parentView, chartHeight);
        tipSpacing = DensityUtil.dip2px(this, 3);
        // The default range is the last seven days, which matches the first entry of the time
        // popup.
        this.setDateRange(7, 0, 0);
        // The chart reports the tapped point's index and touch coordinates, and showTip places the
        // bubble from them.
        this.chartView.setClickListener((int position, float x, float y) ->
                showTip(position, x, y));
    }

    //绑定事件处理
    private void bindListeners() {
        this.timeText.setOnClickListener(this);
        this.tipView.setOnClickListener((v) -> hideTip(v));
    }

    //隐藏气泡
    private void hideTip(View v) {
        tipView.setVisibility(View.GONE);
    }

    private void requestStatistics() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("type", praiseType);
            // Both dates are sent at day precision. The reply is expected to hold one value per
            // day from beginDate onward.
            params.put("beginDate", DateUtil.long2Str(beginMillis, "yyyy-MM-dd"));
            params.put("endDate", DateUtil.long2Str(endMillis, "yyyy-MM-dd"));

            // The reply comes back through the handler with what code 1. If building the
            // parameters throws, the exception is only printed and no request is sent.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/user/statPraise",
                    handler, 1, this.getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String response) {
        ApiParams result = new ApiParams(response);
        String status = result.getStatus();
        if (ApiParams.SUCCESS_STATUS.equals(status)) {
            // A null list returns early, so the chart keeps the data from the previous range.
            List<Integer> values = (List<Integer>) result.getList();
            if (values == null) return;
            this.buildChartData(values);
            this.showChart();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(status)) {
            // On a permission status, a login prompt is shown anchored to the tab row.
            new LoginPopupWindow(this).show(this.rcvPraise);
        } else {
            String message = result.getMessage();
            ToastUtil.showLongToast(message);
        }
    }

    /**
     * 设置时间范围
     *
     * @param dayCount: 天数
     * @param begin:    自定义开始时间，毫秒
     * @param end:      自定义结束时间，毫秒
     */
    private void setDateRange(int dayCount, long begin, long end) {
        // A dayCount of -1 keeps the caller's begin and end. Any other value is counted back from
        // now, and today is excluded. For example, dayCount 7 gives a begin 8 days ago and an end
        // 1 day ago.
        if (dayCount != -1) {
            long current = GlobalUtil.getCurrentTime();
            begin = current - 24 * 60 * 60 * 1000L * (dayCount + 1);

            end = current - 24 * 60 * 60 * 1000L * 1;
        }
        this.beginMillis = begin;
        this.endMillis = end;

        //重设日期显示
        this.beginTimeText.setText(DateUtil.longToString(beginMillis, "yyyy-MM-dd"));
        this.endTimeText.setText(DateUtil.longToString(endMillis, "yyyy-MM-dd"));
    }

    private void showChart() {
        // The bubble is hidden because its position belongs to the old data.
        tipView.setVisibility(View.GONE);
        this.chartView.setData(this.chartData);
    }

    private List<InputData> buildChartData(List<Integer> values) {
        if (chartData == null) {
            chartData = new ArrayList<>();
        }
        chartData.clear();
        for (int i = 0; i < values.size(); i++) {
            InputData chartItemData = new InputData(values.get(i),
                    DateUtil.long2Str(beginMillis + 24 * 60 * 60 * 1000L * i, "yyyy-MM-dd"));
            chartData.add(chartItemData);
        }
        return chartData;
    }

    //显示气泡
    private void showTip(int position, float x, float y) {
        InputData data = this.chartData.get(position);
        valueText.setText(data.getTimeStr());
        detailText.setText("获赞数：" + data.getValue());

        int tipWidth = tipView.getMeasuredWidth();
        int tipHeight = tipView.getMeasuredHeight();
        // If the bubble would overflow the right edge, it is placed left of the touch. For
        // example, with a 1080 px screen, a 300 px tip and x = 900, 1200 > 1080, so x becomes 900
        // - 300 - 2 × tipSpacing.
        if (x + tipWidth > screenWidth) {
            x = x - tipWidth - 2 * tipSpacing;
        } else {
            x += 2 * tipSpacing;
        }
        // The same flip is applied vertically against chartHeight, but with a single tipSpacing
        // gap.
        if ((y + tipHeight > chartHeight)) {
            y = y - tipHeight - tipSpacing;
        } else {
            y += tipSpacing;
        }

        // The cast requires the bubble's parent to be an AbsoluteLayout, because x and y are
        // absolute offsets within it.
        AbsoluteLayout.LayoutParams tvParams = (AbsoluteLayout.LayoutParams)
                this.tipView.getLayoutParams();
        tvParams.x = (int) x;
        tvParams.y = (int) y;
        tipView.setLayoutParams(tvParams);
        this.tipView.setVisibility(View.VISIBLE);
    }

    /**
     * 读取Intent中的扩展数据
     */
    private void readIntentExtras() {
        Intent intent = this.getIntent();
        if (intent == null) return;
        // Missing extras default to 0, so the tab labels then show 0.
        this.dubPraiseCount = intent.getIntExtra("dubPraiseCount", 0);
        this.dynamicPraiseCount = intent.getIntExtra("dynamicPraiseCount", 0);
        this.musicPraiseCount = intent.getIntExtra("musicPraiseCount", 0);
        this.praiseCount = intent.getIntExtra("praiseCount", 0);
    }

    /**
     * 页面启动器
     */
    public static void start(Context context, int dubPraiseCount, int dynamicPraiseCount,
                             int musicPraiseCount, int praiseCount) {
        if (context == null) return;
        // The extra keys must match those read in readIntentExtras.
        Intent intent = new Intent(context, MyPraisedDataDetailActivity.class);
        intent.putExtra("dubPraiseCount", dubPraiseCount);
        intent.putExtra("dynamicPraiseCount", dynamicPraiseCount);
        intent.putExtra("musicPraiseCount", musicPraiseCount);
        intent.putExtra("praiseCount", praiseCount);
        context.startActivity(intent);
    }

    private void showTimePopup(View v) {
        if (timePopup == null) {
            timePopup = new OperationSelectPopup(this, getResources().getStringArray(R.array.praise_time));
            //日期选择弹出框
            timePopup.setClickListener(new OnStringIntClickListener() {
                @Override
                public void onClick(String text, int position) {
                    // The custom entry leaves the label unchanged until a range is actually
                    // picked. onCustomRangeSelected sets it then.
                    if (position != 3) {
                        timeText.setText(text);
                    }
                    if (position == 0) {//一周内
                        MyPraisedDataDetailActivity.this.setDateRange(7, 0, 0);
                        MyPraisedDataDetailActivity.this.requestStatistics();
                    } else if (position == 1) {//半个月
                        MyPraisedDataDetailActivity.this.setDateRange(15, 0, 0);
                        MyPraisedDataDetailActivity.this.requestStatistics();
                    } else if (position == 2) {//一个月
                        MyPraisedDataDetailActivity.this.setDateRange(30, 0, 0);
                        MyPraisedDataDetailActivity.this.requestStatistics();
                    } else if (position == 3) {//自定义时间段
                        MyPraisedDataDetailActivity.this.showCustomTimePopup(timeText);
                    }
                }
            });
        }
        timePopup.show(v);
    }

    private void showCustomTimePopup(View view) {
        CustomTimeSelectPopup popup = new CustomTimeSelectPopup(this);
        popup.setClickListener((beginTime, endTime) -> onCustomRangeSelected(beginTime, endTime));
        popup.show(view);
    }

    private void onCustomRangeSelected(long beginTime, long endTime) {
        this.setDateRange(-1, beginTime, endTime);
        this.timeText.setText("自定义时间段");
        this.requestStatistics();
    }
}
