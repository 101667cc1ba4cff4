/*
 * Shows the lessons of one course with their download state. It takes the course name and lesson
 * list from the JSON string passed in at creation. onCreateView parses that string, builds one
 * Video per lesson into videos, overlays any row the download table holds under the same course
 * folder, and then hands the list to the adapter. Later download changes arrive on the main thread
 * as CourseDownLoadEvent and are written into the same Video objects before the adapter is
 * redrawn. The bus registration lasts from onCreate to onDestroy, longer than the view's life.
 */
package com.melnelix.peiyinkuang.personalCenter.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.event.CourseDownLoadEvent;
import com.melnelix.peiyinkuang.mydownload.dao.DownloadDao;
import com.melnelix.peiyinkuang.personalCenter.adapter.MyCourseDetailVideoListAdapter;
import com.melnelix.peiyinkuang.personalCenter.model.Video;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * "课程详情" tab of MyCourseDetailActivity: the lessons of the course (the list of the
 * selectMyCourseById answer the activity passes in), each with its download state.
 */
public class MyCourseDetailFragment extends BaseFragment {

    private String courseId;
    /**
     * The raw answer string; it is parsed again each time the view is created.
     */
    private String data;
    /**
     * Set from data before loadVideos runs, because it names the download folder queried there; it
     * is also given to the adapter.
     */
    private String courseName;
    /**
     * Shared with the adapter, which sees changes made here directly, so notifyDataSetChanged must
     * follow any change.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private MyCourseDetailVideoListAdapter adapter;

    public static MyCourseDetailFragment newInstance(String courseId, String data) {
        MyCourseDetailFragment fragment = new MyCourseDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("courseId", courseId);
        bundle.putString("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            courseId = getArguments().getString("courseId");
            data = getArguments().getString("data");
        }
        // Registered here rather than in onCreateView, so events can arrive while no view exists.
        // The handler checks adapter to cover the time before the first view is built.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_course_detail, container, false);
        TextView nameText = rootView.findViewById(R.id.tv_course_name);
        RecyclerView recyclerView = rootView.findViewById(R.id.rcv);

        ApiParams params = new ApiParams(data);
        courseName = params.getString("courseName", "");
        nameText.setText(courseName);
        // Must run after courseName is set, since it looks up download rows by that name. It also
        // runs before the adapter is built, so the first draw already has the list.
        loadVideos(params.getList());

        // Each new view gets a new adapter over the same list object.
        adapter = new MyCourseDetailVideoListAdapter(getContext(), videos, courseName);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * One Video a lesson; a lesson already in the download table takes its state and progress
     * from there (the table keys a video by its lesson id in course_id).
     */
    private void loadVideos(List list) {
        videos.clear();
        if (list == null) {
            return;
        }
        // Every row saved under this course folder name is fetched once and then scanned for each
        // lesson.
        List<Video> queued = DownloadDao.getInstance(getContext().getApplicationContext()).getVideosByDir(courseName);
        for (Object item : list) {
            Map lesson = (Map) item;
            // Missing keys become empty strings, so getId is never null for these videos.
            String id = lesson.get("id") != null ? lesson.get("id").toString() : "";
            String name = lesson.get("videoName") != null ? lesson.get("videoName").toString() : "";
            String url = lesson.get("videoUrl") != null ? lesson.get("videoUrl").toString() : "";
            // Defaults for a lesson not yet in the table: progress "0", state INIT and no total.
            Video video = new Video(id, name, url, "0", "INIT", null, courseName);
            // There is no break, so if several rows share an id, the last one read decides. For
            // example, a saved row for id 12 with a null progress gives that lesson the row's
            // state and total, and progress "0".
            for (Video row : queued) {
                if (id.equals(row.getId())) {
                    video.setState(row.getState());
                    video.setProgress(row.getProgress() == null ? "0" : row.getProgress());
                    video.setTotal(row.getTotal());
                }
            }
            videos.add(video);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCourseDownLoadEvent(CourseDownLoadEvent event) {
        Video changed = event.getVideo();
        if (changed == null || adapter == null) {
            return;
        }
        // Each video with the event video's id takes the event's action as its state, plus the new
        // progress and total. An id from another course matches nothing, but the list is still
        // redrawn.
        for (Video video : videos) {
            if (video.getId().equals(changed.getId())) {
                video.setState(event.getAction());
                video.setProgress(changed.getProgress());
                video.setTotal(changed.getTotal());
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
