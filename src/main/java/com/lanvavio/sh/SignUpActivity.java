/*
 * Registers a new account from a nickname, email and password, or carries on a QQ or Weibo
 * sign-in. Submitting the form checks the input locally, then calls SignUpWS on a background
 * thread and posts the wrapped reply to postHandler, which on success logs in silently and opens
 * TabMainActivity. A Weibo authorization sets openId and additionalInfo and calls checkAccount,
 * whose handler either logs in the linked user or offers to register by relaunching this activity
 * with the social identity in its extras. QQ login shares to Qzone, fetches the nickname, then
 * relaunches this activity with it, and snsType decides which SDK receives onActivityResult.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.lanvavio.sh.webservice.endpoint.SignUpWS;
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

public class SignUpActivity extends ActivityBase {
  /**
   * Holds the activity as a Context so the anonymous listeners, handlers and worker threads below
   * can pass it to SDKs and web services.
   */
  private final Context context = this;
  
  private ImageView backBtnView;
  private Button submitBtn;
  private EditText nickNameInpView;
  private EditText userNameInpView;
  private EditText passInpView;
  private TextView termsLinkView;
  private TextView privacyLinkView;
  private Button loginBtnView;
  private Button weixinBtnView;
  private ImageView qqBtnView;
  private ImageView weiboBtnView;

  //下面是2个handler
  //处理注册返回
  private Handler postHandler;
  //处理账户检查结果
  private Handler checkAccountHandler;

  /**
   * Filled from the launch extras and used to prefill the nickname input; the "" default keeps
   * setText from receiving null.
   */
  private String nicknameParam = "";
  private String email = "";
  
  //qq分享到空间参数
  private String apiShareTitle = "二手集，你的闲置交易好帮手";
  private String apiShareMsg = "二手集是一个闲置物品交易市场，买卖闲置就上二手集。扫描二维码免费下载安装二手集APP，开始美妙的淘宝之旅。";
  
  private IUiListener mTencentListener = new BaseUIListener();
  /**
   * Only UserInfoUiListener assigns this field, after a QQ login, and it is forwarded when
   * relaunching; the local variable of the same name in signUp shadows it.
   */
  private String nickname = "";
  //第三方平台的用户标识，用于回传
  private String openId = null;
  //标识是否是第三方登陆的，如果是，值为对应的SNS类型
  private String snsType = null;
  //存放有用的信息
  private String additionalInfo = null;
  
  /**================== 初始化微信、QQ、微博的sdk，及相应的授权操作   开始===================**/
  //微博授权获得的token
  private Oauth2AccessToken mAccessToken;
  //微博授权信息
  private AuthInfo mAuthInfo;
  private Tencent mTencent;
  //微博SDK用户信息接口
  private UsersAPI mUsersAPI;
  
  /**
   * QQ登录的回调交给Tencent处理，其余交给微博SDK
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result goes to Tencent only when QQ was the last chosen platform and an instance exists,
    // and the early return stops the Weibo callback from handling it too; every other case,
    // including a null snsType, reaches the base class and the Weibo callback.
    if (AppConst.SNS_QQ.equals(snsType) ){
      if (mTencent != null ) {
        mTencent.onActivityResult(requestCode, resultCode, data);
        return;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
    mWBAPI.authorizeCallback(requestCode, resultCode, data);
  }
  
  /**
   * QQ分享结束后，带着昵称转到注册界面
   */
  private void redirectToSignup() {
    Bundle bundle = new Bundle();
    bundle.putString("nickname", nickname);
    bundle.putString("email", "");
    Intent registIntent = new Intent(this, SignUpActivity.class);
    registIntent.putExtras(bundle);
    startActivity(registIntent);
  }
  
  /**
   * QQ登录
   */
  private void qqLogin() {
    // The scopes are sent as one comma-separated string, and mTencentListener, a BaseUIListener,
    // receives the login result.
    mTencent.login(this, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,"
              +"upload_photo,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,"
              +"get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo",
              mTencentListener);
  }
  
  /**
   * 在QQ登录成功后执行分享操作
   */
  private void qqShare() {
    //分享类型
    Bundle params = new Bundle();
    params.putString("req_type", "1");
    params.putString("title", apiShareTitle);
    params.putString("summary", apiShareMsg);
    params.putString("targetUrl", "http://www.secondhand.example/image/sh_android.png");
    ArrayList<String> imageUrls = new ArrayList<String>();
    imageUrls.add("http://www.secondhand.example/image/sh_android.png");
    params.putStringArrayList("imageUrl", imageUrls);
    // ShareUiListener routes both completion and cancel to redirectToSignup, so the flow goes on
    // whether or not the user shares; only onError stops it.
    mTencent.shareToQzone(this, params, new ShareUiListener());
  }
  
  /**
   * QQ登录成功后，获取用户信息
   */
  private void getQQUserInfo() {
    // Uses the token that mTencent holds from the login that just finished, so this must run only
    // after a successful login callback.
    UserInfo info = new UserInfo(context, mTencent.getQQToken());
    info.getUserInfo(new UserInfoUiListener());
  }
  
  /**
   * 分享后跳转回来后执行
  */
  private class ShareUiListener implements IUiListener {
    /**
     * The response content is ignored; reaching this callback is all that matters.
     */
    protected void doComplete(JSONObject values) {
      redirectToSignup();
    }
    @Override
    public void onError(com.tencent.tauth.UiError e) {
      Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onCancel() {
      redirectToSignup();
    }
    @Override
    public void onComplete(Object response) {
      // The cast expects the SDK to deliver a JSONObject; any other type would throw
      // ClassCastException inside the callback.
      doComplete((JSONObject)response);
    }
  }
  
  /**
   * 获取用户信息后执行
   */
  private class UserInfoUiListener implements IUiListener {
    protected void doComplete(JSONObject values) {
      try {
        // If the key is missing, the field keeps its previous value, which is "" until a lookup
        // succeeds.
        nickname = values.getString("nickname");
      } catch (JSONException e) {
        Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
      }
    }
    @Override
    public void onError(com.tencent.tauth.UiError e) {
      Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancel() {
      Toast.makeText(SignUpActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onComplete(Object response) {
      doComplete((JSONObject)response);
    }
  }
  /**
  * 登陆后执行
  */
  private class BaseUIListener implements IUiListener {
    /**
     * Both requests start here and complete independently, so the nickname reaches
     * redirectToSignup only if UserInfoUiListener has stored it before the share callback fires.
     */
    protected void doComplete(JSONObject values) {
      try {
        //推送至QQ空间
        qqShare();
        getQQUserInfo();
      } catch (Exception e) {
        Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
      }
    }
    @Override
    public void onError(com.tencent.tauth.UiError e) {
      Toast.makeText(SignUpActivity.this, "信息提取失败", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancel() {
      Toast.makeText(SignUpActivity.this, "操作已取消", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onComplete(Object response) {
      doComplete((JSONObject)response);
    }

  }
  
  /**
   * 初始化微博SDK，用在每次API用到授权的地方
   */
  private void initSdk() {
    //初始化AuthInfo
    mAuthInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK),
            "http://www.secondhand.example/login",
            "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,"
            +"statuses_to_me_read,follow_app_official_microblog,invitation_write");
    
    // startAuth and onActivityResult both use mWBAPI, so initSdk, called from onCreate, has to run
    // before either.
    mWBAPI = WBAPIFactory.createWBAPI(this);
    mWBAPI.registerApp(this, mAuthInfo);
  }
  
  /**
   * 启动sdk的授权
   */
  private void startAuth() {
    // The authorization result reaches this listener through mWBAPI.authorizeCallback in
    // onActivityResult.
    mWBAPI.authorize(new WbAuthListener() {
      @Override
      public void onComplete(Oauth2AccessToken token) {
        mAccessToken = token;
        // 创建微博API接口类对象
        mUsersAPI = new UsersAPI(context, AppConst.KVS.get(AppConst.WEIBO_AK), mAccessToken);

        // An invalid session ends the flow here without a toast or an account check.
        if (mAccessToken.isSessionValid()) {
          Toast.makeText(SignUpActivity.this, R.string.weibosdk_toast_auth_success,Toast.LENGTH_SHORT).show();
          // Parsing and re-concatenating turns the uid into canonical digits, so "123" gives
          // openId "123" and additionalInfo {"id":123}; a non-numeric uid throws
          // NumberFormatException.
          long lid = Long.parseLong(mAccessToken.getUid());
          //将long id 转成string
          openId = "" + lid;
          //把lid包装成json格式存储在附加信息中
          additionalInfo = "{\"id\":"+lid+"}";
          // The lookup runs off the main thread, and its result arrives in checkAccountHandler.
          checkAccount(openId);
        }
      }
      @Override
      public void onError(UiError uiError) {
        Toast.makeText(SignUpActivity.this, "微博授权出错", Toast.LENGTH_SHORT).show();
      }
      @Override
      public void onCancel() {
        Toast.makeText(SignUpActivity.this, "微博授权取消", Toast.LENGTH_SHORT).show();
      }
    });
  }
  /** =============================== 微博 登陆结束了哈！ ====================================*/
  
  private View.OnClickListener activityListener = new View.OnClickListener() {
    // Every control registered in onCreate shares this listener, which dispatches on the view id.
    public void onClick(View v) {
      if (R.id.backBtn == v.getId()) {
        back();
      } else if (R.id.submitBtn == v.getId()) {
        signUp();
      } else if (R.id.termsLink == v.getId()) {
        // The link addresses come from string resources and open in whichever app handles
        // ACTION_VIEW.
        Uri uri = Uri.parse(getResources().getString(R.string.terms_web_link));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } else if (R.id.privacyLink == v.getId()) {
        Uri uri = Uri.parse(getResources().getString(R.string.privacy_web_link));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } else if (R.id.loginBtn == v.getId()) {
        Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
        startActivity(loginIntent);
      } else if (R.id.weixinBtn == v.getId()) {
        Intent intentLogin = new Intent(SignUpActivity.this, FindPassActivity.class);
        startActivity(intentLogin);
      }
      //qq三方登陆
      else if (R.id.qqBtn == v.getId()) {
        // snsType must be set before the login starts, because onActivityResult reads it to route
        // the result to Tencent.
        snsType = AppConst.SNS_QQ;
        // A new Tencent instance is created only when the current session is invalid; a valid
        // session keeps the existing instance.
        if (!mTencent.isSessionValid())//检测session是否有效
          mTencent = Tencent.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
        qqLogin();
      }
      //微博三方登陆
      else if (R.id.weiboBtn == v.getId()) {
        // With snsType set to Weibo, onActivityResult skips the Tencent branch and reaches the
        // Weibo callback.
        snsType = AppConst.SNS_SINA_WEIBO;
        startAuth();
      }
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup);
    // The session id goes into the global user state before any sign-up or account-check request
    // is made.
    String sessionId = Utils.getSessionId();
    AppConst.userState.setSessionId4New(sessionId);
    //初始化微信sdk
    wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
    
    //初始化微博的sdk
    initSdk();
    //初始化qq的sdk
    mTencent = Tencent.createInstance(AppConst.QQ_AP_ID, getApplicationContext());
    //登陆时的一些参数
    Intent intentParams = this.getIntent();
    // Extras are present when redirectToSignup or the register dialog relaunches this activity;
    // null for snsType and openId means a plain email sign-up.
    if (intentParams != null) {
      //snsType openId 是第三方登陆的，如果是第一方，相当于是注册，那么下面这两个值都为null
      snsType = Utils.toStringValue(intentParams.getStringExtra("sns_type"), null);
      openId = Utils.toStringValue(intentParams.getStringExtra("open_id"), null);
      //用户的昵称，用于显示
      nicknameParam = Utils.toStringValue(intentParams.getStringExtra("nickname"), "");
      //预填到邮箱输入框的email
      email = Utils.toStringValue(intentParams.getStringExtra("email"), "");
      //存放一些第三方返回的信息
      additionalInfo = Utils.toStringValue(intentParams.getStringExtra("additional_info"), null);
    }

    // Each view is looked up after setContentView and given the shared click listener, except the
    // inputs, which are only prefilled.
    backBtnView = (ImageView)this.findViewById(R.id.backBtn);
    backBtnView.setOnClickListener(activityListener);
    submitBtn = (Button)this.findViewById(R.id.submitBtn);
    submitBtn.setOnClickListener(activityListener);
    weixinBtnView = (Button)this.findViewById(R.id.weixinBtn);
    weixinBtnView.setOnClickListener(activityListener);
    qqBtnView = (ImageView)this.findViewById(R.id.qqBtn);
    qqBtnView.setOnClickListener(activityListener);
    weiboBtnView = (ImageView)this.findViewById(R.id.weiboBtn);
    weiboBtnView.setOnClickListener(activityListener);
    nickNameInpView = (EditText)this.findViewById(R.id.nickNameInp);
    nickNameInpView.setText(nicknameParam);
    userNameInpView = (EditText)this.findViewById(R.id.userNameInp);
    userNameInpView.setText(email);
    passInpView = (EditText)this.findViewById(R.id.passInp);
    termsLinkView = (TextView)this.findViewById(R.id.termsLink);
    termsLinkView.setOnClickListener(activityListener);
    privacyLinkView = (TextView)this.findViewById(R.id.privacyLink);
    privacyLinkView.setOnClickListener(activityListener);
    loginBtnView = (Button)this.findViewById(R.id.loginBtn);
    loginBtnView.setOnClickListener(activityListener);
    
    // Receives the Message that MsgWrapper.wrap builds from the SignUpWS reply; what equal to
    // LesConst.YES means the account was created.
    postHandler = new MessageHandler() {
      @Override
      public void handleMessage(Message msg) {
        try {
          if (msg.what == LesConst.YES) {
            Toast.makeText(SignUpActivity.this, getResources().getString(R.string.signup_congras), Toast.LENGTH_SHORT).show();
            silentLogin();
            Intent intent = new Intent(SignUpActivity.this,TabMainActivity.class);
            startActivity(intent);
          } else {
            // Collects the field errors under the nickname, interest, user-name and password keys,
            // each preceded by a space; a lone user-name error "taken" gives " taken".
            StringBuffer sb = new StringBuffer();
            String errTmp = msg.getData().getString(LesConst.NICKNAME);
            if (!Utils.isNullOrEmpty(errTmp)) {
              sb.append(" ");
              sb.append(errTmp);
            }
            errTmp = msg.getData().getString(LesConst.INTEREST);
            if (!Utils.isNullOrEmpty(errTmp)) {
              sb.append(" ");
              sb.append(errTmp);
            }
            errTmp = msg.getData().getString(LesConst.USER_NAME);
            if (!Utils.isNullOrEmpty(errTmp)) {
              sb.append(" ");
              sb.append(errTmp);
            }
            errTmp = msg.getData().getString(LesConst.PASS);
            if (!Utils.isNullOrEmpty(errTmp)) {
              sb.append(" ");
              sb.append(errTmp);
            }
            // An empty builder means the reply carried no field errors, so the
            // connection-unavailable message is shown.
            if (!Utils.isNullOrEmpty(sb.toString())) {
              Toast.makeText(SignUpActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(SignUpActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE) , Toast.LENGTH_SHORT).show();
              
            }
          }
        } catch (Exception e) {
          // Any exception while handling the reply becomes a generic failure toast instead of
          // escaping the handler.
          Toast.makeText(SignUpActivity.this, "抱歉, 注册失败" , Toast.LENGTH_SHORT).show();
        }
      }
    };
    
    // Handles the CheckSocialIdWS reply. With what equal to YES, a USER_ID of 0 means no account
    // is linked to the openId, and any other id means one is.
    checkAccountHandler = new MessageHandler() {
      @Override
      public void handleMessage(Message msg) {
        try {
          Bundle b = msg.getData();
          if (msg.what == LesConst.YES) {
            long userIdNew = Utils.toLongValue(b.getString(AppConst.USER_ID));
            if (userIdNew == 0) {
              //执行注册的弹出框
              final View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_social, null);
              final CommonDialog confirmDialogView = new CommonDialog(context, view);
              TextView btnView = (TextView)view.findViewById(R.id.cancelIt);
              btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Declining closes the dialog and finishes this activity.
                  confirmDialogView.cancel();
                  SignUpActivity.this.finish();
                }
              });
              btnView = (TextView)view.findViewById(R.id.confirmIt);
              btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  confirmDialogView.cancel();
                  // Relaunches this activity with the identity as extras, so the new instance's
                  // signUp sends snsType, openId and additionalInfo; the nickname sent is whatever
                  // a QQ user-info call stored, or "".
                  Bundle params = new Bundle();
                  params.putString("sns_type", snsType);
                  params.putString("open_id", openId);
                  params.putString("nickname", nickname);
                  params.putString("additional_info", additionalInfo);
                  
                  Intent intent = new Intent(SignUpActivity.this, SignUpActivity.class);
                  intent.putExtras(params);
                  startActivity(intent);
                  SignUpActivity.this.finish();
                }
              });
              confirmDialogView.show();
            } else {
              //执行登陆
              String userNameNew = b.getString("uname");
              String userPhotoNew = b.getString("uphoto");
              int hadPhotoNew = Utils.toIntValue(b.getString("hasuphoto"));
              String userPhone = b.getString("uphone");
              //修改全局变量里的数据
              AppConst.userState.setLoggedIn(true, userIdNew, userNameNew, userPhotoNew, hadPhotoNew, userPhone);
              
              silentLogin();
              //记住用户id
              Utils.saveFile("log_uid.pntar.ini", userIdNew + "");
              
              Toast.makeText(SignUpActivity.this, getResources().getString(R.string.login_congras), Toast.LENGTH_SHORT).show();
              Intent intent = new Intent(SignUpActivity.this,TabMainActivity.class);
              startActivity(intent);
              SignUpActivity.this.finish();
            }
          } else {
            // A failed check shows the server's ERROR_500 text when present, otherwise the
            // connection-unavailable message.
            String errTmp = msg.getData().getString(LesConst.ERROR_500);
            if (!Utils.isNullOrEmpty(errTmp)) {
              Toast.makeText(SignUpActivity.this, errTmp, Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(SignUpActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE) , Toast.LENGTH_SHORT).show();
              
            }
          }
        } catch (Exception e) {
          Toast.makeText(SignUpActivity.this, "很抱歉，登录失败！" , Toast.LENGTH_SHORT).show();
        }
      }
    };
    
  }
  
  private void signUp() {
    // Spaces are removed everywhere in the nickname, so " a b " becomes "ab", while the email and
    // password are only trimmed at the ends.
    final String nickname = nickNameInpView.getText().toString().replace(" ", "");
    final String email = userNameInpView.getText().toString().trim();
    final String password = passInpView.getText().toString().trim();
    
    // The checks run in order: nickname, email present, email format, then password. The first
    // failure shows a toast, focuses its field and returns before any network call.
    if (Utils.isNullOrEmpty(nickname)) {
      Toast.makeText(this, "请填写用户名", Toast.LENGTH_LONG).show();
      nickNameInpView.requestFocus();
      return;
    }
    if (Utils.isNullOrEmpty(email)) {
      Toast.makeText(this, "请填写邮箱", Toast.LENGTH_LONG).show();
      userNameInpView.requestFocus();
      return;
    }
    if (!Validator.validateEmail(email)) {
      Toast.makeText(this, "邮箱格式错误", Toast.LENGTH_LONG).show();
      userNameInpView.requestFocus();
      return;
    }
    if (!Validator.validatePassword(password)) {
      Toast.makeText(this, "密码必须为6-16位的数字、字母或'_'组合", Toast.LENGTH_LONG).show();
      passInpView.requestFocus();
      return;
    }
    
    // The purposes argument contains only LesConst.NO1.
    StringBuffer sb = new StringBuffer();
    sb.append(LesConst.NO1);
    Utils.saveFile("log_ui.sh.ini", Utils.encodeUTF8(email) + LesConst.OBJECT_SP + Utils.encodeUTF8(password));
    
    final String purposes = sb.toString();
    try {
      // The request blocks, so it runs on a worker thread and hands its result to postHandler; all
      // UI work happens in handleMessage.
      new Thread() {
        public void run() {
          SignUpWS client = new SignUpWS();
          
          // For a plain sign-up, snsType, openId and additionalInfo are null, and the mobile
          // argument is always empty.
          String msg = client.request(context, email, nickname, password, ""/*mobile*/, purposes, snsType, openId, additionalInfo);
          Message m = new Message();
          MsgWrapper.wrap(msg, m);
          postHandler.sendMessage(m);
          
        }
      }.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**检查三方登陆是否注册过,如果有，则执行自动登陆
   * @param openId 第三方平台的用户标识
   */
  private void checkAccount(final String openId) {
    try {
      new Thread() {
        public void run() {
          // Follows the same worker-thread pattern as signUp, with checkAccountHandler receiving
          // the reply.
          CheckSocialIdWS client = new CheckSocialIdWS();
          
          String msg = client.request(context, openId);
          Message m = new Message();
          MsgWrapper.wrap(msg, m);
          checkAccountHandler.sendMessage(m);
          
        }
      }.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
