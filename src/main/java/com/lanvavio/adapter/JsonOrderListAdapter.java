/*
 * Backs a list of order rows that are built ahead of time from a Bundle. addViews reads the JSON
 * string stored under AppConst.RESULT_LIST and passes the Bundle to JsonOrderListItemAdapter,
 * which inflates one view per order. Those views are appended to items, getView returns them as
 * they are, and removeAllViews drops them so the count falls back to 0.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonOrderListAdapter extends ImageLoader {
	private Context context;
	private OnClickListener activityListener;
	private Bundle resultsBudle;
	private boolean editable = false;
	private String orderType;

	/**
	 * Null until the first non-empty result is added; getCount treats null as an empty list.
	 */
	private List<View> items;

	public JsonOrderListAdapter(Context context, OnClickListener activityListener, Bundle resultsBudle, boolean editable, String orderType) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultsBudle = resultsBudle;
		this.editable = editable;
		this.orderType = orderType;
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

		// convertView is ignored because every row is already inflated, so the stored view for the
		// position is returned as is.
		return items.get(position);
	}
	
	public List<View> getItems(){
		return items;
	}
	
	/**
	 * Reuses the Bundle given to the constructor.
	 */
	public void addViews(){
		addViews(resultsBudle);
	}

	public void addViews(Bundle resultsBudle) {
		String results = resultsBudle.getString(AppConst.RESULT_LIST);
		JSONArray resultsArrayList;
		try{
			resultsArrayList = new JSONArray(results);
			// An empty array adds nothing; each non-empty call appends, so calling twice with the
			// same Bundle lists its orders twice.
			if (resultsArrayList.length() > 0) {
				if (items == null)
					items = new ArrayList<View>();
					JsonOrderListItemAdapter prt = new JsonOrderListItemAdapter(context, activityListener, editable, orderType);
					ArrayList<View> pv = prt.getViews(resultsBudle);
					items.addAll(pv);

			}
		}catch(Exception e){
			// A parse failure is logged and leaves items as it was.
			e.printStackTrace();
		}

	}
	
	public void removeAllViews(){
		// Setting items to null instead of clearing it makes getCount return 0 and lets the next
		// addViews start a new list.
		items = null;
	}

}
