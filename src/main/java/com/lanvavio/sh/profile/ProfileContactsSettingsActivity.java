/*
 * Lets the user edit four contact fields: phone, weixin, qq and weibo. On create, PullThread
 * fetches the profile info. respHandler then fills the fields from a delimited string, or shows a
 * load-failed box with the reason. Save sends all four trimmed values on a worker thread.
 * postHandler then stores the new phone in AppConst.userState and finishes, or opens the login
 * popup or shows an error toast.
 */
package com.lanvavio.sh.profile;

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
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.ShowProfileInfoWS;
import com.lanvavio.sh.webservice.endpoint.profile.UpdateProfileContactsWS;

import java.util.HashMap;
import java.util.Map;

public class ProfileContactsSettingsActivity extends ActivityBase {
	
	private final Context context = this;
	private RelativeLayout backBtnBoxView;
	private TextView saveBtnView;
	/**
	 * Hidden until a load fails; respHandler and showBody make it visible with the reason text in
	 * loadFailedTextView.
	 */
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private EditText phoneView;
	private EditText weixinView;
	private EditText qqView;
	private EditText weiboView;
	private Handler respHandler;
	private Handler postHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_contacts_settings);
        
        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(this.activityListener);
        
        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(this.activityListener);
        
        this.bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        this.bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        this.shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        this.shutAdsBtnView.setOnClickListener(this.rootActivityListener);
        
        this.loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        this.loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        
        this.refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        this.refreshBtnView.setOnClickListener(this.activityListener);
        
        this.phoneView = (EditText) findViewById(R.id.phone);
        this.weixinView = (EditText) findViewById(R.id.weixin);
        this.qqView = (EditText) findViewById(R.id.qq);
        this.weiboView = (EditText) findViewById(R.id.weibo);
        
        // Created before PullThread starts, because the thread posts to it as soon as the fetch
        // ends.
        this.respHandler = new MessageHandler() {
    		public void handleMessage(Message msg) {
    			
    			try{
    				
    				Bundle resu = msg.getData();
    				
    				// A failure is checked as LOGGED_IN, then 404, then 500. The 404 and 500 cases
    				// only toast; the load-failed box shows only when none of them is present.
    				if(msg.what == LesConst.YES) {
    					
    					showBody(resu);

    				} else {
    					
    					String loggedin = resu.getString(LesConst.LOGGED_IN);
    					if(!Utils.isNullOrEmpty(loggedin)) {
    						
    						popupLoginWindow(null);
    						
    					} else {
    						
    						String errmsg404 = resu.getString(LesConst.ERROR_404);
    						if(!Utils.isNullOrEmpty(errmsg404)) {
    							
    							Toast.makeText(ProfileContactsSettingsActivity.this, errmsg404, Toast.LENGTH_SHORT).show();
    							
    						} else {
    							
    								String errmsg500 = resu.getString(LesConst.ERROR_500);
    								if(!Utils.isNullOrEmpty(errmsg500)) {
    									
        							Toast.makeText(ProfileContactsSettingsActivity.this, errmsg500, Toast.LENGTH_SHORT).show();
        							
    								} else {
    									
    									loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
    									loadFailedBoxView.setVisibility(View.VISIBLE);
    									
    								}
    						}
    					}
    				}
    			} catch(Exception e) {
    				
    				// Any exception here, including one thrown inside showBody, shows the box with
    				// the data-unloaded text.
    				loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
    				
    			} 
    		}
    	};
        
    	new PullThread().start();

    	this.postHandler = new MessageHandler() {
    		
    		public void handleMessage(Message msg) {
    			
    			try{

    				Bundle resu = msg.getData();
    				
    				if(msg.what == LesConst.YES) {

    					Toast.makeText(ProfileContactsSettingsActivity.this, getResources().getString(R.string.DATA_SAVED), Toast.LENGTH_SHORT).show();

        				// The phone is copied into the shared user state only after the server
        				// accepts the save, and the value is read from the field as it is now.
        				AppConst.userState.setUserPhone(phoneView.getText().toString().trim());
    					
    					finish();
    				
    				} else {
    					
    					String loggedin = resu.getString(LesConst.LOGGED_IN);
    					if(!Utils.isNullOrEmpty(loggedin)) {
    						
    						popupLoginWindow(null);
    						
    					} else {
    						
    						String errmsg = resu.getString(LesConst.ERROR_500);
    						if(!Utils.isNullOrEmpty(errmsg)) {
    							
    							Toast.makeText(ProfileContactsSettingsActivity.this, errmsg, Toast.LENGTH_SHORT).show();
    							
    						} else {
    							
    							Toast.makeText(ProfileContactsSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
    							
    						}
    					}
    					
    				}
    				
    			} catch(Exception e) {
    				
    				Toast.makeText(ProfileContactsSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
    				
    			} 
    			
    		}
    	};
	}
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			if(R.id.backBtnBox == v.getId()) {
				
				back();
				
			} else if(R.id.saveBtn == v.getId()) {
				
				save();
	
			} else if(R.id.refreshBtn == v.getId()) {
				
				// Refresh restarts this screen instead of refetching in place; the new instance
				// runs onCreate and its own fetch.
				Intent intent = new Intent(ProfileContactsSettingsActivity.this, ProfileContactsSettingsActivity.class);
				startActivity(intent);
				finish();
				
			}
			
		}
		
	};
	
	class PullThread extends Thread {
		
		/**
		 * Runs the fetch off the UI thread and posts the message even when pullData left it
		 * unfilled after an exception.
		 */
		public void run() {
			
			Message msg = new Message();
			pullData(msg); 
			respHandler.sendMessage(msg); 

		}
		
	}

	private void pullData(Message msg) {
	
		try {
			
			String result = new ShowProfileInfoWS().request(this.context);
			
			MsgWrapper.wrap(result, msg);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	private void showBody(Bundle resu) {

		String userInfo = resu.getString("user_info");
		// A missing or empty record shows the data-unloaded box and leaves every field as laid
		// out.
		if(Utils.isNullOrEmpty(userInfo)) {
			
			this.loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
			this.loadFailedBoxView.setVisibility(View.VISIBLE);
			return;
		}
		
		// Fields by position: 6 phone, 11 weixin, 12 weibo, 13 qq
		String arr[] = userInfo.split(LesConst.VALUE_SP);
		
		// String.split treats VALUE_SP as a regular expression and drops trailing empty fields. A
		// record with fewer than 14 entries therefore throws at the last index, and respHandler's
		// catch turns that into the data-unloaded box.
		String item = arr[6].trim();
		// An empty entry leaves the field's current text in place.
		if(!Utils.isNullOrEmpty(item))
			this.phoneView.setText(item);
		
		item = arr[11].trim();
		if(!Utils.isNullOrEmpty(item))
			this.weixinView.setText(item);
		
		item = arr[12].trim();
		if(!Utils.isNullOrEmpty(item))
			this.weiboView.setText(item);
		
		item = arr[13].trim();
		if(!Utils.isNullOrEmpty(item))
			this.qqView.setText(item);
		
	}
	
	private void save() {
		
		// All four values are sent even when empty; no field is checked before saving.
		final String phone = this.phoneView.getText().toString().trim();
		final String weixin = this.weixinView.getText().toString().trim();
		final String qq = this.qqView.getText().toString().trim();
		final String weibo = this.weiboView.getText().toString().trim();
		
		final Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("weixin", weixin);
		params.put("qq", qq);
		params.put("weibo", weibo);
		
		// No progress dialog is shown here, so the screen stays usable until postHandler gets the
		// result.
		new Thread() {
			
			@Override
			public void run() {
					
				// Looper is prepared, quit, then looped, so loop() returns at once and the thread
				// ends after posting.
				Looper.prepare();
				
				Message msg = new Message();
				pushData(msg, params);
				postHandler.sendMessage(msg);
					
				Looper.myLooper().quit();
				Looper.loop();
			}
			
		}.start();
		
	}

	private void pushData(Message msg, Map<String, String> params) {
		
		try {
			
			// On an exception msg is posted unfilled, and postHandler decides from whatever it
			// holds.
			String result = new UpdateProfileContactsWS().request(this.context, params);
			
			MsgWrapper.wrap(result, msg);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}

}
