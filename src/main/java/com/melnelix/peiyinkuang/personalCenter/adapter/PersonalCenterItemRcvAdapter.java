/*
 * Lists personal-center entries, each with an icon, a name and an optional new-message badge, and
 * forwards taps as the entry's id. Callers can test for, find or remove entries by id. Each of
 * these scans the data in order and stops at the first entry whose id equals the given one.
 */
package com.melnelix.peiyinkuang.personalCenter.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.personalCenter.model.PersonItemInfo;

import java.util.List;

public class PersonalCenterItemRcvAdapter extends RcvBaseAdapter<PersonItemInfo> {


    private OnStringClickListener itemClickListener;

    public void setItemClickListener(OnStringClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Returns false when there is no data list; itemId is the receiver of equals, so it must be
     * non-null, while entries with a null id never match.
     */
    public boolean containsItem(String itemId) {
        if(mData == null){
            return false;
        }
        for (PersonItemInfo personItemInfo : mData) {
            if (itemId.equals(personItemInfo.getItemId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first match and stops, so indices shifted by remove are never walked. With
     * ids [a, b, b], removing "b" drops index 1 and leaves [a, b].
     */
    public void removeItemById(String itemId){
        if(mData == null){
            return;
        }
        for(int i = 0; i<mData.size(); i++){
            if (itemId.equals(mData.get(i).getItemId())) {
                remove(i);
                break;
            }
        }
    }

    /**
     * Returns the first index of the id, or -1 when it is absent or there is no data; with ids [a,
     * b], "b" gives 1.
     */
    public int indexOfItem(String itemId){
        if(mData == null){
            return -1;
        }
        for(int i = 0; i < mData.size(); i++){
            if (itemId.equals(mData.get(i).getItemId())) {
                return i;
            }
        }
        return -1;
    }

    public PersonalCenterItemRcvAdapter(Context context, List<PersonItemInfo> data) {
        super(context, data);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_person_center_item);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        PersonItemInfo info = mData.get(position);
        viewHolder.itemNameView.setText(info.getItemName());
        viewHolder.iconView.setImageResource(info.getIconId());
        // A flagged entry shows its count text, or "NEW" when the count is empty; unflagged
        // entries hide the badge.
        if(info.isNewMessage()){
            if(TextUtils.isEmpty(info.getMessageCount())){
                viewHolder.newMessageView.setText("NEW");
            } else {
                viewHolder.newMessageView.setText(info.getMessageCount());
            }
           viewHolder.newMessageView.setVisibility(View.VISIBLE);
       } else {
           viewHolder.newMessageView.setVisibility(View.GONE);
       }
       // The id is captured at bind time, so a tap reports the entry this row is showing.
       String itemId = info.getItemId();
       viewHolder.rootView.setOnClickListener(v->{
           onItemClick(itemId, v);
       });
    }

    private void onItemClick(String itemId, View view){
        if(itemClickListener != null){
            itemClickListener.onClick(itemId);
        }
    }

    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public ImageView iconView;
        public TextView  itemNameView;
        public TextView newMessageView;

        public ViewHolder(ViewGroup parentView, int layoutId) {
            super(parentView, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            iconView = (ImageView) itemView.findViewById(R.id.iv_img);
            itemNameView = (TextView) rootView.findViewById(R.id.tv_item_text);
            newMessageView = (TextView) rootView.findViewById((R.id.tv_new));
        }

    }
}
