/*
 * Shows the reviews of one product as a paged list that grows as the user scrolls to its end.
 * onCreate reads the product id and name from the launching intent and starts PullThread to fetch
 * the first page from offset 0. On the main thread, respHandler builds BizReviewsAdapter from the
 * returned rows and stores the server's total count as the tag of reviewsBoxView. The scroll
 * callbacks track the last visible position. When scrolling stops on the footer, loadMore fetches
 * the next page from an offset equal to the adapter's row count, and moreReviewsHandler appends
 * it, with the loadingMore flag keeping one page request in flight at a time.
 */
package com.lanvavio.sh.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.BizReviewsAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.product.ShowProductReviewsWS;

public class ProductReviewsActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	private final Context context = this;

	private LinearLayout dataLoadingBoxView, loadFailedBoxView, reviewsBoxView;
	
	/**
	 * Product id read from the "pro_id" string extra with 0 as the default for Utils.toLongValue;
	 * it is sent with every page request.
	 */
	private long proId = 0;
	private String proName = null;
	
	private TextView pageTitleView, loadFailedTextView;
	private ImageView backBtnView, refreshBtnView;
	
	private View loadMoreView;
	private ListView listViewView;
	private BizReviewsAdapter adapter;
	/**
	 * Position of the last visible list item, footer included; onScroll refreshes it and
	 * onScrollStateChanged compares it with the footer's index.
	 */
	private int visibleLastIndex = 0; 
	private int visibleItemCount;
	/**
	 * True from the moment loadMore starts a request until moreReviewsHandler handles its reply,
	 * so further idle scrolls on the footer do not start a second request.
	 */
	private boolean loadingMore = false;
	
	private Handler respHandler, moreReviewsHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_biz_reviews);
		
		Intent intent = getIntent();
        if (intent != null) {
        	proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0);
        	proName = Utils.toStringValue(intent.getStringExtra("pro_name"), "");
        }
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		pageTitleView.setText(proName + "的" + "评价");
		
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		reviewsBoxView = (LinearLayout) findViewById(R.id.reviewsBox);
		
		listViewView = this.getListView();
		
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// The footer sits after every review row, so its list index equals adapter.getCount();
		// onScrollStateChanged relies on that to detect scrolling to the end.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		listViewView.setOnItemClickListener(itemClickListener);

		// Runs on the main thread with the first-page reply; the loading box is hidden first so it
		// disappears on every path, including the failure and exception ones.
		respHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try {
		        	dataLoadingBoxView.setVisibility(View.GONE);
		        	
		        	int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						int total = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT), 0);
						// The total is kept as the view's tag so loadMore can stop once the next
						// offset reaches it.
						reviewsBoxView.setTag(total);
						
						String results = bundle.getString("pro_reviews");
						// With no rows the adapter is never created, so later scroll callbacks
						// find it null and do nothing.
						if (Utils.isNullOrEmpty(results)) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
			        		loadFailedBoxView.setVisibility(View.VISIBLE);
		        			return;
		        		}
		        		
		        		initAdapter(results);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						// A reply whose code is not LesConst.YES is shown as a connection problem
						// and leaves adapter null, which disables paging.
						loadFailedTextView.setText(LesConst.CONN_UNAVAILABLE);
		        		loadFailedBoxView.setVisibility(View.VISIBLE);
					}
	        	} catch(Exception e) {
	        		loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
	        		loadFailedBoxView.setVisibility(View.VISIBLE);
	        	}
			}
		};
		
		// 发送服务器请求
		new PullThread().start();
		
		// Assigning this after PullThread starts is enough because loadMore, which uses it, is
		// reached from onScrollStateChanged only after respHandler has set the adapter on the main
		// thread.
		moreReviewsHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					// The flag is cleared before the reply is examined, so a failed or empty page
					// still allows the next attempt.
					loadingMore = false;
					
		        	int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						String results = bundle.getString("pro_reviews");
						if (!Utils.isNullOrEmpty(results)) {
							listReviews(results);
							adapter.notifyDataSetChanged();
							// Moves the list to one row below the previous first visible row: with
							// visibleLastIndex 20 and visibleItemCount 8, the first visible row
							// was 13 and the selection becomes 14.
							int position = visibleLastIndex - visibleItemCount + 2;
			                listViewView.setSelection(position);
						}
					} else {
						Toast.makeText(ProductReviewsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(ProductReviewsActivity.this, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Loads the first page off the main thread and posts the message to respHandler even when
	 * pullData failed, so the loading box is still hidden.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Requests LesConst.DEFAULT_LIST_SIZE reviews starting at offset start and copies the response
	 * into msg; an exception is only printed, leaving msg without response data, and both callers
	 * send it anyway.
	 */
	private void pullData(Message msg, int start) {
		try {
			String respJson = new ShowProductReviewsWS().request(context, proId, start, LesConst.DEFAULT_LIST_SIZE);
			MsgWrapper.wrap(respJson, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The rows arrive as one string whose records are separated by LesConst.OBJECT_SP; each piece
	 * becomes an entry of a new adapter.
	 */
	private void initAdapter(String results) {
		String[] it = results.split(LesConst.OBJECT_SP);
		adapter = new BizReviewsAdapter(context, null, it);
		adapter.addViews();
	}
	
	/**
	 * Appends the next page's records to the existing adapter, so initAdapter must have run first.
	 */
	private void listReviews(String results) {
		String[] it = results.split(LesConst.OBJECT_SP);
		adapter.addViews(it);
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.bizReviewItem == view.getId()) {
				// A review row carries its review id as its tag, which is forwarded to
				// ProductReviewActivity as "review_id".
				String reviewId = view.getTag().toString();
				
				Bundle bundle = new Bundle();
				bundle.putString("review_id", reviewId);

				Intent intent = new Intent(ProductReviewsActivity.this, ProductReviewActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.refreshBtn == view.getId()) {
				// Starts this activity again with the same product id and name so the new instance
				// repeats the first-page load.
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", "" + proId);
				bundle.putString("pro_name", proName);
				
				Intent intent = new Intent(ProductReviewsActivity.this, ProductReviewsActivity.class);
		        intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        	// Clicks on the footer are ignored; any other row's tag is taken as the review id.
        	if (view == loadMoreView) {
        		return;
        	}
        	String reviewId = view.getTag().toString();
            
            Bundle bundle = new Bundle();
        	bundle.putString("review_id", reviewId);
        	
        	Intent intent = new Intent(ProductReviewsActivity.this, ProductReviewActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
        }
    };
    
    @Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
        // Example: firstVisibleItem 13 with 8 visible items gives visibleLastIndex 20.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		if (adapter == null) {
			return;
		}
		// itemsLastIndex works out to adapter.getCount(), the footer's position; with 10 reviews
		// loaded it is 10, so the check passes when scrolling stops with the footer as the last
		// visible item.
		int size = adapter.getCount() - 1;
        int itemsLastIndex = (size + 1);
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex) {
            loadMore(itemsLastIndex);
        }
	}
	
	public void loadMore(final int start) {
		// The offset must be below the total stored by respHandler: with a total of 25, a request
		// at offset 20 is made, while at offset 25 nothing happens.
		if (!loadingMore && start < Utils.toIntValue(reviewsBoxView.getTag())) {
			loadingMore = true;
			loadMoreView.setVisibility(View.VISIBLE);
			// The network call runs on a plain background thread and hands its reply to
			// moreReviewsHandler for the UI work.
			new Thread() {
	            public void run() {
	            	Message msg = new Message();
	            	pullData(msg, start);
	            	moreReviewsHandler.sendMessage(msg);
	            }
	       }.start();
		}
    }
}
