/*
 * Feeds a RecyclerView with post rows, each a Map of server fields, and also receives the voice
 * player's start, finish and error callbacks. bindItem parses the images and voice JSON and picks
 * the own-post or others'-post layout from the cached user id. It also wires taps to the listeners
 * given through the setters, while ContentViewHolder.bind fills the text, avatar, praise and
 * follow views. Play state lives in each row map under "isPlay". The voice tap, playStart,
 * playFinish and stopPlayback write that flag and call notifyItemChanged, and the rebind then
 * starts or stops the wave animation from it.
 */
package com.melnelix.peiyinkuang.dynamic.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.ClickableSpanTouchListener;
import com.melnelix.peiyinkuang.dynamic.listener.DynamicItemClickListener;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicLabelActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.SpanUtils;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.NineGridImageView;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicRcvAdapter extends RcvBaseAdapter<Map<String, Object>> implements
        MusicPlayerUtil.OnPlayError, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {
    private DynamicItemClickListener itemClickListener;
    private ItemClickListener imListener;
    /**
     * Null until the first voice tap. That tap fetches the player and registers this adapter for
     * start, finish and error callbacks, and nothing else in this class registers it.
     */
    private MusicPlayerUtil musicPlayer;
    private OnActionListener praiseListener;
    private OnActionListener commentListener;
    /**
     * Current user's id, read by initUserId. Each row's createId is compared with it to detect own
     * posts, and it keeps its value until initUserId runs again.
     */
    private String userId;

    /**
     * Clears the row's isPlay flag and rebinds it, so the icon goes back to static. An index at or
     * past the end of the list is ignored.
     */
    @Override
    public void playFinish(int index) {
        if (index >= mData.size()) {
            return;
        }
        Map<String, Object> item = mData.get(index);
        item.put("isPlay", false);
        notifyItemChanged(index);
        LogUtil.i("播放结束");
    }

    /**
     * Counterpart of playFinish: marks the row as playing so that its rebind starts the wave
     * animation.
     */
    @Override
    public void playStart(int index) {
        if (index >= mData.size()) {
            return;
        }
        Map<String, Object> item = mData.get(index);
        item.put("isPlay", true);
        notifyItemChanged(index);
        LogUtil.i("播放开始");
    }

    /**
     * Only shows a centered toast; no row's isPlay flag is changed here.
     */
    @Override
    public void playError() {
        ToastUtil.showCenter(getContext(), "语音播放失败!");
    }


    /**
     * Callback for praise and comment taps. index is the adapter position captured at bind time;
     * id is a string the caller picks: praise passes "1" and comment passes the post id.
     */
    public interface OnActionListener{
        void onAction(int index,String id);
    }

    public void setImListener(ItemClickListener imListener) {
        this.imListener = imListener;
    }

    public void setItemClickListener(DynamicItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setPraiseListener(OnActionListener praiseListener) {
        this.praiseListener = praiseListener;
    }

    public void setCommentListener(OnActionListener commentListener) {
        this.commentListener = commentListener;
    }

    /**
     * Passes no data list to the base class.
     */
    public DynamicRcvAdapter(Context context) {
        this(context,null);
        initUserId();
    }

    public DynamicRcvAdapter(Context context, List<Map<String, Object>> data) {
        super(context, data);
        initUserId();
    }

    /**
     * Can be called again to refresh the cached id. Rows that are already bound only pick up the
     * change when they are rebound.
     */
    public void initUserId() {
        userId = SettingUtil.getUserId();
    }

    public void setSharedViewPool(RecyclerView.RecycledViewPool viewPool) {
        //不共享
    }

    /**
     * Single view type: every row inflates item_dynamic_list whatever viewType is.
     */
    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ContentViewHolder(parent, R.layout.item_dynamic_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        if (holder instanceof ContentViewHolder) {
            //内容区域
            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            bindItem(contentViewHolder, position);
        }
    }

    /**
     * Every click listener set here captures this bind-time position, so it acts on that index
     * until the row is rebound.
     */
    private void bindItem(ContentViewHolder holder, int position) {
        final Map<String, Object> data = mData.get(position);
        // Missing fields fall back to an empty string, or to -1 for dynamicId, which then reaches
        // commentListener as "-1".
        final String createId = data.get("createId") == null ? "" : data.get("createId").toString();
        final int dynamicId = data.get("dynamicId") == null ? -1 : (int) data.get("dynamicId");
        String imageList = data.get("images") == null ? "" : data.get("images").toString();
        String voiceString = data.get("voice") == null ? "" : data.get("voice").toString();
        // Gson turns the images JSON into a list of maps. An empty string makes fromJson return
        // null, and null hides the grid just as an empty list does.
        List<Map<?, ?>> imgUrlData = new Gson().fromJson(imageList, new TypeToken<List<Map<?, ?>>>() {
        }.getType());
        if (imgUrlData != null && !imgUrlData.isEmpty()) {
            holder.imageGridView.setVisibility(View.VISIBLE);
            holder.imageGridView.notifyDataForMap(imgUrlData, null);
        } else {
            holder.imageGridView.setVisibility(View.GONE);
        }

        // Own post when the cached id is non-empty and equals createId. The follow button and
        // operation icon are then hidden, and bind is told isMy so it draws no follow state.
        if (!TextUtils.isEmpty(userId) && userId.equals(createId)) {
            holder.followView.setVisibility(View.GONE);
            holder.operationIcon.setVisibility(View.GONE);
            holder.bind(data, position,true);
        } else {
            holder.followView.setVisibility(View.VISIBLE);
            holder.operationIcon.setVisibility(View.VISIBLE);
            holder.bind(data, position,false);
            // Only others' posts get an operation-icon listener, which forwards the position, the
            // author id and the tapped view to noLookListener.
            holder.operationIcon.setOnClickListener(v-> dispatchNoLook(position, createId, v));
        }

        //bind voice
        if (TextUtils.isEmpty(voiceString)) {
            holder.voiceLayout.setVisibility(View.GONE);
        } else {
            try {
                JSONObject object = new JSONObject(voiceString);
                final String path = object.getString("path");
                int time = object.getInt("length");
                // Integer division truncates, so a length of 4500 ms shows as 4 seconds.
                int seconds = time / 1000;
                holder.voiceTimeView.setText(Math.round(seconds) + "″");
                holder.voiceLayout.setVisibility(View.VISIBLE);
                holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lazy setup on the first tap: gets the player and registers this adapter
                        // for its finish, start and error callbacks.
                        if (musicPlayer == null) {
                            musicPlayer = MusicPlayerUtil.getInstance();
                            musicPlayer.setOnPlayFinishListener(DynamicRcvAdapter.this);
                            musicPlayer.setOnPlayStartListener(DynamicRcvAdapter.this);
                            musicPlayer.setOnPlayError(DynamicRcvAdapter.this);
                        }
                        // Tap while something plays: stop it, clear its row's flag, and start this
                        // row only if it was not the one playing. A second tap on the playing row
                        // therefore works as stop.
                        if (musicPlayer.isPlaying()) {
                            int index = musicPlayer.getPlayIndex();
                            musicPlayer.stop();
                            // getPlayIndex is range-checked because it can be -1 or point past the
                            // current list.
                            if (index >= 0 && index < mData.size()) {
                                mData.get(index).put("isPlay", false);
                                notifyItemChanged(index);
                            }
                            if (index != position) {
                                musicPlayer.initMediaPlayer("https://media.dubbing.example" + path, position, true);
                            }
                        } else {
                            LogUtil.i("准备播放");
                            // Nothing is playing, so this row starts. Its position is handed to
                            // the player, which reports it back as the index in playStart and
                            // playFinish.
                            musicPlayer.initMediaPlayer("https://media.dubbing.example" + path, position, true);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                holder.voiceLayout.setVisibility(View.GONE);
            }
        }

        // The follow button reports only the position; this adapter changes no follow state
        // itself.
        holder.followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.click(position);
                }
            }
        });

        // A praise tap always passes "1" as the id, while the comment path passes the post id.
        holder.praiseCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (praiseListener != null) {
                    praiseListener.onAction(position, "1");
                }
            }
        });

        holder.moreActionsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imListener != null) {
                    imListener.onClick(position);
                }
            }
        });

        // Tapping the row opens comments with the post id as a string; for example, dynamicId 12
        // becomes "12".
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentListener != null) {
                    commentListener.onAction(position, dynamicId + "");
                }
            }
        });

        // Re-reads the user id from SettingUtil instead of using the cached field, which this
        // local variable shadows.
        holder.headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = SettingUtil.getUserId();
                getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), createId, userId));
            }
        });
        // The touch listener is given a callback that goes to dispatchComment, the same target as
        // a row tap.
        holder.contentView.setOnTouchListener(new ClickableSpanTouchListener(() -> {
            dispatchComment(position, dynamicId);
        }));

    }

    /**
     * Null-safe forward to commentListener with the post id turned into a string.
     */
    private void dispatchComment(int position, int dynamicId) {
        if (commentListener != null) {
            commentListener.onAction(position, dynamicId + "");
        }
    }

    /**
     * Null-safe forward to noLookListener; nothing happens if no listener was set.
     */
    private void dispatchNoLook(int position, String createId, View v) {
        if (noLookListener != null) {
            noLookListener.noLook(position, createId, v);
        }
    }

    private OnNoLookListener noLookListener;

    public void setNoLookListener(OnNoLookListener listener) {
        noLookListener = listener;
    }

    public interface OnNoLookListener {
        /**
         * Receives the row position, the author's createId and the tapped icon view.
         */
        void noLook(int position, String toUserId, View view);
    }

    /**
     * Holds the child views of item_dynamic_list: onInitializeView looks them up by id, and bind
     * writes a row's data into them.
     */
    public static class ContentViewHolder extends BaseViewHolder {
        public View itemView;
        public PortraitPendantImageView headView;
        public TextView userNameView;
        public TextView timeView;
        public TextView followView;
        public LinearLayout areaLayout;
        public ImageView areaIcon;
        public TextView areaNameView;
        public TextView contentView;
        public TextView readCountView;
        public TextView commentCountView;
        public TextView praiseCountView;
        public ImageView moreActionsIcon;
        public FrameLayout voiceLayout;
        public TextView voiceTimeView;
        public ImageView voicePlayIcon;
        public NineGridImageView imageGridView;


        public RelativeLayout userInfoLayout;
        public TextView signView;
        public ImageView operationIcon;
        public TextView dubView;

        public ContentViewHolder(ViewGroup parent, int itemLayoutId) {
            super(parent, itemLayoutId);
        }

        public ContentViewHolder(View inflate) {
            super(inflate);
        }

        @Override
        public void onInitializeView(View rootView) {
            itemView = rootView;
            headView = itemView.findViewById(R.id.ppv_head);
            userNameView = itemView.findViewById(R.id.tv_user_name);
            signView = itemView.findViewById(R.id.tv_user_sign);
            followView = itemView.findViewById(R.id.tv_follow);
            contentView = itemView.findViewById(R.id.tv_dynamic_content);
            areaLayout = itemView.findViewById(R.id.ll_area);
            timeView = itemView.findViewById(R.id.tv_time);
            areaIcon = itemView.findViewById(R.id.iv_areaName);
            areaNameView = itemView.findViewById(R.id.tv_areaName);
            readCountView = itemView.findViewById(R.id.tv_readCount);
            commentCountView = itemView.findViewById(R.id.tv_commentCount);
            praiseCountView = itemView.findViewById(R.id.tv_praiseCount);
            moreActionsIcon = itemView.findViewById(R.id.iv_more_actions);
            voiceTimeView = itemView.findViewById(R.id.tv_voice_time);
            voiceLayout = itemView.findViewById(R.id.fl_voice);
            voicePlayIcon = itemView.findViewById(R.id.iv_voice_play);
            operationIcon = itemView.findViewById(R.id.iv_operation);
            imageGridView = itemView.findViewById(R.id.ngv_img);

            userInfoLayout = itemView.findViewById(R.id.rl_user_info);
            dubView = itemView.findViewById(R.id.tv_dub);
        }

        /**
         * isMy only skips the follow-button styling; everything else is drawn the same way for own
         * and others' posts.
         */
        public void bind(Map<String, Object> data, int position,boolean isMy) {
            String userName = data.get("userName") == null ? "" : data.get("userName").toString();
            String signString = data.get("signature") == null ? "" : data.get("signature").toString();
            // A missing sex defaults to "1", which selects the girl icon; any other value gets the
            // boy icon.
            String sex = data.get("sex") == null ? "1"
                    : data.get("sex").toString();
            String headPic = data.get("headPicture") == null ? "" : data.get("headPicture").toString();
            String levelPic = data.get("levelIcon") == null ? "" : data.get("levelIcon").toString();
            String label = data.get("labels") == null ? "" : data.get("labels").toString();
            String areaName = data.get("areaName") == null ? "" : data.get("areaName").toString();
            String content = data.get("content") == null ? "" : data.get("content").toString();
            int readCount = data.get("readCount") == null ? 0 : (int) data.get("readCount");
            int commentCount = data.get("commentCount") == null ? 0 : (int) data.get("commentCount");
            // A missing praiseIden defaults to "1", which setPraiseCount draws as not praised.
            String praiseIden = data.get("praiseIden") == null ? "1" : data.get("praiseIden").toString();
            int praiseCount = data.get("praiseCount") == null ? 0 : (int) data.get("praiseCount");
            String followState = data.get("follow") == null ? "" : data.get("follow").toString();
            // isPlay is written by the adapter's play handlers, not read from the server; a
            // missing key means not playing.
            boolean isPlay = data.containsKey("isPlay") && (boolean) data.get("isPlay");
            String dubId = data.get("dubId") == null ? "" : data.get("dubId").toString();
            String videoName = data.get("videoName") == null ? "" : data.get("videoName").toString();
            String surround = data.get("faceSurround") == null ? "" : data.get("faceSurround").toString();

            userNameView.setText(userName);
            if (sex.equals("1")) {
                Drawable drawable = MyApplication.getAppContext().getResources().getDrawable(R.mipmap.icon_sex_girl_big);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                userNameView.setCompoundDrawables(null, null, drawable, null);
            } else {
                Drawable drawable = MyApplication.getAppContext().getResources().getDrawable(R.mipmap.icon_sex_boy_big);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                userNameView.setCompoundDrawables(null, null, drawable, null);
            }

            setPraiseCount(praiseIden, praiseCount, praiseCountView);

            // Content, then a space and a fixed suffix, with TextUtil.matcherSearchTitle coloring
            // the suffix blue.
            SpannableString allSpanString =
                    TextUtil.matcherSearchTitle(MyApplication.getAppContext().getResources().getColor(R.color.blue_4A99FF),
                            String.format("%s 全文", content), "全文");

            // With no label, the text view hides when content is empty. With a label it always
            // shows: the label first, then content and suffix.
            if (TextUtils.isEmpty(label)) {
                if (TextUtils.isEmpty(content)) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.setText(allSpanString);
                    contentView.setVisibility(View.VISIBLE);
                }
            } else {
                // LinkMovementMethod is set only in this branch, so that the label's ClickableSpan
                // receives taps.
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                // The label is wrapped in # marks, drawn pink with no underline, and a tap opens
                // DynamicLabelActivity for that label.
                SpannableStringBuilder spannableString = new SpanUtils()
                        .append("#" + label + "#")
                        .setForegroundColor(GeneralUtils.getColors(R.color.mainPink))
                        .setClickSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                DynamicLabelActivity.launch(itemView.getContext(), label);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(GeneralUtils.getColors(R.color.mainPink));
                                ds.setUnderlineText(false);
                            }
                        })
                        .create();
                contentView.setText(spannableString.append(allSpanString));
                contentView.setVisibility(View.VISIBLE);
            }
            signView.setText(signString);
            readCountView.setText(TextUtil.intFormatFloat(readCount));
            commentCountView.setText(TextUtil.intFormatFloat(commentCount));
            GlobalUtil.imageLoadNoDefault(headView.getIvLevel(), "https://media.dubbing.example" + levelPic);
            headView.loadPortraitPendantImg(surround);
            GlobalUtil.imageLoadNoDefault(headView.getIvLevel(), "https://media.dubbing.example" + levelPic);
            // The imageloader_uri tag holds the last head-picture path loaded into this recycled
            // view, so the image is reloaded only when the path differs. An empty tag, as on the
            // first bind, always loads.
            String lastHeadPic = (String) headView.getIvHeadPic().getTag(R.id.imageloader_uri);
            if (TextUtils.isEmpty(lastHeadPic)) {
                GlobalUtil.imageLoad(headView.getIvHeadPic(), "https://media.dubbing.example" + headPic);
                headView.getIvHeadPic().setTag(R.id.imageloader_uri, headPic);
            } else {
                if (!headPic.equals(lastHeadPic)) {
                    GlobalUtil.imageLoad(headView.getIvHeadPic(), "https://media.dubbing.example" + headPic);
                    headView.getIvHeadPic().setTag(R.id.imageloader_uri, headPic);
                }
            }
            // The area row shows only when areaName is non-empty.
            if (TextUtils.isEmpty(areaName)) {
                areaLayout.setVisibility(View.GONE);
            } else {
                areaNameView.setText(areaName);
                areaLayout.setVisibility(View.VISIBLE);
            }

            // The dub link shows only for a non-empty dubId. Its text is videoName, and a tap
            // opens UserDubVideoDetailActivity with that id.
            if (TextUtils.isEmpty(dubId)) {
                dubView.setVisibility(View.GONE);
            } else {
                dubView.setVisibility(View.VISIBLE);
                dubView.setText(videoName);
                dubView.setOnClickListener(v -> openDubDetail(dubId, v));
            }

            // Follow state "0" uses the gray background and "1" the pink one. Any other value
            // keeps the text and background the recycled view already had.
            if (!isMy) {
                if ("0".equals(followState)) {
                    followView.setText("已关注");
                    followView.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
                } else if ("1".equals(followState)) {
                    followView.setText("+关注");
                    followView.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                }
                followView.setVisibility(View.VISIBLE);
            }

            // Playing: the image is cleared so the AnimationDrawable background shows and runs;
            // the cast needs that background to be an AnimationDrawable.
            if (isPlay) {
                voicePlayIcon.setImageDrawable(null);
                AnimationDrawable wave = (AnimationDrawable) voicePlayIcon.getBackground();
                wave.start();
            } else {
                voicePlayIcon.clearAnimation();
                voicePlayIcon.setImageResource(R.mipmap.icon_dynamic_voice);
                AnimationDrawable wave = (AnimationDrawable) voicePlayIcon.getBackground();
                if (wave != null && wave.isRunning()) {
                    wave.stop();
                    wave.selectDrawable(0);
                }
            }

        }

        private void openDubDetail(String dubId, View v) {
            Context context = itemView.getContext();
            context.startActivity(UserDubVideoDetailActivity.newIntent(context, dubId));
        }

        /**
         * A zero count shows empty text, while 1200 is formatted by TextUtil.intFormatFloat.
         * praiseIden "0" means praised, with pink text and the filled icon; any other value gives
         * gray text and the normal icon.
         */
        private void setPraiseCount(String praiseIden, int praiseCount, TextView praiseCountView) {
            if (praiseCount == 0) {
                praiseCountView.setText("");
            } else {
                praiseCountView.setText(TextUtil.intFormatFloat(praiseCount));
            }
            if ("0".equals(praiseIden)) {
                praiseCountView.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.mainPink));
                Drawable drawable = MyApplication.getAppContext().getResources().getDrawable(R.mipmap.icon_dynamic_praise_count_yes);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                praiseCountView.setCompoundDrawables(drawable, null, null, null);
            } else {
                praiseCountView.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.black_818597));
                Drawable drawable = MyApplication.getAppContext().getResources().getDrawable(R.mipmap.icon_dynamic_praise_count_normal);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                praiseCountView.setCompoundDrawables(drawable, null, null, null);

            }
        }

    }

    /**
     * Stops the player and clears the flag of the row it reports, if that index is valid. Does
     * nothing before the first voice tap has created the player.
     */
    public void stopPlayback() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            if (musicPlayer.getPlayIndex() != -1 && musicPlayer.getPlayIndex() < mData.size()) {
                mData.get(musicPlayer.getPlayIndex()).put("isPlay", false);
                notifyItemChanged(musicPlayer.getPlayIndex());
            }
        }
    }
}
