/*
 * Turns an array of delimited product records into a list of inflated card views, one per record,
 * which getViews builds all at once. Each record is split on LesConst.VALUE_SP, its fields are
 * read by fixed index and decoded, and they are bound to the list_col_item_sized layout. Images
 * load through the inherited loadImage, and badges appear according to flag fields. Clickable
 * views are tagged with a product or poster id and share activityListener, so the host decides
 * what each click does. In editable mode, the current user's own cards show manage buttons.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.user.UserHomeActivity;

import java.util.ArrayList;

public class V8ProductListItemAdapter extends ImageLoader {
	/**
	 * When true, cards whose poster id equals the current user's id get top, delete and modify
	 * buttons instead of the poster name.
	 */
	private boolean editable = false;
	private Context context;
	private View.OnClickListener activityListener;
	private View.OnClickListener rootActivityListener;
	/**
	 * Each entry is one product record whose fields are joined by LesConst.VALUE_SP; getViews
	 * reads indices up to 25, so each record needs at least 26 fields.
	 */
	private String[] resultArr;

	public V8ProductListItemAdapter(Context context,
			View.OnClickListener activityListener,
			View.OnClickListener rootActivityListener, String[] resultArr,
			boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.rootActivityListener = rootActivityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}

	@Override
	public int getCount() {
		// A null array counts as zero items.
		int count = 0;

		if (resultArr != null)
			count = resultArr.length;

		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, not the record.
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
		// A null or empty array yields null rather than an empty list, so callers must check.
		if (resultArr != null && resultArr.length > 0) {
			ArrayList<View> views = new ArrayList<View>();
			for (int i = 0; i < resultArr.length; i++) {
				// String.split treats the separator as a regex and drops trailing empty strings,
				// so empty fields at the end shorten the array.
				String[] itemAttr = resultArr[i].split(LesConst.VALUE_SP);
				String pro_id = itemAttr[0];
				String pro_title = Utils.decodeUTF8(itemAttr[1]).trim();
				String poster_id=itemAttr[11];
				String poster_name=Utils.decodeUTF8(itemAttr[12]);
				String poster_photo=itemAttr[13];
				String pro_time = itemAttr[4];
				String pro_photo = Utils.decodeUTF8(itemAttr[3]).trim();
				String pro_price = Utils.decodeUTF8(itemAttr[10]).trim();
				String pro_area = Utils.decodeUTF8(itemAttr[9]).trim();
				int fav_count=Utils.toIntValue(itemAttr[15]);
				int hot_flag=Utils.toIntValue(itemAttr[25]);
				int topshop_flag=Utils.toIntValue(itemAttr[21]);//推广标志
				int isOffline=Utils.toIntValue(itemAttr[22]);
				String primary = Utils.decodeUTF8(itemAttr[23]).trim();//主要联系方式
				String secondary = Utils.decodeUTF8(itemAttr[24]).trim();//备选联系方式
				boolean isLikePro = Utils.toBooleanValue(itemAttr[20]);//是否喜欢过
				String favs_cnt=itemAttr[6];//喜欢数量
				
				// The photo field may hold several paths joined by OBJECT_SP; only the first is
				// shown, prefixed with WEBSITE_ROOT.
				String[] imgurls = pro_photo.split(LesConst.OBJECT_SP);
				View itemLayout = View.inflate(context,
						R.layout.list_col_item_sized, null);
				itemLayout.setTag(pro_id);
				ImageView itemPhoto = (ImageView) itemLayout
						.findViewById(R.id.postPhoto);
				
				// An empty photo field shows the def_pic placeholder instead.
				if (Utils.isNullOrEmpty(pro_photo))
					itemPhoto.setImageResource(R.drawable.def_pic);
				else {
					loadImage(itemPhoto, LesConst.WEBSITE_ROOT
							+ imgurls[0]);
				}
				
				//联系方式
				ImageView ctArrowTag=(ImageView)itemLayout.findViewById(R.id.proContactsTag);
				// The contact arrow shows if either contact field is non-empty; otherwise the
				// layout's own visibility stays.
				if(!Utils.isNullOrEmpty(primary) || !Utils.isNullOrEmpty(secondary))
					ctArrowTag.setVisibility(View.VISIBLE);
				
				//商店标志
				ImageView shopTag=(ImageView)itemLayout.findViewById(R.id.proShopTag);
				// The shop badge needs the promotion flag at 1 and the offline flag at 0; flags 1
				// and 1 leave it hidden.
				if(topshop_flag==1 && isOffline==0)
					shopTag.setVisibility(View.VISIBLE);
				
				//热门标志
				ImageView hotTag=(ImageView)itemLayout.findViewById(R.id.proHotTag);
				if(hot_flag==1)
					hotTag.setVisibility(View.VISIBLE);
				
				TextView titleView = (TextView) itemLayout
						.findViewById(R.id.itemTitle);
				
				TextView priceView = (TextView) itemLayout
						.findViewById(R.id.itemPrice);

				TextView areaView = (TextView) itemLayout
						.findViewById(R.id.itemCity);
				
				ImageCircleView photoImageView = (ImageCircleView) itemLayout.findViewById(R.id.adderPhoto);
				// The poster photo is loaded as given, without the WEBSITE_ROOT prefix used for
				// product photos.
				loadImage(photoImageView,poster_photo);
				
				// The poster id in the tag lets activityListener know which user was clicked.
				photoImageView.setTag(poster_id);
				photoImageView.setOnClickListener(activityListener);
				
				TextView posterNameView=(TextView)itemLayout.findViewById(R.id.posterName);
				
				boolean islike=isLikePro;
				
				String favscnt=favs_cnt;
				
				ImageView heartImg=(ImageView)itemLayout.findViewById(R.id.favsIcon);
				// The heart's tag puts the liked state before the product id, e.g. "on42" or
				// "off42", so one tag gives the listener both.
				heartImg.setOnClickListener(activityListener);
				TextView favsCntView=(TextView)itemLayout.findViewById(R.id.favsCount);
				// The count shown is the raw string from field 6.
				favsCntView.setText(favscnt);
				favsCntView.setTag(pro_id);
				if(islike)
				{
					heartImg.setImageResource(R.drawable.ilove_on);
					heartImg.setTag("on"+pro_id);
					favsCntView.setTextColor(context.getResources().getColor(R.color.red_letter));
				}
				else
				{
					heartImg.setTag("off"+pro_id);
					favsCntView.setTextColor(context.getResources().getColor(R.color.middle_grey));
				}
				
				TextView timeView=(TextView)itemLayout.findViewById(R.id.postTime);

				//私人产品的管理按钮
				View profileBtns=(View)itemLayout.findViewById(R.id.profileBtns);
				TextView topBtn=(TextView)itemLayout.findViewById(R.id.topBtn);
				TextView delBtn=(TextView)itemLayout.findViewById(R.id.delBtn);
				TextView modBtn=(TextView)itemLayout.findViewById(R.id.modBtn);
				
				StringBuffer sb= new StringBuffer(pro_title);
				if (!Utils.isNullOrEmpty(pro_price)) {
					// Price is shown only when present, formatted by Utils.parsePrices.
					priceView.setText(Utils.parsePrices(pro_price));
					priceView.setVisibility(View.VISIBLE);
				}
				
				if (!Utils.isNullOrEmpty(pro_area)) {
					// Every "市" character is removed from the area name, so "上海市" becomes "上海".
					areaView.setText(pro_area.replace("市", ""));
					areaView.setVisibility(View.VISIBLE);
				}
				titleView.setText(sb);
				posterNameView.setText(poster_name);
				posterNameView.setTag(poster_id);
				posterNameView.setOnClickListener(activityListener);
				// The user id is turned into a string by appending "", so id 42 matches poster_id
				// "42"; the three buttons share activityListener and are told apart by view id.
				if(editable && poster_id.equals(AppConst.userState.getUserId()+""))
				{
					posterNameView.setVisibility(View.GONE);
					profileBtns.setVisibility(View.VISIBLE);
					topBtn.setTag(pro_id);
					topBtn.setOnClickListener(activityListener);
					delBtn.setTag(pro_id);
					delBtn.setOnClickListener(activityListener);
					modBtn.setTag(pro_id);
					modBtn.setOnClickListener(activityListener);
				}
				timeView.setText(pro_time);
				views.add(itemLayout);
				
			}
			return views;
		}
		return null;
	}

	/**
	 * Opens UserHomeActivity with the given id under the "user_id" extra.
	 */
	private void viewUserItem(String userId) {
		Bundle data = new Bundle();
		Intent myIntent;
		data.putString("user_id", userId);
		myIntent = new Intent(context, UserHomeActivity.class);
		myIntent.putExtras(data);
		context.startActivity(myIntent);
	}

	/**
	 * Opens ProductActivity with the given id under the "pro_id" extra.
	 */
	private void viewItem(String itemName) {
		Bundle dataBundle = new Bundle();
		dataBundle.putString("pro_id", itemName);
		Intent myIntent = new Intent(context, ProductActivity.class);
		myIntent.putExtras(dataBundle);
		context.startActivity(myIntent);
	}

}
