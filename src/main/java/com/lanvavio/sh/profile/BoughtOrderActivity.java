/*
 * Shows one purchased order and lets the viewer cancel it, change its status, record a courier
 * with a waybill number, remove items, copy the waybill number and load more items page by page.
 * onCreate reads the order id, binds the views, builds one handler per request type and starts
 * PullThread, whose MyOrderWS reply reaches respHandler and is split across parseOrderInfo,
 * parseDeliveryInfo and parseOrderItems. Each action method shows loadingDialog, calls its web
 * service on a new thread, wraps the reply with MsgWrapper and sends it to its own handler, which
 * closes the dialog and then updates the views or reports the error. The paging offset start,
 * orderItemCount, orderStatus, the courier fields and loadingDialog are shared between these
 * threads' callbacks and the click listeners.
 */
package com.lanvavio.sh.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.JsonOrderItemAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveMyOrderItemWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.AddOrderDeliveryInfoWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.CancelOrderWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.MyOrderItemsWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.MyOrderWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.UpdateOrderWS;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members inherited from ActivityBase that are not declared here: the banner fields,
 * rootActivityListener, MessageHandler, createLoadingDialog, popupLoginWindow, copyText and back.
 */
public class BoughtOrderActivity extends ActivityBase{
	/**
	 * Keeps a reference to this activity for web-service calls, dialog construction and the item
	 * adapter, including from inside anonymous classes where this would mean something else.
	 */
	private final Context context = this;
			
	//receiving params
	private String orderId;
	/**
	 * Filled from biz_id in parseOrderInfo.
	 */
	private long bizId;

	//layout
	private ScrollView scrollBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout orderItemListBoxView;
	private RelativeLayout backBtnBoxVIew;
	private TextView orderNoView;
	private TextView cancelOrderView;
	private TextView manageOrderView;
	private TextView orderStatusView;
	private TextView orderDeliveryCompanyView;
	private TextView orderDeliveryNoView;
	private TextView copyBtnView;
	private TextView groupBuyNoView;
	private TextView orderTimeView;
	private TextView totalAmountView;
	private TextView receiverNameView;
	private TextView receiverPhoneView;
	private TextView deliveryAddrView;
	private TextView deliveryAddrDetailView;
	private TextView orderNoteView;
	private TextView payWayView;
	private Button moreOrderItemsView;
	public Dialog loadingDialog;
	
	//confirm menu
	private CommonDialog cancelOrderDialogView;
	private CommonDialog manageOrderDialogView;
	private CommonDialog removeItemDialogView;
	private CommonDialog deliveryCompaniesBoxDialogView;
	private CommonDialog manageOrderDeliveryDialogView;
	private CommonDialog cancelComfirmDialogView;
	private CommonDialog copyDoneDialogView;
	
	//inner vars
	private int start=0;
	/**
	 * Total item count reported by the server, reread on every page and lowered by one for each
	 * item removed here.
	 */
	private int orderItemCount=0;
	private int pageSize=LesConst.TOP_10;
	/**
	 * Raw delivery_no value from the order JSON, a UTF-8-encoded JSON object from which the
	 * courier and waybill number are read.
	 */
	private String deliveryInfo="";
	/**
	 * Courier shown for the order; its value is the key when a new delivery record is built on
	 * save.
	 */
	private String orderDeliveryCompany="";
	/**
	 * Waybill number shown for the order, also stored as the copy button's tag so the copy action
	 * reads it from the view.
	 */
	private String orderDeliveryNo="";
	private JsonOrderItemAdapter adapter;
	/**
	 * Label of the status option the user tapped, kept so manageOrderHandler can display it once
	 * the server accepts the change.
	 */
	private String newStatusText="";
	/**
	 * Numeric status from the order JSON; it is passed to every item adapter and decides whether
	 * status option opt4 is offered.
	 */
	private int orderStatus;
	/**
	 * Courier chosen from the picker list; when set it overrides orderDeliveryCompany on save.
	 */
	private String orderDeliveryCompanyPicked = "";
	private EditText deliveryCompanyInpView;
	
	//msg handlers
	private Handler respHandler;
	private Handler cancelOrderHandler;
	private Handler moreItemsHandler;
	private Handler removeOrderItemHandler;
	private Handler manageOrderHandler;
	private Handler addOrderDeliveryHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);  
	   
	   //layout
	   setContentView(R.layout.activity_buy_order);   
	   
	   //params
	   Intent intent=getIntent();
	   if(intent!=null){		   
		   // If the extra is absent or the intent is null, orderId keeps a null value and is sent
		   // to the web services unchanged.
		   orderId=Utils.toStringValue(intent.getStringExtra("order_id"), null);
	   }
	   	   
	   backBtnBoxVIew=(RelativeLayout)findViewById(R.id.backBtnBox);
	   backBtnBoxVIew.setOnClickListener(activityListener);
	   // These banner fields are inherited, so they are assigned here for the base class to use
	   // with rootActivityListener.
	   bannerContainerBoxView=(FrameLayout)findViewById(R.id.bannerContainerBox);
	   bannerContainerView=(RelativeLayout)findViewById(R.id.bannerContainer);
	   shutAdsBtnView=(ImageView)findViewById(R.id.shutAdsBtn);
	   shutAdsBtnView.setOnClickListener(rootActivityListener);
	   
	   loadFailedBoxView=(LinearLayout)findViewById(R.id.loadFailedBox);
	   loadFailedTextView=(TextView)findViewById(R.id.loadFailedText);
	   
	   refreshBtnView=(ImageView)findViewById(R.id.refreshBtn);
	   refreshBtnView.setOnClickListener(activityListener);
	   
	   scrollBoxView=(ScrollView)findViewById(R.id.scrollBox);
	   	
	   orderItemListBoxView=(LinearLayout)findViewById(R.id.orderItemListBox);
	   orderNoView=(TextView)findViewById(R.id.orderNo);
	   
	   cancelOrderView=(TextView)findViewById(R.id.cancelOrder);
	   cancelOrderView.setOnClickListener(activityListener);
	   
	   manageOrderView=(TextView)findViewById(R.id.manageOrder);
	   manageOrderView.setOnClickListener(activityListener);
	   manageOrderView.setVisibility(View.GONE);
	   
	   orderDeliveryCompanyView=(TextView)findViewById(R.id.deliveryCompany);
	   orderDeliveryNoView=(TextView)findViewById(R.id.deliveryNo);
	   copyBtnView=(TextView)findViewById(R.id.copyBtn);
	   groupBuyNoView=(TextView)findViewById(R.id.groupBuyNo);
	   orderStatusView=(TextView)findViewById(R.id.orderStatus);
	   orderTimeView=(TextView)findViewById(R.id.orderTime);
	   totalAmountView=(TextView)findViewById(R.id.totalAmount);
	   receiverNameView=(TextView)findViewById(R.id.receiverName);
	   receiverPhoneView=(TextView)findViewById(R.id.receiverPhone);
	   deliveryAddrView=(TextView)findViewById(R.id.deliveryAddr);
	   deliveryAddrDetailView=(TextView)findViewById(R.id.deliveryAddrDetail);
	   orderNoteView=(TextView)findViewById(R.id.orderNote);
	   payWayView=(TextView)findViewById(R.id.payWay);
	   
	   moreOrderItemsView=(Button)findViewById(R.id.moreOrderItems);
	   moreOrderItemsView.setOnClickListener(activityListener);
	   
	   //msg handler
	   respHandler=new MessageHandler(){
		  
		   @Override
		   public void handleMessage(Message message){
			   try{
				   // The dialog is closed before anything else so a failing parse cannot leave it
				   // on screen.
				   loadingDialog.cancel();
				   
				   int msgCode=message.what;
				   Bundle data=message.getData();
				   
				   if(msgCode==LesConst.YES){//data pulled			   
					   scrollBoxView.setVisibility(View.VISIBLE);
					   
					   parseOrderInfo(data);		   
					   parseDeliveryInfo(data);
					   parseOrderItems(data);
				   }else{
					   String loggedIn=data.getString(LesConst.LOGGED_IN);
					   if(!Utils.isNullOrEmpty(loggedIn)){
						   popupLoginWindow(null);
					   }else{						
						   String error404=data.getString(LesConst.ERROR_404);
						   if(!Utils.isNullOrEmpty(error404)){						
							   loadFailedTextView.setText(error404);
							   loadFailedBoxView.setVisibility(View.VISIBLE);
							   refreshBtnView.setVisibility(View.GONE);
							   
						   }else{
							   String error500=data.getString(LesConst.ERROR_500);
							   if(!Utils.isNullOrEmpty(error500)){
								   loadFailedTextView.setText(error500);
								   loadFailedBoxView.setVisibility(View.VISIBLE);
								   refreshBtnView.setVisibility(View.GONE);
								   
							   }else{
								   loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
								   loadFailedBoxView.setVisibility(View.VISIBLE);
							   }							  
						   }
					   }
				   }
			   }catch(Exception e){
				   loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
				   loadFailedBoxView.setVisibility(View.VISIBLE);
				   refreshBtnView.setVisibility(View.GONE);
			   }
		   }
	   };
	   
	   cancelOrderHandler=new MessageHandler(){
			  
		   @Override
		   public void handleMessage(Message message){
			   loadingDialog.cancel();
			   
			   try{
				   int msgCode=message.what;
				   Bundle data=message.getData();
				   
				   // After a successful cancel both action buttons are hidden so the order cannot
				   // be cancelled or managed again from this screen.
				   if(msgCode==LesConst.YES){//cancelled
					   //refresh
					   cancelOrderView.setVisibility(View.GONE);
					   manageOrderView.setVisibility(View.GONE);
					   
					   // The status view is overwritten, not appended to, so the label text set by
					   // parseOrderInfo is replaced by the cancelled text.
					   orderStatusView.setText(getResources().getString(R.string.state_cancelled));
				   
					   //popup doc dialog
					   popupCancelComfirmDialog();
					   
				   }else{
					   String loggedIn=data.getString(LesConst.LOGGED_IN);
					   if(!Utils.isNullOrEmpty(loggedIn)){
						   popupLoginWindow(null);
					   }else{						   
						   String error500=data.getString(LesConst.ERROR_500);
						   if(!Utils.isNullOrEmpty(error500)){
							   Toast.makeText(BoughtOrderActivity.this, error500, Toast.LENGTH_SHORT).show();
							   
						   }else{
							   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						   }						  
					   }
				   }
			   }catch(Exception e){
				   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
			   }
		   }
	   };
	   
	   moreItemsHandler=new MessageHandler(){
			  
		   @Override
		   public void handleMessage(Message message){
			   loadingDialog.cancel();
			   
			   try{
				   int msgCode=message.what;
				   Bundle data=message.getData();
				   
				   if(msgCode==LesConst.YES){//data pulled
					   
					   parseOrderItems(data);
				   }else{
					   // Undoes the advance made by moreItems so the failed page will be requested
					   // again next time.
					   start-=pageSize;
					   String loggedIn=data.getString(LesConst.LOGGED_IN);
					   if(!Utils.isNullOrEmpty(loggedIn)){
						   popupLoginWindow(null);
					   }else{						   
						   String error500=data.getString(LesConst.ERROR_500);
						   if(!Utils.isNullOrEmpty(error500)){
							   Toast.makeText(BoughtOrderActivity.this, error500, Toast.LENGTH_SHORT).show();
							   
						   }else{
							   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						   }						  
					   }
				   }
			   }catch(Exception e){
				   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
			   }
		   }
	   };
	   
	   removeOrderItemHandler=new MessageHandler(){
			  
		   @Override
		   public void handleMessage(Message message){
			   loadingDialog.cancel();
			   
			   try{
				   int msgCode=message.what;
				   Bundle data=message.getData();
				   
				   if(msgCode==LesConst.YES){//deleted
					   // The server returns the order's new total after removal; it is rebuilt
					   // with the currency string and the label, and the part from the first
					   // currency occurrence to the end is coloured red.
					   String currency=getResources().getString(R.string.money_rmb);
					   String itemId=data.getString("item_id");
					   
					   //total amount
					   String totalAmountStr=currency + data.getString("total_amount");
					   String t=getResources().getString(R.string.amount_lbl) + totalAmountStr;					 
					   // For a label of length 6 followed by the currency and 128.00, b is 6, so
					   // the span covers the currency and the amount but not the label.
					   int b=t.indexOf(currency);
					   SpannableStringBuilder b1=new SpannableStringBuilder(t);
					   b1.setSpan(new ForegroundColorSpan(Color.RED), b, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					   
					   totalAmountView.setText(b1);
					   
					   //orderItems
					   int itemIndex=-1;
					   
					   int itemCount=orderItemListBoxView.getChildCount();
					   for(int i=0;i<itemCount;i++){
						   Object rowTag=orderItemListBoxView.getChildAt(i).getTag();
						   
						   if(itemId.equals(rowTag)){
							   itemIndex=i;
							   
							   break;
						   }
					   }
					   if(itemIndex>=0){
						   orderItemListBoxView.removeViewAt(itemIndex);
						   // The server list shrank by one, so the offset and total drop by one to
						   // keep the next page from skipping an item.
						   start--;
						   orderItemCount--;
					   }
				   }else{
					   String loggedIn=data.getString(LesConst.LOGGED_IN);
					   if(!Utils.isNullOrEmpty(loggedIn)){
						   popupLoginWindow(null);
					   }else{						   
						   String error500=data.getString(LesConst.ERROR_500);
						   if(!Utils.isNullOrEmpty(error500)){
							   Toast.makeText(BoughtOrderActivity.this, error500, Toast.LENGTH_SHORT).show();
							   
						   }else{
							   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						   }						  
					   }
				   }
			   }catch(Exception e){
				   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
			   }
		   }
	   };
	   
	   manageOrderHandler=new MessageHandler(){
			  
		   @Override
		   public void handleMessage(Message message){
			   loadingDialog.cancel();
			   
			   try{
				   int msgCode=message.what;
				   Bundle data=message.getData();
				   
				   if(msgCode==LesConst.YES){//ok
					   // Only here is newStatusText shown, so the status display changes only
					   // after the server confirms.
					   orderStatusView.setText(getResources().getString(R.string.order_status_lbl) + newStatusText);					  
					  
				   }else{
					   String loggedIn=data.getString(LesConst.LOGGED_IN);
					   if(!Utils.isNullOrEmpty(loggedIn)){
						   popupLoginWindow(null);
					   }else{						   
						   String error500=data.getString(LesConst.ERROR_500);
						   if(!Utils.isNullOrEmpty(error500)){
							   Toast.makeText(BoughtOrderActivity.this, error500, Toast.LENGTH_SHORT).show();
							   
						   }else{
							   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						   }						  
					   }
				   }
			   }catch(Exception e){
				   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
			   }
		   }
	   };
	   
	   addOrderDeliveryHandler=new MessageHandler(){
			  
		   @Override
		   public void handleMessage(Message message){
			   loadingDialog.cancel();
			   
			   try{
				   int msgCode=message.what;
				   Bundle data=message.getData();
				   
				   if(msgCode==LesConst.YES){//ok
					   //dismiss this dialog
					   manageOrderDeliveryDialogView.cancel();
					   
					   //show delivery info	
					   orderDeliveryCompanyView.setText(getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
					   orderDeliveryCompanyView.setVisibility(View.VISIBLE);
					   
					   orderDeliveryNoView.setText(getResources().getString(R.string.delivery_no_lbl) + orderDeliveryNo);
					   orderDeliveryNoView.setVisibility(View.VISIBLE);
					   
					   copyBtnView.setTag(orderDeliveryNo);
					   copyBtnView.setVisibility(View.VISIBLE);
					   copyBtnView.setOnClickListener(activityListener);
					   
				   }else{
					   String loggedIn=data.getString(LesConst.LOGGED_IN);
					   if(!Utils.isNullOrEmpty(loggedIn)){
						   popupLoginWindow(null);
					   }else{						   
						   String error500=data.getString(LesConst.ERROR_500);
						   if(!Utils.isNullOrEmpty(error500)){
							   Toast.makeText(BoughtOrderActivity.this, error500, Toast.LENGTH_SHORT).show();
							   
						   }else{
							   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						   }						  
					   }
				   }
			   }catch(Exception e){
				   Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
			   }
		   }
	   };
	   
	   //pull data
	   new PullThread().start();
	   	   
	   //loading tip
	   loadingDialog=createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
	   loadingDialog.show();							
	}
	
	/**
	 * Runs the first load off the UI thread and always sends the message to respHandler, even when
	 * pullData failed.
	 */
	class PullThread extends Thread{
		@Override
		public void run(){
			Message msg=new Message();
			pullData(msg);
			
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Requests the order with its first page of items; on any exception the message is sent as
	 * constructed, without wrapped data.
	 */
	private void pullData(Message msg){
		try{
			String resp=new MyOrderWS().request(context, orderId, start, pageSize);
			
			MsgWrapper.wrap(resp, msg);	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the current start, so moreItems must advance it before this runs on the worker thread.
	 */
	private void pullOrderItems(Message msg){
		try{			
			String resp=new MyOrderItemsWS().request(context, orderId, start, pageSize);
			
			MsgWrapper.wrap(resp, msg);	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each field is appended to the text already in its view, so the layout's label stays first
	 * and the method is meant to run once per screen; an exception stops the remaining fields but
	 * leaves those already set.
	 */
	private void parseOrderInfo(Bundle data){
		String dataStr=data.getString("order");
				
		try{							
			JSONObject json=new JSONObject(dataStr);
			
			//order no											
			orderNoView.setText(orderNoView.getText() + json.getString("order_no"));
			
			//delivery company & no
			deliveryInfo=json.getString("delivery_no");//json format
			// An empty value means no delivery is recorded, and the courier views stay hidden.
			if(!Utils.isNullOrEmpty(deliveryInfo)){
				try {
					// The decoded text is a JSON object whose key is the courier and whose value
					// is the waybill number, for example {"CourierA":"SF123"} gives courier
					// CourierA and number SF123.
					JSONObject j1=new JSONObject(Utils.decodeUTF8(deliveryInfo));
					Iterator<?> i=j1.keys();
					
					// Only the first key is read; further entries, if any, are ignored, and a
					// malformed value is logged without stopping the other fields.
					if(i.hasNext()){															
						orderDeliveryCompany=(String)i.next();
						orderDeliveryCompanyView.setText(getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
						orderDeliveryCompanyView.setVisibility(View.VISIBLE);
						
						orderDeliveryNo=j1.getString(orderDeliveryCompany);
						orderDeliveryNoView.setText(getResources().getString(R.string.delivery_no_lbl) + orderDeliveryNo);
						orderDeliveryNoView.setVisibility(View.VISIBLE);
						
						copyBtnView.setTag(orderDeliveryNo);
						copyBtnView.setVisibility(View.VISIBLE);
						copyBtnView.setOnClickListener(activityListener);						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//status
			orderStatus=Utils.toIntValue(json.getString("status"));
			orderStatusView.setText(orderStatusView.getText() + json.getString("status_text"));
			orderStatusView.setTag(orderStatus + "");
			
			//group buyer
			Utils.toLongValue(json.getString("adder_id"));
						
			//shop id
			bizId=Utils.toLongValue(json.getString("biz_id"));
			if(!Utils.isNullOrEmpty("")){
				groupBuyNoView.setText("" + groupBuyNoView.getText());
				groupBuyNoView.setVisibility(View.VISIBLE);
			}
			
			//order time
			orderTimeView.setText(orderTimeView.getText() + json.getString("add_time"));
			
			//total amount
			String totalAmountStr="￥" + json.getString("total_amount");			 
			String t=totalAmountView.getText() + totalAmountStr;
			int b=t.indexOf("￥");
			SpannableStringBuilder b1=new SpannableStringBuilder(t);
			// Colours from the first currency sign to the end, as in the removal handler, but with
			// the price colour resource instead of red.
			b1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.price)), b, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			totalAmountView.setText(b1);
			
			//pay way
			payWayView.setText(payWayView.getText() + json.getString("pay_way_text"));
			// The pay_way code is kept on the view's tag while the readable text is displayed.
			payWayView.setTag(json.getString("pay_way"));
			
			//note
			orderNoteView.setText(orderNoteView.getText() + json.getString("note"));
	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing del_addr entry leaves the receiver and address views with only their labels.
	 */
	private void parseDeliveryInfo(Bundle data){
		String dataStr=data.getString("del_addr");
		if(dataStr==null){
			return;
		}
		
		try{			
			JSONObject json=new JSONObject(dataStr);
			
			//receiver
			receiverNameView.setText(receiverNameView.getText() + json.getString("consignee"));
			receiverPhoneView.setText(receiverPhoneView.getText() + json.getString("phone"));
			
			//delivery addr
			String provName=json.getString("prov_name");
			String cityName=json.getString("city_name");
			String districtName=json.getString("district_name");
			
			StringBuffer addrBuff=new StringBuffer();
			addrBuff.append(provName);
			// The city is skipped when it equals the province: province Beijing, city Beijing and
			// district Chaoyang give BeijingChaoyang, while Guangdong, Shenzhen and Futian give
			// all three.
			if(!cityName.equals(provName)){
				addrBuff.append(cityName);
			}
			addrBuff.append(districtName);
			deliveryAddrView.setText(deliveryAddrView.getText() + addrBuff.toString());
			
			//delivery addr detail
			deliveryAddrDetailView.setText(deliveryAddrDetailView.getText() + json.getString("address"));
	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Serves both the first load and later pages; the count and the more button are refreshed from
	 * each reply before its rows are appended.
	 */
	private void parseOrderItems(Bundle data){
		orderItemCount=Utils.toIntValue(data.getString("order_item_count"));
		if(orderItemCount>0){
			orderItemListBoxView.setVisibility(View.VISIBLE);
		}
		
		// With pageSize 10 and 25 items: start 0 shows the button (10<25), start 10 shows it
		// (20<25), start 20 hides it (30 is not below 25).
		if(start+pageSize<orderItemCount){
			moreOrderItemsView.setVisibility(View.VISIBLE);
		}else{
			moreOrderItemsView.setVisibility(View.GONE);
		}		
				   
	   //order items
	   String dataStr=data.getString("order_items");
	   if(!Utils.isNullOrEmpty(dataStr)){
		   try{
			   JSONArray itemJsonArray=new JSONArray(dataStr);							
			   // The adapter receives activityListener, so clicks on item rows, such as removeItem
			   // and listOrderItemItem, land in this activity's listener.
			   adapter=new JsonOrderItemAdapter(context, activityListener, itemJsonArray,
					   orderStatus, true);
			   adapter.addViews();
			   
			   List<View> itemViews=adapter.getItems();
			   if(itemViews!=null && itemViews.size()>0){
				   // Rows are appended after rows already in the list, keeping each page's order.
				   // A new adapter is built for every page and
				   // replaces the previous one in the field.
				   for(int i=0;i<itemViews.size();i++){
					   View row=itemViews.get(i);				   
					   orderItemListBoxView.addView(row);
				   }
			   }
			   
		   }catch(Exception e1){
			   e1.printStackTrace();
		   }		   
	   }
	}

	/**
	 * Handles the courier input, its picker icon and each row of the courier list.
	 */
	private OnClickListener deliveryActivityListener = new OnClickListener() {
		public void onClick(View v) {
			// Tapping the input or the icon opens the list built from the delivery_companies array
			// resource.
			if((R.id.deliveryCompanyInp==v.getId()) || ((R.id.deliveryCompanyInpPicker==v.getId()))){
				String[] deliveryCompanies=getResources().getStringArray(R.array.delivery_companies);
				popupDeliveryCompaniesDialog(deliveryCompanies);
				
			}else if(R.id.optItem==v.getId()){
				// A list row carries its courier name as tag; it is stored as the pick, written
				// into the delivery dialog's input and the list closes.
				orderDeliveryCompanyPicked=(String)v.getTag();
				
				//show picked company name
				deliveryCompanyInpView=(EditText)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
				deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);
				
				//hide
				deliveryCompaniesBoxDialogView.cancel();
			}
		}
	};
	
	/**
	 * Dispatches every click in this screen by view id, including rows created by the item
	 * adapter.
	 */
	private OnClickListener activityListener = new OnClickListener() {
		public void onClick(View v) {
			if(R.id.backBtnBox==v.getId()){				
				back();
				
			}else if(R.id.cancelOrder==v.getId()){												
				// Cancelling, managing, paging and removing all require a logged-in user;
				// otherwise the login window opens.
				if(AppConst.userState.isLoggedIn()){	
					//menu
					LayoutInflater factory = LayoutInflater.from(context);
					final View manageMenuView=factory.inflate(R.layout.confirm_del, null);
					// The dialog is built from the inflated view only the first time; later taps
					// reuse it and re-bind its texts and listeners.
					if(cancelOrderDialogView==null){
						cancelOrderDialogView=new CommonDialog(context, manageMenuView);
					}
					((TextView)cancelOrderDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.cancel_order_tip));
					
					//keep the order
					TextView b1=(TextView)cancelOrderDialogView.findViewById(R.id.delConfirm);
					b1.setText(getResources().getString(R.string.wait_yes));
					b1.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							//hide
							cancelOrderDialogView.dismiss();
						}
					});
					
					//cancel the order
					TextView b2=(TextView)cancelOrderDialogView.findViewById(R.id.delCancel);
					b2.setText(getResources().getString(R.string.wait_no));
					b2.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							//hide
							cancelOrderDialogView.dismiss();
							
							//action
							cancelOrder();													
						}
					});			
					
					cancelOrderDialogView.show();
					
				}else{
					popupLoginWindow(null);	
				}				
				
			}else if(R.id.manageOrder==v.getId()){					
				if(AppConst.userState.isLoggedIn()){								
					//popup box 
					final LayoutInflater factory = LayoutInflater.from(context);
					View manageMenuView=factory.inflate(R.layout.popup_manage_order_box, null);
					
					if(manageOrderDialogView==null){
						manageOrderDialogView=new CommonDialog(context, manageMenuView);
					}
					
					//click handler					
					OnClickListener optClickListener=new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							manageOrderDialogView.dismiss();
							
							String newStatus=(String)v.getTag();
							
							LinearLayout opt=(LinearLayout)v;
							TextView b=(TextView)opt.getChildAt(1);
							newStatusText=b.getText().toString();
							
							manageOrder(newStatus);
						}						
					};
					
					//opt1
					LinearLayout opt1View=(LinearLayout)manageOrderDialogView.findViewById(R.id.opt1);
					// opt1 and opt2 are always hidden here, so only opt3 and, when allowed, opt4
					// can be chosen.
					opt1View.setVisibility(View.GONE);
					opt1View.setOnClickListener(optClickListener);
					
					//opt2
					LinearLayout opt2View=(LinearLayout)manageOrderDialogView.findViewById(R.id.opt2);
					opt2View.setVisibility(View.GONE);
					opt2View.setOnClickListener(optClickListener);
					
					//add delivery info
					Button addDeliveryBtnView=(Button)manageOrderDialogView.findViewById(R.id.addDeliveryBtn);
					// Switches from the manage dialog to the delivery dialog, prefilled with the
					// current courier and waybill number.
					addDeliveryBtnView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {							
							//hide
							manageOrderDialogView.dismiss();
							
							//popup deliver info
							final View manageDeliveryMenuView=factory.inflate(R.layout.popup_edit_delivery_info_box, null);
							if(manageOrderDeliveryDialogView==null){
								manageOrderDeliveryDialogView=new CommonDialog(context, manageDeliveryMenuView);
							}
							
							//refill
							final EditText inp0=(EditText)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
							// The input is filled only when a courier is already known, so an
							// empty string never replaces a hint in the view.
							if(!Utils.isNullOrEmpty(orderDeliveryCompany)){
								inp0.setText(orderDeliveryCompany);	
							}	
							inp0.setOnClickListener(deliveryActivityListener);
							
							ImageView inpPicker=(ImageView)manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInpPicker);
							inpPicker.setOnClickListener(deliveryActivityListener);
							
							final EditText inp1=(EditText)manageOrderDeliveryDialogView.findViewById(R.id.value0);
							inp1.setText(orderDeliveryNo);
							
							//close
							TextView closeBtn=(TextView)manageOrderDeliveryDialogView.findViewById(R.id.closePopup);
							closeBtn.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									manageOrderDeliveryDialogView.dismiss();									
								}
							});
							
							//save
							TextView saveBtn=(TextView)manageOrderDeliveryDialogView.findViewById(R.id.saveBtn);
							saveBtn.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {		
									// Validation runs in order: a waybill number is required
									// first, then a courier, either already known or picked; each
									// failure shows a toast and keeps the dialog open.
									String orderDeliveryNoNew=inp1.getText().toString().trim();
									if(Utils.isNullOrEmpty(orderDeliveryNoNew)){
										Toast.makeText(BoughtOrderActivity.this, "请填写运单号", Toast.LENGTH_SHORT).show();
										
										return;
									}
									
									if(Utils.isNullOrEmpty(orderDeliveryCompany) && Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
										Toast.makeText(BoughtOrderActivity.this, "请选择快递公司", Toast.LENGTH_SHORT).show();		
										
										inp0.requestFocus();
										return;
									}
									// Values are committed to the fields before the request, so
									// addOrderDeliveryHandler can display them on success.
									orderDeliveryNo=orderDeliveryNoNew;								
									if(!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)){
										orderDeliveryCompany=orderDeliveryCompanyPicked;
									}																		
									
									//save: delivery 
									try{
										//{"company":"delivery no"}
										JSONObject newOrderDeliveryInfoJSON = new JSONObject();
										newOrderDeliveryInfoJSON.put(orderDeliveryCompany, orderDeliveryNo);
										
										String newOrderDeliveryInfo=Utils.encodeUTF8(newOrderDeliveryInfoJSON.toString());
										udpOrder(newOrderDeliveryInfo);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
													
							//show
							manageOrderDeliveryDialogView.show();
						}
					});
					
					//opt3
					LinearLayout opt4View=(LinearLayout)manageOrderDialogView.findViewById(R.id.opt3);
					opt4View.setOnClickListener(optClickListener);
					
					//opt4: only while the order is being prepared
					LinearLayout opt5View=(LinearLayout)manageOrderDialogView.findViewById(R.id.opt4);
					// opt4 is offered only while the order status equals LesConst.ORDER_PREPARING.
					if(Utils.toIntValue(orderStatus)!=LesConst.ORDER_PREPARING){
						opt5View.setVisibility(View.GONE);
					}
					opt5View.setOnClickListener(optClickListener);
					
					//close popup
					LinearLayout closeView=(LinearLayout)manageOrderDialogView.findViewById(R.id.closePopupInnerWrapper);
					closeView.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							manageOrderDialogView.dismiss();	
						}
						
					});
										
					manageOrderDialogView.show();
					
				}else{
					popupLoginWindow(null);		
				}				
				
			}else if(R.id.moreOrderItems==v.getId()){
				
				if(AppConst.userState.isLoggedIn()){					
					moreItems();
					
				}else{
					popupLoginWindow(null);		
				}
				
			}else if(R.id.removeItem==v.getId()){
				
				if(AppConst.userState.isLoggedIn()){	
					// The remove button's tag holds the id of the item it belongs to.
					final String itemId=v.getTag().toString();
					
					//menu
					LayoutInflater factory = LayoutInflater.from(context);
					final View manageMenuView=factory.inflate(R.layout.confirm_del, null);
					if(removeItemDialogView==null){
						removeItemDialogView=new CommonDialog(context, manageMenuView);
					}
					((TextView)removeItemDialogView.findViewById(R.id.pageTitle)).setText("你确认要删除这个子订单吗？");
					
					((TextView)removeItemDialogView.findViewById(R.id.delConfirm)).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							//hide
							removeItemDialogView.dismiss();
							
							//action
							removeOrderItem(itemId);							
						}
					});
					
					((TextView)removeItemDialogView.findViewById(R.id.delCancel)).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							//hide
							removeItemDialogView.dismiss();
						}
					});						
					
					removeItemDialogView.show();
					
				}else{
					popupLoginWindow(null);	
				}				
				
			}else if(R.id.listOrderItemItem==v.getId()){				
				//open product page
				String[] props=v.getTag().toString().split(LesConst.OBJECT_SP);
				
				Bundle b=new Bundle();
				b.putString("pro_id", props[0]);
				b.putString("pro_name", props[1]);
				
				Intent intent=new Intent(BoughtOrderActivity.this, ProductActivity.class);
				intent.putExtras(b);							
				startActivity(intent);
				
			}else if(R.id.copyBtn==v.getId()){
				String text=(String)v.getTag();				
				// copyText reports success; only then is the confirmation dialog shown, otherwise
				// a long toast.
				if(copyText(text)){
					popupTextCopyDoneDialog();					
				}else{
					Toast.makeText(BoughtOrderActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
				}
				
			}else if(R.id.refreshBtn==v.getId()){						
				//navigate
				Bundle b=new Bundle();			
				// Refresh opens a new instance of this activity for the same order instead of
				// reloading this one.
				b.putString("order_id", orderId);
				
				Intent intent=new Intent(BoughtOrderActivity.this, BoughtOrderActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Cancels the whole order on the server; the result is handled by cancelOrderHandler.
	 */
	public void cancelOrder(){
		//loading tip
		loadingDialog=createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		//thread
		new Thread(){
			public void run(){
				String respStr=new CancelOrderWS().request(context, orderId);
				
				Message m=new Message();
				MsgWrapper.wrap(respStr, m);
				
				//pass msg
				cancelOrderHandler.sendMessage(m);
			}
		}.start();
	}
	
	public void moreItems(){
		// Requests a page only while start has not passed the known total; start is advanced
		// before the thread starts so pullOrderItems reads the new offset.
		if(start<=orderItemCount){
			//loading tip
			loadingDialog=createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
			loadingDialog.show();
			
			start+=pageSize;
			
			//thread
			new Thread(){
				public void run(){
					Message m=new Message();
					pullOrderItems(m);
					
					//pass msg
					moreItemsHandler.sendMessage(m);
				}
			}.start();
		}
	}
	
	/**
	 * Removes one item on the server; removeOrderItemHandler then deletes the matching row and
	 * adjusts the counters.
	 */
	public void removeOrderItem(final String itemId){			
		//loading tip
		loadingDialog=createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		//thread
		new Thread(){
			public void run(){
				String respStr=new RemoveMyOrderItemWS().request(context, itemId);
				
				Message m=new Message();
				MsgWrapper.wrap(respStr, m);
				
				//pass msg
				removeOrderItemHandler.sendMessage(m);
			}
		}.start();	
	}
	
	/**
	 * Sends the chosen status code; the displayed status changes only in manageOrderHandler on
	 * success.
	 */
	public void manageOrder(final String newStatus){			
		//loading tip
		loadingDialog=createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		//thread
		new Thread(){
			public void run(){
				String respStr=new UpdateOrderWS().request(context, orderId, newStatus);
				
				Message m=new Message();
				MsgWrapper.wrap(respStr, m);
				
				//pass msg
				manageOrderHandler.sendMessage(m);
			}
		}.start();	
	}
	
	/**
	 * Sends the encoded courier record for this order to AddOrderDeliveryInfoWS.
	 */
	public void udpOrder(final String newOrderDeliveryInfo){			
		//loading tip
		loadingDialog=createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
		loadingDialog.show();
		
		//thread
		new Thread(){
			public void run(){
				String respStr=new AddOrderDeliveryInfoWS().request(context, orderId, newOrderDeliveryInfo);
				
				Message m=new Message();
				MsgWrapper.wrap(respStr, m);
				
				//pass msg
				addOrderDeliveryHandler.sendMessage(m);
			}
		}.start();	
	}
	
	/**
	 * Builds the courier list dialog once and refills its rows on every call.
	 */
	private void popupDeliveryCompaniesDialog(final String[] deliveryCompanies){
		//popup box 
		final LayoutInflater factory = LayoutInflater.from(context);
		View manageDeliveryCompaniesMenuView=factory.inflate(R.layout.rows_popup_box, null);
		
		if(deliveryCompaniesBoxDialogView==null){
			deliveryCompaniesBoxDialogView=new CommonDialog(context, manageDeliveryCompaniesMenuView);
		}
		
		//banner title
		TextView pageTitleView = (TextView)deliveryCompaniesBoxDialogView.findViewById(R.id.popupTitle);
		pageTitleView.setText("选择快递公司");
		
		//close
		LinearLayout closeView=(LinearLayout)deliveryCompaniesBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
		closeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				deliveryCompaniesBoxDialogView.cancel();
			}			
		});
		
		//opts
		if(deliveryCompanies!=null && deliveryCompanies.length>0){
			LinearLayout rowsBox=(LinearLayout)deliveryCompaniesBoxDialogView.findViewById(R.id.rowsBox);
			// Clearing first keeps a reused dialog from stacking duplicate rows; each row's tag is
			// the courier name read back by deliveryActivityListener.
			rowsBox.removeAllViews();
			
			for(int i=0;i<deliveryCompanies.length;i++){
				String optName=deliveryCompanies[i];

				LinearLayout opt=(LinearLayout)factory.inflate(R.layout.opts_item, null);
				opt.setOnClickListener(deliveryActivityListener);
				opt.setTag(optName);
				
				TextView optText=(TextView)opt.findViewById(R.id.optTxt);
				optText.setText(optName);								
				
				rowsBox.addView(opt, i);
			}
		}
				
		deliveryCompaniesBoxDialogView.show();
	
	}
	
	/**
	 * Shown after a successful cancel; one button closes it and the other opens the payment policy
	 * page in WebPageActivity.
	 */
	private void popupCancelComfirmDialog(){
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView=factory.inflate(R.layout.confirm_del, null);
		
		if(cancelComfirmDialogView==null){
			cancelComfirmDialogView=new CommonDialog(context, alertDialogView);
		}
		
		//tip
		((TextView)cancelComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.cancel_order_notice));
		
		//button
		TextView b1=(TextView)cancelComfirmDialogView.findViewById(R.id.delCancel);
		b1.setText(getResources().getString(R.string.iknow));
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//hide
				cancelComfirmDialogView.cancel();
			}
		});
				
		TextView b2=(TextView)cancelComfirmDialogView.findViewById(R.id.delConfirm);
		b2.setText(getResources().getString(R.string.payment_policy));
		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//hide
				cancelComfirmDialogView.cancel();
				
				//open payment policy doc
				Bundle b=new Bundle();
				b.putString("url", getResources().getString(R.string.payment_policy_web_link));
				b.putString("title", getResources().getString(R.string.payment_policy));
				
				Intent intent=new Intent(BoughtOrderActivity.this, WebPageActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		
		cancelComfirmDialogView.show();
	}
	
	/**
	 * Confirms a copied waybill number; the dialog is built once and re-bound each time.
	 */
	private void popupTextCopyDoneDialog(){
		LayoutInflater factory = LayoutInflater.from(context);
		final View alertDialogView=factory.inflate(R.layout.confirm_dialog, null);
		
		if(copyDoneDialogView==null){
			copyDoneDialogView=new CommonDialog(context, alertDialogView);
		}
		
		//tip
		((TextView)copyDoneDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.text_copy_done));
		
		//button
		TextView b1=(TextView)copyDoneDialogView.findViewById(R.id.confirmDialogBtn);
		b1.setText(getResources().getString(R.string.iknow));
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//hide
				copyDoneDialogView.cancel();
			}
		});				
		
		copyDoneDialogView.show();
	}    

}
