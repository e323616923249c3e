/*
 * Turns a JSON array of businesses into inflated biz_list_nav_item views through getViews. The
 * usual adapter methods report the array length, but getView returns null, so the class only
 * builds views for other code to hold. Each row and its follow button share the listener. The
 * row's tag is the business id, and the button's tag is "on" or "off" plus that id.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonNavBizListItemAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;
	protected LayoutInflater inflater;

	private JSONArray resultArr;

	public JsonNavBizListItemAdapter(Context _context,
			View.OnClickListener _activityListener, JSONArray _resultArr) {
		context = _context;
		activityListener = _activityListener;
		resultArr = _resultArr;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (resultArr != null) {
			return resultArr.length();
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
		return null;
	}
	
	/**
	 * Returns null when the array is null or empty, and otherwise a new list on each call. An
	 * entry missing a required key is logged and left out, so the list may hold fewer views than
	 * the array has entries.
	 */
	public ArrayList<View> getViews() {
		ArrayList<View> views = null;
		if (resultArr != null && resultArr.length() > 0) {
			views = new ArrayList<View>();
			for (int i = 0; i < resultArr.length(); i++) {
				try {
					final JSONObject obj = resultArr.getJSONObject(i);

					// Joining with "" turns an id stored as either a number or a string into text
					// for the tags.
					final String bizId = "" + obj.get("id");
					String bizName = obj.getString("name");
					String bizPhoto = obj.getString("photo_normal");
					int bizFollowed = obj.getInt("followed");
					View itemContentView = inflater.inflate(R.layout.biz_list_nav_item, null);
					itemContentView.setTag(bizId);
					itemContentView.setOnClickListener(activityListener);

					ImageView itemPhoto = (ImageView) itemContentView.findViewById(R.id.itemPhoto);
					loadImage(itemPhoto, bizPhoto);

					TextView itemTitle = (TextView) itemContentView.findViewById(R.id.itemTitle);
					Button wishBtn = (Button) itemContentView.findViewById(R.id.wishBtn);
					// Only a followed value of exactly 1 counts as followed; any other integer
					// shows the off state.
					if(bizFollowed == 1){
						wishBtn.setTag("on" + bizId);
						wishBtn.setBackgroundResource(R.drawable.iwish_on);
					}else{
						wishBtn.setTag("off" + bizId);
						wishBtn.setBackgroundResource(R.drawable.iwish_off);
					}

					wishBtn.setOnClickListener(activityListener);

					itemTitle.setText(bizName);
					views.add(itemContentView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return views;
	}
}
