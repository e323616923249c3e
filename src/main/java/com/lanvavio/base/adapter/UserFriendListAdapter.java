/*
 * Builds nothing for a null or empty result array. Otherwise it calls startItems and then appends
 * every view that a FriendUserListItemAdapter makes from the same context, listener and array.
 */
package com.lanvavio.base.adapter;

import android.content.Context;
import android.view.View;

import com.lanvavio.adapter.FriendUserListItemAdapter;
import com.lanvavio.adapter.RowViewsAdapter;

/** Holds the friend rows that FriendUserListItemAdapter builds. */
public class UserFriendListAdapter extends RowViewsAdapter {
	private String[] resultArr;

	public UserFriendListAdapter(Context context, View.OnClickListener activityListener, String[] resultArr) {
		super(context, activityListener);
		this.resultArr = resultArr;
	}

	public void addViews() {
		if (resultArr != null && resultArr.length > 0) {
			startItems();
			items.addAll(new FriendUserListItemAdapter(context, activityListener, resultArr).getViews());
		}
	}
}
