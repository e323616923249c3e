/*
 * Shows a business's products one page at a time and sells paid promotion options for them through
 * Alipay or a WeChat Pay web page. onCreate wires the views and creates the handlers, then
 * PullThread fetches the first page. Prev and next clicks move start by pageSize and pageRequest
 * refetches; both kinds of load end in handlers that rebuild the list and pager on the UI thread.
 * Clicking a product's top or hot button fetches a prepay id in the background and opens an option
 * dialog, and choosing an option records optId and optType and opens the pay window. Alipay goes
 * from a sign request to the SDK payment and then polls the payment notice every two seconds;
 * WeChat opens a web page and polls the same way, both capped at maxPayRespCheckTimes.
 */
package com.lanvavio.sh.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.JsonProfileProductListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowBizProsWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * pageSize, optId, optType, resultListBoxView, rootActivityListener and the banner views are used
 * but not declared here, so they come from ActivityBase; this class writes optId and optType and
 * reads pageSize.
 */
public class MyBizProductsActivity extends ActivityBase
{
    /**
     * Message codes for alipayHandler. SDK_PAY_FLAG is sent after PayTask returns and starts
     * polling; SDK_CHECK_FLAG only shows msg.obj in a toast.
     */
    private static final int SDK_CHECK_FLAG = 2;
    private static final int SDK_PAY_FLAG = 1;
    private final Context context = this;
    private ImageView backBtnView;
    private LinearLayout dataLoadingBoxView;
    private TextView potBtnView; 
    private LinearLayout noResultsFoundBoxView;
    private Button postFirstBtnView;
    private ScrollView resultListWrapperView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private LinearLayout resultsPagerBoxView;
    private Button prevBtnView;
    private Button nextBtnView;
    private Handler pagerHandler;
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;
    private Handler hotProHandler;
    private Handler topProHandler;
    private CommonDialog hotItemComfirmDialogView;
    private CommonDialog topItemComfirmDialogView;
    /**
     * Window width, read once by parseResultsPager. Because the field is static, the cached value
     * is shared by every instance; 0 means it has not been read yet.
     */
    private static int windowWidth = 0;
    private Handler respHandler;
    public Dialog loadingDialog;
    private JsonProfileProductListAdapter adapter; 
    /**
     * Runs the payment-notice polls for both Alipay and WeChat; each scan is one request, so
     * repeated rescans reuse the pool's ten threads.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
    private long bizId;
    /**
     * Offset of the first product on the current page. The prev and next buttons change it, and
     * each list request sends it.
     */
    private int start = 0;
    /**
     * Total number of products reported by the server. readResults refreshes it on every page
     * load, and it bounds paging.
     */
    private int resultCount = 0;
    /**
     * Poll counters for the two payment checks. Being static, they are shared by all instances of
     * this activity in the process and are increased by each rescan. Once either reaches
     * maxPayRespCheckTimes (150 polls, about five minutes at two seconds each), no further rescan
     * of that kind starts.
     */
    private static int alipayRespCheckedTimes = 0;
    private static int wechatpayRespCheckedTimes = 0;
    private static final int maxPayRespCheckTimes = 150;
    /**
     * Pay id from the prepay request. It stays null until prepayRespHandler stores it, and
     * wechatpayClicked refuses to go on while it is empty.
     */
    private String initialPayId = null;
    private Handler prepayRespHandler;
    /**
     * Id returned by the Alipay signing request; scanAlipay polls the payment notice with it.
     */
    public String paymentId = "";
    public String subject = "二手集增值服务";
    public String totalAmount = null;
    
    /**
     * Single click listener for this screen, its two option dialogs and the list item views built
     * by the adapter; it dispatches on the clicked view's id.
     */
    private View.OnClickListener activityListener = new View.OnClickListener()
    {
	@Override
	public void onClick(View vw) 
	{	
	    if (R.id.backBtn == vw.getId()) 
	    {
		back();
	    }
	    else if (R.id.prevBtn == vw.getId()) 
	    {
		// Steps back one page, clamped at 0. For example, with pageSize 10, start 20 becomes 10,
		// and from 10 it becomes 0, which hides the prev button.
		start = Math.max(start - pageSize, 0);
				
		if (start == 0) 
		    prevBtnView.setVisibility(View.GONE);

			// Shows next again when a full page fits after start. With pageSize 10 and resultCount
			// 23, start 10 gives 20 <= 23, so next is shown.
			if (start + pageSize <= resultCount) 
			    nextBtnView.setVisibility(View.VISIBLE);

			pageRequest();
	    }
	    else if (R.id.nextBtn == vw.getId()) 
	    {
		// The next page stops at resultCount. For example, with pageSize 10 and resultCount 23,
		// start 10 becomes 20, which hides the next button.
		start = Math.min(start + pageSize, resultCount);

	        if (start + pageSize >= resultCount) 
		    nextBtnView.setVisibility(View.GONE);

		// Any start at or beyond one page has a page before it.
		if (start >= pageSize) 
		    prevBtnView.setVisibility(View.VISIBLE);

		pageRequest();
	    }
	    else if (R.id.potBtn == vw.getId() || R.id.postFirstBtn == vw.getId())
	    {
		// Opens the add-product screen for this business. biz_id is passed as a string, the same
		// form onCreate reads.
		Bundle bundle = new Bundle();
		bundle.putString("add_tip", "1");
		bundle.putString("biz_id", bizId+"");
		Intent intent = new Intent(MyBizProductsActivity.this, AddProductActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	    }
	    else if (R.id.refreshBtn == vw.getId()) 
	    {
		// Reloads by starting a new instance of this activity with the same biz_id.
		Intent intent = new Intent(MyBizProductsActivity.this, MyBizProductsActivity.class);
		intent.putExtra("biz_id", bizId+"");
		startActivity(intent);
	    }
	    else if (R.id.topBtn == vw.getId()) 
	    {
		// The prepay request runs while the dialog is open, so initialPayId can be ready by the
		// time a payment method is chosen. The product id comes from the button's tag.
		new PullPrepayThread().start();
		
		String proId = vw.getTag().toString();
		popupTopItemComfirmDialog(proId);
	    }
	    else if (R.id.hotBtn == vw.getId()) 
	    {
		new PullPrepayThread().start();
		
		String proId = vw.getTag().toString();
		popupHotItemComfirmDialog(proId);
	    }
	    else if (R.id.closePopupItemHotWrapper == vw.getId()) 
	    {
		hotItemComfirmDialogView.cancel();
	    }
	    else if (R.id.hot_opt1 == vw.getId() || R.id.hot_opt2 == vw.getId() || R.id.hot_opt3 == vw.getId() || R.id.hot_opt4 == vw.getId()) 
	    {
		// popupHotItemComfirmDialog stored the product id on the close box's tag. The chosen
		// option's own tag gives the option type, which is later sent as pc.
		optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
		optType = vw.getTag().toString();
		hotItemComfirmDialogView.cancel();
		popupPayWindow();
	    }
	    else if (R.id.closePopupItemTopWrapper == vw.getId()) 
	    {
		topItemComfirmDialogView.cancel();
	    }
	    else if (R.id.opt1 == vw.getId() || R.id.opt2 == vw.getId() || R.id.opt3 == vw.getId() || R.id.opt4 == vw.getId()) 
	    {
		// Same as the hot options: the product id comes from the close box's tag and the option
		// type from the chosen view's tag.
		optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
		optType = vw.getTag().toString();
		topItemComfirmDialogView.cancel();
		popupPayWindow();
	    }
	}
    };

    /**
     * Fetches the prepay data off the UI thread and hands the wrapped response to
     * prepayRespHandler. The message is sent even when the request fails, because pullPrepayData
     * catches the error.
     */
    class PullPrepayThread extends Thread
    {
	@Override
	public void run() 
	{
	    Message message = new Message();
	    pullPrepayData(message);
	    prepayRespHandler.sendMessage(message);
	}
    }
    
    /**
     * Loads the first page in the background and passes the result to respHandler, which also
     * reveals the list wrapper.
     */
    class PullThread extends Thread
    {
	@Override
	public void run() 
	{
	    Looper.prepare();
	    Message message = new Message();
	    pullData(message);
	    respHandler.sendMessage(message);
	    // The looper is quit before Looper.loop(), so loop returns at once and the thread ends
	    // after it sends its message.
	    Looper.myLooper().quit();
	    Looper.loop();
	}
    }
    
    /**
     * The dialog is built once and cached. A new view is inflated on each call but is used only
     * the first time. Each call retags the close box with proId, which the option clicks read
     * back, and registers activityListener again on the close box and the four options.
     */
    @Override
    public void popupTopItemComfirmDialog(String proId) 
    {
	final View popupBoxView = LayoutInflater.from(context).inflate(R.layout.popup_top_item_box, null);
		
	if (topItemComfirmDialogView == null) 
	    topItemComfirmDialogView = new CommonDialog(context, popupBoxView);

	LinearLayout closePopupItemTopWrapperBox = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
	closePopupItemTopWrapperBox.setTag(proId);
	closePopupItemTopWrapperBox.setOnClickListener(activityListener);  
		 
	((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt1)).setOnClickListener(activityListener);
	((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt2)).setOnClickListener(activityListener);
	((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt3)).setOnClickListener(activityListener);
	((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt4)).setOnClickListener(activityListener);
		
	topItemComfirmDialogView.show();
    } 
    
    /**
     * Mirrors popupTopItemComfirmDialog for the hot options, with its own cached dialog and view
     * ids.
     */
    @Override
    public void popupHotItemComfirmDialog(String proId) 
    {
	final View popupBoxView = LayoutInflater.from(context).inflate(R.layout.popup_hot_item_box, null);
		
	if (hotItemComfirmDialogView == null) 
	    hotItemComfirmDialogView = new CommonDialog(context, popupBoxView);

	LinearLayout closePopupItemHotWrapperBox = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
	closePopupItemHotWrapperBox.setTag(proId);
	closePopupItemHotWrapperBox.setOnClickListener(activityListener);  
		 
	((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt1)).setOnClickListener(activityListener);
	((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt2)).setOnClickListener(activityListener);
	((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt3)).setOnClickListener(activityListener);
	((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt4)).setOnClickListener(activityListener);
		
	hotItemComfirmDialogView.show();
    }

    @Override
    public void alipayClicked() 
    {
	alipay();
    }
    
    @Override
    public void wechatpayClicked() 
    {
	// Requires the prepay id. Without it the user gets a toast and must tap again later.
	if(Utils.isNullOrEmpty(initialPayId)) 
	{
	    Toast toast = Toast.makeText(MyBizProductsActivity.this, "数据准备中...", Toast.LENGTH_SHORT);
	    toast.show();
	    return;
	}
		
	String checkoutSignUpLink = getResources().getString(R.string.wechat_pay_web_link)+"?payer_id="+AppConst.userState.getUserId()+"&pay_id=" + initialPayId;
	String finalCheckoutSignUpLink = null;
		  
	// A null optType builds an addcontact payment; otherwise the link asks for an addvalue payment
	// and carries the option type as pc.
	if(optType == null)
	    finalCheckoutSignUpLink = checkoutSignUpLink + "&pay_type=addcontact";
	else 
	    finalCheckoutSignUpLink = checkoutSignUpLink + "&pay_type=addvalue&pc=" + optType; 

	Bundle bundle = new Bundle();
	bundle.putString("url", finalCheckoutSignUpLink); 
	bundle.putString("title", getResources().getString(R.string.wechatpay_text)); 
	    
	Intent intent = new Intent(MyBizProductsActivity.this, WebPageActivity.class); 
	intent.putExtras(bundle); 
	startActivity(intent); 
	    
	// Polling starts as soon as the web page opens. Results arrive in wechatpayRespHandler, which
	// rescans until a payment is reported or the limit is hit.
	scanWechatpay();
    }

    /**
     * Runs one notice check for initialPayId on the executor. An exception is wrapped and rethrown
     * inside the submitted task, where the executor keeps it in the unused Future, so that scan
     * ends without a message to the handler.
     */
    private void scanWechatpay() 
    {
	payTaskExecutorService.submit(new Runnable() 
	{
           @Override
           public void run() 
           {
        	try
        	{
        	    String resp = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
        	    Message message = new Message();
        	    MsgWrapper.wrap(resp, message);
        	    wechatpayRespHandler.sendMessage(message); 
        	}
        	catch (Exception e)
        	{
        	    throw new RuntimeException(e);
        	} 
           }
        }); 
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * that has one, as the response handlers here are. The counter rises when the retry is
     * scheduled, not when it runs.
     */
    private void rescanWechatpay() 
    {
	new Handler().postDelayed(new Runnable() 
	{
	    public void run() 
	    {
		scanWechatpay();
	    }
	}, 2000);
	    
	wechatpayRespCheckedTimes++;
    }
    
    /**
     * Fills message from the prepay response. On failure the stack trace is printed and the
     * message is left unfilled.
     */
    private void pullPrepayData(Message message)
    {
	try
	{
	    String resp = new CheckoutPrepayWS().request(context, null);
	    MsgWrapper.wrap(resp, message);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	   
    	setContentView(R.layout.activity_profile_biz_pro_list);
    	   
    	Intent intent = getIntent();
    	   
    	// biz_id arrives as a string extra and is converted here. It selects whose products are
    	// listed and goes into the add-product and refresh intents.
    	if(intent != null)
    	    bizId = Utils.toLongValue(intent.getStringExtra("biz_id")); 
    	    
    	// back button
    	backBtnView = (ImageView) findViewById(R.id.backBtn);
    	backBtnView.setOnClickListener(activityListener);
    	     
    	dataLoadingBoxView = ((LinearLayout) findViewById(R.id.dataLoadingBox));   
    	bannerContainerBoxView = ((FrameLayout) findViewById(R.id.bannerContainerBox));
    	bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);   
    	shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
    	// The ad close button uses the base class listener, not activityListener.
    	shutAdsBtnView.setOnClickListener(rootActivityListener);
    	potBtnView = (TextView) findViewById(R.id.potBtn); 
    	potBtnView.setOnClickListener(activityListener);   
    	noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
    	postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
    	postFirstBtnView.setOnClickListener(activityListener);
    	resultListWrapperView = (ScrollView) findViewById(R.id.resultListWrapper);
    	loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
    	loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
    	refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);
    	resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox); 
    	resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
    	prevBtnView = (Button) findViewById(R.id.prevBtn);
    	prevBtnView.setOnClickListener(activityListener);
    	nextBtnView = (Button) findViewById(R.id.nextBtn);
    	nextBtnView.setOnClickListener(activityListener);
     
    	// Stores the pay id on success. A 500 message is shown as a toast. Any other failure, or
    	// an exception while reading the reply, shows a warning whose OK button closes the screen.
    	prepayRespHandler = new MessageHandler() 
    	{
    	    @Override
    	    public void handleMessage(Message msg) 
    	    {
    		try
    		{
    		    int tag = msg.what;
    		    Bundle bundle = msg.getData();
    		    
    		    if(LesConst.YES == tag) 
    		    {
    			initialPayId = bundle.getString("pay_id");
    		    }
    		    else
    		    {
    			String error500Message = bundle.getString(LesConst.ERROR_500);
    			
    			if(!Utils.isNullOrEmpty(error500Message))
    			{
    			    Toast toast = Toast.makeText(MyBizProductsActivity.this, error500Message, Toast.LENGTH_SHORT);
    			    toast.show();
    			    return;
    			}
    	
    		    	new AlertDialog.Builder(MyBizProductsActivity.this.context) 
    		    	    .setTitle("警告") 
    		    	    .setMessage("本次连接不可用，请重新加载") 
    		    	    .setPositiveButton("确定", new DialogInterface.OnClickListener() 
    		    	    { 
    		    	        @Override 
    		    	        public void onClick(DialogInterface dialog, int which)
    		    	        { 
    		    	            finish();
    		    	        } 
    		    	      }).show();
    		    }
    		}
    		catch (Exception e)
    		{ 
    		    new AlertDialog.Builder(MyBizProductsActivity.this.context) 
    		    	.setTitle("警告") 
    		    	.setMessage("本次数据加载失败，请重新加载") 
    		    	.setPositiveButton("确定", new DialogInterface.OnClickListener() 
    		    	{ 
    		    	    @Override 
    		    	    public void onClick(DialogInterface dialog, int which)
    		    	    { 
    		    	        finish();
    		    	    } 
    		    	}).show(); 
    		} 
    	    }
    	};
    	     	    
    	// Handles the first page load. Success rebuilds the list and pager. Failures are checked
    	// in order: not logged in opens the login screen, then a 404 or 500 message is shown as a
    	// toast, and otherwise the load-failed box shows. An exception while handling shows the
    	// data-unloaded text instead.
    	respHandler = new MessageHandler() 
    	{
    	    @Override
    	    public void handleMessage(Message msg) 
    	    {
    		try
    		{
    		    dataLoadingBoxView.setVisibility(View.GONE);
    		    resultListWrapperView.setVisibility(View.VISIBLE);
    		    int tag = msg.what;
    		    Bundle bundle = msg.getData();
   	     
    		    if(LesConst.YES == tag) 
    		    {
    			readResults(bundle);  
    			parseResultsPager(bundle);    
    		    }
    		    else
    		    {
    			String loggedIn = bundle.getString(LesConst.LOGGED_IN);
    			
    			if(!Utils.isNullOrEmpty(loggedIn))
    			{
    			    Bundle newBundle = new Bundle();
    			    newBundle.putString("tip", "请先登录你的帐户");
    			    Intent intent = new Intent(MyBizProductsActivity.this, LoginActivity.class);
    			    intent.putExtras(newBundle);
    			    MyBizProductsActivity.this.startActivity(intent);
    			    return;
    			}
    			
    			String error404Message = bundle.getString(LesConst.ERROR_404);
    			
    			if(!Utils.isNullOrEmpty(error404Message))
    			{
    			    Toast toast = Toast.makeText(MyBizProductsActivity.this, error404Message, Toast.LENGTH_SHORT);
    			    toast.show();
    			    return;
    			}
    			
    			String error500Message = bundle.getString(LesConst.ERROR_500);
    			
    			if(!Utils.isNullOrEmpty(error500Message))
    			{
    			    Toast toast = Toast.makeText(MyBizProductsActivity.this, error500Message, Toast.LENGTH_SHORT);
    			    toast.show();
    			    return;
    			}
    			
    		 	loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
        	        loadFailedBoxView.setVisibility(View.VISIBLE);
    		    }
    		}
    		catch (Exception e)
    		{ 
    		    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
        	    loadFailedBoxView.setVisibility(View.VISIBLE);
    		} 
    	    }
    	};
    	
    	// Same as respHandler but serves pageRequest; it leaves the visibility of
    	// resultListWrapperView unchanged.
    	pagerHandler = new MessageHandler() 
        {
    	    @Override
    	    public void handleMessage(Message msg) 
    	    {
    		try
    		{
    		    dataLoadingBoxView.setVisibility(View.GONE);
    		    int tag = msg.what;
    		    Bundle bundle = msg.getData();
   	     
    		    if(LesConst.YES == tag) 
    		    {
    			readResults(bundle);  
    			parseResultsPager(bundle);    
    		    }
    		    else
    		    {
    			String loggedIn = bundle.getString(LesConst.LOGGED_IN);
    			
    			if(!Utils.isNullOrEmpty(loggedIn))
    			{
    			    Bundle newBundle = new Bundle();
    			    newBundle.putString("tip", "请先登录你的帐户");
    			    Intent intent = new Intent(MyBizProductsActivity.this, LoginActivity.class);
    			    intent.putExtras(newBundle);
    			    MyBizProductsActivity.this.startActivity(intent);
    			    return;
    			}
    			
    			String error404Message = bundle.getString(LesConst.ERROR_404);
    			
    			if(!Utils.isNullOrEmpty(error404Message))
    			{
    			    Toast toast = Toast.makeText(MyBizProductsActivity.this, error404Message, Toast.LENGTH_SHORT);
    			    toast.show();
    			    return;
    			}
    			
    			String error500Message = bundle.getString(LesConst.ERROR_500);
    			
    			if(!Utils.isNullOrEmpty(error500Message))
    			{
    			    Toast toast = Toast.makeText(MyBizProductsActivity.this, error500Message, Toast.LENGTH_SHORT);
    			    toast.show();
    			    return;
    			}
    			
    		 	loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
        	        loadFailedBoxView.setVisibility(View.VISIBLE);
    		    }
    		}
    		catch (Exception e)
    		{ 
    		    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
        	    loadFailedBoxView.setVisibility(View.VISIBLE);
    		} 
    	    }
        }; 
        
        // Started only after respHandler exists, because the thread sends its result there.
        new PullThread().start();
        
        // Receives the PayTask result. For SDK_PAY_FLAG the result string itself is not examined;
        // the server notice polled by scanAlipay decides what follows.
        alipayHandler = new MessageHandler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
		try
		{
		    loadingDialog.cancel();
	    	     
		    switch (msg.what) 
		    {
			case SDK_PAY_FLAG: 
			{
			    scanAlipay();
			    break;
			} 
			
			case SDK_CHECK_FLAG: 
			{
			    Toast.makeText(MyBizProductsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
			    break;
			}

			default:
			    break;
		    }
		}
		catch (Exception e)
                { 
		}       
	    }
	};
	
	// On a successful sign reply, alipaySigned starts the SDK payment; any other reply shows a
	// signing-failed toast.
	alipaySignHandler = new MessageHandler() 
        {
    	    @Override
    	    public void handleMessage(Message msg) 
    	    {
    		try {
    		    int tag = msg.what;
    		    Bundle bundle = msg.getData();
   	     
    		    if(LesConst.YES == tag) 
    		    {
    			alipaySigned(bundle);
    		    }
    		    else
    		    { 
    			Toast.makeText(MyBizProductsActivity.this, "签名失败！",Toast.LENGTH_SHORT).show();
    		    }
    		}
    		catch (Exception e)
                { 
    		}
    	    }
        };
        
        // Polls until the server reports a payment. An empty payment field, a non-success reply or
        // a thrown exception each schedule another scan while the counter is below
        // maxPayRespCheckTimes.
        alipayRespHandler = new MessageHandler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
		try
		{
		    int tag = msg.what;
		    Bundle bundle = msg.getData();
		    
		    if(LesConst.YES == tag) 
		    {
			String payment = bundle.getString("payment");
			
			if(Utils.isNullOrEmpty(payment))
			{
			    if(alipayRespCheckedTimes < maxPayRespCheckTimes)
				rescanAlipay();
			    
			    return;
			}
			
			// payment is a VALUE_SP-separated record: index 1 is the account that received the
			// money, 2 the payer id and 3 the seller account. With fewer than four fields the
			// lookup throws into the catch below, which rescans.
			String [] arr = payment.split(LesConst.VALUE_SP);
		    	String receiptAccountSet = arr[1];
		    	String checkPayerId = arr[2];
		    	String sellerAccountSet = arr[3];
		    	
		    	// If the receiving account differs from the seller account, the flow stops with a
		    	// warning that closes the screen instead of saving.
		    	if(!receiptAccountSet.equals(sellerAccountSet))
		    	{
		    	    new AlertDialog.Builder(MyBizProductsActivity.this.context) 
		        	.setTitle("警告") 
		        	.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_support") 
		        	.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		        	{ 
		        	    @Override 
		        	    public void onClick(DialogInterface dialog, int which)
		        	    { 
		        	        finish();
		        	    } 
		        	}).show();
		            
		    	    return;
		    	}
		    	
		    	save();
		    }
		    else
		    {
			if(alipayRespCheckedTimes < maxPayRespCheckTimes)
			    rescanAlipay();
		    }
		}
		catch (Exception e)
                { 
		    if(alipayRespCheckedTimes < maxPayRespCheckTimes)
			rescanAlipay();
		}      
	    }
	};
	
	// Same polling and account check as alipayRespHandler, applied to the WeChat pay id; it also
	// shows a payment-succeeded toast before saving.
	wechatpayRespHandler = new MessageHandler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
		try
		{
		    int tag = msg.what;
		    Bundle bundle = msg.getData();
		    
		    if(LesConst.YES == tag) 
		    {
			String payment = bundle.getString("payment");
			
			if(Utils.isNullOrEmpty(payment))
			{
			    if(wechatpayRespCheckedTimes < maxPayRespCheckTimes)
				rescanWechatpay();
			    
			    return;
			}
			
			String [] arr = payment.split(LesConst.VALUE_SP);
		    	String receiptAccountSet = arr[1];
		    	String sellerAccountSet = arr[3];
		    	
		    	if(!receiptAccountSet.equals(sellerAccountSet))
		    	{
		    	    new AlertDialog.Builder(MyBizProductsActivity.this.context) 
		        	.setTitle("警告") 
		        	.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_support") 
		        	.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		        	{ 
		        	    @Override 
		        	    public void onClick(DialogInterface dialog, int which)
		        	    { 
		        	        finish();
		        	    } 
		        	}).show();
		            
		    	    return;
		    	}
		    	
		    	Toast toast = Toast.makeText(MyBizProductsActivity.this, 
		    		getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT);
			toast.show();
			save();
		    }
		    else
		    {
			if(wechatpayRespCheckedTimes < maxPayRespCheckTimes)
			    rescanWechatpay();
		    }
		}
		catch (Exception e)
                { 
		    if(wechatpayRespCheckedTimes < maxPayRespCheckTimes)
			rescanWechatpay();
		}      
	    }
	};
    }
        
    /**
     * Requests the page that begins at start, with pageSize items, for bizId. start is read on the
     * worker thread, so it uses the value the click set just before the request.
     */
    private void pullData(Message message)
    {
	try
	{
	    String resp = new ShowBizProsWS().request(context, bizId, start, pageSize);
	    MsgWrapper.wrap(resp, message);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }
    
    /**
     * resultCount is updated before the list is rebuilt, so parseResultsPager sees the new total.
     * The old rows are cleared first, and an empty or missing list string shows the no-results
     * box.
     */
    private void readResults(Bundle bundle)
    {
	resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
	resultListBoxView.removeAllViews();
	noResultsFoundBoxView.setVisibility(View.GONE);
	String mpjList = bundle.getString(AppConst.RESULT_LIST);
		
	if (Utils.isNullOrEmpty(mpjList)) 
	    noResultsFoundBoxView.setVisibility(View.VISIBLE);
	else 
	    listResults(mpjList);
    }
    
    /**
     * Chooses the pager layout from resultCount. Between one and two pages (pageSize 10,
     * resultCount 15), the first page shows only next, labelled with the 5 remaining, at full
     * width, and the second page shows only prev. At two pages or more (resultCount 25, start 10),
     * both buttons show at half width. A resultCount of pageSize or less hides the pager.
     */
    private void parseResultsPager(Bundle bundle)
    { 
	if(windowWidth == 0)
	    windowWidth = Utils.getWindowWidth(this);
	    
	if(pageSize < resultCount && resultCount < (pageSize*2)) 
	{
	    resultsPagerBoxView.setVisibility(View.VISIBLE); 
		
	    if(start == 0) 
	    { 
		prevBtnView.setVisibility(View.GONE);  
		nextBtnView.setText("下" + (resultCount-pageSize) + "条"); 
		nextBtnView.setVisibility(View.VISIBLE);
		nextBtnView.setWidth(windowWidth); 
	    }
	    else 
	    { 
		prevBtnView.setVisibility(View.VISIBLE); 
		prevBtnView.setWidth(windowWidth); 
		prevBtnView.setText("上" + pageSize + "条"); 
		nextBtnView.setVisibility(View.GONE);   
	    }
	}
	else if(resultCount >= (pageSize*2)) 
	{
	    resultsPagerBoxView.setVisibility(View.VISIBLE); 
		
	    boolean hasPreview = false;
	    boolean hasNext = false;
            
	    if(start == 0) 
	    {
		prevBtnView.setVisibility(View.GONE);
	    }
	    else 
	    {
		hasPreview = true;
		prevBtnView.setVisibility(View.VISIBLE); 
		prevBtnView.setText("上" + pageSize + "条"); 
	    }
		 
	    // The next button hides once the current page reaches resultCount.
	    if(start + pageSize >= resultCount) 
	    { 
		nextBtnView.setVisibility(View.GONE);
	    }
	    else 
	    {
		hasNext = true;
		nextBtnView.setVisibility(View.VISIBLE); 
		nextBtnView.setText("下" + pageSize + "条");  
	    }
	    
	    if(hasPreview && hasNext) 
	    {
		prevBtnView.setWidth(windowWidth/2);
		nextBtnView.setWidth(windowWidth/2);
	    }
	    else 
	    {
		if(hasPreview)
		    prevBtnView.setWidth(windowWidth);
		else if(hasNext)   
		    nextBtnView.setWidth(windowWidth);  
	    } 
	}
	else 
	{
	    resultsPagerBoxView.setVisibility(View.GONE);
	} 
    }
    
    /**
     * Parses the JSON array and adds the adapter's views in order. The adapter receives
     * activityListener, so item views can route clicks back here. A parse error is swallowed and
     * leaves the list empty with the no-results box hidden.
     */
    private void listResults(final String json)
    {
	try
	{
	    JSONArray resultList = new JSONArray(json);
	
	    if(resultList.length() == 0) 
	    {
		noResultsFoundBoxView.setVisibility(View.VISIBLE);
		return;
	    }
	    
	    resultListBoxView.setVisibility(View.VISIBLE);  
	    loadFailedBoxView.setVisibility(View.GONE);
	    adapter = new JsonProfileProductListAdapter(context, activityListener, rootActivityListener, resultList, true);
	    adapter.addViews();  
	    List<View> views = adapter.getItems();
	     
	    if (views != null && views.size() > 0)
	    {
       	       for (int i=0; i < views.size(); i++) 
       	       {
       	   	   View view = views.get(i); 
       	   	   resultListBoxView.addView(view, i);
       	       }
	    }
	    
	    // Posted so the scroll runs after the new rows are laid out, which returns the view to the
	    // top of the page.
	    resultListWrapperView.post(new Runnable() 
	    { 
	        public void run() 
	        { 
	            resultListWrapperView.scrollTo(0, 0); 
	        } 
	    });  
    	}
    	catch (Exception e)
        { 
    	}
    }
    
    /**
     * Returns early if the offset is past the total. Otherwise it shows the loading box, clears
     * the rows and fetches on a worker thread that reports to pagerHandler.
     */
    public void pageRequest() 
    { 
        if(start > resultCount)
        	return;
    	
	dataLoadingBoxView.setVisibility(View.VISIBLE);
	resultListBoxView.removeAllViews(); 
	
	new Thread() 
	{ 
	    public void run() 
	    { 
		Looper.prepare();
		Message message = new Message();
		pullData(message);
		pagerHandler.sendMessage(message);
		Looper.myLooper().quit();
		Looper.loop();
	    } 
	}.start(); 
    }
    
    /**
     * Same as scanWechatpay, but checks paymentId from the signing reply and reports to
     * alipayRespHandler.
     */
    private void scanAlipay() 
    {
	payTaskExecutorService.submit(new Runnable() 
	{
           @Override
           public void run() 
           {
        	try
        	{
        	    String resp = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
        	    Message message = new Message();
        	    MsgWrapper.wrap(resp, message);
        	    alipayRespHandler.sendMessage(message); 
        	}
        	catch (Exception e)
        	{
        	    throw new RuntimeException(e);
        	} 
           }
        }); 
    }
    
    /**
     * Schedules the next Alipay check two seconds later, following the same rules as
     * rescanWechatpay.
     */
    private void rescanAlipay() 
    {
	new Handler().postDelayed(new Runnable() 
	{
	    public void run() 
	    {
		scanAlipay();
	    }
	}, 2000);
	    
	alipayRespCheckedTimes++;
    }
    
    /**
     * An empty optType means no option was chosen, so payment is refused with a parameter-error
     * toast.
     */
    private void alipay()
    {
	if (TextUtils.isEmpty(optType))
        { 
    	    Toast.makeText(this, "支付参数错误", Toast.LENGTH_LONG).show();
            return;
        }
     
        Map<String, String> alipayOrderInfo = getAlipayOrderInfo();
        alipaySign(alipayOrderInfo);  
    }
    
    /**
     * The order sent for signing has two fields: subject, and the option code under pc.
     */
    private Map<String, String> getAlipayOrderInfo()
    { 
    	Map<String, String> formfields = new HashMap<String, String>();
    	formfields.put("subject", this.subject);
    	formfields.put("pc", this.optType);
    	
	return formfields;
    }
    
    /**
     * The signing request is a network call, so it runs on a new thread, and its wrapped reply
     * goes to alipaySignHandler.
     */
    private void alipaySign(Map<String, String> orderInfoMap)
    {
	new Thread() 
        {
            public void run() 
            {
            	String resp = new CheckoutAlipaySignWS().request(context, orderInfoMap);
            	Message message = new Message();
                MsgWrapper.wrap(resp, message);
                alipaySignHandler.sendMessage(message);
            }
         }.start();          
    }
    
    /**
     * Both order_info and payment_id must be present; paymentId is stored even when this check
     * fails. PayTask.pay blocks until the SDK's payment flow returns, so it runs on its own thread
     * and posts SDK_PAY_FLAG with the result to alipayHandler.
     */
    private void alipaySigned(Bundle bundle)
    {
    	final String orderInfo = bundle.getString("order_info");
    	this.paymentId = bundle.getString("payment_id");
    	
    	if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId))
    	{  
    	    Toast.makeText(MyBizProductsActivity.this, "签名失败！",Toast.LENGTH_SHORT).show();
    	}
    	else 
    	{  
    	    Runnable payRunnable = new Runnable() 
	    { 
	        @Override 
	        public void run() 
	        { 
	    	    PayTask alipay = new PayTask(MyBizProductsActivity.this); 
	    	    String result = alipay.pay(orderInfo, true); 
	    	    Message msg = new Message();
	    	    msg.what = SDK_PAY_FLAG; 
	    	    msg.obj = result;
	    	    alipayHandler.sendMessage(msg); 
	        }
	    }; 

	    Thread payThread = new Thread(payRunnable); 
	    payThread.start(); 
    	}
    }
    
    private String getSignType(String sign) 
    {
	return "sign_type=\"" + sign + "\"";
    }
    
    private void save()
    {
    	
    }
}
