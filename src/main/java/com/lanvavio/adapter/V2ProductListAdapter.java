/*
 * Keeps a growing list of prebuilt product rows and serves them by position.
 * V2ProductListItemAdapter builds each batch from delimited records, using the editable and ad
 * flags given at construction. addViews() loads the constructor's array, and addViews(String[])
 * appends later pages. The list is null until the first non-empty batch, so getView must wait
 * until then.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class V2ProductListAdapter extends ImageLoader {

	private List<View> items;
	private boolean editable = false;
	private boolean isAd = false;
	private Context context;
	private View.OnClickListener activityListener;
	private String[] proArr;

	public V2ProductListAdapter(Context ctx, View.OnClickListener activityLs,
			String[] arr, boolean edit, boolean isad) {
		this.context = ctx;
		this.activityListener = activityLs;
		this.editable = edit;
		this.isAd = isad;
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
	 * Scans every row and removes only the last one whose tag equals the given text; every row
	 * needs a non-null tag.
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
			V2ProductListItemAdapter adp = new V2ProductListItemAdapter(context,
					activityListener, arr, editable, isAd);
			ArrayList<View> views = adp.getViews();
			items.addAll(views);
		}
	}

	public List<View> getItems() {
		return items;
	}

	public void removeAllViews() {
		// With the list dropped, getCount returns 0 and the next non-empty addViews starts a new
		// list.
		items = null;
	}

}
