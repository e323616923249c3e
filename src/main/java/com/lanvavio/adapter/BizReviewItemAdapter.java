/*
 * Turns review record strings into inflated review views returned together by getViews; getView
 * returns null, so the views are produced only there. Each record is split on LesConst.VALUE_SP
 * into nine positional fields: review id, encoded text, rating, time, reviewer id, encoded name,
 * photo path, friends count and review count. The whole review view gets the review id as its tag
 * and the shared click listener. The reviewer photo and name views carry the reviewer id as their
 * tags instead.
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

public class BizReviewItemAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener clickListener;
	private String[] reviewArr;
	/**
	 * Passed as both width and height, so reviewer photos are requested as 40 by 40 squares.
	 */
	private final int PHOTO_WIDTH = 40;

	// Constructor

	public BizReviewItemAdapter(Context context,
			View.OnClickListener clickListener, String[] reviewArr) {
		this.context = context;
		this.clickListener = clickListener;
		this.reviewArr = reviewArr;

	}

	@Override
	public int getCount() {
		int count = 0;

		if (reviewArr != null) {
			count = reviewArr.length;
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
	 * Returns null when the array is null or empty, and otherwise one view per record in array
	 * order. A record with fewer than nine fields throws out of the loop, since index 8 is read
	 * without a check.
	 */
	public ArrayList<View> getViews() {

		// data record
		ArrayList<View> items = null;
		if (reviewArr != null) {

			if (reviewArr.length > 0) {
				items = new ArrayList<View>();

				for (int i = 0; i < reviewArr.length; i++) {

					View convertView = View.inflate(context,
							R.layout.biz_review_item, null);

					// View tag to listen the click event
					if (clickListener != null) {
						convertView.setOnClickListener(clickListener);
					}

					ImageView reviewerPhotoView = (ImageView) convertView
							.findViewById(R.id.reviewerPhoto);
					TextView reviewerNameView = (TextView) convertView
							.findViewById(R.id.reviewerName);
					TextView reviewTimeView = (TextView) convertView
							.findViewById(R.id.reviewTime);
					TextView reviewerFriendsView = (TextView) convertView
							.findViewById(R.id.reviewerFriends);
					TextView reviewerReviewCountView = (TextView) convertView
							.findViewById(R.id.reviewerReviewCount);
					ImageView reviewRatingView = (ImageView) convertView
							.findViewById(R.id.reviewRating);
					// This view receives the decoded review text parsed as HTML, with
					// AppTagHandler passed as the handler that Html calls for tags it does not
					// handle itself.
					TextView reviewTextView = (TextView) convertView
							.findViewById(R.id.reviewText);

					// get review array
					String[] thisReview = reviewArr[i].split(LesConst.VALUE_SP);
					// review id
					String reviewId = thisReview[0];

					// review text content
					String reviewText = Utils.decodeUTF8(thisReview[1]);
					String reviewRating = thisReview[2];
					// The rating string becomes a double so that parseBigStarImg can derive the
					// star drawable name from it, with 1 passed as its second argument.
					double reviewRatingDouble = Utils.toDoubleValue(reviewRating);
					String reviewTime = thisReview[3];
					String reviewerId = thisReview[4];
					String reviewerName = Utils.decodeUTF8(thisReview[5]);
					String reviewerPhotoUrl = thisReview[6];
					// The stored photo path is prefixed with LesConst.WEBSITE_ROOT to form the URL
					// that is loaded.
					String reviewerFullPhotoUrl = LesConst.WEBSITE_ROOT
							+ reviewerPhotoUrl;
					String reviewerFriends = thisReview[7];
					String reviewerReviewCount = thisReview[8];

					// set review ID to tag of the view
					convertView.setTag(reviewId);

					loadZoomedImage(reviewerPhotoView,
							reviewerFullPhotoUrl, PHOTO_WIDTH, PHOTO_WIDTH);
					// The reviewer id goes on both the photo and the name view, while the whole
					// review view keeps the review id, so the tags on these views tell the
					// reviewer apart from the review.
					reviewerPhotoView.setTag(reviewerId);
					reviewerNameView.setText(reviewerName);
					reviewerNameView.setTag(reviewerId);
					reviewerFriendsView.setText(reviewerFriends);
					reviewerReviewCountView.setText(reviewerReviewCount);

					// set rating
					String starImg = Utils.parseBigStarImg(
							reviewRatingDouble, 1);
					// getIdentifier returns 0 when no drawable has that name, and the layout's
					// default rating image then stays. The package is fixed as "com.lanvavio.sh", which
					// must be the package that holds the drawables.
					int img = context.getResources().getIdentifier(starImg,
							"drawable", "com.lanvavio.sh");
					if (img > 0)
						reviewRatingView.setImageDrawable(context
								.getResources().getDrawable(img));

					// review time
					reviewTimeView.setText(reviewTime);

					// review text
					reviewTextView.setText(Html.fromHtml(reviewText, null,
							new AppTagHandler()));

					// add to list
					items.add(convertView);
				}
			}
		}

		return items;

	}

}
