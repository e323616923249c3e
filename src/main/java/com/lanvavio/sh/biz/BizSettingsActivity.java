/*
 * Lets a merchant view and edit a business's settings: name, description, category, WeChat ID and
 * phone. onCreate first starts PullCatsThread to fetch the category list. catsRespHandler keeps
 * that list and then starts PullThread to fetch the business. respHandler closes the loading
 * dialog and fills the form through readResults. save() checks the fields and posts them on a
 * worker thread, and postHandler opens BizAccountActivity on success. When a pro_code extra is
 * present, saveResults buys a membership, and memberSaveHandler reports the outcome.
 */
package com.lanvavio.sh.biz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.lanvavio.sh.webservice.endpoint.biz.SaveBizInfoWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.sh.webservice.endpoint.profile.BuyMembershipWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBizWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BizSettingsActivity extends ActivityBase {
	public Dialog loadingDialog;
	
	/**
	 * Lets the anonymous handlers and threads pass the activity as a Context, since inside them
	 * `this` is the inner object.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	
	private TextView saveBtnView;  
	private EditText bizNameView;
	private EditText bizDescView;
	private EditText catInpView;
	private EditText bizWeixinView;
	private EditText bizPhoneView;
	private ImageView refreshBtnView;
	private LinearLayout homeTabsWrapView;
	
	private Handler respHandler;
	private String from;
	/**
	 * Parsed from the "biz_id" string extra with a fallback of 0; the business fetch, save,
	 * refresh and upload all send this value.
	 */
	private long bizId;
	
	private Handler catsRespHandler;
	
	private Handler postHandler;
	public Dialog progressDialog;
	
	private TextView openMembershipView;
	private Handler memberSaveHandler;
	
	/**
	 * Filled by readResults from "is_biz" and "is_biz_expired"; readResults treats 1 as true for
	 * both.
	 */
	private int isBizMember = 0;
	private int isBizMembershipExpired = 0;
	/**
	 * The "ms1" default lasts only when there is no intent, because any intent overwrites it with
	 * the pro_code extra, even when that extra is absent.
	 */
	public String proCode = "ms1";
	private String membershipVal;
	private String membershipExpire;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_settings);
        
        Intent intent = getIntent();
		if(intent != null) {
			proCode = intent.getStringExtra("pro_code");
			Bundle valBundle = intent.getExtras();
			if (valBundle != null) {
				bizId = Utils.toLongValue(valBundle.getString("biz_id"), 0);
				from = Utils.toStringValue("from", null); //来源
			}
		}
		if(bizId == 0) {
			Toast.makeText(this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
			back();
		}
		
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);
        
     // 会员按钮
        openMembershipView = (TextView) findViewById(R.id.openMembership);
        openMembershipView.setOnClickListener(activityListener);
        
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        bizNameView = (EditText) findViewById(R.id.bizName);
        bizDescView = (EditText) findViewById(R.id.bizDesc);
        catInpView = (EditText) findViewById(R.id.catInp);
        //设置不接受编辑框接受软键盘输入
        catInpView.setFocusable(false);
        catInpView.setFocusableInTouchMode(false);
        //弹出分类选择层
        catInpView.setOnClickListener(activityListener);
        
        bizWeixinView = (EditText) findViewById(R.id.bizWeixin);
        bizPhoneView = (EditText) findViewById(R.id.bizPhone);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
     // 有产品码时购买会员
     		if (!Utils.isNullOrEmpty(proCode)) {
     			saveResults();
     		}
        
     // 加载商户信息
    	respHandler = new MessageHandler() {	
			// Handles the business fetch reply. On success it fills the form; otherwise it opens
			// LoginActivity with a tip only when the reply carries LOGGED_IN, and any other
			// failure is ignored.
			public void handleMessage(Message msg) {
				try {
					//关闭进度框
					if(loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					
					int respCode = msg.what;
					Bundle dataBundle = msg.getData();
					
					if(respCode == LesConst.YES) {
						readResults(dataBundle);
					} else {
						String needLogin = dataBundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(needLogin)) {
							Bundle valBundle = new Bundle();
					    	
					    	valBundle.putString("tip", "请先登录你的帐户");
					    	
					    	Intent intent = new Intent(BizSettingsActivity.this, LoginActivity.class);
					    	intent.putExtras(valBundle);
					    	
					    	startActivity(intent);
						}
					}
				} catch(Exception e) {}
			}
    	};
    	
    	
    	catsRespHandler = new MessageHandler() {	
			// Keeps the category list only on success, but starts PullThread in every case, even
			// after an exception, so the business always loads after this reply.
			public void handleMessage(Message msg) {
				try {
					
					int respCode = msg.what;
					Bundle dataBundle = msg.getData();
					if(respCode == LesConst.YES) {
						catInfoSet = dataBundle.getString(LesConst.ALL_CATEGORIES);
					}
				} catch(Exception e) {}
				// The business is read after the categories, so that its saved category is found.
				new PullThread().start();
			}
    	};
    	
    	
    	// 会员开通结果
    	memberSaveHandler = new MessageHandler() {
			// On failure, the alert's OK button closes the whole screen instead of leaving the
			// user on the form.
			public void handleMessage(Message msg) {
				try {
					progressDialog.cancel();
					
					if(msg.what == LesConst.YES) {
						Toast.makeText(BizSettingsActivity.this, "会员已开通", Toast.LENGTH_LONG).show();
					} else {
						new AlertDialog.Builder(context).setTitle("警告")
								.setMessage("会员信息没保存成功，请及时联系客服微信：example_service")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
					}
				} catch(Exception e) {
					Toast.makeText(BizSettingsActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
    	};
    	
    	
    	// The dialog opened here stays up through both chained fetches and is closed only in
    	// respHandler.
    	loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
    	loadingDialog.show();
    	
    	//拉取分类信息
    	new PullCatsThread().start();
    	
    	
    	// 保存/存储
    	postHandler = new MessageHandler() {	
			// Failures are checked in order: a LOGGED_IN value opens the login popup, else a
			// server ERROR_500 text is shown as is, else a generic connection notice.
			public void handleMessage(Message msg) {
				try {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					
					Bundle dataBundle = msg.getData();
					if(msg.what == LesConst.YES) {
						//提示
						Toast.makeText(BizSettingsActivity.this, getResources().getString(R.string.biz_info_saved), Toast.LENGTH_SHORT).show();
						//信息已提交
						String bizIdRet = dataBundle.getString("biz_id");
						
						// The business page is opened with the biz_id returned by the server, not
						// the local bizId.
						Bundle businessBundle = new Bundle();
						businessBundle.putString("biz_id", bizIdRet); //跳至商户页面

				    	Intent bizIntent = new Intent(BizSettingsActivity.this, BizAccountActivity.class);
				    	bizIntent.putExtras(businessBundle);
				    	
				    	startActivity(bizIntent);
				    	finish();	
					} else {
						//未登录
						String needLogin = dataBundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(needLogin)) {
							popupLoginWindow(null);
						} else {
							String error_500 = dataBundle.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(error_500)) {
								Toast.makeText(BizSettingsActivity.this, error_500, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(BizSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch(Exception e) {
					Toast.makeText(BizSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
    	};
        
    }
    
	
    //拉取商户信息
  	private void pullData(Message msg) {
  		// If the request or the wrapping throws, the trace is printed and msg is sent as created,
  		// with no data.
  		try {
  			String result = new MyBizWS().request(context, bizId);
  			MsgWrapper.wrap(result, msg);
  		} catch(Exception ex) {
  			ex.printStackTrace();
  		}
  	}
    
    
  	/**
  	 * Started only by catsRespHandler, so the business is always read after the categories have
  	 * been fetched.
  	 */
  	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
  	
  
	// 从服务端拿到分类信息
	private void pullCatsData(Message msg) {
		try {
			String result = new ShowCategoryNavWS().request(context);
			MsgWrapper.wrap(result, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	class PullCatsThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}
  	

  	/**
  	 * Any key missing from the JSON makes getString or getInt throw, so the fields set before that
  	 * key stay filled and a load-failed toast is shown.
  	 */
  	private void readResults(Bundle dataBundle) {
  		String bizInfoStr = dataBundle.getString(AppConst.BIZ_INFO);
  		if(bizInfoStr == null)
  			return;
  			
  		try {
  			JSONObject bizInfo = new JSONObject(bizInfoStr);
  		
  			String name = bizInfo.getString("name");
  			bizNameView.setText(name == null ? "" : name);
  			
  			String desc = bizInfo.getString("desc");
  			bizDescView.setText(desc == null ? "" : desc);
  			
  			// 经营范围
  			String cat = bizInfo.getString("biz_cat");
  			// Matches the saved category against catInfoSet to set catName; this needs the
  			// category list that catsRespHandler stored first.
  			if (!Utils.isNullOrEmpty(cat)) {
  				parsePickedCatData(catInfoSet, cat);
  				catInpView.setText(catName);
  			}
  			
  			
  			
  			String bizWeixin = bizInfo.getString("biz_weixin");
  			bizWeixinView.setText(bizWeixin == null ? "" : bizWeixin);
  			
  			String bizPhone = bizInfo.getString("biz_phone");
  			bizPhoneView.setText(bizPhone == null ? "" : bizPhone);
  			
  			
  			//会员
  			isBizMember = bizInfo.getInt("is_biz");
  			isBizMembershipExpired = bizInfo.getInt("is_biz_expired");
  			membershipVal = bizInfo.getString("verify_type");
  			membershipExpire = bizInfo.getString("expire_time");
  
  			//到期时间
  			String expireText = "到期时间：" + membershipExpire;
  			
  			
  			// Example: is_biz=1 and is_biz_expired=0 give the text "到期时间：" plus expire_time and a
  			// button that cannot be clicked; is_biz=0, or is_biz=1 with expiry 1, shows the button
  			// as clickable; any other pair leaves it as it was.
  			if (isBizMember == 0 || (isBizMember == 1 && isBizMembershipExpired == 1)){
  				openMembershipView.setVisibility(View.VISIBLE);
  			} else if (isBizMember == 1 && isBizMembershipExpired == 0) {
  				openMembershipView.setText(expireText);
  				openMembershipView.setVisibility(View.VISIBLE);
  				openMembershipView.setClickable(false);
  			}
  			
  		} catch(Exception ex) {
  			Toast.makeText(BizSettingsActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
  		}
  		
  		
  		
  		
  	}
    
    
    /**
     * Checks the fields in a fixed order: name, description, category, phone, WeChat. The first
     * one that fails shows a toast, takes focus and stops the save, so no request is sent.
     */
    private void save() {
    	// Every space is removed, not just the outer ones: "Blue Cafe" becomes "BlueCafe". The
    	// description and WeChat ID get the same treatment.
    	String bizName = bizNameView.getText().toString().trim().replace(" ", "");
		
		if(Utils.isNullOrEmpty(bizName)) {
			Toast.makeText(this, "请填写品牌名称", Toast.LENGTH_SHORT).show();
			bizNameView.requestFocus();
			return;
		}
		
		String bizDesc = bizDescView.getText().toString().trim().replace(" ", "");
		
		if(Utils.isNullOrEmpty(bizDesc)) {
			Toast.makeText(this, "请填写品牌简介", Toast.LENGTH_SHORT).show();
			bizDescView.requestFocus();
			return;
		}
		
		// catId stays null until a category is known, either through the picker or from the saved
		// business.
		if (catId == null) {
			Toast.makeText(this, "请选择经营范围", Toast.LENGTH_SHORT).show();
			catInpView.requestFocus();
			return;
		}
		
		// The phone is only trimmed, so its inner spaces are kept.
		String bizPhone = bizPhoneView.getText().toString().trim();
		
		if(Utils.isNullOrEmpty(bizPhone)) {
			Toast.makeText(this, "请填写电话", Toast.LENGTH_SHORT).show();
			bizPhoneView.requestFocus();
			return;
		}
		
		String bizWeixin = bizWeixinView.getText().toString().trim().replace(" ", "");
		
		if(Utils.isNullOrEmpty(bizWeixin)) {
			Toast.makeText(this, "请填写微信", Toast.LENGTH_SHORT).show();
			bizWeixinView.requestFocus();
			return;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("biz_id", "" + bizId);
		params.put("biz_name", bizName);
		params.put("biz_desc", bizDesc);
		params.put("biz_cat", catId);
		params.put("biz_weixin", bizWeixin);
		params.put("biz_phone", bizPhone);
		// Every save sends the fixed type "biz" and subtype "offline_shop", whatever the business
		// was before.
		params.put("biz_type", "biz");
		params.put("biz_subtype", "offline_shop");
		
		// Looper.prepare lets code on this thread use Handlers and toasts. The looper is quit
		// before loop(), so loop() returns at once and the thread ends after the message is sent.
		new Thread() {
			public void run() {
				
				Looper.prepare();
				
				Message msg = new Message();
				pushData(msg, params);
				
				postHandler.sendMessage(msg);
				
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
		
		// The saving dialog is closed by postHandler when the reply arrives.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show();
    }
    
    
    private void pushData(Message msg, Map<String, String> params) {
		try {
  			String result = new SaveBizInfoWS().request(context, params);
  			MsgWrapper.wrap(result, msg);
  		} catch(Exception ex) {
  			ex.printStackTrace();
  		}
	}
    
    /**
     * Puts the current catName into the read-only category field; as an override, its caller
     * decides when it runs.
     */
    @Override
	protected void setCatsData() {
		catInpView.setText(catName);
	}
    
    private View.OnClickListener activityListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			
			if(R.id.backBtn == vid) {
				back();
				
			} else if (R.id.catInp == vid) {
				// The picker needs the list fetched by PullCatsThread; an empty list, or a failed
				// fetch, shows a toast instead.
				if (Utils.isNullOrEmpty(catInfoSet)) {
					Toast.makeText(BizSettingsActivity.this, "没有可选择的分类", Toast.LENGTH_SHORT).show();
					return;
				}
				
				//弹出分类选择面板
				parseCatsData(catInfoSet, catId);
			} else if(R.id.saveBtn == vid || R.id.openMembership == vid) {
				// The membership button also runs save(), so it posts the form and does not start
				// a purchase.
				save();
				
			} else if(R.id.refreshBtn == vid){
				// Opens a new copy of this screen with only biz_id, so the copy refetches
				// everything and, with no pro_code, does not buy a membership; the current screen
				// stays on the back stack.
				Bundle valBundle = new Bundle();
		    	
				valBundle.putString("biz_id", "" + bizId);
		    	
		    	Intent curr = new Intent(BizSettingsActivity.this, BizSettingsActivity.class);
		    	curr.putExtras(valBundle);
		    	
		    	startActivity(curr);
			}
		} 
	};
	
	/**
	 * Sends proCode to BuyMembershipWS on a worker thread and hands the wrapped reply to
	 * memberSaveHandler, while a saving dialog is shown meanwhile.
	 */
	private void saveResults() {
    	
    	new Thread() {
			public void run() {
				
				BuyMembershipWS siw = new BuyMembershipWS();
				String result = siw.request(context, proCode);
				
				Message msg = new Message();  
				MsgWrapper.wrap(result, msg);
				
				memberSaveHandler.sendMessage(msg);
			}
		}.start();
    	
		
    	progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		progressDialog.show(); 
	}
	
}
