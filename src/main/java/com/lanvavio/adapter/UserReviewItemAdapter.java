/*
 * Turns an array of delimited review records into a list of inflated review rows, one per record,
 * which the caller adds to a container itself; getView plays no part. The constructor fixes the
 * source array, the shared click listener and two display flags. getViews then splits each record
 * on LesConst.VALUE_SP and fills in the photo, name, rating stars, HTML body and time. In profile
 * mode it also wires the edit and delete controls. Photos go through the inherited
 * loadZoomedImage.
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

public class UserReviewItemAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener clickListener;
	private String[] reviewArr;
	/**
	 * When true, only the final row loses its background drawable; with three records, only the
	 * row at index 2 is changed.
	 */
	private boolean lastItemNoBorderBottom;
	/**
	 * Passed as both target width and height to loadZoomedImage, so review photos are requested
	 * square.
	 */
	private final int PHOTO_WIDTH = 40;

	public UserReviewItemAdapter(Context ctx, View.OnClickListener listener,
			String[] arr, boolean lastItemNoBB, boolean profile) {
		this.context = ctx;
		this.clickListener = listener;
		this.reviewArr = arr;
		this.lastItemNoBorderBottom = lastItemNoBB;
		this.profile = profile;
	}

	/**
	 * This false initializer runs before the constructor body, so the value passed to the
	 * constructor is the one getViews sees.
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
	 * Returns null, not an empty list, when the array is null or empty, so callers must check.
	 * Each record needs at least six fields, and ten in profile mode because index 9 is read.
	 * Nothing is caught here, so one short record ends the whole call with an exception.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> views = null;
		if (reviewArr != null && reviewArr.length > 0) {
			views = new ArrayList<View>();
			for (int i1 = 0; i1 < reviewArr.length; i1++) {
				View itemVw = View.inflate(context, R.layout.user_review_item,
						null);
				if (clickListener != null) {
					itemVw.setOnClickListener(clickListener);
				}
				if (lastItemNoBorderBottom
						&& (i1 == reviewArr.length - 1)) {
					itemVw.setBackgroundDrawable(null);
				}
				ImageView reviewPhoto = (ImageView) itemVw
						.findViewById(R.id.itemPhoto);
				TextView reviewItemName = (TextView) itemVw
						.findViewById(R.id.itemName);
				TextView reviewUpdateTime = (TextView) itemVw
						.findViewById(R.id.reviewTime);
				ImageView ratingVw = (ImageView) itemVw
						.findViewById(R.id.reviewRating);
				TextView reviewText = (TextView) itemVw
						.findViewById(R.id.reviewText);
				// String.split treats VALUE_SP as a regular expression and drops trailing empty
				// fields, so empty values at the end shorten the array.
				String[] reviewArr2 = reviewArr[i1].split(LesConst.VALUE_SP);
				String reviewId = reviewArr2[0];
				// The review id tag tells the shared click listener which review a tapped row
				// belongs to.
				itemVw.setTag(reviewId);

				String itemPhoto = reviewArr2[2];
				String reviewPhotoUrl;
				if(LesConst.BLANK_USER_SMALL.equals(itemPhoto)) {
					reviewPhotoUrl = LesConst.WEBSITE_ROOT + itemPhoto;
				}else {
					reviewPhotoUrl = LesConst.WEBSITE_ROOT + itemPhoto;
				}
				loadZoomedImage(reviewPhoto, reviewPhotoUrl, PHOTO_WIDTH, PHOTO_WIDTH);

				reviewItemName.setText(Utils
						.decodeUTF8(reviewArr2[1]));
				String starName = Utils.parseBigStarImg(
						Utils.toDoubleValue(reviewArr2[4]), 1);
				// getIdentifier returns 0 when no drawable has that name, so the ig > 0 check
				// leaves the layout's default rating image in place.
				int ig = context.getResources().getIdentifier(
						starName, "drawable", "com.lanvavio.sh");
				if (ig > 0) {
					ratingVw.setImageDrawable(context
							.getResources().getDrawable(
									ig));
				}
				// The body is UTF-8 decoded, then rendered as HTML, with AppTagHandler given the
				// tags Html.fromHtml does not handle itself.
				reviewText.setText(Html.fromHtml(Utils
						.decodeUTF8(reviewArr2[3]), null,
						new AppTagHandler()));

				reviewUpdateTime.setText(reviewArr2[5]);
				if (profile) {
					String reviewerId = reviewArr2[9];
					// The edit and delete controls carry reviewId + OBJECT_SP + reviewerId, so the
					// listener can split out both ids; the row itself carries only reviewId.
					String tag = reviewId + LesConst.OBJECT_SP + reviewerId;
					TextView editVw = (TextView) itemVw.findViewById(R.id.editReviewItem);
					editVw.setTag(tag);
					editVw.setOnClickListener(clickListener);
					TextView delVw = (TextView) itemVw.findViewById(R.id.removeReviewItem);
					delVw.setVisibility(View.VISIBLE);
					delVw.setTag(tag);
					delVw.setOnClickListener(clickListener);
				}
				views.add(itemVw);
			}
		}
		return views;
	}

}
