/*
 * Lets a user who already holds a verification code set a new password. onCreate reads the code
 * and user name from the launching intent, sends both buttons to one listener and builds
 * postHandler for the server reply. resetPass checks the two password fields locally, then calls
 * FindPassResetWS on a worker thread, turns the JSON into a Message with MsgWrapper.wrap and hands
 * it to postHandler. On success the handler opens LoginActivity with redir set to home; on failure
 * it shows the server's error text or a connection message.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.FindPassResetWS;
import com.lanvavio.util.Validator;

/**
 * 找回密码_密码重置
 */
public class FindPassResetActivity extends ActivityBase {
	private final Context context = this;
	private String code;//验证码
	private String userName;//用户名
	
	private ImageView backBtnView;
	
	private EditText newPassInpView;
	private EditText newPassInpConfirmView;
	
	private TextView submitBtnView;
	
	private Handler postHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass_reset);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Both values are kept only for the request in resetPass, which sends them unchanged
			// with the new password.
			code = Utils.toStringValue(intent.getStringExtra("code"), null);
			userName = Utils.toStringValue(intent.getStringExtra("user_name"), null);
		}
		
		backBtnView = findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		newPassInpView = findViewById(R.id.newPassInp);
		newPassInpConfirmView = findViewById(R.id.newPassInpConfirm);
		
		submitBtnView = findViewById(R.id.submitBtn);
		submitBtnView.setOnClickListener(activityListener);
		
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The success test depends on the what code that MsgWrapper.wrap puts into the
					// message from the reply.
					if (msg.what == LesConst.YES) {
						Toast.makeText(FindPassResetActivity.this,
								getResources().getString(R.string.PASS_RESETED), Toast.LENGTH_SHORT).show();
						Bundle bundle = new Bundle();
						// LoginActivity receives redir=home in its extras bundle.
						bundle.putString("redir", "home");
						Intent intent = new Intent(FindPassResetActivity.this, LoginActivity.class);
						intent.putExtras(bundle);
						
						startActivity(intent);
					} else {
						// The server's message is read under LesConst.ERROR_500; when it is null
						// or empty, the generic CONN_NOT_AVAILABLE text is shown instead.
						String error = msg.getData().getString(LesConst.ERROR_500);
						
						if (!Utils.isNullOrEmpty(error)) {
							Toast.makeText(FindPassResetActivity.this, error, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FindPassResetActivity.this,
									getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any exception while handling the reply ends in a POST_FAILED toast instead
					// of escaping the handler.
					Toast.makeText(FindPassResetActivity.this,
						getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}	
		};
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {//返回
				back();
			} else if (R.id.submitBtn == v.getId()) {//提交
				resetPass();
			}
		}
	};
	
	private void resetPass() {
		final String newPass = newPassInpView.getText().toString();
		final String newPassConfirm = newPassInpConfirmView.getText().toString();
		// An empty field gets its own prompt before the format check, so the user is not shown the
		// format rule for a blank entry.
		if (null != newPass && newPass.equals("")) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// The rule is applied by Validator.validatePassword; the toast only tells the user the
		// expected length and character set.
		if (!Validator.validatePassword(newPass)) {
			Toast.makeText(this, "密码必须5-15位的数字、字母或'_'组合", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// The match is checked only after the first field passes validation, so a mismatch is
		// reported only for an otherwise valid password.
		if (!newPass.equals(newPassConfirm)) {
			Toast.makeText(this, "两次密码输入不一致！", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		try {
			// The network call runs off the UI thread; newPass and newPassConfirm are final so the
			// anonymous thread can capture them.
			new Thread(){
				public void run(){
					String json = null;
					FindPassResetWS ws = new FindPassResetWS();
					json = ws.request(context, code, userName, newPass, newPassConfirm);
					
					Message msg = new Message();
					MsgWrapper.wrap(json, msg);
					
					// postHandler does all the UI work for the reply, so the worker thread never
					// touches views.
					postHandler.sendMessage(msg);
				}
			}.start();
		} catch (Exception e) {
			// Only a failure to create or start the thread lands here; an exception thrown inside
			// run stays on the worker thread.
			e.printStackTrace();
		}
	}
}
