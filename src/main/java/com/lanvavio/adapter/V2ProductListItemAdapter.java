/*
 * Converts delimited product records into a list of inflated rows. The row layout is chosen by
 * photo count and by whether the rows are ads, and photos are loaded through the inherited
 * loadImage. Each row gets a summary line, star images, poster name, reply text and time. Badges
 * appear only on non-ad rows. Owner buttons appear only in editable mode for the current user's
 * posts. Ad rows and owner buttons report to the activity listener, while other rows open
 * ProductActivity themselves.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;

import java.util.ArrayList;

public class V2ProductListItemAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener activityListener;
	private String[] resultArr;
	private boolean editable = false;
	private boolean isAd = false;
	
	public V2ProductListItemAdapter(Context ctx, View.OnClickListener activityLs,
			String[] arr, boolean edit, boolean isad) {
		this.context = ctx;
		this.activityListener = activityLs;
		this.resultArr = arr;
		this.editable = edit;
		this.isAd = isad;
	}

	public int getCount() {
		if (resultArr != null)
			return resultArr.length;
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
	 * 装载074/075的搜索结果
	 */
	public ArrayList<View> getViews() {
		// Returns null for a null or empty array. Records must have at least 48 fields, since
		// index 47 holds the star code. The fields used are 0 id, 1 title, 3 photos, 4 time, 5
		// reply text, 9 location, 10 price, 11 and 12 poster id and name, 21 and 22 shop type and
		// status, and 23 and 24 contact number and email.
		ArrayList<View> imgViws = null;
		if (resultArr != null && resultArr.length > 0) {
			imgViws = new ArrayList<View>();
			for (int i1 = 0; i1 < resultArr.length; ++i1) {
				String[] sch074Arr = resultArr[i1].split(LesConst.VALUE_SP);
				// Declared final so the anonymous click listener below can capture it.
				final String postId = sch074Arr[0];
				String postUserId = sch074Arr[11];

				String postUserName = Utils.decodeUTF8(sch074Arr[12]);

				String itemUpdateTime = sch074Arr[4];

				String postPhotos = Utils.decodeUTF8(sch074Arr[3]).trim();
				String title = Utils.decodeUTF8(sch074Arr[1]).trim();
				String price = Utils.decodeUTF8(sch074Arr[10]).trim();
				String posLoc = Utils.decodeUTF8(sch074Arr[9]).trim();
				
				int repliesCount = Utils.toIntValue(sch074Arr[15]);
				
				String starsCode = sch074Arr[47];
				
				int shopType = Utils.toIntValue(sch074Arr[21]);
				int shopStatus = Utils.toIntValue(sch074Arr[22]);
				String contactNumber = Utils.decodeUTF8(sch074Arr[23]).trim();
				String contactEmail = Utils.decodeUTF8(sch074Arr[24]).trim();
				
				View itemVw = null;
				String[] photoArr = postPhotos.split(LesConst.OBJECT_SP);
				// A blank photo string selects the zero-photo layout. Fewer than LesConst.TOP_3
				// entries selects the single-photo layout, which shows the first photo. Anything
				// more selects the three-photo layout, which fills the first three slots. Each
				// layout has an ad variant.
				if (Utils.isNullOrEmpty(postPhotos)) {
					if(isAd){
						itemVw = View.inflate(context,
								R.layout.ad_community_item_0_photo, null);
					}else {
						itemVw = View.inflate(context,
								R.layout.community_item_0_photo, null);
					}
				} else if (photoArr.length < LesConst.TOP_3) {
					if(isAd){
						itemVw = View.inflate(context,
								R.layout.ad_community_item_1_photo, null);
					}else {
						itemVw = View.inflate(context,
								R.layout.community_item_1_photo, null);
					}
					
					if (!Utils.isNullOrEmpty(postPhotos) && photoArr.length > 0) {
						ImageView postPhot = (ImageView) itemVw
								.findViewById(R.id.postPhoto);
						loadImage(postPhot, LesConst.WEBSITE_ROOT + photoArr[0]);
					}
				} else {
					if(isAd){
						itemVw = View.inflate(context,
								R.layout.ad_community_item_3_photos, null);
					}else {
						itemVw = View.inflate(context,
								R.layout.community_item_3_photos, null);
					}
					
					ImageView itemPhoto1Vw = (ImageView) itemVw
							.findViewById(R.id.itemPhoto1);
					ImageView itemPhoto2Vw = (ImageView) itemVw
							.findViewById(R.id.itemPhoto2);
					ImageView itemPhoto3Vw = (ImageView) itemVw
							.findViewById(R.id.itemPhoto3);
					loadImage(itemPhoto1Vw, LesConst.WEBSITE_ROOT
							+ photoArr[0]);
					loadImage(itemPhoto2Vw, LesConst.WEBSITE_ROOT
							+ photoArr[1]);
					loadImage(itemPhoto3Vw, LesConst.WEBSITE_ROOT
							+ photoArr[2]);
				}
				itemVw.setTag(postId);

				// Ad rows pass clicks to the activity's listener, which can read the postId tag.
				// Other rows open ProductActivity directly, with the id under the "pro_id" extra.
				if(isAd){
					itemVw.setOnClickListener(activityListener);
				}else {
					itemVw.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Bundle bundle = new Bundle();
							bundle.putString("pro_id", postId);
							Intent intent = new Intent(context,
									ProductActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});
				}
				
				ImageView contactsVw = (ImageView) itemVw.findViewById(R.id.proContactsTag);
				// Badges are only for non-ad rows: the contact badge when a phone number or email
				// is present, the shop badge when shop type is 1 and status is 0.
				if (!isAd
						&& (!Utils.isNullOrEmpty(contactNumber) || !Utils
								.isNullOrEmpty(contactEmail))) {
					contactsVw.setVisibility(View.VISIBLE);
				}
				ImageView shopVw = (ImageView) itemVw.findViewById(R.id.proShopTag);
				if (!isAd && shopType == 1 && shopStatus == 0) {
					shopVw.setVisibility(View.VISIBLE);
				}
				
				TextView itemTitleVw = (TextView) itemVw
						.findViewById(R.id.itemTitle);
				LinearLayout itemStarsBoxVw = (LinearLayout) itemVw
						.findViewById(R.id.itemStarsBox);
				TextView posterNameVw = (TextView) itemVw
						.findViewById(R.id.posterName);
				TextView repliesVw = (TextView) itemVw
						.findViewById(R.id.replies);
				
				TextView postTimeVw = (TextView) itemVw
						.findViewById(R.id.postTime);
				
				View profileBtns = itemVw.findViewById(R.id.profileBtns);
				TextView btn_top_vw = (TextView) itemVw.findViewById(R.id.topBtn);
				TextView btn_del_vw = (TextView) itemVw.findViewById(R.id.delBtn);
				TextView btn_mod_vw = (TextView) itemVw.findViewById(R.id.modBtn);
				
				// Title "Bike", price "100" and location "Town" give "Bike • " +
				// parsePrices("100") + " • Town". An empty price or location leaves out both its
				// separator and its value.
				StringBuffer sbInfo = new StringBuffer(title);
				if (!Utils.isNullOrEmpty(price)) {
					String pricespv = Utils.parsePrices(price);
					sbInfo.append(" • ");
					sbInfo.append(pricespv);
				}
				if (!Utils.isNullOrEmpty(posLoc)) {
					sbInfo.append(" • ");
					sbInfo.append(posLoc);
				}

				itemTitleVw.setText(sbInfo);
				Utils.setStarImage(starsCode, itemStarsBoxVw);
				
				posterNameVw.setText(postUserName);
				posterNameVw.setTag(postUserId);
				// The user id is turned into text for the comparison. On a match the poster name
				// is hidden, and the top, delete and modify buttons all carry postId to the shared
				// listener.
				if (editable && postUserId.equals(AppConst.userState.getUserId() + "")) {
					posterNameVw.setVisibility(View.GONE);
					profileBtns.setVisibility(View.VISIBLE);
					btn_top_vw.setTag(postId);
					btn_top_vw.setOnClickListener(activityListener);
					btn_del_vw.setTag(postId);
					btn_del_vw.setOnClickListener(activityListener);
					btn_mod_vw.setTag(postId);
					btn_mod_vw.setOnClickListener(activityListener);
				}
				
				// Field 5 is placed in front of the text the layout already holds. Every row is
				// freshly inflated, so the prefix is added only once.
				repliesVw.setText(sch074Arr[5] + repliesVw.getText());
				repliesVw.setTag(postId);
				
				postTimeVw.setText(itemUpdateTime);
				imgViws.add(itemVw);
			}
		}
		return imgViws;
	}

}
