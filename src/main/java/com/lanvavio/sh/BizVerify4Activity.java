/*
 * Shows a form for the user's skill. onCreate fetches the user record on PullThread, and
 * respHandler prefills the skill and reveals the form, redirects to login, or shows a load-failed
 * box. The finish button, whose id is nextStepBtn, trims and checks the input and posts it from a
 * worker thread. On success, postHandler fires a second request on its own thread without reading
 * the reply and at once shows a confirmation dialog; the dialog's confirm button leads to
 * TabMainActivity. respHandler is assigned before PullThread starts, while postHandler is assigned
 * after, which is enough because it is first used after a click.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.webservice.endpoint.AddSkillWS;
import com.lanvavio.sh.webservice.endpoint.profile.AddUserVerifyWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;

public class BizVerify4Activity extends ActivityBase { 

	/**
	 * Held so worker threads, web-service calls and the dialog can use the activity as their
	 * Context from inner classes.
	 */
	private final Context context = this;
	private Handler respHandler;
	private Handler postHandler;
	private ImageView backBtnView;
	private TextView finishBtnView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private RelativeLayout highlightBoxView;
	private TextView highlightTextView;
	private EditText skillInpView;
	private LinearLayout homeTabsWrapView;
	/**
	 * Null until the first successful submit; it is built then and reused on any later call.
	 */
	private CommonDialog bizVerifiedDialogView;
	
	/**
	 * Shared by the screen's buttons and the dialog's confirm button. Back and refresh open new
	 * activities without finishing this one.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				Intent intent = new Intent(BizVerify4Activity.this, BizVerify3Activity.class);
				startActivity(intent);
			} else if(R.id.nextStepBtn == v.getId()) {
				updateSkills();
			} else if(R.id.confirmDialogBtn == v.getId()) { 
				bizVerifiedDialogView.cancel();
				Bundle b = new Bundle();
				b.putString("tab", "tab4");
				Intent intent = new Intent(BizVerify4Activity.this, TabMainActivity.class);
				intent.putExtras(b);
				startActivity(intent);
				finish();
			} else if(R.id.refreshBtn == v.getId()) {
				// Refresh opens a new instance of this activity, whose onCreate repeats the fetch.
				Intent intent = new Intent(BizVerify4Activity.this, BizVerify4Activity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_biz_verify_4);

		backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		finishBtnView = (TextView) this.findViewById(R.id.nextStepBtn);
		finishBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		scrollBoxView = (ScrollView) this.findViewById(R.id.scrollBox);
		highlightBoxView = (RelativeLayout) this.findViewById(R.id.highlightBox);
		highlightTextView = (TextView) this.findViewById(R.id.highlightText);
		skillInpView = (EditText) this.findViewById(R.id.skillInp);
		homeTabsWrapView = (LinearLayout) this.findViewById(R.id.homeTabsWrap);

		// The loading box is hidden first, so it disappears in every outcome, including a caught
		// exception.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int respCode = msg.what;
					Bundle data = msg.getData();
					if(LesConst.YES == respCode) {
						String respMsg = data.getString("user");
						if(!Utils.isNullOrEmpty(respMsg)) {
							// split yields zero-based fields, so a record shorter than thirteen
							// fields throws on the index, and the catch turns that into the
							// data-unloaded message.
							String[] user = respMsg.split(LesConst.VALUE_SP);
							// the skill is the 13th field of the user record
							String skill = Utils.decodeUTF8(user[12]).trim();
							skillInpView.setText(skill);
							// Only a non-empty stored skill reveals the highlight box; the form
							// and finish button are shown either way.
							if(!skill.equals("")) {
								highlightTextView.setText("技能已添加，可以直接进入下一步");
								highlightBoxView.setVisibility(View.VISIBLE);
							}
						}
						finishBtnView.setVisibility(View.VISIBLE);
						scrollBoxView.setVisibility(View.VISIBLE);
					} else {
						// Any non-empty value under LesConst.LOGGED_IN opens LoginActivity with a
						// "tip" extra; otherwise the failure is shown as a connection problem.
						String isNotLoggedIn = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(isNotLoggedIn)) {
							Bundle b = new Bundle();
							b.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(BizVerify4Activity.this, LoginActivity.class);
							intent.putExtras(b);
							startActivity(intent);
						} else {
							loadFailedTextView.setText(LesConst.CONN_UNAVAILABLE);
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					// Any exception in the handling above shows the data-unloaded message instead
					// of the form.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			} 
		};
		// Started only after respHandler is assigned, because the thread sends its message to that
		// field.
		new PullThread().start();

		postHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					if(LesConst.YES == respCode) {
						// The verification request runs on its own thread, and its reply is not
						// read. popupVerifiedTip runs right away on the handler's thread, so the
						// dialog appears whether or not that request succeeds.
						new Thread() {
							public void run() {
								new AddUserVerifyWS().request(context, getResources().getString(R.string.open_biz_4_free));
							}
						}.start();
						popupVerifiedTip();
					} else {
						Bundle data = msg.getData();
						// A message stored under LesConst.ERROR_500 is shown as it is; without
						// one, a generic connection message is shown.
						String respMsg = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(respMsg)) {
							Toast.makeText(BizVerify4Activity.this, respMsg, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(BizVerify4Activity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(BizVerify4Activity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			} 
		};

	}

	/**
	 * Runs on PullThread with 0 and LesConst.TOP_10 passed to ShowUserWS unchanged. An exception
	 * is only printed, and msg is still sent, so respHandler always runs.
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
	 * An empty trimmed input only shows a toast and starts no request. skill is never reassigned,
	 * as its capture by the anonymous thread requires.
	 */
	private void updateSkills() {
		String skill = skillInpView.getText().toString().trim();
		if(Utils.isNullOrEmpty(skill)) {
			Toast.makeText(this, "请填写技能", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The try covers only starting the thread; an exception inside run is not caught here, and
		// postHandler then receives nothing.
		try {
			new Thread() {
				public void run() {
					String respMsg = new AddSkillWS().request(context, null, skill, LesConst.YES);
					Message msg = new Message();
					MsgWrapper.wrap(respMsg, msg);
					postHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On the first call it inflates confirm_dialog, sets the tip text and wires confirmDialogBtn
	 * to activityListener, so the confirm click takes the branch that opens TabMainActivity. Later
	 * calls skip the setup and just show the same dialog again.
	 */
	private void popupVerifiedTip() { 
		if(bizVerifiedDialogView == null) {
			LayoutInflater factory = LayoutInflater.from(context); 
			final View viewObj = factory.inflate(R.layout.confirm_dialog, null); 
			bizVerifiedDialogView = new CommonDialog(context, viewObj);
			TextView txtDialogTip = (TextView) bizVerifiedDialogView.findViewById(R.id.tipText);
			txtDialogTip.setText("恭喜，认证申请已提交！");
			TextView txtDialogConfirm = (TextView) bizVerifiedDialogView.findViewById(R.id.confirmDialogBtn);
			txtDialogConfirm.setOnClickListener(activityListener);
		}
		bizVerifiedDialogView.show(); 
	}

}
