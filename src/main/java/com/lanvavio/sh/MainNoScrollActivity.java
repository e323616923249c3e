/*
 * Runs the app's home screen. onCreate binds the views, routes every clickable view to
 * activityListener and starts PullThread, which fetches the home list, then ads, then promotions,
 * then calls silentLogin. Each fetch wraps its response into a Message and sends it to its own
 * handler, which renders it into the view containers. The current tab is held in tabType, which
 * keys both the web request and an hourly cache in the "tabs_results" SharedPreferences. Switching
 * tabs renders that cache when it holds a list, and otherwise reloads from the network behind a
 * progress dialog. Product rows are split so the first three go to one box and the rest to
 * another, while top items rotate in a ViewFlipper.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.BchainAdsProductListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.adapter.V2ProductListAdapter;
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
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.HomeWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.lanvavio.util.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class MainNoScrollActivity extends ActivityBase {

	private static final String SKIP_TEXT = "点击跳过 %d";

	private ImageView splashHolder;
	private TextView skipView;
	private RelativeLayout mainPageView;
	private ViewGroup container;

	private RelativeLayout searchBtnBoxView;
	private RelativeLayout searchBoxView;
	private RelativeLayout optsBtnBoxView;
	private EditText searchInpView;
	private LinearLayout postBoxView;
	private LinearLayout navBox11BoxView;
	private LinearLayout navBox12BoxView;
	private LinearLayout navBox13BoxView;
	private LinearLayout navBox21BoxView;
	private LinearLayout navBox22BoxView;
	private LinearLayout navBox23BoxView;
	private ImageView bannerAdView;

	private FrameLayout guide0BoxView;

	private PopupWindow settingsWindow;
	private CommonDialog settingsDialogView;
	private LinearLayout middleAdResultsBoxView;
    private LinearLayout bchainAdResultsBoxView;

    private LinearLayout moreResultsBoxView;
	private LinearLayout tabResultsBox1View;
	private LinearLayout tabResultsBox2View;
	private TextView moreResultsBtnView;

	private TextView topItemsTitleView;
	private ViewFlipper tabResultsBox4TopView;

	private TextView cityTabView;
	private TextView recommendsTabView;
	private TextView buyTabView;
	private TextView exchangeTabView;
	private TextView payTabView;
	private TextView topTabView;
	private LinearLayout tabBoxEmptyView;
	private TextView tabEmptyView;
	private TextView postNewItemView;
	private ScrollView scrollBoxView;

	/**
	 * Current tab key. It is sent to HomeWS, prefixes the SharedPreferences cache keys and is
	 * passed to SearchActivity, so it must match the tags on the tab TextViews that the tab-switch
	 * branch compares against.
	 */
	private String tabType = "recommends";
	
	/**
	 * Holds the activity so the anonymous listeners, handlers and inner classes can reach it as a
	 * Context without qualifying MainNoScrollActivity.this.
	 */
	private final Context context = this;

	/**
	 * A new loading dialog is created on each loadResults call and is cancelled in the finally
	 * block of tabTabHandler, so it closes whether rendering succeeds or throws.
	 */
	public Dialog progressDialog;

	float startX;
	float endX;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		// Clears the exit flag that onKeyDown sets on back press, so a fresh instance does not
		// inherit a pending exit from a finished one.
		AppConst.userState.setExit(false);

		// The shared width is measured only while it is still 0, so later instances reuse the
		// first measurement.
		if(LesConst.windowWidth==0){
			LesConst.windowWidth = Utils.getWindowWidth(this);
		}			

		// -- Main
		// -- 0
		guide0BoxView = (FrameLayout) findViewById(R.id.guide0Box);

		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);

		// title
		searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
		// Every clickable view below shares activityListener, which tells them apart by view id,
		// so a new clickable view needs both a setOnClickListener call here and a branch there.
		searchBtnBoxView.setOnClickListener(activityListener);

		optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
		optsBtnBoxView.setOnClickListener(activityListener);

		// -- 1
		searchBoxView=(RelativeLayout) findViewById(R.id.searchBox);
		searchBoxView.setOnClickListener(activityListener);

		searchInpView = (EditText) findViewById(R.id.searchInp);
		searchInpView.setOnClickListener(activityListener);

		postBoxView = (LinearLayout) findViewById(R.id.postBox);
		postBoxView.setOnClickListener(activityListener);

		// -- 2
		navBox11BoxView = (LinearLayout) findViewById(R.id.navBox11Box);
		navBox11BoxView.setOnClickListener(activityListener);

		navBox12BoxView = (LinearLayout) findViewById(R.id.navBox12Box);
		navBox12BoxView.setOnClickListener(activityListener);

		navBox13BoxView = (LinearLayout) findViewById(R.id.navBox13Box);
		navBox13BoxView.setOnClickListener(activityListener);

		navBox21BoxView = (LinearLayout) findViewById(R.id.navBox21Box);
		navBox21BoxView.setOnClickListener(activityListener);

		navBox22BoxView = (LinearLayout) findViewById(R.id.navBox22Box);
		navBox22BoxView.setOnClickListener(activityListener);

		navBox23BoxView = (LinearLayout) findViewById(R.id.navBox23Box);
		navBox23BoxView.setOnClickListener(activityListener);

		// --- 3
		cityTabView = (TextView) findViewById(R.id.cityTab);
		cityTabView.setOnClickListener(activityListener);
		
		recommendsTabView = (TextView) findViewById(R.id.recommendsTab);
		recommendsTabView.setOnClickListener(activityListener);
		// Starts the recommends tab bold to match the default tabType of "recommends"; later the
		// tab-switch branch moves the bold style between tabs.
		recommendsTabView.getPaint().setFakeBoldText(true);

		buyTabView = (TextView) findViewById(R.id.buyTab);
		buyTabView.setOnClickListener(activityListener);

		exchangeTabView = (TextView) findViewById(R.id.exchangeTab);
		exchangeTabView.setOnClickListener(activityListener);

		payTabView = (TextView) findViewById(R.id.payTab);
		payTabView.setOnClickListener(activityListener);
		
		topTabView = (TextView) findViewById(R.id.topTab);
		topTabView.setOnClickListener(activityListener);

		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
		postNewItemView = (TextView) findViewById(R.id.postNewItem);
		postNewItemView.setOnClickListener(activityListener);

		moreResultsBtnView = (TextView) findViewById(R.id.moreResultsBtn);
		moreResultsBtnView.setOnClickListener(activityListener);

		bchainAdResultsBoxView = (LinearLayout) findViewById(R.id.bchainAdResultsBox);

		// --- tab results
		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		tabResultsBox4TopView = (ViewFlipper) findViewById(R.id.tabResultsBox4Top);
		tabResultsBox1View = (LinearLayout) findViewById(R.id.tabResultsBox1);
		
		middleAdResultsBoxView = (LinearLayout) findViewById(R.id.middleAdResultsBox);
		
		tabResultsBox2View = (LinearLayout) findViewById(R.id.tabResultsBox2);

		moreResultsBoxView = (LinearLayout) findViewById(R.id.moreResultsBox);

		// ------- handler for home data
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {

					int code = msg.what;
					final Bundle bundle = msg.getData();

					if (code == LesConst.YES) {
						String latestVersion = bundle.getString(AppConst.LATEST_VERSION);
						updateVersion(latestVersion);
						// Both branches wait 1500 ms before showPage, so the guide overlay stays
						// up at least that long after the home response arrives, whether or not it
						// succeeded.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								// -- page
								showPage(bundle);
							}
						}, 1500);
						
						// The Weibo API value is stored only when the response carries one,
						// leaving any earlier stored value in place otherwise.
						String weiboApi = bundle.getString(AppConst.WEIBO_API);
						if(weiboApi!=null){
							storeWeiboApi(weiboApi);
						}

					} else {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								// -- page
								showPage(bundle);
							}
						}, 1500);
					}

				} catch (Exception e) {
					// Any exception while handling the home response, including one from
					// updateVersion, ends in a short toast, and the delayed showPage is then
					// scheduled only if posting it ran before the failure.
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// -- pull Data
		new PullThread().start();

		// ------- handler for pntarAds --------
		pntarAdsHandler = new MessageHandler() {
			// Renders the pntar ad response. A non-success code only shows the connection toast
			// and leaves the ad box untouched.
			@Override
			public void handleMessage(Message msg) {
				try {

					int code = msg.what;
					Bundle bundle = msg.getData();

					if (code == LesConst.YES) {
						parsePntarAds(bundle); // pntAds
					} else {
						Toast.makeText(
								context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// ------- handler for bchainAds --------
        bchainAdsHandler = new MessageHandler() {
            // Same flow as the pntar handler, but the result goes to the bchain ad box through
            // parseBchainAds.
            @Override
            public void handleMessage(Message msg) {
                try {

                    int code = msg.what;
                    Bundle bundle = msg.getData();

                    if (code == LesConst.YES) {
                        parseBchainAds(bundle); // bchainAds
                    } else {
                        Toast.makeText(
                                context,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(context,
                            getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // ------- handler for tabTab --------
		tabTabHandler = new MessageHandler() {
			// Receives the tab reload started by loadResults and rebuilds the tab containers
			// through displayTabResults.
			@Override
			public void handleMessage(Message msg) {
				try {

					int code = msg.what;
					Bundle bundle = msg.getData();

					if (code == LesConst.YES) {
						displayTabResults(bundle);
					} else {
						Toast.makeText(
								context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(context,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				} finally{
					// Cancelling here rather than in each branch closes the dialog even when the
					// response fails or rendering throws.
					progressDialog.cancel();
				}
			}
		};

		// Promotions are optional, so a non-success code or any exception is dropped without a
		// toast and the top-items area keeps its current state.
		promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {

					int code = msg.what;
					Bundle bundle = msg.getData();

					if (code == LesConst.YES) {
						parseAppPromotionss(bundle); // promotions
					}

				} catch (Exception e) {
					// -- do nth
				}
			}
		};

	}

	// ------- Progress Thread --------//
	class PullThread extends Thread {
		/**
		 * Runs the network calls in a fixed order on one worker thread: the home list first, so
		 * the page can be revealed as early as possible, then ads, promotions and silentLogin,
		 * each blocking until its response returns.
		 */
		@Override
		public void run() {
			// -- pull data
			Message msg1 = new Message();
			// pullData fills msg1 in place and the message is sent even if the request threw, so
			// respHandler always gets exactly one message per pull.
			pullData(msg1, 0);
			respHandler.sendMessage(msg1);

			// pull pntarAds
			loadPntarAds(1); // load pntAd

			// -- load promotions
			loadAppPromotions();

			// silent login
			silentLogin();
		}
	}

	// pull home tab data
	private void pullData(Message msg, int start) {
		// Blocking request made from PullThread. On an exception the stack trace is printed and
		// msg keeps whatever MsgWrapper had set, possibly nothing.
		try {
			HomeWS homeWS = new HomeWS();
			// The first load asks for TOP_50 items from start 0. Tab switches in pullTabsData
			// ask for TOP_15.
			String respXMLStr = homeWS.requestTabList(context, tabType, start,
					LesConst.TOP_50);
			MsgWrapper.wrap(respXMLStr, msg);
		} catch (Exception se) {
			se.printStackTrace();
		}
	}

	private Handler respHandler;

	// load tab
	private void loadResults(final int start) {
		// The request runs on a new worker thread, and its result reaches tabTabHandler, which
		// renders it and cancels the dialog shown just below.
		new Thread() {
			@Override
			public void run() {
				Message msg2 = new Message();
				pullTabsData(msg2, start);
				tabTabHandler.sendMessage(msg2);
			}
		}.start();

		// The dialog is created after the thread starts. tabTabHandler cancels it in its finally
		// block once the response arrives.
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	/**
	 * Requests TOP_5 top items with no filter arguments and forwards the wrapped response to
	 * promotionsHandler. If the request throws, nothing is sent and the top-items area stays as it
	 * is.
	 */
	protected void loadAppPromotions() {
		try {
			ShowTopItemsWS promotionsWS = new ShowTopItemsWS();
			String respXMLStr = promotionsWS.request(context, null, null,
					LesConst.TOP_5);

			Message msg = new Message();
			MsgWrapper.wrap(respXMLStr, msg);
			promotionsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler promotionsHandler;

	/**
	 * Fetches ads for the given banner id and hands them to pntarAdsHandler. Like the other
	 * loaders it blocks, so it must run off the main thread, as PullThread does.
	 */
	protected void loadPntarAds(int adBannerId) {
		try {
			LoadPntarAdsWS adsWS = new LoadPntarAdsWS();
			String respXMLStr = adsWS.request(context, adBannerId, 2);
			Message msg = new Message();
			MsgWrapper.wrap(respXMLStr, msg);
			pntarAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler pntarAdsHandler;

    /**
     * Fetches bchain ads and posts them to bchainAdsHandler; an exception is printed and no
     * message is sent.
     */
    protected void loadBchainAds() {
        try {
            LoadBchainAdsWS adsWS = new LoadBchainAdsWS();
            String respXMLStr = adsWS.request(context, 3);
            Message msg = new Message();
            MsgWrapper.wrap(respXMLStr, msg);
            bchainAdsHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler bchainAdsHandler;

    // load tab results
	private void pullTabsData(Message msg, int start) {
		// Same HomeWS request as pullData, but limited to TOP_15 rows from the given start offset.
		// loadResults passes the offset straight through, and the tab switch uses 0.
		try {
			HomeWS homeWS = new HomeWS();
			String respXMLStr = homeWS.requestTabList(context, tabType, start,
					LesConst.TOP_15);
			MsgWrapper.wrap(respXMLStr, msg);
		} catch (Exception se) {
			se.printStackTrace();
		}
	}

	/**
	 * Reveals the main page and hides the guide overlay before filling the lists, so the user sees
	 * the page even when the list turns out empty.
	 */
	private void showPage(Bundle bundle) {

		mainPageView.setVisibility(View.VISIBLE);
		guide0BoxView.setVisibility(View.GONE);

		// -- show bundle
		parseResults(bundle);

	}

	private Handler tabTabHandler;

	/**
	 * First-load rendering. Unlike displayTabResults it neither clears the boxes nor hides the
	 * empty-state view, so it relies on the containers still being in their initial state.
	 */
	private void parseResults(Bundle bundle) {

		String rl = bundle.getString(AppConst.RESULT_LIST);

		if (Utils.isNullOrEmpty(rl)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
			moreResultsBoxView.setVisibility(View.GONE);
			tabEmptyView.setText(getResources().getString(
					R.string.sh_items_empty));
			postNewItemView.setText(getResources().getString(
					R.string.post_sell_tip));
		} else {
			// The result list is a single string of rows joined by LesConst.OBJECT_SP, and each
			// row is handed to V2ProductListAdapter to build one item view.
			String[] rlArr = rl.split(LesConst.OBJECT_SP);
			V2ProductListAdapter pela = new V2ProductListAdapter(context,
					rootActivityListener, rlArr, false, false);

			pela.addViews();
			List<View> items = pela.getItems();

			// -- set up
			if (items != null && items.size() > 0) {
				View tabItem;
				for (int j = 0; j < items.size(); j++) {
					tabItem = items.get(j);
					// The split keeps three rows in the first box. With 5 items, indices 0, 1 and
					// 2 go to tabResultsBox1View and indices 3 and 4 go to tabResultsBox2View.
					if (j < 3) {
						tabResultsBox1View.addView(tabItem);
					} else {
						tabResultsBox2View.addView(tabItem);
					}

				}
			}

            // The cache key is tabType followed by the current date and hour, so a stored list is
            // only found again within the same clock hour. For example, "recommends" plus the
            // formatted hour 14 differs from the key written at hour 15.
            String yearDate = Utils.formatDate(new Date(),
                    "yyyy-MM-dd HH");
			getSharedPreferences("tabs_results", MODE_PRIVATE).edit().putString(tabType + yearDate, rl).commit();
		}

	}

	/**
	 * Picks one sponsor entry from AppConst.SPONSOR_ADS_URLS, where entries are joined by
	 * OBJECT_SP and each holds an image URL and a link joined by VALUE_SP. Passing -1 picks an
	 * entry at random.
	 */
	private void parseSponsorAds(int imageIndex) {

		String dynamicImageURLs = AppConst.SPONSOR_ADS_URLS;
		String imageURLs[] = dynamicImageURLs.split(LesConst.OBJECT_SP);

		if (imageIndex == -1) {
			// nextInt(length) returns 0 through length - 1, so with 4 entries the index is 0, 1, 2
			// or 3.
			imageIndex = new Random().nextInt(imageURLs.length); // 0 - length - 1
		}

		// -- separate
		String urlPair = imageURLs[imageIndex];
		String[] urlPairArr = urlPair.split(LesConst.VALUE_SP);

		ImageView highlightImage = ((ImageView) findViewById(R.id.highlightImage));
		// The tag is "index" + OBJECT_SP + "link". The highlightImage click branch splits it again
		// and reads element 1 as the article link.
		highlightImage.setTag(imageIndex + LesConst.OBJECT_SP + urlPairArr[1]);

		// -- load image
		loadImage(highlightImage, urlPairArr[0]);

	}

	/**
	 * Reads the "rl" JSON array and shows only the first ad view the adapter builds. Any further
	 * items are left out, and malformed JSON is printed without a toast.
	 */
	private void parsePntarAds(Bundle bundle) {

		String jsonStr = bundle.getString("rl");

		if (!Utils.isNullOrEmpty(jsonStr)) {

			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				AdsProductListAdapter pela = new AdsProductListAdapter(context, jsonArray, null);

				pela.addViews();
				List<View> items = pela.getItems();

				// -- set up
				if (items != null && items.size() > 0) {
					View tabItem;
					if (items.size() > 0) {
						tabItem = items.get(0);
						middleAdResultsBoxView.addView(tabItem);
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

    /**
     * Same single-item rendering as parsePntarAds, but the ad goes to the bchain box and is built
     * by BchainAdsProductListAdapter.
     */
    private void parseBchainAds(Bundle bundle) {

        String jsonStr = bundle.getString("rl");

        if (!Utils.isNullOrEmpty(jsonStr)) {

            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                BchainAdsProductListAdapter pela = new BchainAdsProductListAdapter(context, jsonArray);

                pela.addViews();
                List<View> items = pela.getItems();

                // -- set up
                if (items != null && items.size() > 0) {
                    View tabItem;
                    if (items.size() > 0) {
                        tabItem = items.get(0);
                        bchainAdResultsBoxView.addView(tabItem);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

	/**
	 * Makes the top-items title visible as soon as "rl" is non-empty, before parsing, so a JSON
	 * failure still leaves the title shown over an empty flipper.
	 */
	private void parseAppPromotionss(Bundle bundle) {

		String jsonStr = bundle.getString("rl");

		if (!Utils.isNullOrEmpty(jsonStr)) {
            topItemsTitleView.setVisibility(View.VISIBLE);
            try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				JsonRowProductListAdapter pela = new JsonRowProductListAdapter(
						context, rootActivityListener, jsonArray, false, true);

				pela.addViews();
				List<View> items = pela.getItems();

				// -- set up
				if (items != null && items.size() > 0) {
					View tabItem;
					int size = items.size();
					for (int i = 0; i < size; i++) {
						tabItem = items.get(i);
						tabResultsBox4TopView.addView(tabItem);
					}
				}
                // Flipping starts after all views are added. For a single item the flipper keeps
                // showing that one view.
                tabResultsBox4TopView.startFlipping();

                String yearDate = Utils.formatDate(new Date(),
                        "yyyy-MM-dd HH");
                // Stores the raw promotions JSON under the current tab's hourly "-top" key, which
                // the tab-switch branch reads back as cachedTop.
                getSharedPreferences("tabs_results", MODE_PRIVATE).edit().putString(tabType + yearDate + "-top", jsonStr).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Full rebuild for a tab response. It scrolls to the top, clears the flipper and both row
	 * boxes, then refills them and writes both cache entries so a later switch back within the
	 * hour can skip the network.
	 */
	private void displayTabResults(Bundle bundle) {
		scrollBoxView.scrollTo(0, 0);

		topItemsTitleView.setVisibility(View.GONE);
		tabResultsBox4TopView.removeAllViews();
		tabResultsBox1View.removeAllViews();
		tabResultsBox2View.removeAllViews();

		// box top
		String topRlStr = bundle.getString(AppConst.RESULT_LIST_TOP);

		// When the top list is empty, the title stays hidden and the flipper stays empty, because
		// both were reset above.
		if (!Utils.isNullOrEmpty(topRlStr)) {
            topItemsTitleView.setVisibility(View.VISIBLE);
            String[] topRlArr = topRlStr.split(LesConst.OBJECT_SP);
			V2ProductListAdapter topPela = new V2ProductListAdapter(context,
					rootActivityListener, topRlArr, false, true);
			topPela.addViews();
			List<View> items1 = topPela.getItems();

			// -- set up
			if (items1 != null && items1.size() > 0) {
				View tabItem1;
				int size = items1.size();
				for (int j = 0; j < size; j++) {
					tabItem1 = items1.get(j);
					tabResultsBox4TopView.addView(tabItem1);
				}
			}
            tabResultsBox4TopView.startFlipping();

            String yearDate = Utils.formatDate(new Date(),
                    "yyyy-MM-dd HH");
            // The top rows are cached only when present. A later cache read then returns "" for
            // "-top", and the top area stays hidden.
            getSharedPreferences("tabs_results", MODE_PRIVATE).edit().putString(tabType + yearDate + "-top", topRlStr).commit();
		}

		// result list
		String rl = bundle.getString(AppConst.RESULT_LIST);

		// An empty list shows the empty-state box with the sell tip and hides the more-results
		// box, so the more-results button cannot open SearchActivity for an empty tab.
		if (Utils.isNullOrEmpty(rl)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
			moreResultsBoxView.setVisibility(View.GONE);
			tabEmptyView.setText(getResources().getString(
					R.string.sh_items_empty));
			postNewItemView.setText(getResources().getString(
					R.string.post_sell_tip));
		} else {
			// Both visibility flags must be reset here because a previous empty tab may have
			// flipped them.
			tabBoxEmptyView.setVisibility(View.GONE);
			moreResultsBoxView.setVisibility(View.VISIBLE);
			String[] rlArr = rl.split(LesConst.OBJECT_SP);
			V2ProductListAdapter pela = new V2ProductListAdapter(context,
					rootActivityListener, rlArr, false, false);

			pela.addViews();
			List<View> items = pela.getItems();

			// -- set up
			if (items != null && items.size() > 0) {
				View tabItem;
				for (int j = 0; j < items.size(); j++) {
					tabItem = items.get(j);
					if (j < 3) {
						tabResultsBox1View.addView(tabItem);
					} else {
						tabResultsBox2View.addView(tabItem);
					}

				}
			}

            String yearDate = Utils.formatDate(new Date(),
                    "yyyy-MM-dd HH");
            getSharedPreferences("tabs_results", MODE_PRIVATE).edit().putString(tabType + yearDate, rl).commit();
		}

	}

    /**
     * Mirrors displayTabResults but reads the cached strings instead of a response Bundle. It does
     * not write the cache back, so the hourly key stays as stored.
     */
    private void displayCachedResults(String cachedListStr, String cachedTop) {
        scrollBoxView.scrollTo(0, 0);

        topItemsTitleView.setVisibility(View.GONE);
        tabResultsBox4TopView.removeAllViews();
        tabResultsBox1View.removeAllViews();
        tabResultsBox2View.removeAllViews();

        // box top
        String topRlStr = cachedTop;

        if (!Utils.isNullOrEmpty(topRlStr)) {
            topItemsTitleView.setVisibility(View.VISIBLE);
            String[] topRlArr = topRlStr.split(LesConst.OBJECT_SP);
            V2ProductListAdapter topPela = new V2ProductListAdapter(context,
                    rootActivityListener, topRlArr, false, true);
            topPela.addViews();
            List<View> items1 = topPela.getItems();

            // -- set up
            if (items1 != null && items1.size() > 0) {
                View tabItem1;
                int size = items1.size();
                for (int j = 0; j < size; j++) {
                    tabItem1 = items1.get(j);
                    tabResultsBox4TopView.addView(tabItem1);
                }
            }

            tabResultsBox4TopView.startFlipping();
        }

        // result list
        String rl = cachedListStr;

        if (Utils.isNullOrEmpty(rl)) {
            tabBoxEmptyView.setVisibility(View.VISIBLE);
            moreResultsBoxView.setVisibility(View.GONE);
            tabEmptyView.setText(getResources().getString(
                    R.string.sh_items_empty));
            postNewItemView.setText(getResources().getString(
                    R.string.post_sell_tip));
        } else {
            tabBoxEmptyView.setVisibility(View.GONE);
            moreResultsBoxView.setVisibility(View.VISIBLE);
            String[] rlArr = rl.split(LesConst.OBJECT_SP);
            V2ProductListAdapter pela = new V2ProductListAdapter(context,
                    rootActivityListener, rlArr, false, false);

            pela.addViews();
            List<View> items = pela.getItems();

            // -- set up
            if (items != null && items.size() > 0) {
                View tabItem;
                for (int j = 0; j < items.size(); j++) {
                    tabItem = items.get(j);
                    if (j < 3) {
                        tabResultsBox1View.addView(tabItem);
                    } else {
                        tabResultsBox2View.addView(tabItem);
                    }

                }
            }

        }

    }

    /**
     * Handles the options of settingsDialogView. Each branch dismisses the dialog before starting
     * the next activity, and popupOpt1 opens TabMainActivity with "tab" set to "tab1".
     */
    protected View.OnClickListener settingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (R.id.popupOpt0 == view.getId()) {
				settingsDialogView.dismiss();
				Intent myProductFavsIntent = new Intent(
						MainNoScrollActivity.this,
						MyProductFavsActivity.class);
				startActivity(myProductFavsIntent);
			} else if (R.id.popupOpt1 == view.getId()) {
				settingsDialogView.dismiss();
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab1"); // products
				Intent recommendsIntent = new Intent(MainNoScrollActivity.this,
						TabMainActivity.class);
				recommendsIntent.putExtras(bundle);
				startActivity(recommendsIntent);
			} else if (R.id.popupOpt2 == view.getId()) {
				settingsDialogView.dismiss();
				Intent myProductPostIntent = new Intent(
						MainNoScrollActivity.this,
						MyProductsActivity.class);
				startActivity(myProductPostIntent);
			}
		}
	};

	/**
	 * Single click dispatcher for the whole screen, including row views created by the list
	 * adapters, which receive rootActivityListener. Branches compare view ids, and the row
	 * branches read the product or user id from the view tag.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (R.id.signupBtn == view.getId()) {
				// signup
				Intent mIntent = new Intent(MainNoScrollActivity.this,
						LoginOptionsActivity.class);
				startActivity(mIntent);

			} else if (R.id.loginBtn == view.getId()) {
				// loginpage
				Intent mIntent = new Intent(MainNoScrollActivity.this,
						LoginActivity.class);
				startActivity(mIntent);

			} else if (R.id.searchBtnBox == view.getId() || R.id.searchInp == view.getId() || R.id.searchBox == view.getId()) {
				// searchpage
				Intent mIntent = new Intent(MainNoScrollActivity.this,
						SearchHintActivity.class);
				startActivity(mIntent);

			} else if (R.id.postBox == view.getId()) {
				// post page
				Intent proEditIntent = new Intent(MainNoScrollActivity.this,
						AddProductActivity.class);
				startActivity(proEditIntent);

			} else if (R.id.highlightImage == view.getId()) {
				// The tag is set by parseSponsorAds. An empty or missing tag ends the click here,
				// so the image does nothing until an ad has been assigned.
				String tagVal = (String) view.getTag();
				if (Utils.isNullOrEmpty(tagVal)) {
					return;
				}
				
				// -- go to sponsor page
				String[] vItems = tagVal.split(LesConst.OBJECT_SP);
				// -- parse params

				Bundle bundle = new Bundle();
				bundle.putString("article_link", vItems[1]);

				Intent mIntent1 = new Intent(MainNoScrollActivity.this, SponsorPageActivity.class);
				mIntent1.putExtras(bundle);
				startActivity(mIntent1);

			} else if (R.id.joinAsSponsor == view.getId()) {
				// -- go to ads plan
				Intent mIntent1 = new Intent(MainNoScrollActivity.this,
						JoinAsSponsorActivity.class);
				startActivity(mIntent1);

			} else if (R.id.bannerAd1 == view.getId()) {
				// -- go to membership page
				Intent itpIntent = new Intent(context,
						AboutMembershipActivity.class);
				context.startActivity(itpIntent);

			} else if (R.id.moreResultsBtn == view.getId()) {
				// -- to more results
				Bundle bundle = new Bundle();
				bundle.putString("type", tabType);
				Intent catIntent = new Intent(MainNoScrollActivity.this,
						SearchActivity.class);
				catIntent.putExtras(bundle);
				startActivity(catIntent);

			} 
			
			else if (R.id.optsBtnBox == view.getId()) {
				// The popup is inflated only on the first tap and reused afterwards. Its options
				// route back into this listener, and showAsDropDown places it 160 pixels left of
				// optsBtnBoxView's left edge.
				if (settingsWindow == null) {
					// Inflate the popup_layout of this activity
					View popUpView = LayoutInflater.from(context).inflate(
							R.layout.home_popup_opts, null);

					((LinearLayout) popUpView.findViewById(R.id.popupOpt1))
							.setOnClickListener(activityListener);
					((LinearLayout) popUpView.findViewById(R.id.popupOpt3))
							.setOnClickListener(activityListener);
					((LinearLayout) popUpView.findViewById(R.id.popupOpt4))
							.setOnClickListener(activityListener);
					((LinearLayout) popUpView.findViewById(R.id.popupOpt5))
							.setOnClickListener(activityListener);

					// Creating the PopupWindow
					settingsWindow = new PopupWindow(popUpView,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					// PopupWindow needs a background drawable for the outside-touch and focus
					// settings to dismiss it when the user taps outside it.
					settingsWindow.setBackgroundDrawable(new BitmapDrawable());
					settingsWindow.setFocusable(true);
					settingsWindow.setOutsideTouchable(true);
				}
				// Displaying the popup at the specified location, + offsets.
				settingsWindow.showAsDropDown(optsBtnBoxView,
						-160, 0);
				settingsWindow.update();

			} else if (R.id.popupOpt1 == view.getId()) {
				// The popup is dismissed first, then a share of the app download text is offered
				// through shareTo.
				settingsWindow.dismiss();
				// share
				Drawable dr = context.getResources().getDrawable(
						R.drawable.sh_logo_200);

				shareTo(dr);

			} else if (R.id.popupOpt3 == view.getId()) {
				settingsWindow.dismiss();
				// -- check if already logged in
				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();
					// post page
					Intent proPostIntent = new Intent(MainNoScrollActivity.this,
							AddProductActivity.class);
					startActivity(proPostIntent);
				} else {
					popupLoginWindow(null);
				}
			} 
			
			else if (R.id.popupOpt4 == view.getId()) {
				settingsWindow.dismiss();

				Intent fbIntent = new Intent(MainNoScrollActivity.this, FeedbackActivity.class);
				startActivity(fbIntent);
			} else if (R.id.popupOpt5 == view.getId()) {
				settingsWindow.dismiss();
				
				Intent amIntent = new Intent(MainNoScrollActivity.this,
						AboutMembershipActivity.class);
				startActivity(amIntent);
				
			}
			
			// add like
			else if (R.id.likeItem == view.getId()) {
				// 添加喜欢的商品
				if (AppConst.userState.isLoggedIn()) {
					// The tag holds the product id. Both like branches call likePro with it and
					// then swap which of the two sibling icons is visible, so likeItem and
					// likedItem must share the same LinearLayout parent.
					String proId = view.getTag().toString();
					likePro(proId);
					view.setVisibility(View.GONE);
					ImageView itemV = (ImageView) ((LinearLayout) view
							.getParent()).findViewById(R.id.likedItem);
					itemV.setVisibility(View.VISIBLE);

				} else {
					popupLoginWindow(null);
				}
			} 
			// remove like
			else if (R.id.likedItem == view.getId()) {
				// 喜欢的商品
				if (AppConst.userState.isLoggedIn()) {
					// Mirror of the likeItem branch: it hides likedItem and shows the likeItem
					// sibling after calling likePro with the same tag id.
					String proId = view.getTag().toString();
					likePro(proId);
					view.setVisibility(View.GONE);
					ImageView itemV = (ImageView) ((LinearLayout) view
							.getParent()).findViewById(R.id.likeItem);
					itemV.setVisibility(View.VISIBLE);

				} else {
					popupLoginWindow(null);
				}
			}
			
			else if (R.id.socialSection == view.getId()
					|| R.id.listItem == view.getId()) {
				// Row and social-section views carry the product id in their tag. It is passed to
				// ProductActivity as "pro_id".
				String proId = view.getTag().toString();

				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId); // ID

				Intent mIntent1 = new Intent(MainNoScrollActivity.this, ProductActivity.class);
				mIntent1.putExtras(bundle);
				startActivity(mIntent1);
			} 
			
			else if (R.id.posterPhoto == view.getId()
					|| R.id.posterName == view.getId()) {
				// -- client
				String proId = view.getTag().toString();

				Bundle bundle = new Bundle();
				bundle.putString("user_id", proId); // ID

				Intent mIntent1 = new Intent(MainNoScrollActivity.this, UserHomeActivity.class);
				mIntent1.putExtras(bundle);
				startActivity(mIntent1);
			} else if (R.id.cityTab == view.getId()
					|| R.id.recommendsTab == view.getId()
					|| R.id.buyTab == view.getId()
					|| R.id.exchangeTab == view.getId()
                    || R.id.payTab == view.getId()
                    || R.id.topTab == view.getId()) {

				// Tapping the tab that is already selected returns at once, which avoids a
				// redundant cache read or reload.
				String switchType = Utils.toStringValue(view.getTag());
				if(switchType.equals(tabType)){
					return;
				}
				
				tabType = (String) view.getTag();
				
				// -- switch tab
                TextView switchView = (TextView) view;
                switchView.setTextColor(getResources().getColor(R.color.colorMainBg));
                switchView.getPaint().setFakeBoldText(true);
                // set others
				LinearLayout parView = (LinearLayout) view.getParent();
				// Every child of the tab row is cast to TextView, so the row must hold only
				// TextViews. Children whose tag equals the new tabType are skipped so the
				// highlight set above survives.
				int count = parView.getChildCount();
                for(int i = 0; i < count; i++){
                    switchView = (TextView)parView.getChildAt(i);
                    String tabItemType = (String) switchView.getTag();
                    if(tabType.equals(tabItemType)){
                        continue;
                    }
                    switchView.setTextColor(getResources().getColor(R.color.black));
                    switchView.getPaint().setFakeBoldText(false);
                }

                // -- check cache data
                String yearDate = Utils.formatDate(new Date(),
                        "yyyy-MM-dd HH");
                // Cache read for the switched tab, using the same hourly key format that
                // displayTabResults and parseAppPromotionss write.
                SharedPreferences storeObj = getSharedPreferences("tabs_results", MODE_PRIVATE);
                // A missing cached list forces a network reload with start 0. A cached list is
                // shown even when the top entry is empty, and the top title then stays hidden.
                String cachedListStr = storeObj.getString(tabType + yearDate, "");
                String cachedTop = storeObj.getString(tabType + yearDate + "-top", "");
                if(Utils.isNullOrEmpty(cachedListStr)) {
                    loadResults(0);
                }else{
                    displayCachedResults(cachedListStr, cachedTop);
                }
			} 
			
			else if (R.id.navBox11Box == view.getId()) {
				// -- to product
				Bundle bundle = new Bundle();
				// Each nav box opens SearchActivity or another list screen. The extra key and
				// value chosen here decide what SearchActivity filters on.
				bundle.putString("type", "66");
				Intent catIntent = new Intent(MainNoScrollActivity.this,
						SearchActivity.class);
				catIntent.putExtras(bundle);
				startActivity(catIntent);

			} else if (R.id.navBox12Box == view.getId()) {
				// -- to recommends
				Bundle bundle = new Bundle();
				bundle.putString("recommends", "1"); // recommend
				Intent catIntent = new Intent(MainNoScrollActivity.this,
						SearchActivity.class);
				catIntent.putExtras(bundle);
				startActivity(catIntent);

			} else if (R.id.navBox13Box == view.getId()) {
				// -- to members
				Intent catIntent = new Intent(MainNoScrollActivity.this,
						MembersActivity.class);
				startActivity(catIntent);

			} else if (R.id.navBox21Box == view.getId()) {
				// -- to buy
				Bundle bundle = new Bundle();
				bundle.putString("item_type", "buy"); // buy
				Intent catIntent = new Intent(MainNoScrollActivity.this,
						SearchActivity.class);
				catIntent.putExtras(bundle);
				startActivity(catIntent);

			} else if (R.id.navBox22Box == view.getId()) {
				// -- to search by type
				Bundle bundle = new Bundle();
				bundle.putString("type", "3");
				Intent catIntent = new Intent(MainNoScrollActivity.this,
						SearchActivity.class);
				catIntent.putExtras(bundle);
				startActivity(catIntent);

			} else if (R.id.navBox23Box == view.getId()) {
				// -- to category
				Intent catIntent = new Intent(MainNoScrollActivity.this,
						CategoryNavActivity.class);
				startActivity(catIntent);

			} else if (R.id.searchBox == view.getId()) {
				// -- to search activity
				Intent catIntent = new Intent(MainNoScrollActivity.this,
						SearchHintActivity.class);
				startActivity(catIntent);
			} else if (R.id.postNewItem == view.getId()) {
				// -- post page
				AppConst.proEditState.clear();
				// Clears the shared edit state first so AddProductActivity starts with a blank
				// form, and marks the new item as "sell".
				Bundle bundle = new Bundle();
				bundle.putString("item_type", "sell");
				Intent proEditIntent = new Intent(MainNoScrollActivity.this,
						AddProductActivity.class);
				proEditIntent.putExtras(bundle);
				startActivity(proEditIntent);
			} else if (R.id.seeMoreBox == view.getId()) {
				// -- to more results
				Bundle bundle = new Bundle();
				// Passes the current tab under "item_type", while the moreResultsBtn branch passes
				// it under "type".
				bundle.putString("item_type", tabType);
				Intent catIntent = new Intent(MainNoScrollActivity.this,
						SearchActivity.class);
				catIntent.putExtras(bundle);
				startActivity(catIntent);

			}

		}
	};

	/**
	 * Builds the share text from the fixed description followed by the download URL under
	 * LesConst.WEBSITE_ROOT, then offers it through a system chooser.
	 */
	private void shareTo(Drawable d) {
		String sharedText;
		String appDownloadUrl = LesConst.WEBSITE_ROOT
						+ "download/app/android/Secondhand.apk";
		String appDownloadDesc = "掌上买卖闲置，就上二手集APP！点击右边链接开始下载：";

		sharedText = appDownloadDesc + appDownloadUrl;

		// The same text goes into subject, body, "sms_body" and "Kdescription", so targets that
		// read any one of these extras receive it.
		final Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_SUBJECT, sharedText);
		it.putExtra(Intent.EXTRA_TEXT, sharedText);
		it.putExtra("sms_body", sharedText);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		it.putExtra("Kdescription", sharedText);

		it.setType("text/plain"); // post other

		try {
			// Failing to start the chooser is only printed, so the share silently does nothing.
			startActivity(Intent.createChooser(it, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// -- add page
	@Override
	protected void reloadPage() {
		// Starts a fresh instance of this screen, whose onCreate reloads all data and resets the
		// exit flag.
		Intent intent = new Intent(this, MainNoScrollActivity.class);
		startActivity(intent);
	}

	// -- interval
	public boolean canJump = false;

	@Override
	protected void onPause() {
		super.onPause();
		canJump = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back press sets the shared exit flag before finishing, which lets other code check
		// userState to see that the app is exiting. Other keys fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			AppConst.userState.setExit(true);
			finish();
			return true;
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Html.ImageGetter that starts a background download for each image source. Once the image is
	 * loaded, it is passed to shareTo instead of being drawn into textView.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		/***
		 * Construct the URLImageGetter which will execute AsyncTask
		 * 
		 * @param context
		 * @param textView
		 */
		public URLImageGetter(Context context, TextView textView) {
			this.context = context;
			this.textView = textView;
		}

		@Override
		public Drawable getDrawable(String source) {

			// A new task is started for each image source, so HTML with three images starts three
			// downloads.
			ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask();

			asyncTask.execute(source);

			// the image is fetched asynchronously and shared once loaded
			return null;
		}

		/**
		 * The bounds are the screen width by three quarters of it, so a 1080-pixel-wide screen
		 * gives 1080 by 810. The context must be an Activity for the cast to work.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int screenWidth = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			return new Rect(0, 0, screenWidth, screenWidth * 3 / 4);

		}

		/***
		 * Async task to download an image resource asynchronously
		 * 
		 * 
		 */
		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

			/**
			 * Runs on the main thread after the download. A null result from a failed download is
			 * skipped, so nothing is shared.
			 */
			@Override
			protected void onPostExecute(Drawable result) {

				// share the loaded image
				if(result!=null){
					shareTo(result);
				}

			}

			@Override
			protected Drawable doInBackground(String... p) {
				return fetchDrawable(p[0]);
			}

			/**
			 * Downloads and decodes the image, then sets bounds that fit inside
			 * getDefaultImageBounds while keeping the aspect ratio. Any exception during download
			 * or decode returns null.
			 */
			public Drawable fetchDrawable(String urlString) {
				URL url = null;
				Drawable drawable = null;
				try {
					url = new URL(urlString);

					// -- setup
					InputStream in = url.openStream();
					try {
						Bitmap temp = ImageUtil.drawableToBitmap( Drawable.createFromResourceStream(context.getResources(), null, in, "", null));
						maxZoom(temp);

						drawable = new BitmapDrawable(getResources(), temp);
					} finally {
						// The stream is closed in finally so it is released even when decoding or
						// maxZoom throws.
						in.close();
					}

				} catch (Exception e) {
					return null;
				}

				Rect mSize = getDefaultImageBounds(context);
				int maxWidth = mSize.width();
				int maxHeight = mSize.height();

				// The larger ratio decides the scale. For a 2160x1080 image with 1080x810 bounds,
				// sx is 2.0 and sy is about 1.33, so s is 2.0 and the bounds become 1080x540.
				double sx = (double) drawable.getIntrinsicWidth()
						/ (double) maxWidth;
				double sy = (double) drawable.getIntrinsicHeight()
						/ (double) maxHeight;
				double s = sx > sy ? sx : sy;

				// Clamping to 1 means images are only shrunk, never enlarged. A 540x300 image
				// gives s below 1 and keeps its 540x300 size.
				if (s < 1)
					s = 1.0;

				drawable.setBounds(0, 0, (int) ((double) drawable.getIntrinsicWidth() / s), (int) ((double) drawable.getIntrinsicHeight() / s));

				return drawable;
			}

		}
	}

}
