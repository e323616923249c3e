/*
 * Builds one friend row per JSON object in advance and keeps the rows in items; getView hands them
 * back as they are. Each row and its photo, name and remove control are tagged with the user id.
 * The reply control's tag joins the user id, LesConst.OBJECT_SP and the nickname after
 * Utils.encodeUTF8, so the shared click listener can split out both parts.
 */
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

public class JsonFriendListAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;

	private JSONArray friendArr;

	// 返回的都是View形式的数据
	private List<View> items;

	public JsonFriendListAdapter(Context _context,
			View.OnClickListener _activityListener, JSONArray _friendArr) {
		context = _context;
		activityListener = _activityListener;
		friendArr = _friendArr;
	}

	/**
	 * Counts only the rows already built, so the list shows nothing until addViews has run.
	 */
	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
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

	/**
	 * Returns the prebuilt row and ignores convertView, so rows are never recycled, and a position
	 * is valid only if it is below getCount.
	 */
	@Override
	public View getView(int _position, View convertView, ViewGroup _parent) {
		return items.get(_position);
	}

	public List<View> getItems() {
		return items;
	}

	public void addViews() {
		addViews(friendArr);
	}

	/**
	 * Appends to any rows already built. Calling it again with the same array adds every friend a
	 * second time.
	 */
	public void addViews(JSONArray arr) {
		if (arr == null || arr.length() <= 0) {
			return;
		}
		if (items == null) {
			items = new ArrayList<View>();
		}
		int i = arr.length();
		int j = 0;
		while (j < i) {
			// An object missing id, photo or name is logged and skipped before its row is added.
			// j++ sits outside the try so that a bad entry still moves the loop forward.
			try {
				JSONObject obj = arr.getJSONObject(j);
				final String userId = obj.getString("id");

				View friendInfoView = View.inflate(this.context, R.layout.friend_item, null);
				friendInfoView.setTag(userId);

				ImageView userPhoto = (ImageView) friendInfoView.findViewById(R.id.userPhoto);
				TextView userName = (TextView) friendInfoView.findViewById(R.id.userName);
				TextView removeFriend = (TextView) friendInfoView.findViewById(R.id.removeFriend);
				TextView answerMsg = (TextView) friendInfoView.findViewById(R.id.answerMsg);

				loadImage(userPhoto, obj.getString("photo"));
				userPhoto.setOnClickListener(activityListener);
				userPhoto.setTag(userId);
				final String nickName = obj.getString("name");
				userName.setText(nickName);
				userName.setOnClickListener(activityListener);
				userName.setTag(userId);

				removeFriend.setVisibility(View.VISIBLE);
				removeFriend.setTag(userId);
				removeFriend.setOnClickListener(activityListener);
				String nickNameUTF8 = Utils.encodeUTF8(nickName);
				answerMsg.setTag(userId + LesConst.OBJECT_SP + nickNameUTF8);
				answerMsg.setOnClickListener(activityListener);

				items.add(friendInfoView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			j++;
		}
	}
}
