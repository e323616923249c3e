/*
 * Shows a searchable product list for one item type chosen by tab, with a rotating header of
 * promoted items and a load-more footer. onCreate reads the keyword and type from the launching
 * intent, wires the views, and starts a worker thread that fetches the first page and then the
 * promotions. Each worker result comes back as a Message to one of four handlers, which update the
 * views. Switching tabs checks a per-minute SharedPreferences cache before fetching again.
 * Scrolling to the footer while idle requests the next page and appends it to the adapter's JSON
 * array; the loading, hasMore and itemCount fields decide whether another page is requested.
 */
package com.lanvavio.sh;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.JsonColsProductListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.adapter.holder.ColsProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.circle.CircleNavActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.webservice.endpoint.product.SearchShWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class ChannelsActivity extends ListActivityBase implements android.widget.AbsListView.OnScrollListener {

	/**
	 * Kept as a Context alias of the activity itself for the web service calls, adapters and
	 * intents below.
	 */
	private final Context context = this;

	/**
	 * Item type sent with every search request; it also picks the highlighted tab by matching each
	 * tab view's tag, so it must equal one of those tags.
	 */
	private String tabType = "auction";
	private String keyword = "";
	/**
	 * Total result count reported by the server, or Integer.MAX_VALUE for cached lists; loadMore
	 * stops once the start offset reaches it.
	 */
	private int itemCount = 0;
	private boolean hasMore = true;
	/**
	 * True while a load-more request is in flight, so further idle scrolls at the footer don't
	 * start a second one.
	 */
	private boolean loading = false;
	/**
	 * List position of the last visible row, updated by onScroll; e.g. first visible 5 with 7 rows
	 * visible gives 11.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private ImageView backBtnView;
	private ImageView refreshBtnView;
	private RelativeLayout searchBtnBoxView;
	private LinearLayout tabsBoxView;

	private TextView auctionBoxView;
	private TextView buyBoxView;
	private TextView freeBoxView;
	private TextView circleBoxView;
	private TextView discoverBoxView;

	private ViewFlipper resultsBox4TopView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

    private View headerView;
    private View loadMoreView;
	private JsonColsProductListAdapter adapter;

	private Handler respHandler;
	private Handler moreResultsHandler;
	private Handler tabRespHandler;
	private Handler promotionsHandler;

	public Dialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channels);

		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras fall back to an empty keyword and the auction type.
			keyword = Utils.toStringValue(intent.getStringExtra("k"), "");
            tabType = Utils.toStringValue(intent.getStringExtra("item_type"), "auction");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		tabsBoxView = (LinearLayout) findViewById(R.id.tabsBox);
		auctionBoxView = (TextView) findViewById(R.id.auctionBox);
		auctionBoxView.setOnClickListener(activityListener);
		buyBoxView = (TextView) findViewById(R.id.buyBox);
		buyBoxView.setOnClickListener(activityListener);
		freeBoxView = (TextView) findViewById(R.id.freeBox);
		freeBoxView.setOnClickListener(activityListener);
		circleBoxView = (TextView) findViewById(R.id.circleBox);
		circleBoxView.setOnClickListener(activityListener);
        discoverBoxView = (TextView) findViewById(R.id.discoverBox);
        discoverBoxView.setOnClickListener(activityListener);

		// Needs tabsBoxView and tabType set first; it styles the tabs for the type taken from the
		// intent.
		resetTab();

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();

		headerView = getLayoutInflater().inflate(R.layout.search_header_view, null);
		// Header and footer are added before any adapter is set, which older ListView versions
		// require; together they shift list positions by one at each end, which the scroll math
		// relies on.
		listViewView.addHeaderView(headerView);
		resultsBox4TopView = (ViewFlipper) headerView.findViewById(R.id.resultsBox4Top);

		loadMoreView = getLayoutInflater().inflate(R.layout.load_more,null);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation (context, R.anim.loading_animation);
		View loadingImg = loadMoreView.findViewById(R.id.loadingImg);
		// The footer starts visible with its spinning image until the first load-more reply hides
		// it; loadMore shows it again for each request.
		loadingImg.startAnimation(hyperspaceJumpAnimation);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);

		listViewView.setOnItemClickListener(itemClickListener);

		// Handles the first-page reply from PullThread; the loading box is hidden whatever the
		// outcome, and any exception while filling the list shows the data-unloaded message
		// instead.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						parseResults(data);
					}
					else {
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Handles a load-more reply: it clears loading first so a failed page still allows another
		// try, appends the page, then scrolls back near where the user was; e.g. visibleLastIndex
		// 11 with 7 visible rows selects position 6. An empty list string leaves the list
		// untouched.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
                    int code = msg.what;
                    Bundle data = msg.getData();
                    if (code == LesConst.YES) {
                        String moreItemsArrStr = data.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(moreItemsArrStr)){
                            listMoreItems(moreItemsArrStr);
                            adapter.notifyDataSetChanged();
                            listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
                        }
                    }
                    else {
                        Toast.makeText(ChannelsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
				}
				catch (Exception e) {
					Toast.makeText(ChannelsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Tab-switch reply: closes the progress dialog opened by loadTabResults, then rebuilds and
		// caches the list through readTabResults.
		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null){
						progressDialog.cancel();
					}
					int code = msg.what;
					Bundle data = msg.getData();
					if (code == LesConst.YES) {
						readTabResults(data);
					}
					else {
						Toast.makeText(ChannelsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(ChannelsActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

        // Promotion failures are ignored, so the header flipper just keeps its layout state.
        promotionsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int code = msg.what;
                    Bundle data = msg.getData();
                    if (code == LesConst.YES) {
                        parseAppPromotions(data);
                    }
                }
                catch (Exception e) {

                }
            }
        };
		// Started only after all four handlers exist, since the thread uses respHandler and
		// promotionsHandler.
		PullThread thread = new PullThread();
		thread.start();
	}

    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			if (R.id.backBtn == v.getId()){
				back();
			}
			else if (R.id.auctionBox == v.getId()
					|| R.id.buyBox == v.getId()
					|| R.id.freeBox == v.getId()) {
				// The tag of the tapped tab view becomes the new item type, so these three views
				// need string tags.
				tabType = (String) v.getTag();
				resetTab();
				fillTab();
			}
			else if (R.id.circleBox == v.getId()) {
				Intent intent = new Intent(ChannelsActivity.this, CircleNavActivity.class);
				startActivity(intent);
			}
            else if (R.id.discoverBox == v.getId()) {
                Intent intent = new Intent(ChannelsActivity.this, DiscoveryActivity.class);
                startActivity(intent);
            }
			else if (R.id.searchBtnBox == v.getId()) {
				Intent intent = new Intent(ChannelsActivity.this, SearchHintActivity.class);
				startActivity(intent);
			}
            else if (R.id.shItem == v.getId()
                    || R.id.colItem0 == v.getId()
                    || R.id.colItem1 == v.getId()
                    || R.id.slideItemBox == v.getId()) {
                // Item views carry the product id as their tag; a non-string tag makes the cast
                // fail and the tap is ignored.
                try {
                    String itemId = (String) v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putString("pro_id", itemId);
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
                catch (Exception e) {

                }
            }
            else if (R.id.favsIcon == v.getId()
                    || R.id.favsIcon0 == v.getId()
                    || R.id.favsIcon1 == v.getId()) {
                if (AppConst.userState.isLoggedIn()){
                    // tag is "on"/"off" followed by the product id
                    String icon_type = v.getTag().toString();
                    // Stripping both markers leaves just the product id, e.g. "on123" and "off123"
                    // both give "123".
                    String productId = icon_type.replace("on", "").replace("off", "");

                    // The count view sits beside the icon in the same LinearLayout and has one of
                    // three ids depending on the item layout, so each is tried in turn.
                    TextView favsCountView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount);
                    if (favsCountView == null) favsCountView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount0);
                    if (favsCountView == null) favsCountView = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.favsCount1);
                    int favsCount = Utils.toIntValue(favsCountView.getText());

                    // Icon and count change at once, before favPro runs: an "on" icon lowers the
                    // count by one and becomes "off", and an "off" icon adds one and becomes "on".
                    if (icon_type.startsWith("on")){
                        favsCountView.setText((--favsCount) + "");
                        ImageView iconView = (ImageView) v;
                        iconView.setImageResource(R.drawable.wish_off);
                        iconView.setTag("off" + productId);
                        favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
                    }
                    else{
                        favsCountView.setText((++favsCount) + "");
                        ImageView iconView = (ImageView) v;
                        iconView.setImageResource(R.drawable.wish_on);
                        iconView.setTag("on" + productId);
                        favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
                    }
                    favPro(productId);
                }
                else{
                    popupLoginWindow(null);
                }
            }
			else if (R.id.refreshBtn == v.getId()) {
				// Reopens the tab host with the current keyword and type, adding each extra only
				// when it is non-empty, and asks for tab3.
				Bundle bundle = new Bundle();
				if (!Utils.isNullOrEmpty(keyword)) {
					bundle.putString("k", keyword);
				}
				if (!Utils.isNullOrEmpty(tabType)) {
					bundle.putString("item_type", tabType);
				}
                bundle.putString("tab", "tab3");
				Intent intent = new Intent(ChannelsActivity.this, TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
        }
    };

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String itemId = null;
			Object tag = view.getTag();
			// Rows built by the two-column adapter carry a holder; any other row is expected to
			// carry the product id string directly.
			if (tag instanceof ColsProductItemListHolder) {
				itemId = ((ColsProductItemListHolder) view.getTag()).itemId;
			}
			else {
				itemId = (String) view.getTag();
			}
			Bundle bundle = new Bundle();
			bundle.putString("pro_id", itemId);
			Intent intent = new Intent(context, ProductActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	};

	class PullThread extends Thread {
		@Override
		public void run() {
			// The first page and the promotions are fetched one after the other on this worker
			// thread; the page reply is sent first so the list can show before the promotions
			// request starts.
			Message message = new Message();
			pullData(message, 0);
			respHandler.sendMessage(message);
			loadAppPromotions();
		}
	}

	private void pullData(Message message, int pager) {
		try {
			// The pager value goes to the request as its paging argument, with page size TOP_20.
			// On failure the Message stays unfilled, but callers still send it, so the handler
			// always runs.
			String result = new SearchShWS().request(context, null, tabType, 0, 0, null, keyword, null, null, null, null, pager, LesConst.TOP_20);
			MsgWrapper.wrap(result, message);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetTab() {
		// Every child of the tab box is cast to TextView, so the box must hold only text views.
		int tabComp = tabsBoxView.getChildCount();
		for (int i = 0; i < tabComp; i++) {
			TextView tabBox = (TextView) tabsBoxView.getChildAt(i);
			TextPaint tp = tabBox.getPaint();
			if (tabType.equals(tabBox.getTag())) {
				tp.setFakeBoldText(true);
				tabBox.setTextColor(context.getResources().getColor(R.color.dark_grey));
                tabBox.setTextSize(25);
			}
			else {
				tp.setFakeBoldText(false);
				tabBox.setTextColor(context.getResources().getColor(R.color.middle_grey));
                tabBox.setTextSize(18);
			}
		}
	}

	// tab results are cached per tab type and minute
	private void fillTab() {
		// The key is tabType followed by the current minute: a second tap on the same tab within
		// that minute reuses the stored JSON, while a tap in the next minute misses and fetches
		// again.
		String dateKey = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
		SharedPreferences pref = getSharedPreferences("tabs_results", MODE_PRIVATE);
		String reads = pref.getString(tabType + dateKey, "");
		if (Utils.isNullOrEmpty(reads)) {
			loadTabResults();
		}
		else {
			hasMore = true;
			loading = false;
			// The cached list carries no total, so paging runs until a short page arrives.
			itemCount = Integer.MAX_VALUE;
			fillListResults(reads, false);
		}
	}

	private void loadTabResults() {
		hasMore = true;
		loading = false;
		// Paging state is reset before the fetch; the dialog is shown after the thread starts, and
		// tabRespHandler closes it when the reply arrives.
		PullTabThread thread = new PullTabThread();
		thread.start();
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	class PullTabThread extends Thread {
		@Override
		public void run() {
			Message message = new Message();
			pullData(message, 0);
			tabRespHandler.sendMessage(message);
		}
	}

    private void readTabResults(Bundle data) {
        // The count string goes through Utils.toIntValue; only this network path passes true, so
        // only fresh results are written to the cache.
        itemCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
        fillListResults(data.getString(AppConst.RESULT_LIST), true);
    }

	private void fillListResults(String reads, boolean isToSave){
		// Clears the old rows first so the previous tab's items don't show while the new list is
		// built.
		if (adapter != null){
			adapter.setProArr(null);
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		if (reads != null){
			refreshBtnView.setImageResource(R.drawable.refresh1);
			refreshBtnView.setVisibility(View.GONE);
			listResults(reads);
		}
		else{
			refreshBtnView.setImageResource(R.drawable.no_results);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
		// Saved under the same tab-and-minute key that fillTab reads.
		if (isToSave){
			String dateKey = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm");
			SharedPreferences pref = getSharedPreferences("tabs_results", MODE_PRIVATE);
			pref.edit().putString(tabType + dateKey, reads).commit();
		}
	}

    private void loadAppPromotions(){
        try {
            // Asks for the top 5 promoted items; runs on the worker thread after the first page,
            // and its reply goes to promotionsHandler.
            String result = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);
            Message message = new Message();
            MsgWrapper.wrap(result, message);
            promotionsHandler.sendMessage(message);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseAppPromotions(Bundle resultData) {
        String promotionList = resultData.getString("rl");
        if (!Utils.isNullOrEmpty(promotionList)) {
            resultsBox4TopView.setVisibility(View.VISIBLE);

            try {
                JSONArray ja = new JSONArray(promotionList);
                // Each promoted item becomes its own view, added to the flipper in order, so
                // startFlipping cycles through them.
                JsonRowProductListAdapter jrpla = new JsonRowProductListAdapter(context, rootActivityListener, ja, false, true);
                jrpla.addViews();
                List<View> resultsTop = jrpla.getItems();
                if (resultsTop != null && resultsTop.size() > 0){
                    for (int i = 0; i < resultsTop.size(); i++) {
                        View v = resultsTop.get(i);
                        resultsBox4TopView .addView(v);
                    }
                }
                resultsBox4TopView .startFlipping();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	private void parseResults(Bundle reads) {
		// itemCount is set before the list is filled, so loadMore compares offsets against the
		// server total.
		itemCount = Utils.toIntValue(reads.getString(AppConst.RESULT_COUNT));
		String readStr = reads.getString(AppConst.RESULT_LIST);
		if (readStr == null) {
			loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
			refreshBtnView.setImageResource(R.drawable.no_results);
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
		else {
			refreshBtnView.setImageResource(R.drawable.refresh1);
			fillInitialResults(readStr);
		}
	}

	private void fillInitialResults(String readStr) {
		if (readStr != null) {
			refreshBtnView.setImageResource(R.drawable.refresh1);
			refreshBtnView.setVisibility(View.GONE);
			listResults(readStr);
		}
		else {
			refreshBtnView.setImageResource(R.drawable.no_results);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
	}

	private void listResults(String readStr) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		if (adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}
		// An empty string is treated like no results and shows the empty tip with the no-results
		// image.
		if (Utils.isNullOrEmpty(readStr)) {
			refreshBtnView.setImageResource(R.drawable.no_results);
			refreshBtnView.setVisibility(View.VISIBLE);
			loadFailedTextView.setText(getResources().getString(R.string.empty_tip));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}
		else {
			// A new adapter is built from the whole JSON array each time and set on the list,
			// replacing the previous one.
			initAdapter(readStr);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			listViewView.scrollTo(0, 0);
		}
	}

	private void initAdapter(String readStr) {
		try {
			JSONArray ja = null;
			if (readStr != null){
				ja = new JSONArray(readStr);
			}
			// Uses the two-column row layout; activityListener handles taps on item cells and wish
			// icons inside each row.
			adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, ja, activityListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void listMoreItems(String moreItemsArrStr){
		try {
			JSONArray ja = new JSONArray(moreItemsArrStr);
			// New objects are appended to the adapter's own array in place, so
			// notifyDataSetChanged in the handler is enough to show them.
			JSONArray proArr = adapter.getProArr();
			for (int i = 0; i < ja.length(); i++) {
				proArr.put(ja.getJSONObject(i));
			}
			// A page shorter than TOP_20 is taken as the last one; e.g. 13 items sets hasMore
			// false, so later scrolls stop requesting.
			if (ja.length() < LesConst.TOP_20){
				hasMore = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem  + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// There is no adapter until the first results arrive, so there is nothing to page yet.
		if (adapter == null) {
			return;
		}
		// The footer position in list terms is the adapter's last row, plus one for the header
		// view, which is always in the list, plus one for the load-more footer. With 10 adapter
		// rows, lastIndex is 11.
		int itemsLastIndex = adapter.getCount() - 1 + 1 + 1;
		int lastIndex = itemsLastIndex;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex
				&& !loading) {
			// The start offset is doubled to match the two-column rows (colItem0 and colItem1 per
			// row). With 10 adapter rows, the next request starts at 20.
            loading = true;
			loadMore(adapter.getCount() * 2);
        }
	}

	public void loadMore(final int start) {
        // With itemCount 35, start 20 sends a request while start 36 does not; either stop
        // condition just clears loading without fetching.
        if (start >= itemCount || !hasMore)
        {
            loading = false;
        }
        else{
            loadMoreView.setVisibility(View.VISIBLE);
            // The request runs off the UI thread with start as its paging argument;
            // moreResultsHandler then hides the footer and clears loading.
            new Thread() {
                @Override
                public void run() {
                    Message message = new Message();
                    pullData(message, start);
                    moreResultsHandler.sendMessage(message);
                }
            }.start();
        }
	}

}
