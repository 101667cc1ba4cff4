/*
 * Loads a list of listening items from a server in pages of 14 rows into a pull-to-refresh
 * ListView and marks the item that playback currently refers to. When a row's download button is
 * tapped, it fetches that item's detail and passes it to FMDownloadService. Each request goes
 * through HttpUtil with the fragment's handler, and the reply's message code decides whether to
 * replace the list, append a page or start a download. pageNo counts the pages already shown,
 * while playingId and playState are shared by the outside setters and updatePlayState.
 */
package com.melnelix.peiyinkuang.FM.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.FM.download.DownloadDao;
import com.melnelix.peiyinkuang.FM.adapter.FMOnlineAdapter;
import com.melnelix.peiyinkuang.FM.modle.FMEntity;
import com.melnelix.peiyinkuang.FM.modle.OnLineEntity;
import com.melnelix.peiyinkuang.FM.service.FMDownloadService;
import com.melnelix.peiyinkuang.FM.service.FMPlayService;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

public class OnLineFragment extends BaseFragment
{
	View rootView;
	private ListView listView;
	private TwinklingRefreshLayout refreshLayout;
	private List<OnLineEntity> entities;
	private FMOnlineAdapter adapter;
	private PageLoadingView loadingView;
	/**
	 * Receives the HttpUtil replies. Each case ends the refresh or load-more spinner before
	 * parsing, so the spinner stops even when parsing fails.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				// Code 2 answers a later page, 1 answers page 1, 3 answers a detail request for a
				// download, 0 is a network error, and -1 (a failed page 1) also finishes the refresh
				// layout and passes arg1 to NetRequestFailManager.
				case 2:// 加载更多
					refreshLayout.finishLoadmore();
					if (msg.obj != null)
					{
						handleMoreResponse(msg.obj.toString());
					}
					else
					{
						ToastUtil.show(getActivity(), R.string.data_load_error);
					}
					break;
				case 1:// 加载数据
					refreshLayout.finishRefreshing();
					if (msg.obj != null)
					{
						handleListResponse(msg.obj.toString());
					}
					else
					{
						ToastUtil.show(getActivity(), R.string.data_load_error);
					}
					break;
				case 0:
					if (refreshLayout != null)
					{
						refreshLayout.finishRefreshing();
						refreshLayout.finishLoadmore();
					}
					ToastUtil.show(getActivity(), R.string.network_error);
					break;
				case -1:
					if (refreshLayout != null)
					{
						refreshLayout.finishRefreshing();
						refreshLayout.finishLoadmore();
					}
					new NetRequestFailManager(loadingView, msg.arg1);
					break;
				
				case 3:
					if (msg.obj != null)
					{
						handleDetailResponse(msg.obj.toString());
					}
					else
					{
						ToastUtil.show(getActivity(), R.string.data_load_error);
					}
					break;
				
				default:
					break;
			}
		}
	};
	/**
	 * Starts at -1 and is replaced from FMPlayService each time the view is created.
	 */
	private int playingId = -1;
	private int pageNo = 1;
	
	public OnLineFragment()
	{}
	
	private int listType;
	/**
	 * Any value other than "states_play" or "states_pause" is treated as "states_init" when the
	 * list is marked.
	 */
	private String playState = "states_init";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		rootView = View.inflate(getActivity(), R.layout.fragment_on_line_layout, null);
		initViews();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Read again on every view creation, so a re-created list shows the current playback
		// state.
		playState = FMPlayService.getPlayState();
		playingId = FMPlayService.getListenId();
		// Each view creation resets to page 1 and reloads it, replacing any list loaded before.
		pageNo = 1;
		requestList(1);
		return rootView;
	}
	
	private void initViews()
	{
		// The loading view sits over the list inside fl_parent until the first non-empty page
		// arrives. Its reload button requests page 1 again.
		loadingView = new PageLoadingView(getActivity());
		loadingView.startLoading();
		((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
		listView = (ListView) rootView.findViewById(R.id.lsv);
		refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
		refreshLayout.setFloatRefresh(true);
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter()
		{
			@Override
			public void onRefresh(TwinklingRefreshLayout refreshLayout)
			{
				super.onRefresh(refreshLayout);
				pageNo = 1;
				requestList(pageNo);
			}
			
			@Override
			public void onLoadMore(TwinklingRefreshLayout refreshLayout)
			{
				super.onLoadMore(refreshLayout);
				// Load-more asks for pageNo + 1 without changing pageNo. handleMoreResponse raises
				// pageNo only when items arrive, so an empty or failed page is asked for again
				// next time. For example, after pages 1 and 2, pageNo is 2 and the next load-more
				// requests page 3.
				requestList(pageNo + 1);
			}
		});
		
		loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener()
		{
			@Override
			public void click()
			{
				pageNo = 1;
				requestList(pageNo);
			}
		});
	}
	
	/**
	 * Requests a page of the list; page 1 replaces the list, later pages append to it.
	 */
	private void requestList(int page)
	{
		try
		{
			ApiParams apiParams = new ApiParams();
			apiParams.putParam("currentTime", GlobalUtil.getCurrentTime());
			// The page argument is sent, and it also chooses message code 1 or 2 for the reply.
			apiParams.putPageParam("pageno", page);
			apiParams.putPageParam("pagerows", 14);
			// Page 1 passes an extra true argument to HttpUtil that later pages do not, and a page
			// below 1 sends no request.
			if (page == 1)
			{
				HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.learnfm.example/api/app/v1/fm/selectListens", handler, 1,
						true, getCurrTag());
			}
			else if (page >= 2)
			{
				HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.learnfm.example/api/app/v1/fm/selectListens", handler, 2,
						getCurrTag());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void handleListResponse(String respone)
	{
		ApiParams apiParams = new ApiParams(respone);
		List<?> list = apiParams.getDataList();
		if (refreshLayout != null)
		{
			// Loading more stays on only when a full page came back: 14 items keep it on, while 9
			// items mean the last page and turn it off.
			refreshLayout.setEnableLoadmore(list != null && list.size() >= 14);
			refreshLayout.setAutoLoadMore(list != null && list.size() >= 14);
		}
		if (list == null || list.size() == 0)
		{
			if (loadingView != null)
			{ // 设置暂无内容
				// An empty first page leaves the loading view in place, now showing the no-content
				// state.
				loadingView.showNoContentView(true, -1, "");
			}
		}
		
		else
		{
			hideLoading();
			Gson gson = new Gson();
			// The decoded list holds generic values, so it is written back to JSON and read again
			// as OnLineEntity objects.
			String json = gson.toJson(list);
			try
			{
				entities = gson.fromJson(json, new TypeToken<List<OnLineEntity>>()
				{}.getType());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				ToastUtil.show(getActivity(), R.string.data_load_error);
				return;
			}
			updatePlayState();
			
			// Each page-1 reply builds a new adapter, so a refresh replaces the whole list and its
			// scroll position.
			adapter = new FMOnlineAdapter(getActivity(), entities, listType);
			listView.setAdapter(adapter);
			adapter.setListener(new FMOnlineAdapter.OnDownloadListener()
			{
				@Override
				public void onDownloadClick(int listenId)
				{
					// 进行下载
					requestDetail(listenId);
				}
			});
		}
	}
	
	private void hideLoading()
	{
		if (loadingView != null)
		{
			loadingView.stopLoading();
			// The view is removed and the field nulled, so later calls find null and do nothing.
			loadingView.setVisibility(View.GONE);
			((FrameLayout) rootView.findViewById(R.id.fl_parent)).removeView(loadingView);
			loadingView.stopLoading();
			loadingView = null;
		}
	}
	
	private void updatePlayState()
	{
		if (entities == null || entities.size() == 0)
		{
			ToastUtil.show(getActivity(), R.string.data_load_error);
			return;
		}
		// Only the first entity whose id equals playingId is marked, and the other entities keep
		// the state they already had.
		for (int i = 0, len = entities.size(); i < len; i++)
		{
			OnLineEntity entity = entities.get(i);
			int listenId = entity.getListenId();
			if (listenId != playingId)
			{
				continue;
			}
			
			if ("states_play".equals(playState))
			{
				entity.setPlayState("states_play");
			}
			else if ("states_pause".equals(playState))
			{
				entity.setPlayState("states_pause");
			}
			else
			{
				entity.setPlayState("states_init");
			}
			break;
		}
	}
	
	private void requestDetail(int listenId)
	{
		try
		{
			ApiParams apiParams = new ApiParams();
			apiParams.putParam("listenId", listenId);
			apiParams.putParam("currentTime", GlobalUtil.getCurrentTime());
			// Code 3 sends the reply to handleDetailResponse, which turns it into a download.
			HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.learnfm.example/api/app/v1/fm/listenDetail",
					handler, 3, getCurrTag());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void handleMoreResponse(String respone)
	{
		ApiParams apiParams = new ApiParams(respone);
		List<?> list = apiParams.getDataList();
		if (refreshLayout != null)
		{
			refreshLayout.setEnableLoadmore(list != null && list.size() >= 14);
			refreshLayout.setAutoLoadMore(list != null && list.size() >= 14);
		}
		if (list == null || list.size() == 0)
		{
			ToastUtil.show(getActivity(), R.string.data_load_error);
			return;
		}
		try
		{
			Gson gson = new Gson();
			String json = gson.toJson(list);
			List<OnLineEntity> pageEntities = gson.fromJson(json, new TypeToken<List<OnLineEntity>>()
			{}.getType());
			if (pageEntities == null || pageEntities.size() == 0)
			{ // 加载更多不再做没有数据的提示，只有下拉刷新的时候才做没有数据的提示
				return;
			}
			else
			{
				// The new page is appended to the list the adapter already holds, and pageNo moves
				// to the page just loaded.
				entities.addAll(pageEntities);
				pageNo++;
				updatePlayState();
				adapter.setEntities(entities);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ToastUtil.show(getActivity(), R.string.data_load_error);
		}
	}
	
	private void handleDetailResponse(String respone)
	{
		ApiParams apiParams = new ApiParams(respone);
		// Only the success status counts; any other status shows the load error toast.
		if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus()))
		{
			int listenId = -1;
			if (apiParams.getValue("listenId") != null)
			{
				listenId = (Integer) apiParams.getValue("listenId");
			}
			String title = "";
			String content = "";
			if (apiParams.getValue("listenContent") != null)
			{
				content = apiParams.getValue("listenContent").toString();
			}
			if (apiParams.getValue("listenTitle") != null)
			{
				title = apiParams.getValue("listenTitle").toString();
			}
			String cover = apiParams.getString("cover", "");
			String voice = apiParams.getString("voice", "");
			// The audio and the cover share one base name made from the title. They are saved as
			// name.mp3 under FM_DOWNLOAD_PATH and name.jpg under MY_PICTURE_PATH.
			String fileName = toFileName(title);
			// cover and voice are paths relative to the media host and are appended to it.
			FMEntity entity = new FMEntity(listenId, title, content, "https://media.learnmedia.example" + cover, "https://media.learnmedia.example" + voice, "0", "0", 0,
					GlobalUtil.FM_DOWNLOAD_PATH + fileName + ".mp3", GlobalUtil.MY_PICTURE_PATH + fileName + ".jpg");
			startDownload(entity);
		}
		else
		{
			ToastUtil.show(getActivity(), R.string.data_load_error);
		}
	}
	
	private static String toFileName(String name)
	{
		// Both slash kinds become underscores, so a title cannot add directory levels: "Part 1/2"
		// becomes "Part 1_2".
		return name.replace('/', '_').replace('\\', '_');
	}
	
	public void setPlayingId(int playingId)
	{
		this.playingId = playingId;
	}
	
	public void setListType(int listType)
	{
		this.listType = listType;
	}
	
	/**
	 * The values are stored even before a list exists, so the next load applies them. Unlike
	 * updatePlayState, this resets every other item to "states_init".
	 */
	public void setPlayingState(int playingId, String playState)
	{
		this.playState = playState;
		this.playingId = playingId;
		if (entities == null || entities.size() == 0 || adapter == null)
		{
			return;
		}
		for (int i = 0, len = entities.size(); i < len; i++)
		{
			if (entities.get(i).getListenId() == this.playingId)
			{
				entities.get(i).setPlayState(playState);
			}
			else
			{
				entities.get(i).setPlayState("states_init");
			}
		}
		adapter.setEntities(entities);
	}
	
	private void startDownload(FMEntity entity)
	{
		// A reply can arrive after the fragment has left its activity, and then nothing happens.
		if(getActivity() == null){
			return;
		}
		// An empty user id means nobody is logged in, so a login popup is anchored on the list and
		// nothing is downloaded.
		if (TextUtils.isEmpty(SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId()))
		{// 没登录
			if (getActivity() != null)
			{
				LoginPopupWindow loginPopupWindow = new LoginPopupWindow(getActivity());
				loginPopupWindow.show(listView);
			}
			return;
		}
		if (getActivity() == null)
		{
			return;
		}
		// 已经下载
		boolean isExist = DownloadDao.getInstance(getActivity().getApplicationContext()).existsByListenId(
				entity.getListenId());
		// Entries are matched by listenId, so tapping the same item twice only shows the "already
		// listed" toast.
		if (isExist)
		{
			ToastUtil.show(getActivity(), "此节目已在下载列表中");
		}
		else
		{
			if (entity != null)
			{
				// The INIT action carries the whole entity as an extra, and the service is started
				// through GeneralUtils.
				Intent intent = new Intent(getActivity(), FMDownloadService.class);
				intent.setAction(FMDownloadService.INIT);
				intent.putExtra(FMDownloadService.FM_ENTITY, entity);
				GeneralUtils.startService(getActivity(), intent);
				ToastUtil.show(getActivity(), "已添加到我的下载");
			}
			else
			{
				ToastUtil.show(getActivity(), R.string.data_load_error);
			}
		}
	}
}
