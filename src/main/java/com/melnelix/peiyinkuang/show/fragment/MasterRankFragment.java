/*
 * Shows one ranking list, chosen by the showType argument, as a two-column grid of users with a
 * follow button. The list is requested the first time the page becomes visible and again on
 * pull-to-refresh. requestList sends an encoded request whose reply reaches handler with code 1
 * and is shown by handleListResponse. Tapping follow stores the row position in clickedPosition
 * and sends a follow request answered with code 7, after which handler flips that row's isFollow
 * value and updates its visible button. Pending handler messages are dropped in onDestroy.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.show.adapter.MasterRankRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MasterRankFragment extends ViewPagerFragment {


    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MasterRankRcvAdapter adapter;
    private TextView noDataView;

    //0 小编推选  1大神推选  2月活跃高手
    private int showType = 0;
    /**
     * Starts at 1 and is reset to 1 on refresh. Each reply replaces the shown list rather than
     * adding to it.
     */
    private int pageNo = 1;


    /**
     * The type is passed through the arguments bundle so it survives the system recreating the
     * fragment; onCreate reads it back and defaults to 0.
     */
    public static MasterRankFragment newInstance(int type){
        Bundle args = new Bundle();
        args.putInt("showType",type);
        MasterRankFragment fragment = new MasterRankFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            showType = getArguments().getInt("showType",0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating once and keeping rootView lets the pager recreate this page's view without
        // rebuilding the list or losing its adapter.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_net_friend_rcd,container,false);
            bindViews(rootView);
            setupRefresh();
        }
        return rootView;
    }

    private void bindViews(View view){
        recyclerView = (RecyclerView) view.findViewById(R.id.rcv);
        noDataView = view.findViewById(R.id.tv_no_data);
        noDataView.setTextColor(GeneralUtils.getColors(R.color.white));

        refreshLayout = view.findViewById(R.id.refreshLayout);
        // The refresh layout is transparent, floats its refresh header, hides top over-scroll and
        // has load more turned off, which leaves pull-down refresh as the reload gesture.
        refreshLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
        refreshLayout.setEnableLoadmore(false);

    }

    private void setupRefresh(){
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A refresh always restarts at page one.
                pageNo = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                pageNo++;
                requestList();
            }
        });
    }

    private void requestList(){
        try{
            ApiParams params = new ApiParams();
            // The token is sent only when one is stored. Each request asks for 24 rows of this
            // page's type.
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)){
                params.put("token",token);
            }
            params.put("currentTime",GlobalUtil.getCurrentTime());
            params.put("type",showType);
            params.putPaging("pageno",pageNo);
            params.putPaging("pagerows",24);
            // Any exception while building or sending the request is only printed.
            HttpUtil.sendPostEncodeAndResultDecode(params.build(), "https://api.appserver.example/api/app/v1/vshow/superiorList",handler,1,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleListResponse(String data){
        // A reply that arrives after the fragment has lost its context is dropped, since the views
        // can no longer be used.
        if (getContext() == null){
            return;
        }
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())){
            List dataList;
            // A missing list is treated as empty so the empty-state check below still works.
            if (params.getList() == null){
                dataList = new ArrayList();
            }else {
                dataList = params.getList();
            }
            // The adapter, layout manager and item decoration are set up only on the first
            // successful reply. Later replies hand the new list to setmData, so the decoration is
            // never added twice.
            if (adapter == null){
                adapter = new MasterRankRcvAdapter(getContext(),dataList);
                adapter.setOnFollowClickListener(new OnStringIntClickListener() {
                    @Override
                    public void onClick(String userId, int position) {
                        // Without a token, the login popup is shown instead of following. A tap on
                        // the user's own row does nothing.
                        if (TextUtils.isEmpty(SettingUtil.getUserToken())){
                            new LoginPopupWindow(getContext()).show(recyclerView);
                        }else {
                            if (!userId.equals(SettingUtil.getUserId())){
                                // Only one follow reply is tracked at a time, so a second tap
                                // before the first reply arrives overwrites clickedPosition.
                                clickedPosition = position;
                                ApiRequests.followUserDefault(handler, userId, 7);
                            }

                        }
                    }
                });
                // Two columns, with a 19 dp gap converted to pixels and drawn between items and
                // along all four outer edges.
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
                layoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(getContext(),19)).drawFirstColBefore(true).drawLastColAfter(true).drawFirstRowBefore(true).drawLastRowAfter(true));
                recyclerView.setAdapter(adapter);

            }else{
                adapter.setmData(dataList);
            }
            // The empty state is decided on every successful reply.
            noDataView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
        }else {
            ToastUtil.showToast(R.string.data_load_error);
        }
    }

    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg){
            switch (msg.what){
                case 0:
                    // Both the refresh and the load-more indicators are stopped on failure and on
                    // success, whichever one started the request.
                    if (refreshLayout != null){
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    if (refreshLayout != null){
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    handleListResponse(msg.obj.toString());
                    break;
                case 7:
                    ApiParams followParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(followParams.getStatus())){
                        // The row map is changed in place, with "0" becoming "1" and "1" becoming
                        // "0". Any other value is left unchanged and no button update follows.
                        Map itemMap = (Map)adapter.getData().get(clickedPosition);
                        String isFollow = String.valueOf(itemMap.get("isFollow"));
                        if (("0").equals(isFollow)){
                            itemMap.put("isFollow","1");
                        }else if (("1").equals(isFollow)){
                            itemMap.put("isFollow","0");
                        }
                        // Only a row that is currently laid out has a view holder; otherwise only
                        // the map changes. The button text and background are chosen from isFollow
                        // as it was read before the toggle.
                        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(clickedPosition);
                        if (viewHolder instanceof MasterRankRcvAdapter.ViewHolder){
                            MasterRankRcvAdapter.ViewHolder holder = (MasterRankRcvAdapter.ViewHolder)viewHolder;
                            if (("0").equals(isFollow)){
                                holder.tvFollow.setText("+关注");
                                holder.tvFollow.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                            }else if (("1").equals(isFollow)){
                                holder.tvFollow.setText("已关注");
                                holder.tvFollow.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
                            }
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(followParams.getStatus())){
                        // A permission error shows its own toast; other failed statuses are
                        // ignored.
                        ToastUtil.show(getActivity(),R.string.user_permission_error);
                    }

                    break;
                default:
                    break;
            }


        }
    };
    /**
     * Adapter position of the last tapped follow button, shared between the click listener and the
     * code 7 branch of handler.
     */
    private int clickedPosition;



    private boolean firstVisible = true;
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // The list loads lazily and only once, the first time this page becomes visible in the
        // pager.
        if (firstVisible && isVisible){
            requestList();
            firstVisible = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all callbacks and messages keeps late replies from reaching views after the
        // fragment is destroyed.
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
    }
}
