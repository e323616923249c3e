/*
 * Lets a logged-in user view and edit a short profile story. On creation it starts two background
 * requests, one for the profile and one for the user record, and each worker thread posts its
 * wrapped result to its own Handler. The profile reply can lock the editor and offer a membership
 * dialog, and the user reply fills the text box. Saving checks the text, sends it on a third
 * thread and reports back through saveHandler. Both fetch handlers share loginStarted, so at most
 * one login screen is opened even when both replies ask for login.
 */
package com.lanvavio.sh.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.MyV3ProfileWS;
import com.lanvavio.sh.webservice.endpoint.profile.SaveUserStoryWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;

import org.json.JSONObject;

public class EditAboutMeActivity extends ActivityBase {

	private final Context 		context = this;
	
	private EditText            urstoryView;	
	private TextView            saveBtnView;
	private ImageView           backBtnView;
	
	public Dialog progressDialog;
	public Dialog loadingDialog;
	
	CommonDialog joinCircleComfirmDialogView;
	
	/**
	 * Holds the story text. readResults and validateData set it on the UI thread, and the save
	 * worker reads it, so validateData must run right before saveData.
	 */
	private String  userStory = "";
	
	private Handler profileRespHandler;
	
	/**
	 * Set by whichever fetch handler first launches the login screen. It is never reset here, so
	 * later replies on this instance do not open a second login screen.
	 */
	private boolean loginStarted = false;
	
	private Handler respHandler;
	private Handler saveHandler;
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(final View v) {
        	
        	if(R.id.backBtn == v.getId()) {
        		
        		back();    			
    	
        	} else if(R.id.saveBtn == v.getId()) {
        		
        		// Only a story of at most 500 characters reaches saveData; otherwise validateData
        		// shows a toast and nothing is sent.
        		if(validateData()){
        			saveData();
        		}
        	}
        }
    }; 
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_about_me);
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		urstoryView = (EditText)findViewById(R.id.urstory);
		
		saveBtnView = (TextView)findViewById(R.id.saveBtn);
		saveBtnView.setOnClickListener(activityListener);
		
		// Handles the profile response. On failure with a LOGGED_IN entry it opens the login
		// screen unless it is already open, but does not finish, so this screen stays underneath.
		profileRespHandler = new MessageHandler() {            
            public void handleMessage(Message msg) {
    			try {
    				int status = msg.what;
    				Bundle b = msg.getData();
    				
    				
    				if(status == LesConst.YES){
                    
                    	readProfileResults(b);
                    	
                    }else {
                    	
                    	String error = b.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(error)){
                        	
                        	Bundle bLogin = new Bundle();
                	    	bLogin.putString("tip", "请先登录你的帐户");
                	    	Intent intentLogin = new Intent(EditAboutMeActivity.this, LoginActivity.class);
                	    	intentLogin.putExtras(bLogin);
                	    	
                	    	if(!loginStarted){
                	    		loginStarted = true;
                	    		startActivity(intentLogin);
                	    	}
                        	return;
                        }
                    }
    			      
    			} catch (Exception e) {                		
    			}
            }
        };
       
        // Handles the user-record reply. The loading dialog is closed first, so every outcome
        // clears it. Failures are checked in order. A LOGGED_IN entry opens login (once) and also
        // closes this screen. A 404 or 500 entry shows its message as a toast and keeps the screen
        // open. Anything else shows an alert whose button closes the screen.
        respHandler = new MessageHandler() {            
            public void handleMessage(Message msg) {
    			try {
    				if(loadingDialog != null){
        				if(loadingDialog.isShowing()){
        					loadingDialog.cancel();
        				}
        			}
    				
    				int status = msg.what;
    				Bundle b = msg.getData();
    				
    				if(status == LesConst.YES) {
                    
                    	readResults(b);
                    
                    } else {
                    	String error = null;
                    	
                    	error = b.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(error)){
                        	Bundle bLogin = new Bundle();
                    		bLogin.putString("tip", "请先登录你的帐户");
                    		Intent intentLogin = new Intent(EditAboutMeActivity.this, LoginActivity.class);
                    		intentLogin.putExtras(bLogin);
                    		
                    		if(!loginStarted){
                    			loginStarted = true;
                    			startActivity(intentLogin);
                    		}
                    		
                    		finish();
                    		return;               		
                        }
                        
                        error = b.getString(LesConst.ERROR_404);
                        if(!Utils.isNullOrEmpty(error)){
                        	Toast.makeText(EditAboutMeActivity.this, error, Toast.LENGTH_SHORT).show();
                        	return;
                        }
                        
                        error = b.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error)){
                        	Toast.makeText(EditAboutMeActivity.this, error, Toast.LENGTH_SHORT).show();
                        	return;
                        }
                        
                        new AlertDialog.Builder(context).setTitle("警告")
                        		.setMessage("本次连接不可用，请重新加载")
                        		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int which) {
                        		finish();
                        	}
                        }).show();
                    }             
    			      
    			} catch (Exception e) {
    				
    				// Any exception, including a record too short for readResults, ends here with
    				// an alert whose only button closes the screen.
    				String warn = "本次数据加载失败，请重新加载";
    				
    				new AlertDialog.Builder(context).setTitle("警告")
    						.setMessage(warn)
    						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						finish();
    					}
    				}).show();                		
    			}
            }
        };
        
        // Success goes through dataSaved, which closes the screen. A non-success status only shows
        // a toast and keeps the screen, so the user can edit and save again.
        saveHandler = new MessageHandler() {            
            public void handleMessage(Message msg) {
    			try {
    				progressDialog.cancel();
    				
    				int result = msg.what;
    				if(result == LesConst.YES){
                    	dataSaved();
                    }else{
                    	Toast.makeText(EditAboutMeActivity.this, 
                    			getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
                    }
    				
    			}catch (Exception e){
    				
    				Toast.makeText(EditAboutMeActivity.this, 
                			getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
    			}
            }
        };
        
        // Both requests start only for a logged-in user. Otherwise the box stays empty and no
        // loading dialog appears. All three handlers are assigned above, before any thread starts,
        // so a worker never sends to a null handler.
        if(AppConst.userState.isLoggedIn()){
			
			new PullProfileThread().start();
			new PullThread().start();
			
			loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
			loadingDialog.show();
		}
	}
	
	//Fetch member profile
	private void pullProfileData(Message ret) {

		//get details of the specific user
		String jsonResult = null;
		try {
			MyV3ProfileWS pModel = new MyV3ProfileWS();
			jsonResult = pModel.request(context);
			
			MsgWrapper.wrap(jsonResult, ret);
		} catch (Exception e) {
			// Errors are only printed. The caller still sends ret, so the handler gets a Message
			// whose what is still 0 and whose data is empty.
			e.printStackTrace();
		}
	}
	
	//Fetch user story
	private void pullData(Message ret) {

		//get details of the specific user
		String jsonResult = null;
		try {
			ShowUserWS pModel = new ShowUserWS();
			jsonResult = pModel.request(context, 0, 0);
			
			MsgWrapper.wrap(jsonResult, ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the user-record request off the UI thread and passes the filled Message to respHandler,
	 * which updates the views.
	 */
	class PullThread extends Thread{
        public void run(){ 
        	Message ret = new Message();
        	pullData(ret);
        	respHandler.sendMessage(ret); 
        }
    }
	
	class PullProfileThread extends Thread{
        public void run(){ 
        	Message ret = new Message();
        	pullProfileData(ret);
        	profileRespHandler.sendMessage(ret); 
        }
    }
	
	// lock editing for members whose user name is not verified
  	private void readProfileResults(Bundle result) {
  		// With no USER_INFO entry nothing changes and editing stays enabled.
  		String fragProfile = result.getString(AppConst.USER_INFO);
		if(fragProfile == null) return;
		
		try {
			// parse profile into json object
			JSONObject jRootObject = new JSONObject(fragProfile);
		    //bind data to UI
			int userNameVerified = jRootObject.getInt("userNameVerified");
			// A missing or non-integer field throws into the empty catch and leaves editing
			// enabled. Only the value 0 disables the box, hides save and shows the membership
			// dialog.
			if(userNameVerified == 0){
				urstoryView.setEnabled(false);
				saveBtnView.setVisibility(View.GONE);
				
				popupJoinCircleComfirmDialog();
			}	  
		} catch (Exception e) {
			
		}  
  	}
    
  	//join circle dialog handlers
  	private void popupJoinCircleComfirmDialog(){
  		LayoutInflater inflater = LayoutInflater.from(context);
  		View formView = inflater.inflate(R.layout.confirm_dialog_cc, null);
  		// The dialog is built once and reused. Later calls only set its text and button listeners
  		// again before showing it.
  		if(joinCircleComfirmDialogView == null){
  			joinCircleComfirmDialogView = new CommonDialog(context, formView);
  		}
  		
  		TextView tipTextView = (TextView)joinCircleComfirmDialogView.findViewById(R.id.tipText);
  		tipTextView.setText(getResources().getString(R.string.function_members_only_notice));
  		
  		TextView cancelActionView = (TextView)joinCircleComfirmDialogView.findViewById(R.id.actCancel);
  		cancelActionView.setText(getResources().getString(R.string.forget_it));
  		
  		// Both buttons close this screen. Cancel just finishes, while confirm first opens
  		// OpenMembershipActivity.
  		cancelActionView.setOnClickListener(new View.OnClickListener() {
		
  			public void onClick(View v) {
  				joinCircleComfirmDialogView.cancel();
	  			finish();
			}
    	});
  		
  		TextView conActionView = (TextView)joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
  		conActionView.setText(getResources().getString(R.string.join_us_now));
  		
  		conActionView.setOnClickListener(new View.OnClickListener(){
		
  			public void onClick(final View v) {
  				joinCircleComfirmDialogView.cancel();
  				
  				Intent intent = new Intent(EditAboutMeActivity.this, OpenMembershipActivity.class);          
  				startActivity(intent);
  				finish();
			}
    	});
  		    		
  		joinCircleComfirmDialogView.show();
  	}
	
	// show the user story on ui
  	private void readResults(Bundle result) {
  		String profile = result.getString("user_info");
		if(profile == null) return;
		
		// Expects at least seven VALUE_SP-separated fields, with the UTF-8-encoded story at index
		// 6. A shorter record throws, and respHandler's catch turns that into its closing alert.
		String[] attrArray = profile.split(LesConst.VALUE_SP);
  
	    //bind data to UI
        userStory = Utils.decodeUTF8(attrArray[6]).trim();
        urstoryView.setText(userStory);
  	}
  	
  	private boolean validateData() {
		   
	   userStory = urstoryView.getText().toString();
	   // The limit counts Java chars, so 500 passes and 501 is refused, with focus sent back to
	   // the box.
	   if(500 < userStory.length()){
		   Toast.makeText(this, "个人简介必须小于500个字符", Toast.LENGTH_SHORT).show();
		   urstoryView.requestFocus();
		   return false;
	   }      
	   
	   return true;
	}
  	
  	private void saveData() {	 	
	 	 // The worker posts the wrapped reply to saveHandler, which cancels the progress dialog
	 	 // shown below once the request finishes.
	 	 new Thread() {
			public void run() {			 
				 String ret = new SaveUserStoryWS().request(context, userStory);
					
				 Message msg = new Message();
				 MsgWrapper.wrap(ret, msg);
							
				 saveHandler.sendMessage(msg);
			 }
		 }.start();
		 
		 progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving_membership));
		 progressDialog.show();
	}	
	
	/**
	 * Called only by saveHandler when the save reports success.
	 */
	private void dataSaved() {		
		Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
		
		finish();
	}
}
