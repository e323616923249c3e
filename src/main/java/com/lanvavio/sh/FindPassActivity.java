/*
 * Starts password recovery for an account identified by a mail address. sendCode checks the
 * address, then a worker thread calls the recovery service and posts the wrapped reply to
 * postHandler; on success the inputs are hidden and a result row is shown. The code button moves
 * on to FindPassCodeActivity, passing whatever is in the name field as user_name.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.FindPassWS;
import com.lanvavio.util.Validator;

public class FindPassActivity extends ActivityBase {
	private final Context context = this;
	private Handler postHandler;
	
	private ImageView backBtnView;
	private LinearLayout inputsWrapperView;
	private LinearLayout findResultRowView;
	private EditText userNameInpView; // user name
	private TextView submitBtnView; // Submit
	private Button codeInpBtnView; // Code inputs
	
	// Listener for activity
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // back
				back();
			} else if (R.id.submitBtn == v.getId()) {
				sendCode();
			} else if (R.id.codeInpBtn == v.getId()) {
				// The field is passed on without validation, so an empty or unchecked value can
				// reach the code screen.
				String userName = userNameInpView.getText().toString();
				
				Bundle data = new Bundle();
				data.putString("user_name", userName);
				Intent intent = new Intent(FindPassActivity.this, FindPassCodeActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass);
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		inputsWrapperView = (LinearLayout) findViewById(R.id.inputsWrapper);
		findResultRowView = (LinearLayout) findViewById(R.id.findResultRow);
		
		userNameInpView = (EditText) findViewById(R.id.userNameInp);
		
		submitBtnView = (TextView) findViewById(R.id.submitBtn);
		submitBtnView.setOnClickListener(activityListener);
		
		codeInpBtnView = (Button) findViewById(R.id.codeInpBtn);
		codeInpBtnView.setOnClickListener(activityListener);
		
		// Success swaps the form for the result row and hides the submit button, so the request
		// can't be sent again from this view. On failure the text under ERROR_500 is shown, or
		// CONN_NOT_AVAILABLE when that text is empty.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage (Message msg) {
				try {
					int so = msg.what;
					
					if (so == LesConst.YES) {
						inputsWrapperView.setVisibility(View.GONE);
						submitBtnView.setVisibility(View.GONE);
						findResultRowView.setVisibility(View.VISIBLE);
					} else {
						String errMsg = msg.getData().getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(FindPassActivity.this, errMsg, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FindPassActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any exception while handling the reply falls back to the POST_FAILED text.
					Toast.makeText(FindPassActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/*
	 * Send code
	 */
	private void sendCode () {
		// The user name field must hold a mail address; Validator.validateEmail gates the request
		// and refocuses the field on rejection.
		final String email = userNameInpView.getText().toString();
		
		if (!Validator.validateEmail(email)) {
			Toast.makeText(this, "邮箱地址错误", Toast.LENGTH_SHORT).show();
			userNameInpView.requestFocus();
			return;
		}
		
		try {
			// The network call runs off the UI thread; the wrapped result is delivered to
			// postHandler, which onCreate must already have set.
			Thread thr = new Thread() {
				@Override
				public void run() {
					String rl = new FindPassWS().request(context, email);
					
					Message msg = new Message();
					MsgWrapper.wrap(rl, msg);
					postHandler.sendMessage(msg);
				}
			};
			thr.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
