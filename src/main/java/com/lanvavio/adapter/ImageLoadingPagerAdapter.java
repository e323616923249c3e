/*
 * Feeds a ViewPager from a caller-supplied list of pre-built FrameLayout pages. A page is attached
 * to the pager when it is instantiated and removed when the pager destroys it. setImages must run
 * first, because prefixImages, appendImages and getCount work on that list directly.
 */
package com.lanvavio.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * 图片适配器
 * 
 */
public class ImageLoadingPagerAdapter extends PagerAdapter
{
	private List<FrameLayout> images = null;
	
	public void setImages(List<FrameLayout> images)
	{
		this.images = images;
	}
	
	/**
	 * Inserts each new page at its own index, so the new pages keep their order in front of the
	 * existing ones. The pager sees the change only after notifyDataSetChanged.
	 */
	public void prefixImages(List<FrameLayout> images)
	{
		for (int i = 0; i < images.size(); i++) {
			FrameLayout ll = images.get(i);
			this.images.add(i, ll);
		}
	}
	
	public void appendImages(List<FrameLayout> images)
	{
		this.images.addAll(images);
	}
	
	public FrameLayout getImage(int i)
	{
		FrameLayout ll = null;
		if (images != null && images.size() != 0) {
			ll = images.get(i);
		}
		return ll;
	}
	
	@Override
	public int getCount()
	{
		return images.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == (FrameLayout) object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		FrameLayout ll = null;
		if (images != null && images.size() != 0) {
			// A page that already has a parent is not added again, since adding a view with a
			// parent throws. The returned FrameLayout is the same object that isViewFromObject
			// compares.
			ll = images.get(position);
			// 实体所在的容器没有子View 将此View添加到容器中
			if (ll.getParent() == null) {
				((ViewPager) container).addView(ll);
			}
		}
		return ll;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		((ViewPager) container).removeView((FrameLayout) object);
	}
}
