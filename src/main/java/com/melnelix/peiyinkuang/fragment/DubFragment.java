/*
 * Drives the dubbing home screen: a header with an ad carousel, shortcut buttons and a two-tab
 * selector sits above a two-column grid built from several POST requests. Every request passes the
 * single handler field and a message code, and the handler routes each reply to a handle method
 * that rebuilds or patches homeItems, the list the ShowIndexAdapter displays. The first card of
 * the grid shows either the liked works or the master works, chosen by tabType; both lists are
 * kept in fields so a tab switch swaps them without a new request. Pull to refresh reloads the
 * index, and load-more appends pages of past hot works. A cached copy of the last index reply is
 * parsed when the view is created, and a LoginEvent reloads the data and the user's recommendation
 * flags.
 */
package com.melnelix.peiyinkuang.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.adapter.ViewPagerFragmentStateAdapter;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.base.model.ChannelNo;
import com.melnelix.peiyinkuang.show.activity.BaseVideoSearchActivity;
import com.melnelix.peiyinkuang.show.activity.DubRankActivity;
import com.melnelix.peiyinkuang.show.activity.MasterShowTimeActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubListActivity;
import com.melnelix.peiyinkuang.show.adapter.DubIndexItemRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.ShowIndexAdapter;
import com.melnelix.peiyinkuang.show.fragment.DubIndexMasterListFragment;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ThemeUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.customView.AutoFitHeightViewPager;
import com.melnelix.peiyinkuang.view.customView.BetterRecyclerView;
import com.melnelix.peiyinkuang.view.customView.DubAdvCustomView;
import com.melnelix.peiyinkuang.view.customView.SlidingTabLayout;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DubFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onAttach, which runs before onCreateView, so initViews can already inflate with it.
	 */
	private Context context;
	private View rootView;
	private BetterRecyclerView recyclerView;

	private TwinklingRefreshLayout refreshLayout;
	private View headerView;
	private DubAdvCustomView advView;

	private XTabLayout tabLayout;

	private ShowIndexAdapter adapter;

	/**
	 * Last non-empty result of the liked-works request; it is kept across tab switches so
	 * switching back to tab 0 restores it without a request.
	 */
	private ArrayList<Map<String, Object>> likeDubWorks;
	/**
	 * Last result of the hot-list request (message 12), shown in the first card while tabType is
	 * 1.
	 */
	private List masterWorkList;

	/**
	 * Backing list for the adapter; index 0 is always the works card, and it is created once and
	 * then cleared and refilled by handleIndexResponse.
	 */
	private ArrayList<Map<String, Object>> homeItems;

	private int tabType = 0; //0为猜你喜欢，1为高手作品

	private View masterHeaderView;
	private SlidingTabLayout masterTabLayout;
	private TextView moreMasterView;
	private AutoFitHeightViewPager masterViewPager;
	private DubIndexMasterListFragment masterListFragment;

	/**
	 * True while a load-more page is in flight, so the network-error branch knows to step pageNo
	 * back.
	 */
	private boolean loadingMore;
	private int pageNo = 0; //作品请求的分页页号

	/**
	 * Recorded on each pull refresh and compared in onResume to decide whether the data is old
	 * enough to refresh again.
	 */
	private long lastRefreshTime;
	/**
	 * Only the first network load delays the liked-works request by 500 ms; later loads send it at
	 * once.
	 */
	private boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onLoginEvent to be called; it is balanced by the unregister in onDestroy.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_layout_dub, container, false);
		ThemeUtils.setBlackForFragment(rootView);
		initViews();
		setupRecyclerView();
		// Passing false only replays the cached index reply; the network load comes from the auto
		// refresh started below, whose onRefresh calls loadData(true).
		loadData(false);
		setListeners();

		startAutoRefresh();
		// The hot list arrives as message 12 and fills masterWorkList, so it is ready before the
		// user switches to the second tab.
		handler.postDelayed(() -> {
			loadHotDubList();
		}, 500);
		return rootView;
	}

	private void initViews() {
		recyclerView = rootView.findViewById(R.id.rcv);
		refreshLayout = rootView.findViewById(R.id.refreshLayout);
		GeneralUtils.setRcvDefaultAnim(recyclerView, false);

		headerView = View.inflate(context, R.layout.item_view_page, null);
		advView = headerView.findViewById(R.id.fl_adv);
		View bgView = headerView.findViewById(R.id.v_bg);
		int screenW = ScreenUtils.getScreenWidth();
		// For a 1080 px wide screen the carousel is 594 px high, and the background behind it is
		// that plus 109 dp.
		int advHeight = (int) (screenW * 0.55f);
		LayoutUtils.setLayoutParams(advView, screenW, advHeight);// 设置轮播图高度为宽度的0.55倍
		int allHeight = advHeight + DensityUtil.dip2px(getContext(), 109);
		LayoutUtils.setLayoutHeight(bgView, allHeight);
		tabLayout = headerView.findViewById(R.id.tab);
		headerView.findViewById(R.id.ll_master_work).setOnClickListener(this);
		headerView.findViewById(R.id.ll_dub_rank).setOnClickListener(this);
		headerView.findViewById(R.id.ll_dub_master).setOnClickListener(this);
		headerView.findViewById(R.id.ll_dub_square).setOnClickListener(this);
		headerView.findViewById(R.id.ll_material_center).setOnClickListener(this);

		// Tabs are added in this order so that their positions 0 and 1 match the tabType values
		// used everywhere else.
		tabLayout.addTab(tabLayout.newTab().setText("猜你喜欢"), true);
		tabLayout.addTab(tabLayout.newTab().setText("高手作品"));

		masterHeaderView = View.inflate(context, R.layout.item_dub_master_works, null);
		masterTabLayout = masterHeaderView.findViewById(R.id.ctab_master);
		masterViewPager = masterHeaderView.findViewById(R.id.vp_master);
		moreMasterView = masterHeaderView.findViewById(R.id.tv_more_master);
		setupMasterPager();
	}

	private void setupMasterPager() {
		// The guard keeps a single child fragment even if initViews runs again for a new view.
		if (masterListFragment == null) {
			ArrayList<Fragment> fragments = new ArrayList<>();
			masterListFragment = DubIndexMasterListFragment.newInstance();
			fragments.add(masterListFragment);
			ArrayList<String> titles = new ArrayList<>();
			titles.add("高手推荐");
			ViewPagerFragmentStateAdapter fragmentStateAdapter
					= new ViewPagerFragmentStateAdapter(
					getChildFragmentManager(),
					fragments,
					titles);
			masterViewPager.setAdapter(fragmentStateAdapter);
			masterTabLayout.setViewPager(masterViewPager);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoginEvent(LoginEvent event) {
		// Work is routed through message 8 so the reload runs in the same handler path as the
		// network replies.
		handler.sendEmptyMessage(8);
	}

	private void setupRecyclerView() {
		adapter = new ShowIndexAdapter(context);
		adapter.setClickListener(this::onMoreClick);
		adapter.setHeader(headerView);

		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
		// Header rows and rows of view types 1 to 4 span both columns; every other row takes one
		// of the two columns.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// 这些类型的条目占满整行
				if (adapter.getItemViewType(position) == RcvBaseAdapter.getHeaderType()
						|| adapter.getItemViewType(position) == 1
						|| adapter.getItemViewType(position) == 2
						|| adapter.getItemViewType(position) == 4
						|| adapter.getItemViewType(position) == 3
				) {
					return layoutManager.getSpanCount();
				}
				return 1;
			}

			@Override
			public boolean isSpanIndexCacheEnabled() {
				return true;
			}
		});
		recyclerView.setLayoutManager(layoutManager);

		RecyclerView.RecycledViewPool recycledViewPool = recyclerView.getRecycledViewPool();
		// These set per-view-type limits on the pool, and the same pool is handed to the adapter
		// below so nested lists can reuse those views.
		recycledViewPool.setMaxRecycledViews(2, 10);
		recycledViewPool.setMaxRecycledViews(15, 20);

		adapter.setRecycledViewPool(recycledViewPool);
		int innerItemMargin = DensityUtil.dip2px(getContext(), 14);
		recyclerView.addItemDecoration(new GridItemDecoration(innerItemMargin).drawLastRowAfter(true)
				.drawFirstColBefore(true).drawLastColAfter(true));
		recyclerView.setAdapter(adapter);
	}

	private void onMoreClick(String type) {
		openMoreWorks();
	}

	private void loadData(boolean fetchNetData) {
		if (!fetchNetData) {
			final String showIndexResponse = SettingUtil.getShowIndexResponse(context);
			// An empty cached string means there is no earlier reply, so nothing is posted;
			// otherwise message 3 parses it without stopping the refresh animation or writing the
			// cache again.
			if (!"".equals(showIndexResponse))
				Message.obtain(handler, 3, showIndexResponse).sendToTarget();
			return;
		}

		try {
			ApiParams params = new ApiParams();
			params.addParam("currentTime", GlobalUtil.getCurrentTime());
			String token = SettingUtil.getUserInfo(context).getUserToken();
			if (!TextUtils.isEmpty(token)) params.addParam("token", token);
			params.addParam("version", "2");
			params.addParam("channelNo", ChannelNo.getAndroid());
			HttpUtil.sendPostEncode(params.buildParams(),
					"https://api.service.example/api/app/v1/vshow/index", handler, 1, getCurrTag());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The liked-works list is only fetched while tab 0 is shown; tab 1 takes its data from
		// loadHotDubList instead.
		if (tabType == 0) {
			if (firstLoad) {
				firstLoad = false;
				handler.postDelayed(() -> {
					loadLikeDubList();
				}, 500);
			} else {
				loadLikeDubList();
			}
		}

		// The master list fragment decides for itself whether to reload; it is only asked to once
		// it exists.
		if (masterListFragment != null) {
			masterListFragment.reloadIfNotFirst();
		}
	}

	private void openMoreWorks() {
		if (getContext() == null) return;
		// The tab selected at the time of the click decides the target: liked works open the user
		// dub list, master works open the master show time screen.
		if (tabLayout.getSelectedTabPosition() == 0)
			getContext().startActivity(UserDubListActivity.newIntent(getContext(), 0));
		else
			MasterShowTimeActivity.start(getContext(), 0);
	}

	private void loadLikeDubList() {
		try {
			ApiParams apiParams = new ApiParams();
			String token = SettingUtil.getUserToken();
			if (!TextUtils.isEmpty(token)) apiParams.addParam("token", token);
			apiParams.addParam("currentTime", GlobalUtil.getCurrentTime());
			apiParams.addParam("version", "1");
			// The reply comes back as message 11 and is stored by handleLikeDubResponse.
			HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.service.example/api/app/v1/vshow/indexLikeDub", handler, 11, getCurrTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadHotDubList() {
		try {
			ApiParams apiParams = new ApiParams();
			// Fetches only the first page of four entries, which are enough to fill the works card
			// on the master tab.
			apiParams.putPageParam("pageno", 1);
			apiParams.putPageParam("pagerows", 4);
			String token = SettingUtil.getUserToken();
			if (!TextUtils.isEmpty(token)) apiParams.addParam("token", token);
			apiParams.addParam("currentTime", GlobalUtil.getCurrentTime());
			HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(),
					"https://api.service.example/api/app/v1/vshow/selectHotDubList", handler, 12, true, getCurrTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadPastHotDubList() {
		try {
			ApiParams params = new ApiParams();
			final String token = SettingUtil.getUserInfo(context).getUserToken();
			if (!TextUtils.isEmpty(token)) params.addParam("token", token);
			params.addParam("currentTime", GlobalUtil.getCurrentTime());
			params.addParam("dateIden", "fortnight");// 返回近半月的热门作品
			params.putPageParam("pageno", pageNo);
			// The page size of 24 is the same threshold handlePastHotDubResponse uses to tell a
			// full page from the last one.
			params.putPageParam("pagerows", 24);
			HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
					"https://api.service.example/api/app/v1/vshow/pastHotDubList", handler, 6, getCurrTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载用户特权，未登录时清除特权标记
	 */
	private void loadUserLevel() {
		String token = SettingUtil.getUserToken();
		if (TextUtils.isEmpty(token)) {
			// Without a token both flags are cleared locally instead of sending a request.
			SPUtils.setParam(context, "canDubRecommend", false);
			SPUtils.setParam(context, "canSuperiorRecommend", false);
		} else {
			try {
				ApiParams params = new ApiParams();
				params.addParam("token", token);
				params.addParam("currentTime", GlobalUtil.getCurrentTime());
				HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
						"https://api.service.example/api/app/v1/user/selectUserLevel", handler, 10, true, getCurrTag());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every request in this class reports to this handler, and its message code picks the branch;
	 * onDestroy removes pending messages and posted tasks from it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (msg.obj != null)
						LogUtil.e(msg.obj.toString());
					// Both the refresh and the load-more indicators are stopped, because the
					// failed request could have been either one.
					if (refreshLayout != null) {
						refreshLayout.finishRefreshing();
						refreshLayout.finishLoadmore();
					}
					//添加以下代码避免因网络错误造成下次无法加载更多的问题
					if (loadingMore) {
						pageNo--; //下次加载时重新获取该页数据。
						loadingMore = false;
					}
					ToastUtil.show(context, R.string.network_error);
					break;
				case 1:
					if (refreshLayout != null) {
						refreshLayout.finishRefreshing();
						refreshLayout.finishLoadmore();
					}
					if (msg.obj != null) {
						handleIndexResponse(msg.obj.toString());
						// The raw reply is cached only after it has been parsed, and it is
						// replayed as message 3 the next time the view is created.
						if (context != null)
							SettingUtil.setShowIndexResponse(context, msg.obj.toString());
					} else
						ToastUtil.show(context, R.string.data_load_error);
					break;
				case 2:
					if (msg.obj != null) {
						handleFocusResponse(msg.obj.toString());
					} else {
						ToastUtil.show(context, R.string.data_load_error);
					}

					break;
				// Cached replay path: it only parses, and leaves the refresh layout and the cache
				// untouched.
				case 3:
					if (msg.obj != null)
						handleIndexResponse(msg.obj.toString());
					break;
				case 6:
					if (refreshLayout != null) {
						refreshLayout.finishRefreshing();
						refreshLayout.finishLoadmore();
					}
					// Cleared before parsing, so that a successful page is not stepped back by a
					// later error.
					loadingMore = false;
					handlePastHotDubResponse(msg.obj.toString());
					break;
				case 8:
					// After a login change the whole screen reloads from the network, and the
					// privilege flags are fetched again.
					loadData(true);
					loadUserLevel();
					if (getParentFragment() instanceof ShowFragment)
						((ShowFragment) getParentFragment()).hideBadgeIfLoggedOut();
					break;
				case 10:
					handleUserLevelResponse(msg.obj.toString());
					break;
				case 11:
					handleLikeDubResponse(msg.obj.toString());
					break;
				case 12:
					handleMasterWorksResponse(msg.obj.toString());
					break;
			}
		}
	};

	private void handleUserLevelResponse(String response) {
		ApiParams params = new ApiParams(response);
		if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
			List result = params.getList();
			// Both flags start as false on every successful reply, so privileges missing from the
			// new list are revoked.
			SPUtils.setParam(context, "canDubRecommend", false);
			SPUtils.setParam(context, "canSuperiorRecommend", false);
			if (result == null) return;
			try {
				for (Object obj : result) {
					Map map = (Map) obj;
					// A missing isQualified counts as "1", so only entries that explicitly carry
					// "0" grant a privilege.
					String isQualified = map.get("isQualified") == null ?
							"1" : map.get("isQualified").toString();
					String targetAction = map.get("targetAction") == null ?
							"" : map.get("targetAction").toString();
					if ("0".equals(isQualified)) {
						if (targetAction.equals("dub_recommend_list")) {
							SPUtils.setParam(context, "canDubRecommend", true);
						} else if (targetAction.equals("superior_recommend_list")) {
							SPUtils.setParam(context, "canSuperiorRecommend", true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e("特权信息处理出错");
				SPUtils.setParam(context, "canDubRecommend", false);
				SPUtils.setParam(context, "canSuperiorRecommend", false);
			}
		} else {
			SPUtils.setParam(context, "canDubRecommend", false);
			SPUtils.setParam(context, "canSuperiorRecommend", false);
		}
	}

	private void handleLikeDubResponse(String response) {
		if (getContext() == null || !isAdded()) return;
		ApiParams params = new ApiParams(response);
		if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
			List list = params.getList();
			if (list == null || list.isEmpty()) {
				ToastUtil.showToast("没有更多猜你喜欢作品了!");
				return;
			}
			// An empty or null reply keeps the earlier list; only a non-empty list replaces it.
			likeDubWorks = (ArrayList) list;
			// The list is stored even when it is not shown, so a later switch to tab 0 or an index
			// rebuild can use it.
			if (tabType == 1 || adapter == null || homeItems == null || homeItems.isEmpty())
				return;
			Map<String, Object> item = homeItems.get(0);
			item.put("value", likeDubWorks);
			// Adapter position 1 is the row after the header, which shows homeItems[0].
			adapter.notifyItemChanged(1);
		} else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {//权限错误
			new LoginPopupWindow(getContext()).show(recyclerView);
		} else {
			ToastUtil.showLongToast(params.getMessage());
		}
	}

	private void handleMasterWorksResponse(String response) {
		ApiParams params = new ApiParams(response);
		if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
			masterWorkList = params.getList();
			if (tabType != 1 || adapter == null || homeItems == null || homeItems.isEmpty())
				return;
			homeItems.get(0).put("value", masterWorkList);
			// If the card is not bound on screen, only the backing item is updated here; it is
			// used the next time the card is bound.
			RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(1);
			// The master works are only pushed straight into the bound card's inner adapter when
			// that card is on screen.
			if (!(viewHolder instanceof ShowIndexAdapter.NormalItemHolder)) return;
			ShowIndexAdapter.NormalItemHolder target = (ShowIndexAdapter.NormalItemHolder) viewHolder;
			RecyclerView.Adapter contentAdapter = target.contentRecycler.getAdapter();
			if (contentAdapter == null || !(contentAdapter instanceof DubIndexItemRcvAdapter)) return;
			DubIndexItemRcvAdapter itemRcvAdapter = (DubIndexItemRcvAdapter) contentAdapter;
			itemRcvAdapter.replaceAll(masterWorkList);
		} else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {//权限错误
			new LoginPopupWindow(getContext()).show(recyclerView);
		} else {
			ToastUtil.showLongToast(params.getMessage());
		}
	}

	private void switchTab(int tabPosition) {
		// tabType is updated even when nothing is loaded yet, so the next handleIndexResponse
		// builds the card for the chosen tab.
		tabType = tabPosition;
		if (adapter == null || homeItems == null || homeItems.isEmpty())
			return;
		RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(1);
		if (!(viewHolder instanceof ShowIndexAdapter.NormalItemHolder)) return;
		ShowIndexAdapter.NormalItemHolder target = (ShowIndexAdapter.NormalItemHolder) viewHolder;
		target.moreContentText.setText(tabPosition == 0 ? "更多作品" : "更多高手作品");
		target.moreContentText.setSelected(tabPosition == 1);
		RecyclerView.Adapter contentAdapter = target.contentRecycler.getAdapter();
		if (contentAdapter != null && contentAdapter instanceof DubIndexItemRcvAdapter) {
			DubIndexItemRcvAdapter itemRcvAdapter = (DubIndexItemRcvAdapter) contentAdapter;
			itemRcvAdapter.setmData(tabPosition == 0 ? likeDubWorks : masterWorkList);
		}
		// The backing map is updated as well as the bound views, so that rebinding the card shows
		// the same tab.
		Map<String, Object> item = this.adapter.getData().get(0);
		item.put("isDubLike", tabPosition == 0);
		item.put("value", tabPosition == 0 ? likeDubWorks : masterWorkList);
		item.put("name", tabPosition == 0 ? "更多作品" : "更多高手作品");
	}

	private void setListeners() {
		moreMasterView.setOnClickListener(this);
		tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(XTabLayout.Tab tab) {
				switchTab(tab.getPosition());
			}

			@Override
			public void onTabUnselected(XTabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(XTabLayout.Tab tab) {

			}
		});
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshView) {
				super.onRefresh(refreshView);
				// A refresh starts paging again from zero and turns load-more back on, since the
				// previous last page may no longer be the last.
				loadingMore = false;
				pageNo = 0;
				refreshView.setEnableLoadmore(true);
				loadData(true);
				if (tabLayout.getSelectedTabPosition() == 1)
					loadHotDubList();
				// onResume compares the current time against this value to decide when to start
				// another refresh.
				lastRefreshTime = GlobalUtil.getCurrentTime();
			}

			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshView) {
				super.onLoadMore(refreshView);
				loadingMore = true;
				// The page number goes up before the request; the error branch of the handler
				// steps it back so the same page is asked for again.
				pageNo++;
				loadPastHotDubList();
			}
		});
	}

	private void handlePastHotDubResponse(String response) {
		ApiParams params = new ApiParams(response);
		if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
			List list = params.getList();
			if (list == null) return;
			// Since onLoadMore increments from 0 first, pageNo 1 is the first page, and only that
			// page adds the title row before the works.
			if (pageNo == 1 && adapter != null) {
				loadingMore = list.size() < 24;
				Map<String, Object> recommendTitle = new HashMap<>();
				recommendTitle.put("id", "-4");
				recommendTitle.put("name", "优秀作品");
				recommendTitle.put("search", "更多");
				recommendTitle.put("itemType", "title");

				adapter.add(recommendTitle);
				adapter.addAll(list);
			} else if (adapter != null) {
				adapter.addAll(list);
			}
			if (refreshLayout != null) {
				// A full page of 24 keeps load-more on; a short page, for example 17 items, marks
				// the end and turns it off.
				refreshLayout.setEnableLoadmore(list.size() >= 24);
				refreshLayout.setAutoLoadMore(list.size() >= 24);
			}
		} else {
			ToastUtil.show(context, params.getMessage());
		}
	}

	/**
	 * Runs on the main thread for both the cached replay (message 3) and the network reply
	 * (message 1).
	 */
	private synchronized void handleIndexResponse(String response) {
		if (getContext() == null || !isAdded()) return;
		ApiParams params = new ApiParams(response);
		if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
			List typeItemList = (List) params.getValue("typeItemList");
			List focusList = (List) params.getValue("focusList");
			if (homeItems == null) {
				homeItems = new ArrayList<>();
				// The master header view is given to the adapter only once, when the list is first
				// created.
				adapter.setMasterView(masterHeaderView);
			} else {
				homeItems.clear();
			}
			if (advView != null && (focusList != null && focusList.size() != 0))
				advView.setFocusList(focusList);
			// This card is always homeItems[0]; its label, flag and data follow the current
			// tabType.
			Map<String, Object> para = new HashMap<>();
			para.put("id", "-1");
			para.put("name", tabType == 0 ? "更多作品" : "更多高手作品");
			para.put("isDubLike", tabType == 0);
			para.put("search", "works");
			para.put("itemType", "content");
			para.put("value", tabType == 0 ? likeDubWorks : masterWorkList);
			homeItems.add(para);
			// If typeItemList has three maps, homeItems ends up with five entries: the works card,
			// a master marker, then the three sections. Null entries are skipped, and the marker
			// is added only when the list is not empty.
			for (int i = 0; i < typeItemList.size(); i++) {
				if (i == 0) {
					Map<String, Object> masterPara = new HashMap<>();
					masterPara.put("itemType", "master");
					homeItems.add(masterPara);
				}
				Map dataItem = null;
				readItem:
				{
					if (typeItemList.get(i) == null) {
						dataItem = null;
						break readItem;
					}
					dataItem = (Map) typeItemList.get(i);
				}

				if (dataItem != null) {
					Map<String, Object> dataPara = dataItem;
					// The map from the reply is tagged in place rather than copied.
					dataPara.put("itemType", "content");
					homeItems.add(dataPara);
				}
			}
			if (adapter != null)
				adapter.setmData(homeItems);
		} else {
			ToastUtil.show(context, params.getMessage());
		}
	}

	private void handleFocusResponse(String response) {
		ApiParams params = new ApiParams(response);
		List focusList = params.getList();
		if (focusList != null && focusList.size() != 0) {
			if (advView != null)
				advView.setFocusList(focusList);
		}
	}

	private void startAutoRefresh() {
		handler.post(this::doAutoRefresh);
	}

	private void doAutoRefresh() {
		if (refreshLayout != null)
			refreshLayout.startRefresh();
	}

	/**
	 * 列表滚动回顶部
	 */
	public void scrollToTop() {
		if (recyclerView != null) {
			RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
			if (manager instanceof GridLayoutManager) {
				int lastVisibleItem = ((GridLayoutManager) manager).findLastCompletelyVisibleItemPosition();
				if (lastVisibleItem > 7) {//只有非顶部时才向上滚动
					// Jumping to position 4 first keeps the smooth scroll short when the list is
					// far down.
					recyclerView.scrollToPosition(4);//预快速滚动到顶部
					recyclerView.smoothScrollToPosition(0);
				} else {
					recyclerView.smoothScrollToPosition(0);
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (advView != null)
			advView.onResume();
		// Uses the same clock as lastRefreshTime, so a resume after more than 1000 × 60 × 6 of its
		// units starts a new refresh.
		if ((GlobalUtil.getCurrentTime() - lastRefreshTime) > 1000 * 60 * 6) {
			refreshLayout.startRefresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (advView != null)
			advView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		if (advView != null)
			advView.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (getContext() == null) return;
		switch (v.getId()) {
			case R.id.ll_dub_rank:
				DubRankActivity.open(getContext());
				break;
			case R.id.ll_dub_master:
				DubRankActivity.openWithType(getContext(), 2);
				break;
			case R.id.ll_dub_square:
				getContext().startActivity(UserDubListActivity.newIntent(getContext(), 2));
				break;
			case R.id.ll_material_center:
				BaseVideoSearchActivity.start(context, "set", "1", null);//配音素材模式
				break;
			case R.id.ll_master_work:
				MasterShowTimeActivity.start(getContext(), 0);
				break;
			case R.id.tv_more_master:
				// The link acts only while the first master tab is current; for any other tab the
				// click does nothing.
				if (masterTabLayout.getCurrentTab() == 0)
					DubRankActivity.openWithType(getContext(), 2);
				break;
		}
	}

	public void notifyAdapterChanged() {
		// Rebinds every row, including the works card, from the adapter's current data.
		if (recyclerView != null && adapter != null)
			adapter.notifyDataSetChanged();
	}
}
