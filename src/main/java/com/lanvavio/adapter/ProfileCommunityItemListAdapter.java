/*
 * Hands row building to ProfileCommunityItemListItemAdapter and adds the views its getViews
 * returns to this adapter's row list.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;

import org.json.JSONArray;

/** Holds the rows that ProfileCommunityItemListItemAdapter builds. */
public class ProfileCommunityItemListAdapter extends RowViewsAdapter {
	private JSONArray itemArr;

	public ProfileCommunityItemListAdapter(Context context, View.OnClickListener activityListener, JSONArray itemArr) {
		super(context, activityListener);
		this.itemArr = itemArr;
	}

	public void addViews() {
		if (itemArr != null && itemArr.length() > 0) {
			startItems();
			// Each call appends a full new set of rows to any rows already held, because
			// startItems keeps an existing list.
			items.addAll(new ProfileCommunityItemListItemAdapter(context, activityListener, itemArr).getViews());
		}
	}
}
