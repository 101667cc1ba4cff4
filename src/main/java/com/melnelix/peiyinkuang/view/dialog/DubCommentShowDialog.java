/*
 * Builds a bottom-anchored dialog for commenting on or replying to a dub item. It holds an edit
 * box, a send button, a heading naming the target, and a list of quick-comment suggestions. Create
 * inflates the layout and fills the heading from the reply and description settings. It shows any
 * quick comments cached as a JSON list, then requests fresh ones from the server. The reply
 * arrives on handler, is parsed in setData, and is handed to setAdapter. Tapping a suggestion
 * copies it into the edit box, and send passes the trimmed text and the dialog to
 * OnSubmitListener.
 */
package com.melnelix.peiyinkuang.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.show.adapter.DubFastCommentRcvAdapter;
import com.melnelix.peiyinkuang.utils.CacheUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Dialog shell only; Builder.Create constructs it with the comment dialog style and sets all of
 * its content.
 */
public class DubCommentShowDialog extends Dialog{
    public DubCommentShowDialog(Context context) {
        super(context);
    }

    public DubCommentShowDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Called when send is tapped, with the dialog and the trimmed edit text; the send click never
     * dismisses the dialog, so the listener must do that if needed.
     */
    public interface OnSubmitListener {
        void submit(DubCommentShowDialog dialog, String str);
    }

    public static class Builder {

        //缓存名
        public final static String CACHE_NAME = "fastCommentCache";

        /**
         * Message code that handler routes to setData; code 0 is shown as a network error toast
         * instead.
         */
        private static final int COMMENT_DEMO = 1;
        /**
         * Held weakly so the builder does not keep the context alive; methods that need it return
         * early once it has been collected.
         */
        private WeakReference<Context> contextReference;
        //编辑框
        private EditText et;
        //评论布局
        private View contentView;
        //自定义的布局
        private int layout = R.layout.dialog_dub_comment_show;
        //发送按钮文字
        private String btnText;
        //提示语
        private String hintText;
        //自定义描述文字
        private String descText;
        //回复/评论目标
        private String replayTarget;
        //发送按钮
        private TextView tvSend;
        //评论目标
        private TextView tv_target;
        //评论描述
        private TextView tv_desc;
        //换一换
        private TextView tv_change;
        //发送按钮点击事件监听器
        private OnSubmitListener onClickListener;
        //评论对话框
        private DubCommentShowDialog commentShowDialog;
        //内容为空时发送按钮是否可点击
        private boolean isCanEmpty;
        //编辑框是否可点击
        private boolean isCanComment=true;
        //配音作品id
        private String dubId;
        //判断回复或评论(默认评论)
        private boolean isReplay;
        //快捷评论布局
        private View ll_fast_comment;

        private RecyclerView rcv;
        private DubFastCommentRcvAdapter adapter;


        /**
         * The no-argument Handler binds to the looper of the thread that creates the builder, so
         * setData runs there and can touch views only if that is the main thread.
         */
        private Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case COMMENT_DEMO:
                        // msg.obj carries the raw response body, which setData parses.
                        setData(msg.obj.toString());
                        break;
                    case 0:
                        ToastUtil.showToast(R.string.network_error);
                        break;
                }
            }
        };



        public Builder(Context context,String dubId) {
            contextReference = new WeakReference<>(context);
            this.dubId=dubId;
        }

        /**
         * 设置自定义布局view
         */
        public Builder setContentView(int layout) {
            this.layout=layout;
            return this;
        }

        /**
         * The field is read at click time, so the listener may be set before or after Create.
         */
        public Builder setOnClickListener(OnSubmitListener listener) {
            this.onClickListener = listener;
            return this;
        }

        /**
         * text 文字
         */
        public String getText() {
            // Needs Create to have run; et is null before that.
            return et.getText().toString();
        }

        /**
         * 编辑框
         */
        public EditText getEt() {
            return et;
        }

        /**
         * btnText 发送按钮文字
         */
        public void setBtnText(String text) {
            // Read only in Create, so calling this after Create does not change the visible
            // button.
            this.btnText=text;
        }

        public void requestFocus() {
            et.requestFocus();
        }

        /**
         * Sets the send button's initial state in Create and is read again on every text change,
         * so after Create it only affects later edits.
         */
        public void setCanEmpty(boolean isCanEmpty) {
            this.isCanEmpty = isCanEmpty;
        }
        /**
         * 是否可点击编辑框
         */
        public void setCanComment(boolean isCanComment) {
            // Applied in Create: false disables the edit box and skips loading quick comments.
            this.isCanComment=isCanComment;
        }


        /**
         * Returns null if the context has been collected or the dialog has no window. Each call
         * builds a new dialog and rebinds every view field to it, so the other builder methods act
         * on the most recently created dialog.
         */
        public DubCommentShowDialog Create() {
            if (contextReference == null||contextReference.get()==null) {
                return null;
            }
            Context context=contextReference.get();
            commentShowDialog = new DubCommentShowDialog(context, R.style.Comment_Dialog);
            commentShowDialog.setCanceledOnTouchOutside(true);
            //评论布局
            contentView=View.inflate(context, layout, null);
            //编辑框
            et =(EditText) contentView.findViewById(R.id.et);
            //提示框布局
            rcv=(RecyclerView) contentView.findViewById(R.id.rcv);
            //换一换
            tv_change=(TextView) contentView.findViewById(R.id.tv_change);
            //快捷评论布局
            ll_fast_comment=contentView.findViewById(R.id.ll_fast_comment);
            //发送按钮
            tvSend =(TextView) contentView.findViewById(R.id.tv_send);
            //评论目标
            tv_target =(TextView) contentView.findViewById(R.id.tv_target);
            //评论描述
            tv_desc =(TextView) contentView.findViewById(R.id.tv_desc);

            // The hint is replaced only for a non-empty value; otherwise the layout's own hint
            // stays.
            if (hintText!=null&&!"".equals(hintText)) {
                et.setHint(hintText);
            }
            if(!TextUtils.isEmpty(btnText)){
                tvSend.setText(btnText);
            }
            //判断回复或评论
            if(isReplay){
                tv_desc.setText("回复");
                tv_target.setText(replayTarget);
            }else{
                if(!TextUtils.isEmpty(descText)){
                    tv_desc.setText(descText);
                    tv_target.setText(replayTarget);
                }else{
                    tv_desc.setText("评论");
                    if(TextUtils.isEmpty(replayTarget)){
                        tv_target.setText("配音作品");
                    }else{
                        tv_target.setText(replayTarget);
                    }
                }
            }

            rcv.setHasFixedSize(true);
            rcv.setLayoutManager(new LinearLayoutManager(context));
            // Item spacing is 8 dp converted to pixels for the decoration.
            rcv.addItemDecoration(new LinearItemDecoration(DensityUtil.dip2px(context,8)));
           // Quick comments load only when commenting is allowed. A parsable cached list is shown
           // at once. A malformed entry is removed from the cache and triggers a request.
           // sendRequest then runs in every case, so the server's list replaces the cached one
           // when it arrives.
           if(isCanComment){
               String faseCache = CacheUtils.getInstance().getString(CACHE_NAME);
               if (!TextUtils.isEmpty(faseCache)) {
                   try {
                       Gson gson = new Gson();
                       List<String> list = gson.fromJson(faseCache, new TypeToken<List<String>>() {
                       }.getType());
                       setAdapter(list);
                       ll_fast_comment.setVisibility(View.VISIBLE);
                   } catch (JsonSyntaxException e) {
                       e.printStackTrace();
                       CacheUtils.getInstance().remove(CACHE_NAME);
                       sendRequest();
                   }
               }
               sendRequest();
           }

            setListener();

            // Disabled after the listeners are attached, so a non-commentable dialog shows the
            // heading and any preset text but takes no input.
            et.setEnabled(this.isCanComment);
            commentShowDialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // On dismiss, the keyboard is hidden and focus moves off the edit box. Queued messages
            // are removed so a response already posted does not reach setData after the dialog
            // closes.
            commentShowDialog.setOnDismissListener(dialogInterface -> {
                GeneralUtils.hideSoftInputWindow(context, et);
                contentView.setFocusable(true);
                contentView.requestFocus();
                handler.removeCallbacksAndMessages(null);
                handler=null;
            });
            Window window = commentShowDialog.getWindow();
            if (window == null) {
                return null;
            }

            // Anchors the window to the bottom edge at full screen width; the transparent
            // background lets the layout draw its own.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            layoutParams.width = ScreenUtils.getScreenWidth();
            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return commentShowDialog;
        }

        /**
         * Posts the token, current time, dub id and a size of 5 to the quick-comment endpoint. The
         * response is posted to handler with code COMMENT_DEMO and tagged by the context. Any
         * exception is printed and swallowed, so a failed send leaves the current list as it is.
         */
        private void sendRequest(){
            try{
                ApiParams params = new ApiParams();
                params.add("token", SettingUtil.getUserToken());
                params.add("currentTime",GlobalUtil.getCurrentTime());
                params.add("dubId",dubId);
                params.add("size",5);
                // The context is checked here because the request tag is derived from it.
                if(contextReference==null||contextReference.get()==null){
                    return;
                }
                HttpUtil.sendPostEncode(params.getParams(),
                        "https://api.service.example/api/app/v1/vshow/commentDemo",
                        handler, COMMENT_DEMO, GeneralUtils.getTagByContext(contextReference.get()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses the response envelope. On success, the list goes to setAdapter even when it is
         * empty. A non-empty list is also shown and cached as JSON, passing 60*60*1000 = 3,600,000
         * to the cache. An empty or null list hides the panel. A permission error opens the login
         * popup anchored on the list. Any other status toasts the server message.
         */
        private synchronized void setData(String datum) {
            ApiParams params = new ApiParams(datum);
            if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
                List<String> list = params.getList();
                setAdapter(list);
                if(list!=null&&!list.isEmpty()){
                    ll_fast_comment.setVisibility(View.VISIBLE);
                    CacheUtils.getInstance().put(CACHE_NAME,new Gson().toJson(list),60*60*1000);
                }else{
                    ll_fast_comment.setVisibility(View.GONE);
                }
            } else if(ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())){
                if(contextReference!=null&&contextReference.get()!=null){
                    // The list view serves only as the anchor for the login popup.
                    new LoginPopupWindow(contextReference.get()).show(rcv);
                }
            }else{
                ToastUtil.showLongToast(params.getMessage());
            }
        }

        /**
         * The first call creates the adapter and its click handler; later calls only swap in the
         * new data, so the click handler is attached once. Nothing happens once the context is
         * gone.
         */
        private void setAdapter(List<String> data){
            if(contextReference==null||contextReference.get()==null){
                return;
            }
            if(adapter==null){
                adapter = new DubFastCommentRcvAdapter(contextReference.get(), data);
                // A tapped suggestion replaces the whole edit text, and the cursor moves to its
                // end.
                adapter.setCommentClickListener((text, position) -> {
                    if(et!=null){
                        et.setText(text);
                        GeneralUtils.setSelectionToEnd(et);
                    }
                });
                rcv.setAdapter(adapter);
            }else{
                adapter.setmData(data);
            }
        }

        /**
         * 设置监听
         */
        private void setListener() {
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Example: with isCanEmpty false, typing "a" enables send and deleting it
                    // disables send again; with isCanEmpty true, send stays enabled throughout.
                    if (s.length() > 0) {
                        tvSend.setEnabled(true);
                    } else {
                        tvSend.setEnabled(isCanEmpty);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // The box starts empty and onTextChanged has not fired yet, so the initial state must
            // come from isCanEmpty.
            tvSend.setEnabled(isCanEmpty);

            tvSend.setOnClickListener(view -> {
                if (onClickListener != null&&commentShowDialog!=null){
                    if(contextReference==null||contextReference.get()==null){
                        return;
                    }
                    GeneralUtils.hideSoftInputWindow(contextReference.get(), et);
                    // The keyboard is hidden before the listener runs, so it is already closing if
                    // the listener dismisses the dialog.
                    onClickListener.submit(commentShowDialog, et.getText().toString().trim());
                }
            });

            // The change button fetches a new batch; the result replaces the list through setData.
            tv_change.setOnClickListener(view -> {
                sendRequest();
            });
        }

        /**
         * 打开输入法
         */
        public void openInputMethod() {
            // Needs Create to have run, because et must exist to receive focus and the soft input.
            if(contextReference==null||contextReference.get()==null){
                return;
            }
            InputMethodManager imm = (InputMethodManager) contextReference.get().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.SHOW_FORCED);
            imm.showSoftInput(et, 4);
            et.requestFocus();
        }

        /**
         * 设置回复提示语
         */
        public void setReplyHintText(String hintText) {
            this.hintText=hintText;
            if (et!=null&&hintText!=null&&!"".equals(hintText)) {
                et.setHint(hintText);
            }
        }

        /**
         * 设置回复/评论
         */
        public void setReplay(boolean isReplay, String replayTarget) {
            // Updates the heading at once if Create has run; otherwise Create applies the values.
            // Unlike Create, the non-reply branch here ignores any descText.
            this.isReplay=isReplay;
            this.replayTarget=replayTarget;
            if(tv_desc!=null&&tv_target!=null){
                //判断回复或评论
                if(isReplay){
                    tv_desc.setText("回复");
                    tv_target.setText(replayTarget);
                }else{
                    tv_desc.setText("评论");
                    if(TextUtils.isEmpty(replayTarget)){
                        tv_target.setText("配音作品");
                    }else{
                        tv_target.setText(replayTarget);
                    }
                }
            }
        }

        /**
         * 设置自定义回复/评论
         */
        public void setReplay(String descText, String replayTarget) {
            // Create shows descText only when isReplay is false, while this method writes it
            // straight to the heading if the views exist.
            this.descText=descText;
            this.replayTarget=replayTarget;
            if(tv_desc!=null&&tv_target!=null){
                tv_desc.setText(descText);
                tv_target.setText(replayTarget);
            }
        }
        /**
         * 是否开启快捷评论
         */
        public void isOpenFastComment(boolean isShow){
            // Needs Create to have run; ll_fast_comment is null before that.
            if (isShow){
                ll_fast_comment.setVisibility(View.VISIBLE);
            }else{
                ll_fast_comment.setVisibility(View.GONE);
            }
        }

    }
}
