/*
 * Lists the signed-in buyer's orders in pages, filtered by a status tab, and lets the buyer pay,
 * confirm receipt of or cancel an order. Each network call runs off the main thread (PullThread,
 * one-off Threads, or a fixed pool) and wraps its response into a Message with MsgWrapper. It then
 * hands the Message to a Handler that updates views on the main thread. The first page goes
 * through respHandler and readInitialResults; later pages load through loadMore and
 * moreResultsHandler when the list comes to rest on its footer. For payment, the fields
 * orderIdPaying, initialPayId and paymentId carry the chosen order from the pay button through
 * Alipay signing and PayTask, or the WeChat Pay web page. Both paths then poll the server every
 * two seconds, up to a fixed cap, until a payment record arrives.
 */
package com.lanvavio.sh.profile;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.JsonOrderListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.BoughtOrdersWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.UpdateOrderWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 我的-我购买的商品
 */
public class BoughtOrdersActivity extends ListActivityBase implements OnScrollListener {

	/**
	 * Values for Message.what on alipayHandler; only SDK_PAY_FLAG is sent by the code here, after
	 * PayTask.pay returns.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	private final Context context = this;
	
	private ImageView backBtnView;
	private TextView oldVersionLinkView;
	
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout resultListBoxView;
	
	private Button exploreBtnView;//无订单时，去首页逛逛
	
	private TextView allOrdersTabView;
	private TextView unpayOrdersTabView;
	private TextView predeliverOrdersTabView;
	private TextView deliveringOrdersTabView;
	private TextView finishedOrdersTabView;
	private TextView cancelledOrdersTabView;
	
	/**
	 * Status filter sent as the "status" request parameter and matched against tab tags; since
	 * pullData builds it with "" + filterType, a null filter is sent as the text "null".
	 */
	private String filterType;
	
	private JsonOrderListAdapter adapter;
	private ListView listViewView;
	private View loadMoreView;//加载更多时显示的进度框
	private Handler respHandler;
	private Handler moreResultsHandler;
	
	private ImageView refreshBtnView;
	
	/**
	 * Pool of ten threads that runs the Alipay and WeChat Pay polling requests; the page and
	 * order-update requests use their own threads instead.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	/**
	 * Order chosen by the pay button; alipay(), the WeChat Pay link and updateOrderPayed all read
	 * it.
	 */
	private String orderIdPaying = null;
	private String subject = "闲置订单";
	
	//正在支付的订单的支付id，用于微信支付及扫描微信支付响应
	public String initialPayId = "";
	//支付宝签名后返回的支付id，用于扫描支付宝支付响应
	public String paymentId = "";
	
	private CommonDialog cancelComfirmDialogView;//取消订单确认
	private CommonDialog confirmManageOrderDialogView;//买家确认订单状态，如取消、收货
	public Dialog loadingDialog;//数据载入时显示的进度框
	/**
	 * Total reported by the server; loadMore stops requesting once the adapter holds this many
	 * rows.
	 */
	private int itemCount = 0;//订单总数
	/**
	 * Set when a page load starts and cleared in moreResultsHandler, so one scroll gesture cannot
	 * start two overlapping requests.
	 */
	private boolean loading = false;//是否正在加载更多信息
	private int visibleItemCount;//存放当前全部可见的item数
	private int visibleLastIndex = 0;//可见的最后一个item的下标
	
	private Handler manageOrderHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	/**
	 * Static, so the count is shared by every instance of this activity; each rescanAlipay adds
	 * one and retries stop once it reaches maxPayRespCheckTimes.
	 */
	private static int alipayRespCheckedTimes;
	private Handler wechatpayRespHandler;
	private static int wechatpayRespCheckedTimes;
	/**
	 * With a 2000 ms delay per retry, 150 retries give roughly 300 seconds of polling, plus the
	 * time each request takes.
	 */
	private static final int maxPayRespCheckTimes = 150;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bought_orders);
        
        // The filter_type extra preselects a status tab; without it filterType stays null and the
        // all-orders tab is highlighted.
        Intent localIntent = this.getIntent();
        if(localIntent != null){
        	filterType = Utils.toStringValue(localIntent.getStringExtra("filter_type"), null);//按订单状态过滤
        }
        
        backBtnView = (ImageView)this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);//动态绑定监听事件
        
        oldVersionLinkView = (TextView)this.findViewById(R.id.oldVersionLink);
        oldVersionLinkView.setOnClickListener(activityListener);//动态绑定监听事件
        
        this.resultListLoadingBoxView = (LinearLayout)this.findViewById(R.id.resultListLoadingBox);
		this.resultListBoxView = (LinearLayout)this.findViewById(R.id.resultListBox);
        this.noResultsFoundBoxView = (LinearLayout)findViewById(R.id.noResultsFoundBox);
        
		this.exploreBtnView = (Button)this.findViewById(R.id.exploreBtn);
		this.exploreBtnView.setOnClickListener(activityListener);//动态绑定监听事件
		
		allOrdersTabView = (TextView)this.findViewById(R.id.allOrdersTab);
		allOrdersTabView.setOnClickListener(activityListener);//动态绑定监听事件
		if(Utils.isNullOrEmpty(filterType)){
			allOrdersTabView.setTypeface(allOrdersTabView.getTypeface(), Typeface.BOLD);
    		allOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
        }
		unpayOrdersTabView = (TextView)this.findViewById(R.id.unpayOrdersTab);
		unpayOrdersTabView.setOnClickListener(activityListener);//动态绑定监听事件
		// A tab is highlighted when its tag text equals filterType; with a null filter,
		// String.equals(null) is false, so none of the status tabs match.
		if(Utils.toStringValue(unpayOrdersTabView.getTag()).equals(filterType)){
			unpayOrdersTabView.setTypeface(unpayOrdersTabView.getTypeface(), Typeface.BOLD);
    		unpayOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
        }
		predeliverOrdersTabView = (TextView)this.findViewById(R.id.predeliverOrdersTab);
		predeliverOrdersTabView.setOnClickListener(activityListener);//动态绑定监听事件
		if(Utils.toStringValue(predeliverOrdersTabView.getTag()).equals(filterType)){
			predeliverOrdersTabView.setTypeface(predeliverOrdersTabView.getTypeface(), Typeface.BOLD);
			predeliverOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
        }
		deliveringOrdersTabView = (TextView)this.findViewById(R.id.deliveringOrdersTab);
		deliveringOrdersTabView.setOnClickListener(activityListener);//动态绑定监听事件
		if(Utils.toStringValue(deliveringOrdersTabView.getTag()).equals(filterType)){
			deliveringOrdersTabView.setTypeface(deliveringOrdersTabView.getTypeface(), Typeface.BOLD);
			deliveringOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
        }
		finishedOrdersTabView = (TextView)this.findViewById(R.id.finishedOrdersTab);
		finishedOrdersTabView.setOnClickListener(activityListener);//动态绑定监听事件
		if(Utils.toStringValue(finishedOrdersTabView.getTag()).equals(filterType)){
			finishedOrdersTabView.setTypeface(finishedOrdersTabView.getTypeface(), Typeface.BOLD);
			finishedOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
        }
		cancelledOrdersTabView = (TextView)this.findViewById(R.id.cancelledOrdersTab);
		cancelledOrdersTabView.setOnClickListener(activityListener);//动态绑定监听事件
		if(Utils.toStringValue(cancelledOrdersTabView.getTag()).equals(filterType)){
			cancelledOrdersTabView.setTypeface(cancelledOrdersTabView.getTypeface(), Typeface.BOLD);
			cancelledOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
        }
		
		// 滚动监听器
		listViewView = getListView();
		// 设置加载条
		loadMoreView = this.getLayoutInflater().inflate(R.layout.load_more, null);
		// The footer's spinner animation starts here once; the footer stays attached and is only
		// shown or hidden later.
		Animation loading_anim_set = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(loading_anim_set);
		// 设置底部视图，在加载更多时使用
		listViewView.addFooterView(loadMoreView);
		// The footer is added before any adapter is set, so it always sits after the last adapter
		// row; onScrollStateChanged relies on that position.
		listViewView.setOnScrollListener(this);
		// 绑定监听器
		listViewView.setOnItemClickListener(this.itemClickListener);
		
		this.refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
		this.refreshBtnView.setOnClickListener(activityListener);//动态绑定监听事件
		
		this.loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
        this.loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
        
        //数据加载成功后，处理界面
		this.respHandler = new MessageHandler() {
			// Hides the loading box, then shows rows on success. On failure it shows the
			// connection message only when no LOGGED_IN flag came back; with the flag set, nothing
			// is shown. Any exception from readInitialResults shows the data-not-loaded message
			// instead.
			public void handleMessage(Message msg) {
				resultListLoadingBoxView.setVisibility(View.GONE);
    			try{
    				int resCode = msg.what;//判断是否拉取数据成功
 		            Bundle bundle = msg.getData();
 		            if(resCode == LesConst.YES){
 		            	readInitialResults(bundle);
 		            }else{
 		            	String loggedIn = bundle.getString(LesConst.LOGGED_IN);
 		            	if(Utils.isNullOrEmpty(loggedIn)){//如果用户在其他地点登录，不要提示网络不给力
 		            		//--初始化界面失败提示框--
 		            		loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));//提示未连通网络
 		            		loadFailedBoxView.setVisibility(View.VISIBLE);
 		            		return;//跳出当前处理函数
 		            		//------
 		            	}
 		            }
    			}catch(Exception e){//数据获取失败
    				//--初始化界面失败提示框--
    				loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));//提示未加载数据
		            loadFailedBoxView.setVisibility(View.VISIBLE);
		            return;//跳出当前处理函数
		            //------
    			}
    		}
		};
		
		//处理更多数据
		this.moreResultsHandler = new MessageHandler(){
			// Hides the footer and clears the loading flag before checking the result, so a failed
			// page still lets a later scroll retry. A set LOGGED_IN flag opens the login window;
			// otherwise the server's 500 text or a connection message is toasted.
			public void handleMessage(Message msg) {
				try{
					loadMoreView.setVisibility(View.GONE);// 加载成功后取消加载视图
					loading = false;// 加载标识变回false，以备继续加载
					
					int resCode = msg.what;//判断是否拉取数据成功
		 		    Bundle bundle = msg.getData();
		 		    if(resCode == LesConst.YES){
		            	readResults(bundle);
		            }else{
		            	String loggedIn = bundle.getString(LesConst.LOGGED_IN);
		            	if(!Utils.isNullOrEmpty(loggedIn)){
		            		popupLoginWindow(null);
		            		return;//跳出当前线程
		            	}else{
		            		String error500 = bundle.getString(LesConst.ERROR_500);
		            		if(!Utils.isNullOrEmpty(error500)){
		            			Toast.makeText(BoughtOrdersActivity.this, error500, Toast.LENGTH_SHORT).show();
		            		}else{
		            			Toast.makeText(BoughtOrdersActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		            		}
		            		return;//跳出当前线程
		            	}
		            }
				}catch(Exception e){
					Toast.makeText(BoughtOrdersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		//pull data
		new PullThread().start();
		
		//处理订单操作响应
		this.manageOrderHandler = new MessageHandler(){
			// loadingDialog was created and shown by manageOrder before its request thread
			// started, so it is closed first on every outcome. A successful response updates the
			// matching row in place; a failure follows the same login, 500 and connection branches
			// as moreResultsHandler.
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
    			try{
    				int resCode = msg.what;//判断是否拉取数据成功
 		            Bundle bundle = msg.getData();
 		            if(resCode == LesConst.YES){
 		            	String orderId = bundle.getString("order_id");
 		            	String newStatus = bundle.getString("new_status");
 		            	String newStatusText = "";
 		            	if(bundle.containsKey("new_status_text")){
 		            		// new_status_text is optional; without it the row's status text
 		            		// becomes empty.
 		            		newStatusText = bundle.getString("new_status_text");
 		            	}
 		            	updateOrderStatus(orderId, newStatus, newStatusText);
 		            }else{//提交操作失败
 		            	String loggedIn = bundle.getString(LesConst.LOGGED_IN);
		            	if(!Utils.isNullOrEmpty(loggedIn)){
		            		popupLoginWindow(null);
		            		return;//跳出当前线程
		            	}else{
		            		String error500 = bundle.getString(LesConst.ERROR_500);
		            		if(!Utils.isNullOrEmpty(error500)){
		            			Toast.makeText(BoughtOrdersActivity.this, error500, Toast.LENGTH_SHORT).show();
		            		}else{
		            			Toast.makeText(BoughtOrdersActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
		            		}
		            		return;//跳出当前线程
		            	}
 		            }
    			}catch(Exception e){//数据获取失败
    				Toast.makeText(BoughtOrdersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
			}
		};
		
		//处理支付宝支付响应
		alipayHandler = new MessageHandler() {
			// Any result string from PayTask leads to the same server poll, because the server's
			// payment record, not the SDK result, decides whether the order is marked paid.
			public void handleMessage(Message msg) {
				try{
					switch (msg.what) {
					case SDK_PAY_FLAG: {//支付完成后扫描支付响应
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG: {
						Toast.makeText(BoughtOrdersActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					}
					default:
						break;
					}
				}catch(Exception e){
					
				}
			}
		};
		
		//处理支付宝签名响应
		alipaySignHandler = new MessageHandler() {
			// A successful signing response goes on to alipaySigned; any other response code only
			// toasts a failure message.
			public void handleMessage(Message msg) {
				try{
					int resCode = msg.what;//判断是否拉取数据成功
					Bundle bundle = msg.getData();
					if(resCode == LesConst.YES){
						alipaySigned(bundle);
					}else{
						Toast.makeText(BoughtOrdersActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					
				}
			}
		};
		
		//当支付宝显示支付成功后，扫描消息
		this.alipayRespHandler = new MessageHandler(){
			// Result of one Alipay poll. A missing payment record, a failed request or an
			// exception in parsing all schedule another poll while the shared counter is under the
			// cap.
			public void handleMessage(Message msg) {
				try{
					int resCode = msg.what;//判断是否拉取数据成功
		 		    Bundle bundle = msg.getData();
		 		    if(resCode == LesConst.YES){
		            	//订单支付响应。若未包含支付结果，则重发
		            	String orderPayResult = bundle.getString("payment");
		            	if(Utils.isNullOrEmpty(orderPayResult)){//未发现支付响应，两秒后重发
					 		 if(alipayRespCheckedTimes < maxPayRespCheckTimes){
								rescanAlipay();
					 		 }
					 	}else{//确认收款账号与商城官方账号一致
					 		// The record is split on LesConst.VALUE_SP and its second and fourth
					 		// fields are compared. Unequal values show a warning whose OK button
					 		// finishes the activity, and the row is not marked paid. For example,
					 		// the parts a, X, b, X match and reach updateOrderPayed.
					 		String[] orderPayKeyValue = orderPayResult.split(LesConst.VALUE_SP);
					 		if(!orderPayKeyValue[1].equals(orderPayKeyValue[3])){//实际收款账号与商城官方收款账号不一致
					 			new AlertDialog.Builder(context).setTitle("警告")
			 					.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service_example")
							    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							        	finish();//返回前一个界面
							        }
							    })
			 					.show();
					 			return;//跳出当前线程
					 		}
					 		//订单支付成功，更新订单状态
					 		updateOrderPayed();
					 	}
		            }else{//请求失败，则重发
		            	if(alipayRespCheckedTimes < maxPayRespCheckTimes){
		            		rescanAlipay();
		            	}
		            }
				}catch(Exception e){
					// A record with fewer than four fields throws ArrayIndexOutOfBoundsException
					// here and is treated like a missing response.
					if(alipayRespCheckedTimes < maxPayRespCheckTimes){//若支付宝没有返回响应
						rescanAlipay();
					}
				}
			}
		};
		
		//当微信支付成功后，扫描消息
		this.wechatpayRespHandler = new MessageHandler(){
			// Same polling and field check as alipayRespHandler, using the WeChat Pay counter and
			// rescanWechatpay.
			public void handleMessage(Message msg) {
				try{
					int resCode = msg.what;//判断是否拉取数据成功
		 		    Bundle bundle = msg.getData();
		 		    if(resCode == LesConst.YES){
		            	//订单支付响应。若未包含支付结果，则重发
		            	String orderPayResult = bundle.getString("payment");
		            	
		            	if(Utils.isNullOrEmpty(orderPayResult)){//未发现支付响应，两秒后重发
					 		 if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
					 			rescanWechatpay();
					 		 }
					 	}else{
					 		String[] orderPayKeyValue = orderPayResult.split(LesConst.VALUE_SP);
					 		if(!orderPayKeyValue[1].equals(orderPayKeyValue[3])){//实际收款账号与商城官方收款账号不一致
					 			new AlertDialog.Builder(context).setTitle("警告")
			 					.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service_example")
							    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							        	finish();//返回前一个界面
							        }
							    })
			 					.show();
					 			return;//跳出当前线程
					 		}
					 		//订单支付成功，更新订单状态
					 		updateOrderPayed();
					 	}
		            }else{//请求失败，则重发
			 		 	if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
			 		 		rescanWechatpay();
			 		 	}
			 		 }
				}catch(Exception e){
					if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){//若微信没有返回响应
						rescanWechatpay();
					}
				}
			}
		};
    }
	
	@Override
	public void alipayClicked(){
		// 2.去支付
		alipay();
	}

	@Override
	public void wechatpayClicked() {
		// The page URL carries order_id, a fixed pay_type of order, payer_id from the current
		// user, and pay_id from initialPayId. Polling starts right after the page opens and runs
		// while the buyer pays there.
		String linkTo = getResources().getString(R.string.wechat_pay_web_link) + 
				"?order_id=" + orderIdPaying + "&pay_type=order&payer_id=" + AppConst.userState.getUserId() +
				"&pay_id=" + initialPayId;
		Bundle bundle = new Bundle();
		bundle.putString("url", linkTo);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(BoughtOrdersActivity.this, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		scanWechatpay();
	}
	
	/*
	 * 扫描支付宝订单支付响应
	 */
	 private void scanAlipay(){
		 // Polls with the paymentId returned by signing. An exception thrown here is captured in
		 // the discarded Future, so no message is sent and no further poll is scheduled.
		 payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try{
					String httpResp = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
					Message msg = new Message();
					MsgWrapper.wrap(httpResp, msg);
					alipayRespHandler.sendMessage(msg);
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			}
		});
	}
	 
	private void rescanAlipay(){
		// new Handler() binds to the calling thread's Looper; rescanAlipay is only called from
		// alipayRespHandler on the main thread, so the delayed poll is posted there.
		Handler handler = new Handler();
		Runnable rn = new Runnable() {
			public void run() {
					scanAlipay();//两秒后重新扫描
				}
		};
		handler.postDelayed(rn, 2000);
		// The counter grows when the retry is scheduled, not when it runs; after the 150th call
		// the handler's check fails and polling ends.
		alipayRespCheckedTimes += 1;
	}
	
	/*
	 * 支付宝操作开始
	 */
	private void alipay(){
		// Without a chosen order, an alert is shown and confirming it closes the whole activity.
		if (TextUtils.isEmpty(orderIdPaying)) {
			new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							finish();
						}
					}).show();
			return;
		}
		// 1.带签名的支付宝支付参数
		Map<String, String> orderInfoMap = getAlipayOrderInfo();// 组装支付宝参数
		alipaySign(orderInfoMap);
	}
	
	/*
	 * 组装支付宝参数
	 */
	private Map<String, String> getAlipayOrderInfo(){
		// The map holds a fixed subject and "pc" made from the order id; for orderIdPaying "123",
		// pc is "order123".
		Map<String, String> orderInfoMap = new HashMap<String, String>();
		orderInfoMap.put("subject", subject);
		orderInfoMap.put("pc", "order" + orderIdPaying);
		return orderInfoMap;
	}
	
	/*
	 * 通过ws请求订单签名
	 */
	private void alipaySign(final Map<String, String> orderInfoMap){
		// The signing request runs on its own thread because it is an HTTP call; only the Handler
		// touches views.
		Thread thread = new Thread() {
            public void run() {
               String httpResp = new CheckoutAlipaySignWS().request(context, orderInfoMap);
               
               Message msg = new Message();
               MsgWrapper.wrap(httpResp, msg);
               alipaySignHandler.sendMessage(msg);
            }
        };
        thread.start();
	}
	
	/*
	 * 已签名订单
	 */
	private void alipaySigned(Bundle bundle){
		final String orderInfo = bundle.getString("order_info");
		// paymentId is stored even when signing fails, and scanAlipay later polls with whatever
		// value it holds.
		paymentId = bundle.getString("payment_id");
		
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)){//未完成签名
			Toast.makeText(BoughtOrdersActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the Alipay flow returns, so it must run off the main
				// thread; its result goes to alipayHandler as SDK_PAY_FLAG.
				PayTask alipay = new PayTask(BoughtOrdersActivity.this);
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/*
	 * 扫描微信订单支付响应
	 */
	 private void scanWechatpay(){
		 payTaskExecutorService.submit(new Runnable() {
			public void run() {
				try{
					// WeChat Pay polling uses initialPayId from the pay button's tag, not a
					// signing response.
					String httpResp = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
					Message msg = new Message();
					MsgWrapper.wrap(httpResp, msg);
					wechatpayRespHandler.sendMessage(msg);
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			}
		});
	}
	 
	private void rescanWechatpay(){
		// Same scheduling as rescanAlipay: one delayed poll after 2000 ms and one added to the
		// WeChat Pay counter.
		Handler handler = new Handler();
		Runnable rn = new Runnable() {
			public void run() {
					scanWechatpay();//两秒后重新扫描
				}
		};
		handler.postDelayed(rn, 2000);
		wechatpayRespCheckedTimes += 1;
	}
	
	/*
	 * 请求查询已买到的商品
	 * 输入：startFrom从第几个开始算
	 */
	private void pullData(Message msg, int startFrom){
		// Requests a page of LesConst.TOP_15 orders starting at startFrom. If the request or
		// wrapping throws, the error is printed and the caller still sends msg with whatever
		// fields it already held.
		try{
			Map<String, String> params = new HashMap<String, String>();
			params.put("status", "" + filterType);
			String httpResp = new BoughtOrdersWS().request(context, params, startFrom, LesConst.TOP_15);
			MsgWrapper.wrap(httpResp, msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * 加载首部显示的信息
	 */
	private void readInitialResults(Bundle bundle){
		// A tab switch reuses this path, so rows from the previous filter are removed before the
		// new result is read.
		loadFailedBoxView.setVisibility(View.GONE);
		resultListBoxView.setVisibility(View.VISIBLE);
		if(adapter != null){//如果已经加载，刷新之前必然清空
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
		}
    	// The count sets the empty-state box; a count of zero shows "no results" even if a list
    	// string is present.
    	itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		//如果没有结果，显示字样
		if(itemCount == 0){
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		}else{
			noResultsFoundBoxView.setVisibility(View.GONE);
		}
		
		// A new adapter is built and set only when the list string is non-empty; otherwise the
		// cleared adapter, if any, stays in place.
		if(!Utils.isNullOrEmpty(bundle.getString(AppConst.RESULT_LIST))){
 			resultListBoxView.setVisibility(View.VISIBLE);
 			initAdapter(bundle);
 			setListAdapter(adapter);//数据加载后再setListAdapter
            adapter.notifyDataSetChanged();
 		}
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each row view's tag holds its order id, which is passed to the single-order screen.
			String orderId = (String)view.getTag();
			Bundle bundle = new Bundle();
			bundle.putString("order_id", orderId);
			Intent intent = new Intent(BoughtOrdersActivity.this, BoughtOrderActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	private OnClickListener activityListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The same listener is given to JsonOrderListAdapter, so clicks on row buttons such as
			// pay, receive and cancel are also handled here.
			if(R.id.backBtn == v.getId()){//点击事件(0)后退
				back();
			}else if(R.id.oldVersionLink == v.getId()){//旧版本的活动
				Intent intent = new Intent(BoughtOrdersActivity.this, BuyOrdersActivity.class);
				startActivity(intent);
			}else if(R.id.allOrdersTab == v.getId() || R.id.unpayOrdersTab == v.getId() ||
					R.id.predeliverOrdersTab == v.getId() || R.id.deliveringOrdersTab == v.getId() ||
					R.id.finishedOrdersTab == v.getId() || R.id.cancelledOrdersTab == v.getId()){//查询条件标签
				List<TextView> tabViews = new ArrayList<TextView>();
				tabViews.add(allOrdersTabView);
				tabViews.add(unpayOrdersTabView);
				tabViews.add(predeliverOrdersTabView);
				tabViews.add(deliveringOrdersTabView);
				tabViews.add(finishedOrdersTabView);
				tabViews.add(cancelledOrdersTabView);
				for(TextView tv : tabViews){
					// Clears every tab's underline and bold style, highlights the clicked one,
					// takes its tag as the new filter and pulls page 0 again.
					tv.setBackgroundResource(0);
					tv.setTypeface(null, Typeface.NORMAL);
				}
				v.setBackgroundResource(R.drawable.border_bottom_dark_grey);
	    		((TextView)v).setTypeface(null, Typeface.BOLD);
	    		filterType = (String)v.getTag();
	    		new PullThread().start();
			}else if(R.id.orderPayBtn == v.getId()){//付款
				// The pay button's tag has the form "orderId#payId"; for "123#456", orderIdPaying
				// is "123" and initialPayId is "456". The alipayClicked and wechatpayClicked paths
				// above read these two fields.
				String[] orderInfo = ((String)v.getTag()).split("#");
				orderIdPaying = orderInfo[0];
				initialPayId = orderInfo[1];
				popupPayWindow();
			}else if(R.id.orderReceivedBtn == v.getId() || R.id.cancelOrderBtn == v.getId()){//确认收货/取消订单
				String orderId = (String)v.getTag();
				String newStatus = "";
				// The new status is the order-finished or order-cancelled constant as text, and is
				// sent to UpdateOrderWS.
				if(R.id.orderReceivedBtn == v.getId()){
					newStatus = LesConst.ORDER_FINISHED + "";
				}else if(R.id.cancelOrderBtn == v.getId()){
					newStatus = "" + LesConst.ORDER_CANCELED;
				}
				// The button's own label is inserted into the confirmation question.
				String actionText = ((TextView)v).getText().toString();
				confirmManageOrder(orderId, newStatus, actionText);
			}else if(R.id.refreshBtn == v.getId()){//点击事件(2)刷新网页
				// Refresh starts a new instance of this activity with no filter extra, instead of
				// reloading the current list in place.
				Intent intent = new Intent(BoughtOrdersActivity.this, BoughtOrdersActivity.class);
    			startActivity(intent);
			}else if(R.id.exploreBtn == v.getId()){
				Bundle bundle = new Bundle();
				// The tab extra "tab0" tells TabMainActivity which tab to open.
				bundle.putString("tab", "tab0");
				Intent intent = new Intent(BoughtOrdersActivity.this, TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	/*
	 * 线程，在后台拉取数据
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			//真正做事情的模块，请求返回响应, 不能在主线程中请求HTTP请求
			Message msg = new Message();
			// The thread always requests from position 0; paging past the first page goes through
			// loadMore.
			pullData(msg, 0);
			respHandler.sendMessage(msg); 
		}
	}
	
	/*
	 * 初始化首部item
	 */
	private void initAdapter(Bundle bundle){
		try {
			// The adapter gets activityListener so row buttons route back to this activity. If
			// construction throws, the error is printed and the adapter field keeps its previous
			// value.
			adapter = new JsonOrderListAdapter(context, this.activityListener, bundle, false, LesConst.ORDER_BOUGHT);
			adapter.addViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 加载更多信息
	 */
	private void readResults(Bundle bundle){
		if(!Utils.isNullOrEmpty(bundle.getString(AppConst.RESULT_LIST))){
			listItems(bundle);
			// After the rows are appended, the list is scrolled to visibleLastIndex -
			// visibleItemCount + 2; for example, a last visible index of 15 with 8 rows visible
			// selects position 9.
			adapter.notifyDataSetChanged();// 通知绑定数据已改变
			// 将显示的位置置于原始界面最底下一条
			listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
		}
	}
	
	/*
	 * 追加item到尾部
	 */
	private void listItems(Bundle bundle){
		try{
			 // addViews(bundle) appends the new page after the existing rows; any exception is
			 // ignored, leaving the rows that were already there.
			 adapter.addViews(bundle);
			 adapter.notifyDataSetChanged();// 通知绑定数据已改变
		}catch(Exception e){
		}
	}
	
	/*
	 * Activity 实现 OnScrollListener监听的两个方法
	 */
	// 滚动条滚动时，调用的方法
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The stored values are read by onScrollStateChanged to detect the footer and by
		// readResults to restore the position.
		this.visibleItemCount = visibleItemCount;// 存放当前可见的item数量
		// For example, a first visible item of 5 with 11 items visible gives a last index of 15.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;// 可见的最后一个条目的索引
	}

	// 滚动状态改变时调用的方法
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null) {
			return;
		}
		// The footer comes right after the adapter's rows, so its position equals the adapter's
		// count; with 15 rows the footer is at 15.
		int lastIndex = adapter.getCount() - 1 + 1;// 最后一项（底部加载视图）的索引
		// A load starts only when scrolling has stopped, the footer is the last visible item and
		// no other load is in flight.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !loading) {
			loading = true;// 表示正在加载更多
			loadMore(lastIndex);// 加载更多
		}
	}

	public void loadMore(final int pos){
		// The footer position doubles as the start offset, since it equals the number of rows
		// already loaded; with 15 of 40 orders loaded, the next request starts at 15. When every
		// order is loaded, loading is cleared without a request.
		if(adapter == null || adapter.getCount() >= itemCount){//如果全部加载完毕，关闭加载中显示
			loading = false;
			return;
		}
		loadMoreView.setVisibility(View.VISIBLE);
		
		// 更新数据集
		final int startFrom = pos;
		Thread thread = new Thread() {
            public void run() {
               Message msg = new Message();
               pullData(msg, startFrom);
               moreResultsHandler.sendMessage(msg); 
            }
        };
        thread.start();
	}
	
	/*
	 * 买家确认处理订单
	 */
	private void confirmManageOrder(final String orderId, final String newStatus, final String actionName){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.confirm_dialog_cc, null);
		// The dialog is built once with the first inflated view, and later inflations are not
		// attached to it. The message and both button listeners are reset on every call so they
		// act on the current order.
		if(confirmManageOrderDialogView == null){
			confirmManageOrderDialogView = new CommonDialog(context, view);
		}
		((TextView)confirmManageOrderDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.are_you_confirm).replace("#", actionName));
		// Confirming dismisses the dialog before manageOrder sends the status change; cancelling
		// only dismisses it.
		TextView actConfirmView = (TextView)confirmManageOrderDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				confirmManageOrderDialogView.dismiss();
				manageOrder(orderId, newStatus);//执行订单操作
			}
		});
		TextView actCancelView = (TextView)confirmManageOrderDialogView.findViewById(R.id.actCancel);
		actCancelView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				confirmManageOrderDialogView.dismiss();
			}
		});
		confirmManageOrderDialogView.show();
	}
	
	/*
	 * 处理订单（确认收货、取消订单）
	 */
	public void manageOrder(final String orderId, final String newStatus){
		// This dialog is stored in a field so manageOrderHandler can close it when the response
		// arrives.
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));//加载载入进度条
		loadingDialog.show();
		
		// 更新数据集
		Thread thread = new Thread() {
            public void run() {
               // 真正做事情的模块
               String httpResp = new UpdateOrderWS().request(context, orderId, newStatus);
               
               Message msg = new Message();
               MsgWrapper.wrap(httpResp, msg);
               manageOrderHandler.sendMessage(msg);
            }
        };
        thread.start();
	}
	
	/*
	 * 用户（买家）取消订单，提示
	 */
	private void popupCancelComfirmDialog(){
		// Builds the dialog once, then sets its title to the cancel-order notice. One button only
		// closes it; the other closes it and opens the payment policy page in WebPageActivity.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.confirm_del, null);
		if(cancelComfirmDialogView == null){
			cancelComfirmDialogView = new CommonDialog(context, view);
		}
		((TextView)cancelComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.cancel_order_notice));
		
		TextView delCancelView = (TextView)cancelComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setText(getResources().getString(R.string.iknow));
		delCancelView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
			}
		});
		
		TextView delConfirmView = (TextView)cancelComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setText(getResources().getString(R.string.payment_policy));
		delConfirmView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
				//bundle requirements
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.payment_policy));
				//intent and start
				Intent intent = new Intent(BoughtOrdersActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		cancelComfirmDialogView.show();
	}
	
	/*
	 * 订单支付成功后更新状态
	 */
	private void updateOrderPayed(){
		try{
			// Marks only rows whose tag equals orderIdPaying: their status text becomes the
			// preparing text, the status tag becomes ORDER_PREPARING, and the pay button is
			// hidden. Exceptions are printed and the list is left as it was.
			List<View> views = adapter.getItems();
			if(views != null){
				for(View view : views){
					Object orderId = view.getTag();
					if(orderIdPaying.equals(orderId)){
						TextView orderStatusView = (TextView)view.findViewById(R.id.orderStatus);
						orderStatusView.setText(getResources().getString(R.string.order_action_0));
						orderStatusView.setTag(Integer.valueOf(LesConst.ORDER_PREPARING));
						
						TextView orderPayBtnView = (TextView)view.findViewById(R.id.orderPayBtn);
						orderPayBtnView.setVisibility(View.GONE);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * 订单更新状态
	 */
	private void updateOrderStatus(String orderId, String newStatus, String newStatusText){
		try{
			// Finds rows whose tag equals orderId and sets the status text and tag from the
			// response.
			List<View> views = adapter.getItems();
			if(views != null){
				for(View view : views){
					Object id = view.getTag();
					if(orderId.equals(id)){
						TextView orderStatusView = (TextView)view.findViewById(R.id.orderStatus);
						orderStatusView.setText(newStatusText);
						orderStatusView.setTag(newStatus);
						
						TextView orderReceivedBtnView = (TextView)view.findViewById(R.id.orderReceivedBtn);
						// Finishing hides only the receive button, and cancelling hides only the
						// cancel button; other status values change the text and tag but no
						// buttons.
						if((LesConst.ORDER_FINISHED + "").equals(newStatus)){
							orderReceivedBtnView.setVisibility(View.GONE);
						}
						TextView cancelOrderBtnView = (TextView)view.findViewById(R.id.cancelOrderBtn);
						if((LesConst.ORDER_CANCELED + "").equals(newStatus)){
							cancelOrderBtnView.setVisibility(View.GONE);
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
