/*
 * Turns each delimited promotion record into a promotion_item row showing the first photo, or a
 * placeholder when there is none, and the decoded title. Every row is tagged with its id and sends
 * taps to the shared activityListener, so that one listener tells promotions apart by reading the
 * tag. PromotionListAdapter calls getViews once per batch and appends the result.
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

public class PromotionListItemAdapter extends ImageLoader{
	private Context context;
	private View.OnClickListener activityListener;
	private String[] resultArr;

	public PromotionListItemAdapter(Context context, View.OnClickListener activityListener, String []resultArr){
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}
	@Override
	public int getCount() {
		// Counts the raw records, not the views built.
		return resultArr!=null?resultArr.length:0; 
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are never built here; getViews returns them all at once.
		return null;
	}
	
	public ArrayList<View> getViews(){
		ArrayList<View> items = null;
		if(resultArr!=null&&resultArr.length>0){
			
			items = new ArrayList<View>();
		
			for(int i=0; i<resultArr.length; i++){
				
				String proStr = resultArr[i];
				// Index 12 is read below, so each record needs at least 13 fields after splitting,
				// or the whole batch fails with ArrayIndexOutOfBoundsException.
				String [] resultItem = proStr.split(LesConst.VALUE_SP);
				final String itemId = resultItem[0];
				String adderId = resultItem[11];
				String adderName = Utils.decodeUTF8(resultItem[12]);
				String addTime = resultItem[4];
				String itemPhotoStr = Utils.decodeUTF8(resultItem[3]).trim();
				String itemName = Utils.decodeUTF8(resultItem[1]).trim();

				View itemView = null;
				itemView = View.inflate(context, R.layout.promotion_item, null);
				ImageView promoMediaView = (ImageView)itemView.findViewById(R.id.promotionMedia);
				
				String [] itemPhotos = itemPhotoStr.split(LesConst.OBJECT_SP);
				// Emptiness is tested on the string because splitting an empty string yields one
				// empty element, not zero.
				if(Utils.isNullOrEmpty(itemPhotoStr)){
					promoMediaView.setImageResource(R.drawable.no_pic);
				}else{
					if(itemPhotos.length>0){
						// Only the first photo path is shown, prefixed with WEBSITE_ROOT.
						loadImage(promoMediaView, LesConst.WEBSITE_ROOT+itemPhotos[0]);
					}					
				}
				itemView.setTag(itemId);
				// The whole row is the tap target, and the listener identifies the promotion
				// through the id tag set just above.
				itemView.setOnClickListener(activityListener);
				TextView promoNameView = (TextView)itemView.findViewById(R.id.promotionTitle);
				promoNameView.setText(itemName);
				items.add(itemView);
			}
		}
		// Null when there were no records.
		return items;
	}

}
