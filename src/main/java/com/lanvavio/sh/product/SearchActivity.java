/*
 * Shows a paged two-column list of products that match search criteria taken from the launching
 * intent, with a rotating header of top items above it. onCreate reads the criteria into fields,
 * wires the views and builds the handlers, then starts PullThread. PullThread fetches the first
 * page and the top items on a background thread and posts each result to a handler for display.
 * Scrolling until the footer is the last visible row calls loadMore, which fetches the next page
 * at an offset equal to the number of products already held and appends them to the adapter's JSON
 * array. Searching, applying a filter or following a category or tag link never refreshes this
 * screen: each one starts a new SearchActivity whose extras are rebuilt from the fields and views.
 */
package com.lanvavio.sh.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.lanvavio.adapter.JsonColsProductListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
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
import com.lanvavio.sh.webservice.endpoint.product.SearchShWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ListActivityBase implements AbsListView.OnScrollListener {
	
	private static int windowWidth;
	
	/**
	 * Alias for this activity so the anonymous listeners and handlers, and the web-service calls,
	 * can reach it without writing SearchActivity.this.
	 */
	private final Context context = this;
	
	/**
	 * Search criteria read from the intent in onCreate. pullData sends them to SearchShWS, and the
	 * click handlers copy them into the extras of the next search.
	 */
	private String keyword;
	private String price;
	private String sort;
	/**
	 * Flag criteria hold LesConst.NO unless the intent supplies a value. The title compares top
	 * and rare with 1, and the next-search extras include a flag only when it equals LesConst.YES.
	 */
	private int exchange = LesConst.NO;
	private String type = null;
	private String catId = null;
	private String catName = null;
	private String itemType = null;
	private String recommends = null;
	private int top = LesConst.NO;
	private int rare = LesConst.NO;
	
	private String tag;
	/**
	 * Comes from the LesConst.DATA_INSERTED extra. It is passed to every search request and
	 * forwarded when a new search is started from the search box.
	 */
	private String proIdNew;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	private RelativeLayout optsBtnBoxView; 
	private PopupWindow settingsWindow;
	
	private ImageView backBtnView;
	private TextView pageTitleView;
	private TextView postNewItemView;
	
	private RelativeLayout searchBoxView;
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;
	
	private TextView filterBtnView;
	private CommonDialog filterDialogView;
	private CommonDialog facetsFilterDialogView;
	
	/**
	 * Total result count reported by the first page. loadMore stops requesting once the offset
	 * reaches it.
	 */
	private int itemCount = 0;
	/**
	 * Cleared when a page returns fewer than LesConst.TOP_20 items, and never set back to true
	 * within this activity.
	 */
	private boolean hasMore = true;
	/**
	 * Prevents a second page load from starting while one is running. onScrollStateChanged sets
	 * it, and either loadMore's else branch or moreResultsHandler clears it.
	 */
	private boolean loading = false;
	/**
	 * Written by onScroll. visibleLastIndex is the list position of the last visible row, where
	 * the header and footer count as positions.
	 */
	private int visibleItemCount;
	private int visibleLastIndex = 0;
	
	private View headerView;
	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;
	private View loadMoreView;
	private LinearLayout tabBoxEmptyView;
	private ImageView tabEmptyIconView;
	private TextView tabEmptyView;
	
	/**
	 * Stays null until the first page is parsed, so onScrollStateChanged ignores scrolling until
	 * then.
	 */
	private JsonColsProductListAdapter adapter;
	
	/**
	 * Each handler is built in onCreate on the UI thread. Background threads hand results over
	 * through sendMessage, so view changes happen in handleMessage.
	 */
	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler pntarAdsHandler;
	private Handler bchainAdsHandler;
	private Handler promotionsHandler;
	
	private ImageView bannerAdView;
	private LinearLayout bchainAdResultsBoxView;
	
	public Dialog progressDialog;

	/**
	 * Reads the criteria, chooses a title, wires views and listeners and creates the handlers
	 * before starting PullThread. The order matters because the thread posts to respHandler and
	 * promotionsHandler as soon as it has results.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		// An absent extra leaves the matching field null. For exchange, top and rare, LesConst.NO
		// is passed as the fallback to toIntValue.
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
			top = Utils.toIntValue(intent.getStringExtra("top"), LesConst.NO);
			rare = Utils.toIntValue(intent.getStringExtra("rare"), LesConst.NO);
			
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// The first matching rule sets the title: category name, then data type text, recommend,
		// item type, top, rare. For example, with both cat_name "Books" and item_type "buy"
		// present, the title is "Books". parseResults may later replace it with a city title.
		if (catName != null) {
			pageTitleView.setText(catName);
		} else if (type != null) {
			pageTitleView.setText(Utils.getDataTypeText(type));
		} else if (recommends != null) {
			pageTitleView.setText(getResources().getString(R.string.recommend));
		} else if ("buy".equals(itemType)) {
			pageTitleView.setText(getResources().getString(R.string.buy));
		} else if ("auction".equals(itemType)) {
			pageTitleView.setText(getResources().getString(R.string.auction));
		} else if ("free".equals(itemType)) {
			pageTitleView.setText(getResources().getString(R.string.gift_free));
		} else if ("sell".equals(itemType)) {
			pageTitleView.setText(getResources().getString(R.string.sell));
		} else if (top == 1) {
			pageTitleView.setText(getResources().getString(R.string.go_top_ones));
		} else if (rare == 1) {
			pageTitleView.setText(getResources().getString(R.string.rare_ones));
		}
		
		optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
		optsBtnBoxView.setOnClickListener(activityListener);
		
		bannerAdView = (ImageView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		
		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);
		
		searchBoxView = (RelativeLayout) findViewById(R.id.searchBox);
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		
		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		searchInpView.setFocusableInTouchMode(true);
		
		// Pre-fills the box so the next search from this screen starts with the current keyword.
		if (keyword != null) {
			searchInpView.setText(keyword);
		}
		
		filterBtnView = (TextView) findViewById(R.id.filterBtn);
		filterBtnView.setOnClickListener(activityListener);
		
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		// The header view holds the top-items flipper and takes list position 0, so adapter rows
		// start at position 1. The header and the footer are added before setListAdapter runs in
		// listResults.
		headerView = getLayoutInflater().inflate(R.layout.search_header_view, null);
		listViewView.addHeaderView(headerView);
		topItemsTitleView = (TextView) headerView.findViewById(R.id.topItemsTitle);
		resultsBox4TopView = (ViewFlipper) headerView.findViewById(R.id.resultsBox4Top);
		
		// The footer shows a spinning loading image. onScrollStateChanged uses the footer's
		// position as the trigger for loading the next page.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation); 
		ImageView loadingImgView = (ImageView) loadMoreView.findViewById(R.id.loadingImg);
		loadingImgView.startAnimation(animation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		listViewView.setOnItemClickListener(itemClickListener);
		
		tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);
		
		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
		postNewItemView = (TextView) findViewById(R.id.postNewItem);
		postNewItemView.setOnClickListener(activityListener);
		
		// Whatever the status, the loading box is hidden and the search box shown first. Status
		// LesConst.YES goes to parseResults. Any other status shows the connection message, and an
		// exception thrown while parsing shows the data-unloaded message in the same failed box.
		respHandler = new ListActivityBase.MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					searchBoxView.setVisibility(View.VISIBLE);
					int status = msg.what;
					Bundle dataBundle = msg.getData();
					if (status == LesConst.YES) {
						parseResults(dataBundle);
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
		
		// The footer is hidden and loading is cleared before the status is checked. A failed page
		// therefore still lets the next scroll stop try again.
		moreResultsHandler = new ListActivityBase.MessageHandler() {
			

			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int status = msg.what;
					Bundle dataBundle = msg.getData();
					if (status == LesConst.YES) {
						String resultList = dataBundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(resultList)) {
							listMoreItems(resultList);
							adapter.notifyDataSetChanged();
							
							// Moves the selection to one row past the first visible position. For
							// example, with positions 5 to 11 visible, visibleLastIndex is 11 and
							// visibleItemCount is 7, so 11 - 7 + 2 = 6.
							listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
						}
					} else {
						Toast.makeText(SearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Status LesConst.YES hands the bundle to parsePntarAds. Any other status, or an exception
		// during parsing, produces a short toast.
		pntarAdsHandler = new ListActivityBase.MessageHandler() {


			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle dataBundle = msg.getData();
					if (status == LesConst.YES) {
						parsePntarAds(dataBundle);
					} else {
						Toast.makeText(SearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Works like pntarAdsHandler, except that on success it passes the bundle to
		// parseBchainAds.
		bchainAdsHandler = new ListActivityBase.MessageHandler() {


			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle dataBundle = msg.getData();
					if (status == LesConst.YES) {
						parseBchainAds(dataBundle);
					} else {
						Toast.makeText(SearchActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Failures and exceptions are ignored here without any message, so the top-items header
		// simply stays empty.
		promotionsHandler = new ListActivityBase.MessageHandler() {


			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle dataBundle = msg.getData();
					if (status == LesConst.YES) {
						parseAppPromotionss(dataBundle);
					}
				} catch (Exception e) {
				}
			}
		};

		new PullThread().start();
	}
	
	/**
	 * Makes the two initial network calls in order on its own thread. The first page is posted
	 * before the top-items request starts, so the list can appear before the header fills.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
        	Looper.prepare();
        	Message msg = new Message(); 
        	// Offset 0 requests the first page.
        	pullData(msg, 0);
        	respHandler.sendMessage(msg); 
        	loadAppPromotions();
        	Looper.myLooper().quit();
        	Looper.loop();
		}
	}
	
	/**
	 * Makes the ad request on the calling thread and posts the wrapped result to pntarAdsHandler.
	 * An exception is only printed.
	 */
	protected void loadPntarAds(int dataType) {
		try {
			String result = new LoadPntarAdsWS().request(context, dataType, 2);
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			pntarAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like loadPntarAds, but with a fixed data type, and it posts to bchainAdsHandler.
	 */
	protected void loadBchainAds() {
		int dataType = 3;
		try {
			String result = new LoadBchainAdsWS().request(context, dataType);
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			bchainAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the "rl" JSON array into item views through AdsProductListAdapter. If the key is
	 * missing or empty nothing happens, and malformed JSON is only printed.
	 */
	private void parsePntarAds(Bundle dataBundle) {
		String listData = dataBundle.getString("rl");
		if (!Utils.isNullOrEmpty(listData)) {
			try {
				JSONArray jsonArray = new JSONArray(listData);
				AdsProductListAdapter tijListAdapter = new AdsProductListAdapter(context, jsonArray, null); 
				tijListAdapter.addViews(); 
				List<View> itemViews = tijListAdapter.getItems(); 
				if(itemViews != null && itemViews.size()>0) { 
					if (itemViews.size() > 0) {
						View itView = itemViews.get(0); 
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Adds only the first view built from the "rl" array to bchainAdResultsBox, even when the
	 * array holds more items.
	 */
	private void parseBchainAds(Bundle dataBundle) {
		String listData = dataBundle.getString("rl");
		if (!Utils.isNullOrEmpty(listData)) {
			try {
				JSONArray jsonArray = new JSONArray(listData);
				BchainAdsProductListAdapter tijListAdapter = new BchainAdsProductListAdapter(context, jsonArray); 
				tijListAdapter.addViews(); 
				List<View> itemViews = tijListAdapter.getItems(); 
				if(itemViews != null && itemViews.size()>0) { 
					if (itemViews.size() > 0) {
						View itView = itemViews.get(0); 
						bchainAdResultsBoxView.addView(itView);
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Sends every criterion, the start offset and the page size LesConst.TOP_20 in one request. If
	 * the request throws, msg keeps its default what of 0 and an empty bundle, and the receiving
	 * handler's status test decides what the user sees.
	 */
	private void pullData(Message msg, int index) {
		try {
			String result = new SearchShWS().request(context, recommends, itemType, rare, top, catId, keyword, price, sort, type, proIdNew, index, LesConst.TOP_20); 
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The "city" entry is optional. When present, it is parsed as a JSON object and its city_name
	 * replaces the title. A JSON error there is printed and the results are still shown.
	 */
	private void parseResults(Bundle dataBundle) {
		itemCount = Utils.toIntValue(dataBundle.getString(AppConst.RESULT_COUNT));
		String resultList = dataBundle.getString(AppConst.RESULT_LIST);
		String cityStr = Utils.toStringValue(dataBundle.get("city"), "");
		if (!Utils.isNullOrEmpty(cityStr)) {
			try {
				JSONObject cityObj = new JSONObject(cityStr);
				pageTitleView.setText("同城宝贝：" + cityObj.getString("city_name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only a missing result-list key leads here, showing the empty tip with the no-results
		// icon in the failed box. An empty string instead goes through fillInitialResults to
		// listResults, which shows the empty tab box.
		if (resultList == null) {
			loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
			refreshBtnView.setImageResource(R.drawable.no_results);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		} else {
			refreshBtnView.setImageResource(R.drawable.refresh1);
			fillInitialResults(resultList);
		}
	}
	
	/**
	 * Called with a non-null list from parseResults, so it hides the tab's empty icon and passes
	 * the list on to listResults.
	 */
	private void fillInitialResults(String resultList) {
		if (resultList != null) {
			tabEmptyIconView.setImageResource(R.drawable.refresh1);
			tabEmptyIconView.setVisibility(View.GONE);
			listResults(resultList);
		} else {
			tabEmptyIconView.setImageResource(R.drawable.no_results);
			tabEmptyIconView.setVisibility(View.VISIBLE);
            tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
            tabEmptyView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * An empty list shows the empty tab box with a prompt to post an item. Otherwise a new adapter
	 * replaces any earlier one, and the list is scrolled back to the top.
	 */
	private void listResults(String resultList) {
		loadFailedBoxView.setVisibility(View.GONE);
		if (Utils.isNullOrEmpty(resultList)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
            tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
            postNewItemView.setText(getResources().getString(R.string.post_sell_tip));
		} else {
			initAdapter(resultList);
			setListAdapter(adapter); 
			adapter.notifyDataSetChanged(); 
			listViewView.scrollTo(0, 0);
		}
	}
	
	/**
	 * The adapter is built over the parsed array and gets activityListener, so clicks on card
	 * controls arrive there. A parse exception is printed and leaves the adapter field unchanged.
	 */
	private void initAdapter(String resultList) {
		JSONArray newArrayList = null;
		try {
			if (resultList != null) {
				newArrayList = new JSONArray(resultList);
			}
			adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, newArrayList, activityListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends each object of the new page to the array that adapter.getProArr() returns. The
	 * caller then calls notifyDataSetChanged.
	 */
	private void listMoreItems(String resultList) {
		try {
			JSONArray newArray = new JSONArray(resultList);
			JSONArray proArr = adapter.getProArr();
			for (int i = 0; i < newArray.length(); i++) {
				proArr.put(newArray.getJSONObject(i));
			}
			// A page shorter than LesConst.TOP_20 marks the end. A full page that happens to be
			// the last one leaves hasMore true, and in that case loadMore's itemCount check is
			// what stops further requests.
			if (newArray.length() < LesConst.TOP_20) {
				hasMore = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One listener dispatches on view id for the toolbar, the options popup, search, the filter
	 * dialog, the banner and the controls inside product cards.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.optsBtnBox == v.getId()) {
				// The popup is built on first use and then reused. The BitmapDrawable background
				// together with the outside-touchable setting lets a tap outside the window
				// dismiss it.
				if (settingsWindow == null) {
					LayoutInflater layoutInflater = LayoutInflater.from(context);
					View popupView = layoutInflater.inflate(R.layout.home_popup_opts, null);
					LinearLayout opt1 = (LinearLayout) popupView.findViewById(R.id.popupOpt1);
					opt1.setOnClickListener(activityListener);
					LinearLayout opt3 = (LinearLayout) popupView.findViewById(R.id.popupOpt3);
					opt3.setOnClickListener(activityListener);
					LinearLayout opt4 = (LinearLayout) popupView.findViewById(R.id.popupOpt4);
					opt4.setOnClickListener(activityListener);
					LinearLayout opt5 = (LinearLayout) popupView.findViewById(R.id.popupOpt5);
					opt5.setOnClickListener(activityListener);
					settingsWindow = new PopupWindow(popupView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					settingsWindow.setBackgroundDrawable(new BitmapDrawable());
					settingsWindow.setFocusable(true);
					settingsWindow.setOutsideTouchable(true);
				}
				// Drops the popup below the options button, shifted 160 pixels to the left.
				settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
		        settingsWindow.update();
			} else if (R.id.popupOpt1 == v.getId()) {
				settingsWindow.dismiss();
				Drawable shareIcon = getResources().getDrawable(R.drawable.sh_android);
				shareTo(shareIcon);
			} else if (R.id.popupOpt2 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(SearchActivity.this, FriendSearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.popupOpt3 == v.getId()) {
				settingsWindow.dismiss();
				// Adding an item needs a logged-in user. The shared edit state is cleared first so
				// the add screen starts empty. A guest gets the login popup instead.
				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();
					Intent intent = new Intent(SearchActivity.this, AddProductActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.popupOpt4 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(SearchActivity.this, FeedbackActivity.class);
				startActivity(intent);
			} else if (R.id.popupOpt5 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(SearchActivity.this, AboutMembershipActivity.class);
				startActivity(intent);
			} else if (R.id.searchBtnBox == v.getId() || R.id.refreshBtn == v.getId()) {
				// Rebuilds the criteria from non-null fields and from flags equal to LesConst.YES,
				// with the keyword taken from the input box. Price and tag are not carried into
				// the new search.
				String kws = searchInpView.getText().toString().trim();
				Bundle bundle = new Bundle();
				if (!Utils.isNullOrEmpty(kws)) {
					bundle.putString("k", kws);
				}
				if (proIdNew != null) {
					bundle.putString(LesConst.DATA_INSERTED, proIdNew);
				}
				if (sort != null) {
					bundle.putString("sort", sort);
				}
				if (exchange == LesConst.YES) {
					bundle.putString("exchange", exchange+"");
				}
				if (top == LesConst.YES) {
					bundle.putString("top", top+"");
				}
				if (rare == LesConst.YES) {
					bundle.putString("rare", rare+"");
				}
				if (type != null) {
					bundle.putString("type", type);
				}
				if (itemType != null) {
					bundle.putString("item_type", itemType);
				}
				if (catId != null) {
					bundle.putString("cat_id", catId);
				}
				if (catName != null) {
					bundle.putString("cat_name", catName);
				}
				if (recommends != null) {
					bundle.putString("recommends", recommends);
				}
				bundle.putString("l", pageSize+"");
				Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.linkItem == v.getId()) {
				Bundle bundle = new Bundle();
				// The tag is "cat:<id>" or "tag:<value>:<catId>:<encoded catName>". For example,
				// "cat:12" on a link reading "Books" gives cat_id 12 and cat_name "Books". Only
				// sort and exchange are carried over from the current search.
				String tagStr = v.getTag().toString();
				String[] tagStrArr = tagStr.split(":");
				String fieldName = tagStrArr[0];
				String fieldValue = tagStrArr[1];
				String linkText = ((TextView) v).getText().toString();
				if ("cat".equals(fieldName)) {
					bundle.putString("cat_id", fieldValue);
					bundle.putString("cat_name", linkText);
				} else if ("tag".equals(fieldName)) {
					bundle.putString("tag", fieldValue);
					bundle.putString("k", linkText);
					bundle.putString("cat_id", tagStrArr[2]);
					bundle.putString("cat_name", Utils.decodeUTF8(tagStrArr[3]));
				}
				if (sort != null) {
					bundle.putString("sort", sort);
				}
				if (exchange == LesConst.YES) {
					bundle.putString("exchange", exchange+"");
				}
				bundle.putString("l", pageSize+"");
				Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.closeSearchFiltersPopupWrapper == v.getId()) {
				facetsFilterDialogView.cancel();
			} else if (R.id.filterBtn == v.getId()) {
				LayoutInflater factory = LayoutInflater.from(context);
				View filterFormView = factory.inflate(R.layout.search_filter, null);
				if (filterDialogView == null) {
					filterDialogView = new CommonDialog(context, filterFormView);
				}
				// Toggle widths split the screen width minus 65 evenly. For example, a 1080-pixel
				// screen and four toggles give (1080 - 65) / 4 = 253 pixels each. Each toggle is
				// checked only if its tag equals the current sort or price.
				int screenWidth = filterDialogView.getWindow().getWindowManager().getDefaultDisplay().getWidth();
				int buttonWidth = screenWidth - 65;
				RadioGroup sortByBox = (RadioGroup) filterDialogView.findViewById(R.id.sortByBox);
				sortByBox.setOnCheckedChangeListener(toggleListener);
				int boxIcnt = sortByBox.getChildCount();
				for (int i=0; i<boxIcnt; i++) {
					ToggleButton toggleButton = (ToggleButton) sortByBox.getChildAt(i);
					toggleButton.setWidth(buttonWidth/boxIcnt);
					if (toggleButton.getTag().toString().equals(sort)) {
						toggleButton.setChecked(true);
					} else {
						toggleButton.setChecked(false);
					}
				}
				// With no sort chosen, the best-match toggle is checked by default.
				if (Utils.isNullOrEmpty(sort)) {
					ToggleButton bestMatch = (ToggleButton) filterDialogView.findViewById(R.id.bestMatch);
					bestMatch.setChecked(true);
				}
				RadioGroup priceBox = (RadioGroup) filterDialogView.findViewById(R.id.priceBox);
				priceBox.setOnCheckedChangeListener(toggleListener);
				int priceBoxIcnt = priceBox.getChildCount();
				for (int i=0; i<priceBoxIcnt; i++) {
					ToggleButton toggleButton = (ToggleButton) priceBox.getChildAt(i);
					toggleButton.setWidth(buttonWidth/priceBoxIcnt);
					if (toggleButton.getTag().toString().equals(price)) {
						toggleButton.setChecked(true);
					} else {
						toggleButton.setChecked(false);
					}
				}
				
				Button applyFilterBtn = (Button) filterDialogView.findViewById(R.id.confirmFilter);
				applyFilterBtn.setWidth(buttonWidth/2);
				applyFilterBtn.setOnClickListener(activityListener);
				
				Button cancelFilterBtn = (Button) filterDialogView.findViewById(R.id.cancelFilter);
				cancelFilterBtn.setWidth(buttonWidth/2);
				cancelFilterBtn.setOnClickListener(activityListener);
				filterDialogView.show();
			} else if (R.id.confirmFilter == v.getId()) {
				filterDialogView.cancel();
				Bundle bundle = new Bundle();
				RadioGroup sortByBox = (RadioGroup) filterDialogView.findViewById(R.id.sortByBox);
				// The id is compared with 0 because getCheckedRadioButtonId returns -1 when
				// nothing is checked, and in that case no sort extra is added.
				int chkdId = sortByBox.getCheckedRadioButtonId();
				String chkdVal = null;
				if (chkdId > 0) {
					ToggleButton chkdTgl = (ToggleButton) filterDialogView.findViewById(chkdId);
					chkdVal = chkdTgl.getTag().toString();
				}
				if (!Utils.isNullOrEmpty(chkdVal)) {
					bundle.putString("sort", chkdVal);
				}
				// Joins the tags of the checked price toggles with "|" and drops the trailing
				// separator. For example, with price2 and price4 checked, the value is their two
				// tags separated by "|". If none is checked, no price extra is added.
				StringBuffer priceStr = new StringBuffer();
				LinearLayout priceBoxView = (LinearLayout) filterDialogView.findViewById(R.id.priceBox);
				ToggleButton price1BoxView = (ToggleButton) priceBoxView.findViewById(R.id.price1);
				if (price1BoxView.isChecked()) {
					priceStr.append(price1BoxView.getTag().toString());
					priceStr.append("|");
				}
				ToggleButton price2BoxView = (ToggleButton) priceBoxView.findViewById(R.id.price2);
				if (price2BoxView.isChecked()) {
					priceStr.append(price2BoxView.getTag().toString());
					priceStr.append("|");
				}
				ToggleButton price3BoxView = (ToggleButton) priceBoxView.findViewById(R.id.price3);
				if (price3BoxView.isChecked()) {
					priceStr.append(price3BoxView.getTag().toString());
					priceStr.append("|");
				}
				ToggleButton price4BoxView = (ToggleButton) priceBoxView.findViewById(R.id.price4);
				if (price4BoxView.isChecked()) {
					priceStr.append(price4BoxView.getTag().toString());
					priceStr.append("|");
				}
				if (priceStr.toString().endsWith("|")) {
					priceStr.deleteCharAt(priceStr.length()-1);
					bundle.putString("price", priceStr.toString());
				}
				
				String kws = searchInpView.getText().toString().trim();
				// The dialog is already closed at this point, so with neither a keyword nor a
				// category the filter is dropped and no search starts.
				if (Utils.isNullOrEmpty(kws) && Utils.isNullOrEmpty(catId)) {
					return;
				}
				if (!Utils.isNullOrEmpty(kws)) {
					bundle.putString("k", kws);
				}
				if (exchange == LesConst.YES) {
					bundle.putString("exchange", exchange+"");
				}
				if (top == LesConst.YES) {
					bundle.putString("top", top+"");
				}
				if (rare == LesConst.YES) {
					bundle.putString("rare", rare+"");
				}
				if (!Utils.isNullOrEmpty(type)) {
					bundle.putString("type", type);
				}
				if (!Utils.isNullOrEmpty(itemType)) {
					bundle.putString("item_type", itemType);
				}
				if (!Utils.isNullOrEmpty(catId)) {
					bundle.putString("cat_id", catId);
				}
				if (!Utils.isNullOrEmpty(catName)) {
					bundle.putString("cat_name", catName);
				}
				if (!Utils.isNullOrEmpty(recommends)) {
					bundle.putString("recommends", recommends);
				}
				bundle.putString("l", pageSize+"");
				Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.cancelFilter == v.getId()) {
				filterDialogView.cancel();
			} else if (R.id.bannerAd == v.getId()) {
				// The current-time "ran" parameter makes each banner URL distinct.
				Uri uri = Uri.parse(LesConst.WEBSITE_ROOT+"distribution/pageitems?sp="+AppConst.PNTAR_ADS_SP_ID+"&ran="+System.currentTimeMillis());
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			} else if (R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || R.id.posterName == v.getId() || R.id.adderPhoto0 == v.getId() || R.id.posterName0 == v.getId() || R.id.adderPhoto1 == v.getId() || R.id.posterName1 == v.getId()) {
				// The tags on poster photos and names hold the user id that opens that user's home
				// page.
				String poster_uid = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", poster_uid);
				Intent intent = new Intent(SearchActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == v.getId() || R.id.favsIcon0 == v.getId() || R.id.favsIcon1 == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The tag is "on" or "off" followed by the product id. The count is updated on
					// screen before favPro is called. For example, tag "on57" with a count of 3
					// shows 2, switches to the off icon and becomes "off57".
					String newStatus = v.getTag().toString();
					String pro_id = newStatus.replace("on", "").replace("off", "");
			        // Card layouts use different ids for the count, so the three ids are tried in
			        // turn within the icon's parent.
			        TextView favsView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount);
			        if (favsView == null) {
			        	favsView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount0);
			        }
			        if (favsView == null) {
			        	favsView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount1);
			        }
			        int favsCnt = Utils.toIntValue(favsView.getText());
					if (newStatus.startsWith("on")) {
						favsCnt = favsCnt - 1;
						favsView.setText(favsCnt+"");
						((ImageView) v).setImageResource(R.drawable.wish_off);
						((ImageView) v).setTag("off"+pro_id);
						favsView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favsCnt = favsCnt + 1;
						favsView.setText(favsCnt+"");
						((ImageView) v).setImageResource(R.drawable.wish_on);
						((ImageView) v).setTag("on"+pro_id);
						favsView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
                    favPro(pro_id);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.shItem == v.getId() || R.id.colItem0 == v.getId() || R.id.colItem1 == v.getId()) {
				try {
					// The card's tag is used as the product id. Any exception, such as a tag that
					// is not a String, is swallowed and nothing opens.
					String item_id = (String) v.getTag(); 
					Bundle bundle = new Bundle();
					bundle.putString("pro_id", item_id);
					Intent intent = new Intent(context, ProductActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
				}
			}
		} 
	};
	
	/**
	 * Keeps exactly one toggle checked in a group: the one whose id equals checkedId is turned on
	 * and every other child is turned off.
	 */
	private RadioGroup.OnCheckedChangeListener toggleListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int boxIcnt = group.getChildCount();
			for (int i=0; i<boxIcnt; i++) {
				ToggleButton toggleButton = (ToggleButton) group.getChildAt(i);
				if (toggleButton.getId() == checkedId) {
					toggleButton.setChecked(true);
				} else {
					toggleButton.setChecked(false);
				}
			}
		}
	};
	
	/**
	 * Calling check on the parent group fires toggleListener, which makes this toggle the only
	 * checked one in its group.
	 */
	public void onToggle1(View view) {
		RadioGroup group = (RadioGroup) view.getParent();
		group.check(view.getId());
	}
	
	public void onToggle2(View view) {
		RadioGroup group = (RadioGroup) view.getParent();
		group.check(view.getId());
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (R.id.shItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
				String item_id = null;
				// Recycled rows carry a ColsProductItemListHolder as their tag, and other rows
				// carry the id string directly. Both forms yield the product id.
				if (view.getTag() instanceof ColsProductItemListHolder) {
					ColsProductItemListHolder holder = (ColsProductItemListHolder) view.getTag();
					item_id = holder.itemId;
				} else {
					item_id = (String) view.getTag();
				}
				Bundle b = new Bundle();
				b.putString("pro_id", item_id);
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(b);
				context.startActivity(intent);
			} else if (R.id.adItem == view.getId()) {
				// Ad rows carry their target URL as the tag.
				Uri uri = Uri.parse((String) view.getTag());
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				context.startActivity(intent);
			}
		}
	};
	
	/**
	 * Sends the same download message as the subject, the text and the sms_body extra through a
	 * system chooser. If the chooser fails to start, the error is only printed.
	 */
	private void shareTo(Drawable shareIcon) {
		String filePath = LesConst.WEBSITE_ROOT+"download/app/android/Secondhand.apk";
		String shareContent = "掌上买卖闲置，就上二手集APP！点击右边链接开始下载："+filePath;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		intent.putExtra("sms_body", shareContent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", shareContent);
		intent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Example: with first visible position 5 and 7 visible rows, visibleLastIndex is 5 + 7 - 1 =
	 * 11.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Counts list positions as header, then adapter rows, then the footer. With one header
		// and 10 adapter rows, itemsLastIndex is 10 and lastIndex is 11. A page load
		// starts only when position 11 is the last visible one and scrolling has stopped.
		if (adapter == null) {
			return;
		}
		int itemsLastIndex = adapter.getCount()-1+listViewView.getHeaderViewsCount();
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
			// the offset is the count of products already listed
			loadMore(adapter.getProArr().length()); 
			loading = true;
		}
	}
	
	/**
	 * Starts a background page fetch only while the offset is below itemCount and hasMore is true.
	 * For example, with itemCount 45 and 40 products listed, it requests offset 40, and at 45 it
	 * hides the footer and clears loading instead.
	 */
	public void loadMore(final int index) {
		if (index < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() { 
				@Override
				public void run() { 
					Message msg = new Message(); 
					pullData(msg, index);
					moreResultsHandler.sendMessage(msg); 
				} 
			}.start();
		} else {
			loadMoreView.setVisibility(View.GONE);
			loading = false;
		}
	}
	
	/**
	 * Runs on PullThread after the first page and asks for LesConst.TOP_5 top items for the
	 * current category and keyword.
	 */
	protected void loadAppPromotions() {
		try {
			String result = new ShowTopItemsWS().request(context, catId, keyword, LesConst.TOP_5); 
			Message msg = new Message();
			MsgWrapper.wrap(result, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
			
	/**
	 * Each item view is added to the flipper, which then starts rotating them.
	 */
	private void parseAppPromotionss(Bundle dataBundle) {
		// Reads the items from the "rl" entry. Clicks on the views built here go to
		// rootActivityListener rather than to activityListener.
		String list = dataBundle.getString("rl");
        if (!Utils.isNullOrEmpty(list)) {
        	try {
        		JSONArray itemsArr = new JSONArray(list);
			    JsonRowProductListAdapter tijListAdapter = new JsonRowProductListAdapter(context, rootActivityListener, itemsArr, false, true);
				tijListAdapter.addViews();
				List<View> itemViews = tijListAdapter.getItems();
				if (itemViews != null && itemViews.size() > 0) {
					for (int i = 0; i < itemViews.size(); i++) {
						View itView = itemViews.get(i); 
						resultsBox4TopView.addView(itView);
					}
					
				}
				resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}

}
