/*
 * Shows one page of a category's subcategories and adds more pages as the user scrolls to the
 * bottom of the list. onCreate reads the category id and name from the launching Intent, wires the
 * views, adds a load-more footer and starts PullThread. PullThread fetches offset 0 and posts the
 * reply to respHandler, which builds the adapter and records the total count. When scrolling stops
 * on the footer, loadMore fetches the next page on a new thread and posts it to moreCatsHandler.
 * Tapping a row opens either a product search or another instance of this activity for the child
 * category.
 */
package com.lanvavio.sh;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.CategoryListAdapter;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.webservice.endpoint.product.ShowSubCatsWS;

public class CategoryListActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	//Fields and Variables-----------------------------------------------------
	private final Context context = this;
	
	//passed in by calling Intent
	private long catId = 0;
	private String catName = null;

	/**
	 * Its view tag carries the total record count (cat_rc) from the first response, which loadMore
	 * compares against the next offset to decide whether to keep paging.
	 */
	private LinearLayout catListView;
	/**
	 * Footer row of the list, shown while a page request runs. Its list position equals the
	 * adapter count, which onScrollStateChanged uses to detect the bottom.
	 */
	private View loadMoreView;
	private ListView listViewView;
	
	private TextView pageTitleView;
	private ImageView backBtnView;
	private RelativeLayout checkoutBoxView;
	private RelativeLayout searchBtnBoxView;
	private ImageView refreshBtnView;
	private LinearLayout homeTabsWrapView;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	
	private CategoryListAdapter adapter;

	private Handler respHandler;
	private Handler moreCatsHandler;
	
	/**
	 * Last values reported by onScroll; moreCatsHandler uses them to reposition the list after a
	 * page is added.
	 */
	private int visibleItemCount;
	private int visibleLastIndex = 0;
	/**
	 * Set while a page request is in flight so repeated idle scroll events on the footer do not
	 * start a second request.
	 */
	private boolean loadingMore = false;

	//Override methods---------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cat_list);

		//receive data passed in by previous Intent or Activity
		Intent intent = this.getIntent();
		if (intent != null) {
			catId = Utils.toLongValue(intent.getStringExtra("cat_id"), 0);
			catName = Utils.toStringValue(intent.getStringExtra("cat_name"), "");
		}
		
		pageTitleView = (TextView)findViewById(R.id.pageTitle);
		pageTitleView.setText(catName);

		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		checkoutBoxView = (RelativeLayout)findViewById(R.id.checkoutBox);
		checkoutBoxView.setOnClickListener(activityListener);
		
		searchBtnBoxView = (RelativeLayout)findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		
		resultListLoadingBoxView = (LinearLayout)findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		catListView = (LinearLayout)findViewById(R.id.catList);
		
		//for dynamic loading
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

		listViewView = this.getListView();
		// The footer is added here, before setListAdapter runs in respHandler, because older
		// ListView versions reject addFooterView once an adapter is set.
		listViewView.addFooterView(loadMoreView);
		
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		
		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
		inflateBottomNavBar(0, homeTabsWrapView);
		
		//-------------------------------------------------
		//Handler
		//-------------------------------------------------
		respHandler = new MessageHandler(){
			public void handleMessage(Message msg){
				try {
					resultListLoadingBoxView.setVisibility(View.GONE);
					
					int success = msg.what;
					Bundle data = msg.getData();
					if (success == LesConst.YES) {
						int cat_rc = Utils.toIntValue(data.getString("cat_rc"), 0);
						// A missing cat_rc becomes 0 through the given default, and then loadMore
						// never requests another page.
						catListView.setTag(Integer.valueOf(cat_rc));

						String catgs_s = data.getString(LesConst.CATEGORIES);
						// An empty result shows the empty-data notice but still falls through, so
						// initAdapter runs with a null category array.
						if (Utils.isNullOrEmpty(catgs_s)) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
						
						initAdapter(catgs_s);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// The first page, at offset 0, is fetched off the UI thread and its reply goes to
		// respHandler.
		new PullThread().start();
		
		
		moreCatsHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try {					
					// Cleared before anything else, so a failed or empty page still lets the next
					// idle scroll on the footer retry.
					loadingMore = false;
					loadMoreView.setVisibility(View.GONE);

					int success = msg.what;
					Bundle data = msg.getData();
					if (success == LesConst.YES) {
						String catgs_s = data.getString(LesConst.CATEGORIES);
						if (!Utils.isNullOrEmpty(catgs_s)) {
							displayCats(catgs_s);
							adapter.notifyDataSetChanged();
							// Selects the row after the previously first visible one. Example:
							// with visibleLastIndex 21 and visibleItemCount 8, the old first row
							// was 14, so the selection is 15.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); 
						}
					} else {
						Toast.makeText(CategoryListActivity.this, getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(CategoryListActivity.this, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	//------------------------------------
	//-----Methods
	//------------------------------------
	private void pullData(Message msg, int offset) {
		try {
			ShowSubCatsWS showSubCatsWS = new ShowSubCatsWS();
			// An exception is only printed, so the caller still sends the message in whatever
			// state it was left.
			String resp = showSubCatsWS.request(context, ""+catId, offset, LesConst.LIST_PAGE_SIZE);
			MsgWrapper.wrap(resp, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initAdapter(String catgs_s) {
		// Built in the VALUE_SP-separated layout that onItemClick parses: the YES flag, the
		// current category id and the UTF-8 encoded name.
		String adTitle = LesConst.YES + LesConst.VALUE_SP + catId + LesConst.VALUE_SP + Utils.encodeUTF8(catName);
		
		String[] catgs = null;
		if (!Utils.isNullOrEmpty(catgs_s)) {
			// Records are separated by OBJECT_SP; with an empty response catgs stays null.
			catgs = catgs_s.split(LesConst.OBJECT_SP);
		}
		adapter = new CategoryListAdapter(context, adTitle, catgs);
		adapter.addViews();
	}

	private void displayCats(String catgs_s) {
		// Passes the new page to the existing adapter instead of creating a new one.
		String[] catgs = catgs_s.split(LesConst.OBJECT_SP);
		adapter.addViews(catgs);
	}
	
	//------------------------------------
	//-----OnScrollListener
	//------------------------------------
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: rows 10 to 17 on screen give firstVisibleItem 10, visibleItemCount 8 and
		// visibleLastIndex 17.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
		// No adapter exists until the first page arrives, so earlier scroll events are ignored.
		if (adapter == null) {
			return;
		}
		int itemsLastIndex = adapter.getCount() - 1;	//data count for adapter
		int lastIndex = itemsLastIndex + 1;				//data count with loadMoreView
		
		//scrolling stopped with the load more footer visible
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
				&& visibleLastIndex == lastIndex){
			// Example: with 21 adapter items the footer sits at position 21. If scrolling stops
			// with it as the last visible row, loadMore(20) is called.
			loadMore(lastIndex - 1);
		}
	}
	
	public void loadMore(final int offset) {
		// Requires both that no request is in flight and that the offset is still below the total
		// stored on catListView's tag.
		if (!loadingMore && offset < Utils.toIntValue(catListView.getTag())) {
			loadingMore = true;
			loadMoreView.setVisibility(View.VISIBLE);
			//load the next page in the background
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, offset);
					// The worker only fetches; moreCatsHandler, not this thread, touches the
					// views.
					moreCatsHandler.sendMessage(msg);
				}
			}.start();
		}
	}
		
	//------------------------------------
	//-----Thread
	class PullThread extends Thread{
		public void run(){
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}	
	
	//------------------------------------
	//-----Listeners
	//------------------------------------
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.searchBtnBox == v.getId()) {
				Intent intent = new Intent(CategoryListActivity.this, SearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				Bundle extras = new Bundle();
				extras.putString("cat_id", "" + catId);
				extras.putString("cat_name", catName);
				Intent intent = new Intent(CategoryListActivity.this, CategoryListActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			} 
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Views without a tag string are ignored.
			String val = (String)view.getTag();
			if (val == null) {
				return;
			}
			
			// The tag holds a flag, a category id and a UTF-8 encoded name. When the flag equals
			// YES, SearchActivity opens with COMMON_PAGE_SIZE as "l"; otherwise the child category
			// opens in a new instance of this activity.
			String [] vals = val.split(LesConst.VALUE_SP);
			int hasProd = Utils.toIntValue(vals[0]);
			if (LesConst.YES == hasProd) {
				Bundle extras = new Bundle();
				extras.putString("cat_id", vals[1]);
				extras.putString("cat_name",  Utils.decodeUTF8(vals[2]));
				extras.putString("l", ""+LesConst.COMMON_PAGE_SIZE);
				
				Intent intent = new Intent(CategoryListActivity.this, SearchActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			} else {
				Bundle extras = new Bundle();
				extras.putString("cat_id", vals[1]);
				extras.putString("cat_name",  Utils.decodeUTF8(vals[2]));
				
				Intent intent = new Intent(CategoryListActivity.this, CategoryListActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			}
		}
	};
}
