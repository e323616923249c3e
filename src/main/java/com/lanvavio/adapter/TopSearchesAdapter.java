package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvavio.sh.R;

import java.util.List;
import java.util.Map;

/** Grid cells of each top search's "keyword". */
public class TopSearchesAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list;

	public TopSearchesAdapter(Context context, List<Map<String, Object>> list) {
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

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.top_search_item, null);
		}
		((TextView) convertView.findViewById(R.id.keyword)).setText("" + list.get(position).get("keyword"));
		return convertView;
	}
}
