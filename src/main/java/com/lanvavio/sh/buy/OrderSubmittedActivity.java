/*
 * Confirms a submitted order and, when a new status is passed in, pushes that status to the
 * server. onCreate reads the "order_id" and "new_status" extras, wires the navigation buttons, and
 * shows the unpaid tip when the status matches the unpaid constant. If a status is present,
 * udpOrder shows a loading dialog and starts a background thread that calls UpdateOrderWS. That
 * thread wraps the response into a Message for udpOrderHandler, which closes the dialog on the UI
 * thread and reports success, a login prompt or an error. loadingDialog is shared between the two
 * and is always set before the thread starts.
 */
package com.lanvavio.sh.buy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.profile.BoughtOrdersActivity;
import com.lanvavio.sh.webservice.endpoint.v2profile.UpdateOrderWS;

public class OrderSubmittedActivity extends ActivityBase{	

    /**
     * Kept as a Context so the worker thread in udpOrder can hand the activity to the web service
     * and the dialog factory.
     */
    private final Context context = this;  
    
    public Dialog loadingDialog;
    private RelativeLayout backBtnBoxView;    
    private TextView payPolicyBtnView;    
    private TextView notPayTipView;    
    private TextView seeAllOrdersView;    
    private TextView goHomeBtnView;
    
    private Handler udpOrderHandler;     
    
    private String orderId;
    private String newStatus; 
    
  /**
   * Single listener shared by all clickable views, dispatching on view id; back and go-home lead
   * to the same tab screen.
   */
  private View.OnClickListener activityListener = new View.OnClickListener() {
      public void onClick(View v) {                    	           	
      	if (R.id.backBtnBox == v.getId()){
      	    Intent intent = new Intent(OrderSubmittedActivity.this, TabMainActivity.class);
            startActivity(intent);
      	}else if(R.id.seeAllOrders == v.getId()){
      	    Intent intent = new Intent(OrderSubmittedActivity.this, BoughtOrdersActivity.class);
            startActivity(intent);
      	}else if(R.id.goHomeBtn == v.getId()){
      		Intent intent = new Intent(OrderSubmittedActivity.this, TabMainActivity.class);
            startActivity(intent);
      	}else if(R.id.payPolicyBtn == v.getId()){
      		Bundle bundle = new Bundle();
      		// WebPageActivity receives the policy page through the "url" and "title" bundle keys.
      		bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
      		bundle.putString("title", getResources().getString(R.string.payment_policy));
      		Intent intent = new Intent(OrderSubmittedActivity.this, WebPageActivity.class);
      		intent.putExtras(bundle);
            startActivity(intent);
      	}
      }
  };    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_submitted);
        
        Intent intent = getIntent();
        if (intent != null){
            // Null is the fallback, so when the extras are absent the fields stay null and no
            // update is sent.
            orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
        	newStatus = Utils.toStringValue(intent.getStringExtra("new_status"), null);
        }
        
            
        backBtnBoxView = (RelativeLayout)this.findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);            
        
        payPolicyBtnView = (TextView)this.findViewById(R.id.payPolicyBtn);
        payPolicyBtnView.setOnClickListener(activityListener); 
        
        notPayTipView =(TextView)this.findViewById(R.id.notPayTip);
        
        // The constant is turned into a string so it can be compared with the extra; a null
        // newStatus simply fails the equals check.
        if((LesConst.ORDER_UNPAY + "").equals(newStatus)){
        	notPayTipView.setVisibility(View.VISIBLE);
        }
        
        seeAllOrdersView = (TextView)this.findViewById(R.id.seeAllOrders);
        seeAllOrdersView.setOnClickListener(activityListener);          

        goHomeBtnView = (TextView)this.findViewById(R.id.goHomeBtn);
        goHomeBtnView.setOnClickListener(activityListener); 
        
        udpOrderHandler = new MessageHandler(){
        	@Override
            public void handleMessage(Message msg) {
                // Runs first so the dialog opened in udpOrder closes whatever the outcome, even
                // when handling throws below.
                loadingDialog.cancel();
                try{                
	                int status = msg.what;
		            Bundle bundle = msg.getData();
		            if (status == LesConst.YES) {
		                Toast.makeText(OrderSubmittedActivity.this, getResources().getString(R.string.BASE_INFO_POSTED), Toast.LENGTH_SHORT).show();		                
		            }else{
		            	// A non-empty LOGGED_IN entry marks a session problem, so the login popup
		            	// replaces any error toast.
		            	String loggedIn = bundle.getString(LesConst.LOGGED_IN);
		            	if(!Utils.isNullOrEmpty(loggedIn)){
		            		popupLoginWindow(null);
		                    return;
		            	}
		            	
		            	// A server-side message is preferred; with none, the generic
		            	// connection-unavailable text is shown.
		            	String errorMsg500 = bundle.getString(LesConst.ERROR_500);
		            	if(!Utils.isNullOrEmpty(errorMsg500)){
		            		Toast.makeText(OrderSubmittedActivity.this, errorMsg500, Toast.LENGTH_SHORT).show();
		            	}else{
		            		Toast.makeText(OrderSubmittedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		            	}	                
		            }
                }catch(Exception e){
                	// Any failure while reading the result bundle, such as a null bundle, ends in
                	// a generic data-not-loaded toast.
                	Toast.makeText(OrderSubmittedActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
        	}
        };
        // After udpOrderHandler is set, as the update thread sends to it.
        if(!Utils.isNullOrEmpty(newStatus)){
			udpOrder();
        }
    }
    
    public void udpOrder(){    	
    	// The dialog is stored in the field so udpOrderHandler can cancel it when the response
    	// arrives.
    	loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
    	loadingDialog.show();

        new Thread(){            
        	public void run(){
        		UpdateOrderWS localService = new UpdateOrderWS();
                // Blocking network call, which is why it runs off the UI thread; the result
                // reaches the UI only through the handler.
                String responseStr = localService.request(context, orderId, newStatus);
                Message msg = new Message();
                // MsgWrapper fills what and the data bundle that udpOrderHandler reads as status,
                // LOGGED_IN and ERROR_500.
                MsgWrapper.wrap(responseStr, msg);
                udpOrderHandler.sendMessage(msg);        		                
       		}
        }.start();
    }
}
