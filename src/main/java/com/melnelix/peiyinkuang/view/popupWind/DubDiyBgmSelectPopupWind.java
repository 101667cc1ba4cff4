/*
 * Shows a near-full-height bottom sheet listing background music tracks for dubbing, fetched page
 * by page from the server. Each server entry is given a download state by checking the download
 * folder for a file named after the track or after the MD5 of its path. A checkbox switches the
 * list to the .mp3 files already in that folder and disables paging. Downloads run on a background
 * pool and report progress as BgmDownLoadEvent posts. The window receives these on the main thread
 * through EventBus, registered in the constructor and unregistered on dismiss, and passes them to
 * the adapter. Picking a track and confirming the dialog dismisses the window and passes its path
 * to the click listener; the reset button passes an empty string instead.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.VarargsRunnable;
import com.melnelix.peiyinkuang.base.event.BgmDownLoadEvent;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.show.adapter.DubDiyBgmRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DubDiyBgmSelectPopupWind extends PopupWindow implements View.OnClickListener {

    /**
     * This is the Message.what for a successful list response, matched in handleMessage.
     */
    private static final int SELECT_USER_DUB_BGM = 0x01;
    /**
     * This is the page size sent to the server. A page shorter than this means there are no more
     * pages to load.
     */
    private static final int PAGE_ROWS=15;
    private RecyclerView rcv;
    private TwinklingRefreshLayout refresh;
    private TextView tv_cancel;
    private TextView tv_no_data;
    private LinearLayout ll_do_data;
    private PageLoadingView loadingView;
    private CheckBox cb_check;
    private OnStringClickListener clickListener;
    private DubDiyBgmRcvAdapter adapter;

    private boolean isDiy;
    /**
     * The 1-based page number. It is reset to 1 on refresh, reload or leaving local mode, raised
     * on load-more, and lowered again when a request fails.
     */
    private int page=1;

    public void setClickListener(OnStringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private Context mContext;
    private View contentView;
    public DubDiyBgmSelectPopupWind(Context mContext,boolean isDiy) {
        super(mContext);
        this.mContext= mContext;
        this.isDiy=isDiy;
        init();
        // The request can use handler here because field initializers run before the constructor
        // body.
        sendRequest();
        EventBus.getDefault().register(this);
    }
    private void init(){
         LayoutInflater layoutInflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        contentView = layoutInflater.inflate(R.layout.popupwind_dub_select_bgm, null);
        initView(contentView);
        setListener();
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is the display height minus the status bar minus 44dp. For example, 2000 px -
        // 60 px - 132 px (44dp at 3x) gives 1808 px.
        setHeight(DensityUtil.getDisplayHeight(mContext)-DensityUtil.getStatusBarHeight(mContext)- DensityUtil.dip2px(mContext,44));
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(mContext, 1.0f);
                // This matches the register call in the constructor.
                EventBus.getDefault().unregister(DubDiyBgmSelectPopupWind.this);
                if (handler!=null){
                    // This drops any queued response messages so they are not handled after the
                    // window closes.
                    handler.removeCallbacksAndMessages(null);
                    handler=null;
                }
                stopPageLoading();
                if (adapter!=null) adapter.releasePlayer();
            }
        });
    }

    private void initView(View contentView) {
        rcv = contentView.findViewById(R.id.rcv);
        refresh = contentView.findViewById(R.id.refresh);
        ll_do_data= contentView.findViewById(R.id.ll_do_data);
        tv_cancel= contentView.findViewById(R.id.tv_cancel);
        tv_no_data= contentView.findViewById(R.id.tv_no_data);
        cb_check = contentView.findViewById(R.id.cb_check);
        TextView tv_reset = contentView.findViewById(R.id.tv_reset);

        // A full-page loading view is added over fl_parent until the first result arrives.
        // stopPageLoading removes it and sets the field to null, so it shows at most once.
        loadingView=new PageLoadingView(mContext);
        loadingView.setContentBackground(GeneralUtils.getColors(R.color.white));
        loadingView.startLoading();
        ((FrameLayout)contentView.findViewById(R.id.fl_parent)).addView(loadingView);
        // The reset button exists only in DIY mode; in other modes it is hidden and gets no click
        // handler.
        if (isDiy) {
            tv_reset.setVisibility(View.VISIBLE);
            tv_reset.setOnClickListener(this);
        }else {
            tv_reset.setVisibility(View.GONE);
        }

        refresh.setFloatRefresh(true);
        refresh.setOverScrollTopShow(false);
        ((SimpleItemAnimator) rcv.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    private void setListener(){
        tv_cancel.setOnClickListener(this);
        refresh.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                page=1;
                sendRequest();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                page++;
                sendRequest();
            }
        });

        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                page=1;
                sendRequest();
            }
        });
        cb_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box shows only local files. Unchecking it re-enables
                // pull-to-refresh, which loadLocalData disabled, and fetches the server list again
                // from page 1.
                if (isChecked){
                    loadLocalData();
                }else {
                    refresh.setEnableRefresh(true);
                    page=1;
                    sendRequest();
                    refresh.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_reset) {
            // Reset acts only when a listener is set. It then dismisses the window and reports an
            // empty string.
            if (clickListener != null) {
                dismiss();
                clickListener.onClick("");
            }

        } else if (id == R.id.tv_cancel) {
            dismiss();
        }
    }
    /*展示*/
    public void show(View parent){
        PopUpWindowUtil.setBackgroundAlpha(mContext,0.7f);
        showAtLocation(parent, Gravity.BOTTOM,0,0);
    }

    /*请求数据*/
    private void sendRequest(){
        try {
            ApiParams params=new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime",GlobalUtil.getCurrentTime());
            params.putInt("pageno",page);
            params.putInt("pagerows",PAGE_ROWS);
            String url= "https://api.app.example/api/app/v1/vshowRim/selectUserDubBgms";
            HttpUtil.sendPostEncodeAndResultDecode(params.build(), url,
                    handler,SELECT_USER_DUB_BGM,true,GeneralUtils.getTagByContext(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Both the refresh and load-more indicators are stopped on every reply, because either
            // one could have started the request.
            if (refresh!=null){
                refresh.finishRefreshing();
                refresh.finishLoadmore();
            }
            switch (msg.what){
                case SELECT_USER_DUB_BGM:
                    setData(msg.obj.toString());
                    break;
                // The failure message; arg1 carries the failure code for
                // NetRequestFailManager.
                case GlobalUtil.REQUEST_CODE_ERROR:
                    // This rolls back the page raised by load-more, so the next attempt asks for
                    // the same page again. Page 1 is never lowered.
                    if (page>1) page--;
                    new NetRequestFailManager(loadingView,msg.arg1);
                    break;
            }

        }
    };
    @SuppressWarnings("unchecked")
    private void setData(String resultJson){
        ApiParams resultObj=new ApiParams(resultJson);
        // A server reply that arrives while local mode is on is dropped, so it does not replace
        // the local file list.
        if (cb_check.isChecked()){
            stopPageLoading();
            return;
        }
        if (ApiParams.SUCCESS_STATUS.equals(resultObj.getCode())){
            List resultList=resultObj.getDataList();
            // Page 1 replaces the whole list or shows the empty state. Later pages are appended
            // only if an adapter already exists.
            if (page==1){
                if (adapter!=null) adapter.releasePlayer();
                if (resultList==null||resultList.isEmpty()){
                    ll_do_data.setVisibility(View.VISIBLE);
                    tv_no_data.setText("暂无用户上传背景音");
                    refresh.setVisibility(View.GONE);
                }else {
                    setAdapter(dealWithDataForList(resultList));
                    ll_do_data.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                }
            }else {
                if (adapter!=null && resultList!=null) adapter.addAll(dealWithDataForList(resultList));
            }
            if (refresh!=null){
               // For example, a page of 15 rows keeps load-more on, while a page of 9 rows, or a
               // null list, turns it off.
               boolean hasMore= !(resultList==null||resultList.size()<PAGE_ROWS);
               refresh.setEnableLoadmore(hasMore);
               refresh.setAutoLoadMore(hasMore);
            }
        }else {
            ToastUtil.showToast(R.string.data_load_error);
        }
        stopPageLoading();
    }
    /**
     * Each .mp3 file in the download folder becomes an entry marked downloaded (state 2), with its
     * absolute path and its name minus the extension. Paging and refresh are both turned off while
     * this list is shown.
     */
    private void loadLocalData(){
        if (adapter!=null) adapter.releasePlayer();
        File dir = new File(GlobalUtil.MY_BGM_DOWNLOAD_PATH);
        if (!dir.exists()){
            ll_do_data.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
            tv_no_data.setText("暂无已下载背景音");
        }else {
            if (dir.isDirectory()){
                FilenameFilter filter = (dir1, name) -> name.endsWith(".mp3");
                File[] files = dir.listFiles(filter);
                if (files==null||files.length==0){
                    ll_do_data.setVisibility(View.VISIBLE);
                    refresh.setVisibility(View.GONE);
                    tv_no_data.setText("暂无已下载背景音");
                }else {
                    List<Map<String,Object>> resultList = new ArrayList<>();
                    for (File file : files){
                        Map<String,Object> map = new HashMap<>();
                        map.put("filePath",file.getAbsolutePath());
                        map.put("downState",2);
                        map.put("bgmName",file.getName().replace(".mp3",""));
                        resultList.add(map);
                    }
                    setAdapter(resultList);
                    refresh.setEnableLoadmore(false);
                    refresh.setEnableRefresh(false);
                    refresh.setAutoLoadMore(false);
                    ll_do_data.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                }
                stopPageLoading();
            }
        }
    }
    @SuppressWarnings("unchecked")
    private void setAdapter(List resultList){
        // The adapter and RecyclerView setup happen only once. Later calls replace the data and
        // scroll back to the top.
        if (adapter==null){
            adapter=new DubDiyBgmRcvAdapter(mContext,resultList);
            adapter.setItemClickListener(new OnStringClickListener() {
                @Override
                public void onClick(String path) {
                    //并且退出
                    showDialog(path);
                }
            });
            adapter.setPlayClickListener(new OnStringIntClickListener() {
                @Override
                public void onClick(String path, int position) {
                    //去下载
                    downLoadBgm(path,position);
                }
            });
            rcv.setHasFixedSize(true);
            rcv.setLayoutManager(new LinearLayoutManager(mContext));
            rcv.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(mContext,14),true,true));
            rcv.setAdapter(adapter);
        }else {
            adapter.setmData(resultList);
            rcv.scrollToPosition(0);
        }
    }
    private void stopPageLoading(){
        if (loadingView!=null){
            // When contentView is null, the loading view is left in place.
            if (contentView==null) return;
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout)contentView.findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView=null;
        }
    }

    /**
     * Download events are posted from network callbacks. ThreadMode.MAIN delivers them on the UI
     * thread, so the adapter can update its views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBgmDownLoadEvent(BgmDownLoadEvent event){
        if (adapter!=null) adapter.updateDownloadState(event);
    }

    /**
     * The track name is read from the adapter entry at position before the work moves to the
     * download pool, and both the path and the name are passed as arguments to the runnable.
     */
    private void downLoadBgm(final String path , final int position){
        String bgmName="";
        if (adapter!=null){
            Map map=adapter.getData().get(position);
            if (map.get("bgmName")!=null) bgmName=map.get("bgmName").toString();
        }
        ThreadManager.downloadPool.execute(new VarargsRunnable(path,bgmName) {
            @Override
            public void run(String... paramsStr) {
                final String bgmPath = paramsStr[0];
                String saveName;
                // The readable name is used as the file name only when it is not empty and
                // resolves inside the download folder. Otherwise the MD5 of the server path is
                // used. This matches the two names that dealWithDataForList checks.
                if (TextUtils.isEmpty(paramsStr[1])
                        || !isInsideFolder(new File(GlobalUtil.MY_BGM_DOWNLOAD_PATH), paramsStr[1] + ".mp3")){
                    saveName= GlobalUtil.MY_BGM_DOWNLOAD_PATH + MD5Util.getStringMD5(bgmPath) + ".mp3";
                }else {
                    saveName= GlobalUtil.MY_BGM_DOWNLOAD_PATH + paramsStr[1] + ".mp3";
                }
                String url = "https://media.app.example" + bgmPath;
                // The callbacks post state 1 when the download starts, 2 with the saved file path
                // when it succeeds, and 0 when it fails. Each event carries the list position for
                // the adapter.
                HttpUtil.downLoadFile(url, saveName, new MyFileCallBack() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtil.showToast("背景音下载失败!");
                        LogUtil.e("背景音下载失败:" + e.getMessage());
                        EventBus.getDefault().post(new BgmDownLoadEvent(0,bgmPath,position));
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        ToastUtil.showLongToast("背景音下载成功");
                        EventBus.getDefault().post(new BgmDownLoadEvent(2,bgmPath,response.getAbsolutePath(),position));
                    }

                    @Override
                    public void onBefore(Request request, int id) {
                        //通知adapter
                        ToastUtil.showToast("背景音正在后台下载...");
                        EventBus.getDefault().post(new BgmDownLoadEvent(1,bgmPath,position));
                    }
                });
            }
        });

    }

    @SuppressWarnings("unchecked")
    private List dealWithDataForList(List<Map> resultList) {
        File file = new File(GlobalUtil.MY_BGM_DOWNLOAD_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }else {
            for (Map map : resultList) {
                String bgmPath = map.get("bgmPath")==null ? "" : map.get("bgmPath").toString();
                String bgmName = map.get("bgmName")==null ? "" : map.get("bgmName").toString();
                if (TextUtils.isEmpty(bgmPath)){
                    map.put("downState", -1);
                    continue;
                }
                String md5 = MD5Util.getStringMD5(bgmPath);
                File file_name_mp3 = new File(file.getAbsolutePath() + "/" + bgmName + ".mp3");
                File file_md5_mp3 = new File(file.getAbsolutePath() + "/" + md5 + ".mp3");

                //如果以文件名称为文件名称存在，更新downstate 并且优先 读取此路径
                if (isInsideFolder(file, bgmName + ".mp3") && file_name_mp3.exists()){
                    map.put("filePath",file_name_mp3.getAbsolutePath());
                    map.put("downState", 2);
                    //如果是md5命名的路径
                }else {
                    map.put("downState", 0);
                    if (file_md5_mp3.exists()){
                        map.put("filePath",file_md5_mp3.getAbsolutePath());
                        map.put("downState", 2);
                    }else {
                        map.put("downState", 0);
                    }
                }
            }
        }
        return resultList;

    }

    /**
     * Both paths are compared in canonical form, which resolves ".." segments. A separator is
     * added to the base so that "/x/bgm" does not match "/x/bgm2/a.mp3". If canonicalization
     * throws, the method returns false.
     */
    private static boolean isInsideFolder(File dir, String fileName) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, fileName).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Confirming always closes the dialog, but the window is dismissed and the path reported only
     * when a click listener is set.
     */
    private void showDialog(final String path){
        GeneralUtils.showToastDialog(mContext, "", "确定替换当前背景音？", "取消", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (clickListener!=null){
                    dismiss();
                    clickListener.onClick(path);
                }

            }
        });
    }



}
