/*
 * Builds every category row at once in getViews, for the caller to add itself, while getCount
 * follows the array length. Each row has two click targets that share one listener. The name text
 * is tagged with the category's JSON object. The arrow view is tagged with a string of YES, the id
 * and the encoded name, joined by VALUE_SP.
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

import org.json.JSONArray;
import org.json.JSONObject;

/** One row per top category: the name searches it, the arrow opens its sub-categories. */
public class AllCatsAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener clickListener;
	private JSONArray catArr;

	public AllCatsAdapter(Context context, View.OnClickListener clickListener, JSONArray catArr) {
		this.context = context;
		this.clickListener = clickListener;
		this.catArr = catArr;
	}

	@Override
	public int getCount() {
		return catArr != null ? catArr.length() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public ArrayList<View> getViews() {
		// Stays null when the array is null or empty, so the caller gets null rather than an empty
		// list.
		ArrayList<View> items = null;
		if (catArr != null && catArr.length() > 0) {
			items = new ArrayList<View>();
			for (int i = 0; i < catArr.length(); i++) {
				try {
					JSONObject cat = catArr.getJSONObject(i);
					String name = cat.getString("name");
					View rowView = View.inflate(context, R.layout.all_cats_item, null);

					TextView catItemSearch = rowView.findViewById(R.id.catItemSearch);
					catItemSearch.setText(name);
					catItemSearch.setTag(cat);
					catItemSearch.setOnClickListener(clickListener);

					View catItemView = rowView.findViewById(R.id.catItemView);
					// For example, id 12 gives "1~v~12~v~" followed by the encoded name. The two
					// targets carry different tag types: a String here and a JSONObject on the
					// name.
					catItemView.setTag(LesConst.YES + LesConst.VALUE_SP + cat.getLong("id") + LesConst.VALUE_SP
							+ Utils.encodeUTF8(name));
					catItemView.setOnClickListener(clickListener);

					items.add(rowView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}
}
