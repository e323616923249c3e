/*
 * Keeps a growing list of prebuilt product rows, built from a JSON array, and serves them by
 * position. Each non-empty batch goes to V4ProductListItemAdapter with the constructor's listener
 * and editable flag, and the rows it returns are appended. addViews() loads the array given at
 * construction. Until the first batch the list is null, so getCount returns 0 and getView and
 * delView must not run.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class V4ProductListAdapter extends ImageLoader {

	private List<View> items;
	private boolean editable = false;
	private Context context;
	private View.OnClickListener activityListener;
	private JSONArray respItemObjList;

	public V4ProductListAdapter(Context ctx, View.OnClickListener activityLs,
			JSONArray itemObjList, boolean edit) {
		this.context = ctx;
		this.activityListener = activityLs;
		this.editable = edit;
		this.respItemObjList = itemObjList;
	}

	public int getCount() {
		if (items != null)
			return items.size();
		else
			return 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = items.get(position);
		return view;
	}

	/**
	 * Removes only the last row whose tag text equals the given value; every row needs a non-null
	 * tag.
	 */
	public void delView(String tag) {
		int res_index = -1;
		for (int i = 0; i < items.size(); i++) {
			View v = items.get(i);
			String vTag = v.getTag().toString();
			if (vTag.equals(tag)) {
				res_index = i;
			}
		}
		if (res_index > -1) {
			items.remove(res_index);
		}
	}

	public void addViews() {
		if (respItemObjList != null && respItemObjList.length() > 0) {
			addViews(respItemObjList);
		}
	}

	public void addViews(JSONArray itemObjList) {
		if (itemObjList != null && itemObjList.length() > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			V4ProductListItemAdapter adp = new V4ProductListItemAdapter(context,
					activityListener, itemObjList, editable);
			ArrayList<View> views = adp.getViews();
			items.addAll(views);
		}
	}

	public List<View> getItems() {
		return items;
	}
}
