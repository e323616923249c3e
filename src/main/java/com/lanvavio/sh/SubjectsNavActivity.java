/*
 * Builds a navigation screen that fills several sections from web services: category shortcuts,
 * top circles, a flipping strip of top items, and ad rows. One background PullThread runs the
 * loaders in a fixed order. Each loader makes a blocking request, wraps the result string into a
 * Message through MsgWrapper and posts it to its own handler. The handler checks the success flag
 * and calls a parse method, which builds adapters or views and adds them to the layout. Fixed
 * buttons share one click listener that starts other activities, while each grid gets an item
 * listener built from its parsed list.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.AppNavAdapter;
import com.lanvavio.adapter.BchainAdsProductListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.circle.CircleActivity;
import com.lanvavio.sh.circle.CircleNavActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.webservice.endpoint.AppNavsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.circle.SearchCirclesWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectsNavActivity extends ActivityBase {
	/**
	 * Holds the activity itself so the background loaders and the adapters can use a Context
	 * without referring to the outer instance.
	 */
	private final Context context = this;
	
	private ImageView backBtnView;
	private ImageView bannerAd1View;
	
	private LinearLayout bchainAdResultsBoxView;
	
	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;
	
	private RelativeLayout allCatsHeaderBoxView;
	private RelativeLayout allCirclesHeaderBoxView;
	private GridView appNavsBoxView;
	private GridView appCirclesBoxView;
	private LinearLayout middleAdResultsBoxView;
	
	private TextView viewMoreCatsView;
	private TextView viewMoreCirclesView;
	
	private LinearLayout homeTabsWrapView;
	private RelativeLayout searchBtnBoxView;
	
	private AppNavAdapter appNavAdapter;
	private AppNavAdapter appCircleAdapter;
	
	private Handler appNavsHandler;
	private Handler appCirclesHandler;
	private Handler pntarAdsHandler;
	private Handler bchainAdsHandler;
	private Handler promotionsHandler;
	
	private LinearLayout resultListLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	
	/**
	 * Dispatches by view id. Only views that onCreate registers here, or that adapters tag and
	 * wire to it, ever reach these branches.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()) {
				back();
			}else if(R.id.bannerAd1 == v.getId()) {
				Intent intent = new Intent(SubjectsNavActivity.this, AboutShopActivity.class);
				startActivity(intent);
			}else if(R.id.searchBtnBox == v.getId()) {
				Intent intent = new Intent(SubjectsNavActivity.this, SearchHintActivity.class);
				startActivity(intent);
			}else if(R.id.viewMoreCats == v.getId()) {
				Intent intent = new Intent(SubjectsNavActivity.this, CategoryNavActivity.class);
				startActivity(intent);
			}else if(R.id.viewMoreCircles == v.getId()) {
				Intent intent = new Intent(SubjectsNavActivity.this, CircleNavActivity.class);
				startActivity(intent);
			}else if(R.id.catItemSearch == v.getId()) {
				// The tag must be a JSONObject. Each key is read in its own try, so a missing "id"
				// still sends the name with cat_id "0", and a missing "name" sends an empty name.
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
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("cat_id", catId + "");
				bundle.putString("cat_name", catName);
				// Sends the common page size as the "l" extra, as a string like the other extras.
				bundle.putString("l", LesConst.COMMON_PAGE_SIZE + "");
				
				Intent intent = new Intent(SubjectsNavActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else if(R.id.catItemView == v.getId()) {
				String catId_catName = (String) v.getTag();
				
				// The tag is split with VALUE_SP used as a regex. Index 0 is ignored, index 1 is
				// the id and index 2 is an encoded name. A tag with fewer than three parts throws
				// ArrayIndexOutOfBoundsException here.
				String[] catIdName = catId_catName.split(LesConst.VALUE_SP);
				
				Bundle bundle = new Bundle();
				bundle.putString("cat_id", catIdName[1]);
				String catName = Utils.decodeUTF8(catIdName[2]);
				bundle.putString("cat_name", catName);
				
				Intent intent = new Intent(SubjectsNavActivity.this, CategoryListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else if(R.id.refreshBtn == v.getId()) {
				// Reloading starts a new instance of this screen on top of the current one.
				reloadPage();
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjects_nav);
        
        this.backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        this.backBtnView.setOnClickListener(clickListener);
        
        this.bannerAd1View = (ImageView) this.findViewById(R.id.bannerAd1);
        this.bannerAd1View.setOnClickListener(clickListener);
        
        this.bchainAdResultsBoxView = (LinearLayout) this.findViewById(R.id.bchainAdResultsBox);
        
        this.resultListLoadingBoxView = (LinearLayout) this.findViewById(R.id.resultListLoadingBox);
        this.loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
        this.loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
        this.refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
        this.refreshBtnView.setOnClickListener(clickListener);
        
        this.topItemsTitleView = (TextView) this.findViewById(R.id.topItemsTitle);
        this.resultsBox4TopView = (ViewFlipper) this.findViewById(R.id.resultsBox4Top);
        
        this.allCatsHeaderBoxView = (RelativeLayout) this.findViewById(R.id.allCatsHeaderBox);
        this.viewMoreCatsView = (TextView) this.findViewById(R.id.viewMoreCats);
        this.viewMoreCatsView.setOnClickListener(clickListener);
        this.appNavsBoxView = (GridView) this.findViewById(R.id.appNavsBox);
        
        this.allCirclesHeaderBoxView = (RelativeLayout) this.findViewById(R.id.allCirclesHeaderBox);
        this.viewMoreCirclesView = (TextView) this.findViewById(R.id.viewMoreCircles);
        this.viewMoreCirclesView.setOnClickListener(clickListener);
        this.appCirclesBoxView = (GridView) this.findViewById(R.id.appCirclesBox);
        
        this.middleAdResultsBoxView = (LinearLayout) this.findViewById(R.id.middleAdResultsBox);
        
        this.searchBtnBoxView = (RelativeLayout) this.findViewById(R.id.searchBtnBox);
        this.searchBtnBoxView.setOnClickListener(clickListener);
        this.homeTabsWrapView = (LinearLayout) this.findViewById(R.id.homeTabsWrap);
        
        // Parses only when msg.what equals LesConst.YES. Any other flag, and any exception, is
        // dropped silently, so the category section keeps whatever visibility the layout gave it.
        this.appNavsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int successFlag = msg.what;
					Bundle bundle = msg.getData();
					if(successFlag == LesConst.YES) {
						parseAppNavs(bundle);
					}
				}catch(Exception e) {
				}
			}
		};
		
		this.appCirclesHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int successFlag = msg.what;
					Bundle bundle = msg.getData();
					if(successFlag == LesConst.YES) {
						parseAppCircles(bundle);
					}
				}catch(Exception e) {
				}
			}
		};
		
		// Unlike the grid handlers, this one reports failures. A non-YES flag shows the connection
		// toast, and an exception while parsing shows the data-unloaded toast.
		this.pntarAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int successFlag = msg.what;
					Bundle bundle = msg.getData();
					if(successFlag == LesConst.YES) {
						parsePntarAds(bundle);
					}else {
						Toast.makeText(SubjectsNavActivity.this, 
								SubjectsNavActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), 
								Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e) {
					Toast.makeText(SubjectsNavActivity.this, 
							SubjectsNavActivity.this.getResources().getString(R.string.DATA_UNLOADED), 
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Follows the same flag and toast rules as pntarAdsHandler, but fills the bchain ad box.
		this.bchainAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultNo = msg.what;
					
					Bundle bundle = msg.getData();
					if(resultNo == LesConst.YES) {
						parseBchainAds(bundle);
					}else {
						Toast.makeText(SubjectsNavActivity.this, 
								SubjectsNavActivity.this.getResources().getString(R.string.CONN_NOT_AVAILABLE), 
								Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e) {
					Toast.makeText(SubjectsNavActivity.this, 
							SubjectsNavActivity.this.getResources().getString(R.string.DATA_UNLOADED), 
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		this.promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int successFlag = msg.what;
					Bundle bundle = msg.getData();
					if(successFlag == LesConst.YES) {
						parseAppPromotionss(bundle);
					}
				}catch(Exception e) {
				}
			}
		};
		
		// The thread starts only after every handler is assigned, because the loaders call
		// sendMessage on those fields.
		PullThread pullThread = new PullThread();
		pullThread.start();
    }
	
	/**
	 * Reads the JSON array stored under "navs". A missing or empty string does nothing. Every
	 * element must have all five keys, because JSONObject.get throws on a missing key, which
	 * aborts the whole list and leaves the section hidden.
	 */
	private void parseAppNavs(Bundle bundle){
		String jsonAppNavs = bundle.getString("navs");
		
		if(!Utils.isNullOrEmpty(jsonAppNavs)){
			try{
				JSONArray jsonAppNavList = new JSONArray(jsonAppNavs);
				
				// Declared final so the item listener can index it by click position. The list is
				// in the same order as the adapter, so position 0 is the first JSON element.
				final List<Map<String, Object>> navItems = 
						new ArrayList<Map<String, Object>>();
				for(int i=0; i<jsonAppNavList.length(); i++){
					JSONObject jsonAppNav = (JSONObject) jsonAppNavList.get(i);
					Map<String, Object> navItem = new HashMap<String, Object>();
					navItem.put("id", jsonAppNav.get("id"));
					navItem.put("image", jsonAppNav.get("icon_url"));
					navItem.put("title", jsonAppNav.get("name"));
					navItem.put("code", jsonAppNav.get("code"));
					navItem.put("nav_type", jsonAppNav.get("nav_type"));
					
					navItems.add(navItem);
				}
				
				this.appNavAdapter = new AppNavAdapter(SubjectsNavActivity.this, navItems);
				this.appNavsBoxView.setAdapter(appNavAdapter);
				this.appNavsBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Map<String, Object> itemMap = navItems.get(position);
						String code = itemMap.get("code") + "";
						String navType = itemMap.get("nav_type") + "";
						String title = itemMap.get("title") + "";
						
						Bundle bundle = new Bundle();
						// Turns '#' separators into commas, so a code of "12#15" becomes the
						// cat_id "12,15".
						bundle.putString("cat_id", code.replace("#", ","));
						bundle.putString("cat_name", title);
						
						// Only entries whose nav_type is "search" open anything. A tap on any
						// other type builds the bundle and then does nothing.
						if("search".equals(navType)){
							Intent intent = new Intent(SubjectsNavActivity.this, SearchActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
				
				// Header and grid become visible only after the adapter is set. A JSON error jumps
				// past these lines.
				this.allCatsHeaderBoxView.setVisibility(View.VISIBLE);
				this.appNavsBoxView.setVisibility(View.VISIBLE);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works the same way as parseAppNavs, but reads the "rl" key and uses circle_icon as the
	 * image. The code is stored but not used on click.
	 */
	private void parseAppCircles(Bundle bundle){
		String jsonAppCircles = bundle.getString("rl");
		
		if(!Utils.isNullOrEmpty(jsonAppCircles)){
			try{
				JSONArray jsonAppCircleList = new JSONArray(jsonAppCircles);
				
				final List<Map<String, Object>> circleItems = 
						new ArrayList<Map<String, Object>>();
				for(int i=0; i<jsonAppCircleList.length(); i++){
					JSONObject jsonAppNav = (JSONObject) jsonAppCircleList.get(i);
					Map<String, Object> navItem = new HashMap<String, Object>();
					navItem.put("id", jsonAppNav.get("id"));
					navItem.put("title", jsonAppNav.get("name"));
					navItem.put("image", jsonAppNav.get("circle_icon"));
					navItem.put("code", jsonAppNav.get("code"));
					
					circleItems.add(navItem);
				}
				
				this.appCircleAdapter = new AppNavAdapter
						(SubjectsNavActivity.this, circleItems);
				this.appCirclesBoxView.setAdapter(appCircleAdapter);
				this.appCirclesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Map<String, Object> itemMap = circleItems.get(position);
						String circleId = itemMap.get("id") + "";
						
						Bundle bundle = new Bundle();
						// The circle id goes through the same '#'-to-comma replacement as category
						// codes. A plain id such as 7 passes through as "7".
						bundle.putString("circle_id", circleId.replace("#", ","));
						
						Intent intent = new Intent(SubjectsNavActivity.this, CircleActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				
				this.allCirclesHeaderBoxView.setVisibility(View.VISIBLE);
				this.appCirclesBoxView.setVisibility(View.VISIBLE);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on PullThread. If the request throws, no message is posted and the navs handler never
	 * runs.
	 */
	private void loadAppNavs(){
		try{
			AppNavsWS webService = new AppNavsWS();
			String result = webService.request(context);
			
			Message message = new Message();
			MsgWrapper.wrap(result, message);
			
			appNavsHandler.sendMessage(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void loadAppCircles(){
		try{
			SearchCirclesWS webService = new SearchCirclesWS();
			String result = webService.request(context, "1", null, 0L, null, 
					null, 0, LesConst.TOP_12);
			
			Message message = new Message();
			MsgWrapper.wrap(result, message);
			
			appCirclesHandler.sendMessage(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void reloadPage(){
		Intent intent = new Intent(SubjectsNavActivity.this, 
				SubjectsNavActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The loaders run one after another on this single thread, so a slow request delays every
	 * later section. The order is navs, circles, promotions, then bchain ads.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			loadAppNavs();
			loadAppCircles();
			loadAppPromotions();
			loadBchainAds();
		}
	}
	
	/**
	 * Requests pntar ads, passing excludeId and the count 2, and posts the wrapped result to
	 * pntarAdsHandler.
	 */
	protected void loadPntarAds(int excludeId){
		try{
			LoadPntarAdsWS webService = new LoadPntarAdsWS();
			String result = webService.request(context, excludeId, 2);
			
			Message message = new Message();
			MsgWrapper.wrap(result, message);
			
			pntarAdsHandler.sendMessage(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	protected void loadBchainAds(){
		try{
			LoadBchainAdsWS webService = new LoadBchainAdsWS();
			String result = webService.request(context, 3);
			
			Message message = new Message();
			MsgWrapper.wrap(result, message);
			
			bchainAdsHandler.sendMessage(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected void loadAppPromotions() {
		try{
			ShowTopItemsWS webService = new ShowTopItemsWS();
			String result = webService.request(context, null, null, LesConst.TOP_5);
			
			Message message = new Message();
			MsgWrapper.wrap(result, message);
			
			promotionsHandler.sendMessage(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first view that the adapter builds is shown, even when several ads come back. Each
	 * call appends another view to middleAdResultsBoxView rather than replacing the old one.
	 */
	private void parsePntarAds(Bundle bundle){
		String jsonRecom = bundle.getString("rl");
		
		if(!Utils.isNullOrEmpty(jsonRecom)){
			try{
				JSONArray jsonRecomList = new JSONArray(jsonRecom);
				
				AdsProductListAdapter adapter = new AdsProductListAdapter(this.context, 
						jsonRecomList, null);
				adapter.addViews();
				List<View> views = adapter.getItems();
				if(views != null && views.size() > 0){
					if(views != null && views.size() > 0){
						View view = views.get(0);
						this.middleAdResultsBoxView.addView(view);
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Like parsePntarAds, this shows only the first built view and appends it to the bchain box on
	 * every call.
	 */
	private void parseBchainAds(Bundle bundle){
		String jsonRecom = bundle.getString("rl");
		
		if(!Utils.isNullOrEmpty(jsonRecom)){
			try{
				JSONArray jsonRecomList = new JSONArray(jsonRecom);
				
				BchainAdsProductListAdapter adapter = new BchainAdsProductListAdapter(this.context, jsonRecomList);
				adapter.addViews();
				List<View> views = adapter.getItems();
				if(views != null && views.size() > 0){
					if(views != null && views.size() > 0){
						View view1 = views.get(0);
						this.bchainAdResultsBoxView.addView(view1);
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds every built view to the ViewFlipper, then starts flipping even when no view was added.
	 * Any exception, not just JSON errors, is caught and printed.
	 */
	private void parseAppPromotionss(Bundle bundle){
		String rowList = bundle.getString("rl");
		
		if(!Utils.isNullOrEmpty(rowList)){
			try{
				JSONArray jsonRecomList = new JSONArray(rowList);
				
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, 
						this.rootActivityListener, jsonRecomList, false, true);
				adapter.addViews();
				List<View> views = adapter.getItems();
				
				if(views != null && views.size() > 0){
					for(int i=0; i<views.size(); i++) {
						View view = views.get(i);
						resultsBox4TopView.addView(view);
					}
				}
				resultsBox4TopView.startFlipping();
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
