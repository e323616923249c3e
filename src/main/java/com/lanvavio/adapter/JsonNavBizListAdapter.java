/*
 * Keeps a list of business rows for display; JsonNavBizListItemAdapter.getViews builds each batch
 * and this class appends it. Count and views come only from the built list, so addViews must run
 * before anything shows. delView and removeAllViews change the list in place.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonNavBizListAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;

	private boolean editable = false;

	private JSONArray proArr;

	// 返回的都是View形式的数据
	private List<View> items;

	public JsonNavBizListAdapter(Context _context, View.OnClickListener _activityListener,
								 JSONArray _proArr, boolean _editable) {
		context = _context;
		activityListener = _activityListener;
		editable = _editable;
		proArr = _proArr;
	}


	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int _position) {
		return _position;
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}


	@Override
	public View getView(int _position, View convertView, ViewGroup _parent) {
		return items.get(_position);
	}

	/**
	 * 刪除其中的某一個View項目
	 * @param _id
	 */
	public void delView(String _id) {
		// Compares each row's tag text with _id and removes only the last match. items must have
		// been built, and every row must carry a tag (the item adapter tags rows with the business
		// id).
		int index = -1;
		for (int i = 0; i < items.size(); i++) {
			View v = items.get(i);
			if (v.getTag().toString().equals(_id)) {
				index = i;
			}
		}
		if (index > -1) {
			items.remove(index);
		}
	}

	public void addViews() {
		if (proArr == null || proArr.length() <= 0) {
			return;
		}
		addViews(proArr);
	}

	/**
	 * The length guard matters: getViews returns null for an empty array, and passing null to
	 * addAll would throw.
	 */
	public void addViews(JSONArray arr) {
		if (arr == null || arr.length() <= 0) {
			return;
		}
		if (items == null) {
			items = new ArrayList<View>();
		}
		JsonNavBizListItemAdapter cvNavDefBizAdapter = new JsonNavBizListItemAdapter(context,activityListener, arr);
		ArrayList<View> navBizViews = cvNavDefBizAdapter.getViews();
		// A new item adapter builds each batch, so repeated calls keep adding rows and never
		// replace the existing ones.
		items.addAll(navBizViews);
	}

	public List<View> getItems() {
		return items;
	}

	/**
	 * Afterwards getCount returns 0 and the next addViews starts a new list.
	 */
	public void removeAllViews() {
		items = null;
	}
}
