/*
 * Keeps a growing list of prebuilt related-product row views and serves them to a list widget.
 * addViews turns a JSON array into rows through JsonRelativeProductListItemAdapter and appends
 * them to items. getCount and getView read that list, so nothing appears until addViews has run.
 * delView removes one row by its id tag, and removeAllViews clears the list.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonRelativeProductListAdapter extends ImageLoader {
	private Context context;
	// 自定义窗口事件
	private View.OnClickListener activityListener;
	private boolean editable = false;// 是否可以编辑
	private JSONArray proArr;// 帖子JSON数组
	private List<View> items;

	public JsonRelativeProductListAdapter(Context context,
			View.OnClickListener argActivityListener, JSONArray proArr,
			boolean editable) {
		this.context = context;
		this.activityListener = argActivityListener;
		this.editable = editable;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Reuses convertView only when its holder records the same position; otherwise the
		// prebuilt row stored for this position is returned.
		if (convertView != null
				&& ((ProductItemListHolder) convertView.getTag()).pos == position) {
			view = convertView;
			ProductItemListHolder holder = (ProductItemListHolder) convertView
					.getTag();
		} else {
			ProductItemListHolder holder = new ProductItemListHolder();
			// The stored row is handed out rather than inflated; its avatar, poster name and
			// favourites box get the activity listener here.
			view = items.get(position);
			holder.adderPhotoView = (ImageView) view.findViewById(R.id.adderPhoto);
			holder.adderPhotoView.setOnClickListener(activityListener);

			holder.posterNameView = (TextView) view.findViewById(R.id.posterName);
			holder.posterNameView.setOnClickListener(activityListener);
			
			holder.favsBoxView = (LinearLayout) view.findViewById(R.id.favsBox);
			holder.favsBoxView.setOnClickListener(activityListener);
			
			// A row already handled carries a holder, so its item id comes from that holder; a
			// fresh row still has the product id String tag set when it was built.
			holder.itemId = (view.getTag() instanceof ProductItemListHolder) ? ((ProductItemListHolder) view
					.getTag()).itemId : (String) view.getTag();

			// From here on the row's tag is the holder, no longer the plain id string.
			view.setTag(holder);
		}

		return view;
	}

	// 判断元素存在，存在则删除
	public void delView(String itemId) {
		int idx = -1;

		// Scans the whole list, so with duplicate ids the last match wins and only that one row is
		// removed.
		for (int i = 0; i < items.size(); i++) {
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
			// Rows are appended, never replaced, so a later page adds its rows after the existing
			// ones; items is created on the first call.
			if (this.items == null) {
				items = new ArrayList<View>();
			}

			JsonRelativeProductListItemAdapter listItemViews = new JsonRelativeProductListItemAdapter(
					context, activityListener, proArr, editable);
			ArrayList<View> views = listItemViews.getViews();
			items.addAll(views);
		}
	}

	public List<View> getItems() {
		return items;
	}

	public void removeAllViews() {
		// Drops every row, so getCount reports 0 and the next addViews starts a new list.
		this.items = null;
	}
};
