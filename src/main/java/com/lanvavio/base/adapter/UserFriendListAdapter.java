package com.lanvavio.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.adapter.FriendUserListItemAdapter;

import java.util.ArrayList;
import java.util.List;

/** Holds the friend rows that FriendUserListItemAdapter builds. */
public class UserFriendListAdapter extends ImageLoader {
	private Context context;
	private View.OnClickListener activityListener;
	private String[] resultArr;
	private List<View> items;

	public UserFriendListAdapter(Context context, View.OnClickListener activityListener, String[] resultArr) {
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}

	public void addViews() {
		if (resultArr != null && resultArr.length > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			items.addAll(new FriendUserListItemAdapter(context, activityListener, resultArr).getViews());
		}
	}

	public List<View> getItems() {
		return items;
	}
}
