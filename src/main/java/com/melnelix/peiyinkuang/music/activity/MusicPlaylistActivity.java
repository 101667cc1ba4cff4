/*
 * Shows a paged list of music for one of two list kinds, chosen by the launching intent's "type"
 * extra, and fetches 15 rows per page from a separate endpoint for each kind. onCreate reads the
 * type, builds the views and listeners, then requests page 1. Pull-to-refresh resets the shared
 * page counter to 1, and load-more advances it before sending. Replies reach the Handler, which
 * passes bodies to showResponse to fill or extend the adapter, and failures step the counter back.
 * The loading flag is set before each send and cleared by the reply, so refresh and load-more do
 * nothing while a request is out.
 */
package com.melnelix.peiyinkuang.music.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseBlackStatusActivity;
import com.melnelix.peiyinkuang.base.event.MusicEvent;
import com.melnelix.peiyinkuang.music.adapter.MusicPlayListRcvAdapter;
import com.melnelix.peiyinkuang.music.service.MusicPlayService;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.MRefreshView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * @Description 音乐列表查询页面
 */

public class MusicPlaylistActivity extends BaseBlackStatusActivity implements View.OnClickListener{

    //返回
    private ImageView backButton;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private MusicPlayListRcvAdapter adapter;
    /**
     * Set from the intent in readType. Only "OldSongList" and "recommend" send a request, and
     * "OldSongList" also turns on the adapter's date display.
     */
    private String type;
    /**
     * Holds the latest non-empty page-1 list. Later pages are appended to the adapter only, not to
     * this list.
     */
    private List<Map<String, Object>> playlist;
    /**
     * True from just before a request is sent until its reply or failure reaches the handler.
     * onRefresh and onLoadMore skip their work while it is set.
     */
    private boolean loading;
    /**
     * Overlay added over fl_parent in initViews. It spins until a page 1 with rows arrives, or
     * switches to the no-content or error view.
     */
    private PageLoadingView loadingView;
    /**
     * Message codes: -1 means the old-song request failed (arg1 goes to NetRequestFailManager). 1 is
     * the old-song response and 2 is the recommend response; both are parsed the same way. -1 and 0
     * clear the loading flag, step a load-more page back and make the same two refreshLayout calls
     * that showResponse makes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    // falls through: the failed request then ends as a network error does
                case 0:
                    loading = false;
                    if (page > 1) {
                        page--;
                    }
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    break;

                case 1:
                    showResponse(msg.obj.toString());
                    break;

                case 2:
                    showResponse(msg.obj.toString());
                    break;
            }
        }
    };
    /**
     * Page being shown or fetched, starting at 1. showResponse reads this field, not the argument
     * given to loadPage, to choose between replacing and appending, so the field must be set
     * before the request goes out.
     */
    private int page = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_playlist);
        // Unregistered in onDestroy, so onMusicPlayEvent is delivered only while the activity is
        // alive.
        EventBus.getDefault().register(this);
        // Must run before initViews, which picks the title and date display from the type.
        readType();
        initViews();
        initListeners();
        loadPage(page);
    }

    private void initViews() {
        loadingView = new PageLoadingView(this);
        loadingView.setContentBackground(getResources().getColor(R.color.black));
        loadingView.startLoading();
        FrameLayout parentLayout = (FrameLayout) findViewById(R.id.fl_parent);
        parentLayout.addView(loadingView);

        backButton = (ImageView) findViewById(R.id.iv_return);
        TextView titleText = (TextView) findViewById(R.id.tv_title);
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);

        MRefreshView refreshView = new MRefreshView(this);
        refreshView.setTextColor(getResources().getColor(R.color.white));
        refreshLayout.setHeaderView(refreshView);

        if("OldSongList".equals(type)){
            titleText.setText("往日精选");
        }else if ("recommend".equals(type)) {
            titleText.setText("网友上传");
        }else{
            titleText.setText("音乐");
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new MusicPlayListRcvAdapter(this);
        if ("OldSongList".equals(type)) {
            adapter.setShowDate(true);
        }
        // After the adapter is set, change animations are turned off, so rows redrawn through
        // notifyItemChanged for play-state updates skip the default cross-fade.
        recyclerView.setAdapter(adapter);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A refresh during a request is dropped, and the spinner still closes when that
                // request's reply calls finishRefreshing. Otherwise the counter goes back to 1 and
                // the service's current position is cleared to -1 before reloading.
                if (!loading) {
                    page = 1;
                    MusicPlayService.setCurrentPosition(-1);
                    loadPage(page);
                }
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                if (!loading) {
                    // The counter moves first so that showResponse appends. A failed request moves
                    // it back: for example, if page 3 fails, page is 2 again and the next
                    // load-more retries page 3.
                    page++;
                    loadPage(page);
                }
            }
        });
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // Retries the first page from the error view without changing the page counter.
                loadPage(1);
            }
        });
    }

    /**
     * Any other type sends no request, so the loading overlay stays up.
     */
    private void loadPage(int page) {
        if ("OldSongList".equals(type)) {
            loadOldSongs(page);
        } else if("recommend".equals(type)){
            loadRecommend(page);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicPlayEvent(MusicEvent musicEvent) {
        // Only this action is handled, and any other MusicEvent is ignored.
        if ("FMOnLineActivity.UPDATE_ONLINE_STATE".equals(musicEvent.getAction())) {
            String state = musicEvent.getState();
            String musicId = musicEvent.getMusicId();
            int playPosition = musicEvent.getPlayPosition();
            // -1 means no row to mark, so the adapter is not touched.
            if (playPosition == -1) {
                return;
            }
            // Any state other than "states_play" marks the row as not playing.
            if ("states_play".equals(state)) {
                if (adapter != null) {
                    adapter.updatePlayState(playPosition, musicId, true);
                }
            } else {
                if (adapter != null) {
                    adapter.updatePlayState(playPosition, musicId, false);
                }
            }
        }
    }

    private void loadOldSongs(int page) {
        try {
            ApiParams params = new ApiParams();
            params.putParam("pageno", page);
            // 15 rows per page. showResponse uses the same number to decide whether more pages
            // exist.
            params.putParam("pagerows", 15);
            params.addParam("auditStatus",0);
            String token = SettingUtil.getUserInfo(this).getUserToken();
            // The token is added only when it is non-empty; otherwise the request goes without it.
            if (!TextUtils.isEmpty(token)) {
                params.addParam("token", token);
            }
            params.addParam("currentTime", GlobalUtil.getCurrentTime());
            // Set before sending so that refresh and load-more wait. showResponse (what 1) or
            // handler case 0 or -1 clears it.
            loading = true;
            String url = "https://api.service.example/api/app/music/selectpageRecommendList";
            // The reply comes back as what 1 on the handler. Unlike loadRecommend, this call
            // passes an extra true flag to HttpUtil.
            HttpUtil.sendPostEncode(params.encode(),url,handler,1,true,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Same parameters as loadOldSongs, sent to the other endpoint. Its reply arrives as what 2.
     */
    private void loadRecommend(int page) {
        try {
            ApiParams params = new ApiParams();
            params.putParam("pageno", page);
            params.putParam("pagerows", 15);
            params.addParam("auditStatus",0);
            String token = SettingUtil.getUserInfo(this).getUserToken();
            if (!TextUtils.isEmpty(token)) {
                params.addParam("token", token);
            }
            params.addParam("currentTime", GlobalUtil.getCurrentTime());
            loading = true;
            String url = "https://api.service.example/api/app/music/selectpageMusicList";
            HttpUtil.sendPostEncode(params.encode(),url,handler,2,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Serves both list kinds. The refresh and load-more indicators are closed first, whatever the
     * outcome.
     */
    private void showResponse(String json) {
        LogUtil.e("音乐列表:" + json);
        if (refreshLayout != null) {
            refreshLayout.finishRefreshing();
            refreshLayout.finishLoadmore();
        }
        ApiParams params = new ApiParams(json);
        loading = false;
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // A missing list counts as empty. On page 1 it shows the no-content view, and on a
            // later page it appends nothing.
            List<Map<String, Object>> data = params.getList() == null ? new ArrayList<>() : params.getList();
            int size = data.size();
            // The page field already holds the requested page: 1 replaces the adapter's items, and
            // higher pages append.
            if (page == 1) {
                if (size == 0) {
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, R.mipmap.icon_no_data_black, "暂无内容");
                        loadingView.setContentTextColor(getResources().getColor(R.color.gray_686868));
                        loadingView.setNoContentViewBackground(getResources().getColor(R.color.black));
                    }
                } else {
                    // The overlay is removed only once page 1 arrives with rows. An empty page 1
                    // keeps it as the no-content view.
                    hideLoading();
                    playlist = data;
                    adapter.setItems(data);
                }
            } else {
                if (size > 0) {
                    adapter.appendItems(data);
                }
            }

            if (refreshLayout != null) {
                // A full page means more may follow. 15 rows keep load-more and auto load-more on,
                // while 9 rows turn both off, so the list ends there.
                refreshLayout.setEnableLoadmore(size >= 15);
                refreshLayout.setAutoLoadMore(size >= 15);
            }

        } else {
            // A failed status undoes the load-more step. For example, page 4 goes back to 3, so
            // the next load-more asks for 4 again.
            if (page > 1) {
                page--;
            }
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * Stops the spinner, hides the overlay and detaches it from fl_parent. The field keeps its
     * reference, so later null checks still pass.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parentLayout = (FrameLayout) findViewById(R.id.fl_parent);
            parentLayout.removeView(loadingView);
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.iv_return) {
            finish();
        }
    }

    private void readType(){
        this.type = getIntent().getStringExtra("type");
    }

    /**
     * Builds the launch intent. type should be "OldSongList" or "recommend" for a list to load.
     */
    public static Intent newIntent(Activity activity,String type){
        Intent intent = new Intent(activity,MusicPlaylistActivity.class);
        intent.putExtra("type",type);
        return intent;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Read before the position is reset to -1 below. If a row is still marked, the adapter is
        // set to auto-play and that row is redrawn.
        int currPosition = MusicPlayService.getCurrentPosition();
        if (adapter != null && currPosition != -1) {
            adapter.setAutoPlay(true);
            // Any exception from the redraw is only logged, so the position reset and
            // super.onDestroy still run.
            try {
                adapter.notifyItemChanged(currPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MusicPlayService.setCurrentPosition(-1);
        super.onDestroy();
    }
}
