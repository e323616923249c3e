/*
 * Reads the order records from a reply bundle instead of an array, then hands them to
 * OrderListAdapter's array path.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;

/** OrderListAdapter fed with the OBJECT_SP-separated RESULT_LIST of a reply bundle. */
public class OrderListAdapterV2 extends OrderListAdapter {
	private Bundle resultsBundle;

	public OrderListAdapterV2(Context context, View.OnClickListener activityListener, Bundle resultsBundle,
			boolean editable) {
		super(context, null);
		this.resultsBundle = resultsBundle;
	}

	@Override
	public void addViews() {
		addViews(resultsBundle);
	}

	public void addViews(Bundle bundle) {
		// Records are split on OBJECT_SP, so "a~o~b" gives two records. A bundle without
		// RESULT_LIST yields null from getString before split.
		addViews(bundle.getString(AppConst.RESULT_LIST).split(LesConst.OBJECT_SP));
	}
}
