/*
 * Lets the user view and edit the account that payments go to: a type picked from three tappable
 * options, plus an account number and holder name. On create, PullThread fetches the profile while
 * a loading dialog shows, and respHandler fills the form from its JSON. Save checks that a type is
 * chosen, then sends the three values on a worker thread under a saving dialog. postHandler opens
 * AccountSettingsActivity on success, or handles a login or error case. payAccountType is shared
 * by the click handler, readResults and save.
 */
package com.lanvavio.sh.profile;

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
import com.lanvavio.sh.webservice.endpoint.profile.MyV3ProfileWS;
import com.lanvavio.sh.webservice.endpoint.profile.SavePayAccountWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayAccountSettingsActivity extends ActivityBase {
	
	/**
	 * Final reference to this Activity, used by the worker threads for web-service calls and for
	 * dialog creation.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private TextView saveBtnView;
	private TextView alipayOptView;
	private TextView bankOptView;
	private TextView othersOptView;
	private EditText accountNoView;
	private EditText accountNameView;
	private LinearLayout homeTabsWrapView;
	private Handler respHandler;
	private Handler postHandler;
	/**
	 * Shown while a save is in flight; postHandler cancels it before looking at the result.
	 */
	public Dialog progressDialog;
	/**
	 * Shown during the first profile fetch; respHandler cancels it first, whatever the result.
	 */
	public Dialog loadingDialog;

	/**
	 * Type of the selected option, taken from its view tag; -1 means nothing chosen yet, and
	 * save() refuses to send in that state.
	 */
	private int payAccountType = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_pay_account_settings);
        
		backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(this.activityListener);
        
        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(this.activityListener);
        
        // These banner fields and rootActivityListener come from ActivityBase, not this class.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(this.rootActivityListener);
        
        this.alipayOptView = (TextView) findViewById(R.id.alipayOpt);
        this.alipayOptView.setOnClickListener(this.activityListener);
        this.bankOptView = (TextView) findViewById(R.id.bankOpt);
        this.bankOptView.setOnClickListener(this.activityListener);
        this.othersOptView = (TextView) findViewById(R.id.othersOpt);
        this.othersOptView.setOnClickListener(this.activityListener);
        
        this.accountNoView = (EditText) findViewById(R.id.accountNo);
        this.accountNameView = (EditText) findViewById(R.id.accountName);
        
        this.refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        this.refreshBtnView.setOnClickListener(this.activityListener);
        
        this.homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);

        // Receives PullThread's result on the UI thread. On failure only the lost-login case is
        // acted on. Other errors, and any exception here, leave the form unchanged with no
        // message.
        this.respHandler = new MessageHandler() {

    		public void handleMessage(Message msg) {
    			
    			try{
    				
    				// Closing the dialog first makes it go away on every path, failures included.
    				if(loadingDialog != null && loadingDialog.isShowing()) {
    					
    					loadingDialog.cancel();
    					
    				}
    				
    				int what = msg.what;
    				Bundle resu = msg.getData();

    				if(what == LesConst.YES) {
    					
    					readResults(resu);

    				} else {
    						
    					String loggedin = resu.getString(LesConst.LOGGED_IN);
    					if(!Utils.isNullOrEmpty(loggedin)) {
    						
    						Bundle bundle = new Bundle();
    						bundle.putString("tip", "请先登录你的帐户");
    						Intent intent = new Intent(PayAccountSettingsActivity.this, LoginActivity.class);
    						intent.putExtras(bundle);
    						startActivity(intent);
    					        						
    					} 
    						
    				}
    				
    			}catch(Exception e) {
    			}
    			
    		}
    	};
        
    	// The fetch starts before the loading dialog is created, so respHandler checks
    	// loadingDialog for null before cancelling it.
    	new PullThread().start();
    	
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
    	loadingDialog.show();

        this.postHandler = new MessageHandler() {

    		public void handleMessage(Message msg) {
    			
    			try{
    				
    				if(progressDialog != null && progressDialog.isShowing()) {
    					
    					progressDialog.cancel();
    					
    				}
    				
    				Bundle resu = msg.getData();

    				// On success this editor is replaced by AccountSettingsActivity and finished,
    				// so Back does not return to it.
    				if(msg.what == LesConst.YES) {
    					
    					Intent intent = new Intent(PayAccountSettingsActivity.this, AccountSettingsActivity.class);
    					startActivity(intent);
    					finish();
    				
    				} else {
    					
    					String loggedin = resu.getString(LesConst.LOGGED_IN);
    					if(!Utils.isNullOrEmpty(loggedin)) {
    						
    						// Unlike the first load, a lost session here calls popupLoginWindow
    						// instead of starting LoginActivity.
    						popupLoginWindow(null);
    						
    					} else {
    						
    						String errmsg = resu.getString(LesConst.ERROR_500);
    						if(!Utils.isNullOrEmpty(errmsg)) {
    							
    							Toast.makeText(PayAccountSettingsActivity.this, errmsg, Toast.LENGTH_SHORT).show();
    							
    						} else {
    							
    							Toast.makeText(PayAccountSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
    							
    						}
    						
    					}
    					
    				}
    				
    			} catch(Exception e) {
    				
    				Toast.makeText(PayAccountSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
    				
    			} 
    			
    		}
    	};
        
	}
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			if(R.id.backBtn == v.getId()) {
				
				back();
				
			} else if(R.id.alipayOpt == v.getId() || R.id.bankOpt == v.getId() || R.id.othersOpt == v.getId()) {
				
				// Works as a radio group: all three options turn grey, then the tapped one turns
				// red and its tag becomes payAccountType. For example, a tag of "2" sets the type
				// to 2.
				alipayOptView.setTextColor(getResources().getColor(R.color.middle_grey));
				bankOptView.setTextColor(getResources().getColor(R.color.middle_grey));
				othersOptView.setTextColor(getResources().getColor(R.color.middle_grey));
				((TextView) v).setTextColor(getResources().getColor(R.color.mred));
				
				payAccountType = Utils.toIntValue(v.getTag());
			
			} else if(R.id.saveBtn == v.getId()) {
				
				save();
			
			} else if(R.id.refreshBtn == v.getId()) {
				
				// Starts a new copy of this screen and finishes this one, so the old instance does
				// not stay beneath it.
				Intent intent = new Intent(PayAccountSettingsActivity.this, PayAccountSettingsActivity.class);
				startActivity(intent);
				finish();
				
			}
			
		}
		
	};
	
	/**
	 * Runs pullData off the UI thread and always posts the message, even when pullData caught an
	 * exception and left it unfilled.
	 */
	class PullThread extends Thread {
		
		public void run() {
			
			Message msg = new Message();
			pullData(msg); 
			respHandler.sendMessage(msg); 

		}
		
	}
	
	private void pullData(Message msg) {
		
		try {
			
			// On an exception msg goes out as it was created, with no data from the service.
			String result = new MyV3ProfileWS().request(this.context);
		
			MsgWrapper.wrap(result, msg);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	private void readResults(Bundle resu) {
		
		// Expects the profile as a JSON string under USER_INFO; without it nothing on screen
		// changes.
		String user_info = resu.getString(AppConst.USER_INFO);
		if(user_info == null)
			return;
		
		try {
			
			JSONObject user = new JSONObject(user_info);
			
			// org.json's getString throws when a key is absent instead of returning null. A
			// missing pa_type, pa_no or pa_name therefore jumps to the catch's toast, and later
			// fields stay unset.
			String payAccountTypeStr = user.getString("pa_type");
			if(payAccountTypeStr != null) {
				
				this.payAccountType = Utils.toIntValue(payAccountTypeStr);

				// Highlights whichever option's tag equals the stored type; the others keep their
				// layout colour.
				if(Utils.toIntValue(alipayOptView.getTag()) == payAccountType) {
					
					alipayOptView.setTextColor(getResources().getColor(R.color.mred));
				}
				
				if(Utils.toIntValue(bankOptView.getTag()) == payAccountType) {
					
					bankOptView.setTextColor(getResources().getColor(R.color.mred));
				}
				
				if(Utils.toIntValue(othersOptView.getTag()) == payAccountType) {
					
					othersOptView.setTextColor(getResources().getColor(R.color.mred));
				}
				
			}
			
			String accountNo = user.getString("pa_no");
			this.accountNoView.setText(accountNo == null ? "" : accountNo);
			
			String accountName = user.getString("pa_name");
			this.accountNameView.setText(accountName == null ? "" : accountName);
			
		} catch(Exception e) {

			Toast.makeText(this, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
		
	}

	private void save() {

		// Blocks saving until readResults or a tap has set a type.
		if(this.payAccountType < 0) {
			
			Toast.makeText(this, "请选择收款账号类型", Toast.LENGTH_SHORT).show();
			return;
		
		}
		
		String accountNo = this.accountNoView.getText().toString().trim();
		String accountName = this.accountNameView.getText().toString().trim();
		
		Map<String, String> params = new HashMap<String, String>();
		
		// Every value is sent as a string; the type goes in decimal form, e.g. 1 becomes "1".
		params.put("pa_type", "" + this.payAccountType);
		params.put("pa_no", accountNo);
		params.put("pa_name", accountName);
		
		new Thread() {
			
			@Override
			public void run() {
					
				// Same Looper handling as in the other worker threads: quit before loop(), so the
				// thread ends after posting.
				Looper.prepare();
				
				Message msg = new Message();
				pushData(msg, params);
				postHandler.sendMessage(msg);
					
				Looper.myLooper().quit();
				Looper.loop();
			}
			
		}.start();
		
		// The dialog appears right after the thread starts; postHandler cancels it when the result
		// arrives.
		progressDialog = createLoadingDialog(this.context, getResources().getString(R.string.saving));
		progressDialog.show();
		
	}

	private void pushData(Message msg, Map<String, String> params) {
		
		try {
			
			// On an exception msg is posted unfilled, and postHandler treats whatever it holds as
			// the result.
			String result = new SavePayAccountWS().request(this.context, params);
			
			MsgWrapper.wrap(result, msg);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	
}
