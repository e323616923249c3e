/*
 * Second verification step, where the user enters interests. onCreate wires the buttons and starts
 * PullThread, which fetches the profile through ShowUserWS; respHandler pre-fills the input from
 * the stored interests and shows the next button and content. The next-step click validates the
 * text and posts it through AddInterestWS on a new thread. postHandler then closes the progress
 * dialog and opens step three on success, or shows an error toast.
 */
package com.lanvavio.sh;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.AddInterestWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;

public class BizVerify2Activity extends ActivityBase {

	private final Context context = this;
	private ImageView backBtnView;
	private TextView nextStepBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private RelativeLayout highlightBoxView;
	private TextView highlightTextView;
	private EditText interestInpView;
	private LinearLayout homeTabsWrapView;
	
	public ProgressDialog progressDialog;
	/**
	 * respHandler takes the profile fetch result and postHandler the interest post result; both
	 * are assigned in onCreate before anything sends to them.
	 */
	private Handler respHandler, postHandler;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens a new step-one instance rather than finishing, so step one reloads the
			// profile.
			if (R.id.backBtn == view.getId()) {
				Intent intent = new Intent(BizVerify2Activity.this,
						BizVerify1Activity.class);
				startActivity(intent);
			} else if (R.id.nextStepBtn == view.getId()) {
				updateInterests();
			} else if (R.id.refreshBtn == view.getId()) {
				Intent intent = new Intent(BizVerify2Activity.this,
						BizVerify2Activity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_biz_verify_2);

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		nextStepBtnView = (TextView) findViewById(R.id.nextStepBtn);
		nextStepBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		highlightBoxView = (RelativeLayout) findViewById(R.id.highlightBox);
		highlightTextView = (TextView) findViewById(R.id.highlightText);
		
		interestInpView = (EditText) findViewById(R.id.interestInp);
		
		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);

		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int resDecision = msg.what;
					Bundle resData = msg.getData();

					if (resDecision == LesConst.YES) {
						String user = resData.getString("user");
						if (!Utils.isNullOrEmpty(user)) {
							String[] params = user.split(LesConst.VALUE_SP);
							// Field 16 of the record is the stored interest text, decoded and
							// trimmed; a record too short for it lands in the catch and shows
							// DATA_UNLOADED.
							String interest = Utils.decodeUTF8(params[16]).trim();
							interestInpView.setText(interest);
							// A non-empty value only adds a hint; the user still presses next,
							// which posts the text again.
							if(!interest.equals("")){
								highlightTextView.setText("兴趣已添加，可以直接进入下一步");
								highlightBoxView.setVisibility(View.VISIBLE);
							}
						}
						// The next button and content appear on any YES reply, even when the user
						// string is empty.
						nextStepBtnView.setVisibility(View.VISIBLE);
						scrollBoxView.setVisibility(View.VISIBLE);
					} else {
						String loggedIn = resData
								.getString(LesConst.LOGGED_IN);
						// A non-empty LOGGED_IN value opens LoginActivity with a tip extra instead
						// of the failure box.
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle data = new Bundle();
							data.putString("tip", "请先登录你的帐户");
							Intent i = new Intent(BizVerify2Activity.this,
									LoginActivity.class);
							i.putExtras(data);
							startActivity(i);
							return;
						}

						loadFailedTextView.setText(LesConst.CONN_UNAVAILABLE);
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		new PullThread().start();
		

		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Closes the dialog opened by updateInterests before handling the reply.
					progressDialog.dismiss();
					int resDecision = msg.what;
					if (resDecision == LesConst.YES) {
						Intent i = new Intent(BizVerify2Activity.this,
								BizVerify3Activity.class);
						startActivity(i);
						// finish drops this screen from the back stack once the post succeeds.
						finish();
					} else {
						// A non-empty ERROR_500 entry is shown as-is; otherwise a generic
						// connection message is used.
						String error = msg.getData().getString(
								LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(BizVerify2Activity.this, error, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(BizVerify2Activity.this,
									getResources().getString(
											R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(BizVerify2Activity.this,
							getResources().getString(R.string.POST_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	// pulls the profile data and passes it to respHandler
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	private void pullData(Message msg) {

		try {
			String result = new ShowUserWS().request(context, 0,
					LesConst.TOP_10);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateInterests() {
		
		// Trimmed before both checks, so whitespace-only input counts as empty, and 200 characters
		// pass while 201 are rejected.
		final String interestText = interestInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(interestText)){
			Toast.makeText(BizVerify2Activity.this, "请填写兴趣", Toast.LENGTH_SHORT).show();
			return;
		}
		if (interestText.length() > 200) {
			Toast.makeText(this, "内容过长，请精简至 200 字符", Toast.LENGTH_SHORT).show();
			interestInpView.requestFocus();
			return;
		}
		
		try {
			// The network call runs on its own thread and hands the wrapped result to postHandler,
			// which does all the UI work; interestText is final so this anonymous thread can
			// capture it.
			new Thread() {
				@Override
				public void run() {
					String result = new AddInterestWS().request(context, null, interestText, LesConst.YES);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					postHandler.sendMessage(msg);
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Shown after the thread starts; postHandler dismisses it when the reply arrives.
		progressDialog = ProgressDialog.show(this, null,
				getResources().getString(R.string.DATA_POSTING));
		
		
	}

}
