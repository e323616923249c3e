/*
 * Static page with a back button that also fills and shows the inherited banner area and wires its
 * close-ads button to the inherited rootActivityListener.
 */
package com.lanvavio.sh;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvavio.activity.base.ActivityBase;

public class JoinAsSponsorActivity extends ActivityBase {

	private ImageView backBtnView;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_join_as_sponsor);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		// Called only after both container fields are assigned; the banner box is then made
		// visible.
		initBanner();
		bannerContainerBoxView.setVisibility(View.VISIBLE);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
	}
}
