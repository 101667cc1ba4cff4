/*
 * Shows share targets as rows with an icon and a name, and on tap passes the target's id and list
 * index to an optional listener. The holder finds its child views in onInitializeView, and binding
 * only sets the icon, text and click handler. The base adapter filters out header, footer and
 * empty rows before onBindBaseViewHolder runs.
 */
package com.melnelix.peiyinkuang.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.model.ShareItemInfo;

import java.util.List;

public class ShareRcvAdapter extends RcvBaseAdapter<ShareItemInfo>
{
	private OnStringIntClickListener listener;
	
	public void setListener(OnStringIntClickListener listener)
	{
		this.listener = listener;
	}
	
	public ShareRcvAdapter(Context mContext, List<ShareItemInfo> mData)
	{
		super(mContext, mData);
	}
	
	@Override
	public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int type)
	{
		return new ShareRcvAdapter.ViewHolder(parent, R.layout.item_share_rcv_list);
	}
	
	@Override
	public void onBindBaseViewHolder(BaseViewHolder holder, int position)
	{
		ShareRcvAdapter.ViewHolder viewHolder = (ShareRcvAdapter.ViewHolder) holder;
		ShareItemInfo item = mData.get(position);
		viewHolder.iconView.setImageResource(item.getResId());
		viewHolder.titleView.setText(item.getName());
		// The listener receives the item's id rather than its display name, captured at bind time
		// along with the position.
		String id = item.getId();
		viewHolder.rootView.setOnClickListener(v -> dispatchClick(id, position, v));
	}
	
	private void dispatchClick(String id, int position, View v)
	{
		if(listener!=null) listener.onClick(id, position);
	}
	
	public static class ViewHolder extends BaseViewHolder
	{
		public View rootView;
		public ImageView iconView;//图标
		public TextView titleView;//标题
		
		public ViewHolder(ViewGroup parent, int layoutId)
		{
			super(parent, layoutId);
		}
		
		@Override
		public void onInitializeView(View view)
		{
			this.rootView = view;
			iconView = (ImageView) view.findViewById(R.id.iv_icon);
			titleView = (TextView) rootView.findViewById(R.id.tv_text);
		}
	}
}
