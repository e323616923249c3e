/*
 * Shows the details of one order, identified by the "order_id" intent extra: header fields,
 * delivery address and a paged list of order items. onCreate starts PullThread, which calls
 * MyOrderWS with the current start and pageSize and posts the reply to respHandler. On success
 * that handler fills the order info, the address and the first page of items. The "more" button
 * calls moreItems, which advances start by pageSize and fetches the next page through
 * MyOrderItemsWS into moreItemsHandler; that handler appends the new item views, or rolls start
 * back on failure. start, orderItemCount and itemViewCount are the paging state shared by these
 * steps. Each request shows a loadingDialog that its handler cancels.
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
import android.view.View;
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
import com.lanvavio.adapter.OrderItemAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyOrderItemsWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyOrderWS;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends ActivityBase {
	
	private final Context context = this;
	private String orderId;
	private long bizId;
	/**
	 * Offset of the page most recently requested. It is advanced in moreItems and decremented
	 * again when a page fails to load.
	 */
	private int start = 0;
	private int orderItemCount = 0;
	/**
	 * Index at which the next item view is inserted into orderItemListBoxView, so each appended
	 * page follows the earlier ones in order.
	 */
	private int itemViewCount = 0;
	private int pageSize = LesConst.TOP_10;
	private String deliveryInfo = "";
	private String orderDeliveryCompany = "";
	private String orderDeliveryNo = "";
	private String newStatusText = "";
	/**
	 * Replaced by a new dialog for every request. The handlers cancel whichever dialog this field
	 * holds at that moment.
	 */
	public Dialog loadingDialog;
	
	private RelativeLayout backBtnBoxVIew;

	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private LinearLayout orderItemListBoxView;
	
	private TextView orderNoView;
	private TextView orderDeliveryCompanyView;
	private TextView orderDeliveryNoView;
	private TextView groupBuyNoView;
	private TextView orderStatusView;
	private TextView orderTimeView;
	private TextView totalAmountView;
	private TextView receiverNameView;
	private TextView receiverPhoneView;
	private TextView deliveryAddrView;
	private TextView deliveryAddrDetailView;
	private TextView orderNoteView;
	private TextView payWayView;
	private EditText deliveryCompanyInpView;
	
	private Button moreOrderItemsView;
	
	private Handler respHandler;
	private Handler moreItemsHandler;
	
	private OrderItemAdapter adapter;
	
	private int orderStatus;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		
		Intent intent = getIntent();
		if (intent != null) orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
		
		backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxVIew.setOnClickListener(activityListener);
		
		// These banner fields and rootActivityListener are not declared in this class, so they
		// come from the ActivityBase hierarchy.
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		orderItemListBoxView = (LinearLayout) findViewById(R.id.orderItemListBox);
		orderNoView = (TextView) findViewById(R.id.orderNo);
		orderDeliveryCompanyView = (TextView) findViewById(R.id.deliveryCompany);
		orderDeliveryNoView = (TextView) findViewById(R.id.deliveryNo);
		groupBuyNoView = (TextView) findViewById(R.id.groupBuyNo);
		orderStatusView = (TextView) findViewById(R.id.orderStatus);
		orderTimeView = (TextView) findViewById(R.id.orderTime);
		totalAmountView = (TextView) findViewById(R.id.totalAmount);
		receiverNameView = (TextView) findViewById(R.id.receiverName);
		receiverPhoneView = (TextView) findViewById(R.id.receiverPhone);
		deliveryAddrView = (TextView) findViewById(R.id.deliveryAddr);
		deliveryAddrDetailView = (TextView) findViewById(R.id.deliveryAddrDetail);
		orderNoteView = (TextView) findViewById(R.id.orderNote);
		payWayView = (TextView) findViewById(R.id.payWay);
		
		moreOrderItemsView = (Button) findViewById(R.id.moreOrderItems);
		moreOrderItemsView.setOnClickListener(activityListener);
		
		// Checks are made in this order: login required opens the login popup; a 404 or 500
		// message is shown with the refresh button hidden; otherwise a connection error is shown
		// and refresh stays visible so the user can retry. An exception during parsing, such as an
		// order string with too few fields, shows DATA_UNLOADED.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					loadingDialog.cancel();
					
					int responseResult = msg.what;
					final Bundle data = msg.getData();
					
					if (responseResult == LesConst.YES) {
						scrollBoxView.setVisibility(View.VISIBLE);
						parseOrderInfo(data);
						parseDeliveryInfo(data);
						parseOrderItems(data);
					}
					else {
						if (! Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}
						
						String error404 = data.getString(LesConst.ERROR_404);
						if (! Utils.isNullOrEmpty(error404)) {
							loadFailedTextView.setText(error404);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						
						String error500 = data.getString(LesConst.ERROR_500);
						if (! Utils.isNullOrEmpty(error500)) {
							loadFailedTextView.setText(error500);
							loadFailedBoxView.setVisibility(View.VISIBLE);
							refreshBtnView.setVisibility(View.GONE);
							return;
						}
						
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
					refreshBtnView.setVisibility(View.GONE);
				}
			}
		};
		
		// On failure, start is moved back by pageSize to undo the advance made in moreItems, so
		// tapping "more" again requests the same page. Errors are shown as toasts so the items
		// already loaded stay on screen.
		moreItemsHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				loadingDialog.cancel();
				try {
					int responseResult = msg.what;
					final Bundle data = msg.getData();
					
					if (responseResult == LesConst.YES) {
						parseOrderItems(data);
					}
					else {
						start -= pageSize;
						if (! Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(null);
							return;
						}
						
						String error500 = data.getString(LesConst.ERROR_500);
						if (! Utils.isNullOrEmpty(error500)) {
							Toast.makeText(MyOrderActivity.this, error500, Toast.LENGTH_SHORT).show();
							return;
						}
						
						Toast.makeText(MyOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MyOrderActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		new PullThread().start();
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
	}
	
	/**
	 * This listener is also handed to OrderItemAdapter, which is how taps on item views reach the
	 * listOrderItemItem branch.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			}
			else if (R.id.moreOrderItems == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					moreItems();	
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if (R.id.listOrderItemItem == v.getId()) {
				// The item view's tag holds the product id and product name joined by
				// LesConst.OBJECT_SP. They are read as item[0] and item[1].
				String tag = v.getTag().toString();
				String[] item = tag.split(LesConst.OBJECT_SP);
				
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", item[0]);
				bundle.putString("pro_name", item[1]);
				Intent intent = new Intent(MyOrderActivity.this, ProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if (R.id.refreshBtn == v.getId()) {
				// Refresh launches a new MyOrderActivity with the same order_id rather than
				// reloading this one in place.
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orderId);
				Intent i = new Intent(MyOrderActivity.this, MyOrderActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			}
		}
	};
	
	/**
	 * The message is sent even when pullData caught an exception, so respHandler still runs and
	 * cancels the loading dialog.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	private void pullData(Message msg) {
		try {
			String result = new MyOrderWS().request(context, orderId, start, pageSize);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape as pullData but against the item-only endpoint. It reads start after moreItems
	 * has advanced it.
	 */
	private void pullOrderItems(Message msg) {
		try {
			String result = new MyOrderItemsWS().request(context, orderId, start, pageSize);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The "order" string is split on LesConst.VALUE_SP and read by position: 1 order number, 2
	 * status code, 3 status text, 4 time, 5 amount, 10 pay-way code, 11 pay-way text, 12 note, 14
	 * business id, 15 group-buy number, 16 delivery JSON. Fewer than 17 fields throws, and
	 * respHandler then shows DATA_UNLOADED. Each value is appended to its view's existing label
	 * text.
	 */
	private void parseOrderInfo(Bundle data) {
		String orderInfo = data.getString("order");
		String[] fields = orderInfo.split(LesConst.VALUE_SP);
		
		orderNoView.setText(orderNoView.getText() + fields[1]);
		
		// Delivery info is a JSON object whose first key is the company and its value the delivery number
		deliveryInfo = fields[16].trim();
		if (! Utils.isNullOrEmpty(deliveryInfo)) {
			try {
				// Only the first key is used, because the loop breaks after one pass. For example,
				// {"co":"123"} shows company "co" and number "123". Invalid JSON leaves both
				// delivery views hidden.
				JSONObject obj = new JSONObject(Utils.decodeUTF8(deliveryInfo));
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					orderDeliveryCompany = it.next();
					orderDeliveryCompanyView.setText(getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
					orderDeliveryCompanyView.setVisibility(View.VISIBLE);
					
					orderDeliveryNo = obj.getString(orderDeliveryCompany);
					orderDeliveryNoView.setText(getResources().getString(R.string.delivery_no_lbl) + orderDeliveryNo);
					orderDeliveryNoView.setVisibility(View.VISIBLE);
					break;
				}
			} catch (JSONException e) {
			}
		}
		
		// orderStatus must be set before parseOrderItems runs, because it is passed to
		// OrderItemAdapter. respHandler calls the parsers in that order.
		orderStatus = Utils.toIntValue(fields[2]);
		String statusText = Utils.decodeUTF8(fields[3]);
		orderStatusView.setText(orderStatusView.getText() + statusText);
		orderStatusView.setTag("" + orderStatus);
		
		Utils.toLongValue(fields[13]);
		bizId = Utils.toLongValue(fields[14]);
		
		String groupBuyNo = fields[15].trim();
		if (! Utils.isNullOrEmpty(groupBuyNo)) {
			groupBuyNoView.setText(groupBuyNoView.getText() + groupBuyNo);
			groupBuyNoView.setVisibility(View.VISIBLE);
		}
		
		String orderTime = fields[4];
		orderTimeView.setText(orderTimeView.getText() + orderTime);
		
		// The red span starts at the first "￥" in the combined text. For example, the label
		// "Total: " plus "￥99" colours "￥99" red.
		String totalAmount = "￥" + fields[5];
		String totalAmountText = totalAmountView.getText() + totalAmount;
		int cnyMarkPos = totalAmountText.indexOf("￥");
		SpannableStringBuilder fd = new SpannableStringBuilder(totalAmountText);
		fd.setSpan(new ForegroundColorSpan(Color.RED), cnyMarkPos, totalAmountText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		totalAmountView.setText(fd);
		
		String payWay = Utils.decodeUTF8(fields[11]);
		payWayView.setText(payWayView.getText() + payWay);
		payWayView.setTag(fields[10]);
		
		String orderNote = Utils.decodeUTF8(fields[12]);
		orderNoteView.setText(orderNoteView.getText() + orderNote);
	}
	
	/**
	 * A missing "del_addr" leaves the address views with their labels only. Fields 1 and 2 are
	 * name and phone, 3 to 5 are address parts, and 6 is the detail line. The second part is
	 * skipped when it equals the first, so parts "A", "A", "B" display as "AB".
	 */
	private void parseDeliveryInfo(Bundle data) {
		String deliverAddr = data.getString("del_addr");
		if (deliverAddr == null) return;
		
		String[] fields = deliverAddr.split(LesConst.VALUE_SP);
		
		receiverNameView.setText(receiverNameView.getText() + Utils.decodeUTF8(fields[1]));
		receiverPhoneView.setText(receiverPhoneView.getText() + Utils.decodeUTF8(fields[2]));
		
		String fi = Utils.decodeUTF8(fields[3]);
		String se = Utils.decodeUTF8(fields[4]);
		String th = Utils.decodeUTF8(fields[5]);
		StringBuffer sb = new StringBuffer();
		sb.append(fi);
		if (! se.equals(fi)) sb.append(se);
		sb.append(th);
		
		deliveryAddrView.setText(deliveryAddrView.getText() + sb.toString());
		String deliveryAddrDetail = Utils.decodeUTF8(fields[6]);
		deliveryAddrDetailView.setText(deliveryAddrDetailView.getText() + deliveryAddrDetail);
	}
	
	/**
	 * orderItemCount is the server's total item count, and the more button is shown only while
	 * start + pageSize is below it. For example, with a page size of 10 and 25 items, it is
	 * visible at start 0 and start 10, and hidden at start 20 because 30 is not below 25.
	 */
	private void parseOrderItems(Bundle data) {
		orderItemCount = Utils.toIntValue(data.getString("order_item_count"));
		if (orderItemCount > 0) orderItemListBoxView.setVisibility(View.VISIBLE);
		
		if (start + pageSize < orderItemCount) {
			moreOrderItemsView.setVisibility(View.VISIBLE);
		}
		else {
			moreOrderItemsView.setVisibility(View.GONE);
		}
		
		String orderItems = data.getString("order_items");
		String[] items;
		if (! Utils.isNullOrEmpty(orderItems)) {
			items = orderItems.split(LesConst.OBJECT_SP);
			// A new adapter is built for each page. Its views are inserted from itemViewCount
			// onward, which moves that index past them.
			adapter = new OrderItemAdapter(context, activityListener, items, orderStatus, false);
			adapter.addViews();
			List<View> views = adapter.getItems();
			if ((views != null) && (views.size() > 0)) {
				for (int i=0; i < views.size(); i++) {
					View view = views.get(i);
					orderItemListBoxView.addView(view, itemViewCount++);
				}
			}
		}
	}
	
	/**
	 * start is advanced before the thread starts so that pullOrderItems requests the next offset.
	 * moreItemsHandler undoes the advance if the request fails.
	 */
	public void moreItems() {
		loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
		loadingDialog.show();
		
		if (start > orderItemCount) return;
		start += pageSize;
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullOrderItems(msg);
				moreItemsHandler.sendMessage(msg);
			}
		}.start();
	}
	
}
