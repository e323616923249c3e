/*
 * Shows the orders a seller has sold as a paged list filtered by status tabs, and lets the seller
 * confirm delivery, cancel an order or enter courier details. Each network call runs on its own
 * thread, unpacks the web service reply into a Message with MsgWrapper.wrap and sends it to one of
 * four handlers, which then update the views; msg.what equal to LesConst.YES marks success. The
 * first page comes from PullThread through respHandler. Further pages are fetched when scrolling
 * stops with the footer in view, and pageGeneration, bumped on each tab switch, lets
 * moreResultsHandler drop pages requested under an older filter. Dialogs are built once, kept in
 * fields and reused.
 */
package com.lanvavio.sh.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.JsonOrderListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.webservice.endpoint.v2profile.AddOrderDeliveryInfoWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.SoldOrdersWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.UpdateOrderWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SoldOrdersActivity extends ListActivityBase implements OnScrollListener {

	/**
	 * Same object as this, kept as a Context so the anonymous listeners, handlers and threads can
	 * pass the activity to inflaters, dialogs and web service calls.
	 */
	private final Context context = this;
	
	/**
	 * Total number of matching orders, taken from RESULT_COUNT in the first page reply; paging
	 * stops once the adapter holds this many rows.
	 */
	private int itemCount = 0;
	/**
	 * True while a further page request is running, so repeated idle scroll events at the footer
	 * start only one request; cleared by moreResultsHandler and by the early return in loadMore.
	 */
	private boolean loading = false;
	/**
	 * Bumped on every tab switch; each load-more thread stamps the value it started under into
	 * arg1, so a reply belonging to a previous filter can be recognised and dropped.
	 */
	private int pageGeneration = 0;

	/**
	 * Adapter position of the last visible row, footer included, as last reported by onScroll;
	 * compared with the footer position to decide when to load more.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引
	/**
	 * Visible row count from the last onScroll call, used with visibleLastIndex to restore the
	 * scroll position after a page is appended.
	 */
	private int visibleItemCount;       // 当前窗口可见项总数

	private ImageView backBtnView;//返回按钮
	private TextView oldVersionLinkView;
	
	private Button manageBtnView;
	private TextView allOrdersTabView;
	private TextView unpayOrdersTabView;
	private TextView predeliverOrdersTabView;
	private TextView deliveringOrdersTabView;
	private TextView finishedOrdersTabView;
	private TextView cancelledOrdersTabView;
	
	private LinearLayout loadFailedBoxView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout resultListBoxView; //结果列表容器
	private LinearLayout resultListLoadingBoxView; //结果列表loading容器
	private ImageView refreshBtnView;
	private TextView loadFailedTextView;
	
	/**
	 * Status value sent to the server and matched against the tab tags; null or empty selects the
	 * all-orders tab.
	 */
	private String filterType;

	private View loadMoreView;//加载更多视图

	private JsonOrderListAdapter adapter;//数据适配器
	private ListView listViewView; //数据列表
	
	/**
	 * Created on first use and then reused; later calls only rebind their buttons and texts.
	 */
	private CommonDialog manageOrderDeliveryDialogView;
	private CommonDialog confirmManageOrderDialogView;
	private CommonDialog cancelComfirmDialogView;
	private CommonDialog sellerNoticeDialogView;
	private CommonDialog deliveryCompaniesBoxDialogView; 
	/**
	 * Each handler receives the Message from one kind of worker thread: first page, further page,
	 * status update and delivery info save, in that order.
	 */
	private Handler respHandler;//消息处理器
	private Handler moreResultsHandler; //消息处理器
	private Handler manageOrderHandler;//消息处理器
	private Handler addOrderDeliveryHandler;//消息处理器
	/**
	 * Created anew by manageOrder and udpOrder before their thread starts; the matching handler
	 * cancels it as its first step.
	 */
	public Dialog loadingDialog;
	
	/**
	 * Courier company and tracking number from the last save press. They are shared by every
	 * order's delivery dialog, so they also prefill the dialog for the next order.
	 */
	private String orderDeliveryCompany = "";
	private String orderDeliveryNo = "";
	/**
	 * Written by deliveryActivityListener when a company is picked; the delivery dialog reads its
	 * input through a local variable of the same name.
	 */
	private EditText deliveryCompanyInpView;

	/**
	 * Shows the seller notice. The confirm listener is bound only when the dialog is first built.
	 * Pressing it writes LesConst.YES to seller_notice.sh.ini, which makes the check in onCreate
	 * skip this dialog on later visits.
	 */
	private void popupNoticeDialog(){
		View pickerDateView = LayoutInflater.from(context).inflate(R.layout.seller_notice_dialog, null);
		if(sellerNoticeDialogView==null){
			sellerNoticeDialogView = new CommonDialog(context, pickerDateView);
			TextView confirmDialogNoticeBtnView = (TextView)pickerDateView.findViewById(R.id.confirmDialogBtn);
			confirmDialogNoticeBtnView.setOnClickListener( new OnClickListener(){
				public void onClick(View v) {
					sellerNoticeDialogView.dismiss();
					Utils.saveFile("seller_notice.sh.ini", ""+LesConst.YES);
				}
			} );	
		}
		sellerNoticeDialogView.show();
	}
	
	/**
	 * Reads the filter extra, binds views and listeners, highlights the tab whose tag matches the
	 * filter, attaches the loading footer, creates the handlers and starts the first page fetch.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sold_orders);

		Intent intent = getIntent(); 
		if(intent!=null){
			filterType = Utils.toStringValue(intent.getStringExtra("filter_type"), null);
		}
		
		// A null or empty read of the notice file means the notice's confirm button has not
		// written it yet.
		if(Utils.isNullOrEmpty(Utils.readTxtFile("seller_notice.sh.ini"))){
			popupNoticeDialog();
		}
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener( this.activityListener );
		
		oldVersionLinkView = (TextView)findViewById(R.id.oldVersionLink);
		oldVersionLinkView.setOnClickListener( this.activityListener );
		
		resultListLoadingBoxView = (LinearLayout)findViewById(R.id.resultListLoadingBox);
		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		noResultsFoundBoxView = (LinearLayout)findViewById(R.id.noResultsFoundBox);
		
		manageBtnView = (Button)findViewById(R.id.manageBtn);
		manageBtnView.setOnClickListener( this.activityListener );
		
		allOrdersTabView = (TextView)findViewById(R.id.allOrdersTab);
		allOrdersTabView.setOnClickListener(activityListener);
		// With no filter extra, the all-orders tab is styled as selected; each other tab below is
		// selected only when its tag text equals filterType.
		if(Utils.isNullOrEmpty(filterType)){
			allOrdersTabView.setTypeface(allOrdersTabView.getTypeface(), Typeface.BOLD);
			allOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
		}
		
		unpayOrdersTabView = (TextView)findViewById(R.id.unpayOrdersTab);
		unpayOrdersTabView.setOnClickListener(activityListener);
		if(Utils.toStringValue(unpayOrdersTabView.getTag()).equals(filterType)){
			unpayOrdersTabView.setTypeface(unpayOrdersTabView.getTypeface(), Typeface.BOLD);
			unpayOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
		}
		
		predeliverOrdersTabView = (TextView)findViewById(R.id.predeliverOrdersTab);
		predeliverOrdersTabView.setOnClickListener(activityListener);
		if(Utils.toStringValue(predeliverOrdersTabView.getTag()).equals(filterType)){
			predeliverOrdersTabView.setTypeface(predeliverOrdersTabView.getTypeface(), Typeface.BOLD);
			predeliverOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
		}
		
		deliveringOrdersTabView = (TextView)findViewById(R.id.deliveringOrdersTab);
		deliveringOrdersTabView.setOnClickListener(activityListener);
		if(Utils.toStringValue(deliveringOrdersTabView.getTag()).equals(filterType)){
			deliveringOrdersTabView.setTypeface(deliveringOrdersTabView.getTypeface(), Typeface.BOLD);
			deliveringOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
		}
		
		finishedOrdersTabView = (TextView)findViewById(R.id.finishedOrdersTab);
		finishedOrdersTabView.setOnClickListener(activityListener);
		if(Utils.toStringValue(finishedOrdersTabView.getTag()).equals(filterType)){
			finishedOrdersTabView.setTypeface(finishedOrdersTabView.getTypeface(), Typeface.BOLD);
			finishedOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
		}
		
		cancelledOrdersTabView = (TextView)findViewById(R.id.cancelledOrdersTab);
		cancelledOrdersTabView.setOnClickListener(activityListener);
		if(Utils.toStringValue(cancelledOrdersTabView.getTag()).equals(filterType)){
			cancelledOrdersTabView.setTypeface(cancelledOrdersTabView.getTypeface(), Typeface.BOLD);
			cancelledOrdersTabView.setBackgroundResource(R.drawable.border_bottom_dark_grey);
		}
		
		// The footer sits after the last data row, so its adapter position equals the adapter's
		// count; onScrollStateChanged relies on this to detect that the end was reached.
		listViewView = getListView();
		//为ListView添加底部视图  
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        //显示加载项动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(hyperspaceJumpAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener( this.itemClickListener );
		
		
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener( this.activityListener );
		
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		
		//数据刷新后，获取服务器数据
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// The loading box is hidden for every reply, whether it succeeded or failed.
				resultListLoadingBoxView.setVisibility(View.GONE);
				try{
					int kind =  msg.what;
					Bundle bundle = msg.getData();
					// Success rebuilds the list from the first page. An exception from
					// readInitialResults, including the RuntimeException from initAdapter, lands
					// in the catch below and shows the data-unloaded box.
					if( kind == LesConst.YES ){
						readInitialResults(bundle);						
					}else{
						// For a not-logged-in reply on the first page, the handler shows the login
						// window instead of the failure box.
						if (!Utils.isNullOrEmpty(bundle.getString( LesConst.LOGGED_IN ))) {
							popupLoginWindow(null);
							return;
						}						
						// Any other failure shows the connection message in the failure box, whose
						// refresh button restarts the screen.
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
					
				}catch(Exception e){
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);		
				}
			}
		};
		//获取更多数据后，再次查询服务器
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					// The footer and the loading flag are reset before the generation check, so a
					// stale reply still frees the next load-more request.
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					// Example: a page requested under generation 2 arrives after a tab switch has
					// made pageGeneration 3; it is discarded instead of being appended to the new
					// tab's rows.
					if( msg.arg1 != pageGeneration ){
						return;
					}
					int kind =  msg.what;
					Bundle bundle = msg.getData();
					if( kind == LesConst.YES ){
						readResults( bundle );
					}else{
						if (!Utils.isNullOrEmpty(bundle.getString( LesConst.LOGGED_IN ))) {
							popupLoginWindow(null);
							return;
						}					
						// A server error text under ERROR_500 is shown as it is; otherwise the
						// generic connection message is shown.
						String errorV = bundle.getString( LesConst.ERROR_500 );
						if (!Utils.isNullOrEmpty(errorV)) {
							Toast.makeText(SoldOrdersActivity.this, errorV,Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									SoldOrdersActivity.this,
									getResources().getString(R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
					
				}catch(Exception e){
					Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();		
				}
			}
		};
		
		// Started only after respHandler and moreResultsHandler exist, because the thread sends to
		// respHandler when it finishes; the two handlers below are used only by threads started
		// from later clicks.
		new PullThread().start();
		
		
		//查询完订单，更新订单状态后
		manageOrderHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Cancelled before the reply is read, so the progress dialog closes even when the
				// reply fails or throws.
				loadingDialog.cancel();
				try{
					int kind =  msg.what;
					Bundle bundle = msg.getData();
					if( kind == LesConst.YES ){
						// The reply carries order_id and new_status, and may carry
						// new_status_text; without that text the row's status label is set blank.
						String orderId = bundle.getString( "order_id" );
						String newStatus = bundle.getString( "new_status" );
						String newStatusText = "";
						if (bundle.containsKey("new_status_text")) {
							newStatusText = bundle.getString("new_status_text");
						}
						updateOrderStatus( orderId, newStatus, newStatusText );
					}else{
						if (!Utils.isNullOrEmpty(bundle.getString( LesConst.LOGGED_IN ))) {
							popupLoginWindow(null);
							return;
						}					
						String errorV = bundle.getString( LesConst.ERROR_500 );
						if (!Utils.isNullOrEmpty(errorV)) {
							Toast.makeText(SoldOrdersActivity.this, errorV,Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									SoldOrdersActivity.this,
									getResources().getString(R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
					
				}catch(Exception e){
					Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();		
				}
			}
		};
		addOrderDeliveryHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try{
					int kind =  msg.what;
					Bundle bundle = msg.getData();
					if( kind == LesConst.YES ){
						// On success the delivery dialog closes; because the dialog is reused, its
						// fields keep their text.
						manageOrderDeliveryDialogView.cancel();
						Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.saved),Toast.LENGTH_SHORT).show();
					}else{
						if (!Utils.isNullOrEmpty(bundle.getString( LesConst.LOGGED_IN ))) {
							popupLoginWindow(null);
							return;
						}					
						String errorV = bundle.getString( LesConst.ERROR_500 );
						if (!Utils.isNullOrEmpty(errorV)) {
							Toast.makeText(SoldOrdersActivity.this, errorV,Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									SoldOrdersActivity.this,
									getResources().getString(R.string.CONN_NOT_AVAILABLE),
									Toast.LENGTH_SHORT).show();
						}
					}
					
				}catch(Exception e){
					Toast.makeText(SoldOrdersActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();		
				}
			}
		};
		
	}
	/*获取服务器数据*/
	private void pullData( Message msg, int startIndex ){
		try{
			Map<String, String> param = new HashMap<String, String>();
			param.put(  "status", filterType + "" );
			String resultS = new SoldOrdersWS().request(context,param,startIndex,LesConst.TOP_15);//默认搜索列表
			//将返回结果转换支持handler处理
			MsgWrapper.wrap(resultS, msg);
		}catch ( Exception e ){
			e.printStackTrace();
		}
	}
	/*
	 * 初始化结果，如果结果存在就显示列表，否则显示空结果
	 */
	private void readInitialResults( Bundle dataBundle ){
		loadFailedBoxView.setVisibility(View.GONE);
		resultListBoxView.setVisibility(View.VISIBLE);
		if( adapter != null ){
			adapter.removeAllViews();//清楚所有数据
			adapter.notifyDataSetChanged();//通知数据发生改变
		}
		/*
		 * 判断是否读取到了数据结果，如果是则bundleView列表显示出来，否则提示空结果
		 */
		itemCount = Utils.toIntValue(dataBundle.getString(AppConst.RESULT_COUNT)) ;
		if(itemCount==0){
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		}else{
			noResultsFoundBoxView.setVisibility(View.GONE);
		}
		if(  !Utils.isNullOrEmpty(dataBundle.getString(AppConst.RESULT_LIST)) ){
			resultListBoxView.setVisibility( View.VISIBLE );
			initAdapter( dataBundle ); //初始化数据
			setListAdapter( adapter );	//绑定数据
			adapter.notifyDataSetChanged(); //刷新数据
		}
		// The footer stays visible only while fewer rows are loaded than itemCount: 15 rows of 40
		// keeps it shown, and 40 of 40 hides it.
		loadMoreView.setVisibility( adapter == null || adapter.getCount()>=itemCount ? View.GONE : View.VISIBLE );
	}
	/*加载数据模型*/
	private void initAdapter( Bundle dataBundle ){
		try{
			JsonOrderListAdapter built = new JsonOrderListAdapter( context,activityListener,dataBundle, false, LesConst.ORDER_SOLD );//创建JSON数据适配器
			built.addViews();
			adapter = built;
		}catch( Exception e ){
			throw new RuntimeException(e);
		}
	}
	/*
	 * 读取结果,并且将仅新增加的条目项添加到结果集
	 */
	private void readResults( Bundle dataBundle ){
		if(  !Utils.isNullOrEmpty(dataBundle.getString(AppConst.RESULT_LIST)) ){
			listItems(dataBundle);
			adapter.notifyDataSetChanged();
			// 数据更新后查看窗口可见项总数是否大于刚才的位置
			listViewView.setSelection(visibleLastIndex-visibleItemCount+2);
		}
	}
	
	/*将新增的条目项添加到adapter中*/
	private void listItems( Bundle dataBundle ){
		// Any exception is swallowed, so a bad page leaves the rows as they were, and readResults
		// still notifies the adapter and reselects.
		try{
			adapter.addViews( dataBundle );
			adapter.notifyDataSetChanged();
		}catch( Exception e ){
		}
	}

	/**
	 * Fetches the first page from index 0 and posts it to respHandler; started at launch and on
	 * every tab switch.
	 */
	class PullThread extends Thread{
		public void run(){
			Message mesg = new Message();
			pullData( mesg, 0 );
			respHandler.sendMessage( mesg );
		}
	}

	//滚动时激活
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only records positions here; the decision to load more waits until scrolling stops.
		this.visibleItemCount = visibleItemCount; 
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1; 
	}
	//滚动状态改变时调用 
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: 15 loaded rows give data indices 0 to 14 and put the footer at 15; when
		// scrolling stops with position 15 last visible, loadMore(15) asks for rows from index 15.
		int itemsLastIndex = (adapter == null ? 0 : adapter.getCount())-1; //数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; //加上底部的loadMoreView项  
		if( scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex ){
			if( !loading ){
				loading = true;
				loadMore(lastIndex);
			}
		}
	}
	/* 加载更多数据 */
	public void loadMore( final int start ) {
		// Called with loading already set. Stops once everything is loaded; otherwise it shows the
		// footer and fetches from start on a new thread. The generation captured before the thread
		// starts is what the handler later compares.
		if( adapter == null || adapter.getCount()>=itemCount ){
			loadMoreView.setVisibility(View.GONE);
			loading = false;
			return;
		}
		loadMoreView.setVisibility(View.VISIBLE);
		final int generation = pageGeneration;
		new Thread(){
			public void run() {
				Message mesg = new Message();
				pullData( mesg, start );
				mesg.arg1 = generation;
				moreResultsHandler.sendMessage(mesg);
            }
		}.start();
	}	
	/**
	 * Asks the seller to confirm a status change, putting the tapped button's label in place of #
	 * in the are_you_confirm text. Listeners are rebound on every call, so the confirm button acts
	 * on the current orderId and status before calling manageOrder.
	 */
	private void confirmManageOrder( final String orderId, final String status, String statusTxt ){
		View confirmDialogView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
		if(confirmManageOrderDialogView==null){
			confirmManageOrderDialogView = new CommonDialog(context, confirmDialogView);
		}
		// Lookups go through the dialog, because confirmDialogView is discarded once the dialog
		// already exists.
		TextView pageTitleView = (TextView)confirmManageOrderDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.are_you_confirm).replace("#", statusTxt));
		
		TextView confirmBtn = (TextView)confirmManageOrderDialogView.findViewById(R.id.actConfirm);
		confirmBtn.setOnClickListener( new OnClickListener(){
			public void onClick(View v) {
				confirmManageOrderDialogView.dismiss();
				manageOrder( orderId,status );
			}
		} );
		TextView cancelBtn = (TextView)confirmManageOrderDialogView.findViewById(R.id.actCancel);
		cancelBtn.setOnClickListener( new OnClickListener(){
			public void onClick(View v) {
				confirmManageOrderDialogView.dismiss();
			}
		} );
		confirmManageOrderDialogView.show();
	}
	//更新订单状态
	public void manageOrder( final String orderId, final String status ){
		// Shows a saving dialog, then sends the new status for orderId on a worker thread;
		// manageOrderHandler closes the dialog and updates the row in place.
		loadingDialog = createLoadingDialog(context,getResources().getString(R.string.DATA_SAVING)); 
		loadingDialog.show();
		
		new Thread(){
			public void run(){
				String resp = new UpdateOrderWS().request( context, orderId, status  );
				Message mesg = new Message();
				MsgWrapper.wrap(resp,mesg);
				manageOrderHandler.sendMessage( mesg );
			}
		}.start();
	}
	public void udpOrder( final String orderId, final String jsonStr ){
		// Follows the same pattern as manageOrder, but for delivery details: jsonStr is the
		// encoded courier JSON built by the delivery dialog, and the reply goes to
		// addOrderDeliveryHandler.
		loadingDialog = createLoadingDialog(context,getResources().getString(R.string.DATA_SAVING)); 
		loadingDialog.show();
		
		new Thread(){
			public void run(){
				String resp = new AddOrderDeliveryInfoWS().request( context, orderId, jsonStr  );
				Message mesg = new Message();
				MsgWrapper.wrap(resp,mesg);
				addOrderDeliveryHandler.sendMessage( mesg );
			}
		}.start();
	}
	/*
	 *选择快递公司
	 */
	private void popupDeliveryCompaniesDialog( String[] items ){
		// Fills the shared picker dialog with courier names. A null or empty array leaves the rows
		// from the previous call in place.
		LayoutInflater inflater = LayoutInflater.from(context);
		View popupView = inflater.inflate(R.layout.rows_popup_box, null);
		
		if(deliveryCompaniesBoxDialogView==null){
			deliveryCompaniesBoxDialogView = new CommonDialog(context, popupView);
		}
		TextView titleView = (TextView)deliveryCompaniesBoxDialogView.findViewById(R.id.popupTitle);
		titleView.setText( "选择快递公司" );
		LinearLayout closePopupView = (LinearLayout)deliveryCompaniesBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupView.setOnClickListener( new OnClickListener(){
			public void onClick( View v ) {
				deliveryCompaniesBoxDialogView.cancel();
			}		
		});
		if( items!=null && items.length > 0 ){
			LinearLayout rowsBoxView = (LinearLayout)deliveryCompaniesBoxDialogView.findViewById(R.id.rowsBox);
			rowsBoxView.removeAllViews(); //移除现存数据
			
			LinearLayout optsItem;
			TextView optsTxtView;
			for(int i=0;i<items.length;i++){
				String item = items[i];
				// Each row carries its company name as tag and sends clicks to
				// deliveryActivityListener, whose optItem branch matches only if the root of the
				// row layout has that id.
				optsItem = (LinearLayout)inflater.inflate(R.layout.opts_item, null);
				optsItem.setOnClickListener(this.deliveryActivityListener);
				optsItem.setTag( item );
				optsTxtView = (TextView)optsItem.findViewById(R.id.optTxt);
				optsTxtView.setText( item );
				rowsBoxView.addView( optsItem,i );
			}
		}
		deliveryCompaniesBoxDialogView.show();
	}
	/*
	 * 二次确认
	 */
	private void popupCancelComfirmDialog(){
		// Shows the cancellation notice with both buttons relabelled: the first only closes it,
		// and the second closes it and opens the payment policy page in WebPageActivity with url
		// and title extras.
		View confirmDialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		if(cancelComfirmDialogView==null){
			cancelComfirmDialogView = new CommonDialog(context, confirmDialogView);
		}
		TextView pageTitleView = (TextView)cancelComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.cancel_order_notice));
		
		TextView cancelBtn = (TextView)cancelComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtn.setText(getResources().getString(R.string.iknow));
		cancelBtn.setOnClickListener( new OnClickListener(){
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
			}
		} );
		TextView conformBtn = (TextView)cancelComfirmDialogView.findViewById(R.id.delConfirm);
		conformBtn.setText(getResources().getString(R.string.payment_policy));
		conformBtn.setOnClickListener( new OnClickListener(){
			public void onClick(View v) {
				cancelComfirmDialogView.cancel();
				//读取协议
				Bundle b = new Bundle();
				b.putString("url", getResources().getString(R.string.payment_policy_web_link) );
				b.putString("title", getResources().getString(R.string.payment_policy) );
				Intent intent = new Intent(SoldOrdersActivity.this, WebPageActivity.class);
				intent.putExtras( b );
				startActivity(intent);
			}
		} );
		
		cancelComfirmDialogView.show();
	}
	
	private void popupManageOrderDeliveryDialogView( final String  orderId ){
		// Opens the courier form for one order. The company field is prefilled with the last saved
		// company when one exists, and the tracking field is always set to the last saved number.
		View popupView = LayoutInflater.from(context).inflate(R.layout.popup_edit_delivery_info_box, null);
		if(manageOrderDeliveryDialogView==null){
			manageOrderDeliveryDialogView = new CommonDialog(context, popupView);
		}

		// 对话框复用时只显示首次创建的视图，因此从对话框中查找控件
		final EditText deliveryCompanyInpView = (EditText)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
		if(!Utils.isNullOrEmpty(orderDeliveryCompany)){
			deliveryCompanyInpView.setText(orderDeliveryCompany);
		}
		deliveryCompanyInpView.setOnClickListener( this.deliveryActivityListener );
		ImageView deliveryCompanyInpPickerView = (ImageView)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInpPicker);
		// Tapping the company field or its picker icon opens the company list.
		deliveryCompanyInpPickerView.setOnClickListener( this.deliveryActivityListener );
		final EditText value0View = (EditText)manageOrderDeliveryDialogView.findViewById(R.id.value0);
		value0View.setText(orderDeliveryNo);
		
		TextView closePopupView = (TextView)manageOrderDeliveryDialogView.findViewById(R.id.closePopup);
		closePopupView.setOnClickListener( new OnClickListener(){
			public void onClick( View v ) {
				manageOrderDeliveryDialogView.dismiss();
			}		
		});
		
		TextView saveBtnView = (TextView)manageOrderDeliveryDialogView.findViewById(R.id.saveBtn);
		// Rebound on every call so the save acts on the current orderId.
		saveBtnView.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				String valueV = value0View.getText().toString().trim();
				if(Utils.isNullOrEmpty(valueV)){
					Toast.makeText(SoldOrdersActivity.this, "请填写运单号", Toast.LENGTH_SHORT).show();
					return;
				}
				// A company must have been saved earlier or picked now; when both exist, the new
				// pick wins below.
				if( Utils.isNullOrEmpty(orderDeliveryCompany) && Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
					Toast.makeText(SoldOrdersActivity.this, "请选择快递公司", Toast.LENGTH_SHORT).show();
					deliveryCompanyInpView.requestFocus();
					return;
				}
				orderDeliveryNo = valueV;
				if(!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
					orderDeliveryCompany = orderDeliveryCompanyPicked;
				}
				try{
					JSONObject jsonObj = new JSONObject();
					// The object holds one entry, keyed by the company name, with the tracking
					// number as its value; it is UTF-8 encoded before sending.
					jsonObj.put( orderDeliveryCompany , orderDeliveryNo);
					udpOrder( orderId,Utils.encodeUTF8(jsonObj.toString()) );
				}catch(JSONException je){
					je.printStackTrace();
				}
			}
		} );
			
		manageOrderDeliveryDialogView.show();
	}

	//更新订单状态，未刷新
	private void updateOrderStatus( String orderId, String newStatus,  String newStatusText ){
		// Updates the rows whose tag equals orderId instead of refetching: it sets the status
		// label and tag, hides the deliver button for ORDER_DELIVERING and the cancel button for
		// ORDER_CANCELED. A null orderId or a missing view throws into the catch, which only
		// prints.
		try{
			List<View> itemList = adapter.getItems();
			if( itemList != null ){
				for(View itemView: itemList ){
					if( orderId.equals(itemView.getTag()) ){
						TextView orderStatusView = (TextView)itemView.findViewById( R.id.orderStatus);
						orderStatusView.setText( newStatusText );
						orderStatusView.setTag( newStatus );
						
						TextView leftBtnView = (TextView)itemView.findViewById(R.id.orderDeliveredBtn);
						if( (""+LesConst.ORDER_DELIVERING).equals(newStatus)){
							leftBtnView.setVisibility(View.GONE);
						}
						TextView rightBtnView = (TextView)itemView.findViewById(R.id.cancelOrderBtn);
						if( (""+LesConst.ORDER_CANCELED).equals(newStatus)){
							rightBtnView.setVisibility(View.GONE);
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}	

	/**
	 * Rows carry their order id as tag, and a tap opens SoldOrderActivity with it under order_id;
	 * the footer is skipped because it carries no order id.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			if( view == loadMoreView ){
				return;
			}
			String orderId = (String)view.getTag();
			Bundle b = new Bundle();
			b.putString("order_id" , orderId);
			
			Intent intent = new Intent(SoldOrdersActivity.this, SoldOrderActivity.class);
			intent.putExtras( b );
			startActivity( intent );
		}
	};

	/* 快递相关 */
	private String orderDeliveryCompanyPicked = "";
	/**
	 * orderDeliveryCompanyPicked, declared just above, holds the latest pick and replaces the
	 * saved company only when save is pressed. A row pick writes its tag into the dialog's company
	 * input and closes the list.
	 */
	private OnClickListener deliveryActivityListener = new OnClickListener() {
		public void onClick(View view) {
			if ( R.id.deliveryCompanyInp == view.getId() || R.id.deliveryCompanyInpPicker == view.getId() ) {//选择快递
				String[] companiesArray = getResources().getStringArray(R.array.delivery_companies);
				popupDeliveryCompaniesDialog(companiesArray);
			} else if ( R.id.optItem == view.getId() ) {
				orderDeliveryCompanyPicked = ((String) view.getTag());
				deliveryCompanyInpView = (EditText)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
				deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);
				deliveryCompaniesBoxDialogView .cancel();
			}
		}
	};	
	
	/**
	 * 页面点击事件
	 */
	private OnClickListener activityListener = new OnClickListener() {
		// Handles the screen's own views and is also handed to the adapter; its row-button
		// branches read the order id from the button's tag.
		public void onClick(View view) {
			if ( R.id.backBtn == view.getId() ) {// 返回按钮
				back();
			}else if( R.id.oldVersionLink == view.getId() ) { // 旧版订单页面
				Intent intent = new Intent(SoldOrdersActivity.this,SellOrdersActivity.class);
				startActivity(intent);
			}else if(
					( R.id.allOrdersTab == view.getId() ) // 订单列表
					|| ( R.id.unpayOrdersTab == view.getId() ) // 订单列表
					|| ( R.id.predeliverOrdersTab == view.getId() ) // 订单列表
					|| ( R.id.deliveringOrdersTab == view.getId() ) // 订单列表
					|| ( R.id.finishedOrdersTab == view.getId() ) // 订单列表
					|| ( R.id.cancelledOrdersTab == view.getId() ) // 订单列表
				){
				// Every tab is reset to no background and normal style before the tapped one is
				// highlighted. The tapped tag becomes the filter, and pageGeneration is bumped
				// before the refetch so that load-more replies still in flight are dropped.
				List<TextView> sections = new ArrayList<TextView>();
				sections.add(allOrdersTabView);
				sections.add(unpayOrdersTabView);
				sections.add(predeliverOrdersTabView);
				sections.add(deliveringOrdersTabView);
				sections.add(finishedOrdersTabView);
				sections.add(cancelledOrdersTabView);
				for(TextView tabView: sections ){
					tabView.setBackgroundResource(0);
					tabView.setTypeface(null, 0);
				}
				view.setBackgroundResource(R.drawable.border_bottom_dark_grey);
				TextView sectionTab = (TextView)view;
				sectionTab.setTypeface(null, Typeface.BOLD);
				filterType = (String)view.getTag();
				pageGeneration++;
				new PullThread().start(); //重新获取数据
			}else if( R.id.orderDeliveredBtn == view.getId() || R.id.cancelOrderBtn == view.getId() ) {
				String orderId =  (String)view.getTag();
				String newStatus = "";
				if( R.id.orderDeliveredBtn == view.getId() ){//确认发货
					newStatus = LesConst.ORDER_DELIVERING + "";
				}else if( R.id.cancelOrderBtn == view.getId() ){//取消订单
					newStatus = LesConst.ORDER_CANCELED + "";
				}	
				// The button's own label is reused as the action name in the confirmation text.
				String statusTxt = ((TextView)view).getText().toString();
				confirmManageOrder( orderId, newStatus, statusTxt );				
				
			}else if( R.id.addDeliveryBtn == view.getId() ) {
				String orderId =  (String)view.getTag();
				popupManageOrderDeliveryDialogView( orderId );				
			}else if( R.id.manageBtn == view.getId() ) { // 管理商品
				Intent intent = new Intent(SoldOrdersActivity.this, MyProductsActivity.class);
				startActivity(intent);
			}else if( R.id.refreshBtn == view.getId() ) { // 重新拉取数据按钮
				// This opens a fresh copy of this screen without a filter extra, so it comes back
				// on the all-orders tab. The current screen is finished here.
				Intent intent = new Intent(SoldOrdersActivity.this, SoldOrdersActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};
	
}
