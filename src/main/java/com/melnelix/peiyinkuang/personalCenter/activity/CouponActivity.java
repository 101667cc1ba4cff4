/*
 * Shows the signed-in user's coupon records in a paged list with pull-to-refresh and load-more,
 * plus a count of users who have claimed coupons. loadData posts a request whose reply comes back
 * through handler: what 1 is a refresh reply, 2 a load-more reply and 0 a network failure.
 * handleResponse then updates the count text, replaces or appends to the shared coupons list
 * behind the adapter, advances pageNo and switches between the list and the empty view. onCreate
 * sets up views and listeners before the first refresh, because handleResponse writes to those
 * fields.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.CouponListAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CouponActivity extends BaseWhiteStatusActivity {
  private TextView noDataClick;
  private TextView noDataTitle;
  private TextView countText;
  private LinearLayout getCouponLayout;
  private ListView listView;
  private LinearLayout noDataLayout;
  private TwinklingRefreshLayout refreshLayout;

  /**
   * Page last loaded with rows. It is 0 until the first non-empty reply; after that, a refresh
   * resets it to 1 and each non-empty load-more adds 1.
   */
  private int pageNo;

  private CouponListAdapter adapter;
  /**
   * Rows the adapter shows. A refresh replaces the list with the reply's list, while load more
   * appends in place so that notifyDataSetChanged is enough.
   */
  private List coupons;

  /**
   * Created while the activity is constructed, so it is bound to the main looper and its callbacks
   * may touch views.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // The request failed, and either spinner may be open, so both refresh and load-more are
        // stopped.
        case 0:
          if (refreshLayout != null) {
            refreshLayout.finishRefreshing();
            refreshLayout.finishLoadmore();
          }
          ToastUtil.show(CouponActivity.this, R.string.network_error);
          break;
        // Each reply stops only its own spinner and passes the flag that tells handleResponse
        // whether to replace or append rows.
        case 1:
          if (refreshLayout != null) {
            refreshLayout.finishRefreshing();
          }
          handleResponse(msg.obj.toString(), false);
          break;
        case 2:
          if (refreshLayout != null) {
            refreshLayout.finishLoadmore();
          }
          handleResponse(msg.obj.toString(), true);
          break;
        default:
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_coupon);
    initViews();
    initListeners();
    loadData(false);
  }

  private void initViews() {
    TextView titleTv = findViewById(R.id.titleTt);
    titleTv.setText("我的优惠券");
    listView = findViewById(R.id.lsv);
    refreshLayout = findViewById(R.id.refreshLayout);
    refreshLayout.setFloatRefresh(true);
    getCouponLayout = findViewById(R.id.ll_get_coupon);
    noDataLayout = findViewById(R.id.ll_no_data);
    noDataLayout.setVisibility(View.GONE);
    countText = findViewById(R.id.tv_count);
    noDataTitle = findViewById(R.id.tv_no_data_title);
    noDataTitle.setText("你没有优惠券");
    noDataClick = findViewById(R.id.tv_no_data_click);
    noDataClick.setText("获取优惠券");
  }

  private void initListeners() {
    refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
      @Override
      public void onRefresh(TwinklingRefreshLayout refreshLayout) {
        super.onRefresh(refreshLayout);
        loadData(false);
      }

      @Override
      public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
        super.onLoadMore(refreshLayout);
        loadData(true);
      }
    });
    getCouponLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping the get-coupon bar opens MyIntegralActivity.
        MyIntegralActivity.start(CouponActivity.this);
      }
    });
  }

  /**
   * A refresh requests page 1 and load more requests the page after pageNo. pageNo is updated only
   * when a reply with rows arrives, so it holds the page last loaded.
   */
  private void loadData(boolean isLoadMore) {
    try {
      ApiParams params = new ApiParams();
      params.put("token", SettingUtil.getUserInfo(this).getUserToken());
      params.put("currentTime", System.currentTimeMillis());
      // Example: after pages 1 and 2 have loaded, pageNo is 2, so load more asks for page 3.
      int page = isLoadMore ? pageNo + 1 : 1;
      params.putPaging("pageno", page);
      // 14 rows per page. handleResponse compares reply sizes with the same number, so both must
      // change together.
      params.putPaging("pagerows", 14);
      if (!isLoadMore){
      // The what code 1 or 2 is the only thing that lets the handler tell a refresh reply from a
      // load-more reply.
      HttpUtil.sendPostEncode(params.encode(),
          "https://api.dubbing.example/api/app/selectUserCardLog", handler, 1, getRequestTag());}
      else {
        HttpUtil.sendPostEncode(params.encode(),
            "https://api.dubbing.example/api/app/selectUserCardLog", handler, 2, getRequestTag());
      }

    } catch (Exception e) {
      // A failure while building or sending the request is only logged. No message reaches the
      // handler, so an open spinner is not stopped on this path.
      e.printStackTrace();
    }
  }

  private void handleResponse(String response, boolean isLoadMore) {
    ApiParams json = new ApiParams(response);
    if (ApiParams.SUCCESS_STATUS.equals(json.getStatus())) {
      List list = json.getList() == null ? new ArrayList<>() : json.getList();
      // A missing count is shown as 0. The value is cast to Integer, so the JSON number must come
      // back as an Integer.
      int count = json.get("count") == null ? 0 : (Integer) json.get("count");
      // Example: count 123456 gives 12.3456, which formats as "12.3", so the text reads 12.3万人已领券.
      // Counts up to 100000 are shown unchanged.
      if (count > 100000) {
        // show large counts in units of ten thousand with one decimal
        try {
          DecimalFormat df = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));

          double c = count / 10000.0;
          try {
            // DecimalFormat uses a point separator whatever the default locale. If that text
            // cannot be parsed back, the raw count is shown instead.
            double d = Double.parseDouble(df.format(c));
            countText.setText(d + "万人已领券");
          } catch (NumberFormatException e) {
            countText.setText(count + "人已领券");
          }
        }catch (NumberFormatException e){
          countText.setText(count + "人已领券");
        }
      } else {
        countText.setText(count + "人已领券");
      }
      // An empty reply leaves pageNo, coupons and the adapter untouched, and shows the empty view
      // only when no rows have been loaded yet.
      if (list.size() > 0) {
        if (!isLoadMore) {
          pageNo = 1;
          coupons = list;
          if (coupons.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
          } else {
            noDataLayout.setVisibility(View.GONE);
          }
          // A refresh builds a new adapter on the new list instead of notifying the old one.
          adapter = new CouponListAdapter(CouponActivity.this, coupons);
          listView.setAdapter(adapter);
          refreshLayout.setBackgroundColor(GeneralUtils.getColors(R.color.black_3c4054));
        } else {
          pageNo += 1;
          // A load-more reply that arrives before any refresh result creates the list and the
          // adapter here.
          if (coupons == null) {
            coupons = new ArrayList<>();
          }
          coupons.addAll(list);
          if (adapter == null) {
            adapter = new CouponListAdapter(CouponActivity.this, coupons);
            listView.setAdapter(adapter);
            refreshLayout.setBackgroundColor(GeneralUtils.getColors(R.color.black_3c4054));
          } else {
            adapter.notifyDataSetChanged();
          }
        }
      } else {
        if (coupons != null && coupons.size() > 0) {
          noDataLayout.setVisibility(View.GONE);
        } else {
          noDataLayout.setVisibility(View.VISIBLE);
          refreshLayout.setVisibility(View.GONE);
        }
      }

      // Load more stays on only while the latest reply filled a whole page. For example, a reply
      // of 9 rows turns it off, and a later refresh that returns 14 turns it back on. The flags
      // change only once some rows exist.
      if (coupons != null) {
        refreshLayout.setEnableLoadmore(list.size() >= 14);
        refreshLayout.setAutoLoadMore(list.size() >= 14);
      }
    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(json.getStatus())) {
      // A permission status shows a toast and a login popup anchored to the count text, and leaves
      // the list as it is.
      ToastUtil.show(CouponActivity.this, R.string.user_permission_error);
      LoginPopupWindow popupWindow = new LoginPopupWindow(CouponActivity.this);
      popupWindow.show(countText);
    } else {
      // Any other status keeps rows already shown, or shows the empty view when there are none,
      // and then toasts a load error.
      if (coupons != null && coupons.size() > 0) {
        noDataLayout.setVisibility(View.GONE);
      } else {
        noDataLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
      }
      ToastUtil.show(CouponActivity.this, R.string.data_load_error);
    }
  }

  /**
   * Intent for opening this screen from the given context.
   */
  public static Intent newIntent(Context packageContext) {
    return new Intent(packageContext, CouponActivity.class);
  }

}
