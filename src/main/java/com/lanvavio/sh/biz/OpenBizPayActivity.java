/*
 * Lets a user pick a brand certification period and pay for it, either through the Alipay SDK or
 * through a WeChat payment web page, then polls the server until the payment is confirmed.
 * onCreate wires the click handling and builds one Handler for each kind of server or SDK reply,
 * then fetches a prepay id on a background thread. Background threads and a thread pool call the
 * web services, wrap each reply into a Message and hand it to the matching Handler, so the UI
 * changes happen on the main thread. Both payment paths end in the same kind of polling loop,
 * which opens BizAddedActivity with the chosen period once the server reports a matching payment.
 */
package com.lanvavio.sh.biz;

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
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.shop.ShowBizWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenBizPayActivity extends ActivityBase {
	
	/**
	 * Message codes for alipayHandler: SDK_PAY_FLAG marks the SDK's pay result and starts the
	 * confirmation polling, while SDK_CHECK_FLAG only shows a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	
	/**
	 * These counters are static, so every instance of this activity in the process shares them.
	 * Each rescan adds one, and retries stop once a count reaches maxPayRespCheckTimes. With the
	 * 2000 ms delay in the rescan methods, 150 checks cover about 150 × 2 s = 300 s.
	 */
	private static int alipayRespCheckedTimes = 0;
	private static final int maxPayRespCheckTimes = 150;
	private static int wechatpayRespCheckedTimes = 0;
	
	/**
	 * Held as a field so the anonymous handlers and runnables can reach the activity as a Context.
	 */
	private final Context context = this;
	/**
	 * Runs the confirmation requests made by scanAlipay and scanWechatpay, with up to 10 at once.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	
	private ImageView backBtnView;
	private ImageView bannerAdView;
	private TextView mspTabView;
	private LinearLayout shopBoxView;
	private LinearLayout shop1View,shop2View,shop3View;
	private TextView mseTabView;
	private LinearLayout mseBoxView;
	private LinearLayout mspTipsBoxView;
	private LinearLayout mse1View,mse2View,mse3View;
	private LinearLayout mseTipsBoxView;
	private TextView openMembershipView;
	
	private long bizId;
	public Dialog loadingDialog;
	private Handler respHandler;
	private Handler prepayRespHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;
	/**
	 * Set from the prepay reply. wechatpayClicked refuses to start while it is null or empty, and
	 * scanWechatpay sends it to the server.
	 */
	private String initialPayId = null;
	
	/**
	 * Filled by alipaySigned from the signing reply and sent with every scanAlipay request, so it
	 * must be set before Alipay polling begins.
	 */
	public String paymentId = "";
	public String subject = "认证品牌";
	/**
	 * Replaced by the tag of the selected package view. It is sent as "pc" in both payment paths
	 * and passed on to BizAddedActivity.
	 */
	public String proCode = "biz12"; // 品牌周期
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_biz_pay);
		
		Intent intent = getIntent();
		// Without an intent, bizId keeps its default of 0; otherwise the "biz_id" extra is
		// converted with Utils.toLongValue.
		if(intent != null) {
			String bizIdStr = intent.getStringExtra("biz_id");
			bizId = Utils.toLongValue(bizIdStr);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		mspTabView = (TextView) findViewById(R.id.mspTab);
		mspTabView.setOnClickListener(activityListener);
		shopBoxView = (LinearLayout) findViewById(R.id.shopBox);
		shop1View = (LinearLayout) findViewById(R.id.shop1);
		shop1View.setOnClickListener(activityListener);
		shop2View = (LinearLayout) findViewById(R.id.shop2);
		shop2View.setOnClickListener(activityListener);
		shop3View = (LinearLayout) findViewById(R.id.shop3);
		shop3View.setOnClickListener(activityListener);
		mseTabView = (TextView) findViewById(R.id.mseTab);
		mseTabView.setOnClickListener(activityListener);
		mseBoxView = (LinearLayout) findViewById(R.id.mseBox);
		mspTipsBoxView = (LinearLayout) findViewById(R.id.mspTipsBox);
		mse1View = (LinearLayout) findViewById(R.id.mse1);
		mse1View.setOnClickListener(activityListener);
		mse2View = (LinearLayout) findViewById(R.id.mse2);
		mse2View.setOnClickListener(activityListener);
		mse3View = (LinearLayout) findViewById(R.id.mse3);
		mse3View.setOnClickListener(activityListener);
		mseTipsBoxView = (LinearLayout) findViewById(R.id.mseTipsBox);
		openMembershipView = (TextView) findViewById(R.id.openMembership);
		openMembershipView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
				
		// On LesConst.YES this stores "pay_id" for the WeChat path. Otherwise a server error text
		// is toasted, or, with no text, a dialog closes the activity when confirmed.
		this.prepayRespHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int action_type = msg.what;
					Bundle dataBundle = msg.getData();
					if(action_type == LesConst.YES) {
						initialPayId = dataBundle.getString("pay_id");
					}
					else {
						String errorMsg = dataBundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errorMsg)) {
							Toast.makeText(OpenBizPayActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
						}
						else {
							new AlertDialog.Builder(context)
							.setTitle("警告").setMessage("本次连接不可用，请重新加载")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
						}
					}
				}catch(Exception e) {
					new AlertDialog.Builder(context)
					.setTitle("警告").setMessage("本次数据加载失败，请重新加载")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
				}
			}
		};
		
		// The SDK result string is not inspected here. Any SDK_PAY_FLAG message starts polling the
		// server, and the server decides whether the payment went through. An exception thrown
		// here is dropped.
		alipayHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int action_type = msg.what;
					switch (action_type) {
					case SDK_PAY_FLAG: {
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG: {
						Toast.makeText(OpenBizPayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					}
					default:
						break;
					}
				} catch (Exception e) {
					;
				}
			}
		};
		
		// On LesConst.YES the signed order goes to alipaySigned, which starts the SDK; any other
		// code shows a signing-failure toast.
		this.alipaySignHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int action_type = msg.what;
					Bundle dataBundle = msg.getData();
					
					if(action_type == LesConst.YES) {
						alipaySigned(dataBundle);
					}
					else
						Toast.makeText(OpenBizPayActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
				}catch(Exception e) {
					;
				}
			}
		};
		
		// This is the Alipay polling reply. A YES reply with an empty "payment" value, a non-YES
		// reply, or an exception while reading the reply each schedule another check while fewer
		// than maxPayRespCheckTimes checks have been made. Past that limit nothing more happens.
		this.alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int action_type = msg.what;
					Bundle dataBundle = msg.getData();
					
					if(action_type == LesConst.YES) {
						String paymentStr = dataBundle.getString("payment");
						if(Utils.isNullOrEmpty(paymentStr)) {
							if(OpenBizPayActivity.alipayRespCheckedTimes < OpenBizPayActivity.maxPayRespCheckTimes) {
								rescanAlipay();
							}
						}
						else {
							// The payment string is split on LesConst.VALUE_SP and needs at least
							// four fields. With fewer, the index throws and the catch block
							// schedules another check.
							String[] paymentArr = paymentStr.split(LesConst.VALUE_SP);
							if(!paymentArr[1].equals(paymentArr[3])) {
								// 商家收款账号与本地保持存账号不一致
								new AlertDialog.Builder(context)
								.setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即联系客服微信：support_demo")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
							}
							else {
								// Only a matching pair counts as success: the toast is followed by
								// dataSaved, which leaves this screen.
								Toast.makeText(OpenBizPayActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
								dataSaved();
							}
						}
					}
					else {
						if(OpenBizPayActivity.alipayRespCheckedTimes < OpenBizPayActivity.maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				}catch(Exception e) {
					if(OpenBizPayActivity.alipayRespCheckedTimes < OpenBizPayActivity.maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};
		
		// Same decision logic as alipayRespHandler, but it uses the WeChat counter and
		// rescanWechatpay.
		this.wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int action_type = msg.what;
					Bundle dataBundle = msg.getData();
					
					if(action_type == LesConst.YES) {
						String paymentStr = dataBundle.getString("payment");
						if(Utils.isNullOrEmpty(paymentStr)) {
							if(OpenBizPayActivity.wechatpayRespCheckedTimes < OpenBizPayActivity.maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						}
						else {
							String[] paymentArr = paymentStr.split(LesConst.VALUE_SP);
							if(!paymentArr[1].equals(paymentArr[3])) {
								// 商家收款账号与本地保持存账号不一致
								new AlertDialog.Builder(context)
								.setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：support_demoF")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
							}
							else {
								Toast.makeText(OpenBizPayActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
								dataSaved();
							}
						}
					}
					else {
						if(OpenBizPayActivity.wechatpayRespCheckedTimes < OpenBizPayActivity.maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				}catch(Exception e) {
					if(OpenBizPayActivity.wechatpayRespCheckedTimes < OpenBizPayActivity.maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
		
		// The loading dialog is closed first so that no branch, errors included, leaves it
		// showing. The checks run in order: a LesConst.LOGGED_IN value opens LoginActivity and
		// returns without closing this screen. Next comes a 404 text, then a 500 text, each
		// toasted. With none of these, a dialog closes the activity.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					if(loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
					
					int action_type = msg.what;
					Bundle dataBundle = msg.getData();
					if(action_type == LesConst.YES) {
						readResults(dataBundle);
					}
					else {
						String loggedIn = dataBundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedIn)) {
							// 本次登录尚未被确认，请先登录你的帐号
							Bundle wbundle = new Bundle();
							wbundle.putString("tip", "请先登录你的帐户");
							Intent lIntent = new Intent(OpenBizPayActivity.this, LoginActivity.class);
							lIntent.putExtras(wbundle);
							startActivity(lIntent);
							
							return;
						}
						String error404 = dataBundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(OpenBizPayActivity.this, error404, Toast.LENGTH_SHORT).show();
						}
						else {
							String error500 = dataBundle.getString(LesConst.ERROR_500);
							if(!Utils.isNullOrEmpty(error500)) {
								Toast.makeText(OpenBizPayActivity.this, error500, Toast.LENGTH_SHORT).show();
							}
							else {
								new AlertDialog.Builder(context)
								.setTitle("警告").setMessage("本次连接不可用，请重新加载")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
							}
						}
					}
				}catch(Exception e) {
					new AlertDialog.Builder(context)
					.setTitle("警告").setMessage("本次数据加载失败，请重新加载")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
				}
			}
		};
		
		// The prepay id is requested as soon as the screen opens. Until it arrives,
		// wechatpayClicked only shows a "preparing" toast.
		new PullPrepayThread().start();
	}
	
	/**
	 * One listener serves every clickable view and branches on the view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId())
				back();
			else if(R.id.bannerAd == v.getId())
				;
			else if(R.id.mspTab == v.getId()) {
				// The two tabs switch which package box is visible and move the bold, underlined
				// style to the active tab; setBackgroundResource(0) clears the other tab's
				// background.
				mspTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
				mspTabView.setTypeface(null, Typeface.BOLD);
				mseTabView.setBackgroundResource(0);
				mseTabView.setTypeface(null, Typeface.NORMAL);
				
				shopBoxView.setVisibility(View.VISIBLE);
				mseBoxView.setVisibility(View.GONE);
				
			}
			else if(R.id.mseTab == v.getId()) {
				mspTabView.setBackgroundResource(0);
				mspTabView.setTypeface(null, Typeface.NORMAL);
				mseTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
				mseTabView.setTypeface(null, Typeface.BOLD);
				
				mseBoxView.setVisibility(View.VISIBLE);
				shopBoxView.setVisibility(View.GONE);
			}
			else if(R.id.shop1 == v.getId() || R.id.shop2 == v.getId() || R.id.shop3 == v.getId() || R.id.mse1 == v.getId() || R.id.mse2 == v.getId() || R.id.mse3 == v.getId()) {
				// Package views carry their product code as a tag, so each tag must be a non-null
				// String; otherwise the cast or the equals call below fails.
				proCode = (String) v.getTag();
				// Only the three shop views are restyled. The one whose tag equals proCode gets
				// the yellow style and the rest get the grey one. Each must have TextViews as
				// children 0 and 2 for the casts to work.
				LinearLayout[] kinds = new LinearLayout[]{shop1View,shop2View,shop3View};
				for(LinearLayout kind : kinds) {
					if(proCode.equals((String) kind.getTag())) {
						kind.setBackgroundResource(R.drawable.border_only_myellow);
						((TextView)kind.getChildAt(0)).setTextColor(getResources().getColor(R.color.myellow));
						((TextView)kind.getChildAt(2)).setTextColor(getResources().getColor(R.color.myellow));
					}
					else {
						kind.setBackgroundResource(R.drawable.border_only_ccc);
						((TextView)kind.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_grey));
						((TextView)kind.getChildAt(2)).setTextColor(getResources().getColor(R.color.grey));
					}
				}
			}
			else if(R.id.openMembership == v.getId()) {
				// popupPayWindow comes from a supertype, which also declares the alipayClicked and
				// wechatpayClicked methods overridden below.
				popupPayWindow();
			}
		}
	};
	
	/*支付宝支付*/
	@Override
	public void alipayClicked() {
		alipay();
	}
	/*微信支付*/
	@Override
	public void wechatpayClicked() {
		if(Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(OpenBizPayActivity.this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}
		// Example: with proCode biz12, user id U and pay id P, the target is the configured link
		// followed by ?pc=biz12&pay_type=biz&payer_id=U&pay_id=P.
		String target = getResources().getString(R.string.wechat_pay_web_link) + 
				"?pc=" + proCode + 
				"&pay_type=biz" +
				"&payer_id=" + AppConst.userState.getUserId() + 
				"&pay_id=" + initialPayId;
		
		Bundle bundle = new Bundle();
		bundle.putString("url", target);
		String wechat_pay = getResources().getString(R.string.wechatpay_text);
		bundle.putString("title", wechat_pay);
		
		Intent pIntent = new Intent(this,WebPageActivity.class);
		pIntent.putExtras(bundle);
		startActivity(pIntent);
		
		// Polling starts right after the web page opens, while the user is still paying. Each
		// empty reply schedules another check 2 s later.
		scanWechatpay();
	}
	private void scanWechatpay() {
		// Runs on a pool thread because the web service call blocks; the wrapped reply is handed
		// to wechatpayRespHandler. Since submit is used, an exception rethrown here is held in the
		// discarded Future, so no message is sent for that attempt.
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					String result = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					wechatpayRespHandler.sendMessage(msg);
				}catch(Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	private void rescanWechatpay() {
		// A Handler created here binds to the calling thread's Looper. The rescan methods are
		// called from the reply handlers, so the delayed scan is posted on that thread. The
		// counter grows when a retry is scheduled, not when it runs.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanWechatpay();
			}
		}, 2000);
		OpenBizPayActivity.wechatpayRespCheckedTimes++;
	}
	
	/**
	 * Passes the business id as a decimal string, together with the chosen product code, to
	 * BizAddedActivity. It then finishes, so Back does not return to the payment screen.
	 */
	private void dataSaved() {
		Bundle bundle = new Bundle();
		bundle.putString("biz_id", "" + this.bizId);
		bundle.putString("pro_code", proCode);
		
		Intent botSerIntent = new Intent(this, BizAddedActivity.class);
		botSerIntent.putExtras(bundle);
		startActivity(botSerIntent);
		
		finish();
	}
	
	class PullThread extends Thread {
		/**
		 * Always sends the message to respHandler, even when pullData caught an exception and left
		 * the message as created.
		 */
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	/*获得价格数据*/
	private void pullData(Message msg) {
		try {
			ShowBizWS service = new ShowBizWS();
			String reponse = service.request(this, 0L);
			MsgWrapper.wrap(reponse, msg);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	class PullPrepayThread extends Thread {
		/**
		 * Same pattern for the prepay id: the message always reaches prepayRespHandler, filled or
		 * not.
		 */
		public void run() {
			Message msg = new Message();
			pullPrepayData(msg);
			prepayRespHandler.sendMessage(msg);
		}
	}
	/*获得预存支付流水*/
	private void pullPrepayData(Message msg) {
		try {
			CheckoutPrepayWS service = new CheckoutPrepayWS();
			String reponse = service.request(this, null);
			MsgWrapper.wrap(reponse, msg);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns early when AppConst.BIZ_INFO is absent. Otherwise the split info needs at least 15
	 * fields, or the index throws and respHandler's catch shows the load-failure dialog.
	 */
	private void readResults(Bundle bundle) {
		String bizInfo = bundle.getString(AppConst.BIZ_INFO);
		if(bizInfo == null)
			return;
		String[] vals = bizInfo.split(LesConst.VALUE_SP);
		int bizPriceId = Utils.toIntValue(vals[13]); // 套餐价格id
		int orgPayId = Utils.toIntValue(vals[14]);
		
	}
	
	private void scanAlipay() {
		// Asks the server whether paymentId has been paid. The reply goes to alipayRespHandler,
		// which decides whether to retry.
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					String result = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
					Message msg = new Message();
					MsgWrapper.wrap(result, msg);
					alipayRespHandler.sendMessage(msg);
				}catch(Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	private void rescanAlipay() {
		// Same delayed retry as rescanWechatpay: the scan is posted 2000 ms later and the Alipay
		// counter goes up at once.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanAlipay();
			}
		}, 2000);
		OpenBizPayActivity.alipayRespCheckedTimes++;
	}
	
	
	/**
	 * 支付宝支付业务
	 */
	private void alipay() {
		// proCode defaults to biz12, so this only stops the flow when a selected view carried an
		// empty tag.
		if (TextUtils.isEmpty(proCode)) {
			Toast.makeText(this, "请选择开设年限", Toast.LENGTH_LONG).show();
			return;
		}
		Map<String, String> infoMap = getAlipayOrderInfo();
		// 客户端向服务端发送支付请求
		alipaySign(infoMap);
	}
	/**
	 * 将订单信息赋值到Map中
	 */
	private Map<String, String> getAlipayOrderInfo() {
		// The order sent for signing holds only the subject and the product code.
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put("subject", subject);
		infoMap.put("pc", proCode);
		
		return infoMap;
	}
	private void alipaySign(final Map<String, String> orderInfoMap) {
		// The signing request runs on a new thread because it blocks; the wrapped reply goes to
		// alipaySignHandler.
		new Thread() {
			public void run() {
				String result = new CheckoutAlipaySignWS().request(context, orderInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(result, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void alipaySigned(Bundle dataBundle) {
		final String orderInfo = dataBundle.getString("order_info");
		// paymentId is assigned before the check, so a reply without "payment_id" replaces any
		// earlier id with null.
		paymentId = dataBundle.getString("payment_id");
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(OpenBizPayActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
			
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(OpenBizPayActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo, true);
				
				Message msg = new Message();
				// The raw SDK result travels with the message, but alipayHandler polls the server
				// instead of reading it.
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				
				alipayHandler.sendMessage(msg);
			}
		};
		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
}
