/*
 * Keeps prebuilt product rows from JSON arrays and serves them by position. addViews builds rows
 * with V6ProductListItemAdapter and appends them. delView removes one row by its id tag, and
 * removeAllViews clears the list until the next addViews.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class V6ProductListAdapter extends ImageLoader {

	private boolean editable=false;
	private List<View> items;
	private Context context;
	private OnClickListener activityListener;
	private JSONArray respItemObjList;
	public V6ProductListAdapter(Context context,OnClickListener activityListener,JSONArray respItemObjList,boolean editable){
		this.context=context;
		this.activityListener=activityListener;
		this.editable=editable;
		this.respItemObjList=respItemObjList;
	}
	
	@Override
	public int getCount() {
		if(items!=null){
			return items.size();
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

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Ignores the recycled view and returns the stored row, so each position always shows its
		// own prebuilt view.
		convertView=items.get(pos);
		return convertView;
	}
	public void delView(String itemId){
		int at=-1;
		for(int i=0;i<items.size();i++){
			// Compares the string form of each tag; the last match is the one removed.
			if(items.get(i).getTag().toString().equals(itemId)){
				at=i;
			}
		}
		if(at>-1){
			items.remove(at);
		}
	}
	public void addViews(){
		if(respItemObjList!=null && respItemObjList.length()>0){
			addViews(respItemObjList);
		}
	}
	public void addViews(JSONArray respArray){
		if(respArray!=null && respArray.length()>0){
			// Appends rather than replaces, so each call adds another page of rows.
			if(items==null){
				items=new ArrayList<View>();
			}
			ArrayList<View> views=new V6ProductListItemAdapter(context,activityListener,respArray,editable).getViews();
			items.addAll(views);
		}
	}
	public List<View> getItems(){
		return items;
	}
	public void removeAllViews(){
		items=null;
	}
}
