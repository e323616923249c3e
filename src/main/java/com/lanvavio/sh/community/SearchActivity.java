/*
 * Shows community item search results as a paged list, with promoted top items cycling in a
 * flipper and optional ad boxes above it. The search criteria (keyword, category, sort, exchange,
 * price and others) come from the launching intent. onCreate binds the views and builds the
 * response handlers, then starts PullThread. PullThread fetches the first page and then the top
 * items in the background, and posts each response to a handler that updates the views. Scrolling
 * to the footer while idle calls loadMore, whose thread posts the next page to moreResultsHandler
 * to be appended. Search, filter and link taps never re-query in place: they start a new
 * SearchActivity whose intent extras carry the rebuilt criteria.
 */
package com.lanvavio.sh.community;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.BchainAdsProductListAdapter;
import com.lanvavio.adapter.JsonColsCommunityItemListAdapter;
import com.lanvavio.adapter.V2ProductListAdapter;
import com.lanvavio.adapter.holder.ColsProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.AboutMembershipActivity;
import com.lanvavio.sh.FeedbackActivity;
import com.lanvavio.sh.FriendSearchHintActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.community.FavItemWS;
import com.lanvavio.sh.webservice.endpoint.community.SearchItemsWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener, so onScroll records the visible range and
 * onScrollStateChanged decides when to fetch the next page.
 */
public class SearchActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	
	private static int windowWidth;
	
	private final Context context = this;
	
	// 等待提示框
	public Dialog progressDialog;
	
	/**
	 * Taken from the DATA_INSERTED extra. It is sent with every page request and carried into any
	 * new search started from the search button.
	 */
	private String proIdNew;
	
	/**
	 * Parsed from the "exchange" extra. It is forwarded to new searches only when it equals YES.
	 */
	private int exchange = LesConst.NO;
	
	private String tag;
	
	private String type = null;
	/**
	 * Read from the intent and used here only to pre-check the matching price toggle in the filter
	 * dialog.
	 */
	private String price;
	
	private String catId = null;
	private String catName = null;
	
	/**
	 * Never read by this screen itself. These values are only forwarded as extras when a new
	 * search is started.
	 */
	private String itemType = null;
	private String recommends = null;
	
	/**
	 * Total result count from the first response. loadMore stops requesting once the next offset
	 * reaches it.
	 */
	private int itemCount = 0;
	
	/**
	 * Footer row with a spinning image. It is shown while a further page is being fetched and
	 * hidden when the answer arrives.
	 */
	private View loadMoreView;
	/**
	 * hasMore turns false once a page returns fewer than TOP_20 items. loading blocks a second
	 * page request while one is in flight.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	
	/**
	 * Stays null until the first page is listed, so onScrollStateChanged ignores scrolling before
	 * that.
	 */
	private JsonColsCommunityItemListAdapter adapter;
    
	/**
	 * Both values are refreshed on every onScroll call. They decide when to load more and where
	 * the list returns after an append.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	
	/**
	 * Built on the first tap of the options box and reused after that.
	 */
	private PopupWindow settingsWindow;
	
	/**
	 * Created on the first filter tap and kept. Its toggles therefore hold their state between
	 * openings.
	 */
	private CommonDialog filterDialogView;
	
	private CommonDialog facetsFilterDialogView;
	
	// 规定主界面内的Views
	private ImageView backBtnView;
	private TextView pageTitleView;
	
	private RelativeLayout optsBtnBoxView;
	
	private ImageView bannerAdView;
	private LinearLayout bchainAdResultsBoxView;
	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;
	
	// searchBox
	private RelativeLayout searchBoxView;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	private TextView filterBtnView;
	
	// loading box
	private LinearLayout dataLoadingBoxView;
	
	// loadingFailed box
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private LinearLayout tabBoxEmptyView;
	private ImageView tabEmptyIconView;
	private TextView tabEmptyView;
	private TextView postNewItemView;
	
	// 首页tabs容器
	private LinearLayout homeTabsWrapView;
	/**
	 * Both come from the intent. They are sent with each page request and carried into new
	 * searches.
	 */
	private String keyword;
	private String sort;
	
	/**
	 * One handler per background request kind. Worker threads send their wrapped responses here so
	 * that view changes happen in handleMessage.
	 */
	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler favItemHandler;
	private Handler pntarAdsHandler;
	private Handler bchainAdsHandler;
	private Handler promotionsHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_community_search);
		
		// When an extra is absent its field keeps the default (null, or NO for exchange). The
		// request and forwarding code below relies on null meaning "not set".
		Intent intent = getIntent();
		if (intent != null) {
			proIdNew = intent.getStringExtra(LesConst.DATA_INSERTED);
			
			keyword = intent.getStringExtra("k");
			sort = intent.getStringExtra("sort");
			exchange = Utils.toIntValue(intent.getStringExtra("exchange"), LesConst.NO);
			price = intent.getStringExtra("price");
			
			tag = intent.getStringExtra("tag");
			
			type = intent.getStringExtra("type");
			catId = intent.getStringExtra("cat_id");
			catName = intent.getStringExtra("cat_name");
			
			recommends = intent.getStringExtra("recommends");
			itemType = intent.getStringExtra("item_type");
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// This category title may later be replaced by a city name if the first response contains
		// one.
		if (null != catName) {
			pageTitleView.setText(catName);
		}
		
		optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
		optsBtnBoxView.setOnClickListener(activityListener);
		
		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		
		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);

		// searchBox
		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		searchInpView.setFocusableInTouchMode(true);
		if (null != keyword) {
			searchInpView.setText(keyword);
		}
		
		filterBtnView = (TextView) findViewById(R.id.filterBtn);
		filterBtnView.setOnClickListener(activityListener);
		
		// loading box
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		
		// loadingFailed box
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		
		// Uses the list field held by the base class. The footer and listeners are attached to it
		// before any adapter is set.
		listViewView = getListView();
		
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation am = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		loadingImg.startAnimation(am);
		// The footer is added before setListAdapter runs in listResults, which older Android
		// versions require for footers.
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);
		
		tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		
		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
		postNewItemView = (TextView) findViewById(R.id.postNewItem);
		postNewItemView.setOnClickListener(activityListener);

		// 首页tabs容器
		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
		
		// Handles the first page. It hides the loading box, then either lists the results or shows
		// the failure box. Any exception thrown while parsing shows the "data unloaded" text
		// instead of propagating.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					searchBoxView.setVisibility(View.VISIBLE);
					
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) {
						parseResults(bundle);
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
		
		// Handles a further page. The footer is hidden and loading cleared before anything else,
		// so a failed page does not block the next attempt.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) {
						String rl = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(rl)) {
							listMoreItems(rl);
							adapter.notifyDataSetChanged();
							// Scrolls back near where the user was. With visibleLastIndex 21 and
							// visibleItemCount 6, the list selects position 17.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2); // 设置选中项
						}
					} else {
						Toast.makeText(SearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Only failures are reported. The icon and count already changed by the click are left as
		// they are.
		favItemHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					if(flag != LesConst.YES) {
						Toast.makeText(SearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// YES hands the bundle to the matching parser. Anything else shows a connection toast, and
		// parser exceptions show the "data unloaded" toast.
		pntarAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) {
						parsePntarAds(bundle);
					} else {
						Toast.makeText(SearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		bchainAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) {
						parseBchainAds(bundle);
					} else {
						Toast.makeText(SearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Failures and exceptions are ignored here, so the top-items flipper simply stays empty.
		promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int flag = msg.what;
					Bundle bundle = msg.getData();
					if (flag == LesConst.YES) {
						parseAppPromotionss(bundle);
					}
				} catch (Exception e) { }
			}
		};

		// Started last, after all handlers are assigned, because its run() sends to respHandler
		// and promotionsHandler.
		PullThread pullThread = new PullThread();
		pullThread.start();
	}

	/**
	 * A blocking network call, so it belongs on a background thread. MsgWrapper.wrap fills the
	 * what flag and the data bundle that pntarAdsHandler reads.
	 */
	protected void loadPntarAds(int page) {
		try {
			String resp = new LoadPntarAdsWS().request(context, page, 2);
			Message message = new Message();
			MsgWrapper.wrap(resp, message);
			pntarAdsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as loadPntarAds, but the result goes to bchainAdsHandler. Errors are only
	 * logged, so no message is sent then.
	 */
	protected void loadBchainAds() {
		try {
			String resp = new LoadBchainAdsWS().request(context, 3);
			Message message = new Message();
			MsgWrapper.wrap(resp, message);
			bchainAdsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parsePntarAds(Bundle bundle) {
		// The "rl" value is a JSON array. If it is missing or empty nothing happens, and malformed
		// JSON is only logged.
		String rl = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(rl)) {
			try {
				JSONArray rlArr = new JSONArray(rl);
				AdsProductListAdapter adapter = new AdsProductListAdapter(context, rlArr, null);
				adapter.addViews();
				List<View> items = adapter.getItems();
				if (items != null && items.size() > 0) {
					if (items.size() > 0) {
						View item = items.get(0);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void parseBchainAds(Bundle bundle) {
		String rl = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(rl)) {
			try {
				JSONArray rlArr = new JSONArray(rl);
				BchainAdsProductListAdapter adapter = new BchainAdsProductListAdapter(context, rlArr);
				adapter.addViews();
				List<View> items = adapter.getItems();
				// Only the first view built by the adapter is placed in the chain-ad box.
				if (items != null && items.size() > 0) {
					bchainAdResultsBoxView.addView(items.get(0));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 拉取关键词【pageNumber】结果
	 * @param msg
	 * @param start
	 */
	private void pullData(Message msg, int start) {
		// A blocking request for TOP_20 items starting at offset start, filtered by category,
		// keyword and sort. If it throws, the error is only logged and msg is sent unfilled, with
		// what left at 0.
		try {
			String resp = new SearchItemsWS().request(context, catId, keyword, sort, proIdNew, start, LesConst.TOP_20);
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析数据
	 * @param bundle
	 */
	private void parseResults(Bundle bundle) {
		// The total count is stored for the paging checks in loadMore.
		itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		String rl = bundle.getString(AppConst.RESULT_LIST);
		
		// The optional "city" entry is a JSON object. Its city_name replaces the page title, and
		// parse errors are only logged.
		String cts = Utils.toStringValue(bundle.get("city"), "");
		if(!Utils.isNullOrEmpty(cts)) {
			try {
				JSONObject city = new JSONObject(cts);
				pageTitleView.setText(city.getString("city_name"));
			} catch (Exception e) {
				e.printStackTrace();	
			}
		}
		
		// A missing list shows the empty tip with the no-results image on the refresh button. A
		// present list, even an empty string, goes to fillInitialResults.
		if (rl == null) {
			loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
			refreshBtnView.setImageResource(R.drawable.no_results);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		} else {
			refreshBtnView.setImageResource(R.drawable.refresh1);
			fillInitialResults(rl);
		}
	}
	
	/**
	 * 填补初始化结果
	 * @param data
	 */
	private void fillInitialResults(String data) {
		if (data != null) {
			tabEmptyIconView.setImageResource(R.drawable.refresh1);
			tabEmptyIconView.setVisibility(View.GONE);
			// 是否能列出数据
			listResults(data);
		} else {
			tabEmptyIconView.setImageResource(R.drawable.no_results);
			tabEmptyIconView.setVisibility(View.VISIBLE);
			tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
			tabEmptyView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 列出查询结果
	 * @param data
	 */
	private void listResults(final String data) {
		// Each call creates a new adapter, so any rows shown before are replaced rather than
		// appended. Empty data shows the empty box with the post-item prompt instead.
		loadFailedBoxView.setVisibility(View.GONE);
		
		if (Utils.isNullOrEmpty(data)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
			tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
			postNewItemView.setText(getResources().getString(R.string.post_community_item));
		} else {
			initAdapter(data);
			this.setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}
	
	private void initAdapter(String data) {
		// Malformed or null data quietly produces an adapter over an empty array.
		JSONArray initArr = new JSONArray();
		if (null != data) {
			try {
				initArr = new JSONArray(data);
			} catch (Exception e) {}
		}

		adapter = new JsonColsCommunityItemListAdapter(context, R.layout.list_item_2cols_box, initArr, activityListener);
	}
	
	private void listMoreItems(String resultList) {
		try {
			// Builds a new array from the current items followed by the new page, then swaps it
			// into the adapter. For example, 20 existing items plus 13 new ones give 33 entries.
			JSONArray initProArr = new JSONArray(resultList);
			JSONArray proArr = adapter.getProArr();
			int keyIndex = proArr == null ? 0 : proArr.length();
			JSONArray moreProArr = new JSONArray();
			for (int i=0; i<keyIndex; i++) {
				moreProArr.put(proArr.get(i));
			}
			for (int i=0; i<initProArr.length(); i++) {
				moreProArr.put(initProArr.get(i));
			}
			adapter.setProArr(moreProArr);
			
			// 拉取数量少于应该得到的数量
			if (initProArr.length() < LesConst.TOP_20) {
				hasMore = false;
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Index of the last visible position, footer included. Example: first visible 14 with 6
		// visible gives 19.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null) {
			return;
		}
		// lastIndex is the footer's position, which equals the adapter's count.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			// The next offset is the footer position doubled. With getCount() 10, lastIndex is 10
			// and start is 20.
			int start = lastIndex * 2;
			
			loadMore(start);
			loading = true;
		}
	}

	public void loadMore(final int start) {
		// Fetches only while the offset is below the total and no short page has arrived. With
		// itemCount 45, start 40 fetches, while start 60 only clears loading.
		if (start < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
	
			// A throwaway thread per page. pullData blocks, and the wrapped message is then handed
			// to moreResultsHandler.
			new Thread() {
				public void run() {
					Message message = new Message();
					pullData(message, start);
					moreResultsHandler.sendMessage(message);
				}
			}.start();
		} else {
			loading = false;
		}
	}
	
	/**
	 * Runs the first-page request and then the top-items request one after the other on one
	 * thread. The flipper is therefore filled only after the first page request has returned.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			// Gives this background thread its own Looper, which is quit once the first page and
			// the promotions have been requested, so loop() returns and the thread ends.
			Looper.prepare();
			
			Message message = new Message();
			// Offset 0 is the first page. Its message is sent before the top items are requested.
			pullData(message, 0);
			respHandler.sendMessage(message);
			
			// 加载最热项
			loadAppPromotions();

			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	protected void loadAppPromotions() {
		try {
			// Asks for TOP_5 top items matching the same category and keyword as the list. Errors
			// are only logged, so no message reaches promotionsHandler then.
			String resp = new ShowTopItemsWS().request(context, catId, keyword, LesConst.TOP_5);
			Message message = new Message();
			MsgWrapper.wrap(resp, message);
			promotionsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseAppPromotionss(Bundle bundle) {
		String rl = bundle.getString("rl");
		if(!Utils.isNullOrEmpty(rl)) {
			// This "rl" is not JSON. It is split on OBJECT_SP into one string per product, and
			// each string is passed to V2ProductListAdapter.
			String[] proArr = rl.split(LesConst.OBJECT_SP);
			V2ProductListAdapter adapter = new V2ProductListAdapter(
					context, rootActivityListener, proArr, false, true);

			adapter.addViews();
			List<View> items = adapter.getItems();
			if (items != null && items.size() > 0) {
				// Every built view is added to the flipper, which then cycles through them
				// automatically.
				for (int i=0; i<items.size(); i++) {
					View item = items.get(i);
					resultsBox4TopView.addView(item);
				}
			}
			
			resultsBox4TopView.startFlipping();
		}
	}

	//================Listeners===============/
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 返回
			if (R.id.backBtn == view.getId()) {
				back();
			} else if (R.id.optsBtnBox == view.getId()) {
				// The popup's views are inflated and wired once. Later taps only show the same
				// window again.
				if (settingsWindow == null) {
					LayoutInflater layoutInflater = LayoutInflater.from(context);
					View popupView = layoutInflater.inflate(R.layout.home_popup_opts, null);
					
					LinearLayout popupOpt1 = (LinearLayout) popupView.findViewById(R.id.popupOpt1);
					popupOpt1.setOnClickListener(activityListener);
					LinearLayout popupOpt3 = (LinearLayout) popupView.findViewById(R.id.popupOpt3);
					popupOpt3.setOnClickListener(activityListener);
					LinearLayout popupOpt4 = (LinearLayout) popupView.findViewById(R.id.popupOpt4);
					popupOpt4.setOnClickListener(activityListener);
					LinearLayout popupOpt5 = (LinearLayout) popupView.findViewById(R.id.popupOpt5);
					popupOpt5.setOnClickListener(activityListener);
					
					settingsWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// A background drawable together with outside-touchable lets a tap outside the
					// popup dismiss it.
					settingsWindow.setBackgroundDrawable(new BitmapDrawable());
					settingsWindow.setFocusable(true);
					settingsWindow.setOutsideTouchable(true);
				}
				// Drops the popup below the options box, shifted 160 pixels to the left.
				settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
				settingsWindow.update();
			} else if(R.id.popupOpt1 == view.getId()) {
				settingsWindow.dismiss();
				
				Resources resources = getResources();
				Drawable drawable = resources.getDrawable(R.drawable.sh_android);
				
				shareTo(drawable);
			} else if(R.id.popupOpt2 == view.getId()) {
				settingsWindow.dismiss();

				Intent intent = new Intent(SearchActivity.this, FriendSearchHintActivity.class);
				startActivity(intent);
			} else if(R.id.popupOpt3 == view.getId()) {
				settingsWindow.dismiss();

				// Adding an item requires login. The shared edit state is cleared first, and a
				// login popup is shown otherwise.
				if(AppConst.userState.isLoggedIn()) {
					AppConst.communityItemEditState.clear();
					Intent intent = new Intent(SearchActivity.this, AddItemActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if(R.id.popupOpt4 == view.getId()) {
				settingsWindow.dismiss();

				Intent intent = new Intent(SearchActivity.this, FeedbackActivity.class);
				startActivity(intent);
			} else if(R.id.popupOpt5 == view.getId()) {
				settingsWindow.dismiss();

				Intent intent = new Intent(SearchActivity.this, AboutMembershipActivity.class);
				startActivity(intent);
			} else if (R.id.searchBtnBox == view.getId() || R.id.refreshBtn == view.getId()) {
				// Search and refresh both start a new SearchActivity. A blank keyword is left out,
				// and every other criterion that is set is carried over as an extra.
				String k = searchInpView.getText().toString().trim();
				
				Bundle bundle = new Bundle();
				if (!Utils.isNullOrEmpty(k)) {
					bundle.putString("k", k);
				}
				
				if(null != proIdNew) {
					bundle.putString(LesConst.DATA_INSERTED, proIdNew);
				}
				
				if(null != sort) {
					bundle.putString("sort", sort);
				}
				
				if (exchange == LesConst.YES) {
					// Sent as a decimal string, which onCreate parses back with toIntValue.
					bundle.putString("exchange", exchange + "");
				}
				
				if(null != type) {
					bundle.putString("type", type);
				}
				
				if(null != itemType) {
					bundle.putString("item_type", itemType);
				}
				
				if(null != catId) {
					bundle.putString("cat_id", catId);
				}
				
				if(null != catName) {
					bundle.putString("cat_name", catName);
				}
				
				if(null != recommends) {
					bundle.putString("recommends", recommends);
				}

				// pageSize comes from the base class and is passed as the "l" extra.
				bundle.putString("l", pageSize + "");
				
				Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.linkItem == view.getId()) {
				Bundle bundle = new Bundle();

				// The tag is colon-separated. "cat:<id>" searches that category and uses the
				// view's text as its name. "tag:<id>:<catId>:<encodedName>" searches the tag with
				// the view's text as keyword, so tag tags need all four parts.
				String data = view.getTag().toString();
				String[] splits = data.split(":");
				String type = splits[0];
				String id = splits[1];
				String word = ((TextView) view).getText().toString();
				
				if("cat".equals(type)) {
					bundle.putString("cat_id", id);
					bundle.putString("cat_name", word);
				} else if("tag".equals(type)) {
					bundle.putString("tag", id);
					bundle.putString("k", word);
					bundle.putString("cat_id", splits[2]);
					bundle.putString("cat_name", Utils.decodeUTF8(splits[3]));
				}
				
				if(null != sort) {
					bundle.putString("sort", sort);
				}
				
				if (exchange == LesConst.YES) {
					bundle.putString("exchange", exchange + "");
				}
				
				bundle.putString("l", pageSize + "");
				
				Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.closeSearchFiltersPopupWrapper == view.getId()) {
				facetsFilterDialogView.cancel();
			} else if (R.id.filterBtn == view.getId()) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				// The dialog is built only from the first inflated view. The controls below are
				// therefore looked up through the dialog, which keeps the same views across
				// openings.
				View facetsSearchView = layoutInflater.inflate(R.layout.search_filter, null);
				
		        if (null == filterDialogView) {
		        	filterDialogView = new CommonDialog(context, facetsSearchView);
		        }
				
				Display defaultDisplay = filterDialogView.getWindow().getWindowManager().getDefaultDisplay();
				int displayWidth = defaultDisplay.getWidth();			
				// Usable width for the rows of toggles. On a 1080-pixel display it is 1015, so
				// each of 4 sort toggles gets 253 pixels.
				int windowWidth = displayWidth - 65;
				
				// order by
				RadioGroup sortByBox = (RadioGroup) filterDialogView.findViewById(R.id.sortByBox);
				sortByBox.setOnCheckedChangeListener(toggleListener);
				int sortByBoxCount = sortByBox.getChildCount();
				for (int i=0; i<sortByBoxCount; i++) {
					ToggleButton toggleBtn = (ToggleButton) sortByBox.getChildAt(i);
					toggleBtn.setWidth(windowWidth / sortByBoxCount);
				
					// The button whose tag equals the current sort (or price) starts checked. All
					// others are cleared explicitly, because the dialog's views are reused.
					if (toggleBtn.getTag().toString().equals(sort)) {
						toggleBtn.setChecked(true);
					} else {
						toggleBtn.setChecked(false);
					}
				}
				
				// Without a current sort, the best-match toggle is checked.
				if (Utils.isNullOrEmpty(sort)) {
					ToggleButton bestMatch = (ToggleButton) filterDialogView.findViewById(R.id.bestMatch);
					bestMatch.setChecked(true);
				}
				
				// 选择价格
				RadioGroup priceBox = (RadioGroup) filterDialogView.findViewById(R.id.priceBox);
				priceBox.setOnCheckedChangeListener(toggleListener);
				int priceBoxCount = priceBox.getChildCount();
				for (int i=0; i<priceBoxCount; i++) {
					ToggleButton toggleBtn = (ToggleButton) priceBox.getChildAt(i);
					toggleBtn.setWidth(windowWidth / priceBoxCount);
				
					// Equality with the whole price string decides which price toggle starts
					// checked.
					if (toggleBtn.getTag().toString().equals(price)) {
						toggleBtn.setChecked(true);
					} else {
						toggleBtn.setChecked(false);
					}
				}

				// 确定、清空
				Button confirmFilterBtn = (Button) filterDialogView.findViewById(R.id.confirmFilter);
				confirmFilterBtn.setWidth(windowWidth / 2);
				confirmFilterBtn.setOnClickListener(activityListener);

				Button cancelFilterBtn = (Button) filterDialogView.findViewById(R.id.cancelFilter);
				cancelFilterBtn.setWidth(windowWidth / 2);
				cancelFilterBtn.setOnClickListener(activityListener);
				
				filterDialogView.show();
			} else if (R.id.confirmFilter == view.getId()) {
				// 收回过滤查询界面
				filterDialogView.cancel();
				
				Bundle bundle = new Bundle();
				
				// 排序
				RadioGroup sortByBox = (RadioGroup) filterDialogView.findViewById(R.id.sortByBox);
				// Buttons checked with setChecked are not tracked by the group, so the checked
				// toggle is looked up directly.
				int checkedButtonId = -1;
				// Takes the id of the last checked toggle. toggleListener normally leaves at most
				// one checked.
				for (int i=0; i<sortByBox.getChildCount(); i++) {
					ToggleButton toggleBtn = (ToggleButton) sortByBox.getChildAt(i);
					if (toggleBtn.isChecked()) {
						checkedButtonId = toggleBtn.getId();
					}
				}
				String sortBy = null;
				// checkedButtonId stays -1 when nothing is checked, so no sort is sent in that
				// case.
				if (checkedButtonId > 0) {
					ToggleButton selectedToggleButton = (ToggleButton) filterDialogView.findViewById(checkedButtonId);
					sortBy = selectedToggleButton.getTag().toString();
				}
				if(!Utils.isNullOrEmpty(sortBy)) {
					bundle.putString("sort", sortBy);
				}
				
				// 选择价格
				StringBuffer price_b = new StringBuffer();
				// Casting to LinearLayout works because RadioGroup extends LinearLayout.
				LinearLayout priceBox = (LinearLayout) filterDialogView.findViewById(R.id.priceBox);
				ToggleButton price1 = (ToggleButton) priceBox.findViewById(R.id.price1);
				if(price1.isChecked()) {
					price_b.append(price1.getTag().toString()).append("|");
				}

				ToggleButton price2 = (ToggleButton) priceBox.findViewById(R.id.price2);
				if(price2.isChecked()) {
					price_b.append(price2.getTag().toString()).append("|");
				}

				ToggleButton price3 = (ToggleButton) priceBox.findViewById(R.id.price3);
				if(price3.isChecked()) {
					price_b.append(price3.getTag().toString()).append("|");
				}
				
				ToggleButton price4 = (ToggleButton) priceBox.findViewById(R.id.price4);
				if(price4.isChecked()) {
					price_b.append(price4.getTag().toString()).append("|");
				}
				
				if(price_b.toString().endsWith("|")) {
					price_b.deleteCharAt(price_b.length()-1);
					bundle.putString("price", price_b.toString());
				}
				
				String k = searchInpView.getText().toString().trim();
				// With neither a keyword nor a category, confirming only closes the dialog. The
				// chosen toggles stay as they are in the reused dialog.
				if(Utils.isNullOrEmpty(k) && Utils.isNullOrEmpty(catId)) {
					return;
				}
				
				if (!Utils.isNullOrEmpty(k)) {
					bundle.putString("k", k);
				}
				
				if (exchange == LesConst.YES) {
					bundle.putString("exchange", exchange + "");
				}
				
				// Unlike the search-button branch, this one also drops empty strings, not only
				// nulls.
				if(!Utils.isNullOrEmpty(type)) {
					bundle.putString("type", type);
				}
				
				if(!Utils.isNullOrEmpty(itemType)) {
					bundle.putString("item_type", itemType);
				}
				
				if(!Utils.isNullOrEmpty(catId)) {
					bundle.putString("cat_id", catId);
				}
				
				if(!Utils.isNullOrEmpty(catName)) {
					bundle.putString("cat_name", catName);
				}
				
				if(!Utils.isNullOrEmpty(recommends)) {
					bundle.putString("recommends", recommends);
				}

				bundle.putString("l", pageSize + "");
				
				Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.cancelFilter == view.getId()) {
				filterDialogView.cancel();
			} else if (R.id.bannerAd == view.getId()) {
				// Opens a distribution page under WEBSITE_ROOT in a browser. The current time in
				// the ran parameter makes each URL distinct.
				Uri uri = Uri.parse(LesConst.WEBSITE_ROOT + "distribution/pageitems?sp=" + AppConst.PNTAR_ADS_SP_ID + "&ran=" + System.currentTimeMillis());
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			} else if (R.id.posterPhoto == view.getId() || R.id.adderPhoto == view.getId() || R.id.posterName == view.getId() ||
					R.id.adderPhoto0 == view.getId() || R.id.posterName0 == view.getId() ||
					R.id.adderPhoto1 == view.getId() || R.id.posterName1 == view.getId()) {
				// These poster and adder views carry the user id as their tag, and it opens that
				// user's home screen.
				String userId = view.getTag().toString();
				
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);

				Intent intent = new Intent(SearchActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == view.getId() || R.id.favsIcon0 == view.getId() || R.id.favsIcon1 == view.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// The tag is "on" or "off" followed by the product id. With "on123" the id is
					// 123, the count drops, for example from 5 to 4, and the tag becomes "off123".
					String shActionTag = view.getTag().toString();
					String proId = shActionTag.replace("on", "").replace("off", "");
					
					// The count view sits beside the icon. Its id depends on the row layout, so
					// the three variants are tried in turn.
					TextView favsCountTitleView = (TextView)((LinearLayout)view.getParent()).findViewById(R.id.favsCount);
					if(favsCountTitleView == null) {
						favsCountTitleView = (TextView)((LinearLayout)view.getParent()).findViewById(R.id.favsCount0);
					}
					if(favsCountTitleView == null) {
						favsCountTitleView = (TextView)((LinearLayout)view.getParent()).findViewById(R.id.favsCount1);
					}
					int favCount = Utils.toIntValue(favsCountTitleView.getText());
					if(shActionTag.startsWith("on")) {
						favsCountTitleView.setText((--favCount) + "");
						((ImageView)view).setImageResource(R.drawable.wish_off);
						((ImageView)view).setTag("off" + proId);
						
						favsCountTitleView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favsCountTitleView.setText("" + (++favCount));
						((ImageView)view).setImageResource(R.drawable.wish_on);
						((ImageView)view).setTag("on" + proId);
						favsCountTitleView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					
					// The UI has already been flipped. The request is sent for both directions,
					// and its result only matters on failure.
					favItem(proId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.shItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
				String proId = null;
				try {
					// The tag must be a String product id. Any failure, including a failed cast,
					// is swallowed and nothing opens.
					proId = (String) view.getTag();
					
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", proId);
					
					Intent intent = new Intent(context, ItemActivity.class);
					intent.putExtras(bundle);
					
					context.startActivity(intent);
				} catch (Exception e) {}
			}
		}
	};

	/**
	 * Makes the ToggleButtons in a RadioGroup behave like radio buttons: after a change, only the
	 * child whose id equals checkedId stays checked.
	 */
	private RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for (int i=0; i<group.getChildCount(); i++) {
				ToggleButton toggleBtn = (ToggleButton) group.getChildAt(i);
				toggleBtn.setChecked(toggleBtn.getId() == checkedId);
			}
		}
	};
	
	/**
	 * Public so the toggles can be bound to it as click handlers. It asks the parent group to
	 * check the tapped toggle, which triggers toggleListener.
	 */
	public void onToggle1(View view) {
		((RadioGroup) view.getParent()).check(view.getId());
	}

	public void onToggle2(View view) {
		((RadioGroup) view.getParent()).check(view.getId());
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Product rows carry either a ColsProductItemListHolder or a plain String id as their
			// tag. Both lead to ItemActivity.
			if (R.id.shItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
				String proId = null;
				if (view.getTag() instanceof ColsProductItemListHolder) {
					ColsProductItemListHolder holder = (ColsProductItemListHolder) view.getTag();
					proId = holder.itemId;
				} else {
					proId = (String) view.getTag();
				}

				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);
				
				Intent intent = new Intent(context, ItemActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else if (R.id.adItem == view.getId()) {
				// An ad row's tag is a URL string, which is opened with ACTION_VIEW.
				Uri uri = Uri.parse((String)view.getTag());
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				context.startActivity(intent);
			}
		}
	};

	private void shareTo(Drawable shimg) {
		// Fixed message text followed by the app's download link under WEBSITE_ROOT. The same text
		// goes into the subject, body, "sms_body" and "Kdescription" extras so every share target
		// finds it.
		String knowledgeDescription = "掌上买卖闲置，就上二手集APP！点击右边链接开始下载："
				+ LesConst.WEBSITE_ROOT + "download/app/android/Secondhand.apk";
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, knowledgeDescription);
		sendIntent.putExtra(Intent.EXTRA_TEXT, knowledgeDescription);
		sendIntent.putExtra("sms_body", knowledgeDescription);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.putExtra("Kdescription", knowledgeDescription);
		sendIntent.setType("text/plain");
		// If no app can take the share, the error is only logged.
		try {
			startActivity(Intent.createChooser(sendIntent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the favourite request on a new thread, and the wrapped result goes to favItemHandler.
	 * The try only covers creating and starting the thread.
	 */
	public void favItem(final String proId) {
		try {
			new Thread() {
				public void run() {
					String resultStr = new FavItemWS().request(context, proId);
					Message message = new Message();
					MsgWrapper.wrap(resultStr, message);
					favItemHandler.sendMessage(message);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
