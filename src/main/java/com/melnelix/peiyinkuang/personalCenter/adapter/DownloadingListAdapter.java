/*
 * Shows downloads as rows with a name, a progress bar and a state icon, and lets the user pause or
 * resume each one from that icon. Each Video carries its own state string (WAIT, DOWNLOADING,
 * PAUSE or FINISH) and its progress and total as numeric strings. A tap changes the Video's state
 * and sends it in an intent to DownloaderService, using action PAUSE or INIT. On every bind, the
 * adapter also scans the whole list and tells the owning DownLoadingActivity which header mode to
 * show.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.mydownload.service.DownloaderService;
import com.melnelix.peiyinkuang.personalCenter.activity.DownLoadingActivity;
import com.melnelix.peiyinkuang.personalCenter.model.Video;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.NetworkUtils;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.util.ArrayList;

/**
 * 正在下载的listview适配器
 */
public class DownloadingListAdapter extends BaseAdapter {
    /**
     * Kept as the concrete activity type so that getView can call setHeaderPaused and
     * setHeaderStarted on it.
     */
    private DownLoadingActivity activity;
    private ArrayList<Video> videos;

    public DownloadingListAdapter(DownLoadingActivity activity, ArrayList<Video> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadViewHolder holder;
        if (convertView == null) {
            holder = new DownloadViewHolder();
            convertView = View.inflate(activity, R.layout.item_downloading_adapter, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.progressBar = convertView.findViewById(R.id.pb_download);
            holder.stateIcon = convertView.findViewById(R.id.iv_progress);
            convertView.setTag(holder);
        } else {
            holder = (DownloadViewHolder) convertView.getTag();
        }
        int percent;
        Video video = videos.get(position);
        // A total of "0" forces 0% so the division below never divides by zero. Otherwise,
        // progress "512" with total "2048" gives 512*100/2048 = 25. Multiplying before dividing
        // keeps the integer result exact to the percent.
        if ("0".equals(video.getTotal())) {
            percent = 0;
            holder.progressBar.setProgress(percent);
        } else {
            percent = (int) ((Long.parseLong(video.getProgress()) * 100) / Long.parseLong(video.getTotal()));
            holder.progressBar.setProgress(percent);
        }
        holder.nameText.setText(video.getVideoName());
        // The icon shows the action a tap will take: a waiting or running download shows pause, a
        // paused one shows continue.
        if ("WAIT".equals(video.getState())) {
            holder.stateIcon.setImageResource(R.mipmap.icon_course_download_wait);
        } else if ("DOWNLOADING".equals(video.getState())) {
            holder.progressBar.setProgress(percent);
            holder.stateIcon.setImageResource(R.mipmap.icon_course_download_pause);
        } else if ("PAUSE".equals(video.getState())) {
            holder.stateIcon.setImageResource(R.mipmap.icon_course_download_continue);
        } else if ("FINISH".equals(video.getState())) {
            holder.stateIcon.setImageResource(R.mipmap.icon_course_download_finish);
        }
        // Paused rows get a different progress drawable, and every other state gets the normal
        // one. The drawable is set on each bind so recycled rows are reset.
        if ("PAUSE".equals(video.getState())) {
            holder.progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_bar_horizontal3));
        } else {
            holder.progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_bar_horizontal));
        }
        // The listener captures this row's Video, so a tap changes that object inside the shared
        // list directly.
        holder.stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the Video as PAUSE before putting it in the intent, so the service gets
                // the new state. The list is then refreshed so the icon switches to continue.
                if ("WAIT".equals(video.getState()) || "DOWNLOADING".equals(video.getState())) {
                    Intent intent = new Intent(activity, DownloaderService.class);
                    intent.setAction("PAUSE");
                    video.setState("PAUSE");
                    intent.putExtra("video", video);
                    GeneralUtils.startService(activity,intent);
                    notifyDataSetChanged();
                } else if ("PAUSE".equals(video.getState())) {
                    // If GlobalUtil.getPermission returns true, the tap does nothing further.
                    if (GlobalUtil.getPermission(activity)) {
                        return;
                    }
                    // On Wi-Fi the download restarts at once. Otherwise, a dialog asks whether to
                    // continue using mobile data.
                    if (NetworkUtils.isWifiConnected(activity)) {
                        startDownload(video);
                    } else {
                        showConfirmDialog("提示", "不在WIFI环境下载会消耗你的流量，是否继续？", "继续", "取消", video);
                    }
                }
            }
        });
        // One pass over the whole list. If any video is DOWNLOADING or WAIT, the header is set to
        // paused and the loop stops early. Otherwise the loop counts the PAUSE and FINISH entries,
        // and only when every entry is one of those (for example PAUSE, FINISH, PAUSE gives sum 3
        // of 3) is the header set to started. getState() must not be null here, because equals is
        // called on it.
        if (videos.size() > 0) {

            int sum = 0;
            for (int i = 0; i < videos.size(); i++) {
                if (videos.get(i).getState().equals("DOWNLOADING") || "WAIT".equals(videos.get(i).getState())) {
                    activity.setHeaderPaused();
                    break;
                } else if (videos.get(i).getState().equals("PAUSE") || videos.get(i).getState().equals("FINISH")) {
                    sum += 1;
                }
            }
            if (sum == videos.size()) {
                activity.setHeaderStarted();
            }
        }
        return convertView;
    }

    private static class DownloadViewHolder {
        private TextView nameText;
        private ProgressBar progressBar;
        private ImageView stateIcon;
    }

    /**
     * Puts the Video back in the WAIT state and sends it with the INIT action. This path calls
     * activity.startService directly, while pausing goes through GeneralUtils.startService.
     */
    private void startDownload(Video video) {
        video.setState("WAIT");
        Intent intent = new Intent(activity, DownloaderService.class);
        intent.putExtra("video", video);
        intent.setAction("INIT");
        activity.startService(intent);
    }

    /**
     * Only the positive button starts the download. Both buttons close the dialog.
     */
    private void showConfirmDialog(String title, String message, String confirm, String cancel, final Video video) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload(video);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Replaces the whole list and redraws, so later taps work on the new Video objects.
     */
    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }
}
