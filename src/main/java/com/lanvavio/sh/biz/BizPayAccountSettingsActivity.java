/*
 * Shows a business's payout account (type, number and holder name) and lets the owner pick a type
 * and save it. onCreate reads biz_id from the intent and wires the views. It then starts
 * PullThread, which fetches the business info off the UI thread and posts it to respHandler;
 * readResults fills the fields from that response. Saving builds a parameter map, runs pushData on
 * another thread and lets postHandler route the outcome. payAccountType is the shared state: it is
 * set by readResults or by option taps, and read by save.
 */
package com.lanvavio.sh.biz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.biz.SavePayAccountWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBizWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @desc 店家后台-收款账户设置
 */
public class BizPayAccountSettingsActivity extends ActivityBase {

	/**
	 * Kept so the worker methods and dialog creation can pass the activity as a Context without
	 * qualifying this.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView saveBtnView;//保存按钮

	private TextView alipayOptView;
	private TextView bankOptView;
	private TextView othersOptView;
	private EditText accountNoView;
	private EditText accountNameView;
	
	private Handler respHandler;
	private ImageView refreshBtnView;
	private LinearLayout homeTabsWrapView;

	private Handler postHandler;
	public Dialog progressDialog;
	public Dialog loadingDialog;

	/**
	 * Parsed from the "biz_id" string extra; a value of 0 stops the screen in onCreate.
	 */
	private long bizId;
	/**
	 * Stays -1 until a type is loaded or tapped, and save refuses to submit while it is negative;
	 * real values come from the option views' tags.
	 */
	private int payAccountType = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_biz_pay_account_settings);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			bizId = Utils.toLongValue(bundle.getString("biz_id"), 0L);
		}
		
		// With no usable id no request can be built, so the screen goes back and return skips all
		// view setup.
		if(bizId == 0){
			Toast.makeText(BizPayAccountSettingsActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
			back();
			return;
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		saveBtnView = (TextView) findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		//顶栏广告相关
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);//广告根容器
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);//嵌入广告的容器
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);//关闭广告模块按钮
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		alipayOptView = (TextView) findViewById(R.id.alipayOpt);
		alipayOptView.setOnClickListener(activityListener);

		bankOptView = (TextView) findViewById(R.id.bankOpt);
		bankOptView.setOnClickListener(activityListener);

		othersOptView = (TextView) findViewById(R.id.othersOpt);
		othersOptView.setOnClickListener(activityListener);

		accountNoView = (EditText) findViewById(R.id.accountNo);//账号
		accountNameView = (EditText) findViewById(R.id.accountName);//户名

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		homeTabsWrapView = (LinearLayout)findViewById(R.id.homeTabsWrap);
		
		// Cancels the loading dialog first so it closes whatever the outcome. A non-empty
		// LOGGED_IN value means the session is missing and opens LoginActivity with a tip. Any
		// other failure shows the connection toast, and exceptions here are swallowed silently.
		respHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					if(loadingDialog != null && loadingDialog.isShowing()){
						loadingDialog.cancel();//关闭载入数据进度提示框
					}
					int dataLabel = msg.what;
					Bundle bundle = msg.getData();
					if(dataLabel == LesConst.YES){
						readResults(bundle);
					}else if(!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))){
						//用户未登录或登录已超时，转到登录界面
						Bundle loginBundle = new Bundle();
						loginBundle.putString("tip", "请先登录你的帐户");
						Intent intent = new Intent(BizPayAccountSettingsActivity.this, LoginActivity.class);
						intent.putExtras(loginBundle);
						startActivity(intent);
					}else{
						Toast.makeText(BizPayAccountSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception ex){
				}
			}
		};
		// The fetch runs off the UI thread, and its Message comes back through respHandler.
		new PullThread().start();

		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
		loadingDialog.show();

		// On success it opens BizAccountActivity with the same biz_id and finishes this screen. On
		// failure it checks in order: a missing login opens the login popup, then a server
		// ERROR_500 text is shown as is, and otherwise the generic connection toast appears.
		postHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try{
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.cancel();//关闭进度提示框
					}

					int opsRes = msg.what;
					Bundle data = msg.getData();

					if(opsRes == LesConst.YES){
						//保存账户成功
						Bundle bundle = new Bundle();
						bundle.putString("biz_id", bizId+"");
						Intent intent = new Intent(BizPayAccountSettingsActivity.this, BizAccountActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}else{//操作失败
						String LoggedIn = data.getString(LesConst.LOGGED_IN);
						//用户未登录或登录已超时
						if(!Utils.isNullOrEmpty(LoggedIn)){
							popupLoginWindow(null);
							return;
						}
						
						String opsInfo500 = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(opsInfo500)){
							Toast.makeText(BizPayAccountSettingsActivity.this, opsInfo500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(BizPayAccountSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception ex){
					// Any exception while routing the reply shows the posting-failed toast
					// instead.
					Toast.makeText(BizPayAccountSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	}

	/**
	 * Fills m from the MyBizWS response via MsgWrapper.wrap. If the request throws, the trace is
	 * printed and the caller still sends m.
	 */
	private void pullData(Message m){
		try{
			MyBizWS lesws = new MyBizWS();
			String retMap = lesws.request(context, bizId);
			MsgWrapper.wrap(retMap, m);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Runs pullData on a background thread and always hands the Message to respHandler, even when
	 * pullData caught an exception.
	 */
	class PullThread extends Thread{
		public void run(){
			Message m = new Message();
			BizPayAccountSettingsActivity.this.pullData(m);
			respHandler.sendMessage(m);
		}
	}
	
	/**
	 * Reads the BIZ_INFO JSON string and returns early if it is absent. The option whose tag
	 * matches biz_pa_type is coloured red; for example, biz_pa_type "1" and a bankOpt tag of 1
	 * turns bankOpt red. With org.json, a missing key makes getString throw, so the catch shows
	 * the load-failed toast and skips the remaining fields.
	 */
	private void readResults(Bundle b){
		String bizInfo = b.getString(AppConst.BIZ_INFO);
		if(bizInfo==null){
			return;
		}
		
		try {
			JSONObject jsonObj = new JSONObject(bizInfo);
			
			String bizPaType = jsonObj.getString("biz_pa_type");
			if(bizPaType != null){
				payAccountType = Utils.toIntValue(bizPaType);
				if(Utils.toIntValue(alipayOptView.getTag()) == payAccountType)
					alipayOptView.setTextColor(this.getResources().getColor(R.color.mred));
				if(Utils.toIntValue(bankOptView.getTag()) == payAccountType)
					bankOptView.setTextColor(this.getResources().getColor(R.color.mred));
				if(Utils.toIntValue(othersOptView.getTag()) == payAccountType)
					othersOptView.setTextColor(this.getResources().getColor(R.color.mred));
			}
			
			String bizPaNo = jsonObj.getString("biz_pa_no");
			accountNoView.setText(bizPaNo==null?"":bizPaNo);
			String bizPaName = jsonObj.getString("biz_pa_name");
			accountNameView.setText(bizPaName==null?"":bizPaName);
		}catch(Exception e){
			
			Toast.makeText(BizPayAccountSettingsActivity.this,"数据加载失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Validates only that a type was chosen, then submits the form in the background.
	 */
	private void save(){
		if(payAccountType < 0){
			Toast.makeText(BizPayAccountSettingsActivity.this,"请选择收款账号类型", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Both values are trimmed, and empty strings are sent without further checks.
		String bizPaNo = accountNoView.getText().toString().trim();
		String bizPaName = accountNameView.getText().toString().trim();
		
		final Map<String, String> params = new HashMap<String, String>();
		params.put("biz_id", bizId+"");
		params.put("pa_type", payAccountType+"");
		params.put("pa_no", bizPaNo);
		params.put("pa_name", bizPaName);
		
		// quit is called before loop, so loop returns at once and the thread ends after sending.
		new Thread(){
			public void run(){
				Looper.prepare();
				Message m = new Message();
				pushData(m, params);
				postHandler.sendMessage(m);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();

		// Shown after the thread starts; postHandler cancels it when the reply arrives.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();

	}

	private void pushData(Message m, Map<String, String> p){
		try{
			SavePayAccountWS lesws = new SavePayAccountWS();
			String retMap = lesws.request(context, p);
			MsgWrapper.wrap(retMap, m);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Dispatches clicks by view id, and each branch returns so only one action runs per click.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){
				back();//返回上一界面	
				return;
			}
			
			// Greys all three options and then reds the tapped one, so at most one option is
			// highlighted after a tap. The chosen type is read from the tapped view's tag.
			if(R.id.alipayOpt == v.getId() || R.id.bankOpt == v.getId() || R.id.othersOpt == v.getId()){
				alipayOptView.setTextColor(BizPayAccountSettingsActivity.this.getResources().getColor(R.color.middle_grey));
				bankOptView.setTextColor(BizPayAccountSettingsActivity.this.getResources().getColor(R.color.middle_grey));
				othersOptView.setTextColor(BizPayAccountSettingsActivity.this.getResources().getColor(R.color.middle_grey));
				
				TextView optView = (TextView) v;
				optView.setTextColor(BizPayAccountSettingsActivity.this.getResources().getColor(R.color.mred));
				
				payAccountType = Utils.toIntValue(v.getTag()); 
				return;
			}

			if(R.id.saveBtn == v.getId()){
				//保存操作
				save();
				return;
			}

			// Restarts this activity with the same biz_id, which repeats the fetch in onCreate,
			// and finishes the current instance.
			if(R.id.refreshBtn == v.getId()){
				//重新加载当前页面
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", bizId+"");
				Intent intent = new Intent(BizPayAccountSettingsActivity.this, BizPayAccountSettingsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				return;
			}
			
		}
	};

}
