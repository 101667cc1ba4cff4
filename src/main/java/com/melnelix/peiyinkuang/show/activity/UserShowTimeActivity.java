/*
 * Shows a paged list of dub show entries from the server, optionally filtered by a video name or a
 * user name taken from the launching intent. onCreate reads the extras, builds the views and
 * requests page 1. Every reply arrives on the shared handler, keyed by the what code given to
 * loadPage or toggleFollow: 1 replaces the list, 2 appends to it, 7 flips a follow flag, and -1 or
 * 0 report failures. dataList, adapter, pageNo, totalPages and position are shared between the
 * request methods and the handler. The refresh listeners are only installed after the first
 * successful list reply.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.adapter.DubShowTimeAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.List;
import java.util.Map;

public class UserShowTimeActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

	private String searchIden;
	private String searchName;
	private String titleName;

	private ListView listView;
	private List dataList;
	private DubShowTimeAdapter adapter;

	private PageLoadingView loadingView;

	private TwinklingRefreshLayout refreshLayout;
	/**
	 * 1-based number of the last requested page; it is reset to 1 on pull-to-refresh and
	 * incremented just before each load-more request.
	 */
	private int pageNo = 1;

	/**
	 * Taken from "pagenoall" in the last successful what-1 reply; load-more stops once pageNo
	 * reaches it.
	 */
	private int totalPages;

	/**
	 * Row index of the follow request in flight, stored by toggleFollow so the what-7 reply knows
	 * which map in dataList to update; each new tap overwrites it.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_show_time);

		readIntentExtras();
		initViews();
		// what 1 makes the handler treat the reply as a fresh list rather than an appended page.
		loadPage(pageNo,1);

	}



	private void initViews() {

		loadingView = new PageLoadingView(this);
		loadingView.startLoading();
		((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);

		TextView titleView=findViewById(R.id.tv_title);
		RelativeLayout rlBack=findViewById(R.id.rl_back);

		titleView.setText(titleName);
		listView = findViewById(R.id.lsv);
		refreshLayout = findViewById(R.id.refreshLayout);
		refreshLayout.setFloatRefresh(true);

		ImageView ivSearch = findViewById(R.id.iv_search);
		ivSearch.setOnClickListener(this);
		// The icon gets a click listener but stays invisible; the ll_search row is what opens
		// search.
		ivSearch.setVisibility(View.INVISIBLE);
		rlBack.setOnClickListener(this);
		findViewById(R.id.ll_search).setOnClickListener(this);
		TextView tvSearchText=findViewById(R.id.tv_search_text);
		tvSearchText.setText("搜索你感兴趣的视频/用户");

		loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
			@Override
			public void click() {
				// The retry asks for page 1 with what 1, so a successful reply replaces the whole
				// list.
				loadPage(1,1);
			}
		});

	}

	/**
	 * Sends one POST for the given page and posts the reply to handler with msg.what set to what.
	 * At most one filter is added: videoName or userName, depending on searchIden; any other
	 * searchIden sends no filter. Exceptions while building or sending are only printed.
	 */
	private void loadPage(int pageNo, int what) {
		try {
			ApiParams apiParams = new ApiParams();
			apiParams.put("token",SettingUtil.getUserToken());
			apiParams.put("currentTime",GlobalUtil.getCurrentTime());
			apiParams.putInt("pageno",pageNo);
			// Page size of 14; handleListResult and appendPage compare result sizes against this
			// same 14 to decide whether load-more stays enabled.
			apiParams.putInt("pagerows",14);
			if("videoName".equals(searchIden)){
				apiParams.put("videoName",searchName);
			}else if("userName".equals(searchIden)){
				apiParams.put("userName",searchName);
			}

			HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.dubbing-app.example/api/app/v1/vshow/dubShowList",
					handler, what,true,getRequestTag());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Both indicators are stopped on every reply, whatever its code, so neither spinner
			// keeps running after a failure.
			if (refreshLayout != null) {
				refreshLayout.finishRefreshing();
				refreshLayout.finishLoadmore();
			}

			switch (msg.what) {
				case -1:
					// -1 passes the failure code from arg1 to NetRequestFailManager together with
					// the loading view.
					new NetRequestFailManager(loadingView, msg.arg1);
					break;
				case 1:
					// first page or refresh
					handleListResult(msg.obj.toString());
					break;
				case 2:
					// further page
					appendPage(msg.obj.toString());
					break;
				case 0:
					ToastUtil.show(UserShowTimeActivity.this, R.string.network_error);
					break;
				case 7:
					// follow / unfollow result
					ApiParams apiParams = new ApiParams(msg.obj.toString());
					// On success the row's isFollow "0" becomes "1" and "1" becomes "0"; any other
					// value is left as it is, and the list is redrawn.
					if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
						Map dataMap = (Map) dataList.get(position);
						String isFollow = String.valueOf(dataMap.get("isFollow"));
						if ("0".equals(isFollow)) {
							dataMap.put("isFollow", "1");
						} else if ("1".equals(isFollow)) {
							dataMap.put("isFollow", "0");
						}
						dataList.set(position, dataMap);
						adapter.notifyDataSetChanged();
					} else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
						ToastUtil.show(UserShowTimeActivity.this, R.string.user_permission_error);
						// A permission error shows a toast and then logs the user out.
						LoginUtil.out();
					} else {
						ToastUtil.showToast("关注失败，请重试~");
					}

					break;
			}
		}
	};

	/**
	 * Removes the loading view and nulls the field, so any later call does nothing.
	 */
	private void hideLoading() {
		if (loadingView != null) {
			loadingView.stopLoading();
			loadingView.setVisibility(View.GONE);
			((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
			loadingView = null;
		}
	}

	/**
	 * Handles what 1. The loading view is hidden whatever the status. On success, dataList, the
	 * adapter and the item-click and refresh listeners are all rebuilt from this reply.
	 */
	private void handleListResult(String httpResult) {
		ApiParams apiParams = new ApiParams(httpResult);

		hideLoading();
		if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
			totalPages = (int) apiParams.get("pagenoall");

			dataList = apiParams.getList();
			adapter = new DubShowTimeAdapter(this, dataList);
			adapter.setActionListener(new DubShowTimeAdapter.ActionListener() {
				@Override
				public void follow(String userId,int position) {
					toggleFollow(userId,position);
				}
			});
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					//进入视频播放
					String dubId=((Map)dataList.get(position)).get("dubId").toString();
					startActivity(UserDubVideoDetailActivity.newIntent(UserShowTimeActivity.this,dubId));
				}
			});

			refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
				@Override
				public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
					super.onRefresh(refreshLayout);
					pageNo = 1;
					loadPage(pageNo,1);
				}

				@Override
				public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
					super.onLoadMore(refreshLayout);
					// Example: with totalPages 3 and pageNo 2, 3 >= 3, so page 3 is requested with
					// what 2. At pageNo 3, 3 >= 4 fails and only the no-data toast shows.
					if (totalPages >= pageNo + 1) {
						pageNo++;
						loadPage(pageNo,2);
					} else {
						ToastUtil.show(UserShowTimeActivity.this, R.string.no_data);
						refreshLayout.finishLoadmore();
					}

				}
			});
			if (refreshLayout!=null) {
				// Load-more is enabled only when the first page came back full (at least 14 rows),
				// because a shorter page means nothing follows.
				refreshLayout.setEnableLoadmore(dataList.size() >= 14);
				refreshLayout.setAutoLoadMore(dataList.size() >= 14);
			}
		} else {
			ToastUtil.show(this, "获取配音列表失败，请重试~");
		}
	}

	/**
	 * Remembers the row and sends the follow request with what 7; the reply is handled in the
	 * handler's case 7.
	 */
	private void toggleFollow(String userId,int position) {
		this.position=position;
		ApiRequests.sendFollowUser(handler, userId, 7,position,getRequestTag());
	}

	/**
	 * Handles what 2: appends rows to the existing dataList and notifies the adapter. A null or
	 * empty page shows a load-error toast instead.
	 */
	private void appendPage(String httpResult) {
		ApiParams apiParams = new ApiParams(httpResult);

		if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {

			List list = apiParams.getList();
			if (list != null && list.size() != 0) {
				dataList.addAll(list);
				adapter.notifyDataSetChanged();
			} else {
				ToastUtil.show(this, R.string.data_load_error);
			}
			if (refreshLayout!=null) {
				// Example: a page 3 with 9 rows disables load-more, so no page 4 is requested.
				refreshLayout.setEnableLoadmore(list != null && list.size() >= 14);
				refreshLayout.setAutoLoadMore(list != null && list.size() >= 14);
			}

		} else {
			ToastUtil.show(this, "获取配音列表失败，请重试~");
		}

	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		this.searchIden = intent.getStringExtra("searchIden");
		this.searchName = intent.getStringExtra("searchName");
		this.titleName = intent.getStringExtra("TITLE_NAME");
	}

	/**
	 * The extra keys must match those read in readIntentExtras; a searchIden of "videoName" or
	 * "userName" selects the filter used by loadPage.
	 */
	public static Intent createIntent(Context context, String searchIden,String searchName,String titleName) {

		Intent intent = new Intent(context, UserShowTimeActivity.class);
		intent.putExtra("searchIden", searchIden);
		intent.putExtra("searchName", searchName);
		intent.putExtra("TITLE_NAME",titleName);

		return intent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.ll_search:
				//进入视频搜索
				startActivity(SearchVideoActivity.newIntent(this,0));
				break;
			case R.id.rl_back:
				finish();
				break;
		}

	}

}
