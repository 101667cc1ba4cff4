/*
 * Binds each group-task map to a row showing the cover image, the video name, a completed-count
 * line and a state button. Most values are read under a camelCase key first and a snake_case key
 * second, so maps using either key style render the same way. The button's action depends on the
 * completion status and on whether the map holds a dubList. A completed task does nothing. A task
 * without a dubList opens the dubbing screen once the record-audio permission is held, and a task
 * with one opens the work-selection screen. Tapping the row opens the finish screen with the whole
 * map as JSON plus the adapter's group fields, and tapping the cover previews the video in a
 * popup.
 */
package com.melnelix.peiyinkuang.txIM.adapter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskFinishActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskSelectWorkActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 群任务列表适配器
 */
public class GroupTaskListAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    /**
     * Used only as display text in the count line and as a bundle value, so it is never parsed as
     * a number.
     */
    private String allCount; //团员任务总人数
    private String groupId; //群组ID
    private String groupName; //群名称
    private String createUserIden;
    /**
     * The value "1" switches on the work-state label logic in getView. The tag is also forwarded
     * to both the dubbing screen and the finish screen.
     */
    private String tag;

    public GroupTaskListAdapter(Context context, List<Map<String, Object>> items, String allCount, String tag,
                                String groupId, String groupName, String createUserIden) {
        this.context = context;
        // The list is kept by reference, so the caller's later edits to it show up once the
        // adapter is redrawn.
        this.items = items;
        this.allCount = allCount;
        this.groupId = groupId;
        this.groupName = groupName;
        this.createUserIden = createUserIden;
        this.tag = tag;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView and getItem are not reached for it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GroupTaskViewHolder holder;
        if (convertView == null) {
            // With a null root the attach flag has no effect, and the row's own layout params are
            // not applied from a parent.
            convertView = inflater.inflate(R.layout.item_group_task_list_item, null, true);
            holder = new GroupTaskViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupTaskViewHolder) convertView.getTag();
        }
        final Map<String, Object> item = items.get(position);
        final String coverPath;
        // A missing cover key gives an empty string, so the image URL becomes the bare base
        // address.
        if (item.get("coverPath") == null) {
            coverPath = "";
        } else {
            coverPath = item.get("coverPath").toString();
        }
        final String previewPath;
        if (item.get("videoPath") == null) {
            previewPath = "";
        } else {
            previewPath = item.get("videoPath").toString();
        }
        final String videoName;
        // The camelCase key wins when both keys are present; if neither is present the row shows
        // "未知".
        if (item.get("videoName") == null) {
            if (item.get("video_name") == null) {
                videoName = "未知";
            } else {
                videoName = item.get("video_name").toString();
            }
        } else {
            videoName = item.get("videoName").toString();
        }
        final String videoId;
        if (item.get("videoId") == null) {
            if (item.get("video_id") == null) {
                videoId = "";
            } else {
                videoId = item.get("video_id").toString();
            }
        } else {
            videoId = item.get("videoId").toString();
        }
        final int status;
        // The cast needs the stored value to be an Integer box; another Number type such as Double
        // fails the cast. A missing value counts as not completed.
        if (item.get("completeStatus") == null) {
            if (item.get("complete_state") == null) {
                status = 0;
            } else {
                status = (int) item.get("complete_state");
            }
        } else {
            status = (int) item.get("completeStatus");
        }
        final int completeCount;
        if (item.get("completeCount") == null) {
            if (item.get("complete_count") == null) {
                completeCount = 0;
            } else {
                completeCount = (int) item.get("complete_count");
            }
        } else {
            completeCount = (int) item.get("completeCount");
        }
        final String matchId;
        if (item.get("matchId") == null) {
            if (item.get("match_id") == null) {
                matchId = "";
            } else {
                matchId = item.get("match_id").toString();
            }
        } else {
            matchId = item.get("matchId").toString();
        }
        // The mode depends on whether the key is present, not on the list's size, so an empty
        // dubList still selects the "去完成" path.
        final List<Map<String, Object>> dubList = (List<Map<String, Object>>) item.get("dubList");
        // A status of 1 (any value above 0) gives a grey, disabled "已完成" button. A status of 0
        // gives an enabled pink button whose text depends on dubList.
        if (status > 0) {
            holder.taskStateButton.setBackgroundResource(R.drawable.switch_no_check_bg);
            holder.taskStateButton.setText("已完成");
            holder.taskStateButton.setTextColor(context.getResources().getColor(R.color.gray_cf));
            holder.taskStateButton.setEnabled(false);
        } else {
            holder.taskStateButton.setBackgroundResource(R.drawable.selector_btn_pink);
            holder.taskStateButton.setTextColor(context.getResources().getColor(R.color.white));
            holder.taskStateButton.setEnabled(true);
            if (dubList == null) {
                holder.taskStateButton.setText("去配音");
            } else {
                holder.taskStateButton.setText("去完成");
            }
        }
        // The label is shown only for unfinished tasks that already have a dubList. For any other
        // tag its visibility is never touched here.
        if ("1".equals(tag)) {
            if (status > 0) {
                holder.workStateText.setVisibility(View.GONE);
            } else {
                if (dubList == null) {
                    holder.workStateText.setVisibility(View.GONE);
                } else {
                    holder.workStateText.setVisibility(View.VISIBLE);
                }
            }
        }
        GlobalUtil.imageLoad(holder.coverImage, "https://cdn.example" + coverPath);
        holder.videoNameText.setText(videoName);
        // For example, completeCount 3 and allCount "10" give "3/10人完成任务".
        holder.finishCountText.setText(completeCount + "/" + allCount + "人完成任务");
        holder.taskStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This repeats the disabled state set above as a guard inside the handler.
                if (status > 0) { //已完成
                    return;
                }
                if (dubList == null) {
                    // An empty videoId makes the tap do nothing.
                    if (!"".equals(videoId)) {
                        if (PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
                            startDubActivity(videoId, matchId);
                        } else {
                            // If permission is granted later, the dubbing screen opens from the
                            // callback. If it is denied, a dialog appears whose second button
                            // jumps to the app's settings page.
                            PermissionUtils.permission(Manifest.permission.RECORD_AUDIO).callback(
                                    new PermissionUtils.SimpleCallback() {
                                        @Override
                                        public void onGranted() {
                                            startDubActivity(videoId, matchId);
                                        }

                                        @Override
                                        public void onDenied() {
                                            GeneralUtils.showToastDialog(context, "", GeneralUtils.getString(R.string.recording_without_permission),
                                                    "取消", "去设置", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            PermissionUtils.jumpToSetting(context);
                                                        }
                                                    });
                                        }
                                    }).request();
                        }
                    }
                } else {
                    // The cast requires dubList to be an actual ArrayList instance; another List
                    // type throws here.
                    context.startActivity(GroupTaskSelectWorkActivity.createIntent(context, groupId, groupName,
                            matchId, coverPath, (ArrayList<Map<String, Object>>) dubList, videoId, videoName));
                }
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                // The full map is serialized, including dubList and any keys not unpacked above,
                // so the finish screen gets every field.
                String json = gson.toJson(item);
                Bundle bundle = new Bundle();
                bundle.putString("data", json);

                bundle.putString("matchId", matchId);
                bundle.putString("groupId", groupId);
                // This key alone is snake_case, unlike the other bundle keys.
                bundle.putString("cover_path", coverPath);
                bundle.putString("groupName", groupName);
                bundle.putString("allCount", allCount);
                bundle.putString("videoName", videoName);
                bundle.putString("createUserIden", createUserIden);
                bundle.putString("tag", tag);
                context.startActivity(GroupTaskFinishActivity.createIntent(context, bundle));
            }
        });
        holder.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty preview path shows the failure toast instead of opening a popup.
                if (!TextUtils.isEmpty(previewPath)) {
                    previewVideo(previewPath, videoName, v);
                } else {
                    ToastUtil.show(context, "预览视频失败~");
                }
            }
        });
        return convertView;
    }

    /**
     * Called both directly and from the permission callback. It reads groupId and tag from the
     * adapter's fields at call time.
     */
    private void startDubActivity(String videoId, String matchId) {
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putString("groupId", groupId);
        bundle.putString("matchId", matchId);
        bundle.putString("tag", tag);
        context.startActivity(DubActivity.createIntent(context, bundle));
    }

    /**
     * 预览视频
     *
     * @param previewPath 视频的路径
     */
    private void previewVideo(String previewPath, String caption, View view) {
        // Only spaces are encoded, so "a b.mp4" becomes "a%20b.mp4" and other characters pass
        // through unchanged.
        previewPath = previewPath.replace(" ", "%20");
        VideoPreviewView videoPreviewView = new VideoPreviewView(context, previewPath, caption);
        // The player is set up before its buttons are hidden, and the preview is anchored to the
        // tapped cover view.
        videoPreviewView.initPlayView();
        videoPreviewView.setBtnViewVisibility(View.GONE);
        videoPreviewView.startPreview(view);
    }

    /**
     * Created once per inflated row and kept in the view's tag, so recycled rows skip the
     * findViewById lookups.
     */
    public static class GroupTaskViewHolder {
        public View rootView;
        public TextView workStateText; //作品状态
        public SelectableRoundedImageView coverImage; //封面图
        public TextView videoNameText; //原片名字
        public TextView taskStateButton; //状态
        public TextView finishCountText; //完成人数
        public RelativeLayout picContainer;

        public GroupTaskViewHolder(View rootView) {
            this.rootView = rootView;
            coverImage = (SelectableRoundedImageView) rootView.findViewById(R.id.iv_pic);
            workStateText = (TextView) rootView.findViewById(R.id.tv_work_state);
            picContainer = (RelativeLayout) rootView.findViewById(R.id.rl_pic);
            taskStateButton = (TextView) rootView.findViewById(R.id.tv_task_state);
            finishCountText = (TextView) rootView.findViewById(R.id.tv_task_finish_count);
            videoNameText = (TextView) rootView.findViewById(R.id.tv_video_name);

            // The cover width is 94dp converted to pixels, then scaled by 1.8. For example, at
            // density 2 this gives 188px × 1.8 = 338.4, truncated to 338.
            LayoutUtils.setLayoutWidth(coverImage, (int)(DensityUtil.dip2px(rootView.getContext(), 94) * 1.8));
        }
    }
}
