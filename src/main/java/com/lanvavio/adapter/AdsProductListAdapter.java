package com.lanvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.BrowseAdsActivity;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ad rows from JSON {title, photo, url, price?}; a tap opens the url in BrowseAdsActivity. */
public class AdsProductListAdapter extends ImageLoader {
	private Context context;
	private JSONArray adArr;
	private View.OnClickListener activityListener;
	private List<View> items;

	public AdsProductListAdapter(Context context, JSONArray adArr, View.OnClickListener activityListener) {
		this.context = context;
		this.adArr = adArr;
		this.activityListener = activityListener;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}

	public List<View> getItems() {
		return items;
	}

	public void addViews() {
		if (adArr == null || adArr.length() <= 0) {
			return;
		}
		if (items == null) {
			items = new ArrayList<View>();
		}
		for (int i = 0; i < adArr.length(); i++) {
			try {
				JSONObject obj = adArr.getJSONObject(i);
				View adView = View.inflate(context, R.layout.ads_product_item, null);
				adView.setTag(obj.getString("url"));
				loadImage((ImageView) adView.findViewById(R.id.postPhoto), obj.getString("photo"));
				((TextView) adView.findViewById(R.id.itemTitle)).setText(obj.getString("title"));
				String price = obj.optString("price");
				if (!Utils.isNullOrEmpty(price)) {
					TextView priceView = (TextView) adView.findViewById(R.id.itemPrice);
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
