/*
 * Entry screen for posting: four boxes (sell, auction, free, buy) start item creation, and two
 * text links open web pages. A box tap sends a logged-out user to LoginActivity with a login
 * prompt in the "tip" extra; otherwise it writes the box's view tag as the item type into the
 * shared edit state and opens AddItemActivity. The links pass a URL and title from string
 * resources to WebPageActivity in the "url" and "title" extras.
 */
package com.lanvavio.sh.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.biz.BizAccountActivity;
import com.lanvavio.sh.shop.ShopAccountActivity;
import com.lanvavio.state.CommunityItemEditState;

public class PostGuidanceActivity extends ActivityBase {
	private ImageView backBtnView;

	private RelativeLayout sellBoxView;
	private RelativeLayout auctionBoxView;
	private RelativeLayout freeBoxView;
	private RelativeLayout buyBoxView;
	private TextView postTipBtnView;
	private TextView paymentPolicyBtnView;

	/**
	 * Same shared object AppConst holds; the chosen item type is written here rather than sent as
	 * an intent extra.
	 */
	private CommunityItemEditState proEditState = AppConst.communityItemEditState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_community_post_guidance);

		this.backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		this.backBtnView.setOnClickListener(this.activityListener);

		// banner
		this.bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		this.bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);

		this.sellBoxView = (RelativeLayout) this.findViewById(R.id.sellBox);
		this.sellBoxView.setOnClickListener(this.activityListener);

		this.auctionBoxView = (RelativeLayout) this.findViewById(R.id.auctionBox);
		this.auctionBoxView.setOnClickListener(this.activityListener);

		this.freeBoxView = (RelativeLayout) this.findViewById(R.id.freeBox);
		this.freeBoxView.setOnClickListener(this.activityListener);

		this.buyBoxView = (RelativeLayout) this.findViewById(R.id.buyBox);
		this.buyBoxView.setOnClickListener(this.activityListener);

		this.postTipBtnView = (TextView) this.findViewById(R.id.postTipBtn);
		this.postTipBtnView.setOnClickListener(this.activityListener);

		this.paymentPolicyBtnView = (TextView) this.findViewById(R.id.paymentPolicyBtn);
		this.paymentPolicyBtnView.setOnClickListener(this.activityListener);
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // back
				PostGuidanceActivity.this.back();
			} else if (R.id.sellBox == v.getId() || R.id.auctionBox == v.getId()
					|| R.id.freeBox == v.getId() || R.id.buyBox == v.getId()) {
				// On the logged-out path no item type is recorded; only the "tip" prompt is passed
				// to the login screen.
				if (!AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("tip", "请先登录你的帐户");
					Intent intent = new Intent(PostGuidanceActivity.this, LoginActivity.class);
					intent.putExtras(bundle);
					PostGuidanceActivity.this.startActivity(intent);
				} else {
					// The tag is cast directly to String, so each box needs a string tag; a box
					// without one sets a null type.
					String itemTypeStr = (String) v.getTag();
					proEditState.setItemType(itemTypeStr);

					Intent intent = new Intent(PostGuidanceActivity.this, AddItemActivity.class);
					PostGuidanceActivity.this.startActivity(intent);
				}
			} else if (R.id.bizCardBox == v.getId()) { // BizAccountActivity
				if (!AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("tip", "请先登录你的帐户");
					Intent intent = new Intent(PostGuidanceActivity.this, LoginActivity.class);
					intent.putExtras(bundle);
					PostGuidanceActivity.this.startActivity(intent);
				} else {
					Intent intent = new Intent(PostGuidanceActivity.this, BizAccountActivity.class);
					PostGuidanceActivity.this.startActivity(intent);
				}
			} else if (R.id.shopBox == v.getId()) { // ShopAccountActivity
				if (!AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("tip", "请先登录你的帐户");
					Intent intent = new Intent(PostGuidanceActivity.this, LoginActivity.class);
					intent.putExtras(bundle);
					PostGuidanceActivity.this.startActivity(intent);
				} else {
					Intent intent = new Intent(PostGuidanceActivity.this, ShopAccountActivity.class);
					PostGuidanceActivity.this.startActivity(intent);
				}
			} else if (R.id.postTipBtn == v.getId()) { // post tip
				// Both link branches differ only in which URL and title resources they pass.
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString((R.string.post_tip_web_link)));
				bundle.putString("title", getResources().getString(R.string.item_edit_tip));

				Intent intent = new Intent(PostGuidanceActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.paymentPolicyBtn == v.getId()) { // Payment Policy
				Bundle bundle = new Bundle();
				bundle.putString("url",
						getResources().getString((R.string.payment_policy_web_link)));
				bundle.putString("title", getResources().getString(R.string.payment_policy));

				Intent intent = new Intent(PostGuidanceActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
}
