/*
 * Lays out product records two per row, each row holding a left and a right column view. getCount
 * and getView work straight from proArr: getCount is the row count rounded up, and getView
 * recycles row views through ColsProductItemListHolder and fills each column with fillView.
 * addViews builds a separate list of prebuilt rows from the same records, and delView, getItems
 * and removeAllViews act on that list; getCount and getView never read it. fillView splits a
 * record on LesConst.VALUE_SP, reads fields by fixed index, and points the column, user photo,
 * user name and favorite icon at the one shared click listener.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavio.adapter.holder.ColsProductItemListHolder;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can be used to list or grid item
 * 
 */
public class ColsProductListAdapter extends ImageLoader {
	/**
	 * Layout id inflated for every row, in both getView and addViews. It must contain colItem0 and
	 * colItem1, plus the 0- and 1-suffixed child views that fillView looks up.
	 */
	protected int resource;
	protected LayoutInflater inflater;
	protected Context context;
	private View.OnClickListener activityListener;
	private List<View> items;
	private String[] proArr;

	// constructor
	public ColsProductListAdapter(Context context, int itemLayoutFile,
			String[] proArr, View.OnClickListener activityListener) {

		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = itemLayoutFile;
		this.proArr = proArr;
		this.activityListener = activityListener;
	}

	/**
	 * Replaces the records that getCount and getView read; the prebuilt list in items is not
	 * rebuilt from it.
	 */
	public void setProArr(String[] proArr) {
		this.proArr = proArr;
	}

	public String[] getProArr() {
		return proArr;
	}

	/**
	 * Counts the rows needed at two products each, rounded up: 5 records give 5 / 2 + 1 = 3 rows,
	 * 4 give 2, and a null array gives 0.
	 */
	@Override
	public int getCount() {
		int size = 0;
		if (proArr != null) {
			int proSize = proArr.length;
			if (proSize % 2 > 0) {
				size = proSize / 2 + 1;
			} else {
				size = proSize / 2;
			}
		}

		return size;
	}

	/**
	 * Returns the record at index position of proArr, or null when that index is outside the array
	 * or the array is null.
	 */
	@Override
	public Object getItem(int position) {
		String pro = null;
		try {
			pro = proArr[position];
		} catch (Exception e) {
		}
		return pro;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ColsProductItemListHolder viewHolder;
		// A recycled row already carries its holder as tag, so the two column lookups run only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);

			viewHolder = new ColsProductItemListHolder();

			viewHolder.colItem0View = (LinearLayout) convertView
					.findViewById(R.id.colItem0);
			viewHolder.colItem1View = (LinearLayout) convertView
					.findViewById(R.id.colItem1);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ColsProductItemListHolder) convertView.getTag();
		}

		/*
		 * fill view
		 */
		List<String> rowPro = new ArrayList<String>();
		// Counts the records left from this row's first index onward, capped at two. For 5 records
		// at position 2, totalCount is 5 - 4 = 1, so only proArr[4] is taken and the right column
		// is hidden.
		int totalCount = proArr.length - position * 2;
		int itemCount = 2;
		if (totalCount < 2) {
			itemCount = totalCount;
		}
		int firstItem = position * 2;
		for (int i = firstItem; i < (firstItem + itemCount); i++) {
			if (i >= proArr.length)
				break;
			try {
				rowPro.add(proArr[i]);
			} catch (Exception e) {
				continue;
			}
		}

		int index = 0;
		if (rowPro.size() > 0) {
			fillView(rowPro.get(index), viewHolder.colItem0View, 0);
			viewHolder.colItem0View.setOnClickListener(activityListener);

			if (rowPro.size() > 1) {
				// Set back to visible because a recycled row may have had its right column hidden
				// while it served as the last row.
				viewHolder.colItem1View.setVisibility(View.VISIBLE);
				fillView(rowPro.get(1), viewHolder.colItem1View, 1);
				viewHolder.colItem1View.setOnClickListener(activityListener);
			} else {
				// INVISIBLE rather than GONE keeps the empty column's space in the row, so the
				// lone product does not take over the right column's space.
				viewHolder.colItem1View.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;

	}

	/**
	 * viewType 0 or 1 chooses between the 0- and 1-suffixed child views, so the same code fills
	 * the left or the right column. Any exception, including one from a record with too few
	 * fields, is swallowed by the outer catch and leaves the rest of the column as it was. The
	 * highest index read is 49, so a complete record has at least 50 fields.
	 */
	public void fillView(String thisItem, View convertView, int viewType) {
		try {
			String[] th = thisItem.split(LesConst.VALUE_SP);
			// DB field id's name
			int _idFd = 0;
			int title = 1;
			int _favsFd = 6;
			int photoUrlsFd = 3;
			int _userIdFd = 11;
			int _userNameFd = 12;
			int _userPhotoFd = 13;
			int storeNameFd = 4;
			int priceFd = 10;
			int isFavoriteFd = 20;
			int promotionTextFd = 49;
			int promotionTypeFd = 15;
			int promotionPriceFd = 21;
			int promotionPriceRmbFd = 22;
			int contactsAFd = 23;
			int contactsBFd = 24;
			int addressFd = 9;
			int starFd = 47;
			int videoFd = 32;

			String _userId = th[_userIdFd];
			String _userName = Utils.decodeUTF8(th[_userNameFd]);
			String _userPhoto = th[_userPhotoFd];

			String _id = th[_idFd];
			String photoUrls = Utils.decodeUTF8(th[photoUrlsFd]).trim();
			String _title = Utils.decodeUTF8(th[title]).trim();
			String _price = Utils.decodeUTF8(th[priceFd]).trim();

			String _storeName = th[storeNameFd];
			String address = Utils.decodeUTF8(th[addressFd]).trim();

			int isPromotion = Utils.toIntValue(th[promotionTypeFd]);

			// further fields are parsed but not shown in this layout
			Utils.toIntValue(th[25]);
			th[16].trim();

			int promotionPrice = Utils.toIntValue(th[promotionPriceFd]);
			int promotionPriceRmb = Utils.toIntValue(th[promotionPriceRmbFd]);

			String contactsA = Utils.decodeUTF8(th[contactsAFd]).trim();
			String contactsB = Utils.decodeUTF8(th[contactsBFd]).trim();
			String promotionText = Utils.decodeUTF8(th[promotionTextFd]).trim();

			String videoUrl = th[videoFd].trim();

			th[34].trim();
			Utils.toIntValue(th[35]);
			Utils.toIntValue(th[36]);

			String stars = Utils.toStringValue(th[starFd]);

			// set post ID to tag
			convertView.setTag(_id);

			// The column view, tagged with the post id just above, is what reaches the shared
			// listener when the column is clicked.
			convertView.setOnClickListener(activityListener);

			// post photo
			ImageView postPhotoView;
			if (viewType == 0)
				postPhotoView = (ImageView) convertView
						.findViewById(R.id.postPhoto0);
			else
				postPhotoView = (ImageView) convertView
						.findViewById(R.id.postPhoto1);

			// video view
			FrameLayout videoItemBox;
			if (viewType == 0)
				videoItemBox = (FrameLayout) convertView
						.findViewById(R.id.videoItemBox0);
			else
				videoItemBox = (FrameLayout) convertView
						.findViewById(R.id.videoItemBox1);

			ImageView videoItemView;

			if (viewType == 0)
				videoItemView = (ImageView) convertView
						.findViewById(R.id.videoItem0);
			else
				videoItemView = (ImageView) convertView
						.findViewById(R.id.videoItem1);

			// A non-empty video URL takes priority over the photos: the photo view is hidden and
			// Glide loads a preview from the video URL. The video box is shown only if that load
			// call does not throw.
			if (!Utils.isNullOrEmpty(videoUrl)) {
				postPhotoView.setVisibility(View.GONE);
				try {
					// video preview image
					Glide.with(context).load(videoUrl)
							.into(videoItemView);

					videoItemBox.setVisibility(View.VISIBLE);

				} catch (Exception e) {}
			} else {
				videoItemBox.setVisibility(View.GONE);
				// photo url is array, separated by LesConst.OBJECT_SP
				String photoUrl;
				if (Utils.isNullOrEmpty(photoUrls)) {
					postPhotoView.setImageResource(R.drawable.no_pic_vertical);
				} else {
					// Only the first entry of the photo list is shown, prefixed with
					// LesConst.WEBSITE_ROOT. URLs ending in gif or GIF go through the inherited
					// loadImage and all others through Glide. A load that throws is ignored, and
					// the view is still made visible.
					String[] ph = photoUrls.split(LesConst.OBJECT_SP);
					photoUrl = LesConst.WEBSITE_ROOT + ph[0];// use the first
															// pic

					if (photoUrl.endsWith("gif") || photoUrl.endsWith("GIF")) {
						try {
							loadImage(postPhotoView, photoUrl);
						} catch (Exception e) {
						}
					} else {
						try {
							Glide.with(context).load(photoUrl)
									.into(postPhotoView);
						} catch (Exception e) {

						}
					}
				}

				postPhotoView.setVisibility(View.VISIBLE);
			}

			// title
			TextView tvItemTitleView;
			if (viewType == 0)
				tvItemTitleView = (TextView) convertView
						.findViewById(R.id.itemTitle0);
			else
				tvItemTitleView = (TextView) convertView
						.findViewById(R.id.itemTitle1);

			// price
			TextView tvItemPriceView;

			if (viewType == 0)
				tvItemPriceView = (TextView) convertView
						.findViewById(R.id.itemPrice0);
			else
				tvItemPriceView = (TextView) convertView
						.findViewById(R.id.itemPrice1);

			// stars
			LinearLayout starsLayout;
			if (viewType == 0)
				starsLayout = (LinearLayout) convertView
						.findViewById(R.id.itemStarsBox0);
			else
				starsLayout = (LinearLayout) convertView
						.findViewById(R.id.itemStarsBox1);

			// publisher photo
			ImageCircleView userPhotoView;
			if (viewType == 0)
				userPhotoView = (ImageCircleView) convertView
								.findViewById(R.id.adderPhoto0);
			else
				userPhotoView = (ImageCircleView) convertView
					.findViewById(R.id.adderPhoto1);
			
			// The user photo URL is used exactly as stored, without the LesConst.WEBSITE_ROOT
			// prefix given to post photos, and is routed by the same gif or GIF ending test.
			if (_userPhoto.endsWith("gif") || _userPhoto.endsWith("GIF")) {
				try {
					loadImage(userPhotoView, _userPhoto);
				} catch (Exception e) {

				}
			} else {

				try {
					Glide.with(context).load(_userPhoto)
							.into(userPhotoView);
				} catch (Exception e) {

				}
			}

			userPhotoView.setTag(_userId);

			userPhotoView.setOnClickListener(activityListener);

			// user
			TextView userNameView;
			if (viewType == 0)
				userNameView = (TextView) convertView
							.findViewById(R.id.posterName0);
			else
				userNameView = (TextView) convertView
						.findViewById(R.id.posterName1);

			// -- check if has contacts
			TextView hasContactsView;

			// promotion
			TextView hasPromotionView;
			if (viewType == 0) {
				hasContactsView = (TextView) convertView
						.findViewById(R.id.hasContacts0);
				hasPromotionView = (TextView) convertView
						.findViewById(R.id.hasPromotion0);
			} else {
				hasContactsView = (TextView) convertView
						.findViewById(R.id.hasContacts1);
				hasPromotionView = (TextView) convertView
						.findViewById(R.id.hasPromotion1);
			}

			// The contacts badge shows when either contact field or the promotion text is
			// non-empty. A promotion type of 1 then hides it again and shows the promotion badge
			// instead, so the promotion badge takes precedence.
			if (!Utils.isNullOrEmpty(contactsB)
					|| !Utils.isNullOrEmpty(contactsA)
					|| !Utils.isNullOrEmpty(promotionText)) {
				hasContactsView.setVisibility(View.VISIBLE);
			} else {
				hasContactsView.setVisibility(View.GONE);
			}
			if (isPromotion == 1) {
				hasPromotionView.setVisibility(View.VISIBLE);
				hasContactsView.setVisibility(View.GONE);
			} else {
				hasPromotionView.setVisibility(View.GONE);
			}

			// -- favorite logo
			boolean isFavorite = Utils.toBooleanValue(th[isFavoriteFd]);
			String favCount = th[_favsFd];

			ImageView favLogo;
			if (viewType == 0)
				favLogo = (ImageView) convertView.findViewById(R.id.favsIcon0);
			else
				favLogo = (ImageView) convertView.findViewById(R.id.favsIcon1);

			favLogo.setOnClickListener(activityListener);

			TextView favCountView;
			if (viewType == 0)
				favCountView = (TextView) convertView
						.findViewById(R.id.favsCount0);
			else
				favCountView = (TextView) convertView
						.findViewById(R.id.favsCount1);

			favCountView.setText(favCount);

			favCountView.setTag(_id);

			// The favorite icon's tag is on or off followed by the post id, for example on123 for
			// a favorited post 123, while the count view carries the bare id. The count turns red
			// for favorites and middle grey otherwise.
			if (isFavorite) {
				favLogo.setImageResource(R.drawable.wish_on);

				favLogo.setTag("on" + _id);

				favCountView.setTextColor(context.getResources().getColor(
						R.color.red_letter));
			} else {
				favLogo.setImageResource(R.drawable.wish_off);
				favLogo.setTag("off" + _id);

				favCountView.setTextColor(context.getResources().getColor(
						R.color.middle_grey));
			}

			// title string buffer
			StringBuffer sb = new StringBuffer(_title);

			// An empty price still leaves the price view visible, showing "..." instead of a
			// parsed price.
			if (!Utils.isNullOrEmpty(_price)) {
				tvItemPriceView.setText(Utils.parsePrices(_price));
				tvItemPriceView.setVisibility(View.VISIBLE);
			} else {
				tvItemPriceView.setText("...");
				tvItemPriceView.setVisibility(View.VISIBLE);
			}

			// stars in LinearLayout
			Utils.setStarImage(stars, starsLayout, viewType);

			// post title
			tvItemTitleView.setText(sb);

			// set user name
			userNameView.setText(_userName);
			userNameView.setTag(_userId);

			userNameView.setOnClickListener(activityListener);

		} catch (Exception e) {

		}

	}

	/*
	 * delete row in view list
	 */
	public void delView(String itemId) {
		// Scans every row and keeps the index of the last one whose own tag, or either column's
		// tag, equals itemId. Only that one row is removed per call, and both of its products go
		// with it. items must be non-null, so addViews has to have run with no removeAllViews
		// since; proArr is left unchanged.
		int toDel = -1;
		for (int i = 0; i < items.size(); i++) {
			View view = items.get(i);
			Object idTag = view.getTag();
			if ((idTag != null && idTag.toString().equals(itemId))
					|| rowHasItem(view, itemId)) {
				toDel = i;
			}
		}
		if (toDel > -1) {
			items.remove(toDel);
		}
	}

	/**
	 * Rows from addViews carry their post ids on the column views, set there by fillView, and not
	 * on the row itself, so this check is what matches them.
	 */
	private boolean rowHasItem(View row, String itemId) {
		View col0 = row.findViewById(R.id.colItem0);
		View col1 = row.findViewById(R.id.colItem1);
		return (col0 != null && col0.getTag() != null && col0.getTag().toString().equals(itemId))
				|| (col1 != null && col1.getTag() != null && col1.getTag().toString().equals(itemId));
	}

	public void addViews() {
		addViews(proArr);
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

				View convertView;
				int totalCount = posts.length;
				// Each row takes the posts at 2i and 2i + 1. With 3 posts, row 1 puts post 2 in
				// the left column and hides the right one, because index 3 is not below totalCount
				// 3.
				int rowCount = Utils.calRowSize(totalCount, 2);

				// add views, two items per row
				for (int i = 0; i < rowCount; i++) {
					convertView = inflater.inflate(resource, null);

					LinearLayout colItem0View = (LinearLayout) convertView
							.findViewById(R.id.colItem0);
					LinearLayout colItem1View = (LinearLayout) convertView
							.findViewById(R.id.colItem1);

					int rowNum = i * 2;
					int index = 0;

					if (rowNum < totalCount) {
						fillView(posts[rowNum], colItem0View, index);
					}

					rowNum = rowNum + 1;
					index = 1;
					if (rowNum < totalCount) {
						fillView(posts[rowNum], colItem1View, index);
					} else {
						colItem1View.setVisibility(View.INVISIBLE);
					}

					items.add(convertView);

				}
			}
		}
	}

	/**
	 * Returns the live list of prebuilt rows, or null before addViews or after removeAllViews.
	 */
	public List<View> getItems() {
		return items;
	}

	/**
	 * Drops the prebuilt rows; the next addViews starts a new list, while getCount and getView
	 * keep working from proArr.
	 */
	public void removeAllViews() {
		items = null;
	}
}
