/*
 * Shows the videos of one album in a grid and opens the confirmation screen once at least one
 * video is selected. The album id and the host page to go back to come in through the arguments.
 * The first view creation sends selectSetById with the user token, and the handler's code 1 passes
 * the reply to handleSpecialResponse. The selection is kept in the static
 * TaskSelectVideoUtil.videoList; EventBus selection events redraw the grid and set the colour of
 * the "下一步" button from that list. Host scrolling stays off from onCreate until onDestroy.
 */
package com.melnelix.peiyinkuang.competition.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.event.VideoSelectEvent;
import com.melnelix.peiyinkuang.competition.activity.CompetitionVideoSelectMainActivity;
import com.melnelix.peiyinkuang.competition.activity.VideoSelectComfirmActivity;
import com.melnelix.peiyinkuang.competition.adapter.SpecialVideoAdapter;
import com.melnelix.peiyinkuang.utils.FragmentUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SelectVideoSpecialFragment extends BaseFragment implements View.OnClickListener{

    private ImageView backButton;
    private TextView confirmButton;
    private GridView videoGrid;

    private View rootView;
    private LoadingMoreDialog2 loadingDialog;

    private List<Map<String, Object>> videos;
    private String specialId;
    private SpecialVideoAdapter videoAdapter;
    /**
     * Host page index used by the back button; it stays 1 when there are no arguments.
     */
    private int index = 1;

    /**
     * Both codes dismiss the loading dialog; code 0 shows a network error, and code 1 parses the
     * album reply.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    hideLoading();
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    hideLoading();
                    String message = msg.obj.toString();
                    handleSpecialResponse(message);
                    break;
            }
        }
    };

    /**
     * The album id and return index are put in the arguments, so they are kept when the system
     * recreates the fragment.
     */
    public static SelectVideoSpecialFragment newInstance(String specialId, int index) {
        SelectVideoSpecialFragment newFragment = new SelectVideoSpecialFragment();
        Bundle bundle = new Bundle();
        bundle.putString("specialId", specialId);
        bundle.putInt("index", index);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity()==null){
            return;
        }
        EventBus.getDefault().register(this);
        ((CompetitionVideoSelectMainActivity)getActivity()).setScrollable(false);
        if (getArguments() != null) {
            specialId = getArguments().getString("specialId");
            index = getArguments().getInt("index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached, so the views, listeners and album request are set up only once for
        // each instance, even if onCreateView runs again.
        if(rootView == null){
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_select_video_search, container, false);
            initViews(rootView);
            bindListeners();
            loadSpecialDetail();
        }
        return rootView;
    }

    private void initViews(View view) {
        backButton = (ImageView) view.findViewById(R.id.iv_return);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        confirmButton = (TextView) view.findViewById(R.id.tv_todo);
        videoGrid = (GridView) view.findViewById(R.id.gv_set_video);

        title.setText("专辑视频");
        confirmButton.setText("下一步");
        // Starts grey when nothing is selected; onVideoSelectEvent changes the colour as the
        // selection changes.
        if(TaskSelectVideoUtil.videoList.size()==0){
            confirmButton.setTextColor(getResources().getColor(R.color.gray_cf));
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void loadSpecialDetail() {
        showLoading();
        try {
            ApiParams params = new ApiParams();
            params.put("setId", specialId);
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.build(), "https://api.app-service.example/api/app/v1/vshow/selectSetById", messageHandler, 1, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    private void handleSpecialResponse(String message) {
        ApiParams params = new ApiParams(message);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            //更新列表数据
            List<Map<String, Object>> data = params.getData();
            // Null data becomes an empty grid. Each successful reply builds a new adapter that
            // replaces the old one.
            videos = data == null? new ArrayList<>():data;

            videoAdapter = new SpecialVideoAdapter(getContext(),videos);
            videoGrid.setAdapter(videoAdapter);
        } else {
            ToastUtil.showToast("加载专辑数据失败，您可以尝试重新打开此页面~");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSelectEvent(VideoSelectEvent event){
        // Action 2 skips the redraw, but the button colour is still updated from the shared list.
        if(event.getAction() != 2 && videoAdapter!=null){
            videoAdapter.notifyDataSetChanged();
        }
        if(TaskSelectVideoUtil.videoList.size()>0){
            confirmButton.setTextColor(getResources().getColor(R.color.black_000832));
        }else {
            confirmButton.setTextColor(getResources().getColor(R.color.gray_cf));
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(getContext(), R.style.dialog);
            loadingDialog.setTitle("正在玩命加载中...");
            // Unlike the search page, this dialog can be dismissed with back while the album is
            // loading.
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Removes this fragment and returns the host to the page index given at creation.
            case R.id.iv_return:
                FragmentUtils.remove(this);
                if(getActivity()==null){
                    return;
                }
                ((CompetitionVideoSelectMainActivity)getActivity()).switchFragment(index);
                break;
            case R.id.tv_todo:
                // "下一步" is blocked with a toast while the shared selection list is empty.
                if(TaskSelectVideoUtil.videoList.size()==0){
                    ToastUtil.showToast("还没选择有视频，请先选择~");
                }else {
                    VideoSelectComfirmActivity.launch(getContext());
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before the activity check, so the subscription ends even when the fragment
        // is already detached.
        super.onDestroy();
        hideLoading();
        EventBus.getDefault().unregister(this);
        if(getActivity()==null){
            return;
        }
        ((CompetitionVideoSelectMainActivity)getActivity()).setScrollable(true);
    }
}
