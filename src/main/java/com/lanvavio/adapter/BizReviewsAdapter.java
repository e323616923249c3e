/*
 * Accumulates review views in a list and serves them as the adapter's rows. addViews hands each
 * batch of review strings to BizReviewItemAdapter and appends the views it builds, so repeated
 * calls extend the list. getCount stays 0 until the first non-empty batch, and getView returns the
 * stored view for the position, ignoring convertView.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BizReviewsAdapter extends ImageLoader {
	private Context context;
	private List<View> items;
	private View.OnClickListener activityListener;
	private String[] reviewArr;

	// Constructor

	public BizReviewsAdapter(Context context,
			 View.OnClickListener activityListener,
			 String[] reviewArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.reviewArr = reviewArr;
	}

	@Override
	public int getCount() {
		int count = 0;

		if (items != null) {
			count = items.size();
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}

	public void addViews() {
		addViews(reviewArr);
	}

	/*
	 * add views to list
	 */
	public void addViews(String[] posts) {

		if (posts != null) {
			if (posts.length > 0) {

				if (items == null) {
					items = new ArrayList<View>();
				}

				BizReviewItemAdapter adapter = new BizReviewItemAdapter(context,
						activityListener, posts);
				
				// Cannot be null here, because getViews returns null only for a null or empty
				// array, and both cases are filtered out above.
				ArrayList<View> itemViews = adapter.getViews();

				items.addAll(itemViews);
			}
		}

	}

}
