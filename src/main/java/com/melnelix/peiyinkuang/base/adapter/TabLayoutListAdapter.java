/*
 * Lists tab entries as text with a left icon and tracks one selected list index. A tap tells the
 * listener whether it repeats the current selection or picks a new one, then updates
 * selectedPosition and redraws all rows. Only the selected row shows the selected state and the
 * rounded gray background. setSelectedPosition moves the highlight without calling the listener.
 */
package com.melnelix.peiyinkuang.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.model.TabLayoutItemInfo;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.view.customView.MyTabLayout;

import java.util.List;

public class TabLayoutListAdapter extends RcvBaseAdapter<TabLayoutItemInfo>
{
	/**
	 * A list index compared with the position passed to onBindBaseViewHolder; it starts at 0, so
	 * the first entry is highlighted until changed.
	 */
	private int selectedPosition;
	private MyTabLayout.OnItemSelectListener itemSelectListener;
	
	public void setSelectedPosition(int selectedPosition)
	{
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
	
	public void setItemSelectListener(MyTabLayout.OnItemSelectListener itemSelectListener)
	{
		this.itemSelectListener = itemSelectListener;
	}
	
	public TabLayoutListAdapter(Context mContext, List<TabLayoutItemInfo> mData)
	{
		super(mContext, mData);
	}
	
	@Override
	public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int type)
	{
		return new BaseTextViewHolder(parent, R.layout.item_my_tablayout_list);
	}
	
	@Override
	public void onBindBaseViewHolder(BaseViewHolder holder, int position)
	{
		BaseTextViewHolder viewHolder = (BaseTextViewHolder) holder;
		TabLayoutItemInfo item = mData.get(position);
		viewHolder.textView.setText(item.getText());
		GeneralUtils.drawableLeft(viewHolder.textView, item.getResId());
		if(selectedPosition==position)
		{
			viewHolder.rootView.setSelected(true);
			viewHolder.textView.setBackgroundResource(R.drawable.bg_radius10_gray_f6f6f8);
		}else
		{
			viewHolder.rootView.setSelected(false);
			viewHolder.textView.setBackground(null);
		}
		viewHolder.rootView.setOnClickListener(v -> handleItemClick(position, v));
	}
	
	private void handleItemClick(int position, View v)
	{
		if(itemSelectListener != null)
		{
			// The comparison uses the old selection, so it runs before selectedPosition is
			// updated.
			if(selectedPosition == position)
			{
				itemSelectListener.onReSelect(position);
			}
			else
			{
				itemSelectListener.onSelect(position);
			}
		}
		selectedPosition = position;
		notifyDataSetChanged();
	}
	
}
