/*
 * Keeps a list of prebuilt product row views made by JsonRowProductListItemAdapter and hands them
 * out by position. addViews appends rows built from a JSON array and passes the editable and isAd
 * flags through. getView returns the stored row directly, so rows are never inflated or recycled
 * here. delView removes one row by its id tag, and removeAllViews clears the list.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonRowProductListAdapter extends ImageLoader {
	private Context context;
	// 自定义窗口事件
	private View.OnClickListener activityListener;
	
	private boolean editable = false;// 是否可以编辑
	private boolean isAd = false;// 是否为广告
	private JSONArray proArr;// 产品JSON数组
	private List<View> items;

	public JsonRowProductListAdapter(Context context,
			View.OnClickListener argActivityListener, JSONArray proArr,
			boolean editable, boolean isAd) {
		this.context = context;
		this.activityListener = argActivityListener;
		this.editable = editable;
		this.isAd = isAd;
		this.proArr = proArr;
	}

	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	// 返回已生成的列表项视图
	public View getView(int position, View convertView, ViewGroup parent) {
		// Relies on getCount being 0 while items is null, so only positions 0 to size-1 of a built
		// list reach this line.
		return items.get(position);
	}

	// 判断元素存在，存在则删除
	public void delView(String itemId) {
		int idx = -1;

		// The null check lets delView run before any addViews; with duplicate tags, the last match
		// is the one removed.
		for (int i = 0; items != null && i < items.size(); i++) {
			if (items.get(i).getTag().toString().equals(itemId)) {
				idx = i;
			}
		}
		if (idx > -1) {
			items.remove(idx);
		}
	}

	// tag当Item标记，用来关联相同Item，如当进行编辑操作时，需要删除和管理相关的Item
	public void addViews() {
		if (proArr != null && proArr.length() > 0) {
			addViews(proArr);
		}
	}

	public void addViews(JSONArray proArr) {
		if (proArr != null && proArr.length() > 0) {
			if (this.items == null) {
				items = new ArrayList<View>();
			}
			// isAd is passed along with editable, and any effect it has lies in the row builder.
			JsonRowProductListItemAdapter listItemViews = new JsonRowProductListItemAdapter(
					context, activityListener, proArr, editable,isAd);
			ArrayList<View> views = listItemViews.getViews();
			items.addAll(views);
		}
	}

	public List<View> getItems() {
		return items;
	}

	public void removeAllViews() {
		this.items = null;
	}
};
