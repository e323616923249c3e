/*
 * Shown after a purchase. It saves the purchased product code through BuyMembershipWS and offers
 * buttons that lead to BizAccountActivity or to TabMainActivity on tab0 or tab4. onCreate reads
 * pro_code from the launching intent, wires the buttons and ad views, then calls saveResults.
 * saveResults starts the request on a worker thread and shows a saving dialog. respHandler cancels
 * that dialog and, for any result other than LesConst.YES, shows a warning whose button closes the
 * activity.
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
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.webservice.endpoint.profile.BuyMembershipWS;

public class MembershipAddedActivity extends ActivityBase {

	private final Context context = this;
	private ImageView closeBtnView;
	private Button viewConsoleBtnView;
	private TextView goHomeBtnView;
	private TextView viewMeBtnView;

	private Handler respHandler;
	public Dialog progressDialog;

	/**
	 * Product code from the pro_code extra; it stays null when the intent or the extra is missing
	 * and is sent to BuyMembershipWS as it is.
	 */
	private String proCode;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only viewConsoleBtn finishes this activity after navigating; the two tab buttons
			// open TabMainActivity and leave this screen on the back stack.
			if (R.id.closeBtn == v.getId()) {
				back();
			} else if (R.id.viewConsoleBtn == v.getId()) {
				Intent intent = new Intent(MembershipAddedActivity.this,
						BizAccountActivity.class);
				startActivity(intent);
				MembershipAddedActivity.this.finish();
			} else if (R.id.goHomeBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab0");
				Intent intent = new Intent(MembershipAddedActivity.this,
						TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.viewMeBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab4");
				Intent intent = new Intent(MembershipAddedActivity.this,
						TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membership_added);

		Intent intent = getIntent();
		if (intent != null) {
			proCode = intent.getStringExtra("pro_code");
		}

		closeBtnView = (ImageView) this.findViewById(R.id.closeBtn);
		closeBtnView.setOnClickListener(activityListener);

		// Ads
		bannerContainerBoxView = (FrameLayout) this
				.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) this
				.findViewById(R.id.bannerContainer);

		shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		viewConsoleBtnView = (Button) this.findViewById(R.id.viewConsoleBtn);
		viewConsoleBtnView.setOnClickListener(activityListener);

		goHomeBtnView = (TextView) this.findViewById(R.id.goHomeBtn);
		goHomeBtnView.setOnClickListener(activityListener);

		viewMeBtnView = (TextView) this.findViewById(R.id.viewMeBtn);
		viewMeBtnView.setOnClickListener(activityListener);

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The saving dialog is cancelled before the result is checked, so it closes on
					// every outcome; if anything here throws, a generic ACTION_FAILED toast is
					// shown instead.
					progressDialog.cancel();

					int result = msg.what;
					// Only a failed save is reported; on success the screen stays open with its
					// navigation buttons.
					if (result != LesConst.YES) {
						new AlertDialog.Builder(context)
								.setTitle("警告")
								.setMessage("数据没保存成功，请及时联系商城官方客服，微信号：100000001")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												MembershipAddedActivity.this
														.finish();
											}
										}).show();
					}
				} catch (Exception e) {
					Toast.makeText(MembershipAddedActivity.this, LesConst.ACTION_FAILED,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		saveResults();
	}

	/**
	 * Sends proCode to BuyMembershipWS on a worker thread and posts the wrapped reply to
	 * respHandler, which cancels the saving dialog created just after the thread starts.
	 */
	private void saveResults() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				String result = (new BuyMembershipWS()).request(context,
						proCode);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				respHandler.sendMessage(msg);
			}
		};
		thread.start();

		progressDialog = createLoadingDialog(context,
				getResources().getString(R.string.saving_membership));
		progressDialog.show();
	}

}
