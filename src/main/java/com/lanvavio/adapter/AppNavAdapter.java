/*
 * Binds each grid cell from one map of the list, inflating a cell only when the grid hands none
 * back for reuse.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.sh.R;

import java.util.List;
import java.util.Map;

/** Grid cells of icon ("image") and name ("title"). */
public class AppNavAdapter extends GridItemsAdapter<Map<String, Object>> {
	public AppNavAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.app_nav_item, null);
		}
		Map<String, Object> item = list.get(position);
		// Concatenating with "" turns a missing key into the text "null" instead of throwing, for
		// both the image address and the title.
		loadImage((ImageView) convertView.findViewById(R.id.itemPhoto), "" + item.get("image"));
		((TextView) convertView.findViewById(R.id.itemTitle)).setText("" + item.get("title"));
		return convertView;
	}
}
