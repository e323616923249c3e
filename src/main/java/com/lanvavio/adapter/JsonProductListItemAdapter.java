/*
 * Builds one inflated product card per element of a JSON product array, for JsonProductListAdapter
 * to hold. getViews reads each product's fields and fills the card's photo or video preview,
 * price, stock tag, poster and favourite count. It tags clickable views with the item or poster id
 * so the activity's shared listener can tell which card or person was clicked. When editable is
 * set and the poster is the current user, the poster name is replaced by top, delete and modify
 * buttons. Rows come from getViews, and getView itself returns null.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.user.UserHomeActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonProductListItemAdapter extends ImageLoader {

	private Context context;
	private OnClickListener activityListener;
	private JSONArray resultArr;
	private boolean editable = false;

	public JsonProductListItemAdapter(Context context, OnClickListener activityListener, JSONArray resultArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}

	@Override
	public int getCount() {
		// Counts JSON elements, not built views; the two differ when some products fail to build.
		if (resultArr != null)
			return resultArr.length();
		else
			return 0;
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
	
	
	public ArrayList<View> getViews() {

		if (resultArr != null && resultArr.length() > 0) {
			ArrayList<View> newItems = new ArrayList<View>();
			JSONObject jw;

			for (int i = 0; i < resultArr.length(); i++) {
				// A missing or wrongly typed field throws, and the empty catch drops that product
				// silently, leaving no view for it.
				try {
					jw = (JSONObject) resultArr.get(i);
					String itemId = jw.getString("id");

					String adderId = jw.getString("adder_id");
					String adderName = jw.getString("adder_name");
					String adderPhoto = jw.getString("adder_photo");
					String addTime = jw.getString("add_time");

					// The cast fails if photos is not an array, which also drops the product.
					JSONArray imgJsonArray = (JSONArray) jw.get("photos");
					
					
					String title = jw.getString("title");
					String price = jw.getString("price");
					String city = jw.getString("city"); 
					// The flags are read as strings and converted to ints, with 0 passed as the
					// fallback.
					int isTop = Utils.toIntValue(jw.getString("is_top"),0);
					int isHot = Utils.toIntValue(jw.getString("is_hot"),0);
					int isShop = Utils.toIntValue(jw.getString("isShop"),0);
					int isShopExpired = Utils.toIntValue(jw.getString("isShopExpired"),0);
					String weixin = jw.getString("weixin");
					String phone = jw.getString("phone");
					String favsCount = jw.getString("favs_count");
					boolean faved = Utils.toBooleanValue(jw.getString("faved"));
					// trim strips surrounding whitespace before the URL is checked for emptiness.
					String video_url = jw.getString("video_url").trim();
					int inventory = Utils.toIntValue(jw.getString("inventory"),0);
					String itemType = jw.getString("item_type").trim();
					 
					
					View newItem = View.inflate(context, R.layout.list_item_1_photo, null);
					// The root tag is the plain item id; JsonProductListAdapter reads it and later
					// replaces it with a holder.
					newItem.setTag(itemId);

					ImageView imgPre = (ImageView) newItem.findViewById(R.id.postPhoto);
					
					ImageView proContactsTagIV = (ImageView) newItem.findViewById(R.id.proContactsTag);
					// The contacts tag appears when either weixin or phone is non-empty.
					if(!Utils.isNullOrEmpty(weixin) || !Utils.isNullOrEmpty(phone)) proContactsTagIV.setVisibility(View.VISIBLE); 
					
					ImageView proShopTagIV = (ImageView) newItem.findViewById(R.id.proShopTag);
					// The shop tag needs isShop equal to 1 and isShopExpired equal to 0.
					if(isShop==1 && isShopExpired==0) proShopTagIV.setVisibility(View.VISIBLE); 
					
					//video url
					FrameLayout videoItemBoxLayout = (FrameLayout) newItem.findViewById(R.id.videoItemBox);
					ImageView videoItemView = (ImageView) newItem.findViewById(R.id.videoItem);
					
					if(!Utils.isNullOrEmpty(video_url)){
						try{
							// A video takes the preview's place. If Glide throws, the error is
							// swallowed, the video box is not made visible, and the photo is left
							// untouched.
							Glide.with(context).load(video_url).into(videoItemView);
							videoItemBoxLayout.setVisibility(View.VISIBLE);
						}catch(Exception e){
							
						}
					}else{
						// Without a video, the first photo's url is loaded, or the def_pic
						// drawable is shown when photos is empty.
						if (imgJsonArray.length() == 0)
							imgPre.setImageResource(R.drawable.def_pic);
						else{
							loadImage(imgPre, ((JSONObject) imgJsonArray.get(0)).getString("url"));
						}
						imgPre.setVisibility(View.VISIBLE);
					}

					TextView titleTV = (TextView) newItem.findViewById(R.id.itemTitle);
					TextView priceTV = (TextView) newItem.findViewById(R.id.itemPrice);
					TextView freeTV = (TextView) newItem.findViewById(R.id.itemFree);
					TextView buyTV = (TextView) newItem.findViewById(R.id.itemBuy);
					TextView inventoryTV = (TextView) newItem.findViewById(R.id.itemInventory);

					ImageCircleView adderPhotoIv = (ImageCircleView) newItem.findViewById(R.id.adderPhoto);
					loadImage(adderPhotoIv, adderPhoto);
					adderPhotoIv.setTag(adderId);
					adderPhotoIv.setOnClickListener(activityListener);
					
					// poster
					TextView posterTV = (TextView) newItem.findViewById(R.id.posterName);
					ImageView favsIconIV =  (ImageView) newItem.findViewById(R.id.favsIcon);
					favsIconIV.setOnClickListener(activityListener);
					TextView favsCountTV =  (TextView) newItem.findViewById(R.id.favsCount);
					favsCountTV.setText(favsCount);

					// The count's tag carries the plain item id for the click handler.
					favsCountTV.setTag(itemId);

					//set favs
					if(faved){
						favsIconIV.setImageResource(R.drawable.ilove_on);
						// The icon's tag puts on or off in front of the id, e.g. on42 for faved
						// item 42, so one tag gives both the state and the item.
						favsIconIV.setTag("on"+itemId);
						favsCountTV.setTextColor(context.getResources().getColor(R.color.red_letter));
					}else{
						favsIconIV.setTag("off"+itemId);
						favsCountTV.setTextColor(context.getResources().getColor(R.color.middle_grey));
					}

					

					TextView postTimeTV = (TextView) newItem.findViewById(R.id.postTime);

					View profileBtnsLayout = newItem.findViewById(R.id.profileBtns);
					TextView topBtn = (TextView) newItem.findViewById(R.id.topBtn);
					TextView delBtn = (TextView) newItem.findViewById(R.id.delBtn);
					TextView modBtn = (TextView) newItem.findViewById(R.id.modBtn);

					// The buffer stays empty, so the title is shown unchanged.
					StringBuffer prefix = new StringBuffer();
					
					// The price is shown only when non-empty, prefixed with the money_rmb string.
					if(!Utils.isNullOrEmpty(price)) {
						priceTV.setText(context.getResources().getString(R.string.money_rmb)+price);
						priceTV.setVisibility(View.VISIBLE);
					}

					// free and buy items show their own tag; any other type shows a stock tag
					// instead.
					if("free".equals(itemType)){
						freeTV.setVisibility(View.VISIBLE);
					}else if("buy".equals(itemType)){
						buyTV.setVisibility(View.VISIBLE);
					}else{
						// Stock tiers: 0 or less shows inventory_tag0, exactly 1 shows
						// inventory_tag1, 2 to 50 shows inventory_tag2, and above 50 shows
						// inventory_tag3. An inventory of 30 shows inventory_tag2.
						if(inventory <= 0){
							inventoryTV.setText(context.getResources().getString(R.string.inventory_tag0));
							inventoryTV.setVisibility(View.VISIBLE);
						}else if(inventory == 1){
							inventoryTV.setText(context.getResources().getString(R.string.inventory_tag1));
							inventoryTV.setVisibility(View.VISIBLE);
						}else if(1 < inventory && inventory <= 50){
							inventoryTV.setText(context.getResources().getString(R.string.inventory_tag2));
							inventoryTV.setVisibility(View.VISIBLE);
						}else if(50 < inventory){
							inventoryTV.setText(context.getResources().getString(R.string.inventory_tag3));
							inventoryTV.setVisibility(View.VISIBLE);
						}
					}
					

					titleTV.setText(prefix.append(title));
					posterTV.setText(adderName);
					posterTV.setTag(adderId);
					posterTV.setOnClickListener(activityListener);

					// Ownership compares the adder id string with the current user id converted to
					// a string; the two must match exactly and editable must be set.
					if(editable && adderId.equals(AppConst.userState.getUserId()+"")){
						posterTV.setVisibility(View.GONE);
						// Owners see top, delete and modify buttons, each tagged with the item id,
						// in place of their own name.
						profileBtnsLayout.setVisibility(View.VISIBLE);

						topBtn.setTag(itemId);
						topBtn.setOnClickListener(activityListener);

						delBtn.setTag(itemId);
						delBtn.setOnClickListener(activityListener);

						modBtn.setTag(itemId);
						modBtn.setOnClickListener(activityListener);

					}
					
					postTimeTV.setText(addTime);

					newItems.add(newItem);

				} catch (Exception e) {
				}

			}
			// May be shorter than resultArr when products were dropped.
			return newItems;
		}else
			return null;

	}
	
	/**
	 * Opens UserHomeActivity with the given id stored under user_id.
	 */
	private void viewUserItem(String itemId) {
		Bundle itemBundle = new Bundle();
		itemBundle.putString("user_id", itemId);
		Intent intent = new Intent(context, UserHomeActivity.class);
		intent.putExtras(itemBundle);
		context.startActivity(intent);

	}
	
	/**
	 * Opens ProductActivity with the given id stored under pro_id.
	 */
	private void viewItem(String itemId) {
		Bundle itemBundle = new Bundle();
		itemBundle.putString("pro_id", itemId);
		Intent intent = new Intent(context, ProductActivity.class);
		intent.putExtras(itemBundle);
		context.startActivity(intent);
	}

}
