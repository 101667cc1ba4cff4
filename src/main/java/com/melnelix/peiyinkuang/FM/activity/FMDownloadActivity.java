/*
 * Shows the user's FM downloads: a header list of unfinished downloads and a main list of
 * completed ones, both read from DownloadDao when the screen is created. Tapping a completed row
 * asks FMPlayService to play it locally and toggles the row's play state (0 idle, 1 playing, 2
 * paused), while EventBus events keep both lists and the play states in step with the download and
 * play services. The title button, a long press or the back key switches the completed list in and
 * out of a select mode, which swaps the storage bar for a bottom bar with select-all and bulk
 * delete. Each completed row's more button opens a popup that deletes that one item. EventBus
 * registration in onCreate is paired with unregistration in onDestroy.
 */
package com.melnelix.peiyinkuang.FM.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.FM.adapter.FMDownloadAdapter;
import com.melnelix.peiyinkuang.FM.adapter.FMDownloadFinishAdapter;
import com.melnelix.peiyinkuang.FM.download.DownloadDao;
import com.melnelix.peiyinkuang.FM.modle.FMEntity;
import com.melnelix.peiyinkuang.FM.service.FMDownloadService;
import com.melnelix.peiyinkuang.FM.service.FMPlayService;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.FMDownLoadEvent;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GridViewUtility;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 随身FM(下载页面)
 */
public class FMDownloadActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    //进度条
    private ProgressBar storageProgressBar;
    //显示全部下载
    private ListView mainListView;
    //存储空间文本
    private TextView storageText;
    //更多弹窗中的分享布局、删除布局
    private LinearLayout shareLayout, deleteLayout;

    //头部正在下载布局
    private LinearLayout downloadingLayout;
    //全选、删除按钮
    private TextView selectAllText, deleteText;

    //头部正在下载列表
    private ListView downloadingListView;

    //完成列表适配器
    private FMDownloadFinishAdapter finishedAdapter;
    //所有的完成下载条目
    private ArrayList<FMEntity> finishedList;

    // 所有正在下载的条目
    private ArrayList<FMEntity> downloadingList;

    //正在下载的适配器
    private FMDownloadAdapter downloadingAdapter;
    /**
     * Created once by createPopupWindow and reused after that; its delete action reads
     * selectedPosition and selectedEntity, so both must be set before it is shown.
     */
    private PopupWindow popupWindow;

    //选中条目的位置
    private int selectedPosition;
    //选中的条目
    private FMEntity selectedEntity;
    //底部删除菜单
    private LinearLayout bottomButtonLayout;
    //进度条所在页
    private FrameLayout storageLayout;
    //删除/取消按钮
    private TextView actionText;

    //主布局中的headView
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fmdownload);
        // initViews must run first because loadData uses the header view, the list views and
        // downloadingLayout that it looks up.
        initViews();
        bindClickListeners();
        loadData();
        //重新进入时，同步播放页面的状态
        syncPlayState();
        updateStorageInfo();
        // Registered last, so an event delivered on the main thread never finds the lists or
        // adapters unset.
        EventBus.getDefault().register(this);
    }

    /**
     * 控件初始化
     */
    private void initViews() {
        TextView titleText = findViewById(R.id.titleTt);
        RelativeLayout rl_btn = findViewById(R.id.rl_btn);
        titleText.setText("随身FM");
        mainListView = findViewById(R.id.lsv);
        storageProgressBar = findViewById(R.id.pb_ram);
        storageText = findViewById(R.id.tv_ram);
        storageLayout = findViewById(R.id.fl_ram);
        selectAllText = findViewById(R.id.tv_all);
        deleteText = findViewById(R.id.tv_delete);
        bottomButtonLayout = findViewById(R.id.ll_bottom_button);

        // The header holds the downloading section and is attached to mainListView in loadData, so
        // it scrolls with the completed list and shifts every click position by one.
        headerView = View.inflate(this, R.layout.head_fm_download, null);
        downloadingLayout = headerView.findViewById(R.id.ll_download);
        downloadingListView = headerView.findViewById(R.id.lsv_download);

        // The text of this view is also the mode flag: onClick reads "删除" as browse mode and "取消"
        // as select mode, and setEditMode switches it.
        actionText = new TextView(this);
        actionText.setText("删除");
        actionText.setTextSize(16);
        actionText.setTextColor(getResources().getColor(R.color.black_000832));
        rl_btn.addView(actionText);
        // The whole title button area takes the click, so a tap beside the text works too.
        rl_btn.setOnClickListener(this);
    }

    /**
     * 绑定事件
     */
    private void bindClickListeners() {
        selectAllText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
    }

    /**
     * 数据初始化
     */
    public void loadData() {
        // 正在下载的条目列表
        downloadingList = DownloadDao.getInstance(getApplicationContext()).queryUnfinished();
        // The downloading header is hidden when there is nothing unfinished; the event handler
        // repeats this check each time the list changes.
        if (downloadingList == null || downloadingList.size() == 0) {
            downloadingLayout.setVisibility(View.GONE);//隐藏布局
        } else {
            downloadingLayout.setVisibility(View.VISIBLE);//显示布局
        }
        downloadingAdapter = new FMDownloadAdapter(this, downloadingList);
        downloadingListView.setAdapter(downloadingAdapter);
        //让List占满屏幕
        GridViewUtility.setListHeightBasedOnChildren(downloadingListView, 1);
        finishedList = DownloadDao.getInstance(getApplicationContext()).queryCompleted();
        finishedAdapter = new FMDownloadFinishAdapter(this, finishedList);
        //必须在listView设置Adapter之前调用，否则无效
        mainListView.addHeaderView(headerView);
        mainListView.setAdapter(finishedAdapter);
        // A second tap while the popup is open only closes it; otherwise the tapped row is stored
        // before the popup is built and shown.
        finishedAdapter.setMoreListener((p, v, entity) -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                selectedPosition = p;
                selectedEntity = entity;
                showPopupMenu();
                // The content has not been laid out yet, so it is measured with unspecified specs
                // to get its width; an offset of 110 - width places the popup's right edge 110 px
                // from the anchor's left edge (for example, width 200 gives x offset -90).
                popupWindow.getContentView().measure(0, 0);
                int width = popupWindow.getContentView().getMeasuredWidth();
                popupWindow.showAsDropDown(v, 110 - width, -5);
            }
        });
        mainListView.setOnItemClickListener(this::handleItemClick);
        mainListView.setOnItemLongClickListener(this::handleItemLongClick);
    }

    /**
     * ListView positions include the header, so they are mapped back to finishedList indexes
     * before use.
     */
    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        int headerViewCount = mainListView.getHeaderViewsCount();
        if (headerViewCount <= 0) {
            return;
        }
        // With one header, ListView position 3 becomes index 2; the header itself gives -1 and is
        // ignored.
        position -= headerViewCount;
        //headerView负数是直接返回的
        if (position < 0) {
            return;
        }
        FMEntity entity = finishedList.get(position);
        // The service receives the listen id and list index and does the actual play or pause; the
        // rows below are updated at once rather than waiting for a play event.
        Intent intent = new Intent(this, FMPlayService.class);
        intent.setAction("FMPlayService.LOCAL_PLAY_INIT");
        intent.putExtra("FMPlayService.LOCAL_PLAY_ID", entity.getListenId());
        intent.putExtra("FMPlayService.LOCAL_PLAY_LIST_POSITION", position);
        GeneralUtils.startService(FMDownloadActivity.this, intent);
        // Playing (1) becomes paused (2) and paused becomes playing; only an idle row (0) that
        // starts playing resets every other row to idle.
        if (1 == entity.getPlayState()) {
            finishedList.get(position).setPlayState(2);
        } else if (2 == entity.getPlayState()) {
            finishedList.get(position).setPlayState(1);
        } else if (entity.getPlayState() == 0) {
            finishedList.get(position).setPlayState(1);
            for (int i = 0; i < finishedList.size(); i++) {
                if (position != i) {
                    finishedList.get(i).setPlayState(0);
                }
            }
        }
        finishedAdapter.notifyDataSetChanged();
    }

    /**
     * Does the same toggle as the title button; returning true consumes the long press so no click
     * follows it.
     */
    private boolean handleItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        setEditMode(finishedAdapter.isSelectMode());
        return true;
    }

    /**
     * 同步播放页面的状态
     */
    private void syncPlayState() {
        // Runs only when the service reports play source 1, which is the value this page treats as
        // its own; the online page checks for 0 instead.
        if (1 == FMPlayService.getPlaySource()) {
            int listenId = FMPlayService.getListenId();
            String playState = FMPlayService.getPlayState();
            // A negative id means the service has nothing to report, so the rows keep their loaded
            // states.
            if (listenId < 0) {
                return;
            }
            for (int i = 0; i < finishedList.size(); i++) {
                FMEntity entity = finishedList.get(i);
                if (entity.getListenId() == listenId) {
                    // The matching row gets 2 for "states_pause" and 1 for "states_play"; any
                    // other state string leaves it unchanged, and every other row is reset to 0.
                    if ("states_pause".equals(playState)) {
                        entity.setPlayState(2);
                    } else if ("states_play".equals(playState)) {
                        entity.setPlayState(1);
                    }
                } else {
                    entity.setPlayState(0);
                }
            }
            finishedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新内存占用显示
     */
    public void updateStorageInfo() {
        StringBuilder builder = new StringBuilder();
        double dir_size = FileUtil.getFolderSize(new File(GlobalUtil.FM_DOWNLOAD_PATH));
        String unit = "MB";
        // Bytes are converted to MB and moved up to GB from 1024 MB: for example 1610612736 bytes
        // is 1536 MB, shown as "1.50GB".
        dir_size = dir_size / 1024 / 1024;
        if (dir_size >= 1024) {
            dir_size = dir_size / 1024;
            unit = "GB";
        }
        String dir_size_str = String.format("%.2f", dir_size);
        builder.append("已缓存" + dir_size_str + unit + "  ");

        long total = Environment.getExternalStorageDirectory().getTotalSpace();
        long available = Environment.getExternalStorageDirectory().getUsableSpace();
        // With no usable space it returns before any text or progress is set, so the bar and the
        // label keep their previous values.
        if (available == 0) {
            return;
        }
        // Percent used, truncated: total 64 GB with 16 GB free gives (1 - 0.25) * 100 = 75, which
        // picks the orange bar (under 50 blue, 50 to 80 orange, above 80 red).
        int percent = (int) ((1 - (double) available / total) * 100L);

        // 设置进度条
        storageProgressBar.setProgress(percent);
        if (percent < 50) {
            storageProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_horizontal5_blue));
        } else if (percent <= 80 && percent >= 50) {
            storageProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_horizontal5_orange));
        } else {
            storageProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_horizontal5_red));
        }
        // The free space uses the same MB/GB rule; unit is set again in both branches because the
        // cache size above may have left it at "GB".
        double storage = (double) available;
        storage = storage / 1024 / 1024;
        if (storage >= 1024) {
            storage = storage / 1024;
            unit = "GB";
        } else {
            unit = "MB";
        }
        String storage_size_str = String.format("%.2f", storage);
        builder.append("剩余" + storage_size_str + unit + "可用");
        storageText.setText(builder.toString());
    }

    /**
     * 设置编辑模式
     */
    private void setEditMode(boolean isSelect) {
        if (isSelect) {
            finishedAdapter.setSelectMode(false);//编辑模式下
            storageLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_enter));
            bottomButtonLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_exit));
            storageLayout.setVisibility(View.VISIBLE);
            bottomButtonLayout.setVisibility(View.GONE);
            actionText.setText("删除");
            // Leaving select mode drops every selection, and the count of 0 greys out and disables
            // the delete button for the next time.
            finishedAdapter.clearSelection();
            updateSelectionCount(finishedAdapter.getSelectedEntities().size());
        } else {
            finishedAdapter.setSelectMode(true);//非编辑模式下
            storageLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_exit));
            bottomButtonLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_enter));
            storageLayout.setVisibility(View.GONE);
            bottomButtonLayout.setVisibility(View.VISIBLE);
            actionText.setText("取消");
        }
        finishedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_all:
                //全选逻辑
                if (finishedAdapter.getSelectedEntities().size() == finishedList.size()) {
                    finishedAdapter.getSelectedEntities().clear();
                } else {
                    for (FMEntity entity : finishedList) {
                        if (!finishedAdapter.getSelectedEntities().containsKey(entity.getListenId() + "")) {
                            finishedAdapter.getSelectedEntities().put(entity.getListenId() + "", entity);
                        }
                    }
                }
                finishedAdapter.notifyDataSetChanged();
                updateSelectionCount(finishedAdapter.getSelectedEntities().size());
                break;
            case R.id.tv_delete:
                //删除逻辑
                deleteSelected();
                break;
            case R.id.rl_btn:
                // "删除" enters select mode unless there is nothing to delete, in which case only a
                // toast is shown; "取消" leaves it. Both pass the current mode to setEditMode, which
                // flips it.
                if (actionText.getText().equals("删除")) {
                    if (finishedList == null || (finishedList != null && finishedList.size() == 0)) {
                        ToastUtil.show(this, "没有可删除的下载~");
                        return;
                    }
                    setEditMode(finishedAdapter.isSelectMode());
                } else if (actionText.getText().equals("取消")) {
                    setEditMode(finishedAdapter.isSelectMode());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 更新全选文本状态
     */
    public void updateSelectionCount(int count) {
        LogUtil.e("count", count + "");
        // The delete button keeps the same red, fully opaque (alpha ff) when something is selected
        // and translucent (alpha 8f) and disabled at zero.
        if (count > 0) {
            deleteText.setTextColor(Color.parseColor("#ffe72431"));
            deleteText.setEnabled(true);
        } else {
            deleteText.setTextColor(Color.parseColor("#8fe72431"));
            deleteText.setEnabled(false);
        }
        // Shows "取消全选" only when every row is selected; an empty list with count 0 stays "全选".
        if (count != 0 && finishedList.size() == count) {
            selectAllText.setText("取消全选");
        } else {
            selectAllText.setText("全选");
        }
    }

    /**
     * Delivered on the main thread, so it may change the lists and adapters directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFMDownLoadEvent(FMDownLoadEvent msg) {
        String action = msg.getAction();
        FMEntity entity = msg.getEntity();

        // A progress update replaces the matching downloading entry with the event's entity and
        // hands the list back to the adapter.
        if ("FMDownloadService.UPDATA".equals(action)) {
            if (downloadingList == null || (downloadingList != null && downloadingList.size() == 0)) {
                return;
            }
            for (int i = 0; i < downloadingList.size(); i++) {
                if (downloadingList.get(i).getListenId() == entity.getListenId()) {
                    downloadingList.set(i, entity);
                    downloadingAdapter.setEntities(downloadingList);
                }
            }
        } else if ("FMDownloadService.FINISH".equals(action)) {
            // With no active downloads there is nothing to match, so the completion is not added
            // to finishedList here.
            if (downloadingList == null || (downloadingList != null && downloadingList.size() == 0)) {
                return;
            }
            // The first match is moved to the end of finishedList; the break stops the loop right
            // after removal, so the index shift does not matter.
            for (int i = 0; i < downloadingList.size(); i++) {
                if (downloadingList.get(i).getListenId() == entity.getListenId()) {
                    FMEntity fmEntity = downloadingList.remove(i);
                    finishedList.add(fmEntity);
                    break;
                }
            }
            if (downloadingList.size() == 0) {
                downloadingLayout.setVisibility(View.GONE);
            } else {
                downloadingLayout.setVisibility(View.VISIBLE);
            }
            finishedAdapter.setEntities(finishedList);
            downloadingAdapter.setEntities(downloadingList);
            // 更新下downloadingListView 的高度
            GridViewUtility.setListHeightBasedOnChildren(downloadingListView, 1);
        } else if (FMDownloadService.DELETE.equals(action)) {
            // Removes the cancelled download from the header list, then hides the section and
            // resizes the nested list if needed.
            if (downloadingList == null || (downloadingList != null && downloadingList.size() == 0)) {
                return;
            }
            for (int i = 0; i < downloadingList.size(); i++) {
                if (downloadingList.get(i).getListenId() == entity.getListenId()) {
                    downloadingList.remove(i);
                }
            }
            if (downloadingList.size() == 0) {
                downloadingLayout.setVisibility(View.GONE);
            } else {
                downloadingLayout.setVisibility(View.VISIBLE);
            }
            downloadingAdapter.setEntities(downloadingList);
            GridViewUtility.setListHeightBasedOnChildren(downloadingListView, 1);
        } else if ("FMDownloadService.START".equals(action)) {
            // A started download replaces its matching entry; the section is then shown or hidden
            // based on the list size.
            if (downloadingList == null || (downloadingList != null && downloadingList.size() == 0)) {
                return;
            }
            for (int i = 0; i < downloadingList.size(); i++) {
                if (downloadingList.get(i).getListenId() == entity.getListenId()) {
                    downloadingList.set(i, entity);
                    downloadingAdapter.setEntities(downloadingList);
                }
            }
            if (downloadingList.size() == 0) {
                downloadingLayout.setVisibility(View.GONE);
            } else {
                downloadingLayout.setVisibility(View.VISIBLE);
            }
            downloadingAdapter.setEntities(downloadingList);
            GridViewUtility.setListHeightBasedOnChildren(downloadingListView, 1);
        } else if ("FMPlayService.UPDATE_LOCAL_PLAY_STATES".equals(action)) {
            // A local play event marks the playing id as 1 and every other completed row as 0.
            int playId = msg.getLocalPlayId();
            for (int i = 0; i < finishedList.size(); i++) {
                FMEntity finishedEntity = finishedList.get(i);
                if (finishedEntity.getListenId() == playId) {
                    finishedEntity.setPlayState(1);
                } else {
                    finishedEntity.setPlayState(0);
                }
            }
            finishedAdapter.notifyDataSetChanged();
        } else if ("FMPlayService.UPDATE_LOCAL_PAUSE_STATES".equals(action)) {
            // A local pause event marks the paused id as 2 and every other completed row as 0.
            int playId = msg.getLocalPlayId();
            for (int i = 0; i < finishedList.size(); i++) {
                FMEntity finishedEntity = finishedList.get(i);
                if (finishedEntity.getListenId() == playId) {
                    finishedEntity.setPlayState(2);
                } else {
                    finishedEntity.setPlayState(0);
                }
            }
            finishedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 显示更多对话框
     */
    private void showPopupMenu() {
        // When the window already exists it is only dismissed here, and the caller shows it again
        // right after, so the window is built once and reused.
        if (popupWindow != null) {
            popupWindow.dismiss();
        } else {
            createPopupWindow();
        }
    }

    /**
     * 创建popupMenu
     */
    private void createPopupWindow() {
        View contentview = View.inflate(this,
                R.layout.popupwindow_more_bg_black_item, null);
        // The last argument makes the window focusable, so it takes the back key and outside
        // touches while it is open.
        popupWindow = new PopupWindow(contentview,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        shareLayout = contentview.findViewById(R.id.ll2);
        deleteLayout = contentview.findViewById(R.id.ll1);

        ((ImageView) (contentview.findViewById(R.id.iv2)))
                .setImageResource(R.mipmap.icon_share_pop);
        ((ImageView) (contentview.findViewById(R.id.iv1)))
                .setImageResource(R.mipmap.speak_delete);

        TextView shareText = contentview.findViewById(R.id.tv2);
        TextView deleteText = contentview.findViewById(R.id.tv1);
        shareText.setText("分享");
        deleteText.setText("删除");
        //设置分享不可见
        shareLayout.setVisibility(View.GONE);
        shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 分享操作
                finishedAdapter.shareListen(selectedEntity.getListenId());
                popupWindow.dismiss();
            }

        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 删除本地文件
                File cover = new File(selectedEntity.getLocalCoverPath());
                File voice = new File(selectedEntity.getLocalVoicePath());
                if (cover.exists()) {
                    cover.delete();
                }
                if (voice.exists()) {
                    voice.delete();
                }
                // 更新内存中记录和条目显示
                if (finishedList.size() >= 1) {
                    finishedList.remove(selectedPosition);
                }
                DownloadDao.getInstance(FMDownloadActivity.this).deleteByListenId(selectedEntity.getListenId());
                finishedAdapter.notifyDataSetChanged();
                popupWindow.dismiss();
            }
        });

        popupWindow.setTouchable(true);

        // Returning false passes every touch on to the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        // A background drawable is needed for a focusable PopupWindow to close on outside touches
        // on older Android versions.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.img_transparent));
    }

    /**
     * 删除
     */
    private void deleteSelected() {
        // Iterator.remove is used because removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        for (Iterator<FMEntity> iterator = finishedList.iterator(); iterator.hasNext(); ) {
            FMEntity entity = iterator.next();
            if (finishedAdapter.getSelectedEntities().containsKey(entity.getListenId() + "")) {
                File cover = new File(entity.getLocalCoverPath());
                File voice = new File(entity.getLocalVoicePath());
                if (cover.exists()) cover.delete();
                if (voice.exists()) voice.delete();
                DownloadDao.getInstance(this).deleteByListenId(entity.getListenId());
                iterator.remove();
            }
        }
        // Clears the selection map before the refresh; setEditMode then leaves select mode,
        // because this path is reached only from the select-mode bottom bar.
        finishedAdapter.getSelectedEntities().clear();
        finishedAdapter.notifyDataSetChanged();
        ToastUtil.show(this, "删除成功~");
        setEditMode(finishedAdapter.isSelectMode());
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, FMDownloadActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts, not auto-repeats of a held key. In select mode it
        // leaves select mode and consumes the key; otherwise the default behaviour closes the
        // screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            if (finishedAdapter.isSelectMode()) {
                setEditMode(finishedAdapter.isSelectMode());
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate so that events are not delivered to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }
}
