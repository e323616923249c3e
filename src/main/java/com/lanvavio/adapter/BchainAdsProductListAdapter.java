package com.lanvavio.adapter;

import android.content.Context;

import org.json.JSONArray;

/** Marketing ad rows, in AdsProductListAdapter's form. */
public class BchainAdsProductListAdapter extends AdsProductListAdapter {
	public BchainAdsProductListAdapter(Context context, JSONArray adArr) {
		super(context, adArr, null);
	}
}
