/*
 * Builds one row per fan object and gives the photo, name, optional remove control and reply
 * control each the shared listener. The row, photo, name and remove control carry the bare user id
 * as tag. The reply control carries the id and the encoded name joined by OBJECT_SP, so the
 * listener gets both from one tag.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fan rows from JSON {id, photo, name}; removeFan shows when editable. */
public class FanListAdapter extends RowViewsAdapter {
	private JSONArray fanArr;
	private boolean editable = false;

	public FanListAdapter(Context context, View.OnClickListener activityListener, JSONArray fanArr, boolean editable) {
		super(context, activityListener);
		this.fanArr = fanArr;
		this.editable = editable;
	}

	public void addViews() {
		if (fanArr == null || fanArr.length() <= 0) {
			return;
		}
		startItems();
		for (int i = 0; i < fanArr.length(); i++) {
			try {
				JSONObject obj = fanArr.getJSONObject(i);
				// A missing id or name throws here, and that fan gets no row.
				String userId = obj.getString("id");
				String name = obj.getString("name");

				View fanView = View.inflate(context, R.layout.fan_item, null);
				fanView.setTag(userId);

				ImageView userPhoto = fanView.findViewById(R.id.userPhoto);
				loadImage(userPhoto, obj.getString("photo"));
				userPhoto.setTag(userId);
				userPhoto.setOnClickListener(activityListener);

				TextView userName = fanView.findViewById(R.id.userName);
				userName.setText(name);
				userName.setTag(userId);
				userName.setOnClickListener(activityListener);

				// When the adapter is not editable, the remove control keeps its layout visibility
				// and gets no tag or listener.
				if (editable) {
					TextView removeFan = fanView.findViewById(R.id.removeFan);
					removeFan.setTag(userId);
					removeFan.setOnClickListener(activityListener);
					removeFan.setVisibility(View.VISIBLE);
				}

				TextView answerMsg = fanView.findViewById(R.id.answerMsg);
				// For example, id "42" gives "42~o~" followed by the encoded name.
				answerMsg.setTag(userId + LesConst.OBJECT_SP + Utils.encodeUTF8(name));
				answerMsg.setOnClickListener(activityListener);

				items.add(fanView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
