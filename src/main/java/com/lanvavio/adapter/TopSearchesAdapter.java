/*
 * Fills each grid cell with one search keyword, reusing the cell view the grid hands back.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavio.sh.R;

import java.util.List;
import java.util.Map;

/** Grid cells of each top search's "keyword". */
public class TopSearchesAdapter extends GridItemsAdapter<Map<String, Object>> {
	public TopSearchesAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a new cell is inflated, but the keyword is set on every bind. A missing key shows
		// as "null", since "" + null yields that text.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.top_search_item, null);
		}
		((TextView) convertView.findViewById(R.id.keyword)).setText("" + list.get(position).get("keyword"));
		return convertView;
	}
}
