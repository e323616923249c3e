/*
 * Builds one inflated thumbnail view per product record and hands them back as a list from
 * getViews; getView returns null, so the views are produced only there. Each record string is
 * split on LesConst.VALUE_SP into id, encoded title, photo path and price. getViews fills a view
 * from these fields, tags it with the id and decoded title joined by the same separator, and
 * attaches the shared click listener. getCount reports the array length, and getItem and getItemId
 * only echo the position.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

public class BizProductItemThumbAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener clickListener;
	private String[] bizProArr;
	private boolean lastItemNoBorderBottom;
	/**
	 * Used as both width and height for loadZoomedImage, so each product photo is requested as a
	 * 150 by 150 square.
	 */
	private final int PHOTO_WIDTH = 150;

	// Constructor

	public BizProductItemThumbAdapter(Context context,
			View.OnClickListener clickListener, String[] bizProArr,
			boolean lastItemNoBorderBottom) {
		this.context = context;
		this.clickListener = clickListener;
		this.bizProArr = bizProArr;
		this.lastItemNoBorderBottom = lastItemNoBorderBottom;

	}

	@Override
	public int getCount() {
		int count = 0;

		if (bizProArr != null) {
			count = bizProArr.length;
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
		return null;
	}

	/**
	 * Returns null, not an empty list, when the array is null or empty. A record that splits into
	 * fewer than four fields throws out of the loop, and then no list is returned.
	 */
	public ArrayList<View> getViews() {

		// data record
		ArrayList<View> items = null;
		if (bizProArr != null) {

			if (bizProArr.length > 0) {
				items = new ArrayList<View>();

				for (int i = 0; i < bizProArr.length; i++) {

					View convertView = View.inflate(context,
							R.layout.biz_pro_thumb, null);

					// View tag to listen the click event
					if (clickListener != null) {
						convertView.setOnClickListener(clickListener);
					}

					// remove the border for last line
					if (lastItemNoBorderBottom) {
						// Only the final record, where i equals length minus one, loses its
						// background; with three records that is index 2.
						if (i == bizProArr.length - 1) {
							convertView.setBackgroundDrawable(null);
						}
					}

					ImageView proPhotoView = (ImageView) convertView
							.findViewById(R.id.proPhoto);

					TextView proNameView = (TextView) convertView
							.findViewById(R.id.proName);
					ImageView proRatingView = (ImageView) convertView
							.findViewById(R.id.proRating);
					// The rating and review count views of this layout stay hidden for product
					// thumbnails.
					proRatingView.setVisibility(View.GONE);
					TextView proReviewCountView = (TextView) convertView
							.findViewById(R.id.proReviewCount);
					proReviewCountView.setVisibility(View.GONE);
					// The record split below is read by position: field 0 is the id, field 1 the
					// encoded title, field 2 the photo path and field 3 the price.
					TextView proPriceView = (TextView) convertView
							.findViewById(R.id.proPrice);

					// get product array
					String[] thisPro = bizProArr[i].split(LesConst.VALUE_SP);
					// product id
					String proId = thisPro[0];
					// product title
					String title = Utils.decodeUTF8(thisPro[1]);
					// set product ID and title to tag of the view
					convertView.setTag(proId + LesConst.VALUE_SP + title);

					// product title
					proNameView.setText(title);

					// photo url
					String photoUrl = thisPro[2];

					loadZoomedImage(proPhotoView, LesConst.WEBSITE_ROOT
							+ photoUrl, PHOTO_WIDTH, PHOTO_WIDTH);

					// price
					String price = thisPro[3];
					// The price is appended to whatever text the layout already gives the price
					// view, so any text from the layout stays in front of it.
					proPriceView.setText(proPriceView.getText() + price);

					// add to list
					items.add(convertView);
				}
			}
		}

		return items;

	}

}
