/*
 * Holds prebuilt product rows for a profile list. It passes a second, root listener through to
 * JsonProfileProductListItemAdapter, which builds the rows. addViews appends those rows to items,
 * getView returns them as built, and delView drops one by item id.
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

public class JsonProfileProductListAdapter extends ImageLoader {

	private Context context;
	private OnClickListener activityListener;
	private OnClickListener rootActivityListener;
	private JSONArray proArr;
	private boolean editable = false;

	private List<View> items;

	public JsonProfileProductListAdapter(Context context, OnClickListener activityListener, OnClickListener rootActivityListener, JSONArray proArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.rootActivityListener = rootActivityListener;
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
		// convertView is ignored and the stored row for the position is returned.
		return items.get(position);

	}
	
	public void delView(String itemId){
		int license=-1;		//不能為0
		// Removes the last row whose tag string equals itemId; with no match, items is left
		// unchanged.
		for(int i=0;i<items.size();i++){
			if(items.get(i).getTag().toString().equals(itemId)) license = i;
		}
		if(license >-1) items.remove(license);
	}

	public void addViews() {
		if(proArr != null && proArr.length() > 0){
			addViews(proArr);
		}
	}

	public void addViews(JSONArray proArr) {
		if (proArr != null && proArr.length() > 0){
			if (items == null)
				items = new ArrayList<View>();
				// Each call appends a newly built batch, so calling addViews twice with one array
				// lists its products twice.
				JsonProfileProductListItemAdapter prt = new JsonProfileProductListItemAdapter(context, activityListener, rootActivityListener, proArr, editable);
				ArrayList<View> pv = prt.getViews();
				items.addAll(pv);
		}

	}
	
	public List<View> getItems(){
		return items;
	}
	

}
