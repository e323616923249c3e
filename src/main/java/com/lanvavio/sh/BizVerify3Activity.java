/*
 * Shows a form for the user's profession. onCreate fetches the current user record on PullThread
 * and passes it to respHandler, which prefills the input and reveals the form, sends the user to
 * login, or shows a load-failed box. Pressing next trims and checks the input, then posts it from
 * another thread. postHandler then either opens BizVerify4Activity and finishes this screen, or
 * shows an error toast. Both handlers are created in onCreate, and respHandler is assigned before
 * PullThread starts, so the thread never sends to a null handler.
 */
package com.lanvavio.sh;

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
import com.lanvavio.sh.webservice.endpoint.AddProfessionWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;

public class BizVerify3Activity extends ActivityBase { 

	/**
	 * Held so the worker threads and web-service calls can use the activity as their Context from
	 * inside anonymous and inner classes.
	 */
	private final Context context = this;
	private Handler respHandler;
	private Handler postHandler;
	private ImageView backBtnView;
	private TextView nextStepBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private RelativeLayout highlightBoxView;
	private TextView highlightTextView;
	private EditText professionInpView;
	private LinearLayout homeTabsWrapView;
	
	/**
	 * One listener serves every clickable view and branches on the view id. Back and refresh start
	 * new activities without calling finish, so this screen stays on the back stack.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				Intent intent = new Intent(BizVerify3Activity.this, BizVerify2Activity.class);
				startActivity(intent);
			} else if(R.id.nextStepBtn == v.getId()) {
				updateProfessions();
			} else if(R.id.refreshBtn == v.getId()) {
				// Refresh reloads by opening a fresh instance of this activity, which repeats the
				// fetch in its onCreate.
				Intent intent = new Intent(BizVerify3Activity.this, BizVerify3Activity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_biz_verify_3);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		nextStepBtnView = (TextView) this.findViewById(R.id.nextStepBtn);
		nextStepBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		scrollBoxView = (ScrollView) this.findViewById(R.id.scrollBox);
		highlightBoxView = (RelativeLayout) this.findViewById(R.id.highlightBox);
		highlightTextView = (TextView) this.findViewById(R.id.highlightText);
		professionInpView = (EditText) this.findViewById(R.id.professionInp);
		homeTabsWrapView = (LinearLayout) this.findViewById(R.id.homeTabsWrap);

		// The loading box is hidden first, so it disappears on success, on failure and when an
		// exception is caught.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int respCode = msg.what;
					Bundle data = msg.getData();
					// On success the record arrives under the "user" key as one string of fields
					// joined by LesConst.VALUE_SP. A missing or empty record skips the prefill but
					// still shows the form and the next button.
					if(LesConst.YES == respCode) {
						String respMsg = data.getString("user");
						if(!Utils.isNullOrEmpty(respMsg)) {
							// split yields zero-based fields, so a record with fewer than twelve
							// fields throws on the index and lands in the catch below.
							String[] user = respMsg.split(LesConst.VALUE_SP);
							// the profession is the 12th field of the user record
							String profession = Utils.decodeUTF8(user[11]).trim();
							professionInpView.setText(profession);
							// Only a non-empty stored profession reveals the highlight box with
							// its notice; an empty one leaves the box hidden.
							if(!profession.equals("")) {
								highlightTextView.setText("职业已添加，可以直接进入下一步");
								highlightBoxView.setVisibility(View.VISIBLE);
							}
						}
						nextStepBtnView.setVisibility(View.VISIBLE);
						scrollBoxView.setVisibility(View.VISIBLE);
					} else {
						// Any non-empty value under LesConst.LOGGED_IN opens LoginActivity with a
						// "tip" extra; otherwise the failure is shown as a connection problem.
						String isNotLoggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(isNotLoggedIn)) {
							Bundle b = new Bundle();
							b.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(BizVerify3Activity.this, LoginActivity.class);
							intent.putExtras(b);
							startActivity(intent);
						} else {
							loadFailedTextView.setText(LesConst.CONN_UNAVAILABLE);
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					// Any exception here, such as a short record or a failed decode, shows the
					// data-unloaded message instead of the form.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			} 
		};
		// Started only after respHandler is assigned, because the thread sends its message to that
		// field.
		new PullThread().start();

		// Used only after a next-step click, which cannot come before onCreate returns, so
		// assigning it after PullThread starts is enough.
		postHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					if(LesConst.YES == respCode) {
						Intent intent = new Intent(BizVerify3Activity.this, BizVerify4Activity.class);
						startActivity(intent);
						// finish closes this screen once the next step has been opened.
						finish();
					} else {
						Bundle data = msg.getData();
						// A message stored under LesConst.ERROR_500 is shown as it is; without
						// one, a generic connection message is shown.
						String respMsg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(respMsg)) {
							Toast.makeText(BizVerify3Activity.this, respMsg, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(BizVerify3Activity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(BizVerify3Activity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			} 
		};

	}

	/**
	 * Runs on PullThread, not the UI thread, and passes 0 and LesConst.TOP_10 to ShowUserWS
	 * unchanged. An exception is only printed, and PullThread still sends msg, so respHandler runs
	 * in every case.
	 */
	private void pullData(Message msg) {
		try { 
			String respMsg = new ShowUserWS().request(context, 0, LesConst.TOP_10);
			MsgWrapper.wrap(respMsg, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	/**
	 * Validates on the UI thread, and an empty trimmed input only shows a toast and sends nothing.
	 * The profession local is never reassigned, which the anonymous thread's capture of it
	 * requires.
	 */
	private void updateProfessions() {
		String profession = professionInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(profession)) {
			Toast.makeText(this, "请填写职业", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The try covers only creating and starting the thread; an exception thrown inside run is
		// not caught here, and postHandler then gets no message.
		try {
			new Thread() {
				public void run() {
					String respMsg = new AddProfessionWS().request(context, null, profession, LesConst.YES);
					Message msg = new Message();
					MsgWrapper.wrap(respMsg, msg);
					postHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
