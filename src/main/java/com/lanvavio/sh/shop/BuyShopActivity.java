/*
 * Lets the user pick a shop or membership product and pay for it through Alipay. Once the server
 * confirms the payment, the chosen product code goes to ShopAddedActivity. onCreate wires the
 * views to one click listener, builds four handlers and starts a background ShowBizWS fetch, which
 * respHandler reads when it returns. Payment is a chain of worker threads, each posting to the
 * next handler: the server signs the order (alipaySignHandler), PayTask takes the payment
 * (alipayHandler), then the server is polled for the payment notice (alipayRespHandler). proCode,
 * set by the option views and starting as msp1, and paymentId, set when signing succeeds, are the
 * state that later steps read.
 */
package com.lanvavio.sh.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.shop.ShowBizWS;

import java.util.HashMap;
import java.util.Map;

public class BuyShopActivity extends ActivityBase {

	private final Context context = this;

	private ImageView backBtnView;
	public Dialog loadingDialog;
	
	private TextView mspTabView;
	private TextView mseTabView;
	private LinearLayout mspTipsBoxView;
	private LinearLayout mseTipsBoxView;
	private LinearLayout mseBoxView;
	private LinearLayout shopBoxView;
	
	private TextView openMembershipView;  

	private LinearLayout shop1View;
	private LinearLayout shop2View;
	private LinearLayout shop3View;
	
	private LinearLayout mse1View;
	private LinearLayout mse2View;
	private LinearLayout mse3View;
	
	// Alipay payment
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    private Handler alipaySignHandler;
    private Handler alipayHandler;
    /**
     * Filled by alipaySigned from the signing response and sent with every scanAlipay request, so
     * each poll asks about the payment created by the latest signing.
     */
    public String paymentId = "";
    public String subject = "小店开设";
    /**
     * Product code sent to the signing service and passed on to ShopAddedActivity; starts as msp1
     * and is replaced by the tag of whichever option view is tapped.
     */
    public String proCode = "msp1";
    private Handler alipayRespHandler;
    /**
     * Polling budget: the first scanAlipay is not counted and each rescanAlipay adds one, so an
     * unconfirmed payment is queried 1 + 10 = 11 times before the paying_failed toast. The counter
     * below is static, so every instance of this activity in the process shares it.
     */
    private static final int maxPayRespCheckTimes = 10;
    private static int alipayRespCheckedTimes = 0;

    private Handler respHandler;
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){
				back();
			}
			else if(R.id.mspTab == v.getId()){
				// Tabs only switch which option box is visible; proCode keeps its value, so a
				// choice made under one tab still stands after switching.
				mspTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
				mspTabView.setTypeface(null, Typeface.BOLD);
				mseTabView.setBackgroundResource(0);
				mseTabView.setTypeface(null, Typeface.NORMAL);
				
				shopBoxView.setVisibility(View.VISIBLE);
				mseBoxView.setVisibility(View.GONE);
			}
			else if(R.id.mseTab == v.getId()){
				mspTabView.setBackgroundResource(0);
				mspTabView.setTypeface(null, Typeface.NORMAL);
				mseTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
				mseTabView.setTypeface(null, Typeface.BOLD);
				
				mseBoxView.setVisibility(View.VISIBLE);
				shopBoxView.setVisibility(View.GONE);
			}
			else if(R.id.shop1 == v.getId() || R.id.shop2 == v.getId() || R.id.shop3 == v.getId() || 
					R.id.mse1 == v.getId() || R.id.mse2 == v.getId() || R.id.mse3 == v.getId()){
				// Highlight the selected product option and reset the others
				proCode = (String)v.getTag();
				// Each option view carries its product code as its tag, and its first child must
				// be a TextView for the casts below. For example, tapping mse2 sets proCode to
				// mse2's tag, so the loop gives only mse2 the red background and white text and
				// resets the other five to the grey border and dark text.
				LinearLayout[] vars = {
					shop1View, shop2View, shop3View,
					mse1View, mse2View, mse3View
				};
				for(LinearLayout ll : vars){
					if(proCode.equals((String)ll.getTag())){
						ll.setBackgroundResource(R.drawable.border_mredbg_radius);
						TextView tv = (TextView)ll.getChildAt(0);
						tv.setTextColor(getResources().getColor(R.color.white));
					}
					else{
						ll.setBackgroundResource(R.drawable.border_only_ccc);
						TextView tv = (TextView)ll.getChildAt(0);
						tv.setTextColor(getResources().getColor(R.color.dark_grey));
					}
				}
			}
			else if(R.id.openMembership == v.getId()){
				// Starts the payment chain; alipay checks proCode and then requests a signed
				// order.
				alipay();
			}
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_as_shop);

		backBtnView = (ImageView)this.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		mspTabView = (TextView)this.findViewById(R.id.mspTab);
		mspTabView.setOnClickListener(activityListener);			
		
		shopBoxView = (LinearLayout)this.findViewById(R.id.shopBox);			
		shop1View = (LinearLayout)this.findViewById(R.id.shop1);
		shop1View.setOnClickListener(activityListener);
		shop2View = (LinearLayout)this.findViewById(R.id.shop2);
		shop2View.setOnClickListener(activityListener);
		shop3View = (LinearLayout)this.findViewById(R.id.shop3);
		shop3View.setOnClickListener(activityListener);
		
		mseTabView = (TextView)this.findViewById(R.id.mseTab);
		mseTabView.setOnClickListener(activityListener);			
		
		mseBoxView = (LinearLayout)this.findViewById(R.id.mseBox);
		mspTipsBoxView = (LinearLayout)this.findViewById(R.id.mspTipsBox);
		mse1View = (LinearLayout)this.findViewById(R.id.mse1);
		mse1View.setOnClickListener(activityListener);
		mse2View = (LinearLayout)this.findViewById(R.id.mse2);
		mse2View.setOnClickListener(activityListener);
		mse3View = (LinearLayout)this.findViewById(R.id.mse3);
		mse3View.setOnClickListener(activityListener);
		mseTipsBoxView = (LinearLayout)this.findViewById(R.id.mseTipsBox);
		openMembershipView = (TextView)this.findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout)this.findViewById(R.id.resultListBox);
		
		// Receives the PayTask outcome under SDK_PAY_FLAG; SDK_CHECK_FLAG only shows msg.obj in a
		// toast.
		alipayHandler = new MessageHandler() {
			@Override
            public void handleMessage(Message msg) {
            	try{
                    switch (msg.what) {
                    case SDK_PAY_FLAG: {
                        // The payment result is verified by the server, not on the client
                        scanAlipay();
                        break;
                    }
                    case SDK_CHECK_FLAG: {
                        Toast.makeText(BuyShopActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                        break;
                    }
            	} catch (Exception e) {
            	}
            }
        };
        // Receives the signing response: LesConst.YES continues into alipaySigned with the
        // response data, and any other result stops with a sign-failure toast.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
            	try{
                    int result = msg.what;
                    Bundle data = msg.getData();	
	        		if(result == LesConst.YES){		        			
	        			alipaySigned(data);
	        		}
	        		else{
                        Toast.makeText(BuyShopActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();		        			
	        		}

            	} catch (Exception e) {
            	}
            }
        };	        
		// Handles each payment-notice poll. A confirmed payment arrives as a payment string split
		// by LesConst.VALUE_SP, and fields 1 and 3 must match before the user moves on. An empty
		// payment string, a non-YES result or an exception each lead to another poll while the
		// budget lasts, and then to the paying_failed toast.
		alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
            	try{
	        		int result = msg.what;	        		
        			Bundle data = msg.getData();
	        		if(result == LesConst.YES){ 		        							
	        			String cbResult =  data.getString("payment");
	        			if(Utils.isNullOrEmpty(cbResult)){
	        				if(alipayRespCheckedTimes < maxPayRespCheckTimes){
	                			rescanAlipay();
	        				}
	        				else{		    				        			
                                Toast.makeText(BuyShopActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();    
                            }
	        			}
	        			else{
	        				String[] arr = cbResult.split(LesConst.VALUE_SP);
	        				// When field 1 and field 3 differ, a warning dialog whose button
	        				// closes the activity ends the flow, and the return keeps
	        				// ShopAddedActivity from opening.
	        				if(!arr[1].equals(arr[3])){
	                            new AlertDialog.Builder(context)
	                            .setTitle("警告")
	                            .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：100000001")
	                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int id) {
	                                	BuyShopActivity.this.finish();
	                                }
	                            }).show();

	                            return;
			        		}
	        				// pro_code carries the selected product to ShopAddedActivity, and
	        				// finishing takes this purchase screen off the back stack.
	        				Bundle bundle = new Bundle();
	        				bundle.putString("pro_code", proCode);
	        				Intent intent = new Intent(BuyShopActivity.this, ShopAddedActivity.class);
	        				intent.putExtras(bundle);
	        				startActivity(intent);
	        				BuyShopActivity.this.finish();
	        			}
	        		}
	        		else{		        			
        				if(alipayRespCheckedTimes < maxPayRespCheckTimes){
                			rescanAlipay();
        				}
        				else{		    				        			
                            Toast.makeText(BuyShopActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();    
        				}
	        		}
            	} catch (Exception e) {
    				if(alipayRespCheckedTimes < maxPayRespCheckTimes){
	        			rescanAlipay();
    				}
    				else{		    				        			
                        Toast.makeText(BuyShopActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();    
    				}
            	}
            }
        };			
        // Handles the reply to the ShowBizWS fetch started in onCreate.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
            	try{
	            	// The null check covers a reply that arrives before onCreate has assigned
	            	// loadingDialog; cancelling first clears the dialog on every outcome, errors
	            	// included.
	            	if(loadingDialog != null && loadingDialog.isShowing()){
	            		loadingDialog.cancel();
	            	}

                    int result = msg.what;
                    Bundle data = msg.getData();	
                    
	        		if(result == LesConst.YES){
	        			readResults(data);
	        		}
	        		else{
	        			// Non-YES results are checked in order. A LOGGED_IN entry opens
	        			// LoginActivity with a tip, then ERROR_404 or ERROR_500 text is shown as a
	        			// toast. With none of these, a dialog offers only to close the activity.
	        			String notLoggedIn = data.getString(LesConst.LOGGED_IN);
	        			if(!Utils.isNullOrEmpty(notLoggedIn)){
	        				Bundle bundle = new Bundle();
	        				bundle.putString("tip", "请先登录你的帐户");
	        				Intent intent = new Intent(BuyShopActivity.this, LoginActivity.class);
	        				intent.putExtras(bundle);
	        				startActivity(intent);		    				
	        			}
	        			else{
	        				String err404 = data.getString(LesConst.ERROR_404);
	        				if(!Utils.isNullOrEmpty(err404)){
	        					Toast.makeText(BuyShopActivity.this, err404, Toast.LENGTH_SHORT).show();
	        				}
	        				else{
	        					String err500 = data.getString(LesConst.ERROR_500);
	        					if(!Utils.isNullOrEmpty(err500)){
	        						Toast.makeText(BuyShopActivity.this, err500, Toast.LENGTH_SHORT).show();
	        					}
	        					else{
				                    new AlertDialog.Builder(context)
				                    .setTitle("警告")
				                    .setMessage("本次连接不可用，请重新加载")
				                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				                        @Override
				                        public void onClick(DialogInterface dialog, int id) {
				                        	BuyShopActivity.this.finish();
				                        }
				                    }).show();	
	        					}
	        				}	
	        			}
	        		}
            	} catch (Exception e) {
    				// Any exception while reading the reply, such as too few fields for
    				// readResults, ends in a dialog that closes the activity.
    				new AlertDialog.Builder(context)
    				.setTitle("警告")
    				.setMessage("本次数据加载失败，请重新加载")
    				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int id) {
    						BuyShopActivity.this.finish();
    					}
    				}).show();	
            	}
            }
        };
		
		(new PullThread()).start();

		// The fetch is already running when the dialog is created and shown; respHandler is what
		// cancels it.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
		loadingDialog.show();
	}
	
    /**
     * Runs the ShowBizWS request off the UI thread and posts the message to respHandler whether or
     * not the request succeeded.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);   
            BuyShopActivity.this.respHandler.sendMessage(msg);
        }
    }
    
	/**
	 * Requests the business info with the argument 0L and wraps the response into msg; if the
	 * request throws, the stack trace is printed and msg is sent on as it was created.
	 */
	private void pullData(Message msg){
        try{
            String result = (new ShowBizWS()).request(context, 0L);
            MsgWrapper.wrap(result, msg);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Returns at once when BIZ_INFO is absent. Otherwise the value must split by LesConst.VALUE_SP
	 * into at least 15 fields, because fields 13 and 14 are read; a shorter value throws into
	 * respHandler's catch.
	 */
	private void readResults(Bundle data){
		String bizInfo = data.getString(AppConst.BIZ_INFO);
		if(bizInfo == null) return;
		
		String[] results = bizInfo.split(LesConst.VALUE_SP);
		Utils.toIntValue(results[13]);
		Utils.toIntValue(results[14]);
	}
	
    /**
     * Asks CheckoutAlipaySynNoticeWS about paymentId on a worker thread and posts the wrapped
     * reply to alipayRespHandler, which decides whether to poll again.
     */
    private void scanAlipay() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String result = (new CheckoutAlipaySynNoticeWS()).request(context, paymentId);
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                alipayRespHandler.sendMessage(msg);
            }
        };
        thread.start();
    }
    
    /**
     * Blocks the calling thread for 500 ms, starts the next poll and then counts it against
     * maxPayRespCheckTimes.
     */
    private void rescanAlipay(){
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scanAlipay();
        alipayRespCheckedTimes++;
    }
    
	/**
	 * TextUtils.isEmpty treats null as empty, so a tapped option view without a tag also stops
	 * here with a toast.
	 */
	private void alipay(){
		if (TextUtils.isEmpty(proCode)){
			Toast.makeText(this, "请选择认证年限", Toast.LENGTH_LONG).show();
			return;
		}
		Map<String, String> orderInfoMap = getAlipayOrderInfo();
		alipaySign(orderInfoMap);
	}
	
	/**
	 * The signing request carries only the fixed subject and the product code, under the key pc.
	 */
	private Map<String, String> getAlipayOrderInfo(){
        Map<String, String> orderInfoMap = new HashMap<String, String>();
        orderInfoMap.put("subject", subject);
        orderInfoMap.put("pc", proCode);		
		return orderInfoMap;
	}
	
    /**
     * Runs the signing request on a worker thread and sends its wrapped reply to
     * alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String result = (new CheckoutAlipaySignWS()).request(context, orderInfoMap);
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                alipaySignHandler.sendMessage(msg);
            }
        };
        thread.start();
    }
    
    /**
     * paymentId is assigned before the check, so a failed signing leaves it null or empty; both
     * order_info and payment_id are needed to go on.
     */
    private void alipaySigned(Bundle data){
        final String orderInfo = data.getString("order_info");   
        paymentId = data.getString("payment_id");        
        if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)){
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();      
            return;
        }
        
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {      
                // PayTask.pay blocks until the Alipay flow ends, so it runs on payThread, and true
                // asks the SDK to show its loading indicator. The result string is forwarded as
                // msg.obj under SDK_PAY_FLAG.
                PayTask alipay = new PayTask(BuyShopActivity.this);
                String pr = alipay.pay(orderInfo, true);
                                
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = pr;
                alipayHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();        
    }
    
}
