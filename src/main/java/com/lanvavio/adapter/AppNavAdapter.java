package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.List;
import java.util.Map;

/** Grid cells of icon ("image") and name ("title"). */
public class AppNavAdapter extends ImageLoader {
	private Context context;
	private List<Map<String, Object>> list;

	public AppNavAdapter(Context context, List<Map<String, Object>> list) {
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
			convertView = View.inflate(context, R.layout.app_nav_item, null);
		}
		Map<String, Object> item = list.get(position);
		loadImage((ImageView) convertView.findViewById(R.id.itemPhoto), "" + item.get("image"));
		((TextView) convertView.findViewById(R.id.itemTitle)).setText("" + item.get("title"));
		return convertView;
	}
}
