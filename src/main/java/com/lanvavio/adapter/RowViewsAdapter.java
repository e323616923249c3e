package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/** Base of the adapters that hold their rows as ready-made views, which addViews builds. */
public abstract class RowViewsAdapter extends ImageLoader {
	protected Context context;
	protected View.OnClickListener activityListener;
	protected List<View> items;

	public RowViewsAdapter(Context context, View.OnClickListener activityListener) {
		this.context = context;
		this.activityListener = activityListener;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}

	public List<View> getItems() {
		return items;
	}

	/** Starts the row list, if there is none yet. */
	protected void startItems() {
		if (items == null) {
			items = new ArrayList<View>();
		}
	}

	public abstract void addViews();
}
