/*
 * Shows and edits a business profile (name, description, category, WeChat, phone) and shows or
 * buys its membership. onCreate wires the views and may start a membership purchase when a product
 * code arrives in the intent. It then starts PullThread to load the record through ShowBizWS, and
 * respHandler fills the form via readResults. Saving validates the form in save(), posts it
 * through SaveBizInfoWS on a worker thread and hands the reply to postHandler. Each web call runs
 * off the main thread, is wrapped into a Message by MsgWrapper and is sent to one of three
 * handlers, which close the matching dialog and update the UI.
 */
package com.lanvavio.sh.shop;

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
import com.lanvavio.sh.webservice.endpoint.profile.BuyMembershipWS;
import com.lanvavio.sh.webservice.endpoint.shop.SaveBizInfoWS;
import com.lanvavio.sh.webservice.endpoint.shop.ShowBizWS;

import java.util.HashMap;
import java.util.Map;

public class BizSettingsActivity extends ActivityBase {
	/**
	 * Kept so anonymous listeners, handlers and worker threads can build dialogs and web requests
	 * against this activity.
	 */
	private final Context context = this;
	
	/**
	 * Covers the initial load and is cancelled by respHandler when the record arrives.
	 */
	public Dialog loadingDialog;
	/**
	 * Shared by the save and membership flows; each flow replaces it with a new dialog before
	 * showing it, and its handler cancels whichever dialog the field holds at that time.
	 */
	public Dialog progressDialog;
	
	private Handler respHandler;
	
	private LinearLayout homeTabsWrapView;
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private EditText bizNameView;
	private EditText bizDescView;
	private EditText catInpView;
	private EditText bizWeixinView;
	private EditText bizPhoneView;
	private TextView saveBtnView;

	/**
	 * Defaults to ms1, but onCreate overwrites it with the pro_code extra whenever an intent
	 * exists, so it can become null; a non-empty value triggers a membership purchase at startup.
	 */
	public String proCode = "ms1";
	/**
	 * Parsed from the biz_id string extra with 0 as the fallback; used both for ShowBizWS and as
	 * the biz_id save parameter.
	 */
	private long bizId;
	private String from;
	private Handler postHandler;
	
	private TextView openMembershipView;
	@SuppressWarnings("unused")
	private String membershipVal;
	@SuppressWarnings("unused")
	private String membershipExpire;
	
	private Handler memberSaveHandler;
	
	/**
	 * Flags read from fields 13 and 14 of the record; together they decide how openMembershipView
	 * is shown.
	 */
	private int isBizMember = 0;
	private int isBizMembershipExpired = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_biz_settings);
		
		Intent intent = getIntent();
		if(null != intent) {
			proCode = intent.getStringExtra("pro_code");
			
			Bundle data = intent.getExtras();
			if (null != data) {
				this.bizId = Utils.toLongValue(data.getString("biz_id"), 0);
				this.from = Utils.toStringValue("from", null);
			}
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);        
         
        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);
        
        openMembershipView = (TextView) findViewById(R.id.openMembership);
        openMembershipView.setOnClickListener(activityListener);
         
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
    	bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
         
        bizNameView = (EditText) findViewById(R.id.bizName);
        bizDescView = (EditText) findViewById(R.id.bizDesc);
        
        catInpView = (EditText) findViewById(R.id.catInp);
        // The category field cannot take typed input; with focus disabled, a tap reaches
        // activityListener, which opens the category picker instead.
        catInpView.setFocusable(false);
        catInpView.setFocusableInTouchMode(false);
        catInpView.setOnClickListener(activityListener);
        
        bizWeixinView = (EditText) findViewById(R.id.bizWeixin);
        bizPhoneView = (EditText) findViewById(R.id.bizPhone);
    
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
		this.inflateBottomNavBar(0, homeTabsWrapView);
        
        // A product code in the launching intent means a membership is being bought, so the
        // purchase request starts at once.
        if(!Utils.isNullOrEmpty(proCode))
        	this.saveResults();
        
         
        // Handles the record loaded by PullThread.
        respHandler = new MessageHandler() {
     		@Override
    		public void handleMessage(Message msg) {
     			try {
     				if (null != loadingDialog && loadingDialog.isShowing()) {
     					loadingDialog.cancel();
					}
     				
     				int respVal = msg.what;
     				Bundle data = msg.getData();
     				// On failure the checks run in priority order: a login marker opens
     				// LoginActivity with a tip, then a 404 or 500 message is toasted, and anything
     				// else shows an alert whose OK button closes the activity.
     				if (respVal == LesConst.YES) {
     					readResults(data);
     				} else {
     					String logedIn = data.getString(LesConst.LOGGED_IN);
     					if (!Utils.isNullOrEmpty(logedIn)) {
	    			        Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent mainIntent = new Intent(BizSettingsActivity.this, LoginActivity.class);
							mainIntent.putExtras(bundle);
							BizSettingsActivity.this.startActivity(mainIntent);
	    			        return;
	    			    }
     					String error404 = data.getString(LesConst.ERROR_404);
     			        if(!Utils.isNullOrEmpty(error404)) {
     			        	Toast.makeText(BizSettingsActivity.this, error404, Toast.LENGTH_SHORT).show();
     			        	return;
     			        }
     			        String error500 = data.getString(LesConst.ERROR_500);
     			        if(!Utils.isNullOrEmpty(error500)) {
     			        	Toast.makeText(BizSettingsActivity.this, error500, Toast.LENGTH_SHORT).show();
     			        	return;
     			        }
     			        
     			        AlertDialog.Builder build = new AlertDialog.Builder(context);
     					build.setTitle("警告")
     					    .setMessage("本次连接不可用，请重新加载")
     					    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
						         public void onClick(DialogInterface dialog, int i) {
						        	 finish();
						         }
     					     }).show();
     				}
     			} catch(Exception e) {
     				// Any exception while applying the response ends in an alert that closes the
     				// activity, for example an index error in readResults when the record has too
     				// few fields.
     				AlertDialog.Builder build = new AlertDialog.Builder(context);
 					build.setTitle("警告")
 					    .setMessage("本次数据加载失败，请重新加载")
 					    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
					         public void onClick(DialogInterface dialog, int i) {
					        	 finish();
					         }
 					     }).show();
     			}
     		}
        };
        
  
        // Handles the membership purchase reply: success toasts that the membership is open, while
        // failure shows an alert whose OK button finishes the activity.
        memberSaveHandler = new MessageHandler() {
        	@Override
			public void handleMessage(Message msg) {
				try {
					progressDialog.cancel();
			        int code = msg.what;
			        if (code == LesConst.YES) {
			        	Toast.makeText(BizSettingsActivity.this, "会员已开通", Toast.LENGTH_LONG).show();
					} else {
						AlertDialog.Builder build = new AlertDialog.Builder(context);
						build.setTitle("警告")
	        			    .setMessage("会员信息没保存成功，请及时联系客服微信：demo_service")
	        			    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
							    public void onClick(DialogInterface dialog, int i) {
									 finish();
							     }
	        			    }).show();
					}
				} catch (Exception e) {
					Toast.makeText(BizSettingsActivity.this, LesConst.ACTION_FAILED, Toast.LENGTH_SHORT).show();
				}
			}
        };
        
        (new PullThread()).start(); 
         
        // On success the biz_id returned by the server is passed to BizAccountActivity and this
        // screen finishes. A login marker opens the login popup rather than LoginActivity, and
        // other failures toast the 500 message or a generic connection message.
        postHandler = new MessageHandler() {
	     	@Override
	    	public void handleMessage(Message resp) {
	     		try {
	     			if (null != progressDialog && progressDialog.isShowing()) {
	     				progressDialog.cancel();
					}
	     			
	     			Bundle data = resp.getData();
	     			int code = resp.what;
			        if (code == LesConst.YES) {
			        	Toast.makeText(BizSettingsActivity.this, "信息已提交，审核通过后发布", Toast.LENGTH_SHORT).show();
			        	
			        	String bizId = data.getString("biz_id");
			        	
			        	Bundle bundle = new Bundle();
				        bundle.putString("biz_id", bizId);
				        Intent bizAccountIntent = new Intent(BizSettingsActivity.this, BizAccountActivity.class);
				        bizAccountIntent.putExtras(bundle); 
				        BizSettingsActivity.this.startActivity(bizAccountIntent);
				        BizSettingsActivity.this.finish();
			        } else {
			        	String logedIn = data.getString(LesConst.LOGGED_IN);
			        	if (!Utils.isNullOrEmpty(logedIn)) {
			        		BizSettingsActivity.this.popupLoginWindow(null);
			    			return;
				        }
			        	
				        String error500 = data.getString(LesConst.ERROR_500);
				        if(!Utils.isNullOrEmpty(error500)) {
				        	Toast.makeText(BizSettingsActivity.this, error500, Toast.LENGTH_SHORT).show();
				        	return;
				        }
				        Toast.makeText(BizSettingsActivity.this, LesConst.CONN_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
			        }
	     		} catch(Exception e) {
	     			Toast.makeText(BizSettingsActivity.this, LesConst.DATA_POSTING_FAILED, Toast.LENGTH_SHORT).show();
	     		} 
	    	}
        };
        
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
    	loadingDialog.show();
	  }
	 
	 /**
	  * Runs on PullThread. Exceptions are only printed, so the Message is still sent to
	  * respHandler even when MsgWrapper never filled it.
	  */
	 private void pullData(Message message) {
		 try {
			MsgWrapper.wrap((new ShowBizWS()).request(context, bizId), message);
		} catch (Exception e) {
			e.printStackTrace();
		}  	 
	 }
	 
	 
	/**
	 * The record is one string split on LesConst.VALUE_SP, and fields are read by position: 1
	 * name, 4 description, 15 picked category, 7 WeChat, 8 phone, 13 member flag, 14 expired flag,
	 * 20 membership value, 21 expiry. A missing BIZ_INFO leaves the form untouched.
	 */
	private void readResults(Bundle data) {
		String bizInfo = data.getString(AppConst.BIZ_INFO);
		if(null == bizInfo)
	      	  return;
	     
	    String[] infoArr = bizInfo.split(LesConst.VALUE_SP); 
	     
	    String tmpData = Utils.decodeUTF8(infoArr[1]).trim();
	    tmpData = null == tmpData ? "" : tmpData;
	    bizNameView.setText(tmpData);    
	     
	    tmpData = Utils.decodeUTF8(infoArr[4]).trim();
	    tmpData = null == tmpData ? "" : tmpData;
	    bizDescView.setText(tmpData);
	     
	    // The full category list is kept in catInfoSet for later use by the picker. The picked
	    // category is resolved against this list to set catName, which is shown only when field 15
	    // is non-empty.
	    catInfoSet = data.getString(LesConst.ALL_CATEGORIES);
	    tmpData = Utils.decodeUTF8(infoArr[15]).trim();
	     
	    if(!Utils.isNullOrEmpty(tmpData)) {
	    	parsePickedCatData(catInfoSet, tmpData);
		    catInpView.setText(catName);
	    }
	    
	    tmpData = Utils.decodeUTF8(infoArr[7]).trim();
	    tmpData = null == tmpData ? "" : tmpData;
	    bizWeixinView.setText(tmpData); 
	     
	    tmpData = Utils.decodeUTF8(infoArr[8]).trim();
	    tmpData = null == tmpData ? "" : tmpData;
	    bizPhoneView.setText(tmpData);
	    
	    isBizMember = Utils.toIntValue(infoArr[13], 0);
	    isBizMembershipExpired = Utils.toIntValue(infoArr[14], 0);
	    
	    membershipVal = Utils.decodeUTF8(infoArr[20]).trim();
	    membershipExpire = Utils.decodeUTF8(infoArr[21]).trim();
	    String notExpiredTitle = "到期时间：" + membershipExpire;
	    
	    // Example: isBizMember 1 with isBizMembershipExpired 0 turns the view into a non-clickable
	    // label reading 到期时间： followed by the expiry. A non-member or an expired member keeps the
	    // clickable purchase view.
	    if(isBizMember == 0 || (isBizMember == 1 && isBizMembershipExpired == 1)) 
	    	openMembershipView.setVisibility(View.VISIBLE);
	    else if(isBizMember == 1 && isBizMembershipExpired == 0) {
	    	openMembershipView.setText(notExpiredTitle);
	    	openMembershipView.setVisibility(View.VISIBLE);
	    	openMembershipView.setClickable(false);
	    }
	}
	 
	/**
	 * Checks the fields in screen order and stops at the first empty one, showing a toast and
	 * moving focus to that field. Name, description and WeChat have every space removed, while the
	 * phone is only trimmed. catId must already have been set by the category picker.
	 */
	private void save() {
		String bizName = bizNameView.getText().toString().trim().replace(" ", "");
		if(Utils.isNullOrEmpty(bizName)) {
			Toast.makeText(this, "请填写小店名称", Toast.LENGTH_SHORT).show();
			bizNameView.requestFocus();
			return;
		}
		
		String bizDesc = bizDescView.getText().toString().trim().replace(" ", "");
		if(Utils.isNullOrEmpty(bizDesc)) {
			Toast.makeText(this, "请填写小店简介", Toast.LENGTH_SHORT).show();
			bizDescView.requestFocus();
			return;
		}
		
		if(null == catId) {
			Toast.makeText(this, "请选择经营范围", Toast.LENGTH_SHORT).show();
			catInpView.requestFocus();
			return;
		}
		
		String bizWeixin = bizWeixinView.getText().toString().trim().replace(" ", "");
		if(Utils.isNullOrEmpty(bizWeixin)) {
			Toast.makeText(this, "请填写微信", Toast.LENGTH_SHORT).show();
			bizWeixinView.requestFocus();
			return;
		}
		
		String bizPhone = bizPhoneView.getText().toString().trim();
		if(Utils.isNullOrEmpty(bizPhone)) {
			Toast.makeText(this, "请填写电话", Toast.LENGTH_SHORT).show();
			bizPhoneView.requestFocus();
			return;
		}
		
		// Every value is sent as a string; a bizId of 0 goes out as "0" when no id came with the
		// intent.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("biz_id", "" + bizId);
		params.put("biz_name", bizName);
		params.put("biz_desc", bizDesc);
		params.put("biz_cat", catId);
		params.put("biz_weixin", bizWeixin);
		params.put("biz_phone", bizPhone);
		 
		(new Thread() {
		   public void run() {
			    // The looper is quit before Looper.loop(), so the thread ends after it posts the result.
			    Looper.prepare();
		        Message msg = new Message();
		          
		        pushData(msg, params);
		        postHandler.sendMessage(msg);
		        Looper.myLooper().quit();
		        Looper.loop();
		    }
		}).start();
		
		//显示等待框
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
		// Created after the worker starts; postHandler cancels it only if it is still showing.
		progressDialog.show();
	}
	
	/**
	 * Exceptions are only printed, so postHandler still receives the Message and reports the
	 * outcome from whatever it holds.
	 */
	private void pushData(Message message, Map<String, String> params)  {
		try {
			MsgWrapper.wrap((new SaveBizInfoWS()).request(context, params), message); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by the back, category, save, membership and refresh views. The openMembership view
	 * runs save() exactly as the save button does.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			//头部菜单按钮事件
			if(R.id.backBtn == view.getId()) {
			     back();
			} 
			//选择经营范围
			else if(R.id.catInp == view.getId()) {
				 // The list comes from ALL_CATEGORIES in the loaded record, so the picker has
				 // nothing to offer until respHandler has run readResults.
				 if(Utils.isNullOrEmpty(catInfoSet)) {
					 
					 Toast.makeText(BizSettingsActivity.this, "没有可选择的分类", Toast.LENGTH_SHORT).show();
					 return;
				 } 
			     parseCatsData(catInfoSet, catId);
			} 
			else if(R.id.saveBtn == view.getId() || R.id.openMembership == view.getId()) {
				save();
			} 
			else if(R.id.refreshBtn == view.getId()) {
				// Opens a new instance carrying only biz_id, so getStringExtra returns null for
				// pro_code there and no purchase is started; the current instance stays on the
				// back stack.
				Bundle params = new Bundle();
	     		params.putString("biz_id", "" + bizId);
	     		Intent refreshIntent = new Intent(BizSettingsActivity.this, BizSettingsActivity.class);
	     		refreshIntent.putExtras(params);
	     		BizSettingsActivity.this.startActivity(refreshIntent);
			} 
		}
	};
	
	 /**
	  * Copies the current catName into the category field.
	  */
	 protected void setCatsData() {
		catInpView.setText(catName);
	 }
	 
	 /**
	  * Fetches the record off the main thread and always posts the resulting Message to
	  * respHandler, even when the request failed.
	  */
	 class PullThread extends Thread {
		public void run() {
			 Message msg = new Message();
	         pullData(msg);
	         respHandler.sendMessage(msg); 
		}
	}
	 
	 /**
	  * Buys the membership for proCode on a worker thread and sends the wrapped reply to
	  * memberSaveHandler.
	  */
	 private void saveResults() {
		(new Thread() {
			public void run() {	
			    String respVal = (new BuyMembershipWS()).request(context, proCode);
			    Message msg = new Message();
			    MsgWrapper.wrap(respVal, msg);
			    memberSaveHandler.sendMessage(msg);
			}
		}).start();
			
		// Replaces progressDialog; memberSaveHandler cancels this dialog when the reply arrives.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving_membership));
		progressDialog.show();
	 }
}
