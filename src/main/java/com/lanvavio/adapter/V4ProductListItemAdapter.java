/*
 * Turns a JSON array of product rows into a list of fully built row views in one pass, rather than
 * inflating them on demand through getView. getViews picks a layout by photo count. It fills in
 * the title, poster, reply count and time. It wires a click that opens ProductActivity with the
 * row id under "pro_id". When editable is set and the row's adder is the signed-in user, the top,
 * delete and modify buttons are shown, tagged with the row id and routed to the listener given to
 * the constructor.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class V4ProductListItemAdapter extends ImageLoader {

	/**
	 * When true, rows owned by the current user show the edit buttons in place of the poster name.
	 */
	private boolean editable=false;
	private Context context;
	private OnClickListener activityListener;
	private JSONArray respItemObjList;
	public V4ProductListItemAdapter(Context context,OnClickListener activityListener,JSONArray respItemObjList,boolean editable){
		this.context=context;
		this.activityListener=activityListener;
		this.respItemObjList=respItemObjList;
		this.editable=editable;
	}
	
	@Override
	public int getCount() {
		if(respItemObjList!=null){
			return respItemObjList.length();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself, not the JSON row.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Returns null when the array is null or empty, otherwise one view per row that built. A row
	 * that throws anywhere is logged and left out, so the list can be shorter than the array.
	 */
	public ArrayList<View> getViews(){
		ArrayList<View> items=null;
		if(respItemObjList!=null && respItemObjList.length()>0){
			items=new ArrayList<View>();
			for(int i=0;i<respItemObjList.length();i++){		
				try {
					JSONObject row = (JSONObject) respItemObjList.get(i);
					
					// org.json getString throws when a key is absent. Every key read here,
					// including the ones whose values go unused, must therefore be present for the
					// row to appear.
					final String itemId=row.getString("id");
					final String adderId=row.getString("adder_id");
					String adderName=row.getString("adder_name");
					String addTime=row.getString("add_time");
					JSONArray photos=(JSONArray) row.get("photos");
					String title=row.getString("title");
					String price=row.getString("price");
					String city=row.getString("city");
					Utils.toIntValue(row.getString("is_top"),0);
					int isShop=Utils.toIntValue(row.getString("isShop"),0);
					int isShopExpired=Utils.toIntValue(row.getString("isShopExpired"),0);
					String weixin=row.getString("weixin");
					String phone=row.getString("phone");
					
					View convertView=null;
					// With no photos, the text-only layout is used. With fewer than TOP_3 photos,
					// the single-photo layout shows the first url. Otherwise the three-photo
					// layout loads the urls at indices 0, 1 and 2, so that branch needs at least
					// three entries.
					if(photos.length()==0){
						convertView = View.inflate(context, R.layout.community_item_0_photo, null);
					}else if(photos.length()<LesConst.TOP_3){
						convertView = View.inflate(context, R.layout.community_item_1_photo, null);
						//post photo						
						ImageView postPhoto=(ImageView)convertView.findViewById(R.id.postPhoto);
						loadImage(postPhoto, ((JSONObject)photos.get(0)).getString("url"));
					}else{
						convertView = View.inflate(context, R.layout.community_item_3_photos, null);
						ImageView itemPhoto1=(ImageView)convertView.findViewById(R.id.itemPhoto1);
						loadImage(itemPhoto1, ((JSONObject)photos.get(0)).getString("url"));
						ImageView itemPhoto2=(ImageView)convertView.findViewById(R.id.itemPhoto2);
						loadImage(itemPhoto2, ((JSONObject)photos.get(1)).getString("url"));
						ImageView itemPhoto3=(ImageView)convertView.findViewById(R.id.itemPhoto3);
						loadImage(itemPhoto3, ((JSONObject)photos.get(2)).getString("url"));
					}
					//tag
					convertView.setTag(itemId);
					//set listener on whole item view
					convertView.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View arg0) {
							// The click captures this row's final itemId, so each row opens its
							// own product.
							Bundle bundle = new Bundle();
							bundle.putString("pro_id", itemId);
							Intent intent=new Intent(context, ProductActivity.class);
							intent.putExtras(bundle);
	
			    	    	context.startActivity(intent);
						}						
					});
					//pro contacts
					ImageView proContactsTag=(ImageView)convertView.findViewById(R.id.proContactsTag);
					// The contacts badge appears when either weixin or phone has a value.
					if(!Utils.isNullOrEmpty(weixin) || !Utils.isNullOrEmpty(phone)){
						proContactsTag.setVisibility(View.VISIBLE);
					}
					//pro shop
					ImageView proShopTag=(ImageView)convertView.findViewById(R.id.proShopTag);
					// The shop badge needs isShop equal to 1 and isShopExpired equal to 0.
					if(isShop==1 && isShopExpired==0){
						proShopTag.setVisibility(View.VISIBLE);
					}
					TextView itemTitle=(TextView)convertView.findViewById(R.id.itemTitle);
					TextView posterName=(TextView)convertView.findViewById(R.id.posterName);
					TextView replies=(TextView)convertView.findViewById(R.id.replies);
					TextView postTime=(TextView)convertView.findViewById(R.id.postTime);
					View profileBtns = convertView.findViewById(R.id.profileBtns);
					TextView topBtn=(TextView)convertView.findViewById(R.id.topBtn);
					TextView delBtn=(TextView)convertView.findViewById(R.id.delBtn);
					TextView modBtn=(TextView)convertView.findViewById(R.id.modBtn);
					//pro title
					StringBuffer titleBuf=new StringBuffer(title);
					//pro price
					if(!Utils.isNullOrEmpty(price)){
						// Example: title Bike, price 50 and city Lyon give "Bike • 50 • Lyon";
						// with an empty price the result is "Bike • Lyon".
						titleBuf.append(" • "+price);
					}
					//pro city
					if(!Utils.isNullOrEmpty(city)){
						titleBuf.append(" • "+city);
					}					
					itemTitle.setText(titleBuf);
					//adder name
					posterName.setText(adderName);
					posterName.setTag(adderId);
					if(editable){
						// Ownership is a string match between adder_id and the current user id
						// turned into text with +"".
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
					//replies count
					replies.setText(row.getString("replies_count")+replies.getText());
					// The reply count is put in front of whatever text the layout already holds,
					// for example "5" before the label. The view also carries the row id.
					replies.setTag(itemId);
					//posting time
					postTime.setText(addTime);
					
					items.add(convertView);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return items;
	}
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Rows are produced by getViews; this adapter supplies no view here.
		return null;
	}
}
