/*
 * Shows a list of users, each built from a map, with an invite button and a row tap that opens
 * that user's home page. Rows reuse the search screen's user view holder and layout. Its bind
 * fills the shared fields, then this adapter replaces the button text and background, hides the
 * VIP icon and sets the name. A listener set through setCallBack receives the row position and
 * user id when the invite button is tapped.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import java.util.List;
import java.util.Map;

public class DubCanCommentUserRcvAdapter extends RcvBaseAdapter<Map<String,Object>> {

    private OnCallBackListener callBack;

    public void setCallBack (OnCallBackListener callBack){
        this.callBack = callBack;
    }

    public DubCanCommentUserRcvAdapter(Context context, List list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new SearchRcvAdapter.UserViewHolder(parent,R.layout.item_search_user);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        SearchRcvAdapter.UserViewHolder h = (SearchRcvAdapter.UserViewHolder) holder;
        Map<String, Object> map = mData.get(position);
        // A missing name or id becomes an empty string, so the text view and the home-page intent
        // never receive null from here.
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String userId = map.get("userId") == null ? "" : map.get("userId").toString();
        h.bind(map);
        h.followText.setText("邀请TA");
        h.followText.setBackgroundResource(R.drawable.selector_btn_pink);
        h.vipIcon.setVisibility(View.GONE);
        h.userNameText.setText(userName);
        // The invite button gets a click handler only if a callback was set before this row was
        // bound. A callback set later applies only to rows bound after that.
        if (callBack != null){
            h.followText.setOnClickListener(view -> dispatchCallBack(position,userId,view));
        }
        h.rootView.setOnClickListener(view -> openUserHomePage(userId,view));
    }

    private void dispatchCallBack(int position,String userId,View view){
        callBack.onCallBack(position,userId);
    }

    /**
     * Opens the tapped user's page, passing the current user's id from SettingUtil as the second
     * id.
     */
    private void openUserHomePage(String userId, View view) {
        getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), userId, SettingUtil.getUserId()));
    }

    public interface OnCallBackListener{
        void onCallBack(int position,String userId);
    }
}
