/*
 * Lets a user view and change a shop's payout account, which is made up of an account type, an
 * account number and a holder name. onCreate reads biz_id from the intent extras and wires the
 * views. It then starts PullThread, which fetches the shop record through MyBizWS on a background
 * thread and posts it to respHandler; readResults fills the form from that reply. Tapping a type
 * option records it in payAccountType. save sends the form through SavePayAccountWS on another
 * thread and hands the reply to postHandler. respHandler is assigned before PullThread starts, and
 * postHandler before any save can run, because the worker threads post to these fields directly.
 */
package com.lanvavio.sh.shop;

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
import com.lanvavio.sh.webservice.endpoint.profile.MyBizWS;
import com.lanvavio.sh.webservice.endpoint.shop.SavePayAccountWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShopPayAccountSettingsActivity extends ActivityBase {

	/**
	 * Alias of the activity itself, passed to the web-service requests and to dialog creation,
	 * including from worker threads.
	 */
	private final Context context = this;

	private ImageView backBtnView;
	private TextView saveBtnView;
	private TextView alipayOptView;
	private TextView bankOptView;
	private TextView othersOptView;
	private EditText accountNoView;
	private EditText accountNameView;

	private LinearLayout homeTabsWrapView;
	private ImageView refreshBtnView;
	private Handler respHandler;
	private Handler postHandler;
	private long bizId;
	/**
	 * -1 means no type chosen, and save refuses to send while the value is negative; it is set
	 * either from a tapped option's tag or from the loaded biz_pa_type.
	 */
	private int payAccountType = -1;

	/**
	 * Covers the initial fetch; respHandler cancels it when the fetch reply arrives.
	 */
	public Dialog loadingDialog;
	/**
	 * Covers a save; postHandler cancels it when the save reply arrives.
	 */
	public Dialog progressDialog;

	/**
	 * A single listener dispatches by view id for back, the three type options, save and refresh.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){

				back();
				
			}else if(R.id.alipayOpt == v.getId() || R.id.bankOpt == v.getId() || R.id.othersOpt == v.getId()){
				
				// All three options are reset to grey before the tapped one turns red, so the
				// highlight acts as a single choice.
				alipayOptView.setTextColor(getResources().getColor(R.color.middle_grey));
				bankOptView.setTextColor(getResources().getColor(R.color.middle_grey));
				othersOptView.setTextColor(getResources().getColor(R.color.middle_grey));
				
				((TextView)v).setTextColor(getResources().getColor(R.color.mred));
				
				// The type value comes from the tapped view's tag set in the layout, not from
				// which id matched.
				payAccountType = Utils.toIntValue(v.getTag());
				
			}else if(R.id.saveBtn == v.getId()){
				
				save();
				
			}else if(R.id.refreshBtn == v.getId()){

				// Opens a fresh instance of this screen with the same biz_id, which runs the fetch
				// again; this instance is not finished.
				Bundle data = new Bundle();
   				data.putString("biz_id", bizId + "");
   				
   				Intent intent = new Intent(ShopPayAccountSettingsActivity.this, ShopPayAccountSettingsActivity.class);
   				intent.putExtras(data);
   				startActivity(intent);
				
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

       	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_pay_account_settings);

		Intent intent = getIntent();
		Bundle data = intent.getExtras();
       	if(data != null){
       		
       		// biz_id arrives as a string; if it is missing or unparsable, bizId stays 0.
       		bizId = Utils.toLongValue(data.getString("biz_id"), 0);
       		
       	}
		
       	// A bizId of 0 is treated as no usable shop, so the fetch below is skipped by the bizId !=
       	// 0 check.
       	if(bizId == 0){
       		Toast toast = Toast.makeText(ShopPayAccountSettingsActivity.this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT);
    		toast.show();
    		back();
       	}

   		backBtnView = (ImageView)findViewById(R.id.backBtn);
   		backBtnView.setOnClickListener(activityListener);

   		saveBtnView = (TextView)findViewById(R.id.saveBtn);
   		saveBtnView.setOnClickListener(activityListener);
   		
   		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
   		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
   		
   		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
   		shutAdsBtnView.setOnClickListener(rootActivityListener);
   		
   		alipayOptView = (TextView)findViewById(R.id.alipayOpt);
   		alipayOptView.setOnClickListener(activityListener);
   		bankOptView = (TextView)findViewById(R.id.bankOpt);
   		bankOptView.setOnClickListener(activityListener);
   		othersOptView = (TextView)findViewById(R.id.othersOpt);
   		othersOptView.setOnClickListener(activityListener);
   		
   		accountNoView = (EditText)findViewById(R.id.accountNo);
   		accountNameView = (EditText)findViewById(R.id.accountName);

   		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);

      	// Handles the fetch reply: it dismisses the loading dialog, then either fills the form or,
      	// when the reply carries a logged-in marker, opens LoginActivity with a tip extra.
      	respHandler = new MessageHandler() {
      		
       		@Override
       		public void handleMessage(Message msg) {
       			
       			try{
       				
       		   		if(loadingDialog != null && loadingDialog.isShowing()){
       		   			
       		   			loadingDialog.cancel();
       		   			
       		   		}
       		   		
       				// MsgWrapper stores the outcome in what, and LesConst.YES marks success.
       				int resp = msg.what;
       				Bundle data = msg.getData();
       				
       				if(resp == LesConst.YES){

           				readResults(data);
       					
       				}else{
       					
                   		String loggedIn = data.getString(LesConst.LOGGED_IN);
                   		if(!Utils.isNullOrEmpty(loggedIn)){
                   			
                   			Bundle prepareBundle = new Bundle();
                   			prepareBundle.putString("tip", "请先登录你的帐户");

                   			Intent prepareIntent = new Intent(ShopPayAccountSettingsActivity.this, LoginActivity.class);
                   			prepareIntent.putExtras(prepareBundle);

                   	    	startActivity(prepareIntent);
                   	    	
                   		}
                   		
       				}
       				
       			}catch(Exception e){
       				
       			}
       			
       		}
    		
    	};
    	
    	// The dialog is shown after the thread starts; respHandler cancels it only if it is
    	// showing.
    	if(bizId != 0){

   			new PullThread().start();
       		
   			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
        	loadingDialog.show();
    	}
    	
      	// Handles the save reply posted by the thread started in save.
      	postHandler = new MessageHandler() {
      		
       		@Override
       		public void handleMessage(Message msg) {
       			
       			try{
       				
       		   		if(progressDialog != null && progressDialog.isShowing()){
       		   			
       		   			progressDialog.cancel();
       		   			
       		   		}
       		   		
       				Bundle data = msg.getData();
       				
       				// On success it opens ShopAccountActivity for the same shop and finishes this
       				// screen, so pressing back does not return to the form.
       				if(msg.what == LesConst.YES){
       					
       					Bundle returnBundle = new Bundle();
           				returnBundle.putString("biz_id", bizId + "");
           				
           				Intent returnIntent = new Intent(ShopPayAccountSettingsActivity.this, ShopAccountActivity.class);
           				returnIntent.putExtras(returnBundle);
           				startActivity(returnIntent);
           				
           				ShopPayAccountSettingsActivity.this.finish();
       					
       				}else{
       					
           				// Failure cases are checked in order: login required brings up the login
           				// popup, a server error shows its own text, and anything else shows a
           				// generic connection toast. Each return stops the later toasts.
           				String loggedIn = data.getString(LesConst.LOGGED_IN);
           				if(!Utils.isNullOrEmpty(loggedIn)){
               				popupLoginWindow(null);
               				
               				return;
               			}
           				

           				String error_500 = data.getString(LesConst.ERROR_500);
                   		if(!Utils.isNullOrEmpty(error_500)){
                   			
                   			Toast toast = Toast.makeText(ShopPayAccountSettingsActivity.this, error_500, Toast.LENGTH_SHORT);
                       		toast.show();
                       		
                       		return;
                   		}
           				
       					Toast toast = Toast.makeText(ShopPayAccountSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT);
                   		toast.show();
       				}
       				
       			}catch(Exception e){
       				
       				// Any exception raised while handling the reply shows a posting-failed toast
       				// instead.
       				Toast toast = Toast.makeText(ShopPayAccountSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT);
               		toast.show();
       			}
       			
       		}
    		
    	};
    	
    	
	}

	/**
	 * Fills a fresh Message through pullData and always posts it, even if the request threw, so
	 * respHandler still runs and dismisses the loading dialog.
	 */
	class PullThread extends Thread {
	
		@Override
		public void run() {
			
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
	
		}
		
	};
	
	/**
	 * MyBizWS returns the reply as a string, and MsgWrapper.wrap copies it into msg. Any exception
	 * is printed and leaves msg as it was built.
	 */
	private void pullData(Message msg){
		
		try{

           	MyBizWS ws = new MyBizWS();
           	String bundle = ws.request(context, bizId);
    		
           	MsgWrapper.wrap(bundle, msg);
           	
		}catch(Exception e){
			
			e.printStackTrace();
		}
    	
	}
	
    /**
     * Expects the shop record as JSON under AppConst.BIZ_INFO; if that key is absent, the form
     * stays empty.
     */
    private void readResults(Bundle data){
    	
    	String bizInfo = data.getString(AppConst.BIZ_INFO);
    	if(bizInfo == null){
    		
    		return;
    	}
    	
    	try{
    		
   			JSONObject bizInfoJo = new JSONObject(bizInfo);
   			
			// getString throws when the key is missing; the catch below then shows a toast, and
			// any later fields are left unset.
			String payAccountTypeStr = bizInfoJo.getString("biz_pa_type");
			if(payAccountTypeStr != null){

    			payAccountType = Utils.toIntValue(payAccountTypeStr);
    			
    			// Each option's tag is compared with the loaded type, and a match turns red; there
    			// is no grey reset here, so the other options keep their layout colour.
    			if(Utils.toIntValue(alipayOptView.getTag()) == payAccountType){
    				
        			alipayOptView.setTextColor(getResources().getColor(R.color.mred));
        			
    			}
    			if(Utils.toIntValue(bankOptView.getTag()) == payAccountType){
        			
        			bankOptView.setTextColor(getResources().getColor(R.color.mred));
        			
    			}
    			if(Utils.toIntValue(othersOptView.getTag()) == payAccountType){
        			
        			othersOptView.setTextColor(getResources().getColor(R.color.mred));
        			
    			}
    			
			}
			
			// Comparing with JSONObject.NULL makes a JSON null show as an empty field rather than
			// the text null.
			String accountNo = bizInfoJo.get("biz_pa_no") == JSONObject.NULL ? null : bizInfoJo.getString("biz_pa_no");
			accountNoView.setText(accountNo == null ? "" : accountNo);
			
			String accountName = bizInfoJo.get("biz_pa_name") == JSONObject.NULL ? null : bizInfoJo.getString("biz_pa_name");
			accountNameView.setText(accountName == null ? "" : accountName);
   			
    	}catch(Exception e){
    		
    		Toast toast = Toast.makeText(ShopPayAccountSettingsActivity.this, "数据加载失败", Toast.LENGTH_SHORT);
    		toast.show();

    	}
    	
    }
    
	/**
	 * Only the type is validated; the account number and name are sent even when they are empty
	 * after trimming.
	 */
	private void save(){
		
		if(payAccountType < 0){
			
    		Toast toast = Toast.makeText(ShopPayAccountSettingsActivity.this, "请选择收款账号类型", Toast.LENGTH_SHORT);
    		toast.show();

    		return;
		}
		
		String accountNo = accountNoView.getText().toString().trim();
		String accountName = accountNameView.getText().toString().trim();
    	
		
    	// The map is final so the anonymous thread can read it; biz_id and pa_type are sent as
    	// strings.
    	final Map<String,String> params = new HashMap<String,String>();
		params.put("biz_id", bizId + "");
		params.put("pa_type", payAccountType + "");
		params.put("pa_no", accountNo);
		params.put("pa_name", accountName);

		new Thread() {
			
		   	public void run() {
		   		
		   		Looper.prepare();
		   		
		   		Message msg = new Message();
		   		
	   			// The message is posted whatever pushData produced, so postHandler always gets a
	   			// chance to close the progress dialog.
	   			pushData(msg, params);
	   			postHandler.sendMessage(msg);

	   			Looper.myLooper().quitSafely();
	   			Looper.loop();
		   	}
		   	
		}.start();
		
		// This dialog is created after the thread starts; postHandler cancels it only if it is
		// showing.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
    	progressDialog.show();
	}
	
	/**
	 * Same pattern as pullData, using SavePayAccountWS with the parameter map; exceptions are
	 * printed and msg is left as it was.
	 */
	private void pushData(Message msg, Map<String,String> params){
		
   		try{
			
		 	SavePayAccountWS ws = new SavePayAccountWS();
		 	String bundle = ws.request(context, params);
		 	
   			MsgWrapper.wrap(bundle, msg);
   			
   		}catch(Exception e){
			
			e.printStackTrace();
		}
    	
	}
    
}
