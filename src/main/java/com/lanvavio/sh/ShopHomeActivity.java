/*
 * Shows a paged list of businesses of type "shop" that can be narrowed by category tabs, a member
 * tab or a typed keyword. onCreate finds the views, builds one Handler per kind of request and
 * then starts two worker threads: one fetches the first page (and, when logged in, the followed
 * businesses) plus two ad lists, and the other fetches the categories that become tab views. Each
 * worker turns a web-service response into a Message with MsgWrapper and sends it to its Handler,
 * whose handleMessage updates the views. The fields keyword, filterByCat, filterByMember,
 * itemCount, hasMore and loading are shared by the click listener, the scroll callbacks and the
 * workers; they feed both BizHomeWS requests and the "tabs_results" cache key. A tab click reuses
 * a cached page written in the same minute, or fetches a new one, and scrolling to the footer
 * requests further pages until the total is reached or a page comes back short.
 */
package com.lanvavio.sh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.BchainAdsProductListAdapter;
import com.lanvavio.adapter.JsonBizListAdapter;
import com.lanvavio.adapter.JsonNavBizListAdapter;
import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.biz.BizActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.profile.MyProductFavsActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.shop.ShopAccountActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.BizHomeWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.biz.FollowBizWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.sh.webservice.endpoint.v2profile.MyFollowingBizsWS;
import com.lanvavio.util.ImageUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopHomeActivity extends ListActivityBase implements
		OnScrollListener {
	/**
	 * Held in a field so that anonymous listeners, Handlers and inner threads can reach the
	 * activity through a plain name instead of ShopHomeActivity.this.
	 */
	private final Context context = this;// 获取上下文
	private static final String SKIP_TEXT = "点击跳过 %d";

	private RelativeLayout mainPageView;
	private TextView recommendTabView;
	private LinearLayout commonSearchIconBoxView;
	private ImageView bannerAdView;
	private LinearLayout openNewBoxView;
	private ImageView refreshBtnView;

	private LinearLayout bchainAdResultsBoxView;

	private PopupWindow settingsWindow;
	private CommonDialog settingsDialogView;

	private View headerView;
	private LinearLayout topItemsListBoxView;
	private TextView topItemsTitleView;

	private View loadMoreView;
	/**
	 * Passed to every BizHomeWS request and used as the first part of every "tabs_results" cache
	 * key.
	 */
	private String bizType = "shop";
	private int isMember = 0;
	/**
	 * Total reported by the server for the current filters; loadMore only asks for another page
	 * while the skip offset is below it. A cache hit sets it to Integer.MAX_VALUE, so then only
	 * hasMore can stop paging.
	 */
	private int itemCount = 0;
	/**
	 * Set to false by listMoreItems when a page holds fewer than LesConst.TOP_20 rows;
	 * loadTabResults and a cache hit set it back to true.
	 */
	private boolean hasMore = true;
	/**
	 * Blocks overlapping page requests: onScrollStateChanged sets it before calling loadMore, and
	 * moreResultsHandler (or loadMore itself when there is nothing to fetch) clears it again.
	 */
	private boolean loading = false;
	/**
	 * List position of the last visible row, header and footer included, as recorded by onScroll;
	 * onScrollStateChanged compares it with the footer position.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private JsonBizListAdapter adapter;

	private String keyword = ""; // 搜索关键词
	private String filterByCat = ""; // 按分类查找
	/**
	 * -1 means no member filter; the member tab sets it to 1. Each tab click resets both this
	 * field and filterByCat, so only one of the two filters is active at a time.
	 */
	private int filterByMember = -1; // 按会员
	private EditText searchInpView;

	private LinearLayout tabsInnerBoxView;

	public Dialog progressDialog;
	private TextView memberTabView;
	private LinearLayout memberNoticeBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;

	public boolean canJump = false;

	float startX;
	float endX;

	/**
	 * Each Handler is assigned in onCreate before the worker threads that send to it are started,
	 * and each receives messages from only one kind of request.
	 */
	private Handler respHandler;
	private Handler catsRespHandler;
	private Handler tabRespHandler;
	private Handler moreResultsHandler;
	private Handler followHandler;

	private Handler topBizsHandler;
	private Handler pntarAdsHandler;
	private Handler bchainAdsHandler;

	private ViewGroup container;
	private ImageView splashHolder;
	private TextView skipView;

	/**
	 * Handles three options in settingsDialogView. Each branch dismisses the dialog before
	 * starting the next activity.
	 */
	protected View.OnClickListener settingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.popupOpt0 == v.getId()) {
				settingsDialogView.dismiss();
				Intent intent = new Intent(ShopHomeActivity.this,
						MyProductFavsActivity.class);
				startActivity(intent);
			} else if (R.id.popupOpt1 == v.getId()) {
				settingsDialogView.dismiss();
				Bundle bundle = new Bundle();
				// The "tab" extra tells TabMainActivity which tab to open; reloadPage uses "tab0"
				// in the same way.
				bundle.putString("tab", "tab1");
				Intent intent = new Intent(ShopHomeActivity.this,
						TabMainActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

			} else if (R.id.popupOpt2 == v.getId()) {
				settingsDialogView.dismiss();
				Intent intent = new Intent(ShopHomeActivity.this,
						MyProductsActivity.class);
				startActivity(intent);
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Each list row carries its business id as a String tag, and that id is passed on to
			// BizActivity as "biz_id".
			String bizId = (String) view.getTag();
			Bundle bundle = new Bundle();
			bundle.putString("biz_id", bizId);
			Intent intent = new Intent(context, BizActivity.class);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	};

	/**
	 * One listener shared by this screen's own views and by the views the list adapters build,
	 * since activityListener is handed to them. It picks its branch from the clicked view's id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.signupBtn == v.getId()) {
				Intent intent = new Intent(ShopHomeActivity.this,
						LoginOptionsActivity.class);
				startActivity(intent);
			} else if (R.id.loginBtn == v.getId()) {
				Intent intent = new Intent(ShopHomeActivity.this,
						LoginActivity.class);
				startActivity(intent);
			} else if (R.id.openNewBox == v.getId()) {
				Intent intent = new Intent(ShopHomeActivity.this,
						ShopAccountActivity.class);
				startActivity(intent);
			} else if (R.id.highlightImage == v.getId()) {
				// The tag holds fields joined by LesConst.OBJECT_SP, and the second field is the
				// article link. A null or empty tag ends the click without doing anything.
				String rel = (String) v.getTag();
				if (Utils.isNullOrEmpty(rel)) {
					return;
				}
				String[] ops = rel.split(LesConst.OBJECT_SP);
				Bundle bundle = new Bundle();
				bundle.putString("article_link", ops[1]);
				Intent intent = new Intent(ShopHomeActivity.this,
						SponsorPageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.joinAsSponsor == v.getId()) {
				Intent intent = new Intent(ShopHomeActivity.this,
						JoinAsSponsorActivity.class);
				startActivity(intent);
			} else if (R.id.bannerAd == v.getId()) {
				Intent intent = new Intent(ShopHomeActivity.this,
						AboutShopActivity.class);
				startActivity(intent);
			} else if (R.id.memberNoticeBox == v.getId()) {
				String itemId = (String) v.getTag();
				Bundle bundle = new Bundle();
				// The flag is sent as the String form of LesConst.YES.
				bundle.putString("add_tip", LesConst.YES + "");
				Intent intent = new Intent(ShopHomeActivity.this,
						OpenMembershipActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.goHotItem == v.getId()) {
				Intent intent = new Intent(ShopHomeActivity.this,
						AboutHotActivity.class);
				startActivity(intent);
			} else if (R.id.seeMoreHotItems == v.getId()
					|| R.id.seeMoreRecommendItems == v.getId()
					|| R.id.seeMoreBrandItems == v.getId()
					|| R.id.seeMoreNearbyItems == v.getId()) {
				// All four "see more" buttons carry the search type in their tag and open the same
				// SearchActivity.
				String orderItemId = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("type", orderItemId);
				Intent intent = new Intent(ShopHomeActivity.this,
						SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.popupOpt1 == v.getId()) {
				// This popupOpt1 belongs to settingsWindow, not to settingsDialogView, so its
				// handling is separate from the branch in settingsListener; it shares the app
				// link.
				settingsWindow.dismiss();
				Drawable imageDrawable = getResources().getDrawable(
						R.drawable.sh_logo_200);
				shareTo(imageDrawable);
			} else if (R.id.popupOpt3 == v.getId()) {
				settingsWindow.dismiss();
				if (AppConst.userState.isLoggedIn()) {
					// The shared product-edit state is cleared before AddProductActivity is
					// opened.
					AppConst.proEditState.clear();
					Intent intent = new Intent(ShopHomeActivity.this,
							AddProductActivity.class);
					startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.popupOpt4 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(ShopHomeActivity.this,
						FeedbackActivity.class);
				startActivity(intent);
			} else if (R.id.popupOpt5 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(ShopHomeActivity.this,
						AboutMembershipActivity.class);
				startActivity(intent);
			} else if (R.id.likeItem == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// Like and liked are sibling icons in one parent. The tapped icon is hidden
					// and the other is shown at once, without waiting for likePro's result; both
					// branches call likePro with the item id from the tag.
					String itemId = v.getTag().toString();
					likePro(itemId);
					v.setVisibility(View.GONE);
					LinearLayout commonLine = (LinearLayout) v.getParent();
					ImageView likedBtn = (ImageView) commonLine.findViewById(R.id.likedItem);
					likedBtn.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.likedItem == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String itemId = v.getTag().toString();
					likePro(itemId);
					v.setVisibility(View.GONE);
					LinearLayout commonLine = (LinearLayout) v.getParent();
					ImageView likeBtn = (ImageView) commonLine.findViewById(R.id.likeItem);
					likeBtn.setVisibility(View.VISIBLE);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.followBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String rel = v.getTag().toString();
					// The tag is the state prefix "on" or "off" followed by the id. For example,
					// "on42" gives itemId "42", the tag becomes "off42" with the off background,
					// and then followBiz sends the request.
					String itemId = rel.replace("on", "").replace("off", "");
					if (rel.startsWith("on")) {
						((TextView) v).setTag("off" + itemId);
						((TextView) v).setBackgroundResource(R.drawable.iwish_off);
					} else {
						((TextView) v).setTag("on" + itemId);
						((TextView) v).setBackgroundResource(R.drawable.iwish_on);
					}
					// The button has already been flipped by this point; followHandler only shows
					// a toast when the request does not return LesConst.YES.
					followBiz(itemId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.socialSection == v.getId()
					|| R.id.listItem == v.getId()) {
				String itemId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", itemId);
				Intent intent = new Intent(ShopHomeActivity.this,
						ProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if ((R.id.posterPhoto == v.getId())
					|| (R.id.adderPhoto == v.getId())
					|| (R.id.posterName == v.getId())) {
				String userId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", userId);
				Intent intent = new Intent(ShopHomeActivity.this,
						UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.navBox11Box == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("type", "66");
				Intent intent = new Intent(ShopHomeActivity.this,
						SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.navBox12Box == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("recommends", "1");
				Intent intent = new Intent(ShopHomeActivity.this,
						SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.navBox13Box == v.getId()) {
				Intent intent = new Intent(ShopHomeActivity.this,
						MembersActivity.class);
				startActivity(intent);
			} else if (R.id.navBox21Box == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("item_type", "buy");
				Intent intent = new Intent(ShopHomeActivity.this,
						SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.navBox22Box == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("type", "3");
				Intent intent = new Intent(ShopHomeActivity.this,
						SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.navBox23Box == v.getId()) {
				Intent intent = new Intent(ShopHomeActivity.this,
						CategoryNavActivity.class);
				startActivity(intent);
			} else if (R.id.commonSearchIconBox == v.getId()) {
				// An empty keyword after trimming only moves focus to the input. Otherwise
				// loadTabResults fetches page 0 with this keyword and the current tab filters.
				keyword = searchInpView.getText().toString().trim();
				if (Utils.isNullOrEmpty(keyword)) {
					searchInpView.requestFocus();
				} else {
					loadTabResults();
				}
			} else if (R.id.seeMoreBox == v.getId()) {
				Bundle bundle = new Bundle();
				// The current category filter (empty when none) is carried over into
				// SearchActivity as "cat".
				bundle.putString("cat", filterByCat);
				Intent intent = new Intent(ShopHomeActivity.this,
						SearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.favsIcon == v.getId()
					|| R.id.wishBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					String rel = v.getTag().toString();
					// The same "on"/"off" tag scheme as the follow button. The count is read from
					// the sibling favsCount view: tag "on7" with count "5" shows "4" in grey, the
					// icon ilove and the tag "off7". When that view is missing, only the icon and
					// tag change.
					String itemId = rel.replace("on", "").replace("off", "");

					LinearLayout proIntro = (LinearLayout) v.getParent();
					TextView favsCountBox = (TextView) proIntro
							.findViewById(R.id.favsCount);
					int favsCount = 0;
					if (favsCountBox != null) {
						favsCount = Utils.toIntValue(favsCountBox.getText());
					}

					if (rel.startsWith("on")) {
						if (favsCountBox != null) {
							favsCountBox.setText(favsCount - 1 + "");
							favsCountBox.setTextColor(context.getResources()
									.getColor(R.color.middle_grey));
						}
						((ImageView) v).setImageResource(R.drawable.ilove);
						((ImageView) v).setTag("off" + itemId);
					} else {
						if (favsCountBox != null) {
							favsCountBox.setText(favsCount + 1 + "");
							favsCountBox.setTextColor(context.getResources()
									.getColor(R.color.red_letter));
						}
						((ImageView) v).setImageResource(R.drawable.ilove_on);
						((ImageView) v).setTag("on" + itemId);
					}
					favPro(itemId);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.shItem == v.getId()) {
				String itemId = null;
				// Product rows may carry either a ProductItemListHolder or a plain id String as
				// their tag, so both forms are accepted.
				if (v.getTag() instanceof ProductItemListHolder) {
					itemId = ((ProductItemListHolder) v.getTag()).itemId;
				} else {
					itemId = (String) v.getTag();
				}
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", itemId);
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else if (R.id.bizItem == v.getId()) {
				String bizId = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", bizId);
				Intent intent = new Intent(context, BizActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else if (R.id.adItem == v.getId()) {
				// The tag is a URL string, opened with the ACTION_VIEW intent so the system picks
				// the handler.
				Uri uri = Uri.parse((String) v.getTag());
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(uri);
				context.startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				loadTabResults();
			} else if (R.id.memberTab == v.getId()
					|| R.id.recommendTab == v.getId()
					|| R.id.homeBrowseTab == v.getId()) {
				// Both filters are cleared first. The member tab then sets filterByMember to 1,
				// while the recommend, browse and category tabs use their tag as filterByCat.
				filterByCat = "";
				filterByMember = -1;
				if (R.id.memberTab == v.getId()) {
					filterByMember = 1;
				} else {
					filterByCat = Utils.toStringValue(v.getTag());
				}

				((TextView) v).setTextColor(ShopHomeActivity.this
						.getResources().getColor(R.color.black));
				((TextView) v).getPaint().setFakeBoldText(true);

				LinearLayout tabsBox = (LinearLayout) v.getParent();
				int tabsCount = tabsBox.getChildCount();
				// Resets every other tab to grey and normal weight. Every child of the tabs box is
				// cast to TextView, so only TextViews may be added there (catsRespHandler adds
				// only TextViews).
				for (int k = 0; k < tabsCount; k++) {
					TextView tab = (TextView) tabsBox.getChildAt(k);
					String tagStr = (String) tab.getTag();
					if (tab.getId() != v.getId()) {
						tab.setTextColor(ShopHomeActivity.this.getResources()
								.getColor(R.color.dark_grey));
						tab.getPaint().setFakeBoldText(false);
					}
				}

				// The key joins bizType, filterByMember, filterByCat, keyword and a minute stamp;
				// for example "shop", -1, "12", "" give "shop-112" followed by the stamp. Since
				// the stamp changes each minute, only a page cached in the same minute is reused,
				// and otherwise loadTabResults fetches again.
				Date now = new Date();
				String pageTick = Utils.formatDate(now, "yyyy-MM-dd HH:mm");
				String cachedListData = getSharedPreferences("tabs_results",
						Activity.MODE_PRIVATE).getString(
						bizType + filterByMember + filterByCat + keyword
								+ pageTick, "");
				if (Utils.isNullOrEmpty(cachedListData)) {
					loadTabResults();
				} else {
					// The cached list carries no total, so paging runs until a short page arrives.
					itemCount = Integer.MAX_VALUE;
					hasMore = true;
					loading = false;
					// needSave is false so that the cached entry is not written a second time.
					fillListResults(cachedListData, false);
				}
			}
		}
	};

	/**
	 * Builds a plain-text share intent and opens the system chooser. The same message goes into
	 * the subject, text, "sms_body" and "Kdescription" extras, and any exception from starting the
	 * chooser is printed and swallowed.
	 */
	private void shareTo(Drawable imageDrawable) {
		String shareTitle = "掌上买卖闲置，就上二手集APP！点击右边链接开始下载："
				+ LesConst.WEBSITE_ROOT + "download/app/android/Secondhand.apk";
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareTitle);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
		sharingIntent.putExtra("sms_body", shareTitle);
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_GRANT_READ_URI_PERMISSION);

		sharingIntent.putExtra("Kdescription", shareTitle);
		sharingIntent.setType("text/plain");
		try {
			startActivity(Intent.createChooser(sharingIntent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The header and footer are added to the ListView before any adapter is set; listResults sets
	 * the adapter later, once the first page has arrived.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_home);

		mainPageView = (RelativeLayout) this.findViewById(R.id.mainPage);

		searchInpView = (EditText) this.findViewById(R.id.searchInp);
		commonSearchIconBoxView = (LinearLayout) this
				.findViewById(R.id.commonSearchIconBox);
		commonSearchIconBoxView.setOnClickListener(activityListener);
		openNewBoxView = (LinearLayout) this.findViewById(R.id.openNewBox);
		openNewBoxView.setOnClickListener(activityListener);
		bannerAdView = (ImageView) this.findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);

		tabsInnerBoxView = (LinearLayout) this.findViewById(R.id.tabsInnerBox);
		memberTabView = (TextView) this.findViewById(R.id.memberTab);
		memberTabView.setOnClickListener(activityListener);
		recommendTabView = (TextView) this.findViewById(R.id.recommendTab);
		recommendTabView.setOnClickListener(activityListener);
		recommendTabView.getPaint().setFakeBoldText(true);

		memberNoticeBoxView = (LinearLayout) this
				.findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);
		// listViewView and resultListBoxView are fields of ListActivityBase and are assigned here
		// for the rest of this class to use.
		listViewView = getListView();

		LayoutInflater inflaterF = getLayoutInflater();

		headerView = inflaterF.inflate(R.layout.top_bizs_nav_header_view, null);
		listViewView.addHeaderView(headerView);

		topItemsTitleView = (TextView) headerView
				.findViewById(R.id.topItemsTitle);
		topItemsListBoxView = (LinearLayout) headerView
				.findViewById(R.id.topItemsListBox);

		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		// The animation is started once here. The footer is then only shown or hidden, by loadMore
		// and moreResultsHandler.
		loadMoreView.findViewById(R.id.loadingImg).startAnimation(animation);

		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);// 设置拉滚动事件监听
		listViewView.setOnItemClickListener(itemClickListener);

		loadFailedBoxView = (LinearLayout) this.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		bchainAdResultsBoxView = (LinearLayout) this
				.findViewById(R.id.bchainAdResultsBox);

		// Handles the first page from PullThread. Any open progress dialog is cancelled, and a YES
		// result is shown through readInitialResults. Other results show nothing, and any
		// exception becomes a DATA_UNLOADED toast.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null) {
						progressDialog.cancel();
					}

					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {

						/** 初始信息 */
						readInitialResults(bundle);
					}
				} catch (Exception e) {
					Toast.makeText(context,
							context.getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Turns the category list into tab views appended after the fixed tabs. An entry is added
		// only when both name and id convert to non-null values, and the id becomes the tag that
		// the click branch reads as filterByCat.
		catsRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						/** 加载类目信息 */
						String catStr = bundle.getString(LesConst.ALL_CATEGORIES);
						if (Utils.isNullOrEmpty(catStr)) {
							return;
						}
						JSONArray categories = new JSONArray(catStr);
						if (categories.length() <= 0) {
							return;
						}

						for (int i = 0; i < categories.length(); i++) { // 遍历JSON数组
							JSONObject category = null;
							// A single bad category entry is printed and skipped so the remaining
							// tabs are still built.
							try {
								category = (JSONObject) categories.get(i);

								String catNm = Utils.toStringValue(
										category.getString("name"), null);
								String catId = Utils.toStringValue(Long.valueOf(category
										.getLong("id")), null);
								if ((catNm != null) && (catId != null)) {
									TextView tabView = (TextView) LayoutInflater
											.from(context).inflate(
													R.layout.home_tab_item, null);
									tabView.setText(catNm);
									tabView.setTag(catId);
									tabView.setOnClickListener(activityListener);
									tabsInnerBoxView.addView(tabView);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};

		// Handles the pages requested by loadTabResults. It cancels the progress dialog that
		// loadTabResults showed, then fills the list or shows a DATA_UNLOADED toast.
		tabRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (progressDialog != null) {
						progressDialog.cancel();
					}

					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						readTabResults(bundle);
					} else {
						Toast.makeText(ShopHomeActivity.this,
								getResources().getString(R.string.DATA_UNLOADED),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							context.getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The footer is hidden and loading is cleared before the result is checked, so a failed or
		// empty response still lets the next scroll to the bottom request again.
		moreResultsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;

					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						String listValue = bundle.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(listValue)) {
							listMoreItems(listValue);
							adapter.notifyDataSetChanged();
							// The first visible row was visibleLastIndex - visibleItemCount + 1,
							// and the list is moved one row past it. For example, last index 21
							// with 8 visible rows gives first row 14 and selection 15.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 1 + 1);
						}
					} else {
						Toast.makeText(context,
								context.getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							context.getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handles the promoted-ads response; a non-YES result shows CONN_NOT_AVAILABLE and an
		// exception shows DATA_UNLOADED.
		pntarAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						/** 推广广告信息 */
						parsePntarAds(bundle);
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							context.getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Handles the chain-ads response with the same toast rules as pntarAdsHandler.
		bchainAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						/** 区块链广告信息 */
						parseBchainAds(bundle);
					} else {
						Toast.makeText(context,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							context.getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Failures of the followed-businesses request are ignored, and the header stays as it was.
		topBizsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						/** 解析所关注的商家列表 */
						parseTopBizs(bundle);
					}
				} catch (Exception e) {
				}
			}
		};

		// Only reports failure; a successful follow response needs no further UI change because
		// the button was flipped at click time.
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what != LesConst.YES) {
						Toast.makeText(ShopHomeActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ShopHomeActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Both threads start only after every Handler above has been assigned.
		new PullThread().start();
		new PullCatsThread().start();
	}

	/**
	 * Runs on a worker thread and reads the filter fields as they are at call time. skip is the
	 * row offset and each page asks for LesConst.TOP_20 rows. On an exception msg is left as
	 * created and the caller still sends it.
	 */
	private void pullData(Message msg, int skip) {
		try {
			String ds = new BizHomeWS().request(context, filterByMember, filterByCat,
					keyword, bizType, null, skip, LesConst.TOP_20);
			MsgWrapper.wrap(ds, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the category list for the tab bar and wraps the response into msg; exceptions are
	 * printed and msg is left unwrapped.
	 */
	private void pullCatsData(Message msg) {
		try {
			String ds = new ShowCategoryNavWS().request(context);
			MsgWrapper.wrap(ds, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取关注的商家
	 */
	protected void loadTopBizs() {
		// Called on PullThread only when the user is logged in; it asks for the first
		// LesConst.TOP_20 followed businesses starting at offset 0.
		try {
			String pntarResp = new MyFollowingBizsWS().request(context, 0L,
					LesConst.TOP_20);

			Message msg = new Message();
			MsgWrapper.wrap(pntarResp, msg);

			topBizsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取推广广告
	 */
	protected void loadPntarAds(int type) {
		try {
			// type comes from the caller; PullThread passes 1.
			String pntarResp = new LoadPntarAdsWS().request(context, type,
					2);

			Message msg = new Message();
			MsgWrapper.wrap(pntarResp, msg);

			pntarAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取区块链广告
	 */
	protected void loadBchainAds() {
		try {
			// Runs on PullThread after the promoted-ads request and sends its result to
			// bchainAdsHandler.
			String adsResp = new LoadBchainAdsWS().request(context, 3);

			Message msg = new Message();
			MsgWrapper.wrap(adsResp, msg);

			bchainAdsHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the paging flags for a fresh first page, then starts PullTabThread and shows a
	 * loading dialog that tabRespHandler cancels. progressDialog is replaced on each call.
	 */
	private void loadTabResults() {
		hasMore = true;
		loading = false;

		new PullTabThread().start();

		progressDialog = createLoadingDialog(context,
				getResources().getString(R.string.data_loading));
		progressDialog.show();
	}

	/**
	 * Makes the header visible, adds every view built by JsonNavBizListAdapter to the header box,
	 * and caches the raw list under the list cache key with a "-top" suffix. An empty array leaves
	 * the header unchanged.
	 */
	private void parseTopBizs(Bundle bundle) {
		String listValue = bundle.getString(AppConst.RESULT_LIST);
		if (!Utils.isNullOrEmpty(listValue)) {
			try {
				JSONArray jsonArray = new JSONArray(listValue);
				if (jsonArray.length() > 0) {
					// loadMoreSkip counts the header row whether it is shown or not, since the
					// header view is always in the list.
					headerView.setVisibility(View.VISIBLE);

					JsonNavBizListAdapter bizsAdapter = new JsonNavBizListAdapter(
							context, activityListener, jsonArray, false);
					bizsAdapter.addViews();

					List<View> items = bizsAdapter.getItems();
					if ((items != null) && (items.size() > 0)) {
						for (int i = 0; i < items.size(); i++) {
							View item = items.get(i);

							topItemsListBoxView.addView(item);
						}
					}

					Date nowDate = new Date();
					String pageTick = Utils.formatDate(nowDate, "yyyy-MM-dd HH:mm");
					getSharedPreferences("tabs_results", Activity.MODE_PRIVATE)
							.edit()
							.putString(
									bizType + filterByMember + filterByCat
											+ keyword + pageTick + "-top", listValue)
							.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void parsePntarAds(Bundle bundle) {
		// The ads list is read from the "rl" key, and JSON parse errors are printed.
		String listValue = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(listValue)) {
			try {
				JSONArray markets = new JSONArray(listValue);
				AdsProductListAdapter bizsAdapter = new AdsProductListAdapter(
						context, markets, null);
				bizsAdapter.addViews();

				List<View> items = bizsAdapter.getItems();
				if ((items != null) && (items.size() > 0)) {
					if (items.size() > 0) {
						View singleAd = items.get(0);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the first view built from the "rl" list is added to bchainAdResultsBoxView.
	 */
	private void parseBchainAds(Bundle bundle) {
		String listValue = bundle.getString("rl");
		if (!Utils.isNullOrEmpty(listValue)) {
			try {
				JSONArray promotionList = new JSONArray(listValue);
				BchainAdsProductListAdapter bizsAdapter = new BchainAdsProductListAdapter(
						context, promotionList);
				bizsAdapter.addViews();

				List<View> items = bizsAdapter.getItems();
				if ((items != null) && (items.size() > 0)) {
					bchainAdResultsBoxView.addView(items.get(0));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens TabMainActivity on its "tab0" tab.
	 */
	protected void reloadPage() {
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab0");
		Intent intent = new Intent(this, TabMainActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 读取首次结果
	private void readInitialResults(Bundle bundle) {
		// Unlike readTabResults, this also makes the main page visible, since it handles the first
		// result of onCreate.
		mainPageView.setVisibility(View.VISIBLE);

		String countValue = bundle.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(countValue);

		String listValue = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(listValue, true);
	}

	private void readTabResults(Bundle bundle) {
		String countValue = bundle.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(countValue);

		String listValue = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(listValue, true);
	}

	/**
	 * Empties the current adapter before anything is drawn. A null list shows the empty state with
	 * the refresh button, while a non-null list is rebuilt by listResults. With needSave the list
	 * is written under the minute-stamped key so a tab click in the same minute can reuse it.
	 */
	private void fillListResults(String listValue, boolean needSave) {
		if (adapter != null) {
			adapter.removeAllViews();
			adapter.notifyDataSetChanged();
			listViewView.invalidate();
		}

		if (listValue != null) {
			refreshBtnView.setImageResource(R.drawable.refresh1);
			refreshBtnView.setVisibility(View.GONE);
			listResults(listValue);
		} else {
			refreshBtnView.setImageResource(R.drawable.no_results);
			refreshBtnView.setVisibility(View.VISIBLE);

			loadFailedTextView.setText(getResources().getString(R.string.sh_items_empty));
			loadFailedBoxView.setVisibility(View.VISIBLE);
		}

		if (needSave) {
			Date nowDate = new Date();
			String pageTick = Utils.formatDate(nowDate, "yyyy-MM-dd HH:mm");
			getSharedPreferences("tabs_results", Activity.MODE_PRIVATE).edit()
					.putString(bizType + filterByMember + filterByCat + keyword + pageTick,
							listValue).commit();
		}
	}

	/**
	 * Same steps as readTabResults: takes the total from RESULT_COUNT and passes the list to
	 * fillListResults with saving on.
	 */
	private void displayTabResults(Bundle bundle) {
		String countValue = bundle.getString(AppConst.RESULT_COUNT);
		itemCount = Utils.toIntValue(countValue);

		String listValue = bundle.getString(AppConst.RESULT_LIST);
		fillListResults(listValue, true);
	}

	/**
	 * Builds a new adapter from listValue, sets it on the list and scrolls back to the top.
	 */
	private void listResults(String listValue) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		initAdapter(listValue);

		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		listViewView.scrollTo(0, 0);
	}

	/**
	 * A null or empty array shows the empty state, but an adapter is still created so the list has
	 * one. A parse error is swallowed and leaves adapter unchanged.
	 */
	private void initAdapter(String listValue) {
		JSONArray posts = null;
		try {
			if (listValue != null) {
				posts = new JSONArray(listValue);
			}
			if (posts == null || posts.length() == 0) {
				refreshBtnView.setImageResource(R.drawable.no_results);
				refreshBtnView.setVisibility(View.VISIBLE);

				loadFailedTextView.setText(getResources().getString(R.string.sh_items_empty));
				loadFailedBoxView.setVisibility(View.VISIBLE);
			}
			adapter = new JsonBizListAdapter(context, activityListener, posts, false);
			adapter.addViews();
		} catch (Exception e) {
		}
	}

	/**
	 * Appends one page to the existing adapter; a page shorter than LesConst.TOP_20 means the end
	 * was reached, so hasMore is turned off.
	 */
	private void listMoreItems(String listValue) {
		try {
			JSONArray posts = new JSONArray(listValue);
			adapter.addViews(posts);
			adapter.notifyDataSetChanged();

			int thisSize = posts.length();
			if (thisSize < LesConst.TOP_20) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	/***
	 * 滚动时触发
	 * 
	 * @param view
	 *            listView对象
	 * @param firstVisibleItem
	 *            第一显示的Item项
	 * @param visibleItemCount
	 *            当前页面可见数量
	 * @param totalItemCount
	 *            Item总数量
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Both values are kept for onScrollStateChanged and for restoring the scroll position in
		// moreResultsHandler.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		/**
		 * 当滑到底时
		 */
		if (adapter == null) {
			return;
		}
		// Footer position: the last data row is at getCount() - 1, plus one for the header row and
		// one for the footer. With 20 rows the header is at 0, the rows at 1 to 20 and the footer
		// at 21.
		int loadMoreSkip = adapter.getCount() - 1 + 1
				+ 1;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == loadMoreSkip && !loading) {
			loading = true;
			// The number of rows already listed is used as the offset for the next page.
			loadMore(adapter.getCount());
		}
	}

	/***
	 * 加载更多数据
	 *
	 * @param skip
	 */
	public void loadMore(final int skip) {
		// Both checks must pass; otherwise loading is cleared at once so the next scroll to the
		// footer can try again.
		if (skip < itemCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg, skip);
					moreResultsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	/**
	 * Sends the follow request off the main thread and posts the wrapped response to
	 * followHandler.
	 */
	public void followBiz(final String itemId) {
		new Thread() {
			@Override
			public void run() {

				String followResp = new FollowBizWS().request(context, itemId);

				Message msg = new Message();
				MsgWrapper.wrap(followResp, msg);

				followHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 获取数据
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);

			respHandler.sendMessage(msg);

			if (AppConst.userState.isLoggedIn()) {
				loadTopBizs();
			}
			loadPntarAds(1);
			loadBchainAds();
		}
	}

	/**
	 * Runs the category request separately from PullThread so the tab bar does not wait on the
	 * list request.
	 */
	class PullCatsThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullCatsData(msg);
			catsRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Fetches page 0 with the current filters after a tab change, search or refresh.
	 */
	class PullTabThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			tabRespHandler.sendMessage(msg);
		}
	}

	
	  /**
	   * getDrawable starts a background download and returns null at once; the downloaded and
	   * scaled drawable is passed to shareTo instead of the TextView.
	   */
	  protected class URLImageGetter implements Html.ImageGetter {
	    /**
	     * This field hides the activity's context field inside this class; getDefaultImageBounds
	     * casts its own parameter to Activity.
	     */
	    Context context;
	    TextView textView;
	  
	    
	    public URLImageGetter(Context context, TextView textView) {
		      this.context = context;
		      this.textView = textView;
		    }
		   
	    
	    public Drawable getDrawable(String url) {	
	      new ImageGetterAsyncTask().execute(url);
	      
	      return null;
	    }
	    
	    
	    /**
	     * doInBackground runs the download off the main thread, and onPostExecute runs on the main
	     * thread, passing on only a non-null drawable.
	     */
	    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
	      @Override
	      protected void onPostExecute(Drawable result) {
	    	  if(result != null){
	    		  shareTo(result);
	    	  }
	       
	      }
	   
	      @Override
	      protected Drawable doInBackground(String... params) {
	        String source = params[0];
	        return fetchDrawable(source);
	      }
	   
	      public Drawable fetchDrawable(String urlString) {
	        Drawable imageDrawable;
	        try {
	          URL url = new URL(urlString);
	          
	          // The stream is closed in the finally block even when decoding fails; any exception
	          // along the way makes the method return null.
	          InputStream is = url.openStream();
	          Drawable d;
	          try {
	            d = Drawable.createFromResourceStream(context.getResources(), null, is, "", null);
	          } finally {
	            is.close();
	          }
	          
	          Bitmap bmp = ImageUtil.drawableToBitmap(d);
	          maxZoom(bmp);
		      imageDrawable = new BitmapDrawable(getResources(), bmp);
	        } catch (Exception e) {
	          return null;
	        }

	        // shrink the image to fit the default bounds, never enlarge it
	        Rect bounds = getDefaultImageBounds(context);
	        int boundsWidth = bounds.width();
	        int boundsHeight = bounds.height();
	        // The larger of the two ratios decides, and it is never allowed below 1. For example,
	        // 1600x900 against 800x600 gives 2.0 and 1.5, so the bounds become 800x450, while
	        // 400x300 keeps its size.
	        double scale = (double) imageDrawable.getIntrinsicWidth() / boundsWidth;
	        double heightScale = (double) imageDrawable.getIntrinsicHeight() / boundsHeight;
	        if (!(scale > heightScale)) {
	          scale = heightScale;
	        }
	        if (scale < 1.0) {
	          scale = 1.0;
	        }
	        imageDrawable.setBounds(0, 0, (int) (imageDrawable.getIntrinsicWidth() / scale),
	            (int) (imageDrawable.getIntrinsicHeight() / scale));

	        return imageDrawable;
	      }
	    }
	    
	    public Rect getDefaultImageBounds(Context context) {
	      Rect rect;
	      int screenWidth;
	      int screenHeight;

	      // The bounds are taken from the current display width, so this getter can only be built
	      // with an Activity as its context.
	      screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
	      // height is 3/4 of the screen width
	      screenHeight = screenWidth * 3 / 4;
	      // For example, a screen 1080 wide gives bounds of 1080 by 810.
	      rect = new Rect(0, 0, screenWidth, screenHeight);

	      return rect;
	    }
	  }
}
