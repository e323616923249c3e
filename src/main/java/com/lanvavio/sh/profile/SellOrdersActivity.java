/*
 * Shows the seller's orders as a paged list, filtered by a status value that comes from the
 * launching intent or from the tab that was clicked. Worker threads call pullData and post the
 * filled Message to the main thread. A first page goes to respHandler, which rebuilds the adapter.
 * Later pages go to moreResultsHandler, which appends rows. Scrolling to the footer while idle
 * calls loadMore, guarded by the loading flag, until the adapter holds itemCount rows. A notice
 * dialog pops up on each launch until its confirm button writes a marker file.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.OrderListAdapterV2;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.webservice.endpoint.profile.SellOrdersWS;

import java.util.HashMap;
import java.util.Map;

public class SellOrdersActivity extends ListActivityBase implements AbsListView.OnScrollListener{
	/**
	 * The activity itself, kept so anonymous listeners and handlers can pass it where a Context is
	 * needed.
	 */
	private final Context context = this;
	
	private ListView listViewView;
	private View loadMoreView;
	private Handler respHandler;
	private Handler moreResultsHandler;
	
	private OrderListAdapterV2 adapter;
	/**
	 * Sent as the "status" request parameter. It is set from the intent extra in onCreate and
	 * replaced by a tab's tag on a tab click.
	 */
	private int status = LesConst.NO;
	/**
	 * Total number of results reported with the first page; loadMore stops requesting once the
	 * adapter count reaches it.
	 */
	private int itemCount = 0;
	/**
	 * True while a next-page request is in flight, so onScrollStateChanged does not start a second
	 * one. moreResultsHandler clears it, and so does loadMore when there is nothing left to fetch.
	 */
	private boolean loading = false;
	/**
	 * Position of the last visible row, footer included, as last reported by onScroll.
	 */
	private int visibleLastIndex = 0;
	/**
	 * Kept from onScroll so readResults can restore the scroll position after appending.
	 */
	private int visibleItemCount;
	private ImageView backBtnView;
	private TextView newOrdersTabView;
	private TextView oldOrdersTabView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout resultListBoxView;
	private ImageView refreshBtnView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private TextView sellerMoneyPolicyBtnView;
	private Button manageBtnView;
	private CommonDialog sellerNoticeDialogView;
	
	/**
	 * A view is inflated on every call, but only the first one is attached to the dialog, together
	 * with its confirm listener.
	 */
	private void popupNoticeDialog(){
		View view = LayoutInflater.from(context).inflate(R.layout.seller_notice_dialog, null);
		if(sellerNoticeDialogView == null){
			sellerNoticeDialogView = new CommonDialog(context, view);
			TextView confirmDialogBtn = (TextView) view.findViewById(R.id.confirmDialogBtn);
			confirmDialogBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sellerNoticeDialogView.dismiss();
					// Writing a non-empty value makes the check in onCreate skip the popup on
					// later launches.
					Utils.saveFile("seller_notice.sh.ini", ""+LesConst.YES);
				}
			});
		}
		sellerNoticeDialogView.show();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_orders);
        Intent intent = getIntent();
        if(intent!=null){
        	String s = intent.getStringExtra("status");
        	status = Utils.toIntValue(s, 0);
        }
        // A missing or empty marker means the notice has not been confirmed yet.
        String sNotice = Utils.readTxtFile("seller_notice.sh.ini");
        if(Utils.isNullOrEmpty(sNotice)){
        	popupNoticeDialog();
        }
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        sellerMoneyPolicyBtnView = (TextView) findViewById(R.id.sellerMoneyPolicyBtn);
        sellerMoneyPolicyBtnView.setOnClickListener(activityListener);
        
        resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
        
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
        manageBtnView = (Button) findViewById(R.id.manageBtn);
        manageBtnView.setOnClickListener(activityListener);
        newOrdersTabView = (TextView)findViewById(R.id.newOrdersTab);
        newOrdersTabView.setOnClickListener(activityListener);
        oldOrdersTabView = (TextView)findViewById(R.id.oldOrdersTab);
        oldOrdersTabView.setOnClickListener(activityListener);
        // Status 1 starts with the old-orders tab highlighted; for any other value the layout's
        // default styling is kept.
        if(status==1){
        	oldOrdersTabView.setBackgroundResource(R.drawable.border_bottom_red);
			oldOrdersTabView.setTextColor(getResources().getColor(R.color.red));
			newOrdersTabView.setBackgroundResource(0);
			newOrdersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
        }
        listViewView = getListView();
        // The footer with the spinning image is added before setListAdapter is first called, which
        // older ListView versions require.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingImg).startAnimation(loadingAnimation);
    	listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        listViewView.setOnItemClickListener(itemClickListener);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        
        // Runs on the main thread for a first-page result and hides the loading box in every case.
        // On failure, a non-empty LOGGED_IN entry returns without showing the failure box. Any
        // exception while reading results, including one wrapped by initAdapter, shows
        // DATA_UNLOADED.
        respHandler = new MessageHandler(){
        	@Override
            public void handleMessage(Message msg) {
        		resultListLoadingBoxView.setVisibility(android.view.View.GONE);
        		try{
            		int what = msg.what;
            		Bundle data = msg.getData();
            		if(what==LesConst.YES){
            			readInitialResults(data);
            		}else{
            			String loggedIn = data.getString(LesConst.LOGGED_IN);
            			if(!Utils.isNullOrEmpty(loggedIn)){
            				return;
            			}else{
            				loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                    		loadFailedBoxView.setVisibility(android.view.View.VISIBLE);
            			}
            		}
            	}catch(Exception ex){
            		loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
            		loadFailedBoxView.setVisibility(android.view.View.VISIBLE);
            	}
			}
        };
        // The footer is hidden and loading is cleared before the result is read, so a failed page
        // can be retried by scrolling to the bottom again. On failure it shows the login window,
        // the server's ERROR_500 text, or a connection message, in that order of preference.
        moreResultsHandler = new MessageHandler(){
        	@Override
            public void handleMessage(Message msg) {
        		try{
            		loadMoreView.setVisibility(View.GONE);
            		loading = false;
            		int what = msg.what;
            		Bundle data = msg.getData();
            		if(what==LesConst.YES){
            			readResults(data);
            		}else{
            			String loggedIn = data.getString(LesConst.LOGGED_IN);
            			if(!Utils.isNullOrEmpty(loggedIn)){
            				popupLoginWindow(null);
            			}else{
            				String errMsg = data.getString(LesConst.ERROR_500);
                    		if(!Utils.isNullOrEmpty(errMsg)){
                    			Toast.makeText(SellOrdersActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    		}else{
                    			Toast.makeText(SellOrdersActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    		}
            			}
            		}
            	}catch(Exception ex){
            		Toast.makeText(SellOrdersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            	}
			}
        };
        
        // The first fetch starts at offset 0 on a worker thread; respHandler receives the result.
        PullThread pullThread = new PullThread();
        pullThread.start();
	}
	/**
	 * Runs on a worker thread and asks for a page of LesConst.TOP_15 rows starting at the given
	 * offset. Exceptions are printed and swallowed, so the caller still sends the message to its
	 * handler.
	 */
	private void pullData(Message message, int start){
		try{
			Map<String, String> reqParams = new HashMap<String, String>();
			reqParams.put("status", status+"");
			MsgWrapper.wrap(new SellOrdersWS().request(context, reqParams, start, LesConst.TOP_15), message);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Also passed to the adapter, so clicks inside rows arrive here too; ids that match no branch
	 * are ignored.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener(){
		public void onClick(View v){
			if(R.id.backBtn==v.getId()){
				back();
			}else if(R.id.newOrdersTab==v.getId()){
				newOrdersTabView.setBackgroundResource(R.drawable.border_bottom_red);
				newOrdersTabView.setTextColor(getResources().getColor(R.color.red));
				oldOrdersTabView.setBackgroundResource(0);
				oldOrdersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				// The tab's tag holds its status value. The list is then refetched from offset 0,
				// and its result replaces the current rows.
				status = Utils.toIntValue(v.getTag());
				PullThread pullThread = new PullThread();
		        pullThread.start();
		        resultListLoadingBoxView.setVisibility(android.view.View.VISIBLE);
			}else if(R.id.oldOrdersTab==v.getId()){
				oldOrdersTabView.setBackgroundResource(R.drawable.border_bottom_red);
				oldOrdersTabView.setTextColor(getResources().getColor(R.color.red));
				newOrdersTabView.setBackgroundResource(0);
				newOrdersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				status = Utils.toIntValue(v.getTag());
				PullThread pullThread = new PullThread();
		        pullThread.start();
		        resultListLoadingBoxView.setVisibility(android.view.View.VISIBLE);
			}else if(R.id.sellerMoneyPolicyBtn==v.getId()){
				Bundle extras = new Bundle();
				extras.putString("url", getResources().getString(R.string.payment_policy_web_link));
				extras.putString("title", getResources().getString(R.string.money_policy));
				Intent intent = new Intent(SellOrdersActivity.this, WebPageActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			}else if(R.id.refreshBtn == v.getId()){
				// Refresh starts a new instance of this activity rather than refetching in place.
				Intent intent = new Intent(SellOrdersActivity.this, SellOrdersActivity.class);
	        	startActivity(intent);
			}else if(R.id.manageBtn == v.getId()){
				Intent intent = new Intent(SellOrdersActivity.this, MyProductsActivity.class);
	        	startActivity(intent);
			}
		}
    };
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			// Each row's tag holds its order id, which is forwarded as "order_id".
			String orderId = (String) view.getTag();
			Bundle extras = new Bundle();
			extras.putString("order_id", orderId);
			Intent intent = new Intent(SellOrdersActivity.this, SellOrderActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
		}
	};
	
	/**
	 * Always fetches the first page and hands it to respHandler, which replaces the list.
	 */
	class PullThread extends Thread{
		@Override
		public void run(){
			Message message = new Message();
			pullData(message, 0);
			respHandler.sendMessage(message);
		}
	}
    
    private void readInitialResults(Bundle data){
    	loadFailedBoxView.setVisibility(android.view.View.GONE);
    	resultListBoxView.setVisibility(android.view.View.VISIBLE);
    	
		// Old rows are cleared first. If the new result list is empty, the cleared adapter stays
		// in place and the no-results box shows when the count is 0.
		if(adapter != null){
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
		}
		// This is the total across all pages, not the size of this page.
		itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		if(itemCount==0){
			noResultsFoundBoxView.setVisibility(android.view.View.VISIBLE);
		}else{
			noResultsFoundBoxView.setVisibility(android.view.View.GONE);
		}
		String attarray = data.getString(AppConst.RESULT_LIST);
		if(!Utils.isNullOrEmpty(attarray)){
			resultListBoxView.setVisibility(android.view.View.VISIBLE);
			initAdapter(data);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
    }
    
    /**
     * Exceptions are passed on to the caller, wrapped in a RuntimeException.
     */
    private void initAdapter(Bundle data){
    	// The adapter builds its first page of rows from the same bundle.
    	try{
    		adapter = new OrderListAdapterV2(context, activityListener, data, false);
			adapter.addViews();
    	}catch(Exception ex){throw new RuntimeException(ex);}
	}
    
    private void readResults(Bundle data){
		String attarray = data.getString(AppConst.RESULT_LIST);
		if(!Utils.isNullOrEmpty(attarray)){
			listItems(data);
			adapter.notifyDataSetChanged();
			// Scrolls the list so the row just below the previously first-visible row is at the
			// top. Example: if the first visible row was 5 and 10 rows were visible,
			// visibleLastIndex is 14, and the selection is 14 - 10 + 2 = 6.
			listViewView.setSelection(visibleLastIndex -visibleItemCount + 2);
		}
    }
    
    private void listItems(Bundle bundle){
    	try{
    		// Failures are rethrown so that moreResultsHandler's catch shows DATA_UNLOADED.
    		adapter.addViews(bundle);
    		adapter.notifyDataSetChanged();
    	}catch(Exception ex){throw new RuntimeException(ex);}
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(adapter == null){
        	return;
        }
        // Example: 15 rows give itemsLastIndex 14, and the footer sits at 15. A load starts only
        // when scrolling stops with row 15 visible and no request is running. It asks from offset
        // 15, the number of rows already held.
        int itemsLastIndex = adapter.getCount() -1;
        // the footer view sits one position after the last item
        int lastIndex = itemsLastIndex +1;
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading){
        	loading = true;
        	loadMore(lastIndex);
        }
    }
    
    public void loadMore(final int start){
    	// Example: with itemCount 40 and 30 rows, it fetches from offset 30. With 40 rows, it
    	// makes no request and resets loading.
    	if(adapter!=null && adapter.getCount()<itemCount){
    		loadMoreView.setVisibility(View.VISIBLE);
    		Thread thread = new Thread(){
    			@Override
    			public void run(){
    				Message message = new Message();
    				pullData(message, start);
    				moreResultsHandler.sendMessage(message);
    			}
    		};
    		thread.start();
    	}else{
    		loading = false;
    	}
    }
}
