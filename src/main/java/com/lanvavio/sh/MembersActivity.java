/*
 * Searches member businesses by keyword and shows the results as a first page, with more pages
 * appended on demand. onCreate wires the views, then a PullThread fetches offset 0 through
 * SearchBizsWS on a worker thread and posts the wrapped reply to respHandler, which renders it on
 * the UI thread with displayPageResults. The search button and the more button call
 * loadBizResults, whose thread posts to tabTabHandler, and displayMoreResults appends rows and
 * advances the shared start offset. The fields start, len and keyword are shared by the click
 * listener, the worker threads and the handlers, and one click listener routes other taps to
 * related screens and an options popup.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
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
import com.lanvavio.adapter.BizListAdapter;
import com.lanvavio.adapter.V2ProductListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.profile.MyProductFavsActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.product.SearchShWS;
import com.lanvavio.sh.webservice.endpoint.shop.SearchBizsWS;
import com.lanvavio.util.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The class calls helpers such as createLoadingDialog, popupLoginWindow, likePro, loadImage,
 * silentLogin, back, MessageHandler and rootActivityListener without declaring them, so they come
 * from ActivityBase or a class above it.
 */
public class MembersActivity extends ActivityBase {

	/**
	 * Kept so anonymous listeners, worker threads and adapters can pass the activity as a Context
	 * without writing MembersActivity.this.
	 */
	private final Context context = this;

	private ImageView backBtnView;

	private RelativeLayout mainPageView;

	private RelativeLayout optsBtnBoxView;

	private LinearLayout memberSearchBtnBoxView;

	private EditText searchInpView;

	private LinearLayout tabBoxEmptyView;

	private TextView tabEmptyView;

	private TextView moreResultsBtnView;

	private LinearLayout resultListLoadingBoxView;

	private LinearLayout loadFailedBoxView;

	private TextView loadFailedTextView;

	private ImageView refreshBtnView;

	private ScrollView scrollBoxView;

	private TextView topItemsTitleView;

	private ViewFlipper tabResultsBox4TopView;

	private LinearLayout tabResultsBoxView;

	private LinearLayout moreResultsBoxView;

	/**
	 * Set in onCreate before PullThread starts, because that thread sends the first page here.
	 */
	private Handler respHandler;

	/**
	 * Receives the wrapped reply that loadPntarAds sends.
	 */
	private Handler pntarAdsHandler;

	/**
	 * Receives each page requested by loadBizResults or loadProResults; its finally block cancels
	 * progressDialog.
	 */
	private Handler tabTabHandler;

	/**
	 * Replaced by each loadBizResults or loadProResults call and cancelled by tabTabHandler once
	 * the reply is handled.
	 */
	public Dialog progressDialog;

	/**
	 * Offset of the last page appended. It stays 0 for the page loaded in onCreate, a new search
	 * sets it to -len, and displayMoreResults adds len after each appended page.
	 */
	private int start = 0;

	/**
	 * Page size passed to SearchBizsWS and used in the more-results tests.
	 */
	private int len = AppConst.TOP_50;

	private TextView postNewItemView;

	/**
	 * Selects branches in parseResults and displayCachedResults: with "1" the more box is hidden
	 * and BizListAdapter builds the rows. It also begins each cache key written to
	 * SharedPreferences.
	 */
	private String type = "1";

	/**
	 * Appended to the more button label in parseResults.
	 */
	private String typeName = "会员";

	/**
	 * Comes from the "k" extra in onCreate or from the search box, and pullBizsData reads it on
	 * worker threads, so it must be set before a load starts.
	 */
	private String keyword;

	/**
	 * Built on the first options tap and reused after that.
	 */
	private PopupWindow settingsWindow;

	private CommonDialog settingsDialogView;

	/**
	 * Handles the popupOpt0 to popupOpt2 entries of a settings dialog; each branch dismisses
	 * settingsDialogView before opening the next screen, and popupOpt1 opens TabMainActivity with
	 * the "tab" extra set to "tab1". The options popup built in activityListener registers
	 * activityListener instead, so its popupOpt1 leads to sharing and not to this branch.
	 */
	protected OnClickListener settingsListener = new OnClickListener() {
		public void onClick(View v) {
			if (R.id.popupOpt0 == v.getId()) {
				settingsDialogView.dismiss();

				Intent intent = new Intent(MembersActivity.this, MyProductFavsActivity.class);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.popupOpt1 == v.getId()) {
				settingsDialogView.dismiss();

				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab1");
				Intent intent = new Intent(MembersActivity.this, TabMainActivity.class);
				intent.putExtras(bundle);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.popupOpt2 == v.getId()) {
				settingsDialogView.dismiss();

				Intent intent = new Intent(MembersActivity.this, MyProductsActivity.class);
				MembersActivity.this.startActivity(intent);
			}
		}
	};

	/**
	 * One listener for this screen's own views; it dispatches on the view id and, for list rows
	 * and ads, reads what it needs from the view tag.
	 */
	private OnClickListener activityListener = new OnClickListener() {
		public void onClick(final View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.signupBtn == v.getId()) {
				Intent intent = new Intent(MembersActivity.this, LoginOptionsActivity.class);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.loginBtn == v.getId()) {
				Intent intent = new Intent(MembersActivity.this, LoginActivity.class);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.highlightImage == v.getId()) {
				// parseSponsorAds writes the tag as the ad index, OBJECT_SP and the article link,
				// so index 1 after the split is the link. A view with no tag has no ad to open
				// yet.
				String tag = (String) v.getTag();
				if (Utils.isNullOrEmpty(tag)) {
					return;
				}
				String[] tagarr = tag.split(LesConst.OBJECT_SP);

				Bundle bundle = new Bundle();
				bundle.putString("article_link", tagarr[1]);
				Intent intent = new Intent(MembersActivity.this, SponsorPageActivity.class);
				intent.putExtras(bundle);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.joinAsSponsor == v.getId()) {
				Intent intent = new Intent(MembersActivity.this, JoinAsSponsorActivity.class);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.bannerAd1 == v.getId()) {

			} else if (R.id.memberSearchBtnBox == v.getId()) {
				// Kept in the field because pullBizsData reads keyword from there, not from a
				// parameter.
				keyword = searchInpView.getText().toString();
				if (Utils.isNullOrEmpty(keyword)) {
					return;
				}
				// A new keyword restarts paging from zero, and the old rows are cleared so the new
				// results are not appended after them. start is set one page before zero so that
				// displayMoreResults moves it to the offset of the page shown.
				start = -len;

				cleanResults();
				moreResultsBoxView.setVisibility(View.VISIBLE);

				// Evaluates to 0, the first page.
				loadBizResults(start + len);
			} else if (R.id.moreResultsBtn == v.getId()) {
				// Next offset after the last appended page; with start 0 the request asks for
				// offset len.
				loadBizResults(start + len);
			} else if (R.id.optsBtnBox == v.getId()) {
				// The popup view is inflated once; its four option views are wired to this same
				// listener and handled by the popupOpt branches below.
				if (settingsWindow == null) {
					View settingsView = LayoutInflater.from(context).inflate(R.layout.home_popup_opts, null);
					LinearLayout settingsOpt1View = (LinearLayout) settingsView.findViewById(R.id.popupOpt1);
					settingsOpt1View.setOnClickListener(activityListener);
					LinearLayout settingsOpt3View = (LinearLayout) settingsView.findViewById(R.id.popupOpt3);
					settingsOpt3View.setOnClickListener(activityListener);
					LinearLayout settingsOpt4View = (LinearLayout) settingsView.findViewById(R.id.popupOpt4);
					settingsOpt4View.setOnClickListener(activityListener);
					LinearLayout settingsOpt5View = (LinearLayout) settingsView.findViewById(R.id.popupOpt5);
					settingsOpt5View.setOnClickListener(activityListener);

					settingsWindow = new PopupWindow(settingsView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// A non-null background together with outside-touchable lets a touch outside
					// the window close it, and focusable lets the popup take key events such as
					// back.
					settingsWindow.setBackgroundDrawable(new BitmapDrawable());
					settingsWindow.setFocusable(true);
					settingsWindow.setOutsideTouchable(true);
				}
				// Anchored below the options box and moved 160 pixels to the left.
				settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
				settingsWindow.update();
			} else if (R.id.popupOpt1 == v.getId()) {
				// The popup option views are wired in the branch above, so settingsWindow is
				// already set by the time one is tapped.
				settingsWindow.dismiss();
				Drawable shdrawable = getResources().getDrawable(R.drawable.sh_android);
				// shareTo sends the app download message as plain text.
				shareTo(shdrawable);
			} else if (R.id.popupOpt3 == v.getId()) {
				settingsWindow.dismiss();
				// Adding an item needs a login; the shared edit state in AppConst is cleared
				// before the add screen opens.
				if (AppConst.userState.isLoggedIn()) {
					AppConst.proEditState.clear();
					Intent intent = new Intent(MembersActivity.this, AddProductActivity.class);
					MembersActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.popupOpt4 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(MembersActivity.this, FeedbackActivity.class);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.popupOpt5 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(MembersActivity.this, AboutMembershipActivity.class);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.likeItem == v.getId()) {
				// The tag holds the product id. The view swaps with its sibling likedItem found in
				// the same parent, which must be a LinearLayout for the cast to work; likePro is
				// called for both the like tap and the unlike tap.
				if (AppConst.userState.isLoggedIn()) {
					String proid = v.getTag().toString();
					likePro(proid);
					v.setVisibility(View.GONE);
					((ImageView) ((LinearLayout) v.getParent()).findViewById(R.id.likedItem)).setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.likedItem == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String proid = v.getTag().toString();
					likePro(proid);
					v.setVisibility(View.GONE);
					((ImageView) ((LinearLayout) v.getParent()).findViewById(R.id.likeItem)).setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.socialSection == v.getId() || R.id.listItem == v.getId()) {
				// The row or social section carries the product id as its tag, passed on as
				// "pro_id".
				String proId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);
				Intent intent = new Intent(MembersActivity.this, ProductActivity.class);
				intent.putExtras(bundle);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.posterPhoto == v.getId() || R.id.posterName == v.getId()) {
				// The tag holds the poster's user id, passed on as "user_id".
				String userid = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userid);
				Intent intent = new Intent(MembersActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.bannerTabPros == v.getId() || R.id.bannerTabBizs == v.getId()) {

			} else if (R.id.postNewItem == v.getId()) {
				AppConst.proEditState.clear();
				Bundle bundle = new Bundle();
				bundle.putString("item_type", "sell");
				Intent intent = new Intent(MembersActivity.this, AddProductActivity.class);
				intent.putExtras(bundle);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.seeMoreBox == v.getId()) {
				// The tag must read as category id, '#', category name; a tag without '#' makes
				// cat[1] throw. type is passed on as "item_type".
				String[] cat = ((String) v.getTag()).split("#");

				Bundle bundle = new Bundle();
				bundle.putString("cat_id", cat[0]);
				bundle.putString("cat_name", cat[1]);
				bundle.putString("item_type", type);
				Intent intent = new Intent(MembersActivity.this, SearchActivity.class);
				intent.putExtras(bundle);
				MembersActivity.this.startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				// Restarts this screen with the current keyword under "k", which onCreate reads
				// back into the search box and the first request.
				Bundle bundle = new Bundle();
				bundle.putString("k", keyword);
				Intent intent = new Intent(MembersActivity.this, MembersActivity.class);
				intent.putExtras(bundle);
				MembersActivity.this.startActivity(intent);
			}
		}
	};

	/**
	 * Clears both result containers and scrolls to the top so a new search starts from an empty
	 * list.
	 */
	private void cleanResults() {
		scrollBoxView.scrollTo(0, 0);

		topItemsTitleView.setVisibility(View.GONE);
		tabResultsBox4TopView.removeAllViews();

		tabResultsBoxView.removeAllViews();
	}

	/**
	 * Builds a text/plain ACTION_SEND intent that carries the same message under the subject,
	 * text, "sms_body" and "Kdescription" keys, then opens a chooser; if starting it fails, the
	 * error is printed and otherwise ignored.
	 */
	private void shareTo(Drawable drawable) {
		String shareMsg = "掌上买卖闲置，就上二手集APP！点击右边链接开始下载：" + LesConst.WEBSITE_ROOT + "download/app/android/Secondhand.apk";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, shareMsg);
		intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
		intent.putExtra("sms_body", shareMsg);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
				Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription", shareMsg);
		intent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * keyword is read from the intent before the search box is filled and before PullThread
	 * starts, since both use it. The handlers are created after the views they touch are looked
	 * up.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_members);

		Intent intent = this.getIntent();
		if (null != intent) {
			keyword = intent.getStringExtra("k");
		}

		// Cleared on each launch; onKeyDown sets it to true again when the back key closes the
		// screen.
		AppConst.userState.setExit(false);

		// The window width is measured once and kept in LesConst for later use.
		if (0 == LesConst.windowWidth) {
			LesConst.windowWidth = Utils.getWindowWidth(this);
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		mainPageView = (RelativeLayout) findViewById(R.id.mainPage);

		optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
		optsBtnBoxView.setOnClickListener(activityListener);

		memberSearchBtnBoxView = (LinearLayout) findViewById(R.id.memberSearchBtnBox);
		memberSearchBtnBoxView.setOnClickListener(activityListener);

		searchInpView = (EditText) findViewById(R.id.searchInp);
		if (!Utils.isNullOrEmpty(keyword)) {
			searchInpView.setText(keyword);
		}

		tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
		tabEmptyView = (TextView) findViewById(R.id.tabEmpty);
		moreResultsBtnView = (TextView) findViewById(R.id.moreResultsBtn);
		moreResultsBtnView.setOnClickListener(activityListener);

		resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);

		topItemsTitleView = (TextView) findViewById(R.id.topItemsTitle);
		tabResultsBox4TopView = (ViewFlipper) findViewById(R.id.tabResultsBox4Top);
		tabResultsBoxView = (LinearLayout) findViewById(R.id.tabResultsBox);

		moreResultsBoxView = (LinearLayout) findViewById(R.id.moreResultsBox);
		moreResultsBoxView.setOnClickListener(activityListener);

		// Runs on the UI thread. The loading box is hidden whatever the result: LesConst.YES
		// renders the page, any other code shows the connection message, and an exception while
		// rendering shows the data-unloaded message.
		respHandler = new MessageHandler() {
			public void handleMessage(final Message msg) {
				try {
					resultListLoadingBoxView.setVisibility(View.GONE);
					int key = msg.what;
					Bundle bd = msg.getData();
					if (key == LesConst.YES) {
						showPage(bd);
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

		// Started after respHandler is assigned, since the thread sends its reply there; the two
		// handlers created below it are not used by this thread.
		PullThread pullThread = new PullThread();
		pullThread.start();

		pntarAdsHandler = new MessageHandler() {
			public void handleMessage(final Message msg) {
				try {
					int key = msg.what;
					Bundle bd = msg.getData();
					if (key == LesConst.YES) {
						parsePntarAds(bd);
					} else {
						Toast.makeText(MembersActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MembersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The more button, which loadBizResults hid, is shown again first, and displayMoreResults
		// may hide it again once no rows remain. The finally block cancels the dialog on success,
		// failure and exception alike.
		tabTabHandler = new MessageHandler() {
			public void handleMessage(final Message msg) {
				try {
					moreResultsBtnView.setVisibility(View.VISIBLE);

					int key = msg.what;
					Bundle bd = msg.getData();
					if (key == LesConst.YES) {
						displayMoreResults(bd);
					} else {
						Toast.makeText(MembersActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MembersActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				} finally {
					progressDialog.cancel();
				}
			}
		};
	}

	/**
	 * Fetches offset 0 for the current keyword, hands the reply to respHandler, and only then
	 * calls silentLogin, so login work does not delay the first page.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullBizsData(msg, 0);
			respHandler.sendMessage(msg);

			silentLogin();
		}
	}

	/**
	 * Requests product search type "1" at offset 0 with 25 items; on an exception the message
	 * stays as it was created.
	 */
	private void pullData(Message msg, int reset) {
		try {
			SearchShWS webService = new SearchShWS();
			String responseStr = webService.request(context, "1", null, 0, 0, null, null, null, null, null, null, 0,
					25);
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches a product page on a worker thread and posts it to tabTabHandler; the loading dialog
	 * is created and shown on the calling thread after the worker starts.
	 */
	private void loadProResults(final int start) {
		Thread thread = new Thread() {
			public void run() {
				Message msg = new Message();
				pullProsData(msg, start);
				tabTabHandler.sendMessage(msg);
			}
		};
		thread.start();
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	/**
	 * The more button is hidden while a request runs, so it cannot be tapped again until
	 * tabTabHandler shows it.
	 */
	private void loadBizResults(final int start) {
		moreResultsBtnView.setVisibility(View.GONE);

		Thread thread = new Thread() {
			public void run() {
				Message msg = new Message();
				pullBizsData(msg, start);
				tabTabHandler.sendMessage(msg);
			}
		};
		thread.start();
		progressDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	/**
	 * Calls the ads service on the calling thread and posts the wrapped reply to pntarAdsHandler;
	 * an exception is printed and no message is sent.
	 */
	protected void loadPntarAds(int catid) {
		try {
			LoadPntarAdsWS loadAdsWebService = new LoadPntarAdsWS();
			String responseStr = loadAdsWebService.request(context, catid, 2);
			Message msg = new Message();
			MsgWrapper.wrap(responseStr, msg);
			pntarAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same request as pullData, but at the given offset, with 25 items per page.
	 */
	private void pullProsData(Message msg, int start) {
		try {
			SearchShWS webService = new SearchShWS();
			String responseStr = webService.request(context, "1", null, 0, 0, null, null, null, null, null, null, start,
					25);
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The start parameter shadows the field; keyword and len come from the fields. If the request
	 * throws, msg stays as it was created and the caller still sends it.
	 */
	private void pullBizsData(Message msg, final int start) {
		try {
			SearchBizsWS webService = new SearchBizsWS();
			String responseStr = webService.request(context, keyword, start, len);
			MsgWrapper.wrap(responseStr, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPage(Bundle bd) {
		displayPageResults(bd);
	}

	/**
	 * When sponsor ads are present, they are stored in AppConst and rotated every 3000 ms by a
	 * Runnable that reposts itself on a Handler of the calling thread. Top items go to the flipper
	 * and the main list goes to tabResultsBox. Each raw string is cached under a key made of type
	 * and the current hour, with "-top" added for the top list.
	 */
	private void parseResults(Bundle bd) {
		String sponsorAds = bd.getString(AppConst.SPONSOR_ADS);
		if (!Utils.isNullOrEmpty(sponsorAds)) {
			AppConst.SPONSOR_ADS_URLS = sponsorAds;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					parseSponsorAds(-1);
					handler.postDelayed(this, 3000);
				}
			}, 3000);
		}

		String topList = bd.getString(AppConst.RESULT_LIST_TOP);
		if (!Utils.isNullOrEmpty(topList)) {
			topItemsTitleView.setVisibility(View.VISIBLE);
			String[] results = topList.split(LesConst.OBJECT_SP);
			V2ProductListAdapter cla = new V2ProductListAdapter(context, rootActivityListener, results, false, true);
			cla.addViews();
			List<View> items = cla.getItems();
			if (items != null && items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					View settingsItemView = items.get(i);
					tabResultsBox4TopView.addView(settingsItemView);
				}
			}

			String hour = Utils.formatDate(new Date(), "yyyy-MM-dd HH");
			SharedPreferences sharedPref = this.getSharedPreferences("pro_recomm_results", 0);
			sharedPref.edit().putString(type + hour + "-top", topList).commit();
		}

		String resultList = bd.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultList)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
			moreResultsBoxView.setVisibility(View.GONE);
			tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
			postNewItemView.setText(getResources().getString(R.string.post_sell_tip));
		} else {
			moreResultsBtnView.setText("更多" + typeName);

			// For type "0", more results exist when the count passes 25, the page size of the
			// product search; for example, a count of 30 shows the box and a count of 25 does not.
			final long numFound = Utils.toLongValue(bd.getString(AppConst.RESULT_COUNT));
			if (type.equals("0")) {
				if (25 < numFound) {
					moreResultsBoxView.setVisibility(View.VISIBLE);
				}
			} else if (type.equals("1")) {
				moreResultsBoxView.setVisibility(View.GONE);
			}

			String[] results = resultList.split(LesConst.OBJECT_SP);
			V2ProductListAdapter cla = new V2ProductListAdapter(context, rootActivityListener, results, false, false);
			cla.addViews();
			List<View> items = cla.getItems();
			if (items != null && items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					View settingsItemView = items.get(i);
					tabResultsBoxView.addView(settingsItemView);
				}
			}

			String hour = Utils.formatDate(new Date(), "yyyy-MM-dd HH");
			SharedPreferences sharedPref = this.getSharedPreferences("pro_recomm_results", 0);
			sharedPref.edit().putString(type + hour, resultList).commit();
		}
	}

	/**
	 * Each ad entry splits on VALUE_SP into the image address at index 0 and the article link at
	 * index 1. A seq of -1 picks a random index from 0 to ads.length - 1; with three ads,
	 * nextInt(3) gives 0, 1 or 2. The tag written here is what the highlightImage click reads.
	 */
	private void parseSponsorAds(int seq) {
		String[] ads = AppConst.SPONSOR_ADS_URLS.split(LesConst.OBJECT_SP);
		if (seq == -1) {
			Random rand = new Random();
			seq = rand.nextInt(ads.length);
		}
		String[] elements = ads[seq].split(LesConst.VALUE_SP);
		ImageView highlightView = (ImageView) this.findViewById(R.id.highlightImage);
		highlightView.setTag(seq + LesConst.OBJECT_SP + elements[1]);

		loadImage(highlightView, elements[0]);
	}

	/**
	 * The "rl" entry is a JSON array of ads handed to AdsProductListAdapter; a malformed array is
	 * printed and skipped.
	 */
	private void parsePntarAds(Bundle bd) {
		String adsResult = bd.getString("rl");
		if (!Utils.isNullOrEmpty(adsResult)) {
			try {
				JSONArray adsArray = new JSONArray(adsResult);
				AdsProductListAdapter cla = new AdsProductListAdapter(context, adsArray, null);
				cla.addViews();
				List<View> items = cla.getItems();
				if (null != items) {
					items.size();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Renders the first page and replaces everything shown. Top items fill the flipper and start
	 * flipping, and their raw string is cached in "biz_recomm_results" under type plus the current
	 * hour plus "-top". start is not changed here, so after onCreate it is still 0, the offset of
	 * this page.
	 */
	private void displayPageResults(Bundle bd) {
		scrollBoxView.scrollTo(0, 0);

		topItemsTitleView.setVisibility(View.GONE);
		tabResultsBox4TopView.removeAllViews();

		tabResultsBoxView.removeAllViews();

		String topList = bd.getString(AppConst.RESULT_LIST_TOP);
		if (!Utils.isNullOrEmpty(topList)) {
			topItemsTitleView.setVisibility(View.VISIBLE);
			String[] results = topList.split(LesConst.OBJECT_SP);
			V2ProductListAdapter cla = new V2ProductListAdapter(context, rootActivityListener, results, false, true);
			cla.addViews();
			List<View> items = cla.getItems();
			if (items != null && items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					View settingsItemView = items.get(i);
					tabResultsBox4TopView.addView(settingsItemView);
				}
			}

			tabResultsBox4TopView.startFlipping();

			String hour = Utils.formatDate(new Date(), "yyyy-MM-dd HH");
			SharedPreferences sharedPref = this.getSharedPreferences("biz_recomm_results", 0);
			sharedPref.edit().putString(type + hour + "-top", topList).commit();
		}

		String resultList = bd.getString(AppConst.RESULT_LIST);
		if (Utils.isNullOrEmpty(resultList)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
			moreResultsBoxView.setVisibility(View.GONE);
			return;
		}

		tabBoxEmptyView.setVisibility(View.GONE);

		final long numFound = Utils.toLongValue(bd.getString(AppConst.RESULT_COUNT));
		// The more box is shown when the count exceeds one page; with len 20, a count of 21 shows
		// it and a count of 20 leaves it as the layout set it.
		if (len < numFound) {
			moreResultsBoxView.setVisibility(View.VISIBLE);
		}

		String[] results = resultList.split(LesConst.OBJECT_SP);
		BizListAdapter cla = new BizListAdapter(context, rootActivityListener, results, false);
		cla.addViews();
		List<View> items = cla.getItems();
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				View settingsItemView = items.get(i);
				tabResultsBoxView.addView(settingsItemView);
			}
		}
	}

	/**
	 * Appends a page after the rows already shown and never clears them; cleanResults does the
	 * clearing before a new search.
	 */
	private void displayMoreResults(Bundle bd) {
		String resultList = bd.getString(AppConst.RESULT_LIST);
		// An empty page ends paging. The empty view is shown only when nothing at all has been
		// loaded yet (start is below 0 after a new search), so rows from earlier pages stay on screen.
		if (Utils.isNullOrEmpty(resultList)) {
			moreResultsBtnView.setVisibility(View.GONE);
			if (start < 0) {
				tabBoxEmptyView.setVisibility(View.VISIBLE);
			}
			return;
		}

		tabBoxEmptyView.setVisibility(View.GONE);

		final long numFound = Utils.toLongValue(bd.getString(AppConst.RESULT_COUNT));
		// The test uses start before it is advanced below, so the page just shown ends at
		// start + 2 * len. With start 0, len 20 and a count of 40, the more button is hidden
		// because nothing lies past that range.
		if (numFound <= start + 2 * len) {
			moreResultsBtnView.setVisibility(View.GONE);
		}

		String[] results = resultList.split(LesConst.OBJECT_SP);
		BizListAdapter cla = new BizListAdapter(context, rootActivityListener, results, false);
		cla.addViews();
		List<View> items = cla.getItems();
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				View settingsItemView = items.get(i);
				tabResultsBoxView.addView(settingsItemView);
			}
		}

		// A new search moves start from -len to 0, and each later page adds len, for example from
		// 0 to 20 with len 20.
		start += len;
	}

	/**
	 * Renders lists in the formats that parseResults caches and replaces what is shown; type "0"
	 * rows use V2ProductListAdapter and type "1" rows use BizListAdapter.
	 */
	private void displayCachedResults(String resultList, String topList) {
		scrollBoxView.scrollTo(0, 0);

		topItemsTitleView.setVisibility(View.GONE);
		tabResultsBox4TopView.removeAllViews();

		tabResultsBoxView.removeAllViews();

		if (!Utils.isNullOrEmpty(topList)) {
			topItemsTitleView.setVisibility(View.VISIBLE);
			String[] results = topList.split(LesConst.OBJECT_SP);
			V2ProductListAdapter cla = new V2ProductListAdapter(context, rootActivityListener, results, false, true);
			cla.addViews();
			List<View> items = cla.getItems();
			if (items != null && items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					View settingsItemView = items.get(i);
					tabResultsBox4TopView.addView(settingsItemView);
				}
			}
		}

		if (Utils.isNullOrEmpty(resultList)) {
			tabBoxEmptyView.setVisibility(View.VISIBLE);
			moreResultsBoxView.setVisibility(View.GONE);
			tabEmptyView.setText(getResources().getString(R.string.sh_items_empty));
			postNewItemView.setText(getResources().getString(R.string.post_sell_tip));
		} else {
			tabBoxEmptyView.setVisibility(View.GONE);
			if (type.equals("0")) {
				moreResultsBoxView.setVisibility(View.VISIBLE);
			} else if (type.equals("1")) {
				moreResultsBoxView.setVisibility(View.GONE);
			}

			String[] results = resultList.split(LesConst.OBJECT_SP);
			if (type.equals("0")) {
				V2ProductListAdapter cla = new V2ProductListAdapter(context, rootActivityListener, results, false, false);
				cla.addViews();
				List<View> items = cla.getItems();
				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						View settingsItemView = items.get(i);
						tabResultsBoxView.addView(settingsItemView);
					}
				}
			} else if (type.equals("1")) {
				BizListAdapter cla = new BizListAdapter(context, rootActivityListener, results, false);
				cla.addViews();
				List<View> items = cla.getItems();
				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						View settingsItemView = items.get(i);
						tabResultsBoxView.addView(settingsItemView);
					}
				}
			}
		}
	}

	/**
	 * Starts a fresh instance without the "k" extra, so it opens with no keyword.
	 */
	protected void reloadPage() {
		Intent intent = new Intent(this, MembersActivity.class);
		this.startActivity(intent);
	}

	/**
	 * The Html.ImageGetter returns null at once and fetches the image on an AsyncTask; the loaded
	 * drawable goes to shareTo, not into the text view.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
		Context context;
		TextView textView;

		public URLImageGetter(Context context, TextView textView) {
			this.context = context;
			this.textView = textView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Drawable getDrawable(String source) {
			new ImageGetterAsyncTask().execute(source);
			return null;
		}

		/**
		 * Uses the display width, and three quarters of it as the height; a display 1080 pixels
		 * wide gives 1080 by 810.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int w = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			int h = w * 3 / 4;
			return new Rect(0, 0, w, h);
		}

		public class ImageGetterAsyncTask extends
		AsyncTask<String, Void, Drawable> {
			@Override
			protected void onPostExecute(Drawable result) {
				// A null result means the download or decoding failed.
				if (null != result) {
					shareTo(result);
				}
			}

			@Override
			protected Drawable doInBackground(String... params) {
				// Runs off the UI thread; only the first source string is used.
				return fetchDrawable(params[0]);
			}

			/**
			 * Opens the address, decodes the stream into a drawable, converts it to a bitmap,
			 * passes it through maxZoom and wraps it again. Any exception returns null, and the
			 * stream is closed in every case.
			 */
			@SuppressWarnings("deprecation")
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				InputStream is = null;
				try {
					URL url = new URL(urlString);
					is = url.openStream();
					Bitmap bitmap = ImageUtil.drawableToBitmap(Drawable
							.createFromResourceStream(context.getResources(), null,
									is, "", null));
					maxZoom(bitmap);
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					return drawable;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
						}
					}
				}
				// Shrink to fit the default bounds, never enlarge
				Rect defaultSize = getDefaultImageBounds(context);
				int bw = defaultSize.width();
				int bh = defaultSize.height();

				double itemWidth = drawable.getIntrinsicWidth();
				double itemHeight = drawable.getIntrinsicHeight();
				double wratio = itemWidth / bw;
				double hratio = itemHeight / bh;
				// The larger ratio sets the scale, and ratios below 1 are raised to 1. With bounds
				// of 1080 by 810, a 2160 by 810 image gives ratios of 2 and 1, so its bounds
				// become 1080 by 405; a 540 by 300 image keeps its size.
				wratio = wratio > hratio ? wratio : hratio;
				wratio = wratio < 1.0 ? 1.0 : wratio;

				itemWidth = drawable.getIntrinsicWidth();
				itemHeight = drawable.getIntrinsicHeight();
				drawable.setBounds(0, 0, (int) (itemWidth / wratio),
						(int) (itemHeight / wratio));

				return drawable;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Marks the user state as exiting before finishing; returning true stops the default back
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) { // 捕获返回键按下的
			AppConst.userState.setExit(true);
			finish();
			return true; // 已处理
		}
		return super.onKeyDown(keyCode, event);
	}
}
