/*
 * Offers sign-in through QQ and Sina Weibo, plus links to the email and username sign-up screens.
 * A click on QQ or Weibo records snsType and starts that SDK's authorization. The SDK callback
 * stores openId (and, for Weibo, additionalInfo), then checkAccount asks the server on a worker
 * thread whether that social id already belongs to a user. checkAccountHandler handles the reply:
 * it either logs the existing user in and opens TabMainActivity, or shows a dialog that forwards
 * the social details to SignUpByUserNameActivity. onActivityResult must hand each SDK result to
 * the SDK chosen by snsType, or neither callback fires.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.webservice.endpoint.profile.CheckSocialIdWS;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.utils.Scope;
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

public class LoginOptionsActivity extends ActivityBase {
	public final static String PACKAGE_MOBILE_SDK_SAMPLE_APP = "com.lanvavio.sh";

	private final Context context = this;

	private ImageView backBtnView;

	private RelativeLayout qqWrapView;

	private RelativeLayout weiboWrapView;

	private RelativeLayout emailWrapView;

	private RelativeLayout unameWrapView;

	private RelativeLayout inBoxView;

	private ImageView dbBtnView;

	private ImageView gkBtnView;

	private ImageView zhBtnView;

	private String apiShareTitle = "二手集，你的闲置交易好帮手";

	private String apiShareMsg = "二手集是一个闲置物品交易市场，买卖闲置就上二手集。扫描二维码免费下载安装二手集APP，开始美妙的淘宝之旅。";

	private boolean respValid = true;

	private Tencent mTencent;

	/**
	 * Receives the QQ login result; it is created with the activity, so it is ready before any
	 * click.
	 */
	private IUiListener mTencentListener = new BaseUIListener();

	private String nickname = "";

	private String openId = null;

	/**
	 * Set on each QQ or Weibo click; onActivityResult uses it to pick which SDK gets the result,
	 * and the sign-up screen receives it as sns_type.
	 */
	private String snsType = null;

	/**
	 * Set only by the Weibo flow, as a JSON object holding the numeric uid.
	 */
	private String additionalInfo = null;

	private Handler checkAccountHandler;

	/** 微博 Web 授权类，提供登陆等功能 */
	private AuthInfo mAuthInfo;

	/** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能 */
	private Oauth2AccessToken mAccessToken;

	/** 用于获取用户信息的接口 */
	private UsersAPI mUsersAPI;

	/**
	 * Builds the Weibo AuthInfo from the app key, redirect URL and requested scopes, and registers
	 * it with the Weibo API object; startAuth depends on this having run in onCreate.
	 */
	private void initSdk() {
		// 创建授权认证信息
		mAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK),
				"http://www.secondhand.example/login",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mWBAPI = WBAPIFactory.createWBAPI(this);
		mWBAPI.registerApp(this, mAuthInfo);
	}

	/**
	 * 开始授权
	 */
	private void startAuth() {
		// Weibo reports the outcome through this listener; onComplete goes on to the account check
		// only when the token session is valid, and an invalid token ends without any message.
		mWBAPI.authorize(new WbAuthListener() {

			@Override
			public void onComplete(Oauth2AccessToken token) {
				mAccessToken = token;
				mUsersAPI = new UsersAPI(context, AppConst.KVS
						.get(AppConst.WEIBO_AK), mAccessToken);

				if (mAccessToken.isSessionValid()) {
					Toast.makeText(LoginOptionsActivity.this,
							R.string.weibosdk_toast_auth_success,
							Toast.LENGTH_SHORT).show();

					// parseLong throws on a non-numeric uid; for example, uid "12345" gives openId
					// "12345" and additionalInfo {"id":12345}.
					long uid = Long.parseLong(mAccessToken.getUid());
					openId = "" + uid;
					additionalInfo = "{\"id\":" + uid + "}";
					checkAccount(openId);
				}
			}

			@Override
			public void onError(UiError e) {
				Toast.makeText(LoginOptionsActivity.this, "微博授权出错",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(LoginOptionsActivity.this, "微博授权取消",
						Toast.LENGTH_SHORT).show();
			}

		});
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.qqWrap == v.getId()) {
				snsType = AppConst.SNS_QQ;

				// A new Tencent instance replaces one whose session is no longer valid before
				// login starts.
				if (!mTencent.isSessionValid()) {
					mTencent = Tencent.createInstance(AppConst.QQ_APP_ID,
							getApplicationContext());
				}
				qqLogin();
			} else if (R.id.weiboWrap == v.getId()) {
				snsType = AppConst.SNS_SINA_WEIBO;
				startAuth();
			} else if (R.id.emailWrap == v.getId()) {
				Intent intent = new Intent(LoginOptionsActivity.this,
						SignUpActivity.class);
				startActivity(intent);
			} else if (R.id.unameWrap == v.getId()) {
				Intent intent = new Intent(LoginOptionsActivity.this,
						SignUpByUserNameActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_options);

		wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS
				.get(AppConst.WEIXIN_AK));

		// 新浪微博SDK
		initSdk();

		// 腾迅QQ的SDK
		mTencent = Tencent.createInstance(AppConst.QQ_AP_ID,
				getApplicationContext());

		// 返回键
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		// QQ
		qqWrapView = (RelativeLayout) findViewById(R.id.qqWrap);
		qqWrapView.setOnClickListener(activityListener);
		// 新浪微博
		weiboWrapView = (RelativeLayout) findViewById(R.id.weiboWrap);
		weiboWrapView.setOnClickListener(activityListener);
		// 用户名注册
		unameWrapView = (RelativeLayout) findViewById(R.id.unameWrap);
		unameWrapView.setOnClickListener(activityListener);
		// 邮箱注册、登录
		emailWrapView = (RelativeLayout) findViewById(R.id.emailWrap);
		emailWrapView.setOnClickListener(activityListener);
		dbBtnView = (ImageView) findViewById(R.id.dbBtn);
		dbBtnView.setOnClickListener(activityListener);
		gkBtnView = (ImageView) findViewById(R.id.gkBtn);
		gkBtnView.setOnClickListener(activityListener);
		zhBtnView = (ImageView) findViewById(R.id.zhBtn);
		zhBtnView.setOnClickListener(activityListener);

		// Handles the server's answer to checkAccount; msg.what equal to LesConst.YES means the
		// lookup succeeded, and the data bundle then carries the user fields.
		checkAccountHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();

					if (msg.what == LesConst.YES) {
						long uid = Utils.toLongValue(bundle
								.getString(AppConst.USER_ID));

						// A uid of 0 means no account is linked to this social id, so the user is
						// asked whether to register one.
						if (uid == 0) {
							View confirmDialogViewSns = LayoutInflater.from(
									context).inflate(
									R.layout.confirm_dialog_social, null);
							final CommonDialog confirmDialogView = new CommonDialog(
									context, confirmDialogViewSns);
							TextView cancelBtn = (TextView) confirmDialogViewSns
									.findViewById(R.id.cancelIt);
							TextView actionBtn = (TextView) confirmDialogViewSns
									.findViewById(R.id.confirmIt);
							cancelBtn
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View paramView) {
											confirmDialogView.cancel();
											// Declining closes this screen as well as the dialog.
											finish();
										}
									});
							actionBtn
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View paramView) {
											confirmDialogView.cancel();

											// The sign-up screen receives the social type, open
											// id, nickname and extra info gathered by the SDK
											// callbacks.
											Bundle b = new Bundle();
											b.putString("sns_type", snsType);
											b.putString("open_id", openId);
											b.putString("nickname", nickname);
											b.putString("additional_info",
													additionalInfo);

											Intent intent = new Intent(
													LoginOptionsActivity.this,
													SignUpByUserNameActivity.class);
											intent.putExtras(b);
											startActivity(intent);
											finish();
										}
									});
							confirmDialogView.show();
						} else { // 现存的用户
							String uname = bundle.getString("uname");
							String picSmall = bundle.getString("uphoto");
							int hasLoginPhoto = Utils.toIntValue(bundle
									.getString("hasuphoto"));
							String uphone = bundle.getString("uphone");
							// An existing account: the profile from the reply goes into the shared
							// user state before silentLogin runs and before the uid is written to
							// a local file.
							AppConst.userState.setLoggedIn(true, uid, uname,
									picSmall, hasLoginPhoto, uphone);

							silentLogin();
							Utils.saveFile("log_uid.pntar.ini", "" + uid);

							Toast.makeText(
									LoginOptionsActivity.this,
									getResources().getString(
											R.string.login_congras),
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(
									LoginOptionsActivity.this,
									TabMainActivity.class);
							startActivity(intent);
							finish();
						}
					} else { // fail
						// A non-empty ERROR_500 text from the reply is shown as is; otherwise a
						// generic connection message appears.
						String error500 = msg.getData().getString(
								LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(LoginOptionsActivity.this,
									error500, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									LoginOptionsActivity.this,
									getResources().getString(
											R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Any exception while handling the reply, such as a failing parse or view
					// lookup, ends in one generic login-failure toast.
					Toast.makeText(LoginOptionsActivity.this, "很抱歉，登录失败！",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Define the Scope in a single place in your app.
	 */
	private static Scope buildScope() {
		// Requests the LinkedIn basic profile, share and email address scopes.
		return Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE,
				Scope.R_EMAILADDRESS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// QQ results go only to the Tencent SDK; every other result goes to the superclass and the
		// Weibo callback. LinkedIn's session manager receives every result regardless of this
		// branch.
		if (AppConst.SNS_QQ.equals(snsType) && mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			// 微博授权回调
			mWBAPI.authorizeCallback(requestCode, resultCode, data);
		}

		LISessionManager.getInstance(getApplicationContext())
				.onActivityResult(this, requestCode, resultCode, data);
	}

	private void setUpdateState() {
	}

	/**
	 * 跳转到用户名注册页面完成注册
	 */
	private void redirectToSignup() {
		// Passes the nickname and an empty email; this screen is not finished, so it stays beneath
		// the sign-up screen.
		Bundle b = new Bundle();
		b.putString("nickname", nickname);
		b.putString("email", "");

		Intent intent = new Intent(this, SignUpByUserNameActivity.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	private void qqLogin() {
		// Starts QQ login with the listed permission scopes; the result reaches BaseUIListener
		// once onActivityResult forwards it.
		mTencent.login(this,
				"get_user_info,get_simple_userinfo,get_user_profile,"
						+ "get_app_friends,upload_photo,add_share,add_topic,list_album,"
						+ "upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info"
						+ ",get_intimate_friends_weibo,match_nick_tips_weibo", mTencentListener);
	}

	/**
	 * Shares a fixed title, summary and image link to Qzone; ShareUiListener handles the outcome.
	 */
	private void qqShare() {
		Bundle params = new Bundle();
		params.putString("req_type", "1");
		params.putString("title", apiShareTitle);
		params.putString("summary", apiShareMsg);
		params.putString("targetUrl", "http://www.secondhand.example/image/sh_android.png");

		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add("http://www.secondhand.example/image/sh_android.png");
		params.putStringArrayList("imageUrl", imageUrls);

		mTencent.shareToQzone(this, params, new ShareUiListener());
	}

	/**
	 * Both cancel and completion lead to the sign-up screen; only an error keeps the user here,
	 * with a toast.
	 */
	private class ShareUiListener implements IUiListener {

		@Override
		public void onCancel() {
			redirectToSignup();
		}

		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
			redirectToSignup();
		}

		@Override
		public void onError(com.tencent.tauth.UiError e) {
			Toast.makeText(LoginOptionsActivity.this, "信息提取失败",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 获取QQ用户信息
	 */
	private void getQQUserInfo() {
		// Requests the profile with the current QQ token; the reply arrives in UserInfoUiListener.
		UserInfo qqUserInfo = new UserInfo(context, mTencent.getQQToken());
		qqUserInfo.getUserInfo(new UserInfoUiListener());
	}

	private class UserInfoUiListener implements IUiListener {

		@Override
		public void onCancel() {
			Toast.makeText(LoginOptionsActivity.this, "操作已取消", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		/**
		 * Stores the QQ nickname for the sign-up bundle; a missing nickname key only shows a toast
		 * and leaves nickname unchanged.
		 */
		protected void doComplete(JSONObject values) {
			try {
				nickname = values.getString("nickname");
			} catch (JSONException e) {
				Toast.makeText(LoginOptionsActivity.this, "信息提取失败",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError(com.tencent.tauth.UiError e) {
			Toast.makeText(LoginOptionsActivity.this, "信息提取失败",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 腾迅QQ登陆
	 * 
	 */
	private class BaseUIListener implements IUiListener {

		@Override
		public void onCancel() {
			Toast.makeText(LoginOptionsActivity.this, "操作已取消", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		/**
		 * The openid from the login response drives both the profile request and the server
		 * account check; a response without an openid key throws, and only a toast is shown, with
		 * no account check.
		 */
		protected void doComplete(JSONObject values) {
			try {
				openId = values.getString("openid");
				getQQUserInfo();
				checkAccount(openId);
			} catch (Exception e) {

				Toast.makeText(LoginOptionsActivity.this, "信息提取失败",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError(com.tencent.tauth.UiError e) {
			Toast.makeText(LoginOptionsActivity.this, "信息提取失败",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Runs the CheckSocialIdWS network request on a new thread, since Android rejects network
	 * calls on the main thread. It wraps the result into a Message and posts it to
	 * checkAccountHandler, so the UI work runs in handleMessage rather than on the worker.
	 * checkAccountHandler is assigned in onCreate, before any click can reach here.
	 */
	private void checkAccount(final String openId) {
		try {
			Thread mResumeThread = new Thread() {
				public void run() {
					String result = new CheckSocialIdWS().request(context,
							openId);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					checkAccountHandler.sendMessage(msg);
				}
			};
			mResumeThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
