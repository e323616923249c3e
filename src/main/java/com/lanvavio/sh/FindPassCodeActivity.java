/*
 * Second recovery step: takes the user_name passed by FindPassActivity, lets the user enter the
 * received code, and checks it with the service on a worker thread. The reply reaches postHandler
 * as a Message; on success both the code and userName go to FindPassResetActivity, otherwise an
 * error toast is shown.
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
import com.lanvavio.sh.webservice.endpoint.FindPassCodeWS;

public class FindPassCodeActivity extends ActivityBase {
	private final Context context = this;
	private String userName;
	private Handler postHandler;
	
	private ImageView backBtnView;
	private EditText codeInpView; // Code inputs
	private TextView submitBtnView;
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // back
				back();
			} else if (R.id.submitBtn == v.getId()) {
				submitCode();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass_code);
		
		Intent intent = getIntent();
		if (intent != null) {
			// userName is read once here and reused by every submitCode call; if there is no
			// intent it stays null.
			userName = Utils.toStringValue(intent.getStringExtra("user_name"), null);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		codeInpView = (EditText) findViewById(R.id.codeInp);
		
		submitBtnView = (TextView) findViewById(R.id.submitBtn);
		submitBtnView.setOnClickListener(activityListener);
		
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage (Message msg) {
				try {
					int so = msg.what;
					
					if (so == LesConst.YES) {
						// The code is the value that was submitted with this request. It goes
						// forward to FindPassResetActivity together with userName.
						String code = msg.getData().getString("submitted_code");
						
						Bundle data = new Bundle();
						data.putString("code", code);
						data.putString("user_name", userName);
						Intent intent = new Intent(FindPassCodeActivity.this, FindPassResetActivity.class);
						intent.putExtras(data);
						startActivity(intent);
					} else {
						// Same error handling as the first step: the ERROR_500 text if present,
						// CONN_NOT_AVAILABLE otherwise.
						String errMsg = msg.getData().getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errMsg)) {
							Toast.makeText(FindPassCodeActivity.this, errMsg, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FindPassCodeActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any exception while handling the reply shows POST_FAILED.
					Toast.makeText(FindPassCodeActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	}
	
	/*
	 * Send code
	 */
	private void submitCode () {
		// Trimmed, so a code of only spaces counts as empty and is refused before any request.
		final String code = codeInpView.getText().toString().trim();
		
		if (Utils.isNullOrEmpty(code)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			// The request runs on its own thread; code and userName are captured when it starts.
			Thread thr = new Thread() {
				@Override
				public void run() {
					String rl = new FindPassCodeWS().request(context, userName, code);
					
					Message msg = new Message();
					MsgWrapper.wrap(rl, msg);
					// Stored after wrap so the handler can forward this exact code without reading
					// the input field again, even if it was edited meanwhile.
					msg.getData().putString("submitted_code", code);
					postHandler.sendMessage(msg);
				}
			};
			thr.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
