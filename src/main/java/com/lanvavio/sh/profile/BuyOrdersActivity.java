/*
 * Shows the buyer's orders for one status, loading the first page on a background thread and
 * further pages when the user scrolls to the list footer. PullThread and the thread in loadMore
 * both call pullData, which fills a Message from BuyOrdersWS through MsgWrapper and posts it to
 * respHandler for a first page or moreResultsHandler for later pages. Those handlers update the
 * views and the shared adapter. The status field is shared state: the intent extra sets it, tab
 * clicks replace it, and every request sends it.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.webservice.endpoint.profile.BuyOrdersWS;

import java.util.HashMap;
import java.util.Map;

public class BuyOrdersActivity extends ListActivityBase implements AbsListView.OnScrollListener{
	
	/**
	 * Alias of this activity, passed to the web service, the adapter and the animation loader.
	 */
	private final Context context = this;
	
	/**
	 * Order status sent with every request; a value of 1 also selects the old-orders tab styling
	 * in onCreate.
	 */
	private int status = LesConst.NO;
	
	/**
	 *  UI widgets
	 */
    private ImageView backBtnView;
    private TextView buyerMoneyPolicyBtnView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    private LinearLayout resultListLoadingBoxView;
    private LinearLayout resultListBoxView;
    private LinearLayout noResultsFoundBoxView;
    private TextView newOrdersTabView;
    private TextView oldOrdersTabView;
    private Button exploreBtnView;
    
    /**
     * Total order count reported by the server with the first page; loadMore stops once the
     * adapter holds this many rows.
     */
    private int itemCount = 0;
    private OrderListAdapterV2 adapter;
    
    private View loadMoreView;
	private ListView listViewView;

	/**
	 * Set when a load-more request starts, and cleared when its result arrives or loadMore returns
	 * early, so scrolling cannot start a second request meanwhile.
	 */
	private boolean loading = false; 
	
	private int visibleLastIndex = 0; //最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数

	/**
	 * OnCreate
	 */
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_buy_orders);
		
		Intent intent = getIntent();
		if(intent != null){
			// A missing or non-numeric extra falls back to 0, the value passed as the second
			// argument.
			status = Utils.toIntValue(intent.getStringExtra("status"), 0);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		buyerMoneyPolicyBtnView = (TextView) findViewById(R.id.buyerMoneyPolicyBtn);
		buyerMoneyPolicyBtnView.setOnClickListener(activityListener);
		
		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
		
		exploreBtnView = (Button) findViewById(R.id.exploreBtn);
		exploreBtnView.setOnClickListener(activityListener);
		
		newOrdersTabView = (TextView) findViewById(R.id.newOrdersTab);
		newOrdersTabView.setOnClickListener(activityListener);
		
		oldOrdersTabView = (TextView) findViewById(R.id.oldOrdersTab);
		oldOrdersTabView.setOnClickListener(activityListener);
		
		// Only status 1 restyles the tabs here; any other status keeps the layout's default tab
		// styling.
		if(status ==1){
			oldOrdersTabView.setBackgroundResource(R.drawable.border_bottom_red);
    		oldOrdersTabView.setTextColor(getResources().getColor(R.color.red));
    		
    		newOrdersTabView.setBackgroundResource(0);
    		newOrdersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
		}
		
		listViewView = getListView();
		
		// The footer is added here, before any adapter is set, which older Android versions
		// require for addFooterView.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);

		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(hyperspaceJumpAnimation);

		listViewView.addFooterView(loadMoreView);
		
		listViewView.setOnScrollListener(this);
		
		listViewView.setOnItemClickListener(itemClickListener);  
        
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);

    	loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		// Both handlers are assigned before PullThread starts, because its run method posts to
		// respHandler.
		respHandler = new MessageHandler(){
    		public void handleMessage(Message msg){
    			// The loading box is hidden on every outcome, before the result is inspected.
    			resultListLoadingBoxView.setVisibility(View.GONE);
    			try{
    				int success = msg.what;
        			Bundle bundle = msg.getData();

        			if(success == LesConst.YES){
        				readInitialResults(bundle);
        			}else{
        				// A non-empty logged-in value in a failed result means a login is needed,
        				// so the login popup replaces the failure box.
        				String loggedin = bundle.getString(LesConst.LOGGED_IN);
            			if(!Utils.isNullOrEmpty(loggedin)){
    	         			popupLoginWindow(null);
    	         			return;
            			}else{
            				loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                			loadFailedBoxView.setVisibility(View.VISIBLE);
            			}
        			}
        		}catch (Exception e) {
        			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
        			loadFailedBoxView.setVisibility(View.VISIBLE);
    			}
    		}
    	};
    	moreResultsHandler = new MessageHandler(){
    		public void handleMessage(Message msg){
    			try{
    				// The footer and the loading flag are reset before the result is read, so the
    				// next scroll to the bottom can retry even after a failure.
    				loadMoreView.setVisibility(View.GONE);
    				
    				loading = false; //加载完成  
    				
    				int success = msg.what;
        			Bundle bundle = msg.getData();
        			
        			if(success == LesConst.YES){
        				readResults(bundle);
        			}else{
        				String loggedin = bundle.getString(LesConst.LOGGED_IN);
            			if(!Utils.isNullOrEmpty(loggedin)){
    	         			popupLoginWindow(null);
    	         			return;
            			}else{
            				// A server error text takes precedence over the generic connection
            				// message.
            				String msgError = bundle.getString(LesConst.ERROR_500);
                			
                			if(!Utils.isNullOrEmpty(msgError)){
                				Toast.makeText(BuyOrdersActivity.this, msgError, Toast.LENGTH_SHORT).show();
                				return;
                			}else{
                				Toast.makeText(BuyOrdersActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                			}
            			}
        			}
        		}catch (Exception e) {
        			Toast.makeText(BuyOrdersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	
		new PullThread().start();
	}
	
    /**
     * Requests one page of up to TOP_15 orders from offset start for the current status; if the
     * call throws, the trace is printed and msg is still sent by the caller as it stands.
     */
    private void pullData(Message msg, int start){
    	try{
			Map<String, String> map = new HashMap<String, String>();
			map.put("status", status+"");
			
			MsgWrapper.wrap(new BuyOrdersWS().request(context, map, start, LesConst.TOP_15), msg);
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * Always fetches from offset 0, for both the first load and each tab switch.
     */
    class PullThread extends Thread{
		public void run() {
			Message msg = new Message();  
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}	
	}
    
    private Handler respHandler;
    private Handler moreResultsHandler;
    
    /**
     * Rebuilds the list from a first-page result: it empties the old adapter, reads the total
     * count, then builds a new adapter from the bundle.
     */
    private void readInitialResults(Bundle msgBundle){
    	loadFailedBoxView.setVisibility(View.GONE);
    	
    	resultListBoxView.setVisibility(View.VISIBLE);
    	
    	if(adapter != null){
    		adapter.removeAllViews();
    		adapter.notifyDataSetChanged();
    	}

    	itemCount = Utils.toIntValue(msgBundle.getString(AppConst.RESULT_COUNT));
    	
    	// A count of 0 shows the no-results box while the list box stays visible.
    	if(itemCount == 0){
    		noResultsFoundBoxView.setVisibility(View.VISIBLE);
    	}else{
    		noResultsFoundBoxView.setVisibility(View.GONE);
    	}
		
    	// With no list data the old adapter stays empty and no new adapter is built.
    	if(Utils.isNullOrEmpty(msgBundle.getString(AppConst.RESULT_LIST))){
			return;
		}
		
		resultListBoxView.setVisibility(View.VISIBLE);
		
		initAdapter(msgBundle);
		
		setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Creates a fresh adapter that shares activityListener, then fills it from the bundle;
     * exceptions are swallowed here.
     */
    private void initAdapter(Bundle msgBundle){
    	try{
    		adapter =  new OrderListAdapterV2(context, activityListener, msgBundle, false);
    		adapter.addViews();
    		
    	}catch(Exception e){
    		
    	}
    	
    }
    
    /**
     * Appends a later page to the existing adapter and scrolls near where the user was.
     */
    private void readResults(Bundle msgBundle){
    	if(Utils.isNullOrEmpty(msgBundle.getString(AppConst.RESULT_LIST))){
			return;
		}

		listItems(msgBundle);
		
        adapter.notifyDataSetChanged();
        
        // With visibleLastIndex 16 and visibleItemCount 8 this selects position 10, so the view
        // stays close to the old bottom after rows are appended.
        listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
    }
    
    private void listItems(Bundle msgBundle){
    	try{
    		adapter.addViews(msgBundle);
    		adapter.notifyDataSetChanged();
    	}catch(Exception e){
    		
    	}
    }
    
    /**
     * Opens BuyOrderActivity for the tapped row; each row view's tag must be the order id String,
     * or the cast fails.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    	@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String orderId = (String) view.getTag();
            
            Bundle bundle = new Bundle();
     	    bundle.putString("order_id", orderId);
     	    
    		Intent intent = new Intent(BuyOrdersActivity.this, BuyOrderActivity.class);
    		intent.putExtras(bundle);
    		startActivity(intent);
        }
 
    };
    
    /**
     * Shared click handler for the header, tabs and buttons, and also given to the adapter for its
     * row controls.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
	    	
	    	if(R.id.backBtn == v.getId()){
				back();
				
			}else if(R.id.newOrdersTab == v.getId()){
				
				newOrdersTabView.setBackgroundResource(R.drawable.border_bottom_red);
	    		newOrdersTabView.setTextColor(getResources().getColor(R.color.red));
	    		
	    		oldOrdersTabView.setBackgroundResource(0);
	    		oldOrdersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				
	    		// The new status comes from the tab view's tag, and a fresh first-page load is
	    		// then started for it.
	    		status = Utils.toIntValue(v.getTag());
	    		
	    		new PullThread().start();
	    		resultListLoadingBoxView.setVisibility(View.VISIBLE);
	    		
			}else if(R.id.oldOrdersTab == v.getId()){
				
				oldOrdersTabView.setBackgroundResource(R.drawable.border_bottom_red);
	    		oldOrdersTabView.setTextColor(getResources().getColor(R.color.red));
	    		
	    		newOrdersTabView.setBackgroundResource(0);
	    		newOrdersTabView.setTextColor(getResources().getColor(R.color.dark_grey));
				
	    		// Same flow as the new-orders tab, with the highlight reversed.
	    		status = Utils.toIntValue(v.getTag());
	    		
	    		new PullThread().start();
	    		resultListLoadingBoxView.setVisibility(View.VISIBLE);
	    		
			}else if(R.id.buyerMoneyPolicyBtn == v.getId()){
				Bundle bundle = new Bundle();
	        	bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
	        	bundle.putString("title", getResources().getString(R.string.money_policy));
	     	    Intent intent = new Intent(BuyOrdersActivity.this, WebPageActivity.class);
	     	    intent.putExtras(bundle);
	    		startActivity(intent);
			}else if(R.id.refreshBtn == v.getId()){
				// Starts a new instance of this screen with no status extra, so it begins from the
				// fallback status.
				Intent intent = new Intent(BuyOrdersActivity.this, BuyOrdersActivity.class);
	    		startActivity(intent);
				
			}else if(R.id.exploreBtn == v.getId()){
				Bundle bundle = new Bundle();
				// Asks TabMainActivity to open on its "tab0" tab.
				bundle.putString("tab", "tab0");
				
				Intent intent = new Intent(BuyOrdersActivity.this, TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
	    }
	};
	
	/**
	 * Records the scroll position for onScrollStateChanged and readResults.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// With firstVisibleItem 10 and visibleItemCount 6, visibleLastIndex is 15.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Starts loading the next page when scrolling stops with the footer as the last visible item.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 底部
		int backStepCount = 1;
		int cardCount = adapter == null ? 0 : adapter.getCount();
		// bottomIndex equals the adapter's row count, which is the footer's position because the
		// footer follows all rows; with 15 rows it is 15.
		int bottomIndex = cardCount - backStepCount + 1;
		
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == bottomIndex && !loading){  
            loading = true;   
        	
        	// bottomIndex doubles as the start offset, since it equals the number of rows already
        	// loaded.
        	loadMore(bottomIndex);
        } 
	}
    
	/**
	 * Load more data
	 */
	public void loadMore(final int start){
		
		// No first page has been shown yet, so the flag is cleared and nothing is requested.
		if(adapter==null){
			loading = false;
			return;
		}
		
		// With itemCount 15 and 15 rows loaded, nothing more is requested and the flag is cleared.
		if(adapter.getCount() >= itemCount){
			
			loading = false;
			return;
		}
		
		loadMoreView.setVisibility(View.VISIBLE);
		
		// The result goes to moreResultsHandler, which appends the rows rather than replacing
		// them.
		new Thread() {  
            public void run() { 
            	Message msgMobs = new Message();  
            	pullData(msgMobs, start);
            	moreResultsHandler.sendMessage(msgMobs);
            		
            };  
        }.start();    
	}
	
}
