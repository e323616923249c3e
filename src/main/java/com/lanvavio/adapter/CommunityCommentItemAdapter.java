/*
 * Reuses ProductCommentItemAdapter's row builder commentView for JSON comments. The parent is
 * given a null array, and getCount and getViews are overridden to read the JSON array instead.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Comment rows from JSON {id, user_id, user_name, user_photo, content, add_time}. */
public class CommunityCommentItemAdapter extends ProductCommentItemAdapter {
	private JSONArray commentArr;

	public CommunityCommentItemAdapter(Context context, View.OnClickListener activityListener, JSONArray commentArr) {
		super(context, activityListener, null);
		this.commentArr = commentArr;
	}

	@Override
	public int getCount() {
		return commentArr != null ? commentArr.length() : 0;
	}

	@Override
	public ArrayList<View> getViews() {
		ArrayList<View> items = null;
		if (commentArr != null && commentArr.length() > 0) {
			items = new ArrayList<View>();
			for (int i = 0; i < commentArr.length(); i++) {
				try {
					JSONObject obj = commentArr.getJSONObject(i);
					// obj.get(...) + "" turns numeric ids into strings for commentView, which
					// compares the user id with the signed-in user's id. A missing key throws and
					// skips that comment.
					items.add(commentView(obj.get("id") + "", obj.get("user_id") + "", obj.getString("user_name"),
							obj.getString("user_photo"), obj.getString("content"), obj.getString("add_time")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}
}
