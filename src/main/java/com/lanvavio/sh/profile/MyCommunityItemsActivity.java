/*
 * Lists the signed-in user's own second-hand items one page at a time, with edit and delete
 * actions on each row, and runs Alipay and WeChat Pay value-added payments whose outcome is polled
 * from the server. Each network call runs off the main thread, turns the raw reply into a Message
 * through MsgWrapper, and sends it to one of the handlers built in onCreate; those handlers update
 * the views or chain the next step. Paging state lives in start and resultCount, and payment state
 * lives in initialPayId, paymentId and the two static re-check counters. The Alipay path runs
 * alipay, getAlipayOrderInfo, alipaySign, alipaySignHandler, alipaySigned, PayTask, alipayHandler,
 * then scanAlipay and alipayRespHandler until the counter reaches maxPayRespCheckTimes. WeChat Pay
 * needs initialPayId, which is set only by prepayRespHandler from PullPrepayThread's reply.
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
import com.lanvavio.adapter.ProfileCommunityItemListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.community.AddItemActivity;
import com.lanvavio.sh.webservice.endpoint.community.RemoveItemWS;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.profile.community.ShowProfileItemsWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * 我发布的二手商品列表界面
 */
public class MyCommunityItemsActivity extends ActivityBase {
	/**
	 * Holds the activity itself so that anonymous listeners, handlers and worker threads can pass
	 * it as the Context to dialogs and web-service calls.
	 */
	private final Context context = this;
	
	/**
	 * A pool of at most 10 threads runs the payment status checks. Each scanAlipay or
	 * scanWechatpay call submits one task, so repeated polls reuse these threads instead of
	 * creating new ones.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	
	/**
	 * Offset of the first item on the current page. The prev and next clicks change it, and
	 * pullData sends it to ShowProfileItemsWS together with pageSize.
	 */
	private int start = 0;
	/**
	 * Total number of the user's items as reported by the server. readResults stores it, and every
	 * paging decision compares start and pageSize against it.
	 */
	private int resultCount = 0;
	/**
	 * Pay id returned by the prepay service. wechatpayClicked will not open the payment page while
	 * it is null or empty, and scanWechatpay sends it on every poll.
	 */
	private String initialPayId = null;
	
	private ImageView backBtnView;
	
	private LinearLayout homeTabsWrapView;
	private LinearLayout dataLoadingBoxView;
	private ScrollView resultListWrapperView;
	private Button nextBtnView;
	private Button prevBtnView;
	private LinearLayout noResultsFoundBoxView;
	private TextView potBtnView;
	private Button postFirstBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultsPagerBoxView;
	
	/**
	 * Screen width in pixels. Because the field is static, the value is shared by every instance
	 * of this activity, and parseResultsPager measures it only while it is still 0.
	 */
	private static int windowWidth;
	
	private ProfileCommunityItemListAdapter adapter;
	
	/**
	 * The delete confirmation dialog is created on the first popupComfirmDialog call and reused on
	 * every later call.
	 */
	private CommonDialog delComfirmDialogView;
	private CommonDialog hotItemComfirmDialogView;
	private CommonDialog topItemComfirmDialogView;

	/**
	 * alipayHandler cancels this dialog when an SDK result arrives, but only if it has been set.
	 */
	public Dialog loadingDialog;

	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;
	
	/**
	 * Payment id from the Alipay signing reply. alipaySigned sets it, and scanAlipay sends it on
	 * every status poll.
	 */
	public  String paymentId = "";
	/* 支付参数初始值 */
	public  String subject = "二手集增值服务";
	public  String totalAmount = null;

	private Handler prepayRespHandler;
	
	/**
	 * Cap on delayed re-checks for each payment channel. Each re-check waits 2000 ms, so 150
	 * re-checks cover about 300 seconds.
	 */
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * Re-check counters for each channel. They are static and are only ever incremented in this
	 * class, so the count carries across payments and across instances.
	 */
	private static int wechatpayRespCheckedTimes;
	private static int alipayRespCheckedTimes;
	
	/**
	 * Values of Message.what for alipayHandler. SDK_PAY_FLAG carries the PayTask result string in
	 * obj, and SDK_CHECK_FLAG carries a check result that is shown as a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * respHandler receives the first page load, pagerHandler receives later page loads, and
	 * delItemHandler receives delete replies. All three are built in onCreate before PullThread
	 * starts.
	 */
	private Handler respHandler;
	private Handler pagerHandler;
	private Handler delItemHandler;

	/**
	 * One listener serves the back, pager, post and refresh buttons, the delete dialog, and the
	 * edit and delete buttons on each row (listResults passes it to the adapter). It dispatches on
	 * the view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {  
		
        public void onClick(View v) {  
        	if (R.id.backBtn == v.getId()) {
        		
        		MyCommunityItemsActivity.this.back();
			} else if (R.id.prevBtn == v.getId()) {

        		// Steps back one page without going below zero. Prev is hidden on the first page,
        		// and next is shown while another full page fits. Example: start 20, pageSize 10
        		// and resultCount 25 give start 10, and since 10 + 10 <= 25, next is shown.
        		MyCommunityItemsActivity.this.start = Math.max(MyCommunityItemsActivity.this.start - MyCommunityItemsActivity.this.pageSize, 0);
        		
        		if (MyCommunityItemsActivity.this.start == 0) {
        			MyCommunityItemsActivity.this.prevBtnView.setVisibility(View.GONE);
        		}
        		
        		if (MyCommunityItemsActivity.this.start + MyCommunityItemsActivity.this.pageSize <= MyCommunityItemsActivity.this.resultCount) {
        			MyCommunityItemsActivity.this.nextBtnView.setVisibility(View.VISIBLE);
        		}
        		
        		// Fetches the page for the new start. The list is cleared and the loading box is
        		// shown until pagerHandler receives the reply.
        		MyCommunityItemsActivity.this.pageRequest();
			} else if (R.id.nextBtn == v.getId()) {

        		// Advance one page, capped at resultCount. For example, start 10 with pageSize 10
        		// and resultCount 25 gives 20, which hides next (20 + 10 >= 25) and shows prev
        		// (20 >= 10).
        		MyCommunityItemsActivity.this.start = Math.min(MyCommunityItemsActivity.this.start + MyCommunityItemsActivity.this.pageSize, MyCommunityItemsActivity.this.resultCount);

        		if (MyCommunityItemsActivity.this.start + MyCommunityItemsActivity.this.pageSize >= MyCommunityItemsActivity.this.resultCount) {
        			MyCommunityItemsActivity.this.nextBtnView.setVisibility(View.GONE);
        		}
        		
        		if (MyCommunityItemsActivity.this.start >= MyCommunityItemsActivity.this.pageSize) {
        			MyCommunityItemsActivity.this.prevBtnView.setVisibility(View.VISIBLE);
        		}
        		
        		MyCommunityItemsActivity.this.pageRequest();
			} else if ((R.id.potBtn == v.getId()) || (R.id.postFirstBtn == v.getId())) {
				
        		// A new post passes add_tip "1" to AddItemActivity. The edit branch below passes
        		// pro_id instead.
        		Bundle bundle = new Bundle();
        		bundle.putString("add_tip", "1");
    			Intent intent = new Intent(MyCommunityItemsActivity.this, AddItemActivity.class);
    			intent.putExtras(bundle);
        		MyCommunityItemsActivity.this.startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {

				// Refresh launches a fresh instance of this activity, whose onCreate loads the
				// list again from offset 0.
				Intent intent = new Intent(MyCommunityItemsActivity.this, MyCommunityItemsActivity.class);
				MyCommunityItemsActivity.this.startActivity(intent);
			} else if (R.id.delBtn == v.getId()) {
				
				// Each row's delete button carries the product id in its tag. popupComfirmDialog
				// copies the id onto the dialog's confirm button.
				String proId = v.getTag().toString();
				
				MyCommunityItemsActivity.this.popupComfirmDialog(proId);
			} else if (R.id.delCancel == v.getId()) {
				

				MyCommunityItemsActivity.this.delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId()) {
				
				// Closes the dialog, then reads the id that popupComfirmDialog placed on the
				// confirm button's tag and sends the removal request.
				MyCommunityItemsActivity.this.delComfirmDialogView.cancel();
				
				String proId = v.getTag().toString();
				
				MyCommunityItemsActivity.this.delItem(proId);
			} else if (R.id.modBtn == v.getId()) {
				
        		// Clears the shared edit state before AddItemActivity opens the item named by
        		// pro_id, so the edit starts empty for this item.
        		AppConst.communityItemEditState.clear();
        		
				String proId = v.getTag().toString();
				
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);
    			Intent intent = new Intent(MyCommunityItemsActivity.this, AddItemActivity.class);
    			intent.putExtras(bundle);
        		MyCommunityItemsActivity.this.startActivity(intent);
			}

        }  
	};  
	
	/**
	 * Opens the delete confirmation for one item. The dialog is built from the confirm_del layout
	 * on the first call and reused after that. Every call sets the title, attaches
	 * activityListener to both buttons and sets the confirm button's tag to proId, so the confirm
	 * branch deletes the item that was last tapped.
	 */
	private void popupComfirmDialog(
			String proId) {
		
		View dialog = LayoutInflater.from(this.context).inflate(R.layout.confirm_del, null);
		if (this.delComfirmDialogView == null) {
			this.delComfirmDialogView = new CommonDialog(this.context, dialog);
		}
		
		TextView delCancelBtn = (TextView)this.delComfirmDialogView.findViewById(R.id.delCancel);
		TextView delConfirmBtn = (TextView)this.delComfirmDialogView.findViewById(R.id.delConfirm);
		TextView comfirmBoxTop;
		
		comfirmBoxTop = (TextView)this.delComfirmDialogView.findViewById(R.id.pageTitle);
		comfirmBoxTop.setText(this.getResources().getString(R.string.update_sh_confirm));
		
		delCancelBtn.setOnClickListener(this.activityListener);
		
		delConfirmBtn.setTag(proId);
		
		delConfirmBtn.setOnClickListener(this.activityListener);
		
		this.delComfirmDialogView.show();
	}
	
	/**
	 * 点击支付宝支付时的响应事件
	 */
	@Override
	public void alipayClicked() {
		// This starts the whole Alipay flow: build the order map, have the server sign it, pay
		// through the SDK, then poll the server for the result.
		alipay();
	}
	
	/**
	 * 点击微信支付时的响应事件
	 */
	@Override
	public void wechatpayClicked() {

		// WeChat Pay needs the pay id from the prepay service. Until prepayRespHandler stores it,
		// a tap only shows a waiting toast.
		if (Utils.isNullOrEmpty(this.initialPayId)) {

			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
		} else {

			// The payment URL carries the user id and pay id. For example, an optType of "3"
			// appends &pay_type=addvalue&pc=3, and a null optType appends &pay_type=addcontact.
			String url = this.getResources().getString(R.string.wechat_pay_web_link) + "?payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + this.initialPayId;

			if (this.optType == null) {
				url += "&pay_type=addcontact";
			} else {
				url += "&pay_type=addvalue&pc=" + this.optType;
			}

			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("title", this.getResources().getString(R.string.wechatpay_text));

			Intent intent = new Intent(this, WebPageActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			// Polling starts as soon as the web payment page opens, while the user pays there.
			// Each result arrives at wechatpayRespHandler.
			this.scanWechatpay();
		}
	}
	
	/**
	 * 检查微信支付结果
	 */
	private void scanWechatpay() {

		// Runs one status check on the pool. It asks CheckoutWechatpaySynNoticeWS about
		// initialPayId and wraps the reply into a Message for wechatpayRespHandler, which decides
		// whether to poll again.
		this.payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {

            	try {
            		// 提交远程验证请求已支付结果
            		String apiResp = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);

            		Message messageResp = new Message();
            		MsgWrapper.wrap(apiResp, messageResp);
            		wechatpayRespHandler.sendMessage(messageResp);
				} catch (Exception e) {
					// The rethrown exception is captured in the Future returned by submit, and
					// that Future is not kept. A failed request therefore sends no message, and
					// wechatpayRespHandler is not called for that attempt.
					throw new RuntimeException(e);
				}
            }
        });
	}
	
	/**
	 * 延时重新检查微信支付结果
	 */
	private void rescanWechatpay() {

		// new Handler() binds to the looper of the thread that calls rescanWechatpay. The next
		// scan is posted there to run after 2000 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
    			MyCommunityItemsActivity.this.scanWechatpay();
            }
		}, 2000);
		
		// The counter rises when a re-check is scheduled, not when it runs. The handler stops
		// scheduling once the counter reaches maxPayRespCheckTimes.
		MyCommunityItemsActivity.wechatpayRespCheckedTimes ++;
	}
	
	/**
	 * Binds the views and listeners, builds the handlers that receive background results, and
	 * starts PullThread to load the first page. respHandler must exist before PullThread starts,
	 * because that thread sends its result to it. The payment handlers are built after the thread
	 * starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_profile_community_item_list);

		// connect the view object to the activity
		this.backBtnView = (ImageView)this.findViewById(R.id.backBtn);
		
		this.backBtnView.setOnClickListener(activityListener);
		
		this.dataLoadingBoxView = (LinearLayout)this.findViewById(R.id.dataLoadingBox);

		// These banner fields and rootActivityListener come from the base class. The close-ads
		// button is handled there, not by activityListener.
		this.bannerContainerBoxView = (FrameLayout)this.findViewById(R.id.bannerContainerBox);
		this.bannerContainerView = (RelativeLayout)this.findViewById(R.id.bannerContainer);
		this.shutAdsBtnView = (ImageView)this.findViewById(R.id.shutAdsBtn);
		this.shutAdsBtnView.setOnClickListener(this.rootActivityListener);

		this.potBtnView = (TextView)this.findViewById(R.id.potBtn);
		this.potBtnView.setOnClickListener(activityListener);

		this.noResultsFoundBoxView = (LinearLayout)this.findViewById(R.id.noResultsFoundBox);

		this.postFirstBtnView = (Button)this.findViewById(R.id.postFirstBtn);
		this.postFirstBtnView.setOnClickListener(activityListener);

		this.resultListWrapperView = (ScrollView)this.findViewById(R.id.resultListWrapper);
		this.loadFailedBoxView = (LinearLayout)this.findViewById(R.id.loadFailedBox);
		this.loadFailedTextView = (TextView)this.findViewById(R.id.loadFailedText);
		this.refreshBtnView = (ImageView)this.findViewById(R.id.refreshBtn);
		this.refreshBtnView.setOnClickListener(activityListener);
		this.resultListBoxView = (LinearLayout)this.findViewById(R.id.resultListBox);
		this.resultsPagerBoxView = (LinearLayout)this.findViewById(R.id.resultsPagerBox);
		this.prevBtnView = (Button)this.findViewById(R.id.prevBtn);
		this.prevBtnView.setOnClickListener(activityListener);
		this.nextBtnView = (Button)this.findViewById(R.id.nextBtn);
		this.nextBtnView.setOnClickListener(activityListener);

		this.homeTabsWrapView = (LinearLayout)this.findViewById(R.id.homeTabsWrap);
		// connect the view object to the activity
		
		this.prepayRespHandler = new com.lanvavio.activity.base.ActivityBase.MessageHandler() {
        	
            // Receives the prepay reply sent by PullPrepayThread. On success it keeps pay_id for
            // WeChat Pay. Otherwise it shows the server's ERROR_500 text if there is any, or else
            // an alert whose OK button finishes the activity.
            @Override
            public void handleMessage(Message msgObj) {
            	
            	try {
            		int what = msgObj.what;
            		Bundle data = msgObj.getData();
            		
            		if (what == LesConst.YES) {

            			MyCommunityItemsActivity.this.initialPayId = data.getString("pay_id");
            		} else {

                		/* 服务器主动给用户的错误提示信息 */
                		String error500 = data.getString(LesConst.ERROR_500);
                		// A server message takes priority and returns without closing the screen.
                		// Only a failure with no explanation leads to the finishing alert.
                		if (! Utils.isNullOrEmpty(error500)) {
                			
                			Toast.makeText(MyCommunityItemsActivity.this, 
                					error500, Toast.LENGTH_SHORT).show();
                			return;
                		}
                		
                		new AlertDialog.Builder(MyCommunityItemsActivity.this.context).setTitle("警告")
                        .setMessage("本次连接不可用，请重新加载")
                        .setPositiveButton("确定",  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	
                            	finish();
                            }
                        })
                        .show();
            		}
            		
            	} catch (Exception ex) {
            		
            		// Any exception while reading the prepay reply is treated as a failed load,
            		// and the alert closes the activity.
            		new AlertDialog.Builder(MyCommunityItemsActivity.this.context).setTitle("警告")
                    .setMessage("本次数据加载失败，请重新加载")
                    .setPositiveButton("确定",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	
                        	finish();
                        }
                    })
                    .show();
            	}
            }
		};
		
		this.respHandler = new com.lanvavio.activity.base.ActivityBase.MessageHandler() {
        	
            @Override
            public void handleMessage(Message msgObj) {
            	
            	// Handles the first page. The loading box is hidden and the list area is shown
            	// before the result is checked, so on failure the failure box can appear inside
            	// the visible list area. On success it calls readResults, then parseResultsPager.
            	try {
            		
            		MyCommunityItemsActivity.this.dataLoadingBoxView.setVisibility(View.GONE);
					
    				MyCommunityItemsActivity.this.resultListWrapperView.setVisibility(View.VISIBLE);
            		
            		int what = msgObj.what;
            		Bundle data = msgObj.getData();
            		
            		if (what == LesConst.YES) {
            			
                		MyCommunityItemsActivity.this.readResults(data);
                		MyCommunityItemsActivity.this.parseResultsPager(data);
            		} else {
            			
            			// A non-empty LOGGED_IN value sends the user to LoginActivity with a tip
            			// and skips every other error check.
            			String loginFlag = data.getString(LesConst.LOGGED_IN);
            			
            			if (! Utils.isNullOrEmpty(loginFlag)) {
            				
	            			Bundle bundle = new Bundle();
	            			bundle.putString("tip", "请先登录你的帐户");
	                		Intent intent = new Intent(MyCommunityItemsActivity.this, LoginActivity.class);
	                		intent.putExtras(bundle);
	                		MyCommunityItemsActivity.this.startActivity(intent);
	                		
	                		return;
            			}
            			
                		/* 服务器没有所需要的相关数据 */
                		String error404 = data.getString(LesConst.ERROR_404);
                		// Error checks run in this order: login flag, then ERROR_404, then
                		// ERROR_500. The first non-empty one shows its text as a toast and
                		// returns.
                		if (! Utils.isNullOrEmpty(error404)) {
                			
                			Toast.makeText(MyCommunityItemsActivity.this, 
                					error404, Toast.LENGTH_SHORT).show();
                			return;
                		}
                		
                		/* 服务器主动给用户的错误提示信息 */
                		String error500 = data.getString(LesConst.ERROR_500);
                		if (! Utils.isNullOrEmpty(error500)) {
                			
                			Toast.makeText(MyCommunityItemsActivity.this, 
                					error500, Toast.LENGTH_SHORT).show();
                			return;
                		}
                		
        				// Reached only when the reply carried no login flag, no 404 text and no
        				// 500 text. The failure box then shows the generic connection message.
        				MyCommunityItemsActivity.this.loadFailedTextView.setText(
        						MyCommunityItemsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE)
        				);
        				MyCommunityItemsActivity.this.loadFailedBoxView.setVisibility(View.VISIBLE);
            		}
            		
            	} catch (Exception ex) {
            		
    				// An exception while reading the reply, for example from readResults, shows
    				// the DATA_UNLOADED text in the failure box.
    				MyCommunityItemsActivity.this.loadFailedTextView.setText(
    						MyCommunityItemsActivity.this.getResources().getString(R.string.DATA_UNLOADED)
    				);
    				MyCommunityItemsActivity.this.loadFailedBoxView.setVisibility(View.VISIBLE);
            	}
            }
		};

		this.pagerHandler = new com.lanvavio.activity.base.ActivityBase.MessageHandler() {
        	
            @Override
            public void handleMessage(Message msgObj) {
            	
            	// Handles pages loaded by pageRequest. It follows the same steps and error order
            	// as respHandler but does not change resultListWrapperView's visibility.
            	try {

            		MyCommunityItemsActivity.this.dataLoadingBoxView.setVisibility(View.GONE);
            		
            		int what = msgObj.what;
            		Bundle data = msgObj.getData();
            		
            		if (what == LesConst.YES) {
            			
                		MyCommunityItemsActivity.this.readResults(data);
                		MyCommunityItemsActivity.this.parseResultsPager(data);
            		} else {
            			
            			String loginFlag = data.getString(LesConst.LOGGED_IN);
            			
            			if (! Utils.isNullOrEmpty(loginFlag)) {

	            			Bundle bundle = new Bundle();
	            			bundle.putString("tip", "请先登录你的帐户");
	                		Intent intent = new Intent(MyCommunityItemsActivity.this, LoginActivity.class);
	                		intent.putExtras(bundle);
	                		MyCommunityItemsActivity.this.startActivity(intent);
	                		
	                		return;
            			}
            			
                		/* 服务器没有所需要的相关数据 */
                		String error404 = data.getString(LesConst.ERROR_404);
                		if (! Utils.isNullOrEmpty(error404)) {
                			
                			Toast.makeText(MyCommunityItemsActivity.this, 
                					error404, Toast.LENGTH_SHORT).show();
                			return;
                		}
                		
                		/* 服务器主动给用户的错误提示信息 */
                		String error500 = data.getString(LesConst.ERROR_500);
                		if (! Utils.isNullOrEmpty(error500)) {
                			
                			Toast.makeText(MyCommunityItemsActivity.this, 
                					error500, Toast.LENGTH_SHORT).show();
                			return;
                		}
                		
        				MyCommunityItemsActivity.this.loadFailedTextView.setText(
        						MyCommunityItemsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE)
        				);
        				MyCommunityItemsActivity.this.loadFailedBoxView.setVisibility(View.VISIBLE);
            		}
            		
            	} catch (Exception ex) {

    				MyCommunityItemsActivity.this.loadFailedTextView.setText(
    						MyCommunityItemsActivity.this.getResources().getString(R.string.DATA_UNLOADED)
    				);
    				MyCommunityItemsActivity.this.loadFailedBoxView.setVisibility(View.VISIBLE);
            	}
            }
		};

		this.delItemHandler = new com.lanvavio.activity.base.ActivityBase.MessageHandler() {
        	
            @Override
            public void handleMessage(Message msgObj) {
            	
            	try {

            		int what = msgObj.what;
            		Bundle data = msgObj.getData();

            		// On success, the server returns the removed id in DATA_DELETED. The loop
            		// removes the first child of the list whose tag equals that value.
            		if (what == LesConst.YES) {

        				Toast.makeText(MyCommunityItemsActivity.this, MyCommunityItemsActivity.this.getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();

                		String deletedItem = data.getString(LesConst.DATA_DELETED);
                		
                		// Collects the containers to search, which here is only resultListBoxView
                		// when it is not null.
                		List<LinearLayout> deletionPool = new ArrayList<LinearLayout>();
                		if (MyCommunityItemsActivity.this.resultListBoxView != null) {
                			deletionPool.add(MyCommunityItemsActivity.this.resultListBoxView);
                		}
                		
                		for (LinearLayout layoutObj: deletionPool) {
                			
                			int childCount = layoutObj.getChildCount();
                			
                			// childCount is read once before the loop. The loop breaks right after
                			// removeView, so the shrinking child list is never indexed past its
                			// end.
                			for (int i = 0; i < childCount; i++) {
                				
                				LinearLayout inner = (LinearLayout)layoutObj.getChildAt(i);
                				
                    			// Each child is cast to LinearLayout and must have a non-null tag.
                    			// Any other child type, or a null tag, throws, and the catch turns
                    			// that into the DATA_UNLOADED toast.
                    			if (inner.getTag().equals(deletedItem)) {
                    				
                    				layoutObj.removeView(inner);
                    				
                    				break;
                    			}
                			}
                		}
            		} else {

    					Toast.makeText(MyCommunityItemsActivity.this, MyCommunityItemsActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
            		}

            	} catch (Exception ex) {

					Toast.makeText(MyCommunityItemsActivity.this, MyCommunityItemsActivity.this.getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            	}
            }
		};
		
		(new PullThread()).start();
		
		this.alipayHandler = new com.lanvavio.activity.base.ActivityBase.MessageHandler() {
	        @Override
	        public void handleMessage(Message msg) {

	        	// Handles PayTask results sent by alipaySigned's thread. It first closes
	        	// loadingDialog if it is set. For SDK_PAY_FLAG it does not read the result string
	        	// in msg.obj and asks the server for the status through scanAlipay.
	        	try {

	        		if (MyCommunityItemsActivity.this.loadingDialog != null) {
	        			MyCommunityItemsActivity.this.loadingDialog.cancel();
	        		}
	        		
	                switch (msg.what) {
	                    case SDK_PAY_FLAG: {

	                        scanAlipay();
	                        
	                        break;
	                    }
	                    case SDK_CHECK_FLAG: {
	                        Toast.makeText(MyCommunityItemsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
	                        break;
	                    }
	                    default:
	                        break;
	                }
	        	} catch (Exception ex) {
	        		
	        	}
	        }
		};

		this.alipaySignHandler = new com.lanvavio.activity.base.ActivityBase.MessageHandler() {
        	
            @Override
            public void handleMessage(Message msgObj) {
            	
            	// A successful signing reply goes to alipaySigned. Any other result shows the
            	// signing-failed toast, and the Alipay flow ends there.
            	try {
            		
            		int what = msgObj.what;
            		Bundle data = msgObj.getData();
            		
            		if (what == LesConst.YES) {

                		MyCommunityItemsActivity.this.alipaySigned(data);
            		} else {
            			
        				Toast.makeText(MyCommunityItemsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
            		}
            		
            	} catch (Exception ex) {

            	}
            }
		};

		this.alipayRespHandler = new com.lanvavio.activity.base.ActivityBase.MessageHandler() {
        	
            @Override
            public void handleMessage(Message msgObj) {
            	
            	// Handles the Alipay poll result. An empty payment field, a reply that is not YES,
            	// or an exception each schedule another check while alipayRespCheckedTimes is
            	// below 150. A filled field is split on LesConst.VALUE_SP and checked.
            	try {

            		int what = msgObj.what;
            		Bundle data = msgObj.getData();

            		if (what == LesConst.YES) {

                		String dataResult = data.getString("payment");
                		
                    	if (Utils.isNullOrEmpty(dataResult)) {
                    		
                    		if (MyCommunityItemsActivity.alipayRespCheckedTimes < MyCommunityItemsActivity.maxPayRespCheckTimes) {
	
                    			MyCommunityItemsActivity.this.rescanAlipay();
                    		}
                    	} else {
                    		
                    		// The reply needs at least four parts: index 1 is the payee and index
                    		// 3 is the account the server expects. With fewer parts the array
                    		// access throws, and the catch schedules a re-check.
                    		String[] result = dataResult.split(LesConst.VALUE_SP);

                    		String payTo = result[1];
                    		String payResult = result[2];
                    		String companyAlipayAccount = result[3];
                    		
                    		// A payee mismatch shows a warning whose OK button finishes the
                    		// activity, and polling stops. A match calls save.
                    		if (! payTo.equals(companyAlipayAccount)) {

	                    		new AlertDialog.Builder(MyCommunityItemsActivity.this.context).setTitle("警告")
	                            .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：service_demo")
	                            .setPositiveButton("确定",  new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                	
	                                	finish();
	                                }
	                            })
	                            .show();
	                            
								return;
                    		} else {

                    			MyCommunityItemsActivity.this.save();
                    		}
                    	}
            		} else {

	            		if (MyCommunityItemsActivity.alipayRespCheckedTimes < MyCommunityItemsActivity.maxPayRespCheckTimes) {

	            			MyCommunityItemsActivity.this.rescanAlipay();
	            		}
            		}
            		
            	} catch (Exception ex) {

            		if (MyCommunityItemsActivity.alipayRespCheckedTimes < MyCommunityItemsActivity.maxPayRespCheckTimes) {

            			MyCommunityItemsActivity.this.rescanAlipay();
            		}
            	}
            }
		};

		this.wechatpayRespHandler = new com.lanvavio.activity.base.ActivityBase.MessageHandler() {
        	
            @Override
            public void handleMessage(Message msgObj) {
            	
            	// Handles the WeChat Pay poll result. It follows alipayRespHandler, using
            	// wechatpayRespCheckedTimes and rescanWechatpay, and also shows the paying_succeed
            	// toast before calling save when the payee matches.
            	try {

            		int what = msgObj.what;
            		Bundle data = msgObj.getData();

            		if (what == LesConst.YES) {

                		String dataResult = data.getString("payment");
                		
                    	if (Utils.isNullOrEmpty(dataResult)) {
                    		
                    		if (MyCommunityItemsActivity.wechatpayRespCheckedTimes < MyCommunityItemsActivity.maxPayRespCheckTimes) {

                    			MyCommunityItemsActivity.this.rescanWechatpay();
                    		}
                    	} else {
                    		
                    		// As with Alipay, index 1 must equal index 3. A reply with fewer than
                    		// four parts throws, and the catch schedules a re-check.
                    		String[] result = dataResult.split(LesConst.VALUE_SP);

                    		String payTo = result[1];
                    		String companyWechatpayAccount = result[3];
                    		
                    		if (! payTo.equals(companyWechatpayAccount)) {

	                    		new AlertDialog.Builder(MyCommunityItemsActivity.this.context).setTitle("警告")
	                            .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：service_demo")
	                            .setPositiveButton("确定",  new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                	
	                                	finish();
	                                }
	                            })
	                            .show();
	                            
								return;
                    		} else {

                    			Toast.makeText(MyCommunityItemsActivity.this, MyCommunityItemsActivity.this.getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                    			
                    			MyCommunityItemsActivity.this.save();
                    		}
                    	}
            		} else {

	            		if (MyCommunityItemsActivity.wechatpayRespCheckedTimes < MyCommunityItemsActivity.maxPayRespCheckTimes) {

	            			MyCommunityItemsActivity.this.rescanWechatpay();
	            		}
            		}
            		
            	} catch (Exception ex) {

            		if (MyCommunityItemsActivity.wechatpayRespCheckedTimes < MyCommunityItemsActivity.maxPayRespCheckTimes) {

            			MyCommunityItemsActivity.this.rescanWechatpay();
            		}
            	}
            }
		};

	}

	/**
	 * Loads the first page off the main thread and sends the Message filled by pullData to
	 * respHandler. If the request fails, pullData only prints the stack trace, so the handler
	 * receives the Message unfilled.
	 */
	class PullThread extends Thread {  
        public void run() {
        	
            // Looper.prepare gives this thread a message queue. loop() drains it and then returns,
            // so the thread ends after sending its result.
            Looper.prepare();
        	
    		Message message = new Message();

			MyCommunityItemsActivity.this.pullData(message);

			MyCommunityItemsActivity.this.respHandler.sendMessage(message);
			Looper.myLooper().quitSafely();
            
            Looper.loop(); 
        }
	}
	
	/**
	 * 获取数据,结果写入msgObj
	 */
	private void pullData(Message msgObj) {
		
        // Synchronous request for the page at offset start with size pageSize, so it must run off
        // the main thread, as both callers do. MsgWrapper.wrap turns the reply into the what code
        // and the Bundle that the handlers read.
        try {
        	
        	ShowProfileItemsWS server = new ShowProfileItemsWS();
        	String apiResp = server.request(this.context, this.start, this.pageSize);
			
    		MsgWrapper.wrap(apiResp, msgObj);
        } catch (Exception ex) {
			
			// A failed request leaves msgObj as it was, and the caller still sends it to its
			// handler.
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Fetches the prepay data that contains the WeChat pay id and delivers it to
	 * prepayRespHandler. Unlike PullThread, it does not prepare a Looper.
	 */
	class PullPrepayThread extends Thread {  
        public void run() {

    		Message message = new Message();

			MyCommunityItemsActivity.this.pullPrepayData(message);

			MyCommunityItemsActivity.this.prepayRespHandler.sendMessage(message);
        }
	}
	
	/**
	 * 获取产品支付预备数据,结果写入msgObj
	 */
	private void pullPrepayData(Message msgObj) {
		
        try {
        	
        	CheckoutPrepayWS server = new CheckoutPrepayWS();
        	String apiResp = server.request(this.context, null);

    		MsgWrapper.wrap(apiResp, msgObj);
        } catch (Exception ex) {
			
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores the total count, then clears the list and refills it. An empty RESULT_LIST shows the
	 * no-results box. Both page handlers call this before parseResultsPager, which depends on the
	 * updated resultCount.
	 */
	private void readResults(Bundle data) {
		
		this.resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		
		this.resultListBoxView.removeAllViews();

		String resultListStr = data.getString(AppConst.RESULT_LIST);
		
		if (Utils.isNullOrEmpty(resultListStr)) {
			
			this.noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else{
			
			this.noResultsFoundBoxView.setVisibility(View.GONE);
			this.listResults(resultListStr);
		}
	}

	/**
	 * Picks the pager layout from resultCount and pageSize. With between one and two pages
	 * (pageSize < resultCount < 2 × pageSize), only one button is shown. With two or more pages,
	 * prev and next follow start. With resultCount <= pageSize, the pager is hidden.
	 */
	private void parseResultsPager(Bundle data) {

		// windowWidth is 0 until it is first measured, so it is read once and reused by later
		// calls and instances.
		if (MyCommunityItemsActivity.windowWidth == 0) {

			MyCommunityItemsActivity.windowWidth = Utils.getWindowWidth(this);
		}
		
		if (this.pageSize < this.resultCount && this.resultCount < this.pageSize * 2) {

			this.resultsPagerBoxView.setVisibility(View.VISIBLE);

			if (this.start == 0) {

				this.prevBtnView.setVisibility(View.GONE);
				
				// The label counts the items on the second page. For example, resultCount 15 and
				// pageSize 10 give 下5条, shown on a full-width next button.
				this.nextBtnView.setText("下" + (this.resultCount - this.pageSize) + "条");
				this.nextBtnView.setVisibility(View.VISIBLE);
				this.nextBtnView.setWidth(MyCommunityItemsActivity.windowWidth);
			} else {

				this.prevBtnView.setVisibility(View.VISIBLE);
				this.prevBtnView.setWidth(MyCommunityItemsActivity.windowWidth);
				this.prevBtnView.setText("上" + this.pageSize + "条");
				
				this.nextBtnView.setVisibility(View.GONE);
			}
		} else if (this.resultCount >= this.pageSize * 2) {

			this.resultsPagerBoxView.setVisibility(View.VISIBLE);

			// These flags record which buttons are visible, so the widths below can split the
			// screen: half each when both show, the full width for a single button.
			boolean prevFixedListObj = true;
			boolean nextFixedListObj = true;
			
			if (this.start == 0) {

				this.prevBtnView.setVisibility(View.GONE);
				prevFixedListObj = false;
			} else {

				this.prevBtnView.setVisibility(View.VISIBLE);
				
				this.prevBtnView.setText("上" + this.pageSize + "条");
			}

			// Next is hidden on the last page. For example, start 20, pageSize 10 and resultCount
			// 30 give 30 >= 30.
			if (this.start + this.pageSize >= this.resultCount) {

				this.nextBtnView.setVisibility(View.GONE);
				nextFixedListObj = false;
			} else {

				this.nextBtnView.setVisibility(View.VISIBLE);
				this.nextBtnView.setText("下" + this.pageSize + "条");
			}

			if (prevFixedListObj && nextFixedListObj) {

				this.prevBtnView.setWidth(MyCommunityItemsActivity.windowWidth / 2);
				this.nextBtnView.setWidth(MyCommunityItemsActivity.windowWidth / 2);
			} else {

				if (prevFixedListObj) {

					this.prevBtnView.setWidth(MyCommunityItemsActivity.windowWidth);
				} else if (nextFixedListObj) {
					
					this.nextBtnView.setWidth(MyCommunityItemsActivity.windowWidth);
				}
			}
		} else {
			
			this.resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * listing results
	 */
	private void listResults(String jsonData) {

		// Parses the JSON array, lets the adapter build the item views wired to activityListener,
		// and adds them in order. A JSON error is caught with no message, which leaves the list
		// empty because readResults already cleared it.
		this.resultListBoxView.setVisibility(View.VISIBLE);
		this.loadFailedBoxView.setVisibility(View.GONE);
		
		try {
			JSONArray itemListObj = new JSONArray(jsonData);
			
            adapter = new ProfileCommunityItemListAdapter(
            		this.context, 
            		this.activityListener, 
            		itemListObj
            );
            adapter.addViews();
            
			List<View> viewList = adapter.getItems();
			
			if (viewList != null && viewList.size() > 0) {
				
				for (int ii = 0; ii < viewList.size(); ii++) {
					View viewObj = viewList.get(ii);

					this.resultListBoxView.addView(viewObj, ii);
				}
			}

			// The scroll is posted so that it runs after the new children are laid out, which
			// returns each new page to the top.
			this.resultListWrapperView.post(new Runnable() {

				@Override
				public void run() {

					MyCommunityItemsActivity.this.resultListWrapperView.scrollTo(0, 0);
				}
				
			});
        } catch (Exception ex) {
        	
        }
	}
	
	/**
	 * Request new page
	 */
	public void pageRequest() {
		// Loads only while start does not exceed resultCount. It shows the loading box, clears the
		// list and fetches on a new thread. The Looper setup matches PullThread, and the result
		// goes to pagerHandler.
		if (this.start <= this.resultCount) {
			this.dataLoadingBoxView.setVisibility(View.VISIBLE);
			this.resultListBoxView.removeAllViews();
			new Thread() {
				public void run() {
					Looper.prepare();
					
					Message message = new Message();
					MyCommunityItemsActivity.this.pullData(message);
					MyCommunityItemsActivity.this.pagerHandler.sendMessage(message);
					Looper.myLooper().quitSafely();
					
					Looper.loop();
				}
			}.start();
		}
	}

	/**
	 * 删除商品
	 * @param id 商品ID
	 */
	public void delItem(String id) {

		// Sends the removal request for id on a new thread. The lambda-free capture of id is
		// allowed because the parameter is effectively final. The reply goes to delItemHandler.
		new Thread() {
			public void run() {
				String apiResp = (new RemoveItemWS()).request(MyCommunityItemsActivity.this.context, id);

				Message messageResp = new Message();
				MsgWrapper.wrap(apiResp, messageResp);
				MyCommunityItemsActivity.this.delItemHandler.sendMessage(messageResp);
			}
		}.start();
	}

	/**
	 * Check payment results
	 */
	private void scanAlipay() {

		// Runs one Alipay status check on the pool, using paymentId stored by alipaySigned, and
		// reports the result to alipayRespHandler. As in scanWechatpay, a thrown exception sends
		// no message.
		this.payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {

            	try {

            		// 提交远程验证请求已支付结果
            		String apiResp = new CheckoutAlipaySynNoticeWS().request(context, paymentId);

            		Message messageResp = new Message();
            		MsgWrapper.wrap(apiResp, messageResp);
            		alipayRespHandler.sendMessage(messageResp);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
            }
        });
	}
	
	/**
	 * Check payment results again after a delay
	 */
	private void rescanAlipay() {

		// Posts the next scan 2000 ms later on the calling thread's looper. The counter is
		// incremented at scheduling time, so the 150 cap counts scheduled re-checks.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
    			MyCommunityItemsActivity.this.scanAlipay();
            }
		}, 2000);
		
		MyCommunityItemsActivity.alipayRespCheckedTimes ++;
	}
	
	/**
	 * call alipay sdk pay. 调用SDK支付
	 */
	private void alipay() {

		// optType is sent as the pc field of the order. An empty value stops the flow with a toast
		// before any request is made.
		if (TextUtils.isEmpty(this.optType)) {
			
			Toast.makeText(this, "支付参数错误", Toast.LENGTH_LONG).show();
			return;
		}
		
		// 订单信息
		Map<String, String> orderInfoMap = this.getAlipayOrderInfo();
		
		this.alipaySign(orderInfoMap);
	}

	/**
	 * create the order info. 创建订单信息
	 *
	 */
	private Map<String, String> getAlipayOrderInfo() {
		// The order map sent for signing holds only subject and pc.
		Map<String, String> newOrderInfoMap = new HashMap<String, String>();

		newOrderInfoMap.put("subject", this.subject);
		newOrderInfoMap.put("pc", this.optType);
		return newOrderInfoMap;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 *
	 * @param orderInfoMap
	 *            待签名订单信息
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {

		// Runs the signing call on a new thread. The server signs the order map, and the reply
		// goes to alipaySignHandler.
		new Thread() {
			public void run() {
				String apiResp = new CheckoutAlipaySignWS().request(MyCommunityItemsActivity.this.context, orderInfoMap);

				Message messageResp = new Message();
				MsgWrapper.wrap(apiResp, messageResp);
				MyCommunityItemsActivity.this.alipaySignHandler.sendMessage(messageResp);
			}
		}.start();
	}

	/**
	 * after sign the order info. 支付宝签名后处理
	 */
	private void alipaySigned(Bundle data) {
		
		final String orderInfo = data.getString("order_info");
		// paymentId is overwritten before the check below, so a reply that fails the check still
		// replaces the previous id.
		this.paymentId = data.getString("payment_id");
		
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(this.paymentId)) {

			Toast.makeText(MyCommunityItemsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// PayTask.pay blocks until the Alipay SDK returns, which is why it runs on its own
				// thread. Passing true asks the SDK to show its own loading view.
				PayTask alipay = new PayTask(MyCommunityItemsActivity.this);

				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				// The raw SDK result is sent to alipayHandler under SDK_PAY_FLAG. That handler
				// then asks the server for the status instead of reading this result.
				msg.what = MyCommunityItemsActivity.SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/**
	 * get the sign type we use. 获取签名方式
	 *
	 */
	private String getSignType(String signType) {
		// Wraps the value in double quotes after the key, so "RSA2" gives sign_type="RSA2".
		String getSignType = "sign_type=" + "\"" + signType + "\"";
		return getSignType;
	}

	private void save() {
		
	}
}
