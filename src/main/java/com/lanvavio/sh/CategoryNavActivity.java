/*
 * Builds the category navigation screen from several server replies fetched one after another on a
 * single background thread. onCreate wires the views and creates the handlers, then starts
 * PullThread. PullThread requests the category tree, then the top items, then ads for tab 1,
 * posting each reply to its own handler. respHandler fills allCatListView, promotionsHandler fills
 * and starts the ViewFlipper, and pntarAdsHandler places one ad view in the middle box. One click
 * listener, also handed to AllCatsAdapter for the category views, routes back, banner, search,
 * refresh and category taps.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.AllCatsAdapter;
import com.lanvavio.adapter.BchainAdsProductListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryNavActivity extends ActivityBase {
	//Fields and Variables-----------------------------------------------------
	private final Context context = this;

	private ImageView backBtnView;
	private ImageView bannerAd1View;
	/**
	 * Receives the single ad view added by parsePntarAds.
	 */
	private LinearLayout middleAdResultsBoxView;
	private RelativeLayout searchBtnBoxView;
	/**
	 * Receives the single ad view added by parseBchainAds.
	 */
	private LinearLayout bchainAdResultsBoxView;
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private TextView topItemsTitleView;
	/**
	 * Holds the top-item views added by parseAppPromotionss and cycles through them once
	 * startFlipping is called.
	 */
	private ViewFlipper resultsBox4TopView;
	
	/**
	 * Made visible by displayAllCats only when category data is non-empty.
	 */
	private LinearLayout allCatListView;
	
	private LinearLayout homeTabsWrapView;
	
	private Handler respHandler;
	private Handler promotionsHandler;
	private Handler pntarAdsHandler;
	private Handler bchainAdsHandler;

	//Override methods---------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cat_nav);

		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(clickListener);
		
		bannerAd1View = (ImageView)findViewById(R.id.bannerAd1);
		bannerAd1View.setOnClickListener(clickListener);
		
		bchainAdResultsBoxView = (LinearLayout)findViewById(R.id.bchainAdResultsBox);
		resultListLoadingBoxView = (LinearLayout)findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(clickListener);

		topItemsTitleView = (TextView)findViewById(R.id.topItemsTitle);
		resultsBox4TopView = (ViewFlipper)findViewById(R.id.resultsBox4Top);
		
		allCatListView = (LinearLayout)findViewById(R.id.allCatList);
		
		middleAdResultsBoxView = (LinearLayout)findViewById(R.id.middleAdResultsBox);
		
		searchBtnBoxView = (RelativeLayout)findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(clickListener);

		homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
		
		//-------------------------------------------------
		//Handler
		//-------------------------------------------------
		respHandler = new MessageHandler(){
			public void handleMessage(Message msg){
				try {
					resultListLoadingBoxView.setVisibility(View.GONE);
					
					int success = msg.what;
					Bundle data = msg.getData();
					// A non-empty ALL_CATEGORIES string is rendered; an empty one shows the
					// empty-data notice instead. Any other what value shows the connection notice.
					if (success == LesConst.YES) {
						String catgs_s = data.getString(LesConst.ALL_CATEGORIES);
						if (!Utils.isNullOrEmpty(catgs_s)) {
							displayAllCats(catgs_s);
						}
						
						if (Utils.isNullOrEmpty(catgs_s)) {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_EMPTY));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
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
		
	
		// A failed ad reply only shows a toast; the rest of the page is left as it is.
		pntarAdsHandler = new MessageHandler(){
			public void handleMessage(Message msg){
				try {
					int success = msg.what;
					Bundle data = msg.getData();
					if (success == LesConst.YES) {
						parsePntarAds(data);

					} else {
						Toast.makeText(CategoryNavActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(CategoryNavActivity.this, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		bchainAdsHandler = new MessageHandler(){
			public void handleMessage(Message msg){
				try {
					int success = msg.what;
					Bundle data = msg.getData();
					if (success == LesConst.YES) {
						parseBchainAds(data);
					} else {
						Toast.makeText(CategoryNavActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(CategoryNavActivity.this, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		
		promotionsHandler = new MessageHandler(){
			public void handleMessage(Message msg) {
				try {
					int success = msg.what;
					Bundle data = msg.getData();
					if (success == LesConst.YES) {
						// Failures and exceptions here are ignored without any notice, leaving the
						// flipper empty.
						parseAppPromotionss(data);
					}
				} catch (Exception e) {
				}
			}
		};
		
		// Started only after every handler is assigned, because the thread posts to respHandler,
		// promotionsHandler and pntarAdsHandler in turn.
		new PullThread().start();
	}
	//------------------------------------
	//-----Methods
	//------------------------------------
	private void pullData(Message msg) {
		try {
			ShowCategoryNavWS showCategoryNavWS = new ShowCategoryNavWS();
			String resp = showCategoryNavWS.request(context);
			// On an exception the message stays as constructed and PullThread still sends it, so
			// respHandler judges it by its what value.
			MsgWrapper.wrap(resp, msg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void displayAllCats(String catgs_s) {
		if (Utils.isNullOrEmpty(catgs_s)) {
			return ;
		}
		// Made visible before parsing, so malformed JSON leaves the list visible with only the
		// children it already had.
		allCatListView.setVisibility(View.VISIBLE);
		
		JSONArray jsAll = null;
		try {
			jsAll = new JSONArray(catgs_s);
			AllCatsAdapter adapter = new AllCatsAdapter(context, clickListener, jsAll);
			ArrayList<View> aviews = adapter.getViews();
			if (aviews != null && aviews.size() > 0) {
				for (int i = 0; i < aviews.size(); i++) {
					// Inserting at index i places the new views, in order, ahead of any children
					// the layout already had.
					allCatListView.addView(aviews.get(i), i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void reloadPage() {
		// Opens a fresh instance of this screen, which repeats every request; this instance is not
		// finished here.
		Intent intent = new Intent(this, CategoryNavActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Runs the request on the calling thread and posts the result to pntarAdsHandler. PullThread
	 * calls it with tab 1, keeping the request off the UI thread.
	 */
	protected void loadPntarAds(final int tabIndex) {
		try {
			LoadPntarAdsWS webService = new LoadPntarAdsWS();
			String resp = webService.request(context, tabIndex, 2);
			
			Message msg = new Message();
			MsgWrapper.wrap(resp, msg);
			pntarAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as loadPntarAds, posting to bchainAdsHandler; the caller must supply a
	 * background thread.
	 */
	protected void loadBchainAds() {
		try {
			LoadBchainAdsWS loadBchainAdsWS = new LoadBchainAdsWS();
			String resp = loadBchainAdsWS.request(context, 3);
			
			Message msg = new Message();
			MsgWrapper.wrap(resp, msg);
			bchainAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void loadAppPromotions() {
		try {
			ShowTopItemsWS showTopItemsWS = new ShowTopItemsWS();
			// Requests TOP_5 items with both middle arguments null.
			String resp = showTopItemsWS.request(context, null, null, LesConst.TOP_5);

			Message msg = new Message();
			MsgWrapper.wrap(resp, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parsePntarAds(Bundle data) {
		String adListJson = data.getString("rl");
		
		if (!Utils.isNullOrEmpty(adListJson)) {
			try {
				JSONArray jsProds = new JSONArray(adListJson);

				AdsProductListAdapter adapter = new AdsProductListAdapter(context, jsProds, null);
				adapter.addViews();
				List<View> items = adapter.getItems();

				// Only the first view built from the ad list is added; any others are left out.
				if (items != null && items.size() > 0) {
					int count = items.size();
					if (count > 0) {
						View item = items.get(0);
						middleAdResultsBoxView.addView(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void parseBchainAds(Bundle data) {
		String adListJson = data.getString("rl");
		
		if (!Utils.isNullOrEmpty(adListJson)) {
			try {
				JSONArray jsProds = new JSONArray(adListJson);

				BchainAdsProductListAdapter adapter = new BchainAdsProductListAdapter(context, jsProds);
				adapter.addViews();
				List<View> items = adapter.getItems();

				// As in parsePntarAds, only the first view is added to its box.
				if (items != null && items.size() > 0) {
					int count = items.size();
					if (count > 0) {
						View item = items.get(0);
						bchainAdResultsBoxView.addView(item);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void parseAppPromotionss(Bundle data) {
		String proListJson = data.getString("rl");
		
		if (!Utils.isNullOrEmpty(proListJson)) {
			try {
				JSONArray jsProds = new JSONArray(proListJson);
				
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, jsProds, false, true);				
				adapter.addViews();
				List<View> items = adapter.getItems();

				if (items != null && items.size() > 0) {
					int count = items.size();
					for (int i = 0; i < count; i++) {
						View item = items.get(i);
						resultsBox4TopView.addView(item);
					}
				}
				
				// Runs even when the list produced no views, so flipping may start on an empty
				// flipper.
				resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//------------------------------------
	//-----Thread
	//------------------------------------
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			// Each request waits for the previous one, so the category list is posted before the
			// promotions and ads are even requested.
			pullData(msg);
			respHandler.sendMessage(msg);
			loadAppPromotions();
			loadPntarAds(1);
		}
	}
	
	//------------------------------------
	//-----Listeners
	//------------------------------------
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.bannerAd1 == v.getId()){
				Intent intent = new Intent(CategoryNavActivity.this, AboutShopActivity.class);
				startActivity(intent);
			} else if (R.id.searchBtnBox == v.getId()) {
				Intent intent = new Intent(CategoryNavActivity.this, SearchHintActivity.class);
				startActivity(intent);
			} else if (R.id.catItemSearch == v.getId()) {
				// These views carry the category JSONObject as their tag. A missing id or name is
				// printed and leaves 0 or an empty name in the extras.
				JSONObject jsCat = (JSONObject) v.getTag();
				long catId = 0;
				try {
					catId = jsCat.getLong("id");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String catName = "";
				try {
					catName = jsCat.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Bundle extras = new Bundle();
				extras.putString("cat_id", "" + catId);
				extras.putString("cat_name", catName);
				extras.putString("l", ""+LesConst.COMMON_PAGE_SIZE);
				
				Intent intent = new Intent(CategoryNavActivity.this, SearchActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			} else if (R.id.catItemView == v.getId()) {
				String val = (String)v.getTag();
				// Uses the same tag layout as CategoryListActivity rows: field 1 is the id and
				// field 2 the UTF-8 encoded name. Field 0 is not read, so these taps always open
				// the subcategory list.
				String [] vals = val.split(LesConst.VALUE_SP);

				Bundle extras = new Bundle();
				extras.putString("cat_id", vals[1]);
				extras.putString("cat_name", Utils.decodeUTF8(vals[2]));
				
				Intent intent = new Intent(CategoryNavActivity.this, CategoryListActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				reloadPage();
			} 
		}
	};
}
