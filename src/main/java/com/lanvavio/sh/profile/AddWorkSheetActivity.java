/*
 * Builds a screen for filing a work sheet, which is a category plus optional subcategory, an
 * optional order and a feedback text, and sends it to a web service. Tab and sub-button clicks all
 * go through one click listener, which records the chosen tags in itemType and itemSubtype and
 * shows or hides the matching pickers. Tapping the order field fetches orders on a worker thread;
 * ordersHandler then builds a pick list whose rows set orderId. Saving checks the fields in
 * submitData, may ask for confirmation, and then posts on another thread, with postHandler
 * reporting the outcome.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.AddWorkSheetWS;
import com.lanvavio.sh.webservice.endpoint.v3profile.MyOrdersWS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWorkSheetActivity extends ActivityBase {
	/**
	 * Holds this activity so that anonymous listeners and worker threads can hand it to the
	 * inflater, dialogs and web service calls.
	 */
	private final Context context = this;
	private ImageView backBtnView;
	private TextView saveBtnView;
	/**
	 * ordersHandler takes the order-list result and postHandler takes the submit result; both are
	 * built in onCreate and receive Messages from worker threads.
	 */
	private Handler ordersHandler;
	private Handler postHandler;
	
	/**
	 * Tag of the selected tab, null until a tab is first clicked; submitData refuses to post while
	 * it is null or empty.
	 */
	private String itemType;
	private TextView ordersTabView;
	private TextView guranteeTabView;
	private TextView bugReportTabView;
	private TextView othersTabView;
	
	private LinearLayout orderPicksBoxView;
	private TextView orderQueryBtnView;
	private TextView orderTuikuanBtnView;
	/**
	 * Tag of the selected second-level button; it is cleared whenever a different tab is chosen,
	 * so a subtype never outlives its tab.
	 */
	private String itemSubtype;
	
	private LinearLayout guranteePicksBoxView;
	private TextView guranteeItemBtnView;
	private TextView guranteeSellerBtnView;
	
	private EditText pickAnOrderView;
	private EditText feedbackDescView;
	
	private CommonDialog popupOrderListDialogView, emptyComfirmDialogView;
	
	private String orderInfoSet;
	/**
	 * Set only by clicking a row in the order pop-up; it also marks which row is highlighted when
	 * the list is reopened.
	 */
	private String orderId; 
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_work_sheet);
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);
        
        ordersTabView = (TextView) findViewById(R.id.ordersTab);
        ordersTabView.setOnClickListener(activityListener);
        
        guranteeTabView = (TextView) findViewById(R.id.guranteeTab);
        guranteeTabView.setOnClickListener(activityListener);
        
        bugReportTabView = (TextView) findViewById(R.id.bugReportTab);
        bugReportTabView.setOnClickListener(activityListener);
        
        othersTabView = (TextView) findViewById(R.id.othersTab);
        othersTabView.setOnClickListener(activityListener);
        
        orderPicksBoxView = (LinearLayout) findViewById(R.id.orderPicksBox);
        
        orderQueryBtnView = (TextView) findViewById(R.id.orderQueryBtn);
        orderQueryBtnView.setOnClickListener(activityListener);
        
        orderTuikuanBtnView = (TextView) findViewById(R.id.orderTuikuanBtn);
        orderTuikuanBtnView.setOnClickListener(activityListener);
        
        guranteePicksBoxView = (LinearLayout) findViewById(R.id.guranteePicksBox);
        
        guranteeItemBtnView = (TextView) findViewById(R.id.guranteeItemBtn);
        guranteeItemBtnView.setOnClickListener(activityListener);
        
        guranteeSellerBtnView = (TextView) findViewById(R.id.guranteeSellerBtn);
        guranteeSellerBtnView.setOnClickListener(activityListener);
        
        pickAnOrderView = (EditText) findViewById(R.id.pickAnOrder);
        pickAnOrderView.setOnClickListener(activityListener);
        
        feedbackDescView = (EditText) findViewById(R.id.feedbackDesc);
        
        // On LesConst.YES the order list string is read from AppConst.RESULT_LIST and shown; any
        // other result or an exception only raises a short toast.
        ordersHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
	                int rename = msg.what;
	                final Bundle data = msg.getData();
	                
	                if(rename == LesConst.YES) {
	                	String resultList = data.getString(AppConst.RESULT_LIST);
	                	// Passes the current orderId so the order picked earlier is drawn as
	                	// selected.
	                	parseOrdersData(resultList, orderId);
	                } else {
	                	Toast.makeText(AddWorkSheetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
	                }
    			} catch(Exception ex) {
    				Toast.makeText(AddWorkSheetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
    	postHandler = new MessageHandler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
	                int rename = msg.what;
	                final Bundle data = msg.getData();
	                
	                // On success the screen closes through back(); otherwise the text stored under
	                // LesConst.SUBMIT is shown as the error.
	                if(rename == LesConst.YES) {
	             	   Toast.makeText(AddWorkSheetActivity.this, getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
	             	   back();
	                } else {
   		               String strResult = data.getString(LesConst.SUBMIT);
   		               Toast.makeText(AddWorkSheetActivity.this, strResult, Toast.LENGTH_SHORT).show();
	                }
    			} catch(Exception ex) {
    				Toast.makeText(AddWorkSheetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    }
    
    /**
     * One listener serves every clickable view and branches on the view id; tabs and sub-buttons
     * rely on their String tags as values.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		if(R.id.backBtn == v.getId()) {
    			back();
    		} else if(R.id.ordersTab == v.getId() || R.id.guranteeTab == v.getId() || R.id.bugReportTab == v.getId() || R.id.othersTab == v.getId()) {
    			// Clicking the tab that is already selected keeps the subtype; switching, for
    			// example from "order" to "gurantee", clears it and greys all four sub-buttons.
    			if(itemType == null || !itemType.equals(v.getTag())) {
    				itemSubtype = null;
    				orderQueryBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    				orderTuikuanBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    				guranteeItemBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    				guranteeSellerBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    			}
    			// All four tabs are greyed, then only the clicked one is painted red, so exactly
    			// one tab looks active.
    			itemType = (String) v.getTag();
    			ordersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
    			guranteeTabView.setTextColor(getResources().getColor(R.color.dark_grey));
    			bugReportTabView.setTextColor(getResources().getColor(R.color.dark_grey));
    			othersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
    			((TextView)v).setTextColor(getResources().getColor(R.color.red));
    			// "order" shows the order sub-buttons and the order field, "gurantee" shows only
    			// its own sub-buttons, and any other tag hides all three.
    			if("order".equals(itemType)) {
    				orderPicksBoxView.setVisibility(View.VISIBLE);
    				
    				pickAnOrderView.setVisibility(View.VISIBLE);
    				guranteePicksBoxView.setVisibility(View.GONE);
    			} else if("gurantee".equals(itemType)) {
    				orderPicksBoxView.setVisibility(View.GONE);
    				
    				pickAnOrderView.setVisibility(View.GONE);
    				guranteePicksBoxView.setVisibility(View.VISIBLE);
    			} else {
    				orderPicksBoxView.setVisibility(View.GONE);
    				
    				pickAnOrderView.setVisibility(View.GONE);
    				guranteePicksBoxView.setVisibility(View.GONE);
    			}
    		} else if(R.id.orderQueryBtn == v.getId() || R.id.orderTuikuanBtn == v.getId()) {
    			// Stores the tag of the pressed button and recolours only its own pair, leaving
    			// the other group untouched.
    			itemSubtype = (String) v.getTag();
    			orderQueryBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    			orderTuikuanBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    			((TextView)v).setTextColor(getResources().getColor(R.color.red));
    		} else if(R.id.guranteeItemBtn == v.getId() || R.id.guranteeSellerBtn == v.getId()) {
    			itemSubtype = (String) v.getTag();
    			guranteeItemBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    			guranteeSellerBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    			((TextView)v).setTextColor(getResources().getColor(R.color.red));
    		} else if(R.id.pickAnOrder == v.getId()) {
    			// The order field works as a button; focusing or typing into it does not fetch
    			// anything.
    			pullOrders();
    		} else if(R.id.saveBtn == v.getId()) {
    			submitData();
    		}
    	}
    };
    
    /**
     * Fetches the user's orders off the UI thread and passes the wrapped result to ordersHandler;
     * failures are only printed, so no pop-up appears.
     */
    private void pullOrders() {
    	new Thread() {
    		@Override
    		public void run() {
    			try {
    				String request = new MyOrdersWS().request(context, null, 0L, pageSize);
    				
    				Message msg = new Message();
    				MsgWrapper.wrap(request, msg);
    				AddWorkSheetActivity.this.ordersHandler.sendMessage(msg);
    			} catch(Exception ex) {
    				ex.printStackTrace();
    			}
    		}
    	}.start();
    }
    
    /**
     * Fills and shows the order pop-up from a JSON array string; selectedOrderId picks which row
     * is drawn as chosen.
     */
    private void parseOrdersData(String orderListData, final String selectedOrderId) {
    	if(Utils.isNullOrEmpty(orderListData)) {
    		Toast.makeText(this, "没有可选择的数据，请稍后重试", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View popupListView = inflater.inflate(R.layout.popup_list_box, null);
		// The dialog is created once, so only the view inflated on the first call becomes its
		// content; later calls reuse it.
		if(popupOrderListDialogView == null) {
			popupOrderListDialogView = new CommonDialog(context, popupListView);
		}
		((TextView) popupOrderListDialogView.findViewById(R.id.popupTitle)).setText(getResources().getString(R.string.pick_orders));
		((LinearLayout) popupOrderListDialogView.findViewById(R.id.closePopupInnerWrapper)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupOrderListDialogView.cancel();
			}				
		});
		
		LinearLayout poplistBox = (LinearLayout) popupOrderListDialogView.findViewById(R.id.popupList);
		View listItem;
		// Clears rows left from an earlier opening so that reopening does not duplicate them.
		poplistBox.removeAllViews();
		
		if(Utils.isNullOrEmpty(orderListData)) {
			popupOrderListDialogView.show();
			return;
		}
		
		try {
			JSONArray orderList = null;
			// A parse failure leaves orderList null, so nothing is added and the dialog is not
			// shown.
			try {
				orderList = new JSONArray(orderListData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(orderList != null && orderList.length() > 0) {
	            for(int i = 0; i < orderList.length(); i++) {
	            	// Each row has its own try, so a row missing one of the keys is skipped while
	            	// the others still appear.
	            	try {
	                    JSONObject row = (JSONObject) orderList.get(i);    
	                    String rId = Utils.toStringValue(row.getString("id"), "");
	                    String orderNo = Utils.toStringValue(row.getString("order_no"), "");
	                    String total = Utils.toStringValue(row.getString("total_amount"), "");
	                    String status = Utils.toStringValue(row.getString("status_text"), "");
	                    String addTime = Utils.toStringValue(row.getString("add_time"), "");
	                    
	                    // For example, order_no A100, total_amount 25.00 and an add_time of T
	                    // produce the label "A100/25.00/T", which is also copied into the order
	                    // field when the row is picked.
	                    final String orderText = orderNo + "/" + total + "/" + addTime;
	                    
	                    listItem = inflater.inflate(R.layout.list_item_box, null);
	                    // The whole row object is kept as the tag so the click handler can read
	                    // its id later.
	                    listItem.setTag(row);
	                    listItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									JSONObject rowJson = (JSONObject) v.getTag();
			                    	orderId = Utils.toStringValue(rowJson.getString("id"), null);
			                    	setOrdersData(orderText);
								} catch(JSONException e) {
									e.printStackTrace();
								}
								popupOrderListDialogView.cancel();
							}
	                    });
	                    
	                    TextView optTxt = (TextView) listItem.findViewById(R.id.optTxt);
	                    optTxt.setText(orderText);
	                    
	                    ImageView goToImage = (ImageView) listItem.findViewById(R.id.goTo);
	                    // Compares with the id captured when the list was built, so a pick made
	                    // while the pop-up is open does not recolour rows until it is reopened.
	                    if(rId.equals(selectedOrderId)) {
	                    	optTxt.setTextColor(getResources().getColor(R.color.red));
	                    	goToImage.setImageResource(R.drawable.yespicked);
	                    } else {
	                    	optTxt.setTextColor(getResources().getColor(R.color.dark_grey));
	                    	goToImage.setImageResource(R.drawable.nopicked);
	                    }
	                    
	                    poplistBox.addView(listItem);
	            	} catch(JSONException e) {
	            		e.printStackTrace();
	            	}
	            }
	            
	            // Shown only when the array has at least one element, even if every row failed to
	            // parse.
	            popupOrderListDialogView.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    private void setOrdersData(String orderInfo) {
		pickAnOrderView.setText(orderInfo);
    }
    
    /**
     * Checks run in a fixed order: type, then subtype for "order" and "gurantee", then feedback
     * presence and length; the first failure shows a toast and stops.
     */
    private void submitData() {
		if(Utils.isNullOrEmpty(itemType)) {
			Toast.makeText(this, "请选择工单类型", Toast.LENGTH_SHORT).show();
			return;
		} else if(("order".equals(itemType) || "gurantee".equals(itemType)) && Utils.isNullOrEmpty(itemSubtype)) {
			Toast.makeText(this, "请选择二级分类", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String _feedback = feedbackDescView.getText().toString().trim();
		if(Utils.isNullOrEmpty(_feedback)) {
			Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return;
		} else if(_feedback.length() > 2000) {
			Toast.makeText(this, "反馈内容最多2000 字符", Toast.LENGTH_SHORT).show();
			feedbackDescView.requestFocus();
			return;
		}
		
		// An "order" sheet without a picked order asks for confirmation first; other types always
		// send an empty order id.
		if("order".equals(itemType)) {
			if(Utils.isNullOrEmpty(orderId)) {
				popuEmptyComfirmDialog(orderId, _feedback);
			} else {
				postData(orderId, _feedback);
			}
		} else {
			postData("", _feedback);
		}
    }
    
    /**
     * Reuses one dialog but rebinds both buttons on every call, so Confirm posts the values from
     * the latest submit attempt.
     */
    private void popuEmptyComfirmDialog(final String orderId, final String feedback) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View confirmDialogView = inflater.inflate(R.layout.confirm_dialog_cc, null);
		if(emptyComfirmDialogView == null) {
			emptyComfirmDialogView = new CommonDialog(context, confirmDialogView);
		}
		
		((TextView) emptyComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.empty_order_notice));
		TextView actCancel = ((TextView) emptyComfirmDialogView.findViewById(R.id.actCancel));
		actCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emptyComfirmDialogView.cancel();
			}				
		});
		
		TextView actConfirm = ((TextView) emptyComfirmDialogView.findViewById(R.id.actConfirm));
		actConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emptyComfirmDialogView.cancel();
				// Posts with the same empty or null orderId that triggered the dialog.
				postData(orderId, feedback);
			}				
		});
		
		emptyComfirmDialogView.show();
    }
    
    /**
     * The toast appears at once; the request then runs on a new thread and its wrapped result goes
     * to postHandler.
     */
    private void postData(final String orderId, final String feedback) {
    	Toast.makeText(this, getResources().getString(R.string.DATA_POSTING), Toast.LENGTH_SHORT).show();
    	new Thread() {
			@Override
			public void run() {
				// itemType and itemSubtype are read from the fields when the thread runs, not when
				// postData is called.
				String request = new AddWorkSheetWS().request(
						context, 
						itemType, 
						itemSubtype, 
						orderId, 
						feedback);
				
				Message msg = new Message();
				MsgWrapper.wrap(request, msg);
				AddWorkSheetActivity.this.postHandler.sendMessage(msg);
			}
    	}.start();
    }
}
