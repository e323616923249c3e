/*
 * Builds one inflated review row per delimited record for a caller that adds the returned views
 * itself, and loads reviewer photos with the inherited loadImage. getViews splits each record on
 * LesConst.VALUE_SP and fills in the name, photo, HTML body, star rating and time. In profile mode
 * it also tags the edit and delete controls and routes them to the same listener as the rows. Each
 * row is built in its own try block, so a bad record is skipped instead of ending the loop.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.AppTagHandler;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

public class UserReviewsAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener clickListener;
	private String[] reviewArr;

	public UserReviewsAdapter(Context ctx, View.OnClickListener listener,
			String[] arr, boolean profile) {
		this.context = ctx;
		this.clickListener = listener;
		this.reviewArr = arr;
		this.profile = profile;
	}

	/**
	 * This initializer runs before the constructor body, so the constructor argument wins.
	 */
	private boolean profile = false;

	public int getCount() {
		if (reviewArr != null)
			return reviewArr.length;
		else
			return 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}


	/**
	 * Returns null for a null or empty array. Because failures are caught per record, the list can
	 * be shorter than reviewArr: five records, one of them lacking field 5, yield four rows, and
	 * list positions then no longer match array indexes.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> views = null;
		if (reviewArr != null && reviewArr.length > 0) {
			views = new ArrayList<View>();
			for (int i1 = 0; i1 < reviewArr.length; i1++) {
				try {
					View itemVw = View.inflate(context, R.layout.user_review_item, null);
					if (clickListener != null) {
						itemVw.setOnClickListener(clickListener);
					}

					ImageView reviewPhoto = (ImageView) itemVw.findViewById(R.id.itemPhoto);
					TextView reviewItemName = (TextView) itemVw.findViewById(R.id.itemName);
					TextView reviewUpdateTime = (TextView) itemVw.findViewById(R.id.reviewTime);
					ImageView ratingVw = (ImageView) itemVw.findViewById(R.id.reviewRating);
					TextView reviewText = (TextView) itemVw.findViewById(R.id.reviewText);

					String[] reviewArr2 = reviewArr[i1].split(LesConst.VALUE_SP);
					String reviewId = reviewArr2[0];
					itemVw.setTag(reviewId);

					reviewItemName.setText(Utils.decodeUTF8(reviewArr2[1]));

					String itemPhoto = reviewArr2[2];
					String reviewPhotoUrl = LesConst.WEBSITE_ROOT + itemPhoto;
					loadImage(reviewPhoto, reviewPhotoUrl);

					reviewText.setText(Html.fromHtml(Utils.decodeUTF8(reviewArr2[3]), null, new AppTagHandler()));

					// A rating with no matching drawable name gives identifier 0, which keeps the
					// layout's default image.
					String starName = Utils.parseBigStarImg(Utils.toDoubleValue(reviewArr2[4]), 1);
					int ig = context.getResources().getIdentifier(starName, "drawable", "com.lanvavio.sh");
					if (ig > 0) {
						ratingVw.setImageDrawable(context.getResources().getDrawable(ig));
					}

					reviewUpdateTime.setText(reviewArr2[5]);
					if (profile) {
						TextView item_edit_btn = (TextView) itemVw.findViewById(R.id.editReviewItem);
						// The edit and delete tags hold only the review id, the same value as the
						// row tag, so the listener must tell the three apart by which view was
						// clicked.
						item_edit_btn.setTag(reviewId);
						item_edit_btn.setOnClickListener(clickListener);

						TextView item_remove_btn = (TextView) itemVw.findViewById(R.id.removeReviewItem);
						item_remove_btn.setTag(reviewId);
						item_remove_btn.setVisibility(View.VISIBLE);
						item_remove_btn.setOnClickListener(clickListener);
					}
					views.add(itemVw);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return views;
	}

}
