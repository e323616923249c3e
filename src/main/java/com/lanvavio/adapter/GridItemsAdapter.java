package com.lanvavio.adapter;

import android.content.Context;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.List;

/** Base of the grid adapters whose cells are the records of a list, drawn in getView. */
public abstract class GridItemsAdapter<T> extends ImageLoader {
	protected Context context;
	protected List<T> list;

	public GridItemsAdapter(Context context, List<T> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
}
