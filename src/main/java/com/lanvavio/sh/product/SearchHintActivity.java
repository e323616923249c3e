/*
 * Shows a search page where the user chooses between product and people search, with popular
 * keywords and a rotating set of promoted products. onCreate wires the tabs and buttons to
 * activityListener and starts PullThread. On one background thread it requests the top searches
 * first and then the promotions, posting each reply to its own handler. On the main thread,
 * topSearchesHandler fills a GridView with keywords that open SearchActivity, and
 * promotionsHandler adds product views to a ViewFlipper and starts it. searchType is set by the
 * tabs and decides which activity the search button opens.
 */
package com.lanvavio.sh.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.adapter.TopSearchesAdapter;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.MembersActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.TopSearchesWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.qq.e.ads.banner.BannerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHintActivity extends ActivityBase {

	private final Context context = this;
	
	/**
	 * Banner ad view; the shutAdsBtn branch destroys it and clears the reference, and the null
	 * check there keeps a second tap from destroying it again.
	 */
	BannerView bv;
	
	private EditText searchInpView;
	
	private ImageView backBtnView;
	
	private TextView topItemsTitleView, tabProductsView, tabPeopleView;
	
	private RelativeLayout checkoutBoxView;
	private LinearLayout searchBtnBoxView;
	private ViewFlipper resultsBox4TopView;
	private GridView topSearchesBoxView;
	private TopSearchesAdapter topSearchesAdapter;
	
	/**
	 * searchType starts as "products", matching the products tab that onCreate draws in bold.
	 */
	private String recommends = null, searchType = "products";
	
	private Handler topSearchesHandler, promotionsHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search_hint);
		
		Intent intent = getIntent();
        if (intent != null) {
            recommends = intent.getStringExtra("recommends");
        }
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        checkoutBoxView = (RelativeLayout) findViewById(R.id.checkoutBox);
        checkoutBoxView.setOnClickListener(activityListener);
        
        topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
        resultsBox4TopView = (ViewFlipper) findViewById(R.id.resultsBox4Top);
        
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        
        tabProductsView = (TextView) findViewById(R.id.tabProducts);
        tabProductsView.setOnClickListener(activityListener);
        // Bold text marks the selected tab; the tab branches in activityListener move it between
        // the two tabs.
        tabProductsView.getPaint().setFakeBoldText(true);
        
        tabPeopleView = (TextView) findViewById(R.id.tabPeople);
        tabPeopleView.setOnClickListener(activityListener);
        
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);

        searchInpView = (EditText) findViewById(R.id.searchInp);
        searchInpView.setOnClickListener(activityListener);
        searchInpView.setFocusableInTouchMode(true);
        
        topSearchesBoxView = (GridView) findViewById(R.id.topSearchesBox);
        // Reply handlers run on the main thread; a code other than LesConst.YES, or any exception,
        // is ignored and leaves the grid or flipper unfilled.
        topSearchesHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						parseNavItems(bundle);
					}
				} catch(Exception e) {
					
				}
			}
		};
		
		promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						parseAppPromotionss(bundle);
					}
				} catch(Exception e) {
					
				}
			}
		};
		
		// 发送服务器请求
		new PullThread().start();
	}
	
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.shutAdsBtn == v.getId()) {
				// Removing the banner's child views empties the container before the view is
				// destroyed, and hiding the outer box frees its space.
				bannerContainerView.removeAllViews();
				if (bv != null) {
					bv.destroy();
					bv = null;
				}
				bannerContainerBoxView.setVisibility(View.GONE);
			} else if (R.id.tabProducts == v.getId()) {
				// Switching tabs only changes searchType and the tab styling; nothing is searched
				// until the search button is pressed.
				searchType = "products";
				TextView tabView = (TextView) v;
				tabView.setTextColor(getResources().getColor(R.color.colorMainBg));
				tabView.getPaint().setFakeBoldText(true);
				
				tabPeopleView.setTextColor(getResources().getColor(R.color.black));
				tabPeopleView.getPaint().setFakeBoldText(false);
			} else if (R.id.tabPeople == v.getId()) {
				searchType = "people";
				TextView tabView = (TextView) v;
				tabView.setTextColor(getResources().getColor(R.color.colorMainBg));
				tabView.getPaint().setFakeBoldText(true);
				
				tabProductsView.setTextColor(getResources().getColor(R.color.black));
				tabProductsView.getPaint().setFakeBoldText(false);
			} else if (R.id.searchBtnBox == v.getId()) {
				// Trimmed so that a blank or spaces-only entry returns without starting a search.
				String searchWord = searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(searchWord)) {
					return;
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("k", searchWord);
				// The page size is sent as a string under "l" next to the keyword under "k".
				bundle.putString("l", "" + pageSize);
				
				// Only the two tab branches assign searchType, so one of these two activities is
				// started.
				if ("products".equals(searchType)) {
					Intent intent = new Intent(SearchHintActivity.this, SearchActivity.class);
			        intent.putExtras(bundle);
					startActivity(intent);
				} else if ("people".equals(searchType)) {
					Intent intent = new Intent(SearchHintActivity.this, MembersActivity.class);
			        intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * Reads the "rl" JSON array of objects, each needing "id" and "keyword" keys; for example
	 * [{"id":1,"keyword":"tea"}] yields one map with id 1 and keyword tea. A missing key makes
	 * obj.get throw JSONException, which aborts the whole list.
	 */
	private void parseNavItems(Bundle bundle) {
		String recommends = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(recommends)) {
			// The grid is shown before parsing, so it stays visible even if parsing fails.
			topSearchesBoxView.setVisibility(View.VISIBLE);
			
			try {
				JSONArray jArray = new JSONArray(recommends);

				JSONObject obj = null;
		        List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>();
		        for (int i = 0; i < jArray.length(); i++) {
		        	obj = (JSONObject) jArray.get(i);
		        	
		        	Map<String, Object> map = new HashMap<String, Object>();
		        	map.put("id", obj.get("id"));
		    		map.put("keyword", obj.get("keyword"));
		    		listitem.add(map);
				}
		        
		        topSearchesAdapter = new TopSearchesAdapter(this, listitem);
		        topSearchesBoxView.setAdapter(topSearchesAdapter);
		        topSearchesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position,
		                    long id) {
		                // position indexes listitem directly because the adapter was built from
		                // that same list.
		                Map<String, Object> item = listitem.get(position);
		                String keyword = "" + item.get("keyword");
		                
		                Bundle bundle = new Bundle();
		    			// Unlike the search button, a keyword tap sends only "k", without a page
		    			// size.
		    			bundle.putString("k", keyword);
		    			
		    			Intent intent = new Intent(SearchHintActivity.this, SearchActivity.class);
		    	        intent.putExtras(bundle);
		    			startActivity(intent);
		            }
		        });
		        topSearchesBoxView.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The two requests run one after the other; each catches its own exceptions, so a failed
	 * top-searches call does not stop the promotions call.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			loadNavItems();
			loadAppPromotions();
		}
	}
	
	/**
	 * Fetches the popular keywords and wraps the response into a message for topSearchesHandler;
	 * on an exception nothing is sent and the grid stays empty.
	 */
	private void loadNavItems() {
		try {
			String jsonText = new TopSearchesWS().request(context);
			Message msg = new Message();
			MsgWrapper.wrap(jsonText, msg);
			topSearchesHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void loadAppPromotions() {
		try {
			// Requests LesConst.TOP_5 items with the other two arguments null, then forwards the
			// wrapped reply to promotionsHandler.
			String jsonText = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);
			Message msg = new Message();
			MsgWrapper.wrap(jsonText, msg);
			
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the "rl" array into product views with JsonRowProductListAdapter, whose clicks go to
	 * rootActivityListener, then adds each view to resultsBox4TopView as one page of the flipper.
	 */
	private void parseAppPromotionss(Bundle bundle) {
		String resultsText = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(resultsText)) {
			try {
				JSONArray jArray = new JSONArray(resultsText);
				
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, jArray, false, true);
				adapter.addViews();
				
				List<View> items = adapter.getItems();
				if (items != null && items.size() > 0) {
					for(int i = 0; i < items.size(); i++) {
						View view = items.get(i);
						resultsBox4TopView.addView(view);
					}
				}
				// startFlipping makes the flipper show the added product views in turn.
				resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
