/*
 * Shows a bottom sheet with a four-column grid of share targets and a cancel button. create()
 * builds the dialog, fills the grid from loadListData and sizes the window to the screen width at
 * the bottom. Tapping an item sends its id to setTypeItemListener. Ids "1" to "5" pick a platform
 * and run a OnekeyShare with the fields of shareInfo. Ids "6" and "7" share the DubShareModel into
 * the app's group or private-message screens, after a login check. Each path that finishes a share
 * dismisses the dialog. show() creates the dialog on first use.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.adapter.ShareRcvAdapter;
import com.melnelix.peiyinkuang.base.model.ShareInfo;
import com.melnelix.peiyinkuang.base.model.ShareItemInfo;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.model.DubShareModel;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareShowDialog extends Dialog {
    public ShareShowDialog(Context context) {
        super(context);
    }

    public ShareShowDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Uses the three-argument constructor, which supplies the model that the group and
     * private-message items need.
     */
    public static Builder newInstance(Context context,ShareInfo info,DubShareModel model) {
        return new Builder(context,info,model);
    }

    public static class Builder{
        /**
         * A weak reference, so the Builder does not keep the Context alive. Every use calls get()
         * again and may receive null.
         */
        private WeakReference<Context> reference;
        private ShareShowDialog shareShowDialog;
        private View contentView;
        private int layout = R.layout.dialog_share_layout;
        private ShareInfo shareInfo;
        private ShareRcvAdapter adapter;
        private String title;
        private boolean isNeedGroup;
        private RecyclerView rcv;
        private TextView tv_cancel,tv_title;
        private DubShareModel model;

        public Builder(Context context,ShareInfo shareInfo,DubShareModel model){
            reference = new WeakReference<>(context);
            this.model = model;
            this.shareInfo = shareInfo;
        }

        /**
         * Leaves model null, so the group and private-message items reach their failure branch: a
         * toast, then dismiss.
         */
        public Builder(Context context,ShareInfo shareInfo){
            reference = new WeakReference<>(context);
            this.shareInfo = shareInfo;
        }

        public Builder setContentView(int layout){
            this.layout = layout;
            return this;
        }

        /**
         * After create() this also updates the title view that is already showing. Before
         * create(), create() applies the stored title if it is not empty.
         */
        public Builder setTitle(String title) {
            this.title = title;
            if (tv_title != null)
                tv_title.setText(title);
            return this;
        }

        /**
         * Read by loadListData, so it must be set before create() for items "6" and "7" to appear.
         */
        public Builder setNeedGroup(boolean needGroup) {
            isNeedGroup = needGroup;
            return this;
        }

        /**
         * Every call replaces shareShowDialog and all view fields, so show() and the item handlers
         * then act on the newest dialog.
         */
        public ShareShowDialog create(){
            Context context = reference.get();
            shareShowDialog = new ShareShowDialog(context, R.style.Comment_Dialog);
            shareShowDialog.setCanceledOnTouchOutside(true);

            contentView = View.inflate(context,layout,null);
            rcv = contentView.findViewById(R.id.rcv);
            tv_cancel = contentView.findViewById(R.id.tv_cancel);
            tv_title = contentView.findViewById(R.id.tv_title);

            if (!TextUtils.isEmpty(title)) {
                tv_title.setText(title);
            }

            setListener();
            setAdapter();

            shareShowDialog.addContentView(contentView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            Window window = shareShowDialog.getWindow();
            // Returns null without styling the window when the dialog has no window.
            if(window == null){
                return null;
            }

            //获取属性
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            //更新
            params.width = ScreenUtils.getScreenWidth();;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.popupstyle_bottom);
            return shareShowDialog;
        }

        /**
         * When the grid has no adapter yet it builds the adapter and grid. Otherwise it only
         * replaces the data, so a changed isNeedGroup is picked up.
         */
        private void setAdapter(){
            Context context = reference.get();
            if(context == null){
                return;
            }
            // create() inflates a new RecyclerView each time, so rcv.getAdapter() is null there
            // and the adapter and grid are rebuilt.
            if(adapter == null || rcv.getAdapter() == null){
                adapter = new ShareRcvAdapter(context,loadListData());
                adapter.setListener((itemId, position) -> setTypeItemListener(itemId));
                rcv.setHasFixedSize(true);
                // Four columns, with auto-measure on, so the grid measures its rows itself inside
                // the WRAP_CONTENT content view. Five items take two rows (4 + 1), and seven items
                // also take two (4 + 3).
                rcv.setLayoutManager(new GridLayoutManager(context,4){
                    @Override
                    public boolean isAutoMeasureEnabled() {
                        return true;
                    }
                });
                rcv.setAdapter(adapter);
            }else{
                adapter.setmData(loadListData());
            }
        }

        /**
         * Items "1" to "5" are always present. "6" and "7" are added only when isNeedGroup is set.
         * The ids must match the cases in setTypeItemListener.
         */
        private List<ShareItemInfo> loadListData(){
            List<ShareItemInfo> list = new ArrayList<>();
            list.add(ShareItemInfo.newInstance("1", R.mipmap.icon_share_wechat,"微信好友"));
            list.add(ShareItemInfo.newInstance("2",R.mipmap.icon_share_wechatmoments,"朋友圈"));
            list.add(ShareItemInfo.newInstance("3",R.mipmap.icon_share_qq,"QQ好友"));
            list.add(ShareItemInfo.newInstance("4",R.mipmap.icon_share_qzone,"QQ空间"));
            list.add(ShareItemInfo.newInstance("5",R.mipmap.icon_share_sinaweibo,"新浪微博"));
            if (isNeedGroup) {
                list.add(ShareItemInfo.newInstance("6", R.mipmap.icon_share_group2, "群组"));
                list.add(ShareItemInfo.newInstance("7", R.mipmap.icon_share_private, "私信"));
            }
            return list;
        }

        /**
         * value stays null only for "6" and "7", which do their own work and return early. "1" to
         * "5" set a platform name, and any other id sets "" and still goes on to the share call.
         */
        private void setTypeItemListener(String itemId){
            String value = null;
            switch (itemId){
                case "1":
                    value = Wechat.NAME;
                    break;
                case "2":
                    value = WechatMoments.NAME;
                    break;
                case "3":
                    value = QQ.NAME;
                    break;
                case "4":
                    value = QZone.NAME;
                    break;
                case "5":
                    value = SinaWeibo.NAME;
                    break;
                case "6":
                    Context context = reference.get();
                    if (context != null && model != null) {
                        // An empty user id means no login: a login popup is anchored on the grid
                        // and the dialog stays open.
                        if (TextUtils.isEmpty(SettingUtil.getUserId())) {
                            new LoginPopupWindow(context).show(rcv);
                        } else {
                            context.startActivity(ShareChooseListActivity.createIntent(
                                    context,
                                    true,
                                    TIMSendMessageUtils.getShareDubMessage(model.getDubId(),
                                            model.getVideoName(),
                                            model.getUserName(),
                                            model.getHeadPicture(),
                                            model.getCoverPath())));
                            if (shareShowDialog != null) {
                                shareShowDialog.dismiss();
                            }
                        }
                    } else {
                        // Reached when the Context has been collected or no model was given. The
                        // user sees a failure toast and the sheet closes.
                        ToastUtil.showToast("分享失败，请稍后重试!");
                        if (shareShowDialog != null) {
                            shareShowDialog.dismiss();
                        }
                    }
                    break;
                case "7":
                    Context context1 = reference.get();
                    if (context1 != null && model != null) {
                        // Same login check as the group item. Without a user id the popup opens
                        // and the sheet stays open.
                        if (TextUtils.isEmpty(SettingUtil.getUserId())) {
                            new LoginPopupWindow(context1).show(rcv);
                        } else {
                            FansSelectActivity.startShare(context1,
                                    "选择分享",
                                    true,
                                    TIMSendMessageUtils.getShareDubMessage(model.getDubId(),
                                            model.getVideoName(),
                                            model.getUserName(),
                                            model.getHeadPicture(),
                                            model.getCoverPath()),
                                    false,
                                    ""
                            );
                            if (shareShowDialog != null) {
                                shareShowDialog.dismiss();
                            }
                        }
                    } else {
                        // Same failure handling as the group item: a toast, then dismiss.
                        ToastUtil.showToast("分享失败，请稍后重试!");
                        if (shareShowDialog != null) {
                            shareShowDialog.dismiss();
                        }
                    }
                    break;
                default:
                    value = "";
                    break;
            }
            // group and private-message items are handled above
            if (value == null) return;
            OnekeyShare share = new OnekeyShare();
            share.setSilent(true);
            if(value != null)
                share.setPlatform(value);
            //修改分享面板
            share.setDialogMode(true);
            // The share link from shareInfo is used both as the title URL and as the content URL.
            share.setTitle(shareInfo.getTitle());  //分享标题
            share.setTitleUrl(shareInfo.getLink());
            share.setText(shareInfo.getText());
            share.setImageUrl(shareInfo.getImageUrl());
            share.setUrl(shareInfo.getLink());
            share.setSite("英语配音狂");
            share.setSiteUrl("https://dubbing.example");
            // Runs with whatever reference.get() returns at tap time.
            share.show(reference.get());
            // The sheet closes once the share has been handed to OnekeyShare.
            if (shareShowDialog != null) {
                shareShowDialog.dismiss();
            }
        }

        /**
         * Cancel only dismisses, and the null check covers a tap before shareShowDialog is
         * assigned.
         */
        private void setListener(){
            tv_cancel.setOnClickListener(v -> {
                if (shareShowDialog != null) {
                    shareShowDialog.dismiss();
                }
            });
        }

        /**
         * Creates the dialog only on the first call; later calls show the same instance again with
         * the settings it was built with.
         */
        public void show(){
            if(shareShowDialog == null){
                create();
            }
            shareShowDialog.show();
        }
    }
}
