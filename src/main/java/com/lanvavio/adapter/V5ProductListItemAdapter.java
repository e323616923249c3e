/*
 * Parses delimited product records into fully built list-row views, one per record, for
 * V5ProductListAdapter to hold. Each record is split on LesConst.VALUE_SP and read by fixed field
 * index; a record that fails anywhere is skipped without logging. When the video field is set, a
 * row shows a video thumbnail loaded with Glide; otherwise it shows the first photo or a default
 * picture. Price, stars, favourite state and poster details follow. Avatar, name and favourite
 * icon clicks go to activityListener, and owned rows in editable mode expose the top, delete and
 * modify buttons.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.user.UserHomeActivity;

import java.util.ArrayList;

public class V5ProductListItemAdapter extends ImageLoader {

	private boolean editable=false;
	private Context context;
	private OnClickListener activityListener;
	private OnClickListener rootActivityListener;
	/**
	 * Raw records, each a single string of fields joined by LesConst.VALUE_SP.
	 */
	private String[] resultArr;
	public V5ProductListItemAdapter(Context context,OnClickListener activityListener,OnClickListener rootActivityListener,String[] resultArr,boolean editable){
		this.context=context;
		this.activityListener=activityListener;
		this.rootActivityListener=rootActivityListener;
		this.resultArr=resultArr;
		this.editable=editable;
	}
	
	@Override
	public int getCount() {
		if(resultArr!=null){
			return resultArr.length;
		}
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
	/**
	 * Returns null for a null or empty array. Reads reach index 47, so a record must split into at
	 * least 48 fields. String.split also drops trailing empty fields, so a record ending in empty
	 * fields can fall short. Such a record is skipped by the catch, like any other failure.
	 */
	public ArrayList<View> getViews(){
		ArrayList<View> items=null;
		if(resultArr!=null && resultArr.length>0){
			items=new ArrayList<View>();
			for(int i=0;i<resultArr.length;i++){	
				String itemId="";
				String adderId="";
				String adderName="";
				String addTime="";
				String adderPhoto="";
				String title="";
				String price="";
				String photoListStr="";
				String weixin="";
				String phone="";
				String video="";
				String stars="";
				try {
					String[] itemStr=resultArr[i].split(LesConst.VALUE_SP);
					itemId=itemStr[0];
					title=Utils.decodeUTF8(itemStr[1]).trim();
					photoListStr=Utils.decodeUTF8(itemStr[3]).trim();
					addTime=itemStr[4];
					// Several reads here have their results discarded, but each still throws when
					// its index is missing, so these fields must exist for the row to be built.
					Utils.decodeUTF8(itemStr[9]).trim();
					price=Utils.decodeUTF8(itemStr[10]).trim();
					adderId=itemStr[11];
					adderName=Utils.decodeUTF8(itemStr[12]);
					adderPhoto=itemStr[13];
					Utils.toIntValue(itemStr[15]);
					Utils.toIntValue(itemStr[25]);
					itemStr[16].trim();
					int isShop=Utils.toIntValue(itemStr[21]);
					int isShopExpired=Utils.toIntValue(itemStr[22]);
					weixin=Utils.decodeUTF8(itemStr[23]).trim();
					phone=Utils.decodeUTF8(itemStr[24]).trim();
					video=itemStr[32].trim();
					itemStr[34].trim();
					Utils.toIntValue(itemStr[35]);
					Utils.toIntValue(itemStr[36]);
					stars=Utils.toStringValue(itemStr[47]);

					// Every record uses the single-photo layout. The id tag set next is what
					// delView and the holder setup in V5ProductListAdapter read.
					View convertView = View.inflate(context, R.layout.list_item_1_photo, null);
					//tag
					convertView.setTag(itemId);
					//post photo
					ImageView postPhoto = (ImageView)convertView.findViewById(R.id.postPhoto);
					//pro contacts
					ImageView proContactsTag=(ImageView)convertView.findViewById(R.id.proContactsTag);
					if(!Utils.isNullOrEmpty(weixin) || !Utils.isNullOrEmpty(phone)){
						proContactsTag.setVisibility(View.VISIBLE);
					}
					//pro shop
					ImageView proShopTag=(ImageView)convertView.findViewById(R.id.proShopTag);
					if(isShop==1 && isShopExpired==0){
						proShopTag.setVisibility(View.VISIBLE);
					}
					//show video?
					FrameLayout videoItemBox=(FrameLayout)convertView.findViewById(R.id.videoItemBox);
					ImageView videoItem = (ImageView)convertView.findViewById(R.id.videoItem);
					// A video takes precedence and its thumbnail box is shown. Without a video,
					// the first entry of the photo list split on OBJECT_SP is loaded under
					// WEBSITE_ROOT, or def_pic is shown when the list is empty.
					if(!Utils.isNullOrEmpty(video)){
						//load video image
						Glide.with(context).load(video).into(videoItem);
						videoItemBox.setVisibility(View.VISIBLE);
					}else{
						//show photos
						if(Utils.isNullOrEmpty(photoListStr)){
							postPhoto.setImageResource(R.drawable.def_pic);
						}else{
							String[] photoStrArr=photoListStr.split(LesConst.OBJECT_SP);
							loadImage(postPhoto, LesConst.WEBSITE_ROOT + photoStrArr[0]);
						}
						postPhoto.setVisibility(View.VISIBLE);
					}
					//item title
					TextView itemTitle=(TextView)convertView.findViewById(R.id.itemTitle);
					//item price
					TextView itemPrice=(TextView)convertView.findViewById(R.id.itemPrice);
					//item stars
					LinearLayout itemStarsBox=(LinearLayout)convertView.findViewById(R.id.itemStarsBox);
					
					//adder icon
					ImageCircleView adderPhotoView=(ImageCircleView)convertView.findViewById(R.id.adderPhoto);
					loadImage(adderPhotoView, adderPhoto);
					adderPhotoView.setTag(adderId);
					adderPhotoView.setOnClickListener(activityListener);
					//adder name
					TextView posterName=(TextView)convertView.findViewById(R.id.posterName);
					//favs icon
					boolean isFavs = Utils.toBooleanValue(itemStr[20]);
					// Field 20 holds the favourite state and field 6 the count shown beside the
					// icon.
					String favsCount = itemStr[6];
					ImageView favsIcon=(ImageView)convertView.findViewById(R.id.favsIcon);
					favsIcon.setOnClickListener(activityListener);
					//favs count
					TextView favsCountView=(TextView)convertView.findViewById(R.id.favsCount);
					favsCountView.setText(favsCount);
					favsCountView.setTag(itemId);
					if(isFavs){
						favsIcon.setImageResource(R.drawable.ilove_on);
						// The icon tag carries the state and the id together, so the shared
						// listener gets both from one view. For example, favourited item 42 is
						// tagged "on42" and otherwise "off42". Favourited counts are red and the
						// others dark grey.
						favsIcon.setTag("on"+itemId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}else{
						favsIcon.setTag("off"+itemId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.dark_grey));
					}
					//posting time
					TextView postTime=(TextView)convertView.findViewById(R.id.postTime);
					View profileBtns = convertView.findViewById(R.id.profileBtns);
					TextView topBtn=(TextView)convertView.findViewById(R.id.topBtn);
					TextView delBtn=(TextView)convertView.findViewById(R.id.delBtn);
					TextView modBtn=(TextView)convertView.findViewById(R.id.modBtn);
					// Nothing is appended to the title here; the price goes to its own view.
					StringBuffer titleBuf=new StringBuffer(title);
					//pro price
					if(!Utils.isNullOrEmpty(price)){
						// The price view is shown only when the price field has a value.
						itemPrice.setText(Utils.parsePrices(price));
						itemPrice.setVisibility(View.VISIBLE);
					}
					Utils.setStarImage(stars, itemStarsBox);
					itemTitle.setText(titleBuf);
					//adder name
					posterName.setText(adderName);
					posterName.setTag(adderId);
					posterName.setOnClickListener(activityListener);
					if(editable){
						// Ownership is a string match between the adder id field and the current
						// user id turned into text with +"".
						if(adderId.equals(AppConst.userState.getUserId()+"")){
							//show edit buttons
							posterName.setVisibility(View.GONE);
							profileBtns.setVisibility(View.VISIBLE);
							//set flag as top
							topBtn.setTag(itemId);
							topBtn.setOnClickListener(activityListener);
							//delete pro
							delBtn.setTag(itemId);
							delBtn.setOnClickListener(activityListener);
							//modify pro
							modBtn.setTag(itemId);
							modBtn.setOnClickListener(activityListener);
						}
					}
					//posting time
					postTime.setText(addTime);
					items.add(convertView);
				}catch(Exception e){
					// Skips the record without logging, unlike the JSON builder.
					continue;
				}
			}
		}
		return items;
	}
	/**
	 * Opens UserHomeActivity for a user, passing the id as "user_id".
	 */
	private void viewUserItem(String userId) {
        //open the preference page of the user
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
    	
        Intent intent=new Intent(context, UserHomeActivity.class);
        intent.putExtras(bundle);

	    context.startActivity(intent);
    }
	/**
	 * Opens ProductActivity with the id as "pro_id", the same extra the JSON builder uses.
	 */
	private void viewItem(String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("pro_id", itemId);
    	
        Intent intent=new Intent(context, ProductActivity.class);
        intent.putExtras(bundle);

	    context.startActivity(intent);
    }
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Views come from getViews; none are built here.
		return null;
	}
}
