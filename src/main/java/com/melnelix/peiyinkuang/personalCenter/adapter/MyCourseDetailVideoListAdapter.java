/*
 * Lists the videos of one course with download controls and playback. The constructor scans the
 * course's download folder and marks each video whose .mp4 file exists as "FINISH". Binding maps
 * the Video state string (INIT, WAIT, DOWNLOADING, PAUSE, anything else treated as finished) to a
 * state icon and a progress bar. Taps on the state icon start, pause or resume a download by
 * sending an intent with action "INIT" or "PAUSE" to DownloaderService, or open the finished-files
 * screen. Off Wi-Fi, playing, starting and resuming first ask for confirmation. Video objects in
 * mData are changed in place, and the whole list is redrawn after each state change.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.mydownload.dao.DownloadDao;
import com.melnelix.peiyinkuang.mydownload.service.DownloaderService;
import com.melnelix.peiyinkuang.personalCenter.activity.FinishDownloadActivity;
import com.melnelix.peiyinkuang.personalCenter.model.DirInfo;
import com.melnelix.peiyinkuang.personalCenter.model.DownFile;
import com.melnelix.peiyinkuang.personalCenter.model.Video;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.NetworkUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyCourseDetailVideoListAdapter extends RcvBaseAdapter<Video> {

    /**
     * Names the course folder under MY_DOWNLOAD_PATH and is stamped onto a video as its course
     * when a new download is queued.
     */
    private String courseName;
    /**
     * Used only through countAll(): a new download is queued only when it returns 0.
     */
    private DownloadDao downloadDao;

    public MyCourseDetailVideoListAdapter(Context context, ArrayList<Video> dirList, String courseName) {
        super(context, dirList);
        this.courseName = courseName;
        // The disk scan runs once, before downloadDao is set. It only touches mData and files,
        // so this order works. Files that appear later are not picked up by this adapter instance.
        scanDownloadedFiles();
        downloadDao = DownloadDao.getInstance(getContext().getApplicationContext());
    }


    /**
     * 扫描下载文件
     */
    private void scanDownloadedFiles() {
        // This is the adapter's own list, not a copy, so states set below change the Video objects
        // that get bound.
        List<Video> videoList = mData;
        File file = new File(GlobalUtil.MY_DOWNLOAD_PATH + courseName);

        // When the folder is missing or cannot be listed, every video keeps the state it was
        // given.
        if (!file.exists()) {
            return;
        }

        File[] files = file.listFiles();

        if (files == null) {
            return;
        }
        List<DownFile> finishDownlist = new ArrayList<>();


        if (files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file1 = files[i];
                String name = file1.getName();
                // Keeps names longer than five characters that end in ".mp4"; for example,
                // "Intro.mp4" passes.
                if (name.length() > 5 && ".mp4".equals(name.substring(name.length() - 4, name.length()))) {
                    finishDownlist.add(new DownFile(file1.getName(), file1.getPath(), false));
                }
            }

            // Matching is by exact name: a video named "Lesson 1" becomes FINISH only if "Lesson
            // 1.mp4" is in the folder. Every video is compared with every file.
            for (int i = 0; i < videoList.size(); i++) {
                for (int j = 0; j < finishDownlist.size(); j++) {
                    if ((videoList.get(i).getVideoName() + ".mp4").equals(finishDownlist.get(j).getName())) {
                        videoList.get(i).setState("FINISH");
                    }
                }
            }
        }

    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.play_video_item);
    }


    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        final Video video = mData.get(position);
        // The row index is stored on the Video before that object can be sent to
        // DownloaderService.
        video.setPosition(position);

        String pro = video.getProgress();
        String total = video.getTotal();

        int progress;

        // The bar shows a whole percentage: a progress of "250" and a total of "1000" give
        // (int)(25000.0 / 1000) = 25. With no total, the bar shows 0.
        if (total == null) {
            progress = 0;
        } else {
            progress = (int) (Long.parseLong(pro) * 100.0 / Long.parseLong(total));
        }
        viewHolder.nameText.setText(video.getVideoName());


        // Any state other than the four named here, including FINISH and null, is drawn as
        // finished with the bar hidden.
        if ("INIT".equals(video.getState())) {
            viewHolder.stateIcon.setImageResource(R.mipmap.icon_course_download);
            viewHolder.progressBar.setVisibility(View.GONE);
        } else if ("WAIT".equals(video.getState())) {
            viewHolder.stateIcon.setImageResource(R.mipmap.icon_course_download_wait);
            viewHolder.progressBar.setProgress(progress);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else if ("DOWNLOADING".equals(video.getState())) {
            viewHolder.progressBar.setProgress(progress);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.stateIcon.setImageResource(R.mipmap.icon_course_download_pause);
        } else if ("PAUSE".equals(video.getState())) {
            viewHolder.progressBar.setProgress(progress);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.stateIcon.setImageResource(R.mipmap.icon_course_download_continue);
        } else {
            viewHolder.stateIcon.setImageResource(R.mipmap.icon_course_download_finish);
            viewHolder.progressBar.setVisibility(View.GONE);
        }
        // Holders are recycled, so the drawable is set on every bind: paused rows get their own
        // drawable, and all other rows get the default.
        if ("PAUSE".equals(video.getState())) {
            viewHolder.progressBar.setProgressDrawable(GeneralUtils.getDrawables(R.drawable.progress_bar_horizontal3));
        } else {
            viewHolder.progressBar.setProgressDrawable(GeneralUtils.getDrawables(R.drawable.progress_bar_horizontal));
        }


        viewHolder.playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(video);
            }
        });


        // The state is read when the tap happens, not when the row was bound, so the action
        // follows the Video's current state.
        viewHolder.stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("INIT".equals(video.getState())) {
                    // When getPermission returns true, the tap stops here and no download is
                    // queued.
                    if (GlobalUtil.getPermission(getContext())) {
                        return;
                    }
                    if (NetworkUtils.isWifiConnected(getContext())) {
                        startDownload(video);
                    } else {
                        // Confirming this dialog makes the same countAll() check for a new
                        // download that startDownload does.
                        showEnqueueWarningDialog("提示", "不在WIFI环境下载会消耗你的流量，是否继续？", "继续", "取消", video);
                    }
                } else if ("WAIT".equals(video.getState()) || "DOWNLOADING".equals(video.getState())) {//暂停
                    // The state becomes PAUSE locally before the service is told, so the redraw
                    // below already shows the row as paused.
                    video.setState("PAUSE");
                    Intent intent = new Intent(getContext(), DownloaderService.class);
                    intent.putExtra("video", video);
                    intent.setAction("PAUSE");
                    GeneralUtils.startService(getContext(), intent);
                    notifyDataSetChanged();

                } else if ("PAUSE".equals(video.getState())) {//继续
                    if (GlobalUtil.getPermission(getContext())) {
                        return;
                    }
                    if (NetworkUtils.isWifiConnected(getContext())) {
                        // Resuming skips the countAll() limit that a new download must pass.
                        resumeDownload(video);
                        notifyDataSetChanged();
                    } else {
                        showEnqueueWarningDialog("提示", "不在WIFI环境下载会消耗你的流量，是否继续？", "继续", "取消", video);

                    }
                } else {//已完成
                    openFinishedDir(video);
                }

            }
        });

        // A tap elsewhere on the row opens the folder for finished videos and streams the video in
        // every other state.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("FINISH".equals(video.getState())) {
                    openFinishedDir(video);
                } else {
                    playVideo(video);
                }
            }
        });
    }


    /*
     *查看已下载的文件
     */
    private void openFinishedDir(Video video) {
        // The DirInfo points at the whole course folder, with a cover image path built from the
        // video's course name.
        Intent intent = new Intent(getContext(), FinishDownloadActivity.class);
        DirInfo info = new DirInfo();
        info.setName(courseName);
        info.setPicPath(GlobalUtil.MY_PICTURE_PATH + video.getCourse() + ".jpg");
        File file = new File(GlobalUtil.MY_DOWNLOAD_PATH + courseName);
        info.setPath(file.getAbsolutePath());
        intent.putExtra("dirInfo", info);
        getContext().startActivity(intent);
    }

    /*
     *播放视频
     */
    private void playVideo(Video video) {
        // On Wi-Fi, playback of the remote URL starts at once; otherwise the same intent is
        // started only after the user confirms in the dialog.
        if (NetworkUtils.isWifiConnected(getContext())) {
            getContext().startActivity(MediaPlayerActivity.createIntentWithName(getContext(), video.getUrl(), "NETWORK_VIDEO", video.getVideoName(), -1));
        } else {
            showPlayWarningDialog("提示", "不在WIFI环境播放会消耗你的流量，是否继续播放？", "播放", "取消", video);
        }
    }

    /**
     * 重新下载
     */
    private void resumeDownload(Video video) {
        // A resume sends the same "INIT" request with state WAIT that a new download uses; callers
        // redraw the list afterwards.
        video.setState("WAIT");
        Intent intent = new Intent(getContext(), DownloaderService.class);
        intent.putExtra("video", video);
        intent.setAction("INIT");
        getContext().startService(intent);
    }

    /**
     * 开始下载
     */
    private void startDownload(Video video) {
        // Only one download is allowed at a time: the video is queued only when countAll() returns
        // 0; otherwise a toast asks the user to finish the current download first.
        if (downloadDao.countAll() == 0) {
            video.setCourse(courseName);
            video.setState("WAIT");
            Intent intent = new Intent(getContext(), DownloaderService.class);
            intent.putExtra("video", video);
            intent.setAction("INIT");
            GeneralUtils.startService(getContext(), intent);
            notifyDataSetChanged();
        } else {
            ToastUtil.show(getContext(), "别太贪心哦，下完一个再下另一个吧~");
        }
    }

    /**
     * 播放提醒对话框
     */
    private void showPlayWarningDialog(String title, String message, String positiveString, String negativeString, Video video) {

        // The positive button starts playback and then dismisses the dialog; the negative button
        // only dismisses it.
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getContext().startActivity(MediaPlayerActivity.createIntentWithName(getContext(), video.getUrl(), "NETWORK_VIDEO", video.getVideoName(), -1));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * wifi环境提醒下载对话框
     */
    private void showEnqueueWarningDialog(String title, String message, String positiveString, String negativeString, Video video) {

        // This dialog serves both a new download from INIT and the resume of a paused one; the
        // positive handler tells them apart.
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // resumeDownload changes the state, so remember whether this is a new download
                boolean isNewDownload = "INIT".equals(video.getState());
                if (isNewDownload) {
                    if (downloadDao.countAll() != 0) {
                        ToastUtil.show(getContext(), "别太贪心哦，下完一个再下另一个吧~");
                        dialog.dismiss();
                        return;
                    }
                    video.setCourse(courseName);
                }
                resumeDownload(video);
                // Only new downloads get the toast. The list is redrawn for both a new download and
                // a resumed paused item.
                if (isNewDownload) {
                    ToastUtil.show("已加入下载队列");
                }
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * The view fields are private, so only the enclosing adapter reads them while binding.
     */
    public static class ViewHolder extends BaseViewHolder {
        //使用"holder.rootView"可以访问整个Item的View
        private View rootView;
        private ImageView playImage;
        private ImageView stateIcon;
        private TextView nameText;
        private ProgressBar progressBar;

        public ViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            playImage = rootView.findViewById(R.id.playImageView);
            stateIcon = rootView.findViewById(R.id.iv_progress);
            nameText = rootView.findViewById(R.id.tv_resouce_name);
            progressBar = rootView.findViewById(R.id.pb);
        }
    }
}
