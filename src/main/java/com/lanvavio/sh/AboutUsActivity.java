/*
 * Shows the about-us screen: after inflating its layout, it wires the back button to a local
 * listener, sets up the bottom banner through inherited banner fields and initBanner, then makes
 * the banner box visible.
 */
package com.lanvavio.sh;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvavio.activity.base.ActivityBase;

public class AboutUsActivity extends ActivityBase{

	private ImageView backBtnView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		//顶部按钮
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		//底部横幅广告
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		initBanner();
		bannerContainerBoxView.setVisibility(View.VISIBLE);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		// The close-ads button gets the inherited rootActivityListener rather than
		// activityListener, so its click is handled outside this class.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
	}
	
	// 所有按纽单击监听器
		private View.OnClickListener activityListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only backBtn is matched; clicks from any other id do nothing.
				switch (v.getId()) {
				case R.id.backBtn:
					back();
					break;
				}
			}
		};
}
