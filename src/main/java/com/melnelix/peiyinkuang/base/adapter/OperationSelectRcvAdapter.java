/*
 * Shows a list of strings as single text rows and reports a tap on a row to an optional listener,
 * passing the row's text and its list index. The base adapter decides which rows are items and
 * which are header, footer or empty rows, and passes only item rows to the methods here.
 */
package com.melnelix.peiyinkuang.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseTextViewHolder;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;

import java.util.List;

public class OperationSelectRcvAdapter extends RcvBaseAdapter<String>
{
	private OnStringIntClickListener listener;
	
	public OperationSelectRcvAdapter(Context mContext, List<String> mData)
	{
		super(mContext, mData);
	}
	
	public void setListener(OnStringIntClickListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int type)
	{
		return new BaseTextViewHolder(parent, R.layout.item_textview_49height_black);
	}
	
	@Override
	public void onBindBaseViewHolder(BaseViewHolder holder, int position)
	{
		BaseTextViewHolder viewHolder = (BaseTextViewHolder) holder;
		String text = mData.get(position);
		viewHolder.textView.setText(text);
		// The text and position are captured when the row is bound, so a tap reports the values
		// the row last showed.
		viewHolder.rootView.setOnClickListener(v -> dispatchClick(text, position, v));
	}
	
	private void dispatchClick(String text, int position, View v)
	{
		if(listener!=null) listener.onClick(text, position);
	}
}
