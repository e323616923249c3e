/*
 * Presents a help menu whose rows each open another screen. The query row goes to the user's work
 * sheets when logged in and otherwise shows the login popup. Follow-us opens FollowUsActivity, and
 * the terms, privacy and payment-policy rows open WebPageActivity with a title and URL taken from
 * string resources. The close box goes back.
 */
package com.lanvavio.sh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.sh.profile.MyWorkSheetsActivity;

public class HelpActivity extends ActivityBase {

	private RelativeLayout closeBtnBoxView, queryBoxView, followUsBoxView,
			termsBoxView, privacyBoxView, paymentPolicyBoxView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		closeBtnBoxView = (RelativeLayout) findViewById(R.id.closeBtnBox);
		closeBtnBoxView.setOnClickListener(activityListener);
		// The banner fields and rootActivityListener are not declared in this class, so they are
		// inherited from ActivityBase. The inherited listener handles the close-ads tap.
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		queryBoxView = (RelativeLayout) findViewById(R.id.queryBox);
		queryBoxView.setOnClickListener(activityListener);
		followUsBoxView = (RelativeLayout) findViewById(R.id.followUsBox);
		followUsBoxView.setOnClickListener(activityListener);
		termsBoxView = (RelativeLayout) findViewById(R.id.termsBox);
		termsBoxView.setOnClickListener(activityListener);
		privacyBoxView = (RelativeLayout) findViewById(R.id.privacyBox);
		privacyBoxView.setOnClickListener(activityListener);
		paymentPolicyBoxView = (RelativeLayout) findViewById(R.id.paymentPolicyBox);
		paymentPolicyBoxView.setOnClickListener(activityListener);
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.closeBtnBox == v.getId()) {
				back();
			} else if (R.id.queryBox == v.getId()) {
				// AppConst.userState is read through the class, so it is static state shared
				// across screens. Without a login, the popup is shown with a null argument and no
				// screen is opened.
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(HelpActivity.this, MyWorkSheetsActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.followUsBox == v.getId()) {
				Intent intent = new Intent(HelpActivity.this, FollowUsActivity.class);
				startActivity(intent);
			} else if (R.id.termsBox == v.getId()) {
				// Each web-page row passes the same two extras, "title" and "url", to
				// WebPageActivity; only the resource ids differ.
				Bundle bundle = new Bundle();
				bundle.putString("title", getResources().getString(R.string.terms));
				bundle.putString("url", getResources().getString(R.string.terms_web_link));
				Intent intent = new Intent(HelpActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.privacyBox == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("title", getResources().getString(R.string.privacy));
				bundle.putString("url", getResources().getString(R.string.privacy_web_link));
				Intent intent = new Intent(HelpActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.paymentPolicyBox == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.money_policy));
				Intent intent = new Intent(HelpActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
}
