/*
 * Drives a home screen of product lists. onCreate binds the views to one shared click listener,
 * creates main-thread Handlers, and starts five worker threads at staggered delays (0, 100, 500,
 * 1500 and 2500 ms) to fetch the recommended, navigation, hot, brand and nearby lists. Each worker
 * calls a web-service endpoint, wraps the JSON reply into a Message with MsgWrapper, and posts it
 * to its Handler. The Handler reads the Bundle and runs a read, fill and listResults chain that
 * builds an adapter and reveals the matching section. The tabType field is shared mutable state:
 * workers overwrite it, and later requests and the see-more click read it.
 */
package com.lanvavio.sh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.AppNavAdapter;
import com.lanvavio.adapter.BchainAdsProductListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.adapter.V7ProductListAdapter;
import com.lanvavio.adapter.V8ProductListAdapter;
import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.profile.MyProductFavsActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.AppNavsWS;
import com.lanvavio.sh.webservice.endpoint.HomeWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.product.SearchShWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBrowsedItemsWS;
import com.lanvavio.util.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main3Activity extends ActivityBase {
	
	/**
	 * Format template with a single %d integer slot.
	 */
	private static final String SKIP_TEXT = "点击跳过 %d";
	
	/**
	 * Shown while the first request is pending; showPage and readInitialResults hide it and reveal
	 * mainPageView.
	 */
	private FrameLayout guide0BoxView;
    private RelativeLayout mainPageView;
	private RelativeLayout searchBoxView;
	private EditText searchInpView;
	private ImageView bannerAdView;
	private LinearLayout catsBoxView; 
	private GridView appNavsBoxView;
	private LinearLayout memberNoticeBoxView;
	private LinearLayout hotItemsBoxView;
	private LinearLayout hotItemsListView;
	private TextView goHotItemView;
	private TextView seeMoreHotItemsView;
	private LinearLayout recommendItemsBoxView;
	private TextView seeMoreRecommendItemsView;
	private LinearLayout brandItemsBoxView;
	private TextView seeMoreBrandItemsView;
	private LinearLayout nearbyItemsBoxView;
	private TextView seeMoreNearbyItemsView;
	
	private View loadMoreView;
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	
    private V7ProductListAdapter recommendAdapter;
    private V7ProductListAdapter brandAdapter;
    private V8ProductListAdapter hotAdapter;
    private V7ProductListAdapter nearbyAdapter;
	private AppNavAdapter appNavAdapter;
	private TextView tabEmptyView;
	private ImageView tabEmptyIconView;
	private TextView postNewItemView;
	private LinearLayout bchainAdResultsBoxView;
	private TextView topItemsTitleView;
	private ViewFlipper tabResultsBox4TopView;
	
	private LinearLayout tabBoxEmptyView;

	
	/**
	 * Parsed from the initial response by readInitialResults; a value of 0 makes the membership
	 * notice visible.
	 */
	private int isMember = 0;
	/**
	 * Result count from the initial response, stored as parsed by Utils.toIntValue.
	 */
	private int itemCount = 0;
	private boolean hasMore = true;
	private boolean loading = false;
	/**
	 * Read by pullData, pullTabsData and the seeMoreBox click. pullHotData and pullBrandData
	 * overwrite it with "shop" on their worker threads, and pullNearbyData with "nearby", so after
	 * start-up it holds whichever value was written last.
	 */
	private String tabType = "all";

	/**
	 * Reset to false in onPause.
	 */
	public boolean canJump = false;
	float startX;
	float endX;
	
	
	/**
	 * Each Handler is created on the main thread in onCreate, so its handleMessage runs on the UI
	 * thread even though the matching loader posts from a worker thread.
	 */
	private Handler respHandler;
	private Handler appNavsHandler;
	private Handler hotRespHandler;
	private Handler brandRespHandler;
	private Handler nearbyRespHandler;
	private Handler pntarAdsHandler;
	private Handler bchainAdsHandler;
	private Handler promotionsHandler;
	
	private CommonDialog settingsDialogView;
	private PopupWindow settingsWindow;
	
	/**
	 * Used as the Context for web-service calls, adapters and intents, including inside anonymous
	 * listeners where this would mean the listener.
	 */
	private final Context context = this;
	public Dialog progressDialog;
	private ImageView splashHolder;
	private TextView skipView;
	private ViewGroup container;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Cleared here and set to true by the back key in onKeyDown, so the shared user state
		// reflects whether the home screen was left by exiting.
		AppConst.userState.setExit(false);

    	// The window width is a shared static that is computed only once, by the first activity
    	// that finds it still 0.
    	if(LesConst.windowWidth == 0) {
    		LesConst.windowWidth = Utils.getWindowWidth(this);
    	}
    	
    	guide0BoxView = (FrameLayout)findViewById(R.id.guide0Box);
    	
    	mainPageView = (RelativeLayout)findViewById(R.id.mainPage);
		searchBoxView = (RelativeLayout)findViewById(R.id.searchBox);
		// Every clickable view shares activityListener, which dispatches on the view id.
		searchBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText)findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);
		catsBoxView = (LinearLayout)findViewById(R.id.catsBox);
		catsBoxView.setOnClickListener(activityListener);
		bannerAdView = (ImageView)findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		appNavsBoxView = (GridView)findViewById(R.id.appNavsBox);
		memberNoticeBoxView = (LinearLayout)findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);
		hotItemsBoxView = (LinearLayout)findViewById(R.id.hotItemsBox);
		hotItemsListView = (LinearLayout)findViewById(R.id.hotItemsList);
		goHotItemView = (TextView)findViewById(R.id.goHotItem);
		goHotItemView.setOnClickListener(activityListener);
		seeMoreHotItemsView = (TextView)findViewById(R.id.seeMoreHotItems);
		seeMoreHotItemsView.setOnClickListener(activityListener);
		recommendItemsBoxView = (LinearLayout)findViewById(R.id.recommendItemsBox);
		recommendResultListView = (GridView)findViewById(R.id.recommendResultList);
		seeMoreRecommendItemsView = (TextView)findViewById(R.id.seeMoreRecommendItems);
		seeMoreRecommendItemsView.setOnClickListener(activityListener);
		brandItemsBoxView = (LinearLayout)findViewById(R.id.brandItemsBox);
		brandResultListView = (GridView)findViewById(R.id.brandResultList);
		seeMoreBrandItemsView = (TextView)findViewById(R.id.seeMoreBrandItems);
		seeMoreBrandItemsView.setOnClickListener(activityListener);
		
		nearbyItemsBoxView = (LinearLayout)findViewById(R.id.nearbyItemsBox);
		nearbyResultListView = (GridView)findViewById(R.id.nearbyResultList);
		seeMoreNearbyItemsView = (TextView)findViewById(R.id.seeMoreNearbyItems);
		seeMoreNearbyItemsView.setOnClickListener(activityListener);
		
		tabBoxEmptyView = (LinearLayout)findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView)findViewById(R.id.tabEmpty);
		postNewItemView = (TextView)findViewById(R.id.postNewItem);
		postNewItemView.setOnClickListener(activityListener);
		bchainAdResultsBoxView = (LinearLayout)findViewById(R.id.bchainAdResultsBox);
		topItemsTitleView = (TextView)findViewById(R.id.topItemsTitle);
		tabResultsBox4TopView = (ViewFlipper)findViewById(R.id.tabResultsBox4Top);
		tabEmptyIconView = (ImageView)findViewById(R.id.tabEmptyIcon);
		tabEmptyIconView.setOnClickListener(activityListener);

		// On a YES status the app config is applied at once, and the initial lists are read after
		// 1500 ms. On any other status only the page is revealed after the same delay, so the
		// guide box stays up at least 1.5 s. An exception here shows a toast and leaves the guide
		// box in place.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					final Bundle data = msg.getData();
					if(status == LesConst.YES) {
						udpAppConfig(data);
						// A new Handler made inside handleMessage binds to the main looper, so the
						// delayed Runnable also runs on the UI thread.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								readInitialResults(data);
							}
						}, 1500);
					} else {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								showPage(data);
							}
						}, 1500);
					}
				} catch(Exception e) {
					Toast.makeText(Main3Activity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// A failed status or an exception is dropped silently, so the navigation grid simply stays
		// hidden.
		appNavsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					final Bundle data = msg.getData();
					if(status == LesConst.YES) {
						parseAppNavs(data);
					}
				} catch(Exception e) {
				}
			}
		};
		// Like the brand and nearby handlers below, this ignores failure and exceptions, and the
		// section keeps its initial visibility.
		hotRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					final Bundle data = msg.getData();
					if(status == LesConst.YES) {
						readHotResults(data);
					}
				} catch(Exception e) {
				}
			}
		};
		brandRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					final Bundle data = msg.getData();
					if(status == LesConst.YES) {
						readBrandResults(data);
					}
				} catch(Exception e) {
				}
			}
		};
		nearbyRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					final Bundle data = msg.getData();
					if(status == LesConst.YES) {
						readNearbyResults(data);
					}
				} catch(Exception e) {
				}
			}
		};
		// The threads start only after the five handlers they post to have been assigned; starting
		// them earlier would make sendMessage run on a null field.
		new PullThread().start();
		new PullNavsThread().start();
		new PullHotThread().start();
		new PullBrandThread().start();
		new PullNearbyThread().start();
		
		// Unlike the list handlers, the ad handlers toast on a non-YES status (no connection) and
		// on parse exceptions (data not loaded).
		pntarAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if(status == LesConst.YES) {
						parsePntarAds(data);
					} else {
						Toast.makeText(Main3Activity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(Main3Activity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};		
		bchainAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if(status == LesConst.YES) {
						parseBchainAds(data);
					} else {
						Toast.makeText(Main3Activity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch(Exception e) {
					Toast.makeText(Main3Activity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Only a YES status is acted on; failures and exceptions are ignored.
		promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle data = msg.getData();
					if(status == LesConst.YES) {
						parseAppPromotionss(data);
					}
				} catch(Exception e) {
				}
			}
		};
		
	}

	/**
	 * Blocking network call for worker threads. When tabType is "history" it asks the
	 * browsed-items endpoint for TOP_8 rows; otherwise it asks the tab list for TOP_12. On an
	 * exception the stack trace is printed and msg keeps its default fields, with what left at 0.
	 */
	private void pullData(Message msg, int page) {
		try {
			String jsonStr = null;
			if("history".equals(tabType)) {
				jsonStr = new MyBrowsedItemsWS().request(context, page, LesConst.TOP_8);
			} else {
				jsonStr = new HomeWS().requestTabList(context, tabType, page, LesConst.TOP_12);
			}
			MsgWrapper.wrap(jsonStr, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs without delay, posts page 0 to respHandler, and only then calls silentLogin on this
	 * same worker thread, so the login never holds back the first page.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message resp = new Message();
			pullData(resp, 0);
			respHandler.sendMessage(resp);
			silentLogin();
		}
	}
	
	/**
	 * Runs on the calling thread and blocks on the network, so it must not be called from the UI
	 * thread.
	 */
	private void loadHots() {
		Message resp = new Message();
		pullHotData(resp, 0);
		hotRespHandler.sendMessage(resp);
	}
	
	/**
	 * Sets tabType to "shop" before the request, which changes the tab that later pullData calls
	 * and the seeMoreBox click use. It asks the search endpoint for up to TOP_25 items, passing
	 * "hot" as one of its filter arguments.
	 */
	private void pullHotData(Message msg, int page) {
		tabType = "shop";
		try {
			String jsonStr = null;
			SearchShWS ws = new SearchShWS();
			jsonStr = ws.request(context, null, null, 0, 0, null, null, null, null, "hot", null,
					page, LesConst.TOP_25);
			MsgWrapper.wrap(jsonStr, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void loadBrands() {
		Message resp = new Message();
		pullBrandData(resp, 0);
		brandRespHandler.sendMessage(resp);
	}
	
	/**
	 * Uses the tab-list endpoint with tabType "shop" and a page size of TOP_8; failures leave msg
	 * with its default fields.
	 */
	private void pullBrandData(Message msg, int page) {
		tabType = "shop";
		try {
			String jsonStr = null;
			HomeWS ws = new HomeWS();
			jsonStr = ws.requestTabList(context, tabType, page, LesConst.TOP_8);
			MsgWrapper.wrap(jsonStr, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Waits 1500 ms so this request does not start together with the first page and hot list. An
	 * interrupted sleep is ignored and the load proceeds anyway.
	 */
	class PullBrandThread extends Thread {
		@Override
		public void run() {
			try {
				sleep(1500);
			} catch(Exception e) {
			}
			loadBrands();
		}
	}
	
	private void loadNearby() {
		Message resp = new Message();
		pullNearbyData(resp, 0);
		nearbyRespHandler.sendMessage(resp);
	}
	
	/**
	 * Writes "nearby" into the shared tabType and fetches TOP_24 nearby items for the given page.
	 */
	private void pullNearbyData(Message msg, int page) {
		tabType = "nearby";
		try {
			String jsonStr = null;
			HomeWS ws = new HomeWS();
			jsonStr = ws.requestTabList(context, tabType, page, LesConst.TOP_24);
			MsgWrapper.wrap(jsonStr, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * This is the last list to start, 2500 ms after onCreate.
	 */
	class PullNearbyThread extends Thread {
		@Override
		public void run() {
			try {
				sleep(2500);
			} catch(Exception e) {
			}
			loadNearby();
		}
	}

	/**
	 * Blocking fetch of the top TOP_5 items, delivered to promotionsHandler, which fills the
	 * flipper; it must run off the UI thread.
	 */
	protected void loadAppPromotions() {
		try {
			String jsonStr = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);
    		Message msg = new Message();
    		MsgWrapper.wrap(jsonStr, msg);
    		promotionsHandler.sendMessage(msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocking request for the given page of ads, posted to pntarAdsHandler. Exceptions are only
	 * printed, and then no message is sent.
	 */
	protected void loadPntarAds(int page) {
		try {
			String jsonStr = new LoadPntarAdsWS().request(context, page, 2);
    		Message msg = new Message();
    		MsgWrapper.wrap(jsonStr, msg);
    		pntarAdsHandler.sendMessage(msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the pull helpers, this sends nothing when the request throws, because sendMessage
	 * sits inside the try.
	 */
	private void loadAppNavs() {
		try {
			String jsonStr = new AppNavsWS().request(context);
    		Message msg = new Message();
    		MsgWrapper.wrap(jsonStr, msg);
    		appNavsHandler.sendMessage(msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The result goes to bchainAdsHandler, which attaches at most one ad view.
	 */
	protected void loadBchainAds() {
		try {
			String jsonStr = new LoadBchainAdsWS().request(context, 3);
    		Message msg = new Message();
    		MsgWrapper.wrap(jsonStr, msg);
    		bchainAdsHandler.sendMessage(msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The short 100 ms delay lets the navigation grid arrive soon after the first page request has
	 * started.
	 */
	class PullNavsThread extends Thread {
		@Override
		public void run() {
			try {
				sleep(100);
			} catch(Exception e) {
			}
			loadAppNavs();
		}
	}

	class PullHotThread extends Thread {
		@Override
		public void run() {
			try {
				sleep(500);
			} catch(Exception e) {
			}
			loadHots();
		}
	}

	/**
	 * Same endpoint choice as pullData, but both branches use a page size of TOP_15.
	 */
	private void pullTabsData(Message msg, int page) {
		try {
			String jsonStr = null;
			if("history".equals(tabType)) {
				jsonStr = new MyBrowsedItemsWS().request(context, page, LesConst.TOP_15);
			} else {
				jsonStr = new HomeWS().requestTabList(context, tabType, page, LesConst.TOP_15);
			}
			MsgWrapper.wrap(jsonStr, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * The bundle is ignored; this only swaps the guide box for the main page when the first
	 * request did not succeed.
	 */
	private void showPage(Bundle data) {
		mainPageView.setVisibility(View.VISIBLE);
		guide0BoxView.setVisibility(View.GONE);
	}
	
	/**
	 * A null or empty list leaves the section untouched. Only "hot", "recommend", "shop" and
	 * "nearby" set a section. "hot" has no GridView because its views are added straight into
	 * hotItemsListView, so the item-click listener below is attached only to the three grids.
	 */
	private void listResults(String resultList, String tabType) {
		if(!Utils.isNullOrEmpty(resultList)) {
			LinearLayout resultsBoxView = null;
			GridView listView = null;
			if("hot".equals(tabType)) {
				initHotAdapter(resultList);
				resultsBoxView = hotItemsBoxView;
			} else if("recommend".equals(tabType)) {
				initRecommendAdapter(resultList);
				resultsBoxView = recommendItemsBoxView;
				listView = recommendResultListView;
			} else if("shop".equals(tabType)) {
				initBrandAdapter(resultList);
				resultsBoxView = brandItemsBoxView;
				listView = brandResultListView;
			} else if("nearby".equals(tabType)) {
				initNearbyAdapter(resultList);
				resultsBoxView = nearbyItemsBoxView;
				listView = nearbyResultListView;
			}
			if(listView != null) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						Bundle data = null;
						// A grid cell's tag is either a ProductItemListHolder or the product id
						// string itself, depending on the adapter that built it.
						if(R.id.shItem == v.getId()) {
							String id1 = null;
							if(v.getTag() instanceof ProductItemListHolder) {
								ProductItemListHolder holder = (ProductItemListHolder)v.getTag();
								id1 = holder.itemId;
							} else {
								id1 = (String)v.getTag();
							}
							data = new Bundle();
							data.putString("pro_id", id1);
							Intent intent = new Intent(context, ProductActivity.class);
							intent.putExtras(data);
							context.startActivity(intent);
						} else if(R.id.adItem == v.getId()) {
							// Ad cells carry a URI string as their tag, and any app that handles
							// ACTION_VIEW for that URI opens it.
							String uriString = (String)v.getTag();
							Uri uri = Uri.parse(uriString);  
							Intent intent = new Intent(); 
							intent.setAction("android.intent.action.VIEW");  
							intent.setData(uri); 
							context.startActivity(intent); 
						}
					}
				});
			}
			resultsBoxView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Splits the list on OBJECT_SP and lets the adapter inflate its item views. Instead of binding
	 * the adapter to a list view, it moves each view into hotItemsListView and attaches
	 * activityListener; fillHotResults clears that layout first, so a repeat call does not stack
	 * rows.
	 */
	private void initHotAdapter(String resultList) {
		String[] items = null;
		if(resultList != null) {
			items = resultList.split(LesConst.OBJECT_SP);
		}
		hotAdapter = new V8ProductListAdapter(context, activityListener, rootActivityListener, items, false);
		hotAdapter.addViews();
		hotAdapter.notifyDataSetChanged();
		List<View> viewList = hotAdapter.getItems();
		if(viewList != null && viewList.size() > 0) {
			for(int i = 0; i < viewList.size(); i++) {
				View tabItemView = viewList.get(i);
				tabItemView.setOnClickListener(activityListener);
				hotItemsListView.addView(tabItemView);
			}
		}
	}	
	
	/**
	 * Replaces any previous adapter with a new one over the split items and binds it to the
	 * recommended grid.
	 */
	private void initRecommendAdapter(String resultList) {
		String[] items = null;
		if(resultList != null) {
			items = resultList.split(LesConst.OBJECT_SP);
		}
		recommendAdapter = new V7ProductListAdapter(context, activityListener, rootActivityListener, items, false);
		recommendAdapter.addViews();
		recommendAdapter.notifyDataSetChanged();
		recommendResultListView.setAdapter(recommendAdapter);
	}
	
	
	/**
	 * Same construction as the recommended grid, bound to the brand grid.
	 */
	private void initBrandAdapter(String resultList) {
		String[] items = null;
		if(resultList != null) {
			items = resultList.split(LesConst.OBJECT_SP);
		}
		brandAdapter = new V7ProductListAdapter(context, activityListener, rootActivityListener, items, false);
		brandAdapter.addViews();
		brandAdapter.notifyDataSetChanged();
		brandResultListView.setAdapter(brandAdapter);
	}	
	
	
	/**
	 * Same construction again, bound to the nearby grid.
	 */
	private void initNearbyAdapter(String resultList) {
		String[] items = null;
		if(resultList != null) {
			items = resultList.split(LesConst.OBJECT_SP);
		}
		nearbyAdapter = new V7ProductListAdapter(context, activityListener, rootActivityListener, items, false);
		nearbyAdapter.addViews();
		nearbyAdapter.notifyDataSetChanged();
		nearbyResultListView.setAdapter(nearbyAdapter);
	}	
	

	/**
	 * Each entry of SPONSOR_ADS_URLS splits on VALUE_SP into an image URL [0] and a link [1]. An
	 * index of -1 picks a random entry in 0..length-1. The tag is stored as index + OBJECT_SP +
	 * link, for example 2 and link L give "2" + OBJECT_SP + "L", and the highlightImage click
	 * splits it back and reads tags[1].
	 */
	private void parseSponsorAds(int index) {
		String[] urls = AppConst.SPONSOR_ADS_URLS.split(LesConst.OBJECT_SP);
		if(index == -1) {
			Random rand = new Random();
			index = rand.nextInt(urls.length);
		}
		String[] artical_link = urls[index].split(LesConst.VALUE_SP);
		ImageView sponsorAdView = (ImageView)findViewById(R.id.highlightImage);
		sponsorAdView.setTag(index + LesConst.OBJECT_SP + artical_link[1]);

		loadImage(sponsorAdView, artical_link[0]);
	}
	
	
	/**
	 * Reads the ad list under the "rl" key; a missing or empty value does nothing, and malformed
	 * JSON is only printed.
	 */
	private void parsePntarAds(Bundle data) {
		String rlStr = data.getString("rl");
		if(!Utils.isNullOrEmpty(rlStr)) {
			JSONArray jsons = null;
			try {
				jsons = new JSONArray(rlStr);
				AdsProductListAdapter listAdapter = new AdsProductListAdapter(context, jsons, null);
				listAdapter.addViews();
				List<View> viewList = listAdapter.getItems();
				if(viewList != null && viewList.size() > 0) {
					for(int i = 0; i < Math.min(viewList.size(), 1); i++) {
						View tabItemView = viewList.get(i);
					}
				}
			} catch(JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Each object in the "navs" array must have id, icon_url, name, code and nav_type.
	 * JSONObject.get throws on a missing key, which skips the whole grid and leaves it hidden.
	 */
	private void parseAppNavs(Bundle data) {
		String rlStr = data.getString("navs");
		if(!Utils.isNullOrEmpty(rlStr)) {
			JSONArray jsons = null;
			try {
				jsons = new JSONArray(rlStr);
				// Declared final so the click listener can index it by the clicked position.
				final List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
				for(int i = 0; i < jsons.length(); i++) {
					JSONObject json = (JSONObject)jsons.get(i);
					Map<String, Object> it = new HashMap<String, Object>();
					it.put("id", json.get("id"));
					it.put("image", json.get("icon_url"));
					it.put("title", json.get("name"));
					it.put("code", json.get("code"));
					it.put("nav_type", json.get("nav_type"));
					listitem.add(it);  
				}
				appNavAdapter = new AppNavAdapter(this, listitem);
				appNavsBoxView.setAdapter(appNavAdapter);
				appNavsBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Map<String, Object> nav = listitem.get(position);
						String code = "" + nav.get("code");
						String nav_type = "" + nav.get("nav_type");
						String title = "" + nav.get("title");
						Bundle data = new Bundle();
						// A code such as "12#15" becomes the cat_id "12,15".
						data.putString("cat_id", code.replace("#", ","));
						data.putString("cat_name", title);
						// Only "search" navigation entries react to a click; other nav_type values
						// do nothing.
						if("search".equals(nav_type)) {
							Intent intent = new Intent(Main3Activity.this, SearchActivity.class);
					    	intent.putExtras(data);
					    	startActivity(intent);
						}
					}
				});
				appNavsBoxView.setVisibility(View.VISIBLE);
			} catch(JSONException e1) {
				e1.printStackTrace();
			}
		}
	}	
	
	/**
	 * Parses the "rl" array, and the loop bound Math.min(size, 1) appends at most the first ad
	 * view.
	 */
	private void parseBchainAds(Bundle data) {
		String rlStr = data.getString("rl");
		if(!Utils.isNullOrEmpty(rlStr)) {
			JSONArray jsons = null;
			try {
				jsons = new JSONArray(rlStr);
				BchainAdsProductListAdapter listAdapter = new BchainAdsProductListAdapter(context, jsons);
				listAdapter.addViews();
				List<View> viewList = listAdapter.getItems();
				if(viewList != null && viewList.size() > 0) {
					for(int i = 0; i < Math.min(viewList.size(), 1); i++) {
						View tabItemView = viewList.get(i);
						bchainAdResultsBoxView.addView(tabItemView);
					}
				}
			} catch(JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Every view built from the "rl" array is added to the ViewFlipper. The raw JSON is then saved
	 * synchronously (commit) in the "tabs_results" preferences under tabType + the current minute
	 * in yyyy-MM-dd HH:mm + "-top". Any exception, JSON or storage, is only printed.
	 */
	private void parseAppPromotionss(Bundle data) {
		String rlStr = data.getString("rl");
		if(!Utils.isNullOrEmpty(rlStr)) {
			try {
				JSONArray jsons = new JSONArray(rlStr);
				
				JsonRowProductListAdapter topAdapter = new JsonRowProductListAdapter(context, 
						rootActivityListener, jsons, false, true);
	            topAdapter.addViews();
	            List<View> viewList = topAdapter.getItems();
	            if(viewList != null && viewList.size() > 0) {
	            	for(int i = 0; i < viewList.size(); i++) {
	            		tabResultsBox4TopView.addView(viewList.get(i));
	            	}
				}

				String key = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
				SharedPreferences checkPref = getSharedPreferences("tabs_results", 0);
				checkPref.edit().putString(tabType + key + "-top", rlStr).commit();
			} catch(Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	
	/**
	 * Leaving the foreground clears canJump.
	 */
	@Override
    protected void onPause() {
    	super.onPause();
    	canJump = false;
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Goes to TabMainActivity with "tab0" selected rather than rebuilding this screen in place.
	 */
	@Override
	protected void reloadPage() {
		Bundle data = new Bundle();
		data.putString("tab", "tab0");
		Intent intent = new Intent(this, TabMainActivity.class);
		intent.putExtras(data);
		startActivity(intent);
	}
	
	
	/**
	 * Builds a plain-text share of a fixed message that points to the app download path under
	 * WEBSITE_ROOT. The same text goes into the subject, text, sms_body and Kdescription extras so
	 * different targets pick it up. Failures to start the chooser are printed; the drawable
	 * argument is not read.
	 */
	private void shareTo(Drawable drawable) {
		String title = "掌上买卖闲置，就上二手集APP！点击右边链接开始下载：" + LesConst.WEBSITE_ROOT + "download/app/android/Secondhand.apk";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title);  
		intent.putExtra("sms_body", title);  
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", title);
		intent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getDrawable always returns null, so Html renders no inline image. The downloaded drawable is
	 * only passed to shareTo once the background fetch finishes.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context c;
		TextView textView;

		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null) {
					shareTo(result);
				}
			}
			
			@Override
			protected Drawable doInBackground(String... arg0) {
				String source = arg0[0];
				return fetchDrawable(source);
			}

			/**
			 * Opens the URL stream, decodes it into a Drawable, converts that to a Bitmap and
			 * wraps it again. Any exception returns null after the finally block closes the
			 * stream.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				InputStream is = null;
				try {
					URL url = new URL(urlString);  
					
					is = url.openStream();
					Bitmap bitmap = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(c.getResources(), null, is, "", null));
					maxZoom(bitmap);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return null;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
						}
					}
				}
				// Scale down to fit the default bounds, never scale up
				Rect mRect = getDefaultImageBounds(c);
				int w = mRect.width();
				int h = mRect.height();
				// For screen width 1080 the bounds are 1080x810. A 2160x810 image gives ratios 2.0
				// and 1.0, so ratio 2 and bounds of 1080x405. A 500x300 image gives ratios under
				// 1, clamped to 1, so it keeps 500x300.
				double ratio = Math.max(1.0 * drawable.getIntrinsicWidth() / w,
						1.0 * drawable.getIntrinsicHeight() / h);
				ratio = ratio < 1 ? 1 : ratio;
				drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / ratio),
						(int) (drawable.getIntrinsicHeight() / ratio));
				return drawable;
			}
		}

		public URLImageGetter(Context context, TextView textView) {
			this.c = context;
			this.textView = textView;
		}

		/**
		 * The cast requires that the context be an Activity. Height is three quarters of the width
		 * in integer math, for example 1080 gives 810.
		 */
		public Rect getDefaultImageBounds(Context context) {
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = width * 3 / 4;
			return new Rect(0, 0, width, height);
		}

		@Override
		public Drawable getDrawable(String source) {
			new ImageGetterAsyncTask().execute(source);
			return null;
		}
	}	

	/**
	 * Back sets the exit flag, finishes this activity and consumes the event. Other keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			AppConst.userState.setExit(true);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}			
	
	/**
	 * Passes only the latest-version string to updateVersion; other config fields in the bundle
	 * are not used here.
	 */
	private void udpAppConfig(Bundle data) {
		updateVersion(data.getString(AppConst.LATEST_VERSION));
	}

	/**
	 * Runs 1500 ms after a successful first reply. It reveals the page, shows the membership
	 * notice only when IS_MEMBER parses to 0 (otherwise the notice keeps its layout visibility),
	 * stores the count and fills the recommended grid.
	 */
	private void readInitialResults(Bundle data) {
    	mainPageView.setVisibility(View.VISIBLE);
    	guide0BoxView.setVisibility(View.GONE);
		isMember = Utils.toIntValue(data.getString(AppConst.IS_MEMBER));
		if(isMember == 0) {
			memberNoticeBoxView.setVisibility(View.VISIBLE);
		}
    	String countStr = data.getString(AppConst.RESULT_COUNT);
    	itemCount = Utils.toIntValue(countStr);
    	String resultList = data.getString(AppConst.RESULT_LIST);
    	fillInitialResults(resultList);
	}	
	
	/**
	 * Old views are removed before the new list is laid out. A null list leaves the grid empty
	 * rather than keeping stale items.
	 */
	private void fillInitialResults(String resultList) {
		if(recommendAdapter != null) {
			recommendAdapter.removeAllViews();
			recommendAdapter.notifyDataSetChanged();
			recommendResultListView.invalidate();
		}
		if(resultList != null) {
			listResults(resultList, "recommend");
		}

	}

	private void readHotResults(Bundle data) {
    	String resultList = data.getString(AppConst.RESULT_LIST);
    	fillHotResults(resultList);
	}	
	
	/**
	 * Clears the hand-built rows first, because initHotAdapter appends views rather than swapping
	 * an adapter.
	 */
	private void fillHotResults(String resultList) {
		if(hotItemsListView.getChildCount() > 0) {
			hotItemsListView.removeAllViews();
		}
		if(resultList != null) {
			listResults(resultList, "hot");
		}
	}
	
	private void readBrandResults(Bundle data) {
    	String resultList = data.getString(AppConst.RESULT_LIST);
    	fillBrandResults(resultList);
	}	
	
	/**
	 * Same clear-then-list order as the recommended grid, with "shop" as the section key.
	 */
	private void fillBrandResults(String resultList) {
		if(brandAdapter != null) {
			brandAdapter.removeAllViews();
			brandAdapter.notifyDataSetChanged();
			brandResultListView.invalidate();
		}
		if(resultList != null) {
			listResults(resultList, "shop");
		}
	}

	private void readNearbyResults(Bundle data) {
    	String resultList = data.getString(AppConst.RESULT_LIST);
    	fillNearbyResults(resultList);
	}	
	
	/**
	 * Same clear-then-list order for the nearby grid.
	 */
	private void fillNearbyResults(String resultList) {
		if(nearbyAdapter != null) {
			nearbyAdapter.removeAllViews();
			nearbyAdapter.notifyDataSetChanged();
			nearbyResultListView.invalidate();
		}
		if(resultList != null) {
			listResults(resultList, "nearby");
		}
	}
	
	
	/**
	 * Each option dismisses settingsDialogView before navigating, so that dialog must exist
	 * whenever these buttons can be clicked.
	 */
	protected View.OnClickListener settingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.popupOpt0 == v.getId()) {
				settingsDialogView.dismiss();
            	Intent intent = new Intent(Main3Activity.this, MyProductFavsActivity.class);
            	startActivity(intent);
			} else if(R.id.popupOpt1 == v.getId()) {
				settingsDialogView.dismiss();
				Bundle data = new Bundle();
				data.putString("tab", "tab1");
	        	Intent intent = new Intent(Main3Activity.this, TabMainActivity.class);
	        	intent.putExtras(data);
	        	startActivity(intent);
			} else if(R.id.popupOpt2 == v.getId()) {
				settingsDialogView.dismiss();
            	Intent intent = new Intent(Main3Activity.this, MyProductsActivity.class);
            	startActivity(intent);
			}
		}
	};	

	/**
	 * The first matching id wins, so when an id is tested twice only the earlier branch runs.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(R.id.signupBtn == v.getId()) {
				Intent intent = new Intent(Main3Activity.this, LoginOptionsActivity.class);
				startActivity(intent);
			} else if(R.id.loginBtn == v.getId()) {
				Intent intent = new Intent(Main3Activity.this, LoginActivity.class);
				startActivity(intent);
			} else if(R.id.searchBtnBox == v.getId() || 
					R.id.searchInp == v.getId() || 
					R.id.searchBox == v.getId()) {
				Intent intent = new Intent(Main3Activity.this, SearchHintActivity.class);
				startActivity(intent);
			} else if(R.id.catsBox == v.getId()) {
				Intent intent = new Intent(Main3Activity.this, CategoryNavActivity.class);
				startActivity(intent);
			} else if(R.id.highlightImage == v.getId()) {
				// The tag has the form index + OBJECT_SP + link set by parseSponsorAds; an empty
				// tag means no ad was loaded, so nothing opens.
				String tag = (String) v.getTag();
				if(Utils.isNullOrEmpty(tag)) {
					return;
				}
				String[] tags = tag.split(LesConst.OBJECT_SP);
				Bundle data = new Bundle();
	        	data.putString("article_link", tags[1]);
	        	Intent intent = new Intent(Main3Activity.this, SponsorPageActivity.class);
	        	intent.putExtras(data);
	        	startActivity(intent);
			} else if(R.id.joinAsSponsor == v.getId()) {
				Intent intent = new Intent(Main3Activity.this, JoinAsSponsorActivity.class);
				startActivity(intent);
			} else if(R.id.bannerAd == v.getId()) {
		    	Intent intent = new Intent(Main3Activity.this, AboutShopActivity.class);
		    	startActivity(intent);
			} else if(R.id.memberNoticeBox == v.getId()) {
				String act = (String)v.getTag();
				Bundle data = new Bundle();
				// The flag is sent as the string form of LesConst.YES, not as a number.
				data.putString("add_tip", LesConst.YES + "");
	        	Intent intent = new Intent(Main3Activity.this, OpenMembershipActivity.class);
	        	intent.putExtras(data);
	        	startActivity(intent);
			} else if(R.id.goHotItem == v.getId()) {
				Intent intent = new Intent(Main3Activity.this, AboutHotActivity.class);
				startActivity(intent);
			} else if(R.id.seeMoreHotItems == v.getId() || R.id.seeMoreRecommendItems == v.getId() ||
					R.id.seeMoreBrandItems == v.getId() || R.id.seeMoreNearbyItems == v.getId()) {
				// The search type comes from the tag of the see-more view that was clicked.
				String type = (String) v.getTag();
				Bundle data = new Bundle();
				data.putString("type", type);
	        	Intent intent = new Intent(Main3Activity.this, SearchActivity.class);
	        	intent.putExtras(data);
	        	startActivity(intent);
			} else if(R.id.popupOpt1 == v.getId()) {
				// This popupOpt1 belongs to the settingsWindow popup, not the dialog handled by
				// settingsListener, so here it shares the app instead of opening a tab.
				settingsWindow.dismiss();
				Drawable icon = getResources().getDrawable(R.drawable.sh_logo_200);
				shareTo(icon);
			} else if(R.id.popupOpt3 == v.getId()) {
				settingsWindow.dismiss();
				// Posting an item needs a login. The shared edit state is cleared first so the
				// form starts empty.
				if(AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();
	            	Intent intent = new Intent(Main3Activity.this, AddProductActivity.class);
	            	startActivity(intent);
				} else {
			    	popupLoginWindow(null);
				}
			} else if(R.id.popupOpt4 == v.getId()) {
				settingsWindow.dismiss();
            	Intent intent = new Intent(Main3Activity.this, FeedbackActivity.class);
            	startActivity(intent);
			} else if(R.id.popupOpt5 == v.getId()) {
				settingsWindow.dismiss();
            	Intent intent = new Intent(Main3Activity.this, AboutMembershipActivity.class);
            	startActivity(intent);
			} else if(R.id.likeItem == v.getId()) {
				// The like and liked icons are siblings in one LinearLayout. After likePro, the
				// clicked icon is hidden and the other one shown, so the pair acts as a toggle.
				if(AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString();
					likePro(itemId);
					v.setVisibility(View.GONE);
					LinearLayout activitySocialBoxView = (LinearLayout)v.getParent();
					ImageView likedItemView = (ImageView)activitySocialBoxView.findViewById(R.id.likedItem);
					likedItemView.setVisibility(View.VISIBLE);
				} else {
			    	popupLoginWindow(null);
				}
			} else if(R.id.likedItem == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString();
					likePro(itemId);
					v.setVisibility(View.GONE);
					LinearLayout activitySocialBoxView = (LinearLayout)v.getParent();
					ImageView likeItemView = (ImageView)activitySocialBoxView.findViewById(R.id.likeItem);
					likeItemView.setVisibility(View.VISIBLE);
				} else {
			    	popupLoginWindow(null);
				}
			} else if(R.id.socialSection == v.getId() || R.id.listItem == v.getId()) {
				// Both the social section and the list row carry the product id as their tag.
				String proId = v.getTag().toString();
				Bundle data = new Bundle();
				data.putString("pro_id", proId);
	        	Intent intent = new Intent(Main3Activity.this, ProductActivity.class);
	        	intent.putExtras(data);
	        	startActivity(intent);
			} else if(R.id.posterPhoto == v.getId() || R.id.adderPhoto == v.getId() || 
					R.id.posterName == v.getId()) {
				// These views carry the user id as their tag.
				String userId = v.getTag().toString();
				Bundle data = new Bundle();
				data.putString("user_id", userId);
	        	Intent intent = new Intent(Main3Activity.this, UserHomeActivity.class);
	        	intent.putExtras(data);
	        	startActivity(intent);
			} else if(R.id.navBox11Box == v.getId()) {
				Bundle data = new Bundle();
				data.putString("type", "66");
				Intent intent = new Intent(Main3Activity.this, SearchActivity.class);
		    	intent.putExtras(data);
		    	startActivity(intent);
			} else if(R.id.navBox12Box == v.getId()) {
				Bundle data = new Bundle();
				data.putString("recommends", "1");
				Intent intent = new Intent(Main3Activity.this, SearchActivity.class);
		    	intent.putExtras(data);
		    	startActivity(intent);
			} else if(R.id.navBox13Box == v.getId()) {
				Intent intent = new Intent(Main3Activity.this, MembersActivity.class);
		    	startActivity(intent);
			} else if(R.id.navBox21Box == v.getId()) {
				Bundle data = new Bundle();
				data.putString("item_type", "buy");
				Intent intent = new Intent(Main3Activity.this, SearchActivity.class);
		    	intent.putExtras(data);
		    	startActivity(intent);
			} else if(R.id.navBox22Box == v.getId()) {
				Bundle data = new Bundle();
				data.putString("type", "3");
				Intent intent = new Intent(Main3Activity.this, SearchActivity.class);
		    	intent.putExtras(data);
		    	startActivity(intent);
			} else if(R.id.navBox23Box == v.getId()) {
	        	Intent intent = new Intent(Main3Activity.this, CategoryNavActivity.class);
	        	startActivity(intent);
			} else if(R.id.searchBox == v.getId()) {
	        	Intent intent = new Intent(Main3Activity.this, SearchHintActivity.class);
	        	startActivity(intent);
			} else if(R.id.postNewItem == v.getId()) {
				AppConst.proEditState.clear();
				Bundle data = new Bundle();
				data.putString("item_type", "sell");
	        	Intent intent = new Intent(Main3Activity.this, AddProductActivity.class);
	        	intent.putExtras(data);
	        	startActivity(intent);
			} else if(R.id.seeMoreBox == v.getId()) {
				Bundle data = new Bundle();
				data.putString("item_type", tabType);
	        	Intent intent = new Intent(Main3Activity.this, SearchActivity.class);
	        	intent.putExtras(data);
	        	startActivity(intent);
			} else if(R.id.favsIcon == v.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// The tag is "on" or "off" plus the item id; replace strips every "on" and
					// "off" in the tag, not only the prefix. For example, tag "on42" with a count
					// of 5 becomes "off42" with 4, and the grey icon is shown. The count and icon
					// change locally before favPro is called.
					String tag = v.getTag().toString();
					String itemId = tag.replace("on", "").replace("off", "");
					LinearLayout favsBoxView = (LinearLayout)v.getParent();
					TextView favsCountView = (TextView)favsBoxView.findViewById(R.id.favsCount);
					int favCount = Utils.toIntValue(favsCountView.getText());

					ImageView favsView = null;
					if(tag.startsWith("on")) {
						favCount--;
						favsCountView.setText(favCount + "");
						favsView = (ImageView)v;
						favsView.setImageResource(R.drawable.ilove);
						favsView.setTag("off" + itemId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					} else {
						favCount++;
						favsCountView.setText(favCount + "");
						favsView = (ImageView)v;
						favsView.setImageResource(R.drawable.ilove_on);
						favsView.setTag("on" + itemId);
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					favPro(itemId);
				} else {
			    	popupLoginWindow(null);
				}
			} else if(R.id.shItem == v.getId()) {
				// Same id lookup as the grid click listener: the tag is either a holder or the id
				// string.
				String itemId = null;
				if(v.getTag() instanceof ProductItemListHolder) {
					ProductItemListHolder holder = (ProductItemListHolder)v.getTag();
					itemId = holder.itemId;
				} else {
					itemId = (String)v.getTag();
				}
				Bundle data = new Bundle();
				data.putString("pro_id", itemId);
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(data);
				context.startActivity(intent);
			} else if(R.id.adItem == v.getId()) {
				// The tag must be a parseable URI string; the VIEW intent hands it to whichever
				// app claims it.
				String uriString = (String)v.getTag();
				Uri uri = Uri.parse(uriString);  
				Intent intent = new Intent(); 
				intent.setAction("android.intent.action.VIEW");  
				intent.setData(uri); 
				context.startActivity(intent); 
			}
		}
	};
	
}
