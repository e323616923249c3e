/*
 * Lets a signed-in user set a new password. The submit click checks the two entries locally, and
 * resetPass then sends the request on a worker thread. The result comes back as a Message to
 * postHandler on the UI thread. Its what code and Bundle decide the outcome: a success toast and
 * going back, opening the login screen, or a 404, 500 or connection error toast.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.ResetPasswordWS;

public class PassActivity extends ActivityBase {
	
	/**
	 * Kept so the anonymous worker thread can hand an Activity context to the web-service call.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private TextView submitBtnView;
	private EditText passInpView;
	private EditText repassInpView;
	private Handler postHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_pass);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(this.activityListener);
        
        submitBtnView = (TextView) findViewById(R.id.submit);
        submitBtnView.setOnClickListener(this.activityListener);
        
        this.passInpView = (EditText) findViewById(R.id.passInp);
        this.repassInpView = (EditText) findViewById(R.id.repassInp);
        
        // Built here on the UI thread so its handleMessage can touch views and show toasts for
        // results posted from the worker thread.
        this.postHandler = new MessageHandler() {

    		public void handleMessage(Message msg) {
    			
    			try {
    				
    				int what = msg.what;
    				Bundle resu = msg.getData();
    				
    				// A failed result is checked in a fixed order. A LOGGED_IN entry means the
    				// session is gone, then a 404 message is tried, then a 500 message; with none
    				// of them the connection-unavailable text is shown.
    				if(what == LesConst.YES) {
    					
    					Toast.makeText(PassActivity.this, "密码修改成功.", Toast.LENGTH_SHORT).show();
    					back();
    				
    				} else {
    					
    					String loggedin = resu.getString(LesConst.LOGGED_IN);
    					if(!Utils.isNullOrEmpty(loggedin)) {
    						
    						Bundle bundle = new Bundle();
    						bundle.putString("tip", "请先登录你的帐户");
    						// The tip extra tells LoginActivity why it was opened; this screen is
    						// not finished, so it stays beneath the login screen.
    						Intent intent = new Intent(PassActivity.this, LoginActivity.class);
    						intent.putExtras(bundle);
    						startActivity(intent);
    					        						
    					} else {
    						
    						String errmsg404 = resu.getString(LesConst.ERROR_404);
    						if(!Utils.isNullOrEmpty(errmsg404)) {
    							
    							Toast.makeText(PassActivity.this, errmsg404, Toast.LENGTH_SHORT).show();
    							
    						} else {
    							
    								String errmsg500 = resu.getString(LesConst.ERROR_500);
    								if(!Utils.isNullOrEmpty(errmsg500)) {
    									
        							Toast.makeText(PassActivity.this, errmsg500, Toast.LENGTH_SHORT).show();
        							
    								} else {
    									
    									Toast.makeText(PassActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
    									
    								}
    						}
    						
    					}
    					
    				}
    				
    			} catch(Exception e) {
    				
    				// Any exception while reading the result falls back to the data-unloaded toast
    				// rather than escaping the handler.
    				Toast.makeText(PassActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    				
    			}
    			
    		}
    	};

	}
	
	View.OnClickListener activityListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			if(R.id.backBtn == v.getId()) {
				
				back();
				
			} else if(R.id.submit == v.getId()) {
				
				String pass = passInpView.getText().toString();
				String repass = repassInpView.getText().toString();
				
				// The format rule is checked before the match, so two entries that both break the
				// format get the format message, not the mismatch one.
				if(!Utils.validatePassword(pass)) {
					
					Toast.makeText(PassActivity.this,
							"密码必须为6-16位的数字、字母或'_'组合.",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(!pass.equals(repass)) {
					
					Toast.makeText(PassActivity.this,
							"两次密码输入不一致.",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Only the first entry is sent; by this point it equals the second.
				resetPass(pass);
			
			}
			
		}
		
	};
	
	private void resetPass(final String pass) {
		
		try {
			
			new Thread() {
				
				@Override
				public void run() {
					
					// Gives this worker thread its own Looper. Quitting it before loop() means
					// loop() returns at once, so the thread ends after the message is sent.
					Looper.prepare();
					
					// This blocking network call is why the work runs off the UI thread.
					// MsgWrapper.wrap turns the raw result into the what code and Bundle that
					// postHandler reads.
					String result = new ResetPasswordWS().request(context, pass);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					postHandler.sendMessage(msg);
					
					Looper.myLooper().quit();
					Looper.loop();
				}
				
			}.start();
			
		} catch(Exception e) {
			
			// Only starting the thread is inside this try; an exception thrown inside run() is not
			// caught here.
			e.printStackTrace();
			
		}
		
	}
	
}
