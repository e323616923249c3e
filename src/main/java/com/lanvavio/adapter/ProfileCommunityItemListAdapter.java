package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Holds the rows that ProfileCommunityItemListItemAdapter builds. */
public class ProfileCommunityItemListAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;
	private JSONArray itemArr;
	private List<View> items;

	public ProfileCommunityItemListAdapter(Context context, View.OnClickListener activityListener, JSONArray itemArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.itemArr = itemArr;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}

	public void addViews() {
		if (itemArr != null && itemArr.length() > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			items.addAll(new ProfileCommunityItemListItemAdapter(context, activityListener, itemArr).getViews());
		}
	}

	public List<View> getItems() {
		return items;
	}
}
