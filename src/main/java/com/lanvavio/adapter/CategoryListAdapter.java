/*
 * Builds the category rows for a list: one row for the parent category first, then one row per
 * category record. Records are split on LesConst.VALUE_SP. Field 2 holds the encoded name, and
 * field 0 is compared with LesConst.YES to choose between the search_cat_item and view_cat_item
 * layouts. Each row's tag is the full unsplit record, and getView returns the stored rows in
 * insertion order.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

/*
 * Category list, the parent category comes first
 */
public class CategoryListAdapter extends ImageLoader {
	private Context context;
	private String[] catArr;
	private List<View> items;
	private String parentCat;

	// Constructor
	public CategoryListAdapter(Context context, String parentCat,
			String[] catArr) {
		this.context = context;
		this.parentCat = parentCat;
		this.catArr = catArr;
	}

	@Override
	public int getCount() {
		int count = 0;

		if (items != null) {
			count = items.size();
		}

		return count;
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
		return items.get(position);
	}

	/**
	 * parentCat must be non-null and split into at least three fields; unlike the per-record loop,
	 * a failure here is not caught. Each call appends one more parent row before the category
	 * rows.
	 */
	public void addViews() {

		// top category has different layout, first item
		View parentView = View.inflate(context, R.layout.search_cat_item, null);

		String[] th = parentCat.split(LesConst.VALUE_SP);
		TextView catNameView = (TextView) parentView.findViewById(R.id.catName);
		// The parent row shows its decoded name with the prefix "所有" ("all") in front of it.
		catNameView.setText("所有" + Utils.decodeUTF8(th[2]));

		parentView.setTag(parentCat);

		if (items == null) {
			items = new ArrayList<View>();
		}

		// add to items list
		items.add(parentView);

		addViews(catArr);
	}

	/*
	 * add views to list from category array
	 */
	public void addViews(String[] cats) {

		if (cats != null) {
			if (cats.length > 0) {

				if (items == null) {
					items = new ArrayList<View>();
				}

				View convertView;
				TextView catNameView;

				int isUpcat = LesConst.YES;

				for (int i = 0; i < cats.length; i++) {
					// A record that fails to parse, or has fewer than three fields, is printed and
					// skipped, so the remaining records still get rows.
					try {

						String[] th = cats[i].split(LesConst.VALUE_SP);
						int parentId = Utils.toIntValue(th[0]);

						// top category

						if (LesConst.YES == parentId) {
							convertView = View.inflate(context,
									R.layout.search_cat_item, null);
							catNameView = (TextView) convertView
									.findViewById(R.id.catName);
							catNameView.setText(Utils.decodeUTF8(th[2]));
							convertView.setTag(cats[i]);

							items.add(convertView);

						} else {

							convertView = View.inflate(context,
									R.layout.view_cat_item, null);
							catNameView = (TextView) convertView
									.findViewById(R.id.catName);
							catNameView.setText(Utils.decodeUTF8(th[2]));
							convertView.setTag(cats[i]);

							items.add(convertView);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
