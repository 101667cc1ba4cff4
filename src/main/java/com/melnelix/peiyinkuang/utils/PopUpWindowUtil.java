/*
 * Builds and shows the app's popup windows: two sheets listing the videos picked into the shared
 * static TaskSelectVideoUtil.videoList, a praise breakdown card and a listening-test result card,
 * plus a drop-down placement helper. Each popup inflates its layout, fills its views, creates a
 * focusable PopupWindow and wires its buttons. The video sheets re-read the shared list's size
 * after each clear or delete and push the new count either into the views and adapters the caller
 * passed in or out as a VideoSelectEvent on the default EventBus. The card popups dim the host
 * window through setBackgroundAlpha before showing, and every popup here restores full opacity
 * from its dismiss listener.
 */
package com.melnelix.peiyinkuang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.event.VideoSelectEvent;
import com.melnelix.peiyinkuang.competition.activity.VideoSelectComfirmActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupNewTaskActivity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupNewTaskRVAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.SelectedVideoAdapter2;
import com.melnelix.peiyinkuang.txIM.listener.ItemDeleteListener;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PopUpWindowUtil {

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */

    public static void setBackgroundAlpha(Context context, float bgAlpha) {
        // The cast needs an Activity, so any other Context throws ClassCastException. The alpha
        // covers the whole window, from 0 (transparent) to 1 (opaque), and it stays until set
        // again, which is why each popup's dismiss listener puts it back to 1.
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        window.setAttributes(lp);
    }

    /**
     * 添加视频popWindow
     */
    public static void showSelectedVideoPopup(final View parent, final Context context, final String groupId, final String group_name, final List<RecyclerView.Adapter> adapters, final  List<TextView> countTextViews, final TextView todo) {
        View view = View.inflate(context, R.layout.popwind_newtask_video_comfirm, null);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        final TextView tv_select_video_count = (TextView) view.findViewById(R.id.tv_select_video_count);
        TextView tv_clean_video = (TextView) view.findViewById(R.id.tv_clean_video);
        GridView gv_selected_video = (GridView) view.findViewById(R.id.gv_selected_video);
        final TextView tv_task_next = (TextView) view.findViewById(R.id.tv_task_next);
        // The count label comes from the size of the shared static list, against a fixed cap of 6.
        // For example, 3 selected videos show "(3/6)".
        tv_select_video_count.setText("(" + TaskSelectVideoUtil.videoList.size() + "/6)");
        // The next button is one third of the screen width, for example 360 px on a 1080 px wide
        // screen.
        LayoutUtils.setLayoutWidth(tv_task_next, ScreenUtils.getScreenWidth() / 3);
        final SelectedVideoAdapter2 selectedAdapter = new SelectedVideoAdapter2(context);
        gv_selected_video.setAdapter(selectedAdapter);

        // The height is the screen width plus 88 dp in pixels, not a share of the screen height.
        // The last argument makes the popup focusable, so it takes key and back presses.
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.getScreenWidth()+ DensityUtil.dip2px(context,88), true);
        popupWindow.setAnimationStyle(R.style.PopupEnterAndExit);
        popupWindow.setTouchable(true);
        // A background drawable is set together with outside-touchable, which PopupWindow needs on
        // older platform versions before a touch outside dismisses it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);

        tv_clean_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Nothing is cleared here. The list is emptied only when the confirm button of the
               // dialog runs setData.
               showCustomDialog("提示","确定清空已选择的视频吗？","确定","取消");
            }

            // The shared list is cleared first, so every adapter notified and every label written
            // afterwards sees size 0. The popup is dismissed last, which also restores the window
            // alpha through the dismiss listener.
            private void setData() {
                TaskSelectVideoUtil.videoList.clear();
                selectedAdapter.notifyDataSetChanged();
                tv_select_video_count.setText("(" + TaskSelectVideoUtil.videoList.size() + "/6)");
                //清空并刷新传入的列表
                if (adapters != null){
                    for (int i = 0; i <adapters.size() ; i++) {
                        // Only GroupNewTaskRVAdapter instances also drop their own selection. All
                        // adapters are still notified to redraw.
                        if (adapters.get(i) instanceof GroupNewTaskRVAdapter){
                            ((GroupNewTaskRVAdapter)adapters.get(i)).clearSelection();
                        }
                        adapters.get(i).notifyDataSetChanged();
                    }
                }
                //同步传入的计数文本
                if (countTextViews != null) {
                    for (int i = 0; i < countTextViews.size(); i++) {
                        countTextViews.get(i).setText("(" + TaskSelectVideoUtil.videoList.size() + "/6)");
                    }
                }
                if (TaskSelectVideoUtil.videoList.size() == 0){
                    todo.setTextColor(context.getResources().getColor(R.color.gray_cf));
                }
                popupWindow.dismiss();
            }

            // Builds a two-button DoubleChoiceDialog. The positive button runs setData and the
            // negative button only closes the dialog.
            private void showCustomDialog(String title, String content, String sureButtonText, String cancelButtonText) {

                DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(content);
                builder.setPositiveButton(sureButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog is closed before setData, and setData then closes the popup
                        // as well.
                        dialogInterface.dismiss();//首先得关闭 这个 确定的dialog
                        setData();
                    }
                });
                builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.create().show();
            }
        });

        selectedAdapter.setOnItemDeleteListener(new ItemDeleteListener() {
            @Override
            public void itemDelete(int position) {
                tv_select_video_count.setText("(" + TaskSelectVideoUtil.videoList.size() + "/6)");
                //刷新传入的列表
                if (adapters != null){
                    for (int i = 0; i <adapters.size() ; i++) {
                        adapters.get(i).notifyDataSetChanged();
                    }
                }
                //同步传入的计数文本
                if (countTextViews!=null){
                    for (int i = 0; i <countTextViews.size() ; i++) {
                        countTextViews.get(i).setText("(" + TaskSelectVideoUtil.videoList.size() + "/6)");
                    }
                }
            }
        });
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // With an empty list, a toast is shown and the popup stays open. Otherwise the popup is
        // dismissed and GroupNewTaskActivity starts with the given group id and name.
        tv_task_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TaskSelectVideoUtil.videoList.size() == 0){
                    ToastUtil.show(context,"还没选择有视频，请先选择~");
                }else {
                    popupWindow.dismiss();
                    context.startActivity(GroupNewTaskActivity.createIntent(context,groupId,group_name));
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(context, 1.0f);
            }
        });
        // Anchored at the bottom of the window that holds parent, with no offset.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 弹出已选视频列表，点击下一步进入确认页面
     * @param parent
     * @param context
     */
    public static void showSelectedVideoPopup(final View parent, final Context context) {
        // This variant uses the same layout, but the label cap is 50 and the height is the screen
        // height minus 64 dp. Instead of taking caller views, it reports changes through EventBus,
        // so screens that show the count must be registered subscribers.
        View view = View.inflate(context, R.layout.popwind_newtask_video_comfirm, null);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        final TextView tv_select_video_count = (TextView) view.findViewById(R.id.tv_select_video_count);
        TextView tv_clean_video = (TextView) view.findViewById(R.id.tv_clean_video);
        GridView gv_selected_video = (GridView) view.findViewById(R.id.gv_selected_video);
        final TextView tv_task_next = (TextView) view.findViewById(R.id.tv_task_next);
        tv_select_video_count.setText("(" + TaskSelectVideoUtil.videoList.size() + "/50)");
        LayoutUtils.setLayoutWidth(tv_task_next, ScreenUtils.getScreenWidth() / 3);
        final SelectedVideoAdapter2 selectedAdapter = new SelectedVideoAdapter2(context);
        gv_selected_video.setAdapter(selectedAdapter);

        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.getScreenHeight()- DensityUtil.dip2px(context,64), true);
        popupWindow.setAnimationStyle(R.style.PopupEnterAndExit);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);

        tv_clean_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setData();
                    }
                };
                // The clearing happens only through onClickListener, after the user confirms in
                // this dialog.
                GeneralUtils.showToastDialog(context, "操作提示", "确定清空已选视频？", "取消", "确定", onClickListener);
            }

            private void setData() {
                // Unlike the six-video variant, the popup is dismissed before the list is cleared.
                // The count label is still updated even though the sheet is already closing.
                popupWindow.dismiss();
                TaskSelectVideoUtil.videoList.clear();
                selectedAdapter.notifyDataSetChanged();
                tv_select_video_count.setText("(" + TaskSelectVideoUtil.videoList.size() + "/50)");
                // Event code 4 tells subscribers that the whole selection was cleared.
                EventBus.getDefault().post(new VideoSelectEvent(4));
            }
        });

        selectedAdapter.setOnItemDeleteListener(new ItemDeleteListener() {
            @Override
            public void itemDelete(int position) {
                tv_select_video_count.setText("(" + TaskSelectVideoUtil.videoList.size() + "/50)");
                // Event code 5 tells subscribers that a single item was deleted, after the label
                // has been re-read from the list size.
                EventBus.getDefault().post(new VideoSelectEvent(5));
            }
        });
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        tv_task_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TaskSelectVideoUtil.videoList.size() == 0) {
                    ToastUtil.show(context, "还没选择有视频，请先选择~");
                } else {
                    popupWindow.dismiss();
                    // The next step opens the confirm screen only when at least one video is
                    // selected, and the popup is closed first.
                    VideoSelectComfirmActivity.launch(context);
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(context, 1f);
            }
        });
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 弹出点赞详细对话框
     *
     * @param parent
     */
    public static void showPraisePopupWindow(View parent, final Context context,
                                             int voicePraiseCount, int masterPraiseCount,
                                             int voiceoverPraiseCount, int praiseCount) {
        // Shows the three category counts as plain numbers, with the overall total behind a label.
        View contentView = View.inflate(context, R.layout.popwind_praise_detail, null);

        TextView tvDubPraise = contentView.findViewById(R.id.tv_dub_praise);
        TextView tvDynamicPraise = contentView.findViewById(R.id.tv_dynamic_praise);
        TextView tvMusicPraise = contentView.findViewById(R.id.tv_music_praise);
        TextView tvAllPraise = contentView.findViewById(R.id.tv_all_praise);

        tvDubPraise.setText(String.valueOf(voicePraiseCount));
        tvDynamicPraise.setText(String.valueOf(masterPraiseCount));
        tvMusicPraise.setText(String.valueOf(voiceoverPraiseCount));
        tvAllPraise.setText("获赞总数：" + praiseCount);

        float width = ScreenUtils.getScreenWidth();
        // The width is 67% of the screen width, truncated to an int, for example 1080 × 0.67 =
        // 723.6 → 723 px. The height wraps the content.
        PopupWindow popupWindow = new PopupWindow(contentView, (int) (width * 0.67f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popupstyle);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.img_transparent));
        // The window is dimmed to 0.7 before showing, and the dismiss listener restores it to 1.
        setBackgroundAlpha(context, 0.7f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(context, 1f);
            }
        });
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

    }

    public static void showListenResultPopupWindow(View view, final Context context, int rightCount, View.OnClickListener listener) {
        // With no context, nothing is inflated or shown and the window alpha is untouched.
        if (context == null) {
            return;
        }
        View contentView = View.inflate(context, R.layout.popwind_listen_result, null);
        TextView tvShowContentTip = contentView.findViewById(R.id.tv_show_content);
        TextView tvShare = contentView.findViewById(R.id.tv_share);
        ImageView imgListenResult = contentView.findViewById(R.id.img_listen_result);
        ImageView ivCancel = contentView.findViewById(R.id.iv_cannel);

        // rightCount selects the image and tip. 0, 1 and 2 each have their own text, and any other
        // value leaves the layout's defaults.
        if (rightCount == 0) {//全错
            imgListenResult.setImageResource(R.mipmap.img_listen_result_bad);
            tvShowContentTip.setText("两个都错，我要报警！");
        } else if (rightCount == 1) {
            imgListenResult.setImageResource(R.mipmap.img_listen_result_middle);
            tvShowContentTip.setText("只对一个，我想静静...");
        } else if (rightCount == 2) {
            imgListenResult.setImageResource(R.mipmap.img_listen_result_good);
            tvShowContentTip.setText("全对了！不是一般人！");
        }
        // Without a listener, the share view gets no click handler.
        if (listener != null) {
            tvShare.setOnClickListener(listener);
        }
        int showWidth = DensityUtil.getDisplayWidth(context);
        int showHeight = DensityUtil.dip2px(context, 395);
        // The multiplication runs before the division, so 2 × 1001 / 3 gives 667 px rather than
        // 666. The height is a fixed 395 dp.
        PopupWindow popupWindow = new PopupWindow(contentView,  (2 * showWidth / 3), showHeight, true);
        popupWindow.setAnimationStyle(R.style.popupstyle);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.img_transparent));
        // Dims to 0.5, a darker dim than the praise card. Dismissing through the cancel icon or
        // any other way restores 1.
        setBackgroundAlpha(context, 0.5f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(context, 1f);
            }
        });

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
    /**
     * Android 7.0（24）及以上先把高度设为锚点底部到屏幕底部的距离，再在锚点下方显示
     */

    public static void showAsDropDown(PopupWindow popupWindow, View anchor, int xOff, int yOff) {
        // On API 24 and above, the height is reset on every call, overwriting any height set
        // earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // The distance from the anchor's visible bottom edge to the bottom of the display, for
            // example 1920 − 400 = 1520 px, so the popup fits exactly below the anchor.
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            popupWindow.setHeight(h);
            popupWindow.showAsDropDown(anchor, xOff, yOff);
        } else {
            popupWindow.showAsDropDown(anchor, xOff, yOff);
        }
    }


}
