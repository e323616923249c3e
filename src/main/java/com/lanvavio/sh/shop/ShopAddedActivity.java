/*
 * Confirmation screen shown after a shop is opened. It reads a business id and product code from
 * the launching intent and, when the code is non-empty, sends both to OpenBizWS on a background
 * thread behind a loading dialog. respHandler receives the result on the main thread, closes the
 * dialog and, on failure, shows a warning whose button finishes the screen. The buttons route to
 * the shop console, the product list, the shop page or a tab of the main screen.
 */
package com.lanvavio.sh.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.biz.BizActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.webservice.endpoint.biz.OpenBizWS;

public class ShopAddedActivity extends ActivityBase {

	private Button viewConsoleBtnView;
	private Button viewShopBtnView;
	private ImageView closeBtnView;
	private TextView viewMeBtnView;
	private TextView goHomeBtnView;
	private TextView manItemsBtnView;

	private final Context context = this;
	private Handler respHandler;
	public Dialog progressDialog;

	/** Parameters **/
	private long bizId; // Page parameter
	/**
	 * Both fields keep their defaults (0 and null) when there is no intent, so no save request is
	 * sent.
	 */
	private String proCode; // Page parameter

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_added);

		Intent it = this.getIntent();
		if (it != null) {
			// Parameters
			bizId = Utils.toLongValue(it.getStringExtra("biz_id"));
			proCode = it.getStringExtra("pro_code");
		}

		// Main Layout
		closeBtnView = (ImageView) this.findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);

		// === Banner ===
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		// The banner fields and rootActivityListener come from ActivityBase, so the close-ads
		// button is handled there rather than by activityListener.
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		manItemsBtnView = (Button) this.findViewById(R.id.manItemsBtn);
		manItemsBtnView.setOnClickListener(activityListener);
		viewConsoleBtnView = (Button) this.findViewById(R.id.viewConsoleBtn);
		viewConsoleBtnView.setOnClickListener(activityListener);
		viewShopBtnView = (Button) this.findViewById(R.id.viewShopBtn);
		viewShopBtnView.setOnClickListener(activityListener);
		goHomeBtnView = (TextView) this.findViewById(R.id.goHomeBtn);
		goHomeBtnView.setOnClickListener(activityListener);
		viewMeBtnView = (TextView) this.findViewById(R.id.viewMeBtn);
		viewMeBtnView.setOnClickListener(activityListener);

		// Must be created before saveResults runs, because the worker thread posts its result to
		// this handler.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					progressDialog.cancel();

					// Any what other than LesConst.YES, as set by MsgWrapper from the response,
					// counts as a failed save.
					if (msg.what != LesConst.YES) {
						// errors
						new AlertDialog.Builder(context).setTitle("警告")
								.setMessage("数据没保存成功，请及时联系商城官方客服，微信号：example_kefu")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Acknowledging the warning closes this screen.
										finish();
									}
								}).show();
					}
				} catch (Exception e) {
					// Any exception while closing the dialog or showing the alert falls back to a
					// short failure toast.
					Toast.makeText(ShopAddedActivity.this,
							getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		// Send request
		if (!Utils.isNullOrEmpty(proCode)) {
			// Without a product code nothing is saved and no loading dialog appears.
			saveResults();
		}
	}

	/**
	 * 网络请求
	 */
	private void saveResults() {
		// Send save request
		new Thread() {
			@Override
			public void run() {
				OpenBizWS api = new OpenBizWS();
				// A blocking network call, so it runs off the main thread; the response is wrapped
				// into a Message and handed to respHandler for the UI work.
				String resp = api.request(context, bizId, proCode);

				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);
				respHandler.sendMessage(msg);
			}
		}.start();

		// Shown right after the thread starts; respHandler cancels it when the response arrives.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();

	}

	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.closeBtn == v.getId()) {
				// back() is inherited from ActivityBase.
				back();
			} else if (R.id.viewConsoleBtn == v.getId()) { // 商家管理
				Intent it = new Intent(ShopAddedActivity.this, ShopAccountActivity.class);
				startActivity(it);

				finish();
			} else if (R.id.manItemsBtn == v.getId()) { // 我是卖家
				Intent it = new Intent(ShopAddedActivity.this, MyProductsActivity.class);
				startActivity(it);

				finish();
			} else if (R.id.viewShopBtn == v.getId()) { // 自己的店铺
				Bundle bd = new Bundle();
				// The id goes back out as a string, e.g. 42 becomes "42", the same form in which
				// this screen reads biz_id.
				bd.putString("biz_id", bizId + "");

				Intent it = new Intent(ShopAddedActivity.this, BizActivity.class);
				it.putExtras(bd);
				startActivity(it);

				finish();
			} else if (R.id.goHomeBtn == v.getId()) { // 逛逛商城
				Bundle bd = new Bundle();
				// The tab value tells TabMainActivity which tab to open. Unlike the console,
				// products and shop buttons, this route leaves the current screen open.
				bd.putString("tab", "tab0");

				Intent it = new Intent(ShopAddedActivity.this, TabMainActivity.class);
				it.putExtras(bd);
				startActivity(it);
			} else if (R.id.viewMeBtn == v.getId()) { // 我
				Bundle bd = new Bundle();
				// Same route as above, with tab4.
				bd.putString("tab", "tab4");

				Intent it = new Intent(ShopAddedActivity.this, TabMainActivity.class);
				it.putExtras(bd);
				startActivity(it);
			}
		}
	};

}
