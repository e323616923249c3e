/*
 * Holds a growing list of prebuilt product rows and returns them by position.
 * V3ProductListItemAdapter turns each batch of delimited records into rows, using the
 * constructor's editable flag. addViews() loads the constructor's array, and addViews(String[])
 * appends later pages. The list is null until the first non-empty batch, so getView and delView
 * must wait until then.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class V3ProductListAdapter extends ImageLoader {

	private List<View> items;
	private boolean editable = false;
	private Context context;
	private View.OnClickListener activityListener;
	private String[] proArr;

	public V3ProductListAdapter(Context ctx, View.OnClickListener activityLs,
			String[] arr, boolean edit) {
		this.context = ctx;
		this.activityListener = activityLs;
		this.editable = edit;
		this.proArr = arr;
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
	 * Removes only the last row whose tag matches; every row needs a non-null tag.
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
		if (proArr != null && proArr.length > 0) {
			addViews(proArr);
		}
	}

	public void addViews(String[] arr) {
		if (arr != null && arr.length > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			V3ProductListItemAdapter adp = new V3ProductListItemAdapter(context,
					activityListener, arr, editable);
			ArrayList<View> views = adp.getViews();
			items.addAll(views);
		}
	}

	public List<View> getItems() {
		return items;
	}
}
