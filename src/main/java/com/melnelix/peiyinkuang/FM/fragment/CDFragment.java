package com.melnelix.peiyinkuang.FM.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.melnelix.peiyinkuang.FM.service.FMPlayService;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

public class CDFragment extends BaseFragment implements View.OnClickListener
{
	private CircleImageView coverView;
	private TextView titleView, fullTextView;
	private String coverUrl, titleText;
	private Animation rotateAnimation;
	private boolean isPlaying;
	private View rootView;
	
	public CDFragment()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Inflating here rather than in onCreateView keeps one view tree for the fragment's whole
		// life, so the setters can reach the views as soon as onCreate has finished.
		rootView = View.inflate(getActivity(), R.layout.fragment_cd_layout, null);
		initViews();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		// The animation is loaded before the content is refreshed, so a playing flag recorded
		// earlier starts the rotation as soon as the view is shown.
		initAnimation();
		refreshContent();
		return rootView;
	}
	
	private void initAnimation()
	{
		rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fm_cd_rotate);
		// Fill-after keeps the last rotated frame on screen once the animation ends, and the
		// linear interpolator keeps the turning speed constant.
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		if (isPlaying)
		{
			startRotation();
		}
	}
	
	private void startRotation()
	{
		if (coverView != null)
		{
			// Clearing first drops any running rotation, so the animation always restarts from its
			// first frame.
			coverView.clearAnimation();
			coverView.startAnimation(rotateAnimation);
		}
	}
	
	private void stopRotation()
	{
		if (coverView != null)
		{
			coverView.clearAnimation();
		}
	}
	
	private void initViews()
	{
		coverView = (CircleImageView) rootView.findViewById(R.id.iv_cd);
		titleView = (TextView) rootView.findViewById(R.id.tv_title);
		fullTextView = (TextView) rootView.findViewById(R.id.tv_read_fulltext);
		
		// The cover edge is two thirds of the screen width: a 1080-pixel width gives (int)(1080 /
		// 1.5) = 720, so the cover is 720 by 720 pixels.
		int imgSize = (int) (ScreenUtils.getScreenWidth() / 1.5);
		LayoutUtils.setLayoutParams(coverView, imgSize, imgSize);
		
		// 设置点击事件
		fullTextView.setOnClickListener(this);
		coverView.setOnClickListener(this);
	}
	
	private void refreshContent()
	{
		// A null or empty stored URL loads nothing, and the image already in the view stays.
		if (coverUrl != null && !"".equals(coverUrl))
		{
			// 0: online source, 1: local file
			if (FMPlayService.getPlaySource() == 0)
			{
				GlobalUtil.imageLoadNoLoadingPic(coverView, coverUrl, true);
			}
			else if (FMPlayService.getPlaySource() == 1)
			{
				GlobalUtil.imageLoadNoLoadingPic(coverView, "file://" + coverUrl, true);
			}
		}
		if (titleText != null && !"".equals(titleText))
		{
			titleView.setText(titleText);
		}
	}
	
	/**
	 * Records the flag and starts or stops the rotation at once, unlike setPlayingFlag, which only
	 * records the flag for initAnimation to act on.
	 */
	public void setPlaying(boolean playing)
	{
		isPlaying = playing;
		if (isPlaying)
		{
			startRotation();
		}
		else
		{
			stopRotation();
		}
	}
	
	public void resetRotation()
	{
		stopRotation();
		startRotation();
	}
	
	public void setPlayingFlag(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}
	
	/**
	 * Unlike refreshContent, this loads even an empty URL, as long as the views already exist.
	 */
	public void setCoverUrl(String coverUrl)
	{
		this.coverUrl = coverUrl;
		if (coverView != null)
		{
			if (FMPlayService.getPlaySource() == 0)
			{
				GlobalUtil.imageLoadNoLoadingPic(coverView, coverUrl, true);
			}
			else if (FMPlayService.getPlaySource() == 1)
			{
				GlobalUtil.imageLoadNoLoadingPic(coverView, "file://" + coverUrl, true);
			}
		}
	}
	
	public void setTitle(String title)
	{
		titleText = title;
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Both ids fall through to the same callback, and nothing happens when no listener has
			// been set.
			case R.id.iv_cd:
			case R.id.tv_read_fulltext:
				if (clickListener != null)
				{
					clickListener.onCoverClick();
				}
				break;
		}
	}
	
	public interface OnCoverClickListener
	{
		public void onCoverClick();
	}
	
	private OnCoverClickListener clickListener;
	
	public void setClickListener(OnCoverClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
}
