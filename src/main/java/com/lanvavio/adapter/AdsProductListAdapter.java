/*
 * Builds one inflated row per ad object and adds it to the row list that RowViewsAdapter shows, so
 * addViews must run before the list has anything to show. Each row is tagged with its url. A tap
 * goes to the listener passed in, or, when that listener is null, starts BrowseAdsActivity with
 * the tag as the "url" extra.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.BrowseAdsActivity;
import com.lanvavio.sh.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ad rows from JSON {title, photo, url, price?}; a tap opens the url in BrowseAdsActivity. */
public class AdsProductListAdapter extends RowViewsAdapter {
	private JSONArray adArr;

	public AdsProductListAdapter(Context context, JSONArray adArr, View.OnClickListener activityListener) {
		super(context, activityListener);
		this.adArr = adArr;
	}

	public void addViews() {
		// Returns before startItems, so a row list that was never started stays null and getCount
		// reports 0 rows.
		if (adArr == null || adArr.length() <= 0) {
			return;
		}
		startItems();
		for (int i = 0; i < adArr.length(); i++) {
			try {
				JSONObject obj = adArr.getJSONObject(i);
				View adView = View.inflate(context, R.layout.ads_product_item, null);
				// The tag carries the url that the default click handler reads back through
				// v.getTag().
				adView.setTag(obj.getString("url"));
				loadImage((ImageView) adView.findViewById(R.id.postPhoto), obj.getString("photo"));
				((TextView) adView.findViewById(R.id.itemTitle)).setText(obj.getString("title"));
				// optString gives "" for a missing key, so the price view keeps its layout state
				// unless price has text. For example, "12" shows as the money_rmb string followed
				// by 12.
				String price = obj.optString("price");
				if (!Utils.isNullOrEmpty(price)) {
					TextView priceView = adView.findViewById(R.id.itemPrice);
					priceView.setText(context.getResources().getString(R.string.money_rmb) + price);
					priceView.setVisibility(View.VISIBLE);
				}
				if (activityListener != null) {
					adView.setOnClickListener(activityListener);
				} else {
					adView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, BrowseAdsActivity.class);
							intent.putExtra("url", v.getTag().toString());
							context.startActivity(intent);
						}
					});
				}
				items.add(adView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
