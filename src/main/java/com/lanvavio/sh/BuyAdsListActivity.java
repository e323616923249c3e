/*
 * Shows two tabs of ad listings, switched by tapping tab1 or tab2. The chosen tab's label turns
 * red, the other turns dark, and only the chosen tab's box stays visible. A "type" intent extra of
 * "detail" opens the screen on the second tab, while any other value, or none, keeps the layout's
 * default. The eight ad rows and the contact button are wired to the same listener as the tabs.
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.assistant.Utils;

public class BuyAdsListActivity extends ActivityBase { 
	 
	/**
	 * Read once in onCreate, and stays null when the intent has no "type" extra.
	 */
	private String type = null;
	private ImageView backBtnView;
	private TextView tab1View;
	private TextView tab2View;
	private LinearLayout tab1AdsBoxView;
	private LinearLayout tab2AdsBoxView;
	private LinearLayout ad1View;
	private LinearLayout ad2View;
	private LinearLayout ad3View;
	private LinearLayout ad4View;
	private LinearLayout ad5View;
	private LinearLayout ad6View;
	private LinearLayout ad7View;
	private LinearLayout ad8View;
	private TextView contactUsBtnView;
	
	/**
	 * Branches on the clicked view's id. Each tab branch sets both labels' colors and both boxes'
	 * visibility, so tapping the same tab again leaves the screen unchanged.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.tab1 == v.getId()) {
				// Colors are read through getResources().getColor on each click rather than cached
				// in fields.
				tab1View.setTextColor(getResources().getColor(R.color.red));
				tab2View.setTextColor(getResources().getColor(R.color.common_dark_black));
				tab1AdsBoxView.setVisibility(View.VISIBLE);
				tab2AdsBoxView.setVisibility(View.GONE);
			} else if(R.id.tab2 == v.getId()) {
				tab1View.setTextColor(getResources().getColor(R.color.common_dark_black));
				tab2View.setTextColor(getResources().getColor(R.color.red));
				tab1AdsBoxView.setVisibility(View.GONE);
				tab2AdsBoxView.setVisibility(View.VISIBLE);
			} else if(R.id.ad1 == v.getId() 
						|| R.id.ad2 == v.getId() 
						|| R.id.ad3 == v.getId()
						|| R.id.ad4 == v.getId()
						|| R.id.ad5 == v.getId()
						|| R.id.ad6 == v.getId()
						|| R.id.ad7 == v.getId()
						|| R.id.ad8 == v.getId()) {

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_buy_ads_list);
	
		Intent intent = getIntent();
		if(intent != null) {
			type = Utils.toStringValue(intent.getStringExtra("type"), null);
		}

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		tab1View = (TextView) this.findViewById(R.id.tab1);
		tab1View.setOnClickListener(activityListener);
		tab2View = (TextView) this.findViewById(R.id.tab2);
		tab2View.setOnClickListener(activityListener);
		tab1AdsBoxView = (LinearLayout) this.findViewById(R.id.tab1AdsBox);
		tab1AdsBoxView.setOnClickListener(activityListener);
		tab2AdsBoxView = (LinearLayout) this.findViewById(R.id.tab2AdsBox);
		tab2AdsBoxView.setOnClickListener(activityListener);

		// The literal comes first, so a null type simply fails the comparison. This block repeats
		// the listener's tab2 branch to preselect the second tab before any click.
		if("detail".equals(type)) {
			tab1View.setTextColor(getResources().getColor(R.color.common_dark_black));
			tab2View.setTextColor(getResources().getColor(R.color.red));
			tab1AdsBoxView.setVisibility(View.GONE);
			tab2AdsBoxView.setVisibility(View.VISIBLE);
		}

		// Each of ad1 to ad8 is registered with activityListener, whose ad branch matches any of
		// these eight ids.
		ad1View = (LinearLayout) this.findViewById(R.id.ad1);
		ad1View.setOnClickListener(activityListener);
		ad2View = (LinearLayout) this.findViewById(R.id.ad2);
		ad2View.setOnClickListener(activityListener);
		ad3View = (LinearLayout) this.findViewById(R.id.ad3);
		ad3View.setOnClickListener(activityListener);
		ad4View = (LinearLayout) this.findViewById(R.id.ad4);
		ad4View.setOnClickListener(activityListener);
		ad5View = (LinearLayout) this.findViewById(R.id.ad5);
		ad5View.setOnClickListener(activityListener);
		ad6View = (LinearLayout) this.findViewById(R.id.ad6);
		ad6View.setOnClickListener(activityListener);
		ad7View = (LinearLayout) this.findViewById(R.id.ad7);
		ad7View.setOnClickListener(activityListener);
		ad8View = (LinearLayout) this.findViewById(R.id.ad8);
		ad8View.setOnClickListener(activityListener);
		contactUsBtnView = (TextView) this.findViewById(R.id.contactUsBtn);
		contactUsBtnView.setOnClickListener(activityListener);
 
	}

}
