/*
 * Parses each entry of the array as JSON array text, so one entry can yield many rows. The rows
 * get no click listener, since the parent is given null. Each row's tag holds the friend id for
 * whatever handles the list's clicks.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.sh.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Friend rows from the JSON array text of the friends reply, each tagged with the friend id. */
public class FriendListSimpleAdapter extends RowViewsAdapter {
	private String[] friendArr;

	public FriendListSimpleAdapter(Context context, String[] friendArr) {
		super(context, null);
		this.friendArr = friendArr;
	}

	public void addViews() {
		addViews(friendArr);
	}

	public void addViews(String[] arr) {
		// Only null returns early. An empty array still starts the row list, so getCount reads 0
		// from an empty list.
		if (arr == null) {
			return;
		}
		startItems();
		for (int i = 0; i < arr.length; i++) {
			try {
				JSONArray friends = new JSONArray(arr[i]);
				for (int j = 0; j < friends.length(); j++) {
					JSONObject obj = friends.getJSONObject(j);
					View friendView = View.inflate(context, R.layout.friend_simple_item, null);
					friendView.setTag(obj.getString("id"));
					loadImage((ImageView) friendView.findViewById(R.id.userPhoto), obj.getString("photo"));
					((TextView) friendView.findViewById(R.id.userName)).setText(obj.getString("name"));
					items.add(friendView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
