package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fan rows from JSON {id, photo, name}; removeFan shows when editable. */
public class FanListAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;
	private JSONArray fanArr;
	private boolean editable = false;
	private List<View> items;

	public FanListAdapter(Context context, View.OnClickListener activityListener, JSONArray fanArr, boolean editable) {
		this.context = context;
		this.activityListener = activityListener;
		this.fanArr = fanArr;
		this.editable = editable;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}

	public List<View> getItems() {
		return items;
	}

	public void addViews() {
		if (fanArr == null || fanArr.length() <= 0) {
			return;
		}
		if (items == null) {
			items = new ArrayList<View>();
		}
		for (int i = 0; i < fanArr.length(); i++) {
			try {
				JSONObject obj = fanArr.getJSONObject(i);
				String userId = obj.getString("id");
				String name = obj.getString("name");

				View fanView = View.inflate(context, R.layout.fan_item, null);
				fanView.setTag(userId);

				ImageView userPhoto = (ImageView) fanView.findViewById(R.id.userPhoto);
				loadImage(userPhoto, obj.getString("photo"));
				userPhoto.setTag(userId);
				userPhoto.setOnClickListener(activityListener);

				TextView userName = (TextView) fanView.findViewById(R.id.userName);
				userName.setText(name);
				userName.setTag(userId);
				userName.setOnClickListener(activityListener);

				if (editable) {
					TextView removeFan = (TextView) fanView.findViewById(R.id.removeFan);
					removeFan.setTag(userId);
					removeFan.setOnClickListener(activityListener);
					removeFan.setVisibility(View.VISIBLE);
				}

				TextView answerMsg = (TextView) fanView.findViewById(R.id.answerMsg);
				answerMsg.setTag(userId + LesConst.OBJECT_SP + Utils.encodeUTF8(name));
				answerMsg.setOnClickListener(activityListener);

				items.add(fanView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
