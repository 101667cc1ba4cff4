/*
 * Shows notifications for a combined dub (合配), where several users each voice one role of the same
 * work. bindView first resets the preview button and the secondary text line. The messageType,
 * from 0 to 3, then builds the main line and fills or hides the secondary line, and type 2 adds a
 * video preview button. Next, the check and preview buttons are each sized to half of the free
 * width. The check button and a tap on the whole item both open the combined work detail with the
 * same sponsorId and isSelf flag.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.UserDubCombinDetailActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMDubJoinNotifyMessageBean;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

/**
 * 合配通知消息
 */
public class TIMDubJoinNotifyMessageHolder extends BaseTIMMessageHolder<TIMDubJoinNotifyMessageBean> {

    public TIMDubJoinNotifyMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_im_message_dub_combine;
    }

    @Override
    public void bindView(TIMDubJoinNotifyMessageBean message, int position) {
        ViewHolder viewHolder = new ViewHolder(itemView);
        final Context context = getContext();

        int messageType = message.getMessageType();
        // These two resets run before the type branches because only type 2 shows the preview
        // button and only type 3 hides the secondary line. Without them, a view bound earlier to
        // another type would keep that state.
        viewHolder.tv_preview.setVisibility(View.GONE);
        viewHolder.tv_say_content.setVisibility(View.VISIBLE);

        viewHolder.tv_title.setText(message.getTitle());//标题
        // The work name goes inside Chinese title marks, and a null name shows as 《null》.
        viewHolder.tv_video_name.setText("《" + message.getVideoName() + "》");//配音作品名称

        viewHolder.tv_time.setText(DateUtil.longToString(message.getCurrentTime(), "yyyy年MM月dd日"));//时间
        // For a messageType outside 0 to 3, content stays empty, so the main line shows nothing.
        String content = "";
        String sexLabel = "";
        String defaultRuleName = "";

        /**
         * 情况1：邀请配角色
         */
        if (0 == messageType) {
            sexLabel = "男";
            defaultRuleName = "角色名称";
            // An empty or null sender name and role name fall back to placeholder text. A ruleSex
            // of 1 gives the male label and any other value gives the female one. For example,
            // role "A" with ruleSex 2 builds “A (女) ”. The sexLabel set just above is always
            // overwritten here.
            String fromUserName = !TextUtils.isEmpty(message.getFromUserName()) ? message.getFromUserName() : "用户昵称";
            String roleLabel = "";
            String ruleName = !TextUtils.isEmpty(message.getRuleName()) ? message.getRuleName() : defaultRuleName;
            int ruleSex = message.getRuleSex();
            sexLabel = 1 == ruleSex ? "男" : "女";
            roleLabel = "“" + ruleName + " (" + sexLabel + ") ”";

            content = fromUserName + "邀请您来配" + roleLabel;//提示语
            // For an invitation, the secondary line shows the sender's remark.
            viewHolder.tv_say_content.setText(message.getRemark());

            /**
             * 情况2：完成了合配角色
             */
        } else if (1 == messageType) {
            sexLabel = "男";
            defaultRuleName = "角色名称";
            // Builds the label the same way as type 0; only the verb in the main line and the
            // fixed hint on the secondary line differ.
            String fromUserName = !TextUtils.isEmpty(message.getFromUserName()) ? message.getFromUserName() : "用户昵称";
            String roleLabel = "";
            String ruleName = !TextUtils.isEmpty(message.getRuleName()) ? message.getRuleName() : defaultRuleName;
            int ruleSex = message.getRuleSex();
            sexLabel = 1 == ruleSex ? "男" : "女";
            roleLabel = "“" + ruleName + " (" + sexLabel + ") ”";

            content = fromUserName + "完成了合配角色" + roleLabel;//提示语
            viewHolder.tv_say_content.setText("请点击查看按钮预览生成作品");

            /**
             * 情况3：全员完成，需生成
             */
        } else if (2 == messageType) {
            //提示信息
            String supportStr = "请尽快生成作品，发起用户关闭此合配后将不能进行生成作品操作";
            // supportStr is used twice. Its first value goes to the secondary line, and it is then
            // reassigned and becomes the main content.
            viewHolder.tv_say_content.setText(supportStr);

            //预览按钮显示
            viewHolder.tv_preview.setVisibility(View.VISIBLE);

            final String videoPath = message.getVideoPath();
            final String videoName = message.getVideoName();
            // This listener is set only for type 2. Each tap builds a new VideoPreviewView from
            // the captured path and name, hides its buttons and calls initPlayView before
            // startPreview, which is anchored on the tapped view.
            viewHolder.tv_preview.setOnClickListener(v -> {
                //视频预览
                VideoPreviewView videoPreviewView = new VideoPreviewView(v.getContext(), videoPath, videoName);
                videoPreviewView.setBtnViewVisibility(View.GONE);
                videoPreviewView.initPlayView();
                videoPreviewView.startPreview(v);
            });
            supportStr = "全部人都完成了各自的角色，快合成去炫耀吧";
            content = supportStr;

            /**
             * 情况4：显示消息内容
             */
        } else if (3 == messageType) {
            //提示信息
            content = message.getMessageContent();
            viewHolder.tv_say_content.setVisibility(View.GONE);
        }

        viewHolder.tv_content.setText(content);//提示语


        int screenWidth, maxWidth, width;
        screenWidth = DensityUtil.getScreenWidth();
        // Each button gets half of the screen width less 28dp and 57dp. For example, on a 1080px
        // screen where the 85dp total converts to 255px, maxWidth is 825 and each width is 412px.
        maxWidth = screenWidth - DensityUtil.dip2px(context, 28) - DensityUtil.dip2px(context, 57);
        width = maxWidth / 2;
        // Both widths are set on every bind, even when the preview button is hidden.
        LayoutUtils.setLayoutWidth(viewHolder.tv_check, width);
        LayoutUtils.setLayoutWidth(viewHolder.tv_preview, width);


        final String sponsorId = message.getSponsorId();
        // isSelf is true for any joinType other than 1. For example, joinType 0 or 2 gives true,
        // and joinType 1 gives false.
        final boolean isSelf = 1 != message.getJoinType();

        //跳转到作品详情
        viewHolder.tv_check.setOnClickListener(v -> UserDubCombinDetailActivity.start(getContext(), sponsorId, isSelf));
    }

    @Override
    public void onItemClick(View view, TIMDubJoinNotifyMessageBean message) {
        // Uses the same derivation as bindView, so a tap on the item and a tap on the check button
        // open the same detail screen.
        final String sponsorId = message.getSponsorId();
        final boolean isSelf = 1 != message.getJoinType();

        //跳转到作品详情
        UserDubCombinDetailActivity.start(getContext(), sponsorId, isSelf);
    }

    @Override
    public void onItemLongClick(View view, TIMDubJoinNotifyMessageBean message) {

    }


    /**
     * Views of one bound item, looked up from the combined-dub layout.
     */
    private static class ViewHolder {
        public TextView tv_title;
        public TextView tv_preview;
        public TextView tv_check;
        public TextView tv_time;
        public TextView tv_video_name;
        public TextView tv_content;
        public LinearLayout ll_content;
        public TextView tv_say_content;

        public ViewHolder(View rootView) {
            this.tv_title = rootView.findViewById(R.id.tv_title);
            this.tv_preview = rootView.findViewById(R.id.tv_preview);
            this.tv_check = rootView.findViewById(R.id.tv_check);
            this.tv_time = rootView.findViewById(R.id.tv_time);
            this.tv_video_name = rootView.findViewById(R.id.tv_video_name);
            this.tv_content = rootView.findViewById(R.id.tv_content);
            this.tv_say_content = rootView.findViewById(R.id.tv_say_content);
            this.ll_content = rootView.findViewById(R.id.ll_content);
        }
    }
}
