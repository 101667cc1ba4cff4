/*
 * Shows a title and a body text. Both views are looked up once in onCreate. Each setter stores its
 * value and writes it to its view if the view exists, and onCreateView writes back any stored
 * value that is not empty.
 */
package com.melnelix.peiyinkuang.FM.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;

public class LyricFragment extends BaseFragment
{
	private TextView contentView, titleView;
	private String content;
	private String title;
	private View rootView;
	
	public LyricFragment()
	{}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		rootView = View.inflate(getActivity(), R.layout.fragment_lyric_layout, null);
		initViews();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		refreshTexts();
		return rootView;
	}
	
	private void refreshTexts()
	{
		// A null or empty value is skipped, so the layout's own text stays in place.
		if (content != null && !"".equals(content))
		{
			contentView.setText(content);
		}
		if (title != null && !"".equals(title))
		{
			titleView.setText(title);
		}
	}
	
	private void initViews()
	{
		contentView = (TextView) rootView.findViewById(R.id.tv_content);
		titleView = (TextView) rootView.findViewById(R.id.tv_title);
	}
	
	public void setContent(String content)
	{
		this.content = content;
		// Unlike refreshTexts, this writes null or empty values to the view too.
		if (contentView != null)
		{
			contentView.setText(content);
		}
	}
	
	public void setTitle(String title)
	{
		this.title = title;
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
}
