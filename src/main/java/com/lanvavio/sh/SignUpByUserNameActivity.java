/*
 * Lets a visitor register with a user name and password, optionally tied to a social-network
 * identity passed in through the launching Intent. onCreate records a session id and reads the
 * nickname, sns_type, open_id and additional_info extras. It wires the clickable views to one
 * shared listener and builds postHandler. signUp validates input on the UI thread, then sends the
 * request from a background thread. The wrapped reply returns through postHandler, which on
 * success bumps a local counter, logs in and opens the main tabs, and otherwise shows the server's
 * field errors or a connection message.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.SignUpByUserNameWS;
import com.lanvavio.util.Validator;

public class SignUpByUserNameActivity extends ActivityBase {	
	
	/**
	 * Captured so the background thread in signUp can hand the Activity to the web-service
	 * request.
	 */
	private final Context context = this;
	
	/// declaration
	private ImageView backBtnView;
	private Button submitBtn;
	private Button weixinBtnView;
	private ImageView qqBtnView;
	private ImageView weiboBtnView;
	private EditText nickNameInpView;
	private EditText passInpView;
	private TextView termsLinkView;
	private TextView privacyLinkView;
	private Button loginBtnView;
	
	/**
	 * Defaults to empty rather than null, so the nickname field can be filled even when no extra
	 * or no Intent is supplied.
	 */
	private String nicknameParam = "";
	/**
	 * openId, snsType and additionalInfo stay null unless the Intent supplies them, and are
	 * forwarded unchanged to the sign-up request.
	 */
	private String openId = null;
    private String snsType = null;
    private String additionalInfo = null;
	
	private String apiShareTitle = "二手集，你的闲置交易好帮手";
	private String apiShareMsg = "二手集是一个闲置物品交易市场，买卖闲置就上二手集。扫描二维码免费下载安装二手集APP，开始美妙的淘宝之旅。";
			
	private Handler postHandler;
	
	private boolean respValid = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_username_signup);
		
		/// set session id for new visitor
        String sessionId = Utils.getSessionId();
        // Registered on the shared user state for a new visitor before any request is made from
        // this screen.
        AppConst.userState.setSessionId4New(sessionId);
		
		// retrieve param
		Intent intent = getIntent();
		if(intent != null) {
			this.nicknameParam = Utils.toStringValue(intent.getStringExtra("nickname"),"");
			this.snsType = Utils.toStringValue(intent.getStringExtra("sns_type"), null);
            this.openId = Utils.toStringValue(intent.getStringExtra("open_id"), null);
            this.additionalInfo = Utils.toStringValue(intent.getStringExtra("additional_info"), null);
		}
		
		/// title bar
		this.backBtnView = (ImageView) findViewById(R.id.backBtn);
		this.backBtnView.setOnClickListener(activityListener);
		this.submitBtn = (Button) findViewById(R.id.submitBtn);
		this.submitBtn.setOnClickListener(activityListener);

		
		/// sns link
		this.weixinBtnView = (Button) findViewById(R.id.weixinBtn);
		this.weixinBtnView.setOnClickListener(activityListener);
		this.qqBtnView = (ImageView) findViewById(R.id.qqBtn);
		this.qqBtnView.setOnClickListener(activityListener);
		this.weiboBtnView = (ImageView) findViewById(R.id.weiboBtn);
		this.weiboBtnView.setOnClickListener(activityListener);
		
		
		/// input
		this.nickNameInpView = (EditText) findViewById(R.id.nickNameInp);
		this.nickNameInpView.setText(this.nicknameParam);
		this.passInpView = (EditText) findViewById(R.id.passInp);
		
		/// terms and privacy
		this.termsLinkView = (TextView) findViewById(R.id.termsLink);
		this.termsLinkView.setOnClickListener(activityListener);
		this.privacyLinkView = (TextView) findViewById(R.id.privacyLink);
		this.privacyLinkView.setOnClickListener(activityListener);
		
		/// login button
		this.loginBtnView = (Button) findViewById(R.id.loginBtn);
		this.loginBtnView.setOnClickListener(activityListener);
		
		
		// handler for post action: signup, then login
		this.postHandler = new MessageHandler(){  
            @Override
            public void handleMessage(Message msg) {   
                try{
                	if(msg.what == LesConst.YES) { 
                		// increment local username signup count
                		int id = Utils.toIntValue(Utils.readTxtFile("uname.user.ini"), 0);
                		Utils.saveFile("uname.user.ini", "" + (id+1));
                		
                		// feedback
                		Toast.makeText(SignUpByUserNameActivity.this, getResources().getString(R.string.signup_congras), Toast.LENGTH_SHORT).show();
   
                		/// log in
        				silentLogin();
                		
                		/// entry main pannel
        				Intent intent = new Intent(SignUpByUserNameActivity.this, TabMainActivity.class);
        				startActivity(intent);
                	} else {
                		// Joins per-field errors, each with a leading space: a password error "X"
                		// alone gives " X", shown as is.
                		StringBuffer sb = new StringBuffer();
                		String nickMsg = msg.getData().getString(LesConst.NICKNAME);
                		if(!Utils.isNullOrEmpty(nickMsg)) {
	                		sb.append(" ");
	                		sb.append(nickMsg);
                		}
                		
                		String passMsg = msg.getData().getString(LesConst.PASS);
                		if(!Utils.isNullOrEmpty(passMsg)) {
	                		sb.append(" ");
	                		sb.append(passMsg);
                		}
                		
                		// Field errors take priority; only when neither key holds text is the
                		// failure reported as a connection problem.
                		if(!Utils.isNullOrEmpty(sb.toString())) {
                			Toast.makeText(SignUpByUserNameActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                			return;
                		}
                		Toast.makeText(SignUpByUserNameActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                	}
                } catch(Exception e){
                	Toast.makeText(SignUpByUserNameActivity.this, "抱歉, 注册失败", Toast.LENGTH_SHORT).show();
                }
            }  
        };  
	}
	
	// listener for activity
	private View.OnClickListener activityListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.submitBtn == v.getId()) {
				signUp();
			}  else if(R.id.termsLink == v.getId()) {
				// Opens the terms page outside the app through ACTION_VIEW.
				Uri uri = Uri.parse(getResources().getString(R.string.terms_web_link));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}else if(R.id.privacyLink == v.getId()) {
				Uri uri = Uri.parse(getResources().getString(R.string.privacy_web_link));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else if(R.id.loginBtn == v.getId()) {
				Intent intent = new Intent(SignUpByUserNameActivity.this, LoginActivity.class);
				SignUpByUserNameActivity.this.startActivity(intent);
			}
		}
	};
	
	/// signup with username
	private void signUp() {
		// Every space is removed, inner ones too ("a b" becomes "ab"), while the password is only
		// trimmed at its ends.
		String nickname = nickNameInpView.getText().toString().replace(" ", "");
		String password = passInpView.getText().toString().trim();
		
		if (Utils.isNullOrEmpty(nickname)) {
			Toast.makeText(this, "请填写用户名", Toast.LENGTH_LONG).show();
			nickNameInpView.requestFocus();
			return;
		}
		
		// Length counts UTF-16 chars after spaces are stripped, so 30 Chinese characters still
		// pass.
		if(nickname.length() > 30) {
			Toast.makeText(this, "用户名最长30字符", Toast.LENGTH_LONG).show();
			nickNameInpView.requestFocus();
			return;
		}
		
		// Checks run nickname-empty, nickname-length, then password; the first failure focuses its
		// field and stops before anything is saved or sent.
		if (!Validator.validatePassword(password)) {
			Toast.makeText(this, "密码必须为6-16位的数字、字母或'_'组合", Toast.LENGTH_LONG)
					.show();
			passInpView.requestFocus();
			return;
		}
		
		// save log inf
		Utils.saveFile("log_ui.sh.ini", 
				Utils.encodeUTF8(nickname) + LesConst.OBJECT_SP + Utils.encodeUTF8(password));
		
		// send signup request
		try {
			// The network call runs off the UI thread; MsgWrapper turns the reply string into a
			// Message whose what and NICKNAME/PASS data keys the handler reads.
			new Thread() {
				@Override
				public void run() {
					String msg = new SignUpByUserNameWS().request(context , nickname, password, snsType, openId, additionalInfo);
	        		Message smsg = new Message();
	        		MsgWrapper.wrap(msg, smsg);
	        		postHandler.sendMessage(smsg);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty: results of activities started from this screen are ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    }
}
