/*
 * Keeps the list of promotion row views built by PromotionListItemAdapter and serves them as list
 * rows. Views are appended through addViews, removed by id tag through delView, and cleared
 * through removeAllViews. The list is null until data is first added, and again after
 * removeAllViews; getCount reports zero in that state.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PromotionListAdapter extends ImageLoader{
	private Context context;
	private View.OnClickListener activityListener;
	private String [] proArr;
	private List<View> items;
	
	public PromotionListAdapter(Context context, View.OnClickListener activityListener, String [] proArr){
		this.context = context;
		this.activityListener = activityListener;
		this.proArr = proArr;
	}

	@Override
	public int getCount() {
		return items!=null?items.size():0;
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
		// Returns the stored view and ignores convertView; call only while items holds at least
		// position + 1 views.
		return items.get(position);
	}
	
	public void delView(String itemId){
		// A null list counts as zero views, so calling this before any addViews does nothing.
		int totalViews = items!=null?items.size():0;
		int foundIndex = -1;
		for(int i = 0; i < totalViews; i++){
			final View item = items.get(i);
			String viewId = item.getTag().toString();
			if(viewId.equals(itemId)){
				foundIndex = i;
			}
		}
		
		if(foundIndex > -1){
			items.remove(foundIndex);
		}
	}
	
	public void addViews(){
		if(proArr!=null&&proArr.length>0){
			addViews(proArr);
		}
	}
	
	public void addViews(String [] proArr){
		if(proArr!=null&&proArr.length>0){
			if(items==null){
				items = new ArrayList<View>();
			}
			PromotionListItemAdapter proItemAdapter = new PromotionListItemAdapter(context, activityListener, proArr);
			ArrayList<View> proViews = proItemAdapter.getViews();
			// The guard above makes sure getViews gets a non-empty array, so it returns a list
			// rather than null.
			items.addAll(proViews);
		}		
	}
	
	public List<View> getItems(){
		return items;
	}
	
	public void removeAllViews(){
		// Dropping the list makes getCount return zero, and the next addViews starts a fresh list
		// rather than appending.
		items = null;
	}
}
