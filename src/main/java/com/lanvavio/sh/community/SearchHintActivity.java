/*
 * Search entry screen: the user types a keyword, picks the products or people tab, and the search
 * button opens SearchActivity or MembersActivity with the keyword in "k" and the page size in "l".
 * At start a background PullThread calls two web services in turn, wraps each result into a
 * Message and sends it to a main-thread Handler. The first fills a grid of top searches whose taps
 * open SearchActivity; the second fills a ViewFlipper with product views that it then starts
 * flipping. searchType is the state shared between the tab clicks that set it and the search
 * button that reads it.
 */
package com.lanvavio.sh.community;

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
import com.lanvavio.sh.webservice.endpoint.community.TopSearchesWS;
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

	private ImageView backBtnView;
	private RelativeLayout checkoutBoxView;
	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;

	private String recommends = null;

	// toolbar
	private LinearLayout searchBtnBoxView;
	private EditText searchInpView;

	private TextView tabProductsView;
	private TextView tabPeopleView;

	private GridView topSearchesBoxView;
	private Handler topSearchesHandler;

	private TopSearchesAdapter topSearchesAdapter;
	/**
	 * Only "products" or "people" is ever assigned; the default matches the products tab being
	 * bolded in onCreate.
	 */
	private String searchType = "products";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_community_search_hint);

		Intent intent = getIntent();
		if (intent != null) {
			this.recommends = intent.getStringExtra("recommends");
		}

		this.backBtnView = (ImageView) this.findViewById(R.id.backBtn);
		this.backBtnView.setOnClickListener(this.activityListener);

		this.checkoutBoxView = (RelativeLayout) this.findViewById(R.id.checkoutBox);
		this.checkoutBoxView.setOnClickListener(this.activityListener);

		this.topItemsTitleView = (TextView) this.findViewById(R.id.topItemsTitle);
		this.resultsBox4TopView = (ViewFlipper) this.findViewById(R.id.resultsBox4Top);

		// banner
		this.bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
		this.bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);

		this.tabProductsView = (TextView) this.findViewById(R.id.tabProducts);
		this.tabProductsView.setOnClickListener(this.activityListener);
		// Initial bold styling marks the default products tab and must agree with searchType's
		// initial value.
		this.tabProductsView.getPaint().setFakeBoldText(true);

		this.tabPeopleView = (TextView) this.findViewById(R.id.tabPeople);
		this.tabPeopleView.setOnClickListener(this.activityListener);

		this.shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
		this.shutAdsBtnView.setOnClickListener(this.rootActivityListener);

		// toolbar
		this.searchBtnBoxView = (LinearLayout) this.findViewById(R.id.searchBtnBox);
		this.searchBtnBoxView.setOnClickListener(this.activityListener);

		this.searchInpView = (EditText) this.findViewById(R.id.searchInp);
		this.searchInpView.setOnClickListener(this.activityListener);
		this.searchInpView.setFocusableInTouchMode(true);

		// top-searches
		this.topSearchesBoxView = (GridView) this.findViewById(R.id.topSearchesBox);

		// Both handlers are assigned before PullThread starts, because the thread sends to them as
		// soon as each request returns.
		this.topSearchesHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					// Only a status equal to LesConst.YES is parsed; any exception during parsing
					// is swallowed, so a bad reply leaves the section as laid out.
					if (status == LesConst.YES) {
						SearchHintActivity.this.parseNavItems(bundle);
					}
				} catch (Exception e) {
				}
			}
		};

		// promotions
		this.promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int status = msg.what;
					Bundle bundle = msg.getData();
					if (status == LesConst.YES) {
						SearchHintActivity.this.parseAppPromotionss(bundle);
					}
				} catch (Exception e) {
				}
			}
		};

		// Network calls run off the main thread; both requests run one after the other on this
		// single thread.
		PullThread pullThread = new PullThread();
		pullThread.start();
	}

	private void parseNavItems(Bundle bundle) {
		// The "rl" entry of the message data carries the JSON array text; null or empty skips the
		// grid.
		String rl = bundle.getString("rl");
		if (Utils.isNullOrEmpty(rl)) {
		} else {
			this.topSearchesBoxView.setVisibility(View.VISIBLE);

			try {
				final JSONArray jsonArray = new JSONArray(rl);
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each element must be a JSON object with "id" and "keyword"; a missing key
					// throws JSONException, and a non-object element throws a ClassCastException
					// that reaches the handler's catch, so in both cases no adapter is set.
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);

					Map<String, Object> item = new HashMap<String, Object>();

					item.put("id", jsonObject.get("id"));
					item.put("keyword", jsonObject.get("keyword"));

					items.add(item);
				}

				this.topSearchesAdapter = new TopSearchesAdapter(this, items);
				this.topSearchesBoxView.setAdapter(this.topSearchesAdapter);

				// The click listener indexes the same list given to the adapter, so position 2
				// opens a search for the third entry's keyword.
				final List<Map<String, Object>> finalItems = items;
				this.topSearchesBoxView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String keywordStr = "" + finalItems.get(position).get("keyword");
						Bundle bundle = new Bundle();
						bundle.putString("k", keywordStr);

						// Top-search taps always open product search and pass only "k", whatever
						// tab is selected.
						Intent intent = new Intent(SearchHintActivity.this, SearchActivity.class);
						intent.putExtras(bundle);
						SearchHintActivity.this.startActivity(intent);
					}
				});

				this.topSearchesBoxView.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // back
				SearchHintActivity.this.back();
			} else if (R.id.shutAdsBtn == v.getId()) { // clear ads
				SearchHintActivity.this.bannerContainerView.removeAllViews();

				if (null != bv) {
					bv.destroy();
					bv = null;
				}

				SearchHintActivity.this.bannerContainerBoxView.setVisibility(View.GONE);
			} else if (R.id.tabProducts == v.getId()) { // product
				// Each tab sets searchType and swaps the colour and bold styling between the two
				// tabs, so exactly one looks selected.
				searchType = "products";

				TextView tabProductsTextView = (TextView) v;

				tabProductsTextView.setTextColor(getResources().getColor(R.color.colorMainBg));
				tabProductsTextView.getPaint().setFakeBoldText(true);;

				SearchHintActivity.this.tabPeopleView.setTextColor(getResources().getColor(R.color.black));
				SearchHintActivity.this.tabPeopleView.getPaint().setFakeBoldText(false);
			} else if (R.id.tabPeople == v.getId()) { // people
				searchType = "people";

				TextView tabPeopleTextView = (TextView) v;

				tabPeopleTextView.setTextColor(getResources().getColor(R.color.colorMainBg));
				tabPeopleTextView.getPaint().setFakeBoldText(true);;

				SearchHintActivity.this.tabProductsView.setTextColor(getResources().getColor(R.color.black));
				SearchHintActivity.this.tabProductsView.getPaint().setFakeBoldText(false);
			} else if (R.id.searchBtnBox == v.getId()) { // SearchActivity
				// The keyword is trimmed; a blank entry does nothing.
				String keywordStr = searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(keywordStr)) {
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("k", keywordStr);
					// pageSize comes from the base activity and is sent as a string.
					bundle.putString("l", "" + pageSize);

					if ("products".equals(searchType)) {
						Intent intent = new Intent(SearchHintActivity.this, SearchActivity.class);
						intent.putExtras(bundle);
						SearchHintActivity.this.startActivity(intent);
					} else if ("people".equals(searchType)) {
						Intent intent = new Intent(SearchHintActivity.this, MembersActivity.class);
						intent.putExtras(bundle);
						SearchHintActivity.this.startActivity(intent);
					}
				}
			}
		}
	};

	class PullThread extends Thread {
		@Override
		public void run() {
			// Promotions are requested only after the top-searches call has returned or failed.
			loadNavItems();

			loadAppPromotions();
		}
	}

	private void loadNavItems() {
		try {
			final TopSearchesWS ws = new TopSearchesWS();

			// request
			final String result = ws.request(context);

			final Message msg = new Message();
			// wrap fills the message the handler reads: what as the status and the data bundle
			// with "rl".
			MsgWrapper.wrap(result, msg);

			topSearchesHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * load app promotions
	 */
	private Handler promotionsHandler;

	protected void loadAppPromotions() {
		try {
			final ShowTopItemsWS ws = new ShowTopItemsWS();

			// request
			final String result = ws.request(context, null, null, LesConst.TOP_5);

			final Message msg = new Message();
			MsgWrapper.wrap(result, msg);

			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseAppPromotionss(Bundle bundle) {
		String rl = bundle.getString("rl");
		if (Utils.isNullOrEmpty(rl)) {
			// no data
		} else {
			try {
				final JSONArray jsonArray = new JSONArray(rl);

				// The adapter turns the JSON rows into product views, with clicks routed to the
				// base activity's listener.
				JsonRowProductListAdapter jsonRowPropListAdapter = new JsonRowProductListAdapter(this.context,
						this.rootActivityListener, jsonArray, false, true);

				// addViews must run before getItems, which returns the views it built.
				jsonRowPropListAdapter.addViews();

				final List<View> viewList = jsonRowPropListAdapter.getItems();
				if (null == viewList || viewList.size() <= 0) {
				} else {
					for (int i = 0; i < viewList.size(); i++) {
						View view = viewList.get(i);

						// Each product view becomes one page of the ViewFlipper, shown in array
						// order.
						this.resultsBox4TopView.addView(view);
					}
				}

				// Flipping starts even when no views were added.
				this.resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	BannerView bv;
}
