/*
 * Backs a product list whose rows JsonProductListItemAdapter inflates ahead of time from a JSON
 * array of products. addViews appends the built rows to items. getView wraps a row's tag in a
 * ProductItemListHolder and wires the row's photo, poster name and favourites box to the
 * activity's listener. delView removes a row by its item id.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonProductListAdapter extends ImageLoader {

	private Context context;
	private OnClickListener activityListener;
	private JSONArray proArr;
	private boolean editable = false;

	private List<View> items;

	public JsonProductListAdapter(Context context, OnClickListener activityListener, JSONArray proArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.editable = editable;
		this.proArr = proArr;
	}

	@Override
	public int getCount() {
		if (items != null)
			return items.size();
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
		// A new holder is built unless convertView already carries a holder whose pos matches the
		// position; in that case the stored row for the position is returned rather than
		// convertView.
		if(convertView == null || ((ProductItemListHolder) convertView.getTag()).pos != position){
			ProductItemListHolder holder = new ProductItemListHolder();
			View v = items.get(position);
			holder.adderPhotoView = (ImageView) v.findViewById(R.id.adderPhoto);
			holder.adderPhotoView.setOnClickListener(activityListener);
			holder.posterNameView = (TextView) v.findViewById(R.id.posterName); 
			holder.posterNameView.setOnClickListener(activityListener);
			holder.favsBoxView = (LinearLayout) v.findViewById(R.id.favsBox);
			holder.favsBoxView.setOnClickListener(activityListener);
			// Before the first wrap, a row's tag is the item id String set by
			// JsonProductListItemAdapter; on a later wrap the id is copied from the earlier holder
			// so it is kept.
			holder.itemId = v.getTag() instanceof ProductItemListHolder ? ((ProductItemListHolder) v.getTag()).itemId: ((String) v.getTag());
			v.setTag(holder);
			return v;
		}else{
			ProductItemListHolder holder = (ProductItemListHolder) convertView.getTag();
			return convertView;
		}

	}
	
	public void delView(String itemId){
		int license=-1;		//不能為0
		// Compares the string form of each row's tag with itemId; when several rows match, only
		// the last match is removed.
		for(int i=0;i<items.size();i++){
			if(items.get(i).getTag().toString().equals(itemId)) license = i;
		}
		if(license >-1) items.remove(license);
	}

	public void addViews() {
		// Uses the array passed to the constructor and does nothing when it is null or empty.
		if(proArr != null && proArr.length() > 0){
			addViews(proArr);
		}
	}

	public void addViews(JSONArray proArr) {
		if (proArr != null && proArr.length() > 0){
			if (items == null)
				items = new ArrayList<View>();
			
				// Each call builds a new item adapter and appends all of its rows, so repeated
				// calls with the same array duplicate rows.
				JsonProductListItemAdapter prt = new JsonProductListItemAdapter(context, activityListener, proArr, editable);
				ArrayList<View> pv = prt.getViews();
				items.addAll(pv);
		
		}

	}
	
	public List<View> getItems(){
		return items;
	}
	
	public void removeAllViews(){
		// Null makes getCount return 0 until the next addViews.
		items = null;
	}
	
	


}
