/*
 * Shows one circle's header and its product list, and lets the user join the circle, paying first
 * through Alipay or a web payment page when a join price applies. onCreate binds views and
 * installs one Handler per kind of background result. It then starts two threads: one fetches a
 * pay_id for the web payment path, and one fetches circle details plus the first page of items.
 * Every network call runs off the main thread and posts a Message filled by MsgWrapper to its
 * handler, which checks what against LesConst.YES before touching views. Payment success is not
 * taken from the payment client: both paths poll the server two seconds apart, and a matching
 * payment record triggers joinCircle, whose handler restarts this activity.
 */
package com.lanvavio.sh.circle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.JsonColsProductListAdapter;
import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.circle.JoinPublicCircleWS;
import com.lanvavio.sh.webservice.endpoint.circle.SearchCircleWS;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	/**
	 * Held as a Context so anonymous listeners and background runnables can pass the activity to
	 * web service calls and dialog builders without qualifying this.
	 */
	private final Context context = this;
	
	/**
	 * Runs the payment polling requests from scanAlipay and scanWechatpay; its ten threads are
	 * shared by both payment paths.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
	
	private ImageView backBtnView;
    private TextView pageTitleView;
    private LinearLayout searchBtnBoxView;
    private EditText searchInpView;
    private TextView addItemView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
	private LinearLayout resultsEmptyBoxView;
    
    private ListView listViewView;
    
    private LinearLayout circleItemView;
    private ImageView circlePhotoView;
    private TextView circleNameView;
    private TextView itemCountView;
    private TextView memberCountView;
    
    private TextView joinCircleView;
    
    private TextView joinedTagView;
    
    private LinearLayout profileResultBoxView;
    private TextView profileResultView;
    private Button joinNowView;
    
    /**
     * Created by initAdapter from the first page; it stays null when that page is empty, which
     * onScrollStateChanged checks before paging.
     */
    private JsonColsProductListAdapter adapter;

	/**
	 * circleId, keyword and sort come from the launching Intent and go unchanged into every
	 * SearchCircleWS request; circleId also names the circle to JoinPublicCircleWS.
	 */
	private String circleId = null;
	private String keyword = null;
	private String sort = null;
	private String circleIcon = null;
	/**
	 * circleItemCount is the server's item_count and caps paging in loadMore; userVerified set to
	 * 1 waives payment and the members-only dialog.
	 */
	private int circleItemCount = 0;
	private int userVerified = 0;
	
	/**
	 * Written by onScroll and read when a page finishes loading, both to detect that the footer is
	 * reached and to restore the scroll position.
	 */
	private int visibleItemCount;
	private int visibleLastIndex = 0;
	private View loadMoreView;

	/**
	 * Cleared by printCircleInfo when the join price is zero or less, or the user is verified; it
	 * decides between the pay window and a direct join.
	 */
	private boolean needPay = true;
	
	/**
	 * pay_id from CheckoutPrepayWS; it is required before the web payment page can open and is the
	 * key used to poll that page's result.
	 */
	private String initialPayId = null;
	/**
	 * paymentId is set by alipaySigned and polled by scanAlipay; subject and joinPrice form the
	 * order sent for signing, and joinPrice is also the ta amount in the web payment URL.
	 */
	public String paymentId = "";
	public String subject = "加入圈子";
	public String joinPrice = "";
	
	/**
	 * Taken from the circle's profile_joined field; 0 is treated as not joined, which hides the
	 * list and shows the join controls.
	 */
	int profileJoined = 0;
	
	/**
	 * hasMore turns false once a page returns fewer rows than LesConst.DEFAULT_LIST_SIZE; loading
	 * keeps a second page request from starting while one is in flight.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	
/*-------------start for message------*/
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * what codes for alipayHandler; SDK_PAY_FLAG is posted when the Alipay PayTask returns.
	 */
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * Each handler receives the result of one kind of background request; all of them are assigned
	 * in onCreate.
	 */
	private Handler alipayHandler;
	private Handler respHandler;
	private Handler alipaySignHandler;
	private Handler joinCircleHandler;
	
	private Handler wechatpayRespHandler;
	private Handler alipayRespHandler;
	private Handler prepayRespHandler;
	private Handler moreItemsHandler;
	
	/**
	 * Poll counters for the two payment paths, raised by each rescan and compared with
	 * maxPayRespCheckTimes. Being static, their counts carry over to later instances of this
	 * activity in the same process. With the 2000 ms delay, 150 rescans keep polling for roughly
	 * five minutes plus request time.
	 */
	private static int alipayRespCheckedTimes=0;
	private static int wechatpayRespCheckedTimes=0;
	private static final int maxPayRespCheckTimes=150;
	
/*-------------end for message----------*/

/*-------------start for dialog------*/
	CommonDialog joinCircleComfirmDialogView;
/*-------------end for dialog----------*/
	/**
	 * called when Alipay button is clicked.
	 * 
	 */
	@Override
	public void alipayClicked() {
		// Goes straight to the signing flow; alipay itself refuses when no payment is needed.
		alipay();
	}
	
	/**
	 * called when Wechatpay button is clicked.
	 * 
	 */
	@Override
	public void wechatpayClicked() {
		// initialPayId arrives asynchronously from PullPrepayThread, so a tap before it lands only
		// shows a wait notice.
		if(Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(CircleActivity.this, "数据准备中...",Toast.LENGTH_SHORT).show();
			return;
		}
		
		String mainUrl = this.getResources().getString(R.string.wechat_pay_web_link);
		
		// Example: price 9.9, user 7 and pay id p1 give "?ta=9.9&payer_id=7&pay_id=p1", followed
		// by "&pay_type=addvalue" after the configured link.
		String params = "?ta="+joinPrice+"&payer_id="+AppConst.userState.getUserId()+"&pay_id="+initialPayId;
		String url = mainUrl+params+"&pay_type=addvalue";
		
		Bundle bundle = new Bundle();
		bundle.putString("url",url);
	    bundle.putString("title", this.getResources().getString(R.string.wechatpay_text));
	    
	    Intent intent = new Intent(CircleActivity.this, WebPageActivity.class);
	    intent.putExtras(bundle);
	    
	    startActivity(intent);
	    
	    // Polling starts as soon as the page opens, while the user is still paying, and continues
	    // through rescanWechatpay until a payment record appears or the limit is reached.
	    scanWechatpay();
	}
	
    /**
     * Asks the server once whether initialPayId has been paid and hands the wrapped reply to
     * wechatpayRespHandler.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
		    @Override
		    public void run() {
		    	try {
		    		CheckoutWechatpaySynNoticeWS checkoutWechatpaySynNoticeWS = new CheckoutWechatpaySynNoticeWS();
					String respStr = checkoutWechatpaySynNoticeWS.request(context,initialPayId);
					
			    	Message message = new Message();
			    	MsgWrapper.wrap(respStr,message);
			    	wechatpayRespHandler.sendMessage(message);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
		    }
		});
    }
    
    /**
     * The Handler is created on the calling thread, which is the main thread because only
     * wechatpayRespHandler calls this; the next poll is queued two seconds later and the counter
     * advances at once.
     */
    private void rescanWechatpay() {
    	new Handler().postDelayed(new Runnable(){
    	    public void run(){
    	    	scanWechatpay();
    	    }
    	}, 2000L);
    	
    	wechatpayRespCheckedTimes++;
    }
    
    /**
     * Runs on PullPrepayThread; a failed request is only logged, and the message is sent on as it
     * is.
     */
    private void pullPrepayData(Message message) {
    	try {
    		CheckoutPrepayWS checkoutPrepayWS = new CheckoutPrepayWS();
			String respStr = checkoutPrepayWS.request(context,null);
			
			MsgWrapper.wrap(respStr,message);
		} catch (Exception e) {
           e.printStackTrace();
        }
    }

	@Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        setContentView(R.layout.activity_circle);
        
        // circle_id selects the circle, key prefills the search box and filters results, and sort
        // is forwarded to the search request; any extra may be absent and then stays null.
        Intent intent = this.getIntent();
        
        if(intent!=null) {
        	circleId = Utils.toStringValue(intent.getStringExtra("circle_id"),null);
        	
        	keyword = Utils.toStringValue(intent.getStringExtra("key"),null);
        	
        	sort = Utils.toStringValue(intent.getStringExtra("sort"),null);
        }
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);
        
        searchInpView = (EditText) findViewById(R.id.searchInp);
        if(keyword!=null) searchInpView.setText(keyword);
        
        addItemView = (TextView) findViewById(R.id.addItem);
        addItemView.setOnClickListener(activityListener);
        
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        circleItemView = (LinearLayout) findViewById(R.id.circleItem);
        circlePhotoView = (ImageView) findViewById(R.id.circlePhoto);
        circleNameView = (TextView) findViewById(R.id.circleName);
        itemCountView = (TextView) findViewById(R.id.itemCount);
        memberCountView = (TextView) findViewById(R.id.memberCount);
        joinCircleView = (TextView) findViewById(R.id.joinCircle);
        joinCircleView.setOnClickListener(activityListener);
        
        joinedTagView = (TextView) findViewById(R.id.joinedTag);
        
        resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);
        
        profileResultBoxView = (LinearLayout) findViewById(R.id.profileResultBox);
        profileResultView = (TextView) findViewById(R.id.profileResult);
        
        joinNowView = (Button) findViewById(R.id.joinNow);
        joinNowView.setOnClickListener(activityListener);
        
        // printCircleInfo and initAdapter show or hide resultListBoxView according to membership.
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        
        listViewView = (ListView) getListView();
        // The footer sits after the last adapter row, so its list position equals the adapter's
        // count, which onScrollStateChanged compares against.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);  
        listViewView.addFooterView(loadMoreView);  
        
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
        
		//处理数据预处理获取到的数据
		prepayRespHandler = new MessageHandler() {
			// On success, stores pay_id for the web payment path. On failure, shows the server's
			// error text, or, when there is none, a dialog whose button closes the activity; any
			// exception closes it the same way.
			public void handleMessage(Message message) {
				try{
					final int status = message.what;
					Bundle data = message.getData();
					
					if(status == LesConst.YES) {
						initialPayId = data.getString("pay_id");
					} else {
						String error = data.getString(LesConst.ERROR_500);
						
						if(Utils.isNullOrEmpty(error)){
							AlertDialog.Builder dialog = new AlertDialog.Builder(context); 
							dialog.setTitle("警告"); 
							dialog.setMessage("本次连接不可用，请重新加载"); 
							dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {            
							    public void onClick(DialogInterface dialog, int i) {  
							    	finish();
							    }  
							});
							dialog.show(); 
							return;
						} else {
							Toast.makeText(CircleActivity.this, error,Toast.LENGTH_SHORT).show();
							return;
						}
					}
					
				}catch(Exception e){
					AlertDialog.Builder dialog = new AlertDialog.Builder(context); 
					dialog.setTitle("警告"); 
					dialog.setMessage("本次数据加载失败，请重新加载"); 
					dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {            
					    public void onClick(DialogInterface dialog, int i) {  
					    	finish();
					    }  
					});
					dialog.show(); 
					return;
				}
			}
		};
        //获取数据预处理
		new PullPrepayThread().start();
        
        // Assigned before PullThread starts below, since that thread posts to it; the payment
        // handlers further down are assigned later because they are reached only after user
        // actions.
        respHandler = new MessageHandler() {
			public void handleMessage(Message message) {
				try{
					dataLoadingBoxView.setVisibility(View.GONE);
					
					final int status = message.what;
					Bundle data = message.getData();
					
					if(status == LesConst.YES) {
						String item = data.getString("item");
						
						if(item == null) {
							loadFailedTextView.setText(CircleActivity.this.getResources().getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						} else {
							// userVerified must be read before printCircleInfo, which uses it to
							// set needPay and to decide on the members-only dialog.
							userVerified = Utils.toIntValue(data.getString("user_verified"),0);
							printCircleInfo(item);
							
							String resultList = data.getString(AppConst.RESULT_LIST);
							
							// An empty first page shows the empty box and leaves adapter null, so
							// scrolling never pages.
							if(Utils.isNullOrEmpty(resultList)) {
								resultsEmptyBoxView.setVisibility(View.VISIBLE);
							} else {
								initAdapter(resultList);
								
				                setListAdapter(adapter);
				                adapter.notifyDataSetChanged();
							}
						}
					} else {
						loadFailedTextView.setText(CircleActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
					
				}catch(Exception e){
					loadFailedTextView.setText(CircleActivity.this.getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		//从服务器获取数据
		new PullThread().start();
		
		// Handles the return from the Alipay SDK; the SDK result string is not inspected, and the
		// handler only starts server polling by paymentId.
		alipayHandler = new MessageHandler() {
			
			public void handleMessage(Message msg) {
				try{
					switch (msg.what) {
					case SDK_PAY_FLAG:
						
						scanAlipay();
						
						break;
					case SDK_CHECK_FLAG:
						Toast.makeText(CircleActivity.this, "检查结果为：" + msg.obj,
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}catch(Exception e){
					return;
				}
			}
		};
		
		// Continues the Alipay flow once CheckoutAlipaySignWS answers; alipaySigned launches the
		// SDK with the signed order.
		alipaySignHandler = new MessageHandler() {
			public void handleMessage(Message message) {
				try{
					final int status = message.what;
					Bundle data = message.getData();
					
					if(status == LesConst.YES) {
						alipaySigned(data);
					} else {
						Toast.makeText(CircleActivity.this, "签名失败！",Toast.LENGTH_SHORT).show();
					}
					
				}catch(Exception e){
					return;
				}
			}
		};
		
		// Polls until the server reports a payment: an empty payment field, a non-YES status or
		// any exception schedules another poll while the counter is under maxPayRespCheckTimes.
		alipayRespHandler = new MessageHandler() {
			public void handleMessage(Message message) {
				try {
					final int status = message.what;
					Bundle data = message.getData();
					
					if(status == LesConst.YES) {
						String resultList = data.getString("payment");
						
						if(Utils.isNullOrEmpty(resultList)) {
							if(alipayRespCheckedTimes<maxPayRespCheckTimes) {
								rescanAlipay();
							}
							} else {
							// The payment record is split on LesConst.VALUE_SP, and the fields at
							// index 1 and 3 must be equal for the join to proceed; otherwise a
							// warning dialog closes the activity without joining.
							String[] paymentArr = resultList.split(LesConst.VALUE_SP);
							String platformAccount=paymentArr[1];
							
							String merchAccount=paymentArr[3];
							
							if(!platformAccount.equals(merchAccount)) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(context); 
								dialog.setTitle("警告"); 
								dialog.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_service"); 
								dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {            
								    public void onClick(DialogInterface dialog, int i) {  
								    	finish();
								    }  
								});
								dialog.show();
								
								return;
							} else {
								joinCircle();
							}
						}
					} else {
						if(alipayRespCheckedTimes<maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch(Exception e) {
					if(alipayRespCheckedTimes<maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};
		
		// Same rules as alipayRespHandler but for the web payment path, with a success toast shown
		// before joining.
		wechatpayRespHandler = new MessageHandler() {
			public void handleMessage(Message message) {
				try {
					
					final int status = message.what;
					Bundle data = message.getData();
					
					if(status == LesConst.YES) {
						String resultList = data.getString("payment");
						
						if(Utils.isNullOrEmpty(resultList)) {
							if(wechatpayRespCheckedTimes<maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						} else {
							String[] paymentArr = resultList.split(LesConst.VALUE_SP);
							String platformAccount=paymentArr[1];
							
							String merchAccount=paymentArr[3];
							
							if(!platformAccount.equals(merchAccount)) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(context); 
								dialog.setTitle("警告"); 
								dialog.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_service"); 
								dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {            
								    public void onClick(DialogInterface dialog, int i) {  
								    	finish();
								    }  
								});
								dialog.show();
								
								return;
							} else {
								Toast.makeText(CircleActivity.this, CircleActivity.this.getResources().getString(R.string.paying_succeed),Toast.LENGTH_SHORT).show();
								
								joinCircle();
							}
						}
					} else {
						if(wechatpayRespCheckedTimes<maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}
				} catch(Exception e) {
					if(wechatpayRespCheckedTimes<maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
		
		// Receives the result of a loadMore request; the footer is hidden and loading is cleared
		// first, so even a failed page lets the next scroll try again.
		moreItemsHandler = new MessageHandler() {
			public void handleMessage(Message message) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					final int status = message.what;
					Bundle data = message.getData();
					
					if(status == LesConst.YES) {
						
						String resultList = data.getString(AppConst.RESULT_LIST);
						
						if(!Utils.isNullOrEmpty(resultList)) {
							listItems(resultList);
							
							adapter.notifyDataSetChanged();
			                
							// Restores the view near where the user was: visibleLastIndex 20 with
							// 8 rows visible gives 14, one past the old first visible row 13.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						} else {
							Toast.makeText(CircleActivity.this, CircleActivity.this.getResources().getString(R.string.NO_MORE),Toast.LENGTH_SHORT).show();
						}
					} 
				} catch(Exception e) {
					Toast.makeText(CircleActivity.this, CircleActivity.this.getResources().getString(R.string.DATA_UNLOADED),Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// On success, shows a toast and after one second calls reloadPage, which restarts the
		// activity so it shows the member view.
		joinCircleHandler = new MessageHandler() {
			public void handleMessage(Message message) {
				try {
					final int status = message.what;
					Bundle data = message.getData();
					
					if(status == LesConst.YES) {
						Toast.makeText(CircleActivity.this,getResources().getString(R.string.JOINED),Toast.LENGTH_SHORT).show();
						
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								reloadPage();
							}
						}, 1000L);
					} else {
						Toast.makeText(CircleActivity.this,getResources().getString(R.string.CONN_NOT_AVAILABLE),Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(CircleActivity.this,getResources().getString(R.string.ACTION_FAILED),Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Runs on a worker thread; offset is the row index to start from, and each call asks for
	 * LesConst.DEFAULT_LIST_SIZE rows. A failure is only logged, leaving the message as it was
	 * created.
	 */
	private void pullData(Message message, int offset) {
		try {
			SearchCircleWS searchCircleWS = new SearchCircleWS();
			String respStr = searchCircleWS.request(context,circleId,keyword,sort,offset,LesConst.DEFAULT_LIST_SIZE);
			
			MsgWrapper.wrap(respStr,message);
			
		} catch (Exception e) {
           e.printStackTrace();
        }
	}
	 
	/**
	 * Fills the header from the circle JSON and applies the membership rules; a missing field
	 * throws and skips every step after it, though the header box is already visible.
	 */
	private void printCircleInfo(String item){
		circleItemView.setVisibility(View.VISIBLE);
		
		try {
			JSONObject itemJson = new JSONObject(item);
			
			String circleName = itemJson.getString("name");
			
			pageTitleView.setText(circleName);
			circleNameView.setText(circleName);
			
			circleIcon = itemJson.getString("circle_icon");
			if(!Utils.isNullOrEmpty(circleIcon)) loadImage(circlePhotoView,circleIcon);
			
			// item_count also bounds paging: loadMore stops once its offset reaches
			// circleItemCount.
			String itemCount = Utils.toStringValue(itemJson.get("item_count"));
			itemCountView.setText(itemCount + " 个"+CircleActivity.this.getResources().getString(R.string.item_list));
			circleItemCount =  Utils.toIntValue(itemCount);
	        
			String memberCount = Utils.toStringValue(itemJson.get("member_count"));
			memberCountView.setText(memberCount + " 位"+CircleActivity.this.getResources().getString(R.string.circle_members));
			
			joinPrice = Utils.toStringValue(itemJson.get("join_price"));
			
			// Example: join_price 0 gives needPay false, as does any price when userVerified is 1;
			// join_price 9.9 with userVerified 0 keeps it true.
			if(Utils.toDoubleValue(joinPrice,0.0)<=0||userVerified==1) needPay = false;
			
			profileJoined = Utils.toIntValue(itemJson.get("profile_joined"),0);
			
			// A non-member who is not verified gets the members-only dialog, whose two choices
			// either close this activity or send the user to OpenMembershipActivity.
			if(profileJoined==0) {
				if(userVerified==0){
					popupJoinCircleComfirmDialog();
				}
			}
			
			if(profileJoined==0) {
				joinCircleView.setVisibility(View.VISIBLE);
				
				profileResultBoxView.setVisibility(View.VISIBLE);
				resultListBoxView.setVisibility(View.GONE);
			} else {
				profileResultBoxView.setVisibility(View.GONE);
				
				resultListBoxView.setVisibility(View.VISIBLE);
				
				joinedTagView.setVisibility(View.VISIBLE);
				addItemView.setVisibility(View.VISIBLE);
			}
	        
			// Appends the price to the button's current text, so with join_price 9.9 the label
			// gains a bracketed ￥9.9 amount.
			joinNowView.setText(joinNowView.getText()+"（支付￥"+joinPrice+"）");
	        joinCircleView.setOnClickListener(activityListener);
		} catch (Exception e) { 
        	return;
        }
	}
	 
	/**
	 * Builds the adapter over the first page; a JSON failure is swallowed, leaving adapter as it
	 * was.
	 */
	private void initAdapter(String result){
		if(Utils.isNullOrEmpty(result)) {
			return;
		}
		
		try {
			JSONArray resultList = new JSONArray(result);
			
			adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, resultList,activityListener);
        } catch (Exception e) { 
        }
		
		if(profileJoined==0) {
			if(userVerified==0){
				resultListBoxView.setVisibility(View.GONE);
			}
		}
	}
	 
	/**
	 * Appends a further page to the adapter's own array, creating one if it has none, and clears
	 * hasMore on a short page; the caller must call notifyDataSetChanged.
	 */
	private void listItems(String result){
		if(Utils.isNullOrEmpty(result)) {
			return;
		}
		
		if(profileJoined==0) {
			if(userVerified==0){
				resultListBoxView.setVisibility(View.GONE);
			}
		}
		
		try {
			JSONArray resultList = new JSONArray(result);
			
			JSONArray listingList = adapter.getProArr();
			
			if(listingList==null) listingList = new JSONArray();
			
			for(int i=0;i<resultList.length();i++) {
				listingList.put(resultList.get(i));
			}
			adapter.setProArr(listingList);
			
			// A page shorter than the requested size means the server has no more rows, so
			// loadMore stops asking.
			if(resultList.length()<LesConst.DEFAULT_LIST_SIZE) {
				hasMore = false;
			}
        } catch (Exception e) { 
        	return;
        }
	}
	
	/**
	 * Loads the circle and its first page from offset 0 and posts the result to respHandler.
	 */
	class PullThread extends Thread {
		
		public void run() {
			Message message = new Message();
			pullData(message, 0);
	        respHandler.sendMessage(message);
		 }
	}
	
	/**
	 * Fetches the prepay record for the web payment path and posts it to prepayRespHandler.
	 */
	class PullPrepayThread extends Thread {
		
		public void run() {
			 Message message = new Message();
			 
			 pullPrepayData(message);
			 
		     prepayRespHandler.sendMessage(message);
		 }
	}
	
	/**
	 * Asks the server once whether paymentId has been paid, then hands the reply to
	 * alipayRespHandler.
	 */
	private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
		    	try {
		    		CheckoutAlipaySynNoticeWS checkoutAlipaySynNoticeWS = new CheckoutAlipaySynNoticeWS();
					String respStr = checkoutAlipaySynNoticeWS.request(context,paymentId);
					
					Message message = new Message();
					MsgWrapper.wrap(respStr,message);
					
					alipayRespHandler.sendMessage(message);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
		     }
		});
	}
	
	/**
	 * Called only from alipayRespHandler on the main thread; it schedules the next poll two
	 * seconds later and advances the poll counter.
	 */
	private void rescanAlipay() {
		new Handler().postDelayed(new Runnable(){
    	    public void run(){
    	    	scanAlipay();
    	    }
    	}, 2000L);
    	
    	alipayRespCheckedTimes++;
	}
	
	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	private void alipay() {
		// needPay false means the circle is free or the user is verified, so an Alipay charge is
		// refused here.
		if(!needPay) {
			Toast.makeText(CircleActivity.this, "支付金额有误", Toast.LENGTH_LONG).show();
			return;
		}
		
		Map<String, String> params = getAlipayOrderInfo();
		
		alipaySign(params);
	}
	
	/**
	 * get the alipayOrderInfo. 获取支付宝拼装的订单信息
	 * 
	 */
	private Map<String, String> getAlipayOrderInfo() {
		
		// The order carries only the subject and the amount ta; the server's reply supplies
		// order_info and payment_id for alipaySigned.
		Map<String, String> params = new HashMap<String, String>();
		params.put("subject",subject);
		params.put("ta",joinPrice);
		
		return params;
	}
	
	private void alipaySign(final Map<String, String> orderInfoMap) {
		
		// Signing is a network call, so it runs on its own thread and posts its result to
		// alipaySignHandler.
		Thread signThread = new Thread() {
		    public void run() {
		    	String respStr = new CheckoutAlipaySignWS().request(context,orderInfoMap);
		    	
		    	Message message = new Message();
		    	MsgWrapper.wrap(respStr,message);
				
		    	alipaySignHandler.sendMessage(message);
		    }		
		};
		
		signThread.start();
	}
	
	private void alipaySigned(Bundle data) {
		final String orderInfo = data.getString("order_info");
		
		// paymentId becomes the key that scanAlipay polls with; both values must be non-empty to
		// continue.
		paymentId = data.getString("payment_id");
		
		if(Utils.isNullOrEmpty(orderInfo)||Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(CircleActivity.this, "签名失败！",Toast.LENGTH_SHORT).show();
			return;
		}
		
		Runnable payRunnable = new Runnable() {
			public void run() {
				PayTask aliPay = new PayTask(CircleActivity.this);
				
				String result = aliPay.pay(orderInfo, true);

				Message msg = new Message();
				// The SDK result is forwarded untouched; alipayHandler uses only the what code, to
				// start polling.
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};
	
		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/**
	 * Asks JoinPublicCircleWS on a worker thread to add the user to circleId, and
	 * joinCircleHandler reports the result and reloads. This runs directly when needPay is false,
	 * or after a confirmed payment.
	 */
	private void joinCircle() {
        Thread thread = new Thread() {
        	public void run() {
        		JoinPublicCircleWS joinPublicCircleWS = new JoinPublicCircleWS();
    	    	String respStr = joinPublicCircleWS.request(context,circleId);
    	    	
    	    	Message message = new Message();
    	    	MsgWrapper.wrap(respStr,message);
    	    	
    	    	joinCircleHandler.sendMessage(message);
        	}
        };
        
        thread.start();
    }
	
	/**
	 * Cancel closes this activity; confirm opens OpenMembershipActivity and closes this one. The
	 * buttons are rewired on each call.
	 */
	private void popupJoinCircleComfirmDialog() {
		View confirmDialogView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		
		// The dialog is built once, from the first call's inflated layout; later calls reuse it.
		if (joinCircleComfirmDialogView == null){
			joinCircleComfirmDialogView = new CommonDialog(context, confirmDialogView);
		}
		
		((TextView)joinCircleComfirmDialogView.findViewById(R.id.tipText)).setText(CircleActivity.this.getResources().getString(R.string.members_only_notice));
		
		TextView actCancel = (TextView)joinCircleComfirmDialogView.findViewById(R.id.actCancel);
		actCancel.setText(CircleActivity.this.getResources().getString(R.string.forget_it));
		actCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				joinCircleComfirmDialogView.cancel();
				
				finish();
			}
		});
		
		TextView actConfirm = (TextView)joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirm.setText(CircleActivity.this.getResources().getString(R.string.join_us_now));
		actConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				joinCircleComfirmDialogView.cancel();
				
				Intent intent = new Intent(CircleActivity.this, OpenMembershipActivity.class);
				startActivity(intent);
				
				finish();
			}
		});
		
		joinCircleComfirmDialogView.show();
    }
	
	/**
	 * Restarts with only circle_id, so keyword and sort are dropped, and finishes this instance so
	 * going back does not return to the old view.
	 */
	private void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("circle_id",circleId);
		
		Intent intent = new Intent(this,CircleActivity.class);
		intent.putExtras(bundle);
			
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * One listener serves the activity's own buttons and the views inside adapter rows, which
	 * receive it through initAdapter; it branches on view id and reads ids from each view's tag.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				back();
			} else if(R.id.shItem == v.getId()
					||R.id.colItem0 == v.getId()
					||R.id.colItem1 == v.getId()) {
				
				try {
					// Row views carry the product id as a String tag; a failed cast or launch is
					// swallowed.
					String proId = (String) v.getTag();
					Bundle bundle = new Bundle();
					bundle.putString("pro_id",proId);
		        	
					Intent intent = new Intent(CircleActivity.this.context, ProductActivity.class);
					intent.putExtras(bundle);
					
					CircleActivity.this.context.startActivity(intent);
		        } catch (Exception e) { 
		        }
			} else if(R.id.posterPhoto == v.getId()
					||R.id.adderPhoto == v.getId()
					||R.id.posterName == v.getId()
					||R.id.adderPhoto0 == v.getId()
					||R.id.posterName0 == v.getId()
					||R.id.adderPhoto1 == v.getId()
					||R.id.posterName1 == v.getId()) {
				
				// Poster views carry the user id in their tag.
				String posterId = v.getTag().toString();
				
				Bundle bundle = new Bundle();
        		bundle.putString("user_id",posterId);
    			
    			Intent intent = new Intent(CircleActivity.this, UserHomeActivity.class);
    			intent.putExtras(bundle);
    			
    			startActivity(intent);
			} else if(R.id.favsIcon == v.getId()
					||R.id.favsIcon0 == v.getId()
					||R.id.favsIcon1 == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
	        		// The tag is "on"+id when favourited and "off"+id otherwise. Example: tag
	        		// "on42" gives item 42; the shown count drops by one, the icon switches to
	        		// wish_off, the tag becomes "off42", and favPro is called with 42.
	        		String params = v.getTag().toString();
	        		String itemId = params.replace("on","").replace("off","");
	        		
	        		// The count view's id depends on the row layout, so the three ids are tried in
	        		// turn within the icon's parent.
	        		TextView favsCountView1 = (TextView)((LinearLayout)v.getParent()).findViewById(R.id.favsCount);
	        		if(favsCountView1==null) favsCountView1 = (TextView)((LinearLayout)v.getParent()).findViewById(R.id.favsCount0);
	        		if(favsCountView1==null) favsCountView1 = (TextView)((LinearLayout)v.getParent()).findViewById(R.id.favsCount1);
	    			int favsCount1 = Utils.toIntValue(favsCountView1.getText());
	        		
					if(params.startsWith("on")) {
						favsCount1--;
						
						favsCountView1.setText(""+favsCount1);
						ImageView fimg1 = (ImageView)v;
						fimg1.setImageResource(R.drawable.wish_off);
						fimg1.setTag("off"+itemId);
						favsCountView1.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favsCount1++;
						
						favsCountView1.setText(""+favsCount1);
						ImageView fimg1 = (ImageView)v;
						fimg1.setImageResource(R.drawable.wish_on);
						fimg1.setTag("on"+itemId);
						favsCountView1.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					
					favPro(itemId);
	        	} else {
	        		popupLoginWindow(null);
	        	}
			} else if(R.id.searchBtnBox == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("circle_id",circleId);
				
				// Starts a new instance for the search and keeps this one open; an empty keyword
				// does nothing.
				keyword=searchInpView.getText().toString();
				if(Utils.isNullOrEmpty(keyword)) return;
				
				bundle.putString("key",keyword);
				
				if(!Utils.isNullOrEmpty(sort)) bundle.putString("sort",sort);
				
				Intent intent = new Intent(CircleActivity.this, CircleActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			} else if(R.id.joinCircle == v.getId()||R.id.joinNow == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// Paying circles open popupPayWindow; otherwise the join request goes out
					// directly.
					if(needPay) {
						popupPayWindow();
					} else {
						joinCircle();
					}
				} else {
        			popupLoginWindow(null);
        		}
			} else if(R.id.addItem == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					Bundle bundle = new Bundle();
					bundle.putString("circle_id",circleId);
					// The circle name comes from the header text set by printCircleInfo.
					bundle.putString("circle_name",circleNameView.getText().toString());
	    			
	    			Intent intent = new Intent(CircleActivity.this, AddProductActivity.class);
	    			intent.putExtras(bundle);
	    			
	    			startActivity(intent);
				} else {
        			popupLoginWindow(null);
        		}
			} else if(R.id.refreshBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("circle_id",circleId);
				
				// Works like search except that the keyword is optional, so the current filter is
				// reloaded too.
				keyword=searchInpView.getText().toString();
				if(!Utils.isNullOrEmpty(keyword))  bundle.putString("key",keyword);
				
				if(!Utils.isNullOrEmpty(sort)) bundle.putString("sort",sort);
				
				Intent intent = new Intent(CircleActivity.this, CircleActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
			}
		}
	};
	
	/**
	 * For row clicks, the tag is either a ProductItemListHolder carrying itemId or the product id
	 * string itself.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			String proId = "";
			
			Object proIdObj = itemView.getTag();
			
			if(proIdObj instanceof ProductItemListHolder) {
				ProductItemListHolder holder = (ProductItemListHolder) proIdObj;
				
				proId = holder.itemId;
			} else {
				proId = (String) proIdObj;
			}

			Bundle bundle = new Bundle();
			bundle.putString("pro_id",proId);
	    	
			Intent intent = new Intent(CircleActivity.this.context, ProductActivity.class);
			intent.putExtras(bundle);
			
			CircleActivity.this.context.startActivity(intent);
		}
	};

	/**
	 * Example: first visible row 13 with 8 rows visible gives visibleLastIndex 20.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Pages in when scrolling stops with the footer as the last visible row. Example: 20 adapter
	 * rows put the footer at position 20, so visibleLastIndex 20 with loading false calls
	 * loadMore(20).
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(adapter == null) return;
		int itemsLastIndex = adapter.getCount() - 1;   
	    int lastIndex = itemsLastIndex + 1;    
	    
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			loadMore(lastIndex);
			
			loading = true;
		}
	}
	
	public void loadMore(int offset) {
		// Stops when the offset has reached the server's item count or the last page was short;
		// with item_count 20, loadMore(20) returns without a request.
		if(offset>=circleItemCount||!hasMore) {
			loading = false;
			return;
		}
		
		// The footer acts as a loading indicator until moreItemsHandler hides it.
		loadMoreView.setVisibility(View.VISIBLE);
		
		new Thread() {
			public void run() {
				Message message = new Message();
				pullData(message,offset);
		        moreItemsHandler.sendMessage(message);
			}
		}.start();
	}
		
}
