/*
 * Runs the search page of the competition video picker: typing fetches name suggestions, and
 * choosing one or pressing Enter runs a paged video search shown in a two-column grid. Both kinds
 * of request go through HttpUtil.sendPostEncode to the same endpoint and come back through
 * messageHandler, whose message code decides how the reply is used: 9 for suggestions, 7 for a
 * first page, 8 for a later page and 0 for a failure. The fields keyword, page and loadingMore are
 * shared by the input listeners, the scroll-to-bottom listener and the response handlers. Between
 * onCreate and onDestroy the fragment listens for selection events on EventBus and turns off
 * scrolling in the host activity.
 */
package com.melnelix.peiyinkuang.competition.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.base.event.VideoSelectEvent;
import com.melnelix.peiyinkuang.competition.activity.CompetitionVideoSelectMainActivity;
import com.melnelix.peiyinkuang.competition.adapter.DubVideoSelectRcvAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.SearchTagAdapter;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.FragmentUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SelectVideoSearchFragment extends BaseFragment implements View.OnClickListener{

    private EditText searchInput;
    private TextView cancelButton;
    private RecyclerView videoRecycler;
    private ListView tagListView;
    private LinearLayout tagsLayout;

    private LoadingMoreDialog2 loadingDialog;
    private List<Map<String, Object>> videoResults;
    private DubVideoSelectRcvAdapter videoAdapter;
    private List<Map<String, Object>> tagResults;
    private SearchTagAdapter tagAdapter;

    private String keyword;
    private String inputText;

    /**
     * Every reply first dismisses the loading dialog, then the code picks the path. Code 0 takes
     * page back by one only when a load-more past page 1 was in flight, so the next scroll to the
     * bottom asks for that page again.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideLoading();
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.data_load_error);
                    if (loadingMore && page > 1) {
                        page--;
                    }
                    loadingMore = false;
                    break;
                case 7:
                    // Codes 7 and 8 both need msg.obj to be non-null; the boolean makes the
                    // handler replace the list (false) or append to it (true).
                    handleVideoResponse(msg.obj.toString(), false);
                    break;
                case 8:
                    handleVideoResponse(msg.obj.toString(), true);
                    break;
                case 9:
                    handleTagResponse(msg.obj.toString());
            }
        }
    };

    public static SelectVideoSearchFragment newInstance() {
        return new SelectVideoSearchFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no activity, the method returns before it registers, so none of the EventBus events
        // reach this instance.
        if(getActivity()==null){
            return;
        }
        // The host must be a CompetitionVideoSelectMainActivity, or the cast on the next line
        // throws; onDestroy turns scrolling back on.
        EventBus.getDefault().register(this);
        ((CompetitionVideoSelectMainActivity)getActivity()).setScrollable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_video_search2, container, false);
        // initViews has to run before setListeners, because the listeners use the view fields that
        // initViews assigns.
        initViews(view);
        setListeners();
        return view;
    }

    private void initViews(View view) {
        searchInput = (EditText) view.findViewById(R.id.edt_search_input);
        cancelButton = (TextView) view.findViewById(R.id.tv_cancel_search);
        videoRecycler = (RecyclerView) view.findViewById(R.id.rcv_search_video);
        tagListView = (ListView) view.findViewById(R.id.lv_search_tag);
        tagsLayout = (LinearLayout) view.findViewById(R.id.ll_search_tags);

        // Position indexes tagResults, which handleTagResponse swaps at the same time as the
        // adapter data. If the map has no "name", keyword becomes empty and requestVideos shows a
        // toast instead of sending a request.
        tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tagsLayout.setVisibility(View.GONE);
                hideKeyboard();
                Map<String, Object> map = tagResults.get(position);
                keyword = map.containsKey("name") ? map.get("name").toString() : "";
                searchKeyword();
            }
        });

        //打开软键盘
        InputMethodManager imm = (InputMethodManager) getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(1000, InputMethodManager.HIDE_NOT_ALWAYS);
        searchInput.requestFocus();
    }

    private void setListeners() {
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Returns false so the EditText still handles the key after the search starts.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    tagsLayout.setVisibility(View.GONE);
                    keyword = searchInput.getText().toString();
                    searchKeyword();
                }
                return false;
            }
        });
        // Consumes send actions and Enter key events so the editor does no more with them; the
        // search itself starts from the key listener above.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every non-empty change hides the video grid and sends a suggestion request.
                // Clearing the text only hides the suggestions and leaves the grid hidden.
                if(text.length()==0){
                    tagsLayout.setVisibility(View.GONE);
                }else {
                    tagsLayout.setVisibility(View.VISIBLE);
                    videoRecycler.setVisibility(View.GONE);
                    inputText = text.toString();
                    searchTags(inputText);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cancelButton.setOnClickListener(this);
        // Returns false so the RecyclerView still gets the touch and can scroll after the keyboard
        // hides.
        videoRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        videoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideKeyboard();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        addLoadMoreListener();
    }

    /**
     * Loads the next page when scrolling comes to rest with the last item on screen, but only
     * after a downward move and when no load is running. scrolledDown turns true on a positive dy
     * and false on zero; a negative dy leaves it as it was.
     */
    private void addLoadMoreListener() {
        videoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The cast is only reached when there are children, and the grid has children only
                // after handleVideoResponse has set a GridLayoutManager together with the adapter.
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // 页面滚动到底部的判断
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (videoRecycler.getChildCount() > 0) {
                        int lastItemPosition = layoutManager.findLastVisibleItemPosition();  //找到显示的最后一个item位置
                        int itemCount = layoutManager.getItemCount();
                        LogUtil.e("TAG","总数："+itemCount);
                        // For example, after a first page of 14 items itemCount is 14, so seeing
                        // position 13 moves page from 1 to 2 and requests it.
                        if (lastItemPosition == itemCount - 1) {// 如果最后一个可见item位置和总的item条数相等就说明已经滑动到底部
                            // loadingMore blocks duplicate requests while one is running;
                            // handleVideoResponse clears it, and so does the handler's code 0
                            // path.
                            if(scrolledDown && !loadingMore){
                                loadingMore = true;
                                page++;
                                requestVideos(page);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0){
                    //上划
                    scrolledDown = true;
                }else if(dy == 0){
                    scrolledDown = false;
                }
            }
        });
    }

    //隐藏键盘
    private void hideKeyboard() {
        // Returns while detached, because getContext and getActivity would then be null.
        if(getActivity()==null){
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm==null){
            return;
        }
        if (imm.isActive() && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Setting page to 1 makes requestVideos use code 7, so the results replace the current list
     * instead of adding to it.
     */
    private void searchKeyword() {
        page = 1;
        requestVideos(page);
        hideKeyboard();
        tagsLayout.setVisibility(View.GONE);
    }

    /**
     * Suggestions always ask for the first page of 20 names. If building the parameters throws,
     * the error is printed and no request is sent.
     */
    private void searchTags(String name){
        ApiParams params = new ApiParams();
        try {
            params.put("name", name);
            params.putValue("pageno", 1);
            params.putValue("pagerows", 20);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.build(), "https://api.app-service.example/api/app/v1/vshow/searchByName", messageHandler, 9, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty keyword shows a toast and skips both the request and the loading dialog. Each page
     * holds 14 rows; page 1 is sent with code 7 (replace) and any higher page with code 8
     * (append).
     */
    private void requestVideos(int pageNo) {
        if( keyword.length() > 0){
            showLoading();
            try {
                ApiParams params = new ApiParams();
                params.put("name", keyword);
                params.putValue("pageno", pageNo);
                params.putValue("pagerows", 14);
                params.put("info", "0");
                params.put("currentTime", GlobalUtil.getCurrentTime());
                if(pageNo < 2){
                    HttpUtil.sendPostEncode(params.build(), "https://api.app-service.example/api/app/v1/vshow/searchByName", messageHandler, 7, getCurrTag());
                }else {
                    HttpUtil.sendPostEncode(params.build(), "https://api.app-service.example/api/app/v1/vshow/searchByName", messageHandler, 8, getCurrTag());
                }
            } catch (Exception e) {
                // The dialog is hidden here because no reply will come through the handler to
                // dismiss it.
                e.printStackTrace();
                hideLoading();
            }
        }else {
            ToastUtil.showToast("不能为空~");
        }
    }

    /**
     * page is the last page requested; loadingMore is true from a scroll-triggered request until
     * its reply or failure arrives.
     */
    private int page = 1;
    private boolean loadingMore = false;

    /**
     * loadingMore is cleared first, so any reply, even a failed one, lets the next scroll load
     * again. An empty data list only shows a toast and leaves the grid as it was, with page
     * already advanced.
     */
    private void handleVideoResponse(String response, boolean loadMore) {
        loadingMore = false;
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            List<Map<String, Object>> data = params.getData() == null ? new ArrayList<>() : params.getData();
            if(data==null || data.size()==0){
                ToastUtil.showToast(R.string.no_data);
            }else {
                videoRecycler.setVisibility(View.VISIBLE);
                if(loadMore){
                    // A later page is appended only once the adapter exists, that is, after a
                    // first page has been shown.
                    if (videoResults != null && videoAdapter!=null) {
                        videoAdapter.addAll(data);
                    }
                }else {
                    // The first results with data create the adapter and set up the grid once;
                    // later first-page searches only swap the data through setmData.
                    if(videoAdapter == null) {
                        videoResults = data;
                        //初始化视频列表
                        videoAdapter = new DubVideoSelectRcvAdapter(getContext(), videoResults, 3);
                        videoAdapter.setItemClickListener(new ItemClickListener() {
                            @Override
                            public void onClick(int pos) {
                                List<Map<String, Object>> list = videoAdapter.getData();
                                String videoUrl = list.get(pos).containsKey("videoPath") ? list.get(pos).get("videoPath").toString() : "";
                                // The type is "type" if present; otherwise "set" when setId
                                // exists, then "video" when videoId exists, else "". For example,
                                // an item with only setId 12 gives type "set", and the next line
                                // gives id "12".
                                String type = list.get(pos).get("type") == null ? (list.get(pos).get("setId") == null ? (list.get(pos).get("videoId") == null ? "" : "video") : "set") : list.get(pos).get("type").toString();
                                String id = list.get(pos).get("id") == null ? (list.get(pos).get("setId") == null ? "" : list.get(pos).get("setId").toString()) : list.get(pos).get("id").toString();
                                openVideoOrSet(type, videoUrl, id);
                            }
                        });

                        videoRecycler.setHasFixedSize(true);
                        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
                        videoRecycler.setLayoutManager(manager);
                        videoRecycler.setItemAnimator(new DefaultItemAnimator());
                        videoRecycler.setAdapter(videoAdapter);
                    }else {
                        videoAdapter.setmData(data);
                    }
                }
            }
        } else {
            // A failed status undoes the page increment of a load-more, so scrolling again asks
            // for the same page.
            if (loadMore && page > 1) {
                page--;
            }
            ToastUtil.showToast(R.string.data_load_error);
        }
    }

    /**
     * Action 3 is ignored. Action 4 clears the adapter's selection before the redraw, and any
     * other action just redraws. Nothing happens until a first search has created the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSelectEvent(VideoSelectEvent event){
        if(event.getAction() != 3 && videoAdapter!=null){
            if(event.getAction() == 4){
                videoAdapter.clearSelection();
            }
            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * "video" or an empty type plays the URL with every "/Video" removed, so "a/Video/b.mp4"
     * becomes "a/b.mp4". "set" asks the host to open the album page with index 2, and any other
     * type does nothing.
     */
    private void openVideoOrSet(String type, String url, String id) {
        if(getActivity()==null){
            return;
        }
        if ("video".equals(type) || "".equals(type)) {
            LogUtil.e("videoUrl",url);
            if(!TextUtils.isEmpty(url)){
                String netUrl = url.replace("/Video","");
                startActivity(MediaPlayerActivity.createIntent(getContext(),netUrl,"NETWORK_VIDEO",-1));
            }else {
                ToastUtil.showToast("预览视频失败~");
            }
        } else if ("set".equals(type)) {
            ((CompetitionVideoSelectMainActivity)getActivity()).openSpecialFragment(id,2);
        }
    }

    /**
     * A reply with a failed status, or with null data, leaves the current suggestions as they are.
     * The adapter is created once and refreshed after that, together with the current input text.
     */
    private void handleTagResponse(String message){
        ApiParams params = new ApiParams(message);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            List<Map<String, Object>> data = params.getData();
            if (data != null) {
                tagResults = data;
                if (tagAdapter == null) {
                    tagAdapter = new SearchTagAdapter(getContext(), tagResults, inputText);
                    tagListView.setAdapter(tagAdapter);
                } else {
                    tagAdapter.refresh(tagResults, inputText);
                }
            }
        }
    }

    /**
     * The dialog is created on first use and cannot be cancelled, so it stays up until a reply
     * arrives. The isShowing check stops a second show while one request is still running.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(getContext(), R.style.dialog);
            loadingDialog.setTitle("正在玩命加载中...");
            loadingDialog.setCancelable(false);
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

    /**
     * Removes this fragment, then asks the host to switch to page 1.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.tv_cancel_search){
            FragmentUtils.remove(this);
            if(getActivity()==null){
                return;
            }
            ((CompetitionVideoSelectMainActivity)getActivity()).switchFragment(1);
        }
    }

    /**
     * The keyboard is hidden before super.onDestroy, while the activity and its focused view can
     * still be reached.
     */
    @Override
    public void onDestroy() {
        hideKeyboard();
        super.onDestroy();
        if(getActivity()==null){
            return;
        }
        ((CompetitionVideoSelectMainActivity)getActivity()).setScrollable(true);
        EventBus.getDefault().unregister(this);
    }
}
