/*
 * Backs a RecyclerView with a list of items plus optional extra rows: a header view at position 0,
 * a footer view at the last position, and an empty-layout row used when the list is null or empty.
 * getItemCount, getItemViewType and onBindViewHolder map adapter positions to list indices,
 * subtracting one when a header is present. They then hand item rows to the subclass's
 * onCreateBaseViewHolder and onBindBaseViewHolder. Mutation methods change mData and then send
 * RecyclerView notifications, some as precise ranges and some as a full refresh.
 */
package com.melnelix.peiyinkuang.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class RcvBaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder>
{
	/**
	 * onCreateViewHolder checks these three values before delegating, so any view type used for
	 * item rows must not equal them.
	 */
	protected static final int HEADER_TYPE = 111;//头布局
	protected static final int FOOT_TYPE = 222;//脚布局
	protected static final int EMPTY_TYPE = 333;//空布局
	private Context mContext;
	/**
	 * mData can be replaced through setmData or addAll and can be null, so most methods check it
	 * before use.
	 */
	protected List<T> mData = new ArrayList<>();
	private View headerView;
	private View footView;
	private boolean hasHeader = false;
	private boolean hasFoot = false;
	private boolean hasEmpty = false;
	private int emptyResId;
	
	public abstract BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType);
	
	public abstract void onBindBaseViewHolder(BaseViewHolder holder, int position);
	
	/**
	 * Called for header, footer and empty rows instead of onBindBaseViewHolder; it does nothing
	 * here, so subclasses override it to fill those rows.
	 */
	public void showHeaderView(int position, boolean hasHeaderView)
	{
		
	}
	
	public RcvBaseAdapter(Context mContext, List<T> mData)
	{
		this.mContext = mContext;
		this.mData = mData;
		notifyDataSetChanged();
	}
	
	public RcvBaseAdapter(Context mContext)
	{
		this.mContext = mContext;
	}
	
	public RcvBaseAdapter(Context mContext, T[] mData)
	{
		// Arrays.asList gives a fixed-size list, so add, insert, remove and clear on an adapter
		// built from an array throw UnsupportedOperationException.
		this(mContext, Arrays.asList(mData));
	}
	
	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		// Header and footer rows wrap the views passed to setHeader and setFoot, while the empty
		// row inflates emptyResId into the parent.
		if(viewType == HEADER_TYPE) return new HeaderViewHolder(headerView);
		if(viewType == FOOT_TYPE) return new HeaderViewHolder(footView);
		if(viewType == EMPTY_TYPE) return new HeaderViewHolder(viewGroup, emptyResId);
		
		return onCreateBaseViewHolder(viewGroup, viewType);
	}
	
	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position)
	{
		// Header and footer are checked first. Example: a header and two items give a count of 3;
		// position 0 is the header, and positions 1 and 2 bind list items 0 and 1.
		if((hasHeader && position == 0) || (hasFoot && position == getItemCount() - 1))
		{
			showHeaderView(position, hasHeader);
		}
		else
		{
			// With an empty list and the empty layout enabled, the only row that is neither header
			// nor footer is the empty row, so nothing is read from mData.
			if((hasEmpty && (mData == null || mData.isEmpty())))
			{//头部显示空布局
				showHeaderView(position, hasHeader);
				return;
			}
			if(hasHeader)
			{
				// Converts the adapter position to the list index that onBindBaseViewHolder
				// expects.
				position = position - 1;
			}
			onBindBaseViewHolder(holder, position);
		}
	}
	
	@Override
	public int getItemCount()
	{
		// The empty row adds one only when there are no items; a header plus the empty layout and
		// no items give a count of 2.
		if((mData == null || mData.isEmpty()))
		{
			return getCount() + (hasEmpty ? 1 : 0);
		}
		else
		{
			return getCount();
		}
	}
	
	private int getCount()
	{
		int itemCount = mData == null ? 0 : mData.size();
		
		// Example: 5 items with a header and a footer give 7 rows; with only a footer they give 6.
		if(hasHeader && hasFoot) itemCount = itemCount + 2;
		else if(hasHeader || hasFoot) itemCount = itemCount + 1;
		return itemCount;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Checked in the same order as onBindViewHolder, so the view type and the bind path agree
		// for each position; item rows get RecyclerView's default type, 0.
		if(hasHeader && position == 0) return HEADER_TYPE;
		if(hasFoot && position == getItemCount() - 1) return FOOT_TYPE;
		if(hasEmpty && (mData == null || mData.isEmpty())) return EMPTY_TYPE;
		return super.getItemViewType(position);
	}
	
	/**
	 * True for header, footer and empty rows, meaning any row not bound through
	 * onBindBaseViewHolder.
	 */
	public boolean isAllRow(int position)
	{
		return getItemViewType(position) == HEADER_TYPE || getItemViewType(position) == FOOT_TYPE || getItemViewType(position) == EMPTY_TYPE;
	}
	
	/**
	 * Only sets the flag and view without any change notification, so a header added after the
	 * list is shown needs a notification from the caller.
	 */
	public void setHeader(View view)
	{
		hasHeader = true;
		headerView = view;
	}
	
	public void setFoot(View view)
	{
		hasFoot = true;
		footView = view;
	}
	
	/**
	 * 判断是否有头部
	 *
	 * @return true:有 false:否
	 */
	public boolean isHasHeader()
	{
		return hasHeader;
	}
	
	/**
	 * 判断是否有脚部
	 *
	 * @return true:有 false:否
	 */
	public boolean isHasFoot()
	{
		return hasFoot;
	}
	
	/**
	 * 判断是否有空布局
	 *
	 * @return true:有 false:否
	 */
	public boolean isHasEmpty()
	{
		return hasEmpty;
	}
	
	public void setEmptyResId(int emptyResId)
	{
		hasEmpty = true;
		this.emptyResId = emptyResId;
	}
	
	public void setEmptyView(boolean canEmpty)
	{
		hasEmpty = canEmpty;
		// Passing true uses the default no-content layout; passing false leaves emptyResId as it
		// was, and it is then unused while hasEmpty is false.
		if(hasEmpty) emptyResId = R.layout.layout_base_no_content;
	}
	
	public void setEmptyResId(boolean canEmpty, int resId)
	{
		hasEmpty = canEmpty;
		if(hasEmpty)
		{
			emptyResId = resId;
		}
	}
	
	/**
	 * 显示/隐藏底部脚布局item
	 *
	 * @param show
	 */
	public void showBottomView(boolean show)
	{
		// The context is needed to inflate the default footer layout.
		if(mContext == null) return;
		if(show)
		{
			if(hasFoot) return;
			// The footer is shown only when there are at least two items; with fewer items the
			// call does nothing.
			if(mData == null || mData.size() < 2) return;
			if(footView == null)
			{
				// The default footer is inflated only once; later calls reuse the stored footView
				// and just set the flag.
				setFoot(LayoutInflater.from(mContext).inflate(R.layout.layout_rcv_foot, null));
			}
			else hasFoot = true;
			try
			{
				// With the flag set, getItemCount now counts the footer, so getItemCount() - 1 is
				// its position; if the notification throws, a full refresh is used instead.
				notifyItemInserted(getItemCount() - 1);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				notifyDataSetChanged();
			}
		}
		else
		{
			if(!hasFoot) return;
			hasFoot = false;
			try
			{
				// With hasFoot cleared, getItemCount no longer counts the footer and equals its
				// old position. Example: a header, 3 items and a footer were 5 rows with the
				// footer at 4; after clearing, the count is 4.
				notifyItemRemoved(getItemCount());
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				notifyDataSetChanged();
			}
		}
	}
	
	public Object getItem(int i)
	{
		// Takes a list index with no header offset, and returns null past the end of the list.
		if(mData != null && i < mData.size()) return mData.get(i);
		return null;
	}
	
	public void setHeader(int viewId)
	{
		this.setHeader(LayoutInflater.from(mContext).inflate(viewId, null));
	}
	
	public View getHeader()
	{
		return headerView;
	}
	
	public View getFooter()
	{
		return footView;
	}
	
	public void add(T data)
	{
		if(mData == null) return;
		mData.add(data);
		// The new item's adapter position is its list index plus one when a header is present.
		notifyItemInserted(hasHeader ? mData.size() : mData.size() - 1);
	}
	
	public void insert(T t, int position)
	{
		// Takes an adapter position, shifts it down by one for a header to get the list index,
		// then shifts it back for the notifications. Example: with a header, position 2 stores at
		// list index 1 and notifies an insert at 2.
		if(mData == null || position >= getItemCount()) return;
		if(hasHeader) position = position - 1;
		mData.add(position, t);
		int adapterPosition = hasHeader ? position + 1 : position;
		notifyItemInserted(adapterPosition);
		// Rows after the insert are rebound because subclasses capture the bound position in their
		// click handlers.
		notifyItemRangeChanged(adapterPosition, getItemCount() - adapterPosition);
	}
	
	public void insertDataAndRefresh(T t, int position)
	{
		if(mData == null || position >= getItemCount()) return;
		if(hasHeader) position = position - 1;
		mData.add(position, t);
		notifyDataSetChanged();
	}
	
	public void setmData(List<T> mData)
	{
		// Keeps the caller's list itself as mData, so later edits by the caller appear only after
		// a notification.
		this.mData = mData;
		notifyDataSetChanged();
	}
	
	public void setmData(T[] mData)
	{
		this.mData = Arrays.asList(mData);
		notifyDataSetChanged();
	}
	
	public void addAll(List<T> data)
	{
		if(mData == null)
		{
			// With no list yet, the given list itself becomes mData.
			mData = data;
			notifyDataSetChanged();
			return;
		}
		
		if(data == null) return;
		if(data.size() > 0)
		{
			// The start is the adapter position of the first new item.
			int indexStart = (hasHeader ? 1 : 0) + mData.size();
			int count = data.size();
			mData.addAll(data);
			notifyItemRangeInserted(indexStart, count);
		}
	}
	
	public T getItemData(int position)
	{
		if(mData != null && position < mData.size()) return mData.get(position);
		return null;
	}
	
	public void addAll(T[] data)
	{
		addAll(Arrays.asList(data));
	}
	
	public void replace(T d, int position)
	{
		if(mData == null) return;
		// replace takes an adapter position, while replaceData takes a list index; both notify the
		// adapter position of the changed row.
		int dataPosition = hasHeader ? position - 1 : position;
		if(dataPosition < mData.size())
		{
			mData.set(dataPosition, d);
			notifyItemChanged(position);
		}
	}
	
	public void replaceData(T d, int position)
	{
		if(mData == null || position >= mData.size()) return;
		int adapterPosition = hasHeader ? position + 1 : position;
		mData.set(position, d);
		notifyItemChanged(adapterPosition);
	}
	
	public void replaceAll(List<T> d)
	{
		if(mData == null) return;
		mData.clear();
		mData.addAll(d);
		notifyDataSetChanged();
	}
	
	public void updateItem(T d, int position)
	{
		if(mData == null || position >= mData.size()) return;
		int adapterPosition = hasHeader ? position + 1 : position;
		T t = mData.get(position);
		// Map items are merged in place with the new entries, so keys missing from d keep their
		// old values.
		if(t instanceof Map)
		{
			((Map) t).putAll(((Map) d));
		}
		else
		{
			mData.set(position, d);
		}
		
		notifyItemChanged(adapterPosition);
	}
	
	public void remove(T d)
	{
		if(mData == null) return;
		if(!mData.contains(d)) return;
		// Only the first element equal to d, as found by indexOf, is removed.
		int position = mData.indexOf(d);
		removeData(position);
	}
	
	public void remove(int position)
	{
		removeData(position);
	}
	
	public void removeItem(int position)
	{
		// removeItem takes an adapter position; the upper bound allows one extra slot when a
		// header is present.
		if(mData == null || position < 0 || position >= mData.size() + (hasHeader ? 1 : 0)) return;
		if(hasHeader)
		{
			position = position - 1;
			if(position < 0)
				throw new IndexOutOfBoundsException("RecyclerView has header,position is should more than 0 .if you want remove header , pleasure user removeHeader()");
			mData.remove(position);
			
			notifyItemRemoved(position + 1);
			// Rebinds rows from the removed position onward so their captured positions stay
			// current.
			notifyItemRangeChanged(position + 1, hasFoot ? getItemCount() - 1 : getItemCount());
		}
		else
		{
			// Removing the last item also clears the footer flag and refreshes fully, so only the
			// empty row remains if one is enabled.
			if(mData.size() == 1)
			{
				mData.remove(position);
				hasFoot = false;
				notifyDataSetChanged();
			}
			else
			{
				mData.remove(position);
				notifyItemRemoved(position);
				notifyItemRangeChanged(position, mData.size() - position);
			}
		}
	}
	
	/**
	 * Works like removeItem but takes a list index and converts it to the adapter position for
	 * notifications.
	 */
	public void removeData(int position)
	{
		if(mData == null || position >= mData.size()) return;
		int adapterPosition = hasHeader ? position + 1 : position;
		if(mData.size() == 1)
		{
			mData.remove(position);
			hasFoot = false;
			notifyDataSetChanged();
		}
		else
		{
			mData.remove(position);
			notifyItemRemoved(adapterPosition);
			notifyItemRangeChanged(adapterPosition, mData.size() - position);
		}
	}
	
	public void removeDataAndNotifyAll(int position)
	{
		if(mData == null || position >= mData.size()) return;
		mData.remove(position);
		notifyDataSetChanged();
	}
	
	public void clear()
	{
		// An already empty list sends no notification.
		if(mData == null || mData.size() < 1) return;
		mData.clear();
		notifyDataSetChanged();
	}
	
	public void removeHeader()
	{
		if(hasHeader)
		{
			hasHeader = false;
			headerView = null;
			notifyItemRemoved(0);
			// The full refresh follows because every item's position moves down by one once the
			// header is gone.
			notifyDataSetChanged();
		}
	}
	
	public List<T> getData()
	{
		// Returns the live list; changes made through it need a notification before the view shows
		// them.
		return mData;
	}
	
	public int getDataCount()
	{
		if(mData == null) return 0;
		return mData.size();
	}
	
	public T getDataForPosition(int position)
	{
		if(mData != null && position < mData.size())
		{
			return mData.get(position);
		}
		return null;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	/**
	 * Serves header, footer and empty rows; onInitializeView is empty because these rows are not
	 * bound to data here.
	 */
	public static class HeaderViewHolder extends BaseViewHolder
	{
		public HeaderViewHolder(View view)
		{
			super(view);
		}
		
		public HeaderViewHolder(ViewGroup parent, int layoutId)
		{
			super(parent, layoutId);
		}
		
		@Override
		public void onInitializeView(View view)
		{
		
		}
	}
	
	public static int getHeaderType()
	{
		return HEADER_TYPE;
	}
	
	
}
