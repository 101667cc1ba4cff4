/*
 * Shows the rows kept by DownloadDao as a download list, with a header row that starts or pauses
 * every download. Header taps, row long-presses and the dialogs they open change DAO state and
 * DownloaderService, then reload the list from the DAO. Progress and completion arrive as
 * CourseDownLoadEvent posts on the main thread. The activity registers with EventBus at the end of
 * onCreate and unregisters in onDestroy.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.CourseDownLoadEvent;
import com.melnelix.peiyinkuang.mydownload.dao.DownloadDao;
import com.melnelix.peiyinkuang.mydownload.service.DownloaderService;
import com.melnelix.peiyinkuang.personalCenter.adapter.DownloadingListAdapter;
import com.melnelix.peiyinkuang.personalCenter.model.Video;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.NetworkUtils;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownLoadingActivity extends BaseWhiteStatusActivity{
  private ListView listView;
  private DownloadDao downloadDao;
  /**
   * Rows in list order. Entry i sits at list position i + 1 because the header takes position 0.
   */
  private ArrayList<Video> videos;
  private DownloadingListAdapter adapter;
  /**
   * Inflated once per activity and reused by every later loadVideos call.
   */
  private View headerView;
  private TextView headerText;
  private ImageView headerIcon;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_down_loading);
    // The DAO must exist before loadVideos runs. Listeners are attached after the first load.
    downloadDao = DownloadDao.getInstance(getApplicationContext());
    initViews();
    loadVideos();
    initListeners();
    EventBus.getDefault().register(this);
  }

  private void initViews() {
    TextView titleTv =  findViewById(R.id.titleTt);
    titleTv.setText("下载列表");

    listView = findViewById(R.id.lsv);
  }

  private void loadVideos() {
    // Each call rebuilds the adapter from the DAO. A null result leaves the list as it was.
    videos = downloadDao.listAllVideos();
    if (videos != null && videos.size() != 0) {
      adapter = new DownloadingListAdapter(DownLoadingActivity.this, videos);
      if (headerView == null) {
        headerView = View.inflate(DownLoadingActivity.this, R.layout.item_download_header, null);
        listView.addHeaderView(headerView);
        headerText = findViewById(R.id.tv_header);
        headerIcon = findViewById(R.id.iv_header);
      }
      // The header label follows DAO state. With no active rows it offers start all with the play
      // icon; otherwise it offers pause all with the pause icon.
      if (downloadDao.countActive() == 0) {
        headerText.setText("全部开始");
        headerIcon.setImageResource(R.mipmap.btn_play);
      } else {
        headerText.setText("全部暂停");
        headerIcon.setImageResource(R.mipmap.btn_pause);
      }
      listView.setAdapter(adapter);
    } else if (videos != null && videos.size() == 0) {
      if (headerView != null) {
        headerView.setVisibility(View.GONE);
      }
      listView.setAdapter(null);
    }
  }

  private void initListeners() {
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the header toggling start all / pause all
        if (position == 0) {
          // A header tap does nothing while the DAO holds no rows.
          if (downloadDao.countAll() == 0) {
            return;
          }
          if (downloadDao.countActive() == 0) {
            // When GlobalUtil.getPermission returns true, the tap ends here without starting
            // anything.
            if (GlobalUtil.getPermission(DownLoadingActivity.this)) {
              return;
            }
            // On Wi-Fi, downloads start at once. Otherwise a dialog asks before using mobile data,
            // and its positive button calls startAll.
            if (NetworkUtils.isWifiConnected(DownLoadingActivity.this)) {
              startAll();
            } else {
              showDoubleChoiceDialog("提示", "不在WIFI环境下载会消耗你的流量，是否继续？", "继续", "取消");
            }
          } else {
            pauseAll();
          }
        }
      }
    });

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so position 1 maps to videos.get(0). Positions past the last
        // video are ignored.
        if (position != 0 && position <= videos.size()) {
          Video video = videos.get(position - 1);
          showDeleteDialog("提示", "是否删除该下载任务？", "删除", "取消", video);
        }
        // Returning false leaves the long press unconsumed.
        return false;
      }
    });
  }

  public void startAll() {
    // Paused rows are resumed in the DAO before DownloaderService is started with the INIT action.
    // The header then offers pause all.
    downloadDao.resumePaused();
    videos = downloadDao.listAllVideos();
    Intent intent = new Intent(DownLoadingActivity.this, DownloaderService.class);
    intent.setAction("INIT");
    GeneralUtils.startService(this, intent);
    setHeaderPaused();
  }

  public void pauseAll() {
    // Active rows are paused in the DAO first. Then the service's current transfer call is
    // cancelled and its static reference cleared, and the adapter is handed the reloaded rows.
    downloadDao.pauseActive();
    if (DownloaderService.currentTask != null) {
      DownloaderService.currentTask.getCall().cancel();
      DownloaderService.currentTask = null;
    }
    videos = downloadDao.listAllVideos();
    adapter.setVideos(videos);
    setHeaderStarted();
  }

  /**
   * 删除下载任务
   */
  private void pauseVideo(Video video) {
    // The service receives a PAUSE intent carrying the video, whose state is set to the same
    // action text. Only after that is the row removed from the DAO by course_id.
    Intent activeIntent = new Intent(DownLoadingActivity.this, DownloaderService.class);
    activeIntent.setAction("PAUSE");
    video.setState(activeIntent.getAction());
    activeIntent.putExtra("video", video);
    GeneralUtils.startService(this, activeIntent);
    downloadDao.delete("course_id=?", new String[]{video.getId()});
  }

  /**
   * Used while downloads run, so the header offers pause all.
   */
  public void setHeaderPaused() {
    headerText.setText("全部暂停");
    headerIcon.setImageResource(R.mipmap.btn_pause);
  }

  /**
   * Used while nothing runs, so the header offers start all.
   */
  public void setHeaderStarted() {
    headerText.setText("全部开始");
    headerIcon.setImageResource(R.mipmap.btn_play);
  }

  /**
   * 仅WIFI情况下，不在wifi环境下弹出提示
   */
  private void showDoubleChoiceDialog(String title, String message, String positiveButton,
                                      String negativeButton) {
    final DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(DownLoadingActivity.this);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        startAll();
        dialog.dismiss();
      }
    });

    builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    builder.create().show();
  }

  /**
   * 点击删除单个下载任务弹出提示
   */
  private void showDeleteDialog(String title, String message, String positiveButton,
                                String negativeButton, final Video video) {
    final DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(DownLoadingActivity.this);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Deleting one task pauses every download, then loadVideos rebuilds the list without the
        // deleted row. The remaining downloads restart only from the header.
        pauseVideo(video);
        pauseAll();
        loadVideos();
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.create().show();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCourseDownLoadEvent(CourseDownLoadEvent event) {
    String action = event.getAction();
    Video video = event.getVideo();
    // For DOWNLOADING, the row with the same id is replaced by the event's video so the adapter
    // shows fresh progress. For FINISH, that row is removed from the list.
    if ("DOWNLOADING".equals(action)) {
      if (videos != null && videos.size() != 0) {
        for (int i = 0; i < videos.size(); i++) {
          if (videos.get(i).getId().equals(video.getId())) {
            videos.set(i, video);
            adapter.setVideos(videos);
          }
        }
      }
    } else if ("FINISH".equals(action)) {
      if (videos != null && videos.size() != 0) {
        for (int i = 0; i < videos.size(); i++) {
          if (videos.get(i).getId().equals(video.getId())) {
            videos.remove(i);
            adapter.setVideos(videos);
          }
        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // After this, EventBus stops delivering download events to the destroyed activity.
    EventBus.getDefault().unregister(this);
  }
}
