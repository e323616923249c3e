/*
 * Signs a user in with a typed user name and password, or through QQ or Weibo authorization, then
 * opens the main tab screen. Password login calls LoginWS on a background thread and posts the
 * wrapped reply to postHandler on the UI thread. On success it saves the typed credentials to a
 * local file, which onCreate reads back to prefill the fields. The Weibo path turns the token's
 * uid into openId and additionalInfo and asks CheckSocialIdWS whether an account is bound.
 * checkAccountHandler then either logs the user in or offers a sign-up screen built from those
 * shared fields, and snsType decides where onActivityResult routes SDK results.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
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
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.webservice.endpoint.LoginWS;
import com.lanvavio.sh.webservice.endpoint.profile.CheckSocialIdWS;
import com.lanvavio.util.Validator;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActivityBase{
	
	/**
	 * Holds this activity so anonymous listeners and background threads can pass it wherever a
	 * Context is needed.
	 */
	private final Context context = this;
	
	/**
	 * Title and summary that qqShare sends to Qzone after a QQ login.
	 */
	private String apiShareTitle = "二手集，你的闲置交易好帮手";
	private String apiShareMsg = "二手集是一个闲置物品交易市场，买卖闲置就上二手集。扫描二维码免费下载安装二手集APP，开始美妙的淘宝之旅。";

	private Button weixinBtnView;
	private Button weiboBtnView;
	private Button qqBtnView;		
	private ImageView backBtnView;
		
	private EditText userNameInpView;
	private EditText passInpView;
	private TextView findPassView;	
	private Button submitBtnView;
	private Button signupBtnView;
	
	/**
	 * Receives password-login replies; it is assigned in onCreate, so login must not run before
	 * onCreate has finished.
	 */
	private Handler postHandler;
	/**
	 * Receives replies from checkAccount; like postHandler, it exists only after onCreate.
	 */
	private Handler checkAccountHandler;
	
	//QQ LOGIN
	private Tencent mTencent;
	/**
	 * Receives the QQ login result; on success it starts the Qzone share and the user-info
	 * request.
	 */
	private IUiListener mTencentListener = new BaseUIListener();
	
	/**
	 * Starts as an empty string, so a sign-up bundle built before UserInfoUiListener fills it
	 * carries "" rather than null.
	 */
	private String nickname = "";
	/**
	 * openId and additionalInfo are set only by the Weibo callback and stay null otherwise;
	 * snsType is set by the QQ and Weibo buttons.
	 */
	private String openId = null;
	private String snsType = null;
	private String additionalInfo = null;
    
	/**
	 * Both completion and cancel of the Qzone share open sign-up; only an error keeps the user on
	 * this screen.
	 */
	private class ShareUiListener implements IUiListener {

		@Override
		public void onComplete(Object d) {
			doComplete((JSONObject)d);
		}

		protected void doComplete(JSONObject values) {
			redirectToSignup();
		}
		
		@Override
		public void onError(com.tencent.tauth.UiError e) {
			Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			redirectToSignup();
		}
		
	}
	
	
	/**
	 * Copies the "nickname" value of the QQ user-info reply into the shared nickname field; a
	 * reply without that key shows a toast and leaves the field unchanged.
	 */
	private class UserInfoUiListener implements IUiListener {

		@Override
		public void onComplete(Object d) {
			doComplete((JSONObject)d);
		}

		protected void doComplete(JSONObject values) {
			try {
				nickname = values.getString("nickname");
			} catch (JSONException e) {
				Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onError(com.tencent.tauth.UiError e) {
			Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
		}
		
	}
	
	

	
	/**
	 * Listener passed to mTencent.login; its completion drives the rest of the QQ flow.
	 */
	private class BaseUIListener implements IUiListener {

		@Override
		public void onComplete(Object d) {
			doComplete((JSONObject)d);
		}

		/**
		 * Ignores the returned values and chains the share, then the user-info request. If qqShare
		 * throws, getQQUserInfo is skipped and a toast is shown instead.
		 */
		protected void doComplete(JSONObject values) {
			try {
				qqShare();
				getQQUserInfo();
			} catch(Exception e) {
				Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onError(com.tencent.tauth.UiError e) {
			Toast.makeText(LoginActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * When the last social button was QQ and a Tencent instance exists, the result goes only to
	 * the Tencent SDK and the method returns early. Otherwise super and the Weibo authorize
	 * callback both receive it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(AppConst.SNS_QQ.equals(this.snsType)){
			if (mTencent != null){
				mTencent.onActivityResult(requestCode, resultCode, data);
				return;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		mWBAPI.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Opens SignUpActivity with the current nickname and an empty email.
	 */
	private void redirectToSignup() {
		Bundle bundle = new Bundle();
		bundle.putString("nickname", nickname);
		bundle.putString("email", "");
		
		Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	//QQ登录
	private void qqLogin() {
		// Requests the listed permissions as one comma-separated scope string; the outcome arrives
		// in mTencentListener.
		mTencent.login(this, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,upload_photo," + 
				"add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info," + 
				"get_intimate_friends_weibo,match_nick_tips_weibo", mTencentListener);

	}
	
	private void qqShare() {
		Bundle params = new Bundle();
		params.putString("req_type", "1");
		params.putString("title", apiShareTitle);
		params.putString("summary", apiShareMsg);
		params.putString("targetUrl", "http://www.app.example/image/sh_android.png");
		ArrayList<String> imageUrlsList = new ArrayList<String>();
		imageUrlsList.add("http://www.app.example/image/sh_android.png");
		params.putStringArrayList("imageUrl", imageUrlsList);
		// The share result is handled by a fresh ShareUiListener, which is what leads to
		// redirectToSignup.
		mTencent.shareToQzone(this, params, new ShareUiListener());
		
	}
	
	private void getQQUserInfo() {
		// Builds the request from the token obtained at login, so it is only meaningful after a
		// successful QQ login.
		UserInfo info = new UserInfo(context, mTencent.getQQToken());
		info.getUserInfo(new UserInfoUiListener());
	}
	/*** QQ end ***/
	
	/*** 微博Start ***/
	private UsersAPI mUsersAPI;    //用户API接口实现
	private AuthInfo mAuthInfo;    //第三方应用的基本信息类
	private Oauth2AccessToken mAccessToken; //微博用的AccessToken
	
	// 初始化 微博信息
    private void initSdk() {
    	// Weibo permissions requested during authorization, as one comma-separated string.
    	String scopeStr = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
        String redirectUrl = "http://www.app.example/login";
        // The app key comes from AppConst.KVS. registerApp must run before authorize in startAuth,
        // which is why onCreate calls initSdk before any button can be clicked.
        mAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), redirectUrl, scopeStr);
          
        mWBAPI = WBAPIFactory.createWBAPI(this);
        mWBAPI.registerApp(this, mAuthInfo);
    }
        
    /**
     * Starts Weibo authorization; the listener below receives the token, an error or a cancel.
     */
    private void startAuth() {
        mWBAPI.authorize(new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken value) {
                mAccessToken = value; 
                
                // Creates the users API from the same app key and the new token.
                mUsersAPI = new UsersAPI(LoginActivity.this, AppConst.KVS.get(AppConst.WEIBO_AK), mAccessToken); 
                // Only a valid session continues to the account check; an invalid token ends the
                // flow with no message.
                if (mAccessToken.isSessionValid()) {
                	Toast.makeText(LoginActivity.this, R.string.weibosdk_toast_auth_success, Toast.LENGTH_SHORT).show();
                	// The uid is parsed to a long and printed back. For example, uid "12345" gives
                	// openId "12345" and additionalInfo {"id":12345}.
                	long sinaUserId = Long.parseLong(mAccessToken.getUid());
                	openId = "" + sinaUserId;
                	additionalInfo = "{\"id\":" + sinaUserId + "}";
                	
                	// Runs the lookup on a background thread; the answer comes back through
                	// checkAccountHandler.
                	checkAccount(openId);
                	
                }	                
            }

            @Override
            public void onError(UiError e) {
            	Toast.makeText(LoginActivity.this, "微博授权出错", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            	Toast.makeText(LoginActivity.this, "微博授权取消", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /*** 微博授权登录 end ***/
    

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
		initSdk();
		// QQ instance created at start-up; the QQ button replaces it when its session is not
		// valid.
		mTencent = Tencent.createInstance(AppConst.QQ_AP_ID, getApplicationContext());
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		weixinBtnView = (Button)findViewById(R.id.weixinBtn);
		weixinBtnView.setOnClickListener(activityListener);
		qqBtnView = (Button)findViewById(R.id.qqBtn);
		qqBtnView.setOnClickListener(activityListener);
		weiboBtnView = (Button)findViewById(R.id.weiboBtn);
		weiboBtnView.setOnClickListener(activityListener);
		userNameInpView = (EditText)findViewById(R.id.userNameInp);
		passInpView = (EditText)findViewById(R.id.passInp);
	
		String userName = "", password = "";
		// The file holds the encoded user name and password joined by LesConst.OBJECT_SP. A value
		// with no separator yields one part, so only the user name is filled and the password
		// stays empty.
		String info = Utils.readTxtFile("log_ui.sh.ini");
		
		if (!Utils.isNullOrEmpty(info)){
			String[] parts = info.split(LesConst.OBJECT_SP);
			userName = Utils.decodeUTF8(parts[0], "");
			if(parts.length > 1)
				password = Utils.decodeUTF8(parts[1], "");
		}
		userNameInpView.setText(userName);
		passInpView.setText(password);
		// With a remembered user name, focus moves to the password field.
		if (!Utils.isNullOrEmpty(userName))
			passInpView.requestFocus();
		
		findPassView = (TextView)findViewById(R.id.findPass);
		findPassView.setOnClickListener(activityListener);
		submitBtnView = (Button)findViewById(R.id.submitBtn);
		submitBtnView.setOnClickListener(activityListener);
		signupBtnView = (Button)findViewById(R.id.signupBtn);
		signupBtnView.setOnClickListener(activityListener);	
		
		// A what equal to LesConst.YES means success. The user name and password are read again
		// from the views when the reply arrives, saved, and the bundle fields mark the user as
		// logged in. This activity is not finished, unlike the social path.
		postHandler = new MessageHandler() {
			public void handleMessage(Message msg) {				
				try {
					if(msg.what == LesConst.YES) {
						Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
						String userName = userNameInpView.getText().toString().trim();
						String password = passInpView.getText().toString().trim();
						Utils.saveFile("log_ui.sh.ini", Utils.encodeUTF8(userName) + LesConst.OBJECT_SP + Utils.encodeUTF8(password));
						Bundle bundle = msg.getData();
						// A missing or unparsable uid falls back to 0.
						long uid = Utils.toLongValue(bundle.getString("uid"), 0L);
						String uname = msg.getData().getString("uname");
						String uphoto = bundle.getString("uphoto");
						int hasuphoto = Utils.toIntValue(bundle.getString("hasuphoto"));
						String uphone = bundle.getString("uphone");				
						AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone); 	
						silentLogin();
						
						Intent intent = new Intent(LoginActivity.this, TabMainActivity.class);
						startActivity(intent);
					} else {
						// Failure shows the server's SIGNIN message if present, otherwise the
						// connection-unavailable string.
						String notice = msg.getData().getString(LesConst.SIGNIN);
						if(!Utils.isNullOrEmpty(notice)){
							Toast.makeText(LoginActivity.this, notice, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}						
					}
				}catch(Exception e){
					Toast.makeText(LoginActivity.this, "抱歉, 登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		checkAccountHandler = new MessageHandler() {
			public void handleMessage(Message msg) {				
				try {
					Bundle bundle = msg.getData();
					if(msg.what == LesConst.YES) {
						long uid = Utils.toLongValue(bundle.getString(AppConst.USER_ID));
						
						// A uid of 0 means no account is bound to this social id, so a dialog
						// offers sign-up instead of login.
						if(uid == 0) {
							LayoutInflater inflater = LayoutInflater.from(context);
							View confirmDialogView = inflater.inflate(R.layout.confirm_dialog_social, null);
							final CommonDialog cd = new CommonDialog(context, confirmDialogView);
							
							TextView cancelBtn = (TextView)confirmDialogView.findViewById(R.id.cancelIt);
							cancelBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									cd.cancel();	
									// Cancelling closes the login screen as well as the dialog.
									finish();
								}
					        });
							
							TextView confirmBtn = (TextView)confirmDialogView.findViewById(R.id.confirmIt);
						
							confirmBtn.setOnClickListener(new View.OnClickListener() {			
								@Override
								public void onClick(View v) {	
									cd.cancel();
									// Passes the social identity collected by the QQ or Weibo flow
									// to the user-name sign-up screen.
									final Bundle bundle = new Bundle();
									bundle.putString("sns_type", snsType);
									bundle.putString("open_id", openId);
									bundle.putString("nickname", nickname);
									bundle.putString("additional_info", additionalInfo);
									
									Intent intent = new Intent(LoginActivity.this, SignUpByUserNameActivity.class);
									intent.putExtras(bundle);
									startActivity(intent);
									finish();
								}
							});
							
							cd.show();
						}else{					
							String uname = bundle.getString("uname");
							String uphoto = bundle.getString("uphoto");
							int hasuphoto = Utils.toIntValue(bundle.getString("hasuphoto"));
							String uphone = bundle.getString("uphone");		
							// The account exists, so the user is marked logged in from the reply
							// fields and silentLogin runs on every social login.
							AppConst.userState.setLoggedIn(true, uid, uname, uphoto, hasuphoto, uphone); 	
							
							//每次都重新登录
							silentLogin();
							
							// Stores the uid in its own file, separate from the user-name and
							// password file.
							Utils.saveFile("log_uid.pntar.ini", "" + uid);
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_congras), Toast.LENGTH_SHORT).show();
							
							Intent intent = new Intent(LoginActivity.this, TabMainActivity.class);
							startActivity(intent);
							finish();
						}
					} else {
						// The failure message is read from LesConst.ERROR_500, not from SIGNIN as
						// in postHandler.
						String notice = msg.getData().getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(notice)){
							Toast.makeText(LoginActivity.this, notice, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}						
					}
				}catch(Exception e){
					Toast.makeText(LoginActivity.this, "很抱歉，登录失败！", Toast.LENGTH_SHORT).show();
				}
			}
		};
				
	}
	
	/**
	 * Created when the activity is constructed, so it exists before onCreate attaches it. It
	 * dispatches on the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.submitBtn == v.getId()){
				login();
			} else if(R.id.signupBtn == v.getId()) {
				Intent intent = new Intent(LoginActivity.this, LoginOptionsActivity.class);
				startActivity(intent);
			} else if(R.id.findPass == v.getId()) {
				Intent intent = new Intent(LoginActivity.this, FindPassActivity.class);
				startActivity(intent);
			} else if(R.id.weixinBtn == v.getId()) {
				Intent intent = new Intent(LoginActivity.this, FindPassActivity.class);
				startActivity(intent);
			} else if(R.id.qqBtn == v.getId()) {
				// snsType must be set before login starts so onActivityResult hands the result to
				// the Tencent SDK.
				snsType = AppConst.SNS_QQ;
				
				if(!mTencent.isSessionValid()) {
					mTencent = Tencent.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
				}
				
				qqLogin();
			} else if(R.id.weiboBtn == v.getId()) {
				// Marks the Weibo flow so onActivityResult skips the QQ branch.
				snsType = AppConst.SNS_SINA_WEIBO;
				
				startAuth();
			}
		}
	};
	
	private void login(){
		final String uname = userNameInpView.getText().toString().trim();
		final String password = passInpView.getText().toString().trim();
		
		// Only the password is checked locally; a failing password shows a combined
		// user-name-or-password message and moves focus to the user name field.
		if(!Validator.validatePassword(password)){
			Toast.makeText(LoginActivity.this, "用户名/邮箱或密码错误", Toast.LENGTH_SHORT).show();
			userNameInpView.requestFocus();
			return;
		}
		
		// The try covers only creating and starting the thread; exceptions inside run are not
		// caught here.
		try {
			Thread thread = new Thread(){
				public void run(){
					// Blocking network request, hence the worker thread; the reply is wrapped into
					// a Message and handed to postHandler.
					String xml = new LoginWS().request(uname, password);
						
					Message msg = new Message();
					MsgWrapper.wrap(xml, msg);
					
					postHandler.sendMessage(msg);
				}
			};
			thread.start();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same worker-thread pattern as login. The parameter shadows the openId field, though the
	 * Weibo callback passes that same field.
	 */
	private void checkAccount(final String openId){
		try {
			Thread thread = new Thread(){
				public void run(){
					String xml = new CheckSocialIdWS().request(context, openId);
						
					Message msg = new Message();
					MsgWrapper.wrap(xml, msg);
					
					checkAccountHandler.sendMessage(msg);
				}
			};
			thread.start();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

}
