/*
 * Shows one second-hand item page. It reads pro_id from the launching intent and fetches the item
 * on a worker thread. It then renders the title, poster, a cleaned HTML description in a WebView,
 * photos, video and comments, followed by promotions, ads and related items. Each network call
 * runs off the UI thread, wraps its JSON reply into a Message with MsgWrapper and posts it to a
 * dedicated Handler that updates views on the main thread. Fields such as proId, onShelf,
 * proCommentCount, faved, liked and the saved phone/weixin values carry state from the initial
 * load into later clicks. The payment part signs an Alipay order or opens a WeChat pay web page,
 * polls the server every two seconds up to a fixed limit, and on a confirmed payment saves the
 * entered contact info.
 */
package com.lanvavio.sh.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.AdsProductListAdapter;
import com.lanvavio.adapter.BchainAdsProductListAdapter;
import com.lanvavio.adapter.CommunityCommentItemAdapter;
import com.lanvavio.adapter.JsonColsProductListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.AboutShopActivity;
import com.lanvavio.sh.GameActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.biz.BizActivity;
import com.lanvavio.sh.buy.FillOrderActivity;
import com.lanvavio.sh.circle.CircleActivity;
import com.lanvavio.sh.circle.CircleListActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.FollowUserWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadRelativeItemsWS;
import com.lanvavio.sh.webservice.endpoint.community.FavItemWS;
import com.lanvavio.sh.webservice.endpoint.product.FlagWS;
import com.lanvavio.sh.webservice.endpoint.community.LikeItemWS;
import com.lanvavio.sh.webservice.endpoint.community.RemoveItemReplyWS;
import com.lanvavio.sh.webservice.endpoint.community.ShowItemRepliesWS;
import com.lanvavio.sh.webservice.endpoint.community.ShowItemWS;
import com.lanvavio.sh.webservice.endpoint.community.SubmitItemReplyWS;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.product.ReviewItemWS;
import com.lanvavio.sh.webservice.endpoint.product.SaveContactInfoWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;
import com.lanvavio.util.ImageUtil;
import com.lanvavio.util.JavascriptInterface;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class ItemActivity extends ActivityBase
{
	/**
	 * Alias for this activity, so anonymous listeners, handlers and worker threads can pass an
	 * activity Context without writing ItemActivity.this.
	 */
	private final Context context = this;	
	private CommonDialog addContactsComfirmDialogView;
	private CommonDialog addItemContactsDialogView;
	private LinearLayout auctionBoxView;	
	private LinearLayout auctionInfoBoxView;
	private TextView auctionInfoHeaderView;
	private TextView auctionInfoTextView;
	private TextView auctionNowView;
	private TextView auctionPriceLatestView;
	private ImageView backBtnView;
	private ImageView bannerAd1View;
	private LinearLayout barginBoxView;	
	private FullScreenDialog barginDialogView;
	private TextView barginNowView;
	private LinearLayout bchainAdResultsBoxView;
	private TextView beginsDateTextView;	
	private TextView beginsTimeTextView;
	private TextView bizTagView;
	private LinearLayout botBarBoxView;
	private TextView bottomResultsBoxTitleView;
	private LinearLayout bottomResultsBoxView;
	private LinearLayout buyBoxView;
	private TextView buyNowView;
	private LinearLayout commentListBoxView;
	private TextView commentsCountsVIew;
	private TextView commentsCountView;
	private ImageView contactProPosterView;	
	private CommonDialog contactsComfirmDialogView;
	private LinearLayout dataLoadingBoxView;
	private CommonDialog delComfirmDialogView;
	private CommonDialog dialComfirmDialogView;
	private TextView endsTimeTextView;
	private TextView endsDateTextView;
	private CommonDialog flagDialogView;
	private TextView favTextView;	
	private ImageView favIconView;
	private LinearLayout favItemBoxView;
	private RelativeLayout favCurrentItemBoxView;
	private ImageView favItemBtnView;
	/**
	 * Starts true only when the load response carries pro_faved equal to 1; printProInfo reads it
	 * to pick the heart icon, so respHandler must set it before calling printProInfo.
	 * addShToFavHandler rewrites it after each fav request.
	 */
	protected boolean faved = false;
	private TextView followBtnView;
	private CommonDialog guaranteeComfirmDialogView;	
	/**
	 * The three membership flags are parsed from 0/1 strings in printProInfo. A missing or
	 * unparsable value is turned into an int by Utils.toIntValue.
	 */
	private int isAdderBizMember;
	private int isAdderBizMembershipExpired;	
	private int isBizMember;
	private LinearLayout itemStarsBoxView;
	private String itemType;	
	private CommonDialog joinCircleComfirmDialogView;
	/**
	 * Set from pro_liked before printProInfo runs, which uses it to show the red like icon.
	 */
	protected boolean liked = false;
	private LinearLayout likesBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private LinearLayout middleAdResultsBoxView;
	private TextView moreCommentsView;
	/**
	 * onShelf comes from the on_shelf field; while it is 0 the buy, auction, bargain and contact
	 * actions stop with a toast instead of proceeding.
	 */
	int isTop = 0;
	int onShelf = 0;
	int isHot = 0;
	private TextView pageTitleView;
	private LinearLayout pntarNoticeBoxView;
	private TextView postReplyView;
	private TextView postTimeTraceView;
	private ImageView posterPhotoView;
	private TextView posterPostsView;
	private TextView posterTraceView;
	private TextView posterVerifiedTagView;
	
	private LinearLayout proAuctionBoxView;
	private LinearLayout proBigPhotosBoxView;
	private TextView proBuySellTitleView;
	private TextView proCatTitleView;
	/**
	 * Total comment count from replies_count. The comment handlers increment or decrement it, and
	 * it is compared against the page size and against loaded rows to decide whether the "more
	 * comments" link is shown.
	 */
	private int proCommentCount;
	private LinearLayout proContactsBoxView;
	private TextView proDeliveryFeeView;
	/**
	 * Holds the description HTML, progressively rewritten in printProInfo: links formatted, markup
	 * cleaned, CSS added.
	 */
	private String proDetail;
	private RelativeLayout proDetailContainerView;
	/**
	 * Last known favourite count; addShToFavHandler compares the server's new count against it to
	 * infer whether the item is now faved.
	 */
	private int proFavCount;
	private TextView proFlagView;
	private LinearLayout proFooterView;
	/**
	 * Stays 1 unless printProInfo finds circles the viewer has not joined, in which case it
	 * becomes 0 and respHandler leaves the scroll box hidden behind the join-circle dialog.
	 */
	int showInfoBody = 1;
	private ImageView proGuaranteeTagView;
	private ImageView proHotTagView;
	private TextView proInventoryView;
	/**
	 * Last known like count, used as the baseline in likeShHandler to decide which like icon to
	 * show.
	 */
	private int proLikeCount;
	private ImageView proLikeIconView;
	private TextView proLikesCountView;
	private TextView proLocHeaderView;
	private TextView proNewTitleView;
	private LinearLayout proNewBoxView;
	private TextView proPhoneView;
	private LinearLayout proPhotosBoxView;
	private TextView proPostTimeView;
	private TextView proPosterView;
	private TextView proPricesOriView;
	private TextView proReadsCountView;
	private TextView proShopTagView;	
	private LinearLayout proStatsView;
	private TextView proTagsBoxView;
	private WebView proTextView;	
	private TextView proTitleView;
	private LinearLayout proTradeNoteBoxView;
	private LinearLayout proVideosBoxView;
	private TextView proWeixinView;
	public Dialog progressDialog;
	private ImageView videoItemView;
	private FrameLayout videoItemBoxView;
	private TextView recommendDescView;
	private TextView recommendHeaderView;
	private ImageView refreshBtnView;	
	private TextView repliesCountView;
	private ImageView replyBtnView;
	private FrameLayout replyHintBoxView;
	private FrameLayout replyInpBoxView;
	private EditText replyInpView;

	private ViewFlipper resultsBox4TopView;	
	private FullScreenDialog reviewDialogView;
	private ScrollView scrollBoxView;
	private RelativeLayout searchBtnBoxView;
	private TextView seeAllPostsView;
	private CommonDialog sendMsgDialogView;
	private RelativeLayout settingsBoxView;
	private TextView shCatsView;
	private TextView shLocView;
	private TextView shNeighborView;
	private TextView shPricesView;
	private ImageView shareBtnView;	
	private TextView stepPriceTextView;
	private LinearLayout topBarRightView;
	private TextView topItemsTitleView;
	private TextView tradeReasonDescView;
	private TextView tradeReasonHeaderView;	
	private LinearLayout transactionNoticeBoxView;
	private TextView transactionNoticeView;
	private TextView userNameUnlockView;
	private long v2BizId;
	private LinearLayout writeReviewBoxView;	
	private ImageView writeReviewIconView;
	private TextView writeReviewTextView;
	private CommonDialog weixinCopyDoneDialogView;
	
	/**
	 * Pool of ten threads that run the Alipay and WeChat pay status polls submitted by scanAlipay
	 * and scanWechatpay.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);	
	/**
	 * Stays 0 when the intent has no usable pro_id, and every request then goes out with id 0.
	 */
	private long proId = 0l;
	/**
	 * msg.what codes understood by alipayHandler: the pay-result message from the PayTask thread
	 * and a check-result message.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;	
	/**
	 * Upper bound on status re-polls per payment method; with the 2000 ms delay in the rescan
	 * methods, 150 re-polls span about 150 × 2 s = 300 s.
	 */
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * Static, so these poll counters are shared by every ItemActivity instance in the process
	 * rather than kept per page.
	 */
	private static int alipayRespCheckedTimes;
	private static int wechatpayRespCheckedTimes;
	/**
	 * Id of the comment chosen for deletion, read from the delete button's tag; delComment sends
	 * it and delCommentHandler matches it against each comment view's tag.
	 */
	private String commentToDel = null;	
	/**
	 * The poster's user id from adder_id; followUser sends it, so it is null until the item has
	 * loaded.
	 */
	private String posterId = null;
	/**
	 * Offset of the latest comment page requested; moreComments advances it by LesConst.TOP_15
	 * before each fetch.
	 */
	private int commentStart = 0;		
	/**
	 * The first five photos are shown full width by listProBigPhotos; any beyond that go into rows
	 * of three thumbnails.
	 */
	final int BIG_PHOTOS_LIST_SIZE = 5;
	final int THUMB_PHOTOS_COLUMN_SIZE = 3;
	/**
	 * Raw photos string from the load response; it is parsed as a JSON array for the galleries and
	 * split on OBJECT_SP to pick the share image.
	 */
	private String proPhotos = null;
	/**
	 * Width passed to initCommonWebView when the description WebView is configured.
	 */
	private static int windowWidth;	
	/**
	 * Circle id list from the item JSON; a value without a comma is treated as a single circle id,
	 * anything with a comma as a list.
	 */
	String itemCircles = null;
	/**
	 * While 0, an item that belongs to any circle triggers the join-circle dialog after loading.
	 */
	int profileCircleJoined = 0;
	ClipboardManager mClipboard = null;
	public boolean canJump = false;
	/**
	 * pay_id from the prepay response; wechatpayClicked refuses to start until it is set and
	 * scanWechatpay polls with it.
	 */
	private String initialPayId = null;
	/**
	 * Payment id returned with the Alipay signature; scanAlipay polls the sync-notice endpoint
	 * with it.
	 */
	public String paymentId = "";
	/**
	 * Order subject sent as the "subject" parameter of the Alipay order info.
	 */
	public String subject = "二手集服务费";
	/**
	 * Phone and WeChat values as typed, trimmed with all spaces removed; set by checkContacts or
	 * alipay and read by pushData and postHandler.
	 */
	String weixinSave = "";
	String phoneSave = "";
	
	/**
	 * One listener shared by most views on the page and in its dialogs; it dispatches on the
	 * clicked view's id, so adapters and dialogs can route taps here just by reusing these ids.
	 */
	View.OnClickListener activityListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if(R.id.backBtn == id) {
				back();
			}
			else if(R.id.seeAllPosts == id) {
				Bundle bundle = new Bundle();
				bundle.putString("user_id", v.getTag().toString());
				Intent intent = new Intent(ItemActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.followBtn == id) {
				if(AppConst.userState.isLoggedIn()) {
					followUser();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.contactProPoster == id) {
				msgSeller();
			}
			else if(R.id.cancelBtn == id) {
				if(sendMsgDialogView != null) {
					sendMsgDialogView.dismiss();
				}
			}
			else if(R.id.finishBtn == id) {
				sendMsg();
			}
			else if(R.id.searchBtnBox == id) {
				Intent intent = new Intent(ItemActivity.this, SearchHintActivity.class);
				startActivity(intent);
			}
			else if(R.id.settingsBox == id || R.id.shareBtn == id) {
				// Fills the inherited itemId, title, description and imageUrl fields that
				// shareProduct reads. For proId 42 the link is WEBSITE_ROOT +
				// "pntarws/ws/bc/_h5sh?pro_id=42", appended after the title.
				itemId = "" + proId;
				title = proTitleView.getText().toString();
				String url = LesConst.WEBSITE_ROOT + "pntarws/ws/bc/_h5sh?pro_id=" + proId;
				description = "「二手集闲置推荐」" + title + " " + url;
				
				// The share image is the first OBJECT_SP-separated segment of proPhotos, prefixed
				// with the site root; with no photos imageUrl keeps its previous value.
				if(!Utils.isNullOrEmpty(proPhotos)) {
					String[] photos = proPhotos.split(LesConst.OBJECT_SP);
					imageUrl = LesConst.WEBSITE_ROOT + photos[0];
				}
				
				shareProduct();
			}
			else if(R.id.replyBtn == id) {
				// Jumps to y = 400 only when at least one comment view exists, so an empty list
				// does not scroll.
				if(commentListBoxView.getChildCount() > 0) {
					scrollBoxView.scrollTo(0, 400);
				}
			}
			else if(R.id.favItemBox == id || R.id.favCurrentItemBox == id) {
				if(AppConst.userState.isLoggedIn()) {
					favSh();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.likesBox == id) {
				if(AppConst.userState.isLoggedIn()) {
					likeSh();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.bannerAd1 == id) {
				Intent intent = new Intent(ItemActivity.this, AboutShopActivity.class);
				startActivity(intent);
			}
			else if(R.id.pntarNoticeBox == id) {
				// Passes the package name and a download link; the current time in milliseconds is
				// appended as ran= so each download URL differs.
				launchApp(context, "com.pntar", LesConst.WEBSITE_ROOT + "download/app/android/Pntar.apk?ran=" + System.currentTimeMillis());
			}
			else if(R.id.userNameUnlock == id) {
				Intent intent = new Intent(ItemActivity.this, OpenMembershipActivity.class);
				startActivity(intent);
			}
			else if(R.id.contactSeller == id) {
				if(AppConst.userState.isLoggedIn()) {
					contactSeller();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.barginNow == id) {
				if(!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				
				// An off-shelf item cannot be bargained; the toast says the post has been taken
				// down.
				if(onShelf == 0) {
					Toast.makeText(ItemActivity.this, "帖子已下架", Toast.LENGTH_LONG).show();
					return;
				}
				
				popupBarginDialog();
			}
			else if(R.id.buyNow == id || R.id.auctionBox == id) {
				if(!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				
				if(onShelf == 0) {
					Toast.makeText(ItemActivity.this, "帖子已下架", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Buy and auction taps both open the order form with the id as a string; login and
				// shelf checks come first, in that order.
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", "" + proId);
				Intent intent = new Intent(ItemActivity.this, FillOrderActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.proFlag == id) {
				if(AppConst.userState.isLoggedIn()) {
					popupFlagDialog();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.posterPhoto == id || R.id.posterName == id || R.id.adderPhoto == id || R.id.adderPhoto0 == id 
					|| R.id.posterName0 == id || R.id.adderPhoto1 == id || R.id.posterName1 == id) {
				// Every poster and adder view carries a user id in its tag, set in printProInfo or
				// by the list adapters, which is forwarded to the user's home page.
				Bundle bundle = new Bundle();
				bundle.putString("user_id", v.getTag().toString());
				Intent intent = new Intent(ItemActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.favsIcon == id || R.id.favsIcon0 == id || R.id.favsIcon1 == id) {
				if(!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				
				// Tags have the form "on<id>" or "off<id>"; "on123" yields favProId "123", lowers
				// the shown count by one and flips the tag to "off123". The icon and count change
				// at once, before favPro sends the request.
				String favTag = v.getTag().toString();
				String favProId = favTag.replace("on", "").replace("off", "");
				
				LinearLayout box = (LinearLayout)v.getParent();
				// Related-item rows name their count view favsCount, favsCount0 or favsCount1
				// depending on column, so each id is tried in turn inside the icon's parent.
				TextView favsCountView = (TextView)box.findViewById(R.id.favsCount);
				if(favsCountView == null) {
					favsCountView = (TextView)box.findViewById(R.id.favsCount0);
				}
				if(favsCountView == null) {
					favsCountView = (TextView)box.findViewById(R.id.favsCount1);
				}
				
				// Parses the displayed count text as the base for the local increment or
				// decrement.
				int favsCount = Utils.toIntValue(favsCountView.getText());
				ImageView favsIconView = (ImageView)v;
				if(favTag.startsWith("on")) {
					favsCount--;
					favsCountView.setText("" + favsCount);
					favsIconView.setImageResource(R.drawable.wish_off);
					favsIconView.setTag("off" + favProId);
					favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
				}
				else {
					favsCountView.setText("" + (favsCount + 1));
					favsIconView.setImageResource(R.drawable.wish_on);
					favsIconView.setTag("on" + favProId);
					favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
				}
				
				favPro(favProId);
			}
			else if(R.id.moreComments == id) {
				moreComments();
			}
			else if(R.id.postReply == id) {
				submitComment();
			}
			else if(R.id.delComment == id) {
				// The delete button's tag holds the comment id; it is stored before the
				// confirmation dialog so the confirm branch knows what to delete.
				commentToDel = v.getTag().toString();
				popupComfirmDialog();
			}
			else if(R.id.delCancel == id) {
				delComfirmDialogView.cancel();
			}
			else if(R.id.delConfirm == id) {
				// delComment starts the request in the background and also cancels the dialog
				// itself; the cancel here repeats that on the same dialog.
				delComment();
				delComfirmDialogView.cancel();
			}
			else if(R.id.closePopupItemTopWrapper == id) {
				addItemContactsDialogView.cancel();
			}
			else if(R.id.payNow == id) {
				// checkContacts also stores the stripped phone and WeChat values that the payment
				// and save paths later send.
				if(checkContacts()) {
					popupPayWindow();
				}
			}
			else if(R.id.saveInfo == id) {
				if(checkContacts()) {
					save();
				}
			}
			else if(R.id.proPhone == id) {
				// The number shown here is the tag set by postHandler after contacts are saved;
				// ACTION_DIAL opens the dialer without placing the call.
				String phone = (String)proPhoneView.getTag();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + phone));
				startActivity(intent);
			}
			else if(R.id.proWeixin == id) {
				String weixin = (String)proWeixinView.getTag();
				// copyText from the base class reports whether the WeChat id reached the
				// clipboard; success shows a confirmation dialog, failure a toast.
				if(copyText(weixin)) {
					popupWeixinCopyDoneDialog();
				}
				else {
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
				}
			}
			else if(R.id.shItem == id || R.id.colItem0 == id || R.id.colItem1 == id) {
				// Related and column items carry their pro_id string as tag; each tap stacks a new
				// ItemActivity on top of this one.
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", (String)v.getTag());
				Intent intent = new Intent(context, ItemActivity.class);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
			else if(R.id.adItem == id) {
				// Ad rows carry their target URL in the tag; an empty tag makes the tap do
				// nothing.
				String adUrl = (String)v.getTag();
				if(Utils.isNullOrEmpty(adUrl)) {
					return;
				}
				
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(adUrl));
				startActivity(intent);
			}
			else if(R.id.refreshBtn == id) {
				// Refresh launches a fresh ItemActivity for the same id rather than reloading in
				// place; this instance is not finished and stays underneath.
				Bundle bundle = new Bundle();
				bundle.putString("pro_id", "" + proId);
				Intent intent = new Intent(ItemActivity.this, ItemActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(R.id.proGuaranteeTag == id) {
				popupGuaranteeComfirmDialog();
			}
			else if(R.id.recommendHeader == id || R.id.tradeReasonHeader == id) {
				// The two header tabs are tagged "recommend" and "trade_reason"; the tapped one
				// gets the rounded border and shows its text while the other is hidden.
				String tab = (String)v.getTag();
				if("recommend".equals(tab)) {
					recommendHeaderView.setBackgroundResource(R.drawable.border_light_grey_left_radius);
					tradeReasonHeaderView.setBackgroundResource(0);
					tradeReasonDescView.setVisibility(View.GONE);
					recommendDescView.setVisibility(View.VISIBLE);
				}
				else if("trade_reason".equals(tab)) {
					recommendHeaderView.setBackgroundResource(0);
					tradeReasonHeaderView.setBackgroundResource(R.drawable.border_light_grey_left_radius);
					tradeReasonDescView.setVisibility(View.VISIBLE);
					recommendDescView.setVisibility(View.GONE);
				}
			}
			else if(R.id.titleGood == id || R.id.titleCommon == id || R.id.titleBeyond == id 
					|| R.id.descGood == id || R.id.descCommon == id || R.id.descBeyond == id 
					|| R.id.videoGood == id || R.id.videoCommon == id || R.id.videoBeyond == id 
					|| R.id.photoGood == id || R.id.photoCommon == id || R.id.photoBeyond == id 
					|| R.id.priceGood == id || R.id.priceNotGood == id || R.id.priceBeyond == id) {
				// Each review option's tag holds its review type string, which the server echoes
				// back to postReviewTypeDataHandler to restyle that option.
				submitReviewData((String)v.getTag());
			}
		}
	};

    /**
     * Builds a plain-text ACTION_SEND chooser with the item title as subject and the
     * recommendation text plus H5 link as body. URLImageGetter calls it once an image has been
     * fetched; an exception while starting the chooser is only printed.
     */
    private void shareTo(Drawable drawable) {
    	String title = proTitleView.getText().toString();
    	String url = LesConst.WEBSITE_ROOT + "pntarws/ws/bc/_h5sh?pro_id=" + proId;
    	String htmlContent = "「二手集闲置推荐」" + title + " " + url;
		
		Intent share_intent = new Intent();
		share_intent.setAction(Intent.ACTION_SEND);
		share_intent.putExtra(Intent.EXTRA_SUBJECT, title);
		share_intent.putExtra(Intent.EXTRA_TEXT, htmlContent);
    	share_intent.putExtra("sms_body", htmlContent);
    	share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	share_intent.putExtra("Kdescription", htmlContent);
    	
    	share_intent.setType("text/plain");
    	try {
    		startActivity(Intent.createChooser(share_intent, "分享至"));
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Order matters: layout first, then the id from the intent, the share SDKs and every view
     * binding, and only then the PullThread. Handlers touch many of these views, so they must
     * exist before any response arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_community_item);
    	
    	Intent intent = getIntent();
    	if(intent != null) {
    		// A missing or non-numeric pro_id falls back to 0.
    		proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0L);
    	}
    	
    	// share sdks
    	wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
    	// Share type defaults to 1 when the intent does not carry key_share_type.
    	mShareType = getIntent().getIntExtra("key_share_type", 1);
    	
    	// Weibo is registered with the app key read from AppConst.KVS, a redirect address and a
    	// comma-separated scope list; QQ sharing is set up from the QQ app id just after.
    	AuthInfo authInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), "http://www.shop.example/login",
    			"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
    	mWBAPI = WBAPIFactory.createWBAPI(this);
    	mWBAPI.registerApp(this, authInfo);
    	
    	mQQAuth = QQAuth.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
    	mQQShare = new QQShare(this, mQQAuth.getQQToken());
    	
    	// top bar
    	backBtnView = (ImageView)findViewById(R.id.backBtn);
    	backBtnView.setOnClickListener(activityListener);
    	pageTitleView = (TextView)findViewById(R.id.pageTitle);
    	itemStarsBoxView = (LinearLayout)findViewById(R.id.itemStarsBox);
    	topBarRightView = (LinearLayout)findViewById(R.id.topBarRight);
    	searchBtnBoxView = (RelativeLayout)findViewById(R.id.searchBtnBox);
    	searchBtnBoxView.setOnClickListener(activityListener);
    	favCurrentItemBoxView = (RelativeLayout)findViewById(R.id.favCurrentItemBox);
    	favCurrentItemBoxView.setOnClickListener(activityListener);
    	settingsBoxView = (RelativeLayout)findViewById(R.id.settingsBox);
    	settingsBoxView.setOnClickListener(activityListener);
    	
    	topItemsTitleView = (TextView)findViewById(R.id.topItemsTitle);
    	resultsBox4TopView = (ViewFlipper)findViewById(R.id.resultsBox4Top);
    	bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
    	bchainAdResultsBoxView = (LinearLayout)findViewById(R.id.bchainAdResultsBox);
    	bannerAd1View = (ImageView)findViewById(R.id.bannerAd1);
    	bannerAd1View.setOnClickListener(activityListener);
    	
    	dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);
    	loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
    	loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
    	refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
    	refreshBtnView.setOnClickListener(activityListener);
    	
    	scrollBoxView = (ScrollView)findViewById(R.id.scrollBox);
    	proDetailContainerView = (RelativeLayout)findViewById(R.id.proDetailContainer);
    	// Tapping the detail area closes the reply input and hides the keyboard if an input method
    	// is active.
    	proDetailContainerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				replyInpBoxView.setVisibility(View.GONE);
				
				InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if(inputManager.isActive()) {
					inputManager.hideSoftInputFromWindow(proDetailContainerView.getWindowToken(), 0);
				}
			}
		});
    	
    	// poster
    	posterPhotoView = (ImageView)findViewById(R.id.posterPhoto);
    	posterPhotoView.setOnClickListener(activityListener);
    	proPosterView = (TextView)findViewById(R.id.posterName);
    	proPosterView.setOnClickListener(activityListener);
    	userNameUnlockView = (TextView)findViewById(R.id.userNameUnlock);
    	userNameUnlockView.setOnClickListener(activityListener);
    	posterVerifiedTagView = (TextView)findViewById(R.id.posterVerifiedTag);
    	posterTraceView = (TextView)findViewById(R.id.posterTag);
    	posterPostsView = (TextView)findViewById(R.id.posterPosts);
    	seeAllPostsView = (TextView)findViewById(R.id.seeAllPosts);
    	seeAllPostsView.setOnClickListener(activityListener);
    	followBtnView = (TextView)findViewById(R.id.followBtn);
    	followBtnView.setOnClickListener(activityListener);
    	contactProPosterView = (ImageView)findViewById(R.id.contactProPoster);
    	contactProPosterView.setOnClickListener(activityListener);
    	
    	// item
    	proShopTagView = (TextView)findViewById(R.id.proShopTag);
    	proHotTagView = (ImageView)findViewById(R.id.proHotTag);
    	pntarNoticeBoxView = (LinearLayout)findViewById(R.id.pntarNoticeBox);
    	pntarNoticeBoxView.setOnClickListener(activityListener);
    	transactionNoticeBoxView = (LinearLayout)findViewById(R.id.transactionNoticeBox);
    	transactionNoticeView = (TextView)findViewById(R.id.transactionNotice);
    	proTitleView = (TextView)findViewById(R.id.proTitle);
    	proGuaranteeTagView = (ImageView)findViewById(R.id.proGuaranteeTag);
    	proGuaranteeTagView.setOnClickListener(activityListener);
    	proPostTimeView = (TextView)findViewById(R.id.proPostTime);
    	proCatTitleView = (TextView)findViewById(R.id.proCatTitle);
    	proBuySellTitleView = (TextView)findViewById(R.id.proBuySellTitle);
    	proNewBoxView = (LinearLayout)findViewById(R.id.proNewBox);
    	proNewTitleView = (TextView)findViewById(R.id.proNewTitle);
    	proLocHeaderView = (TextView)findViewById(R.id.proLocHeader);
    	shLocView = (TextView)findViewById(R.id.proLoc);
    	shNeighborView = (TextView)findViewById(R.id.proNeighbor);
    	shPricesView = (TextView)findViewById(R.id.proPrices);
    	proPricesOriView = (TextView)findViewById(R.id.proPricesOri);
    	// Strike-through marks the original price as superseded by the current one.
    	proPricesOriView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
    	shCatsView = (TextView)findViewById(R.id.proCats);
    	proDeliveryFeeView = (TextView)findViewById(R.id.proDeliveryFee);
    	proInventoryView = (TextView)findViewById(R.id.proInventory);
    	bizTagView = (TextView)findViewById(R.id.bizTag);
    	postTimeTraceView = (TextView)findViewById(R.id.postTimeTrace);
    	proTextView = (WebView)findViewById(R.id.proText);
    	proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
    	
    	// auction
    	proAuctionBoxView = (LinearLayout)findViewById(R.id.proAuctionBox);
    	beginsDateTextView = (TextView)findViewById(R.id.beginsDateText);
    	beginsTimeTextView = (TextView)findViewById(R.id.beginsTimeText);
    	endsDateTextView = (TextView)findViewById(R.id.endsDateText);
    	endsTimeTextView = (TextView)findViewById(R.id.endsTimeText);
    	stepPriceTextView = (TextView)findViewById(R.id.stepPriceText);
    	
    	// trade note
    	proTradeNoteBoxView = (LinearLayout)findViewById(R.id.proTradeNoteBox);
    	recommendHeaderView = (TextView)findViewById(R.id.recommendHeader);
    	recommendHeaderView.setOnClickListener(activityListener);
    	tradeReasonHeaderView = (TextView)findViewById(R.id.tradeReasonHeader);
    	tradeReasonHeaderView.setOnClickListener(activityListener);
    	tradeReasonDescView = (TextView)findViewById(R.id.tradeReasonDesc);
    	recommendDescView = (TextView)findViewById(R.id.recommendDesc);
    	
    	// photos & videos
    	proBigPhotosBoxView = (LinearLayout)findViewById(R.id.proBigPhotosBox);
    	proPhotosBoxView = (LinearLayout)findViewById(R.id.proPhotosBox);
    	proVideosBoxView = (LinearLayout)findViewById(R.id.proVideosBox);
    	videoItemBoxView = (FrameLayout)findViewById(R.id.videoItemBox);
    	videoItemView = (ImageView)findViewById(R.id.videoItem);
    	
    	// contacts
    	proContactsBoxView = (LinearLayout)findViewById(R.id.proContactsBox);
    	proPhoneView = (TextView)findViewById(R.id.proPhone);
    	proPhoneView.setOnClickListener(activityListener);
    	proWeixinView = (TextView)findViewById(R.id.proWeixin);
    	proWeixinView.setOnClickListener(activityListener);
    	
    	// footer
    	proFooterView = (LinearLayout)findViewById(R.id.proFooter);
    	bottomResultsBoxView = (LinearLayout)findViewById(R.id.resultListBox);
    	proTagsBoxView = (TextView)findViewById(R.id.proTagsBox);
    	proReadsCountView = (TextView)findViewById(R.id.proReadsCount);
    	proStatsView = (LinearLayout)findViewById(R.id.proStats);
    	likesBoxView = (LinearLayout)findViewById(R.id.likesBox);
    	likesBoxView.setOnClickListener(activityListener);
    	proLikeIconView = (ImageView)findViewById(R.id.proLikeIcon);
    	proLikesCountView = (TextView)findViewById(R.id.proLikesCount);
    	proFlagView = (TextView)findViewById(R.id.proFlag);
    	proFlagView.setOnClickListener(activityListener);
    	
    	// bottom bar
    	botBarBoxView = (LinearLayout)findViewById(R.id.botBarBox);
    	writeReviewBoxView = (LinearLayout)findViewById(R.id.writeReviewBox);
    	writeReviewBoxView.setOnClickListener(activityListener);
    	writeReviewIconView = (ImageView)findViewById(R.id.writeReviewIcon);
    	writeReviewTextView = (TextView)findViewById(R.id.writeReviewText);
    	favItemBoxView = (LinearLayout)findViewById(R.id.favItemBox);
    	favItemBoxView.setOnClickListener(activityListener);
    	favItemBtnView = (ImageView)findViewById(R.id.favItemBtn);
    	favIconView = (ImageView)findViewById(R.id.favIcon);
    	favTextView = (TextView)findViewById(R.id.favText);
    	barginBoxView = (LinearLayout)findViewById(R.id.barginBox);
    	barginNowView = (TextView)findViewById(R.id.barginNow);
    	barginNowView.setOnClickListener(activityListener);
    	buyBoxView = (LinearLayout)findViewById(R.id.buyBox);
    	buyNowView = (TextView)findViewById(R.id.buyNow);
    	buyNowView.setOnClickListener(activityListener);
    	auctionInfoBoxView = (LinearLayout)findViewById(R.id.auctionInfoBox);
    	auctionInfoBoxView.setOnClickListener(activityListener);
    	auctionInfoHeaderView = (TextView)findViewById(R.id.auctionInfoHeader);
    	auctionInfoTextView = (TextView)findViewById(R.id.auctionInfoText);
    	auctionBoxView = (LinearLayout)findViewById(R.id.auctionBox);
    	auctionBoxView.setOnClickListener(activityListener);
    	auctionNowView = (TextView)findViewById(R.id.auctionNow);
    	auctionPriceLatestView = (TextView)findViewById(R.id.auctionPriceLatest);
    	
    	// comments
    	commentsCountView = (TextView)findViewById(R.id.commentsCount);
    	commentListBoxView = (LinearLayout)findViewById(R.id.commentListBox);
    	moreCommentsView = (TextView)findViewById(R.id.moreComments);
    	moreCommentsView.setOnClickListener(activityListener);
    	
    	// Binds the reply bar, including repliesCountView, which printProInfo and the comment
    	// handlers update.
    	inflateReplyBar();
    	
    	middleAdResultsBoxView = (LinearLayout)findViewById(R.id.middleAdResultsBox);
    	bottomResultsBoxTitleView = (TextView)findViewById(R.id.bottomResultsBoxTitle);
    	
    	new PullThread().start();
    }
    
    /**
     * Wires a two-state reply bar: a hint box holding the replyEntry placeholder and an input box
     * holding the real field. Focusing the placeholder swaps in the input when the user is logged
     * in. Typing enables the post button, and losing focus swaps back. It also binds the
     * reply-count, reply and share buttons.
     */
    protected void inflateReplyBar() {
    	replyHintBoxView = (FrameLayout)findViewById(R.id.replyHintBox);
    	replyInpBoxView = (FrameLayout)findViewById(R.id.replyInpBox);
    	replyInpView = (EditText)findViewById(R.id.replyInp);
    	replyInpView.requestFocus();
    	replyInpView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					replyInpBoxView.setVisibility(View.GONE);
					replyHintBoxView.setVisibility(View.VISIBLE);
				}
			}
		});
    	
    	postReplyView = (TextView)findViewById(R.id.postReply);
    	postReplyView.setOnClickListener(activityListener);
    	
    	// toggle the post button by the input state
    	replyInpView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field greys out the post button and makes it unclickable; submitComment
				// separately rejects text shorter than 2 characters after trimming.
				if(s.length() <= 0) {
					postReplyView.setBackgroundResource(R.drawable.border_grey_radius);
					postReplyView.setTextColor(getResources().getColor(R.color.grey));
					postReplyView.setClickable(false);
				}
				else {
					postReplyView.setBackgroundResource(R.drawable.border_primary_btn_radius);
					postReplyView.setTextColor(getResources().getColor(R.color.white));
					postReplyView.setClickable(true);
				}
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
    	
    	((EditText)findViewById(R.id.replyEntry)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// Anonymous users get the login window instead of the input box, so comments
					// can only be typed when logged in.
					if(AppConst.userState.isLoggedIn()) {
						replyInpBoxView.setVisibility(View.VISIBLE);
						replyHintBoxView.setVisibility(View.GONE);
						replyInpView.requestFocus();
						
						InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						// toggleSoftInput with SHOW_FORCED flips the keyboard's current state, so
						// the same call shows it here and hides it in the focus-loss paths below.
						inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
					else {
						popupLoginWindow(null);
					}
				}
				else if(replyInpBoxView.getVisibility() == View.GONE) {
					InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					if(inputManager.isActive()) {
						inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				}
			}
		});
    	
    	// When the input box itself loses focus it is hidden and the keyboard is toggled.
    	replyInpBoxView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					replyInpBoxView.setVisibility(View.GONE);
					
					InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		});
    	
    	repliesCountView = (TextView)findViewById(R.id.repliesCount);
    	replyBtnView = (ImageView)findViewById(R.id.replyBtn);
    	replyBtnView.setOnClickListener(activityListener);
    	shareBtnView = (ImageView)findViewById(R.id.shareBtn);
    	shareBtnView.setOnClickListener(activityListener);
    }
    
    /**
     * Runs the page loads one after another on a single worker thread: the item itself first, so
     * the page can render as soon as its handler runs, then promotions, ads and related items.
     * Each step posts its own message, and failures in the extras are swallowed by the loaders.
     */
    class PullThread extends Thread
    {
    	@Override
    	public void run()
    	{    		
    		// Gives the thread a Looper while the calls run; quit is requested before loop, so
    		// loop returns at once and the thread ends.
    		Looper.prepare();
        	
        	Message msg = new Message();
        	pullData(msg);
        	    		    		    		
    		respHandler.sendMessage(msg);
    		
    		// load promotions
    		loadAppPromotions();
    		
    		// load advertisements    		
    		loadPntarAds(0);
    		
    		// load related items
    		loadRelItems();
    		
    		Looper.myLooper().quit();
    		
    		Looper.loop();
    	}
   	}
    
    /**
     * Fetches the prepay record on its own thread and hands the result to prepayRespHandler, which
     * stores pay_id for the WeChat flow.
     */
    class PullPrepayThread extends Thread
    {
    	@Override
    	public void run()
    	{
    		Message msg = new Message();
    		
    		// prepay
    		pullPrepayData(msg);
    		
    		prepayRespHandler.sendMessage(msg);
    	}
   	}
    
    /**
     * Applies the follow state the server reports: followed equal to 1 gives the grey "followed"
     * style, any other value the primary "add follow" style. Repeated taps therefore follow
     * whatever the server returns.
     */
    private Handler followHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {
				int flag = msg.what;
				
				Bundle bundle = msg.getData();
				
				if(flag == LesConst.YES)
				{
					// A missing followed value parses to the default 0, which shows the "add
					// follow" style.
					if(Utils.toIntValue(bundle.getString("followed"), 0) == 1) {
						followBtnView.setText(getResources().getString(R.string.follow_added));
						followBtnView.setBackgroundResource(R.drawable.border_light_grey);
						followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
					}
					else {
						followBtnView.setText(getResources().getString(R.string.add_follow));
						followBtnView.setBackgroundResource(R.drawable.border_primary_btn);
						followBtnView.setTextColor(getResources().getColor(R.color.white));
					}
				}
				else
				{
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            }
        }
	};
    
    /**
     * On success keeps pay_id in initialPayId. On failure it prefers a server error message as a
     * toast; otherwise an alert whose button finishes the page. A parsing exception leads to the
     * same kind of closing alert.
     */
    private Handler prepayRespHandler = new ActivityBase.MessageHandler()
 	{
     	@Override
        public void handleMessage(Message msg)
        {    		      	   			
         	try
         	{    	    				    			
        		int flag = msg.what;
        		    		
        		Bundle bundle = msg.getData();
         		
         		// LesConst.YES marks a successful wrapped response; any other what value goes to
         		// the error branch.
         		if(flag == LesConst.YES)
         		{
         			// record pay id
         			initialPayId = bundle.getString("pay_id");
         		}
         		else
         		{
         			String errorMsg = bundle.getString(LesConst.ERROR_500);
         			
         			if(!Utils.isNullOrEmpty(errorMsg))
         			{
             			Toast.makeText(ItemActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
             			return;
         			}
         			
         			new AlertDialog.Builder(context)            
		    		.setTitle("警告")            
		    		.setMessage("本次连接不可用，请重新加载")            
		    		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {            			
		        			finish();
		        		}
		        	})    		    		
		        	.show();
         		}
         	}
         	catch(Exception e)
         	{
    			new AlertDialog.Builder(context)            
	    		.setTitle("警告")            
	    		.setMessage("本次数据加载失败，请重新加载")            
	    		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {            			
	        			finish();
	        		}
	        	})
	        	.show();
         	}
        }
     };
    
    /**
     * Handles the main item response. It hides the loading box, then either renders the item or
     * shows an error state. A members-only error opens the join-circle dialog instead of the
     * failure box. Any exception while rendering ends in a DATA_UNLOADED toast.
     */
    private Handler respHandler = new ActivityBase.MessageHandler()
 	{
     	@Override
        public void handleMessage(Message msg)
        {    		      	   			
         	try
         	{
         		// The loading indicator is hidden before the result is checked, so the failure box
         		// and success view both appear without it.
         		dataLoadingBoxView.setVisibility(View.GONE);
         		topBarRightView.setVisibility(View.VISIBLE);        		
        		
        		int flag = msg.what;
        		    		
        		Bundle bundle = msg.getData();
         		
         		if(flag == LesConst.YES)
         		{
         			String proInfo = bundle.getString("pro_info");
         			
         			if(Utils.isNullOrEmpty(proInfo))
         			{
         				loadFailedBoxView.setVisibility(View.VISIBLE);
             			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
             			
             			return;
         			}
         			
         			// faved and liked are set before printProInfo runs because it reads both to
         			// choose icons.
         			String isFaved = bundle.getString("pro_faved");
         		    if(Utils.toIntValue(isFaved, 0) == 1)
         		    {
         		    	faved = true;
         		    }
         			
         			String isLiked = bundle.getString("pro_liked");
         		    if(Utils.toIntValue(isLiked, 0) == 1)
         		    {
         		    	liked = true;
         		    }         		   
         		    
         			// print page info
         			printProInfo(proInfo);
         			
         			// poster
         			String posterLastLoginPast = bundle.getString("poster_last_login");     
         			// The last-login text is shown only when present, with a suffix meaning "was
         			// active".
         			if(!Utils.isNullOrEmpty(posterLastLoginPast)) {
         				posterTraceView.setVisibility(View.VISIBLE);
         				posterTraceView.setText(posterLastLoginPast + "活跃过");
         			}
         			
         			String posterPostsCount = bundle.getString("poster_posts_count");            			
         			posterPostsView.setText("共发布了" + posterPostsCount + "个");
         			
         			Utils.isNullOrEmpty(bundle.getString("post_date_passed"));
         			
         			// print photos
         			proPhotos = bundle.getString("pro_photos");         			
         			// Big photos take the first five entries and thumbnails the rest, so both
         			// calls receive the same string.
         			listProBigPhotos(proPhotos);
         			listProThumbPhotos(proPhotos);
         			
         			// print comments
         			String comments = bundle.getString("pro_comments");
         			// Runs after printProInfo has set proCommentCount, which listProComments
         			// compares with the row count to show the "more" link.
         			listProComments(comments);
         			
         			// printProInfo may have set showInfoBody to 0 for circle-restricted items;
         			// then the body stays hidden and the join dialog is the only content.
         			if(showInfoBody == 1) {
         				scrollBoxView.setVisibility(View.VISIBLE);
 	        			scrollBoxView.smoothScrollTo(0, 0);
 	        			scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
         			}
         		}
         		else
         		{
         			// Error precedence: a server message first (members-only opens the join
         			// dialog), then a 404 text as a toast, else a generic connection message in
         			// the failure box.
         			String error404 = bundle.getString(LesConst.ERROR_404);
         			String errorMsg = bundle.getString(LesConst.ERROR_MSG);
         			
         			if(!Utils.isNullOrEmpty(errorMsg)) {
         				if(LesConst.MEMBER_ONLY.equals(errorMsg)) {
         					popupJoinCircleComfirmDialog();
         				}
         				else {
         					loadFailedBoxView.setVisibility(View.VISIBLE);
                 			loadFailedTextView.setText(errorMsg);
                 		}
         			}         			
         			else if(!Utils.isNullOrEmpty(error404)) {
         				Toast.makeText(ItemActivity.this, error404, Toast.LENGTH_SHORT).show();
         			}
         			else {
         				loadFailedBoxView.setVisibility(View.VISIBLE);
             			loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
             		}
         			
         			return;
         		}
         	}
         	catch(Exception e)
         	{         		
         		Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
         	}
        }
     };
     
    /**
     * The promotion, ad and related-item handlers below ignore failures and exceptions silently,
     * so these optional blocks simply stay empty.
     */
    private Handler promotionsHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {
				int flag = msg.what;
				Bundle bundle = msg.getData();
				
				if(flag == LesConst.YES)
				{
					parseAppPromotions(bundle);
				}
            }
            catch(Exception e)
            {
            }
        }
	};
	
    private Handler pntarAdsHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {
				int flag = msg.what;
				Bundle bundle = msg.getData();
				
				if(flag == LesConst.YES)
				{
					parsePntarAds(bundle);
				}
            }
            catch(Exception e)
            {
            }
        }
	};
	
    private Handler bchainAdsHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {
				int flag = msg.what;
				Bundle bundle = msg.getData();
				
				if(flag == LesConst.YES)
				{
					parseBchainAds(bundle);
					// After an ad is inserted the page scrolls back to the top, since added views
					// can shift the scroll position.
					scrollBoxView.smoothScrollTo(0, 0);
				}
            }
            catch(Exception e)
            {
            }
        }
	};
	
    private Handler relItemsHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {
				int flag = msg.what;
				Bundle bundle = msg.getData();
				
				if(flag == LesConst.YES)
				{
					parseRelItems(bundle);
				}
            }
            catch(Exception e)
            {
            }
        }
	};
	
	/**
	 * On an exception the message is sent as created, without wrapped data, and prepayRespHandler
	 * takes its failure path.
	 */
	private void pullPrepayData(Message msg) {
		try {
			String jsonMessage = new CheckoutPrepayWS().request(context, null);
			
			MsgWrapper.wrap(jsonMessage, msg);		
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills msg with the wrapped item response; on an exception msg is sent unfilled and
	 * respHandler shows a failure state.
	 */
	private void pullData(Message msg)
	{    
		try {
			// Passes the item id together with LesConst.TOP_30 to the item endpoint.
			String jsonMessage = new ShowItemWS().request(context, proId, LesConst.TOP_30);			
			
			MsgWrapper.wrap(jsonMessage, msg);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests top items with LesConst.TOP_5 and posts the wrapped reply to promotionsHandler; it
	 * runs on the PullThread after the item load.
	 */
	protected void loadAppPromotions() {
		try {
			String responseBody = new ShowTopItemsWS().request(context, null, null, LesConst.TOP_5);
			
			Message message = new Message();
			MsgWrapper.wrap(responseBody, message);
			
			promotionsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests ads of the given type with 1 as the last argument; PullThread passes type 0.
	 */
	protected void loadPntarAds(int nType) {
		try {
			String responseBody = new LoadPntarAdsWS().request(context, nType, 1);
			
			Message message = new Message();
			MsgWrapper.wrap(responseBody, message);
			
			pntarAdsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests chain ads with 3 as the argument and posts them to bchainAdsHandler, which also
	 * scrolls to the top.
	 */
	protected void loadBchainAds() {
		try {
			String responseBody = new LoadBchainAdsWS().request(context, 3);
			
			Message message = new Message();
			MsgWrapper.wrap(responseBody, message);
			
			bchainAdsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests items related to proId, passing 20, and posts the wrapped reply to relItemsHandler.
	 */
	protected void loadRelItems() {
		try {
			String responseBody = new LoadRelativeItemsWS().request(context, proId, 20);
			
			Message message = new Message();
			MsgWrapper.wrap(responseBody, message);
			
			relItemsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the "rl" array into ad views and adds only the first one; an empty or missing array
	 * adds nothing.
	 */
	private void parseBchainAds(Bundle bundle) {
		String rlJson = bundle.getString("rl");
		
		if(Utils.isNullOrEmpty(rlJson)) {
			return;
		}	
		
		try {
			JSONArray rows = new JSONArray(rlJson);
			
			BchainAdsProductListAdapter adapter = new BchainAdsProductListAdapter(context, rows);
			adapter.addViews();
			
			List<View> items = adapter.getItems();
			if(null == items || items.size() <= 0) {
				return;
			}
			
			// Only the first ad view is shown, even when the adapter built several.
			bchainAdResultsBoxView.addView(items.get(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Same pattern as parseBchainAds for the in-page ad slot: only the first built view is
	 * inserted.
	 */
	private void parsePntarAds(Bundle bundle) {
		String rlJson = bundle.getString("rl");
		
		if(Utils.isNullOrEmpty(rlJson)) {
			return;
		}	
		
		try {
			JSONArray rows = new JSONArray(rlJson);
			
			AdsProductListAdapter adapter = new AdsProductListAdapter(context, rows, null);
			adapter.addViews();
			
			List<View> items = adapter.getItems();
			if(null == items || items.size() <= 0) {
				return;
			}
			
			middleAdResultsBoxView.addView(items.get(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Builds two-column rows from the "rrl" array and appends every one. activityListener is
	 * passed so taps on colItem0, colItem1 and fav icons reach the shared click branches.
	 */
	private void parseRelItems(Bundle bundle) {
		String rrlJson = bundle.getString("rrl");
		
		if(Utils.isNullOrEmpty(rrlJson)) {
			return;
		}	
		
		try {
			JSONArray rows = new JSONArray(rrlJson);
			
			// The two-column layout is why the click listener checks the favsCount0 and favsCount1
			// ids.
			JsonColsProductListAdapter adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box, rows, activityListener);
			adapter.addViews();
			
			List<View> items = adapter.getItems();
			if(null == items || items.size() <= 0) {
				return;
			}	
			
			for(int i = 0; i < items.size(); i++) {
				bottomResultsBoxView.addView(items.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Fills the ViewFlipper with one view per top item and starts it cycling; an empty "rl" leaves
	 * the flipper hidden.
	 */
	private void parseAppPromotions(Bundle bundle) {
		String rlJson = bundle.getString("rl");
		
		if(Utils.isNullOrEmpty(rlJson)) {
			return;
		}
		
		// The flipper is made visible before parsing, so a malformed array still leaves it
		// visible, just empty.
		resultsBox4TopView.setVisibility(View.VISIBLE);
		
		try {
			JSONArray rows = new JSONArray(rlJson);
			
			// Uses rootActivityListener from the base class, so promotion taps are handled there
			// rather than by this page's listener.
			JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, rows, false, true);
			adapter.addViews();
			
			List<View> items = adapter.getItems();
			if(null != items && items.size() > 0) {
				for(int i = 0; i < items.size(); i++) {
					resultsBox4TopView.addView(items.get(i));
				}
			}
			
			// Called even when no views were added; flipping an empty flipper has nothing to show.
			resultsBox4TopView.startFlipping();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Copies item fields into the views in a fixed order. JSONObject.getString throws for a
     * missing key, and the catch then returns, so every field after the first missing one is left
     * unset. Only "followed" is read with a has() check.
     */
    @SuppressLint("JavascriptInterface")
    private void printProInfo(String proJson)
    {
    	try
    	{
    		// Throws JSONException for malformed text, which is caught below and leaves the page
    		// partly filled.
    		JSONObject proObj = new JSONObject(proJson);
    			
    		// name
   			String name = proObj.getString("name");   			
   			proTitleView.setText(name);
   			
   			// add time
   			String addTime = proObj.getString("add_time");   		   		     
			proPostTimeView.setText(addTime + " 发布");
			   			    			    		
    		// adder id
    		posterId = proObj.getString("adder_id");    		
   			String adderName = proObj.getString("adder_name");
   			final String adderAvatar = proObj.getString("adder_avatar");
   			proPosterView.setText(adderName);
   			// The poster id goes into several view tags: clicks forward it to the user home page,
   			// and msgSeller splits it on OBJECT_SP and takes the first segment.
   			proPosterView.setTag(posterId);
   			posterPostsView.setTag(posterId);
   			seeAllPostsView.setTag(posterId);
 			
   			// avatar
   			loadImage(posterPhotoView, adderAvatar);   			   					
   			posterPhotoView.setTag(posterId);
   			
    		// desc
    		proDetail = proObj.getString("desc");

    		// format url link
    		List<String> urlList = Utils.parseUrlLink(proDetail);
    		// Each raw URL in the description is replaced by its formatted link form before
    		// cleaning, so the anchors built here are kept by the relaxed safelist.
    		if(urlList != null && urlList.size() > 0) {
    			String formatedUrl = null;
        		for(String url : urlList) {
        			formatedUrl = Utils.formatUrlLink(url);
        			proDetail = proDetail.replace(url, formatedUrl);
        		}
        	}    	
    		
    		// The poster's markup is kept to a safe list (no scripts or event handlers), as the page runs JavaScript.
    		proDetail = Jsoup.clean(proDetail, LesConst.WEBSITE_ROOT, Safelist.relaxed());
    		// CSS is added after cleaning so Jsoup does not strip it. The result is then loaded
    		// with WEBSITE_ROOT as base URL, so relative image paths resolve against the site. The
    		// JavascriptInterface is registered under "imagelistener", the name the injected
    		// script calls.
    		proDetail = Utils.addCss(proDetail);
    			
    		// set display
    		initCommonWebView(proTextView, windowWidth);

    		// load data
    		proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
		    
		    // add listener
            proTextView.addJavascriptInterface(new JavascriptInterface(this, "" + proId, proDetail), "imagelistener");		    
            // Link taps and page-finished events go to WebViewClientMonitor, which opens links in
            // GameActivity and attaches image click handlers.
            proTextView.setWebViewClient(new WebViewClientMonitor());
            
    		// tags
    		String tags = proObj.getString("tags");
    		proTagsBoxView.setText(tags);
    		
    		// read count
    		String viewCount = proObj.getString("view_count");
    		proReadsCountView.setText(viewCount);
    		
    		// stats    		
    		if(liked) {
    			// Red icon only when the load response reported the item as liked; otherwise the
    			// layout's default icon stays.
    			proLikeIconView.setImageResource(R.drawable.good_red);
    		}
    		
    		proLikeCount = Utils.toIntValue(proObj.getString("likers_count"));    		
    		proLikesCountView.setText("" + proLikeCount);
    		
    		proStatsView.setVisibility(View.VISIBLE);
    		
    		proCommentCount = Utils.toIntValue(proObj.getString("replies_count"));
    		// The reply badge appears only for a positive count; 0 leaves it as laid out.
    		if(proCommentCount > 0) {
    			repliesCountView.setText("" + proCommentCount);
    			repliesCountView.setVisibility(View.VISIBLE);
    		}    		    		
    		
    		if(faved) {
    			favItemBtnView.setImageResource(R.drawable.heart_red);
    			favIconView.setImageResource(R.drawable.ilove_on);
    		}    		
    		
    		// video
    		String videoUrl = proObj.getString("video_url");
    		// The video block appears only when video_url is non-empty.
    		if(!Utils.isNullOrEmpty(videoUrl)) {
    			setProVideo(videoUrl);
    		}    		    		    		
    		
    		// Stored only as the baseline for addShToFavHandler; the favourite count is not shown
    		// anywhere here.
    		proFavCount = Utils.toIntValue(proObj.getString("favers_count"));
    		
    		proFooterView.setVisibility(View.VISIBLE);
    		
    		// cat
    		String proCat = proObj.getString("cat");
    		if(!Utils.isNullOrEmpty(proCat)) {
    			proCatTitleView.setText(proCat);
    		}
    		
    		// province
    		String province = proObj.getString("province");
    		if(!Utils.isNullOrEmpty(province)) {
    			proLocHeaderView.setText(province);
    			proLocHeaderView.setVisibility(View.VISIBLE);
    		}
    		
    		// city        		                   		
    		String address = proObj.getString("address");
    		if(!Utils.isNullOrEmpty(address)) {
    			shLocView.setText(address);
    			shLocView.setVisibility(View.VISIBLE);
    		}
    		
    		// neighborhoods
    		String neighborhoods = proObj.getString("neighborhoods");
    		if(!Utils.isNullOrEmpty(neighborhoods)) {
    			shNeighborView.setText(neighborhoods);
    			shNeighborView.setVisibility(View.VISIBLE);
    		}    		    		    		            		
    		    		
    		String lat = proObj.getString("lat");
    		String lon = proObj.getString("lon");
    		if(!Utils.isNullOrEmpty(lat) && !Utils.isNullOrEmpty(lon)) {
    		}
    		// onShelf gates buy, bargain and contact actions; the membership flags are only
    		// stored.
    		onShelf = Utils.toIntValue(proObj.getString("on_shelf"));
    		isBizMember = Utils.toIntValue(proObj.getString("is_biz_member"));
    		isAdderBizMember = Utils.toIntValue(proObj.getString("is_adder_biz_member"));
    		isAdderBizMembershipExpired = Utils.toIntValue(proObj.getString("is_adder_biz_membership_expired"));
    		
    		// shop
    		v2BizId = Utils.toLongValue(proObj.getString("v2_biz_id"), 0L);
    		// A non-zero shop id shows the shop tag and makes it open BizActivity for that id; 0
    		// or an unparsable value hides nothing and adds no listener.
    		if(v2BizId != 0) {
    			proShopTagView.setVisibility(View.VISIBLE);
    			
    			proShopTagView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {						
						Bundle bundle = new Bundle();
						bundle.putString("biz_id", "" + v2BizId);
						Intent intent = new Intent(context, BizActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}    				
    			});
    		}    		
    		
    		// Only the value 1 shows the verified tag.
    		int posterVerified = Utils.toIntValue(proObj.getString("poster_verified"), 0);
    		if(posterVerified == 1) {
    			posterVerifiedTagView.setVisibility(View.VISIBLE);
    		}
    		
    		// circles
    		itemCircles = proObj.getString("circles");
    		// A non-empty circle list with profileCircleJoined still 0 hides the body via
    		// showInfoBody and asks the user to join.
    		if(!Utils.isNullOrEmpty(itemCircles) && profileCircleJoined == 0) {
    			showInfoBody = 0;
    			popupJoinCircleComfirmDialog();
    		}
    		
    		// The bargain and buy boxes are shown even when the item is off shelf; their click
    		// handlers do the shelf check.
    		barginBoxView.setVisibility(View.VISIBLE);
    		buyBoxView.setVisibility(View.VISIBLE);
    		
    		// followed
    		int followed = Utils.toIntValue(proObj.has("followed")? proObj.getString("followed") : "");
    		if(followed == 1) {
    			followBtnView.setText(getResources().getString(R.string.follow_added));
    			followBtnView.setBackgroundResource(R.drawable.border_light_grey);
    			followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
    		}
    	}
    	catch(Exception e)
    	{    		    		
    		return;
    	}
    }
    
    /**
     * Back finishes the activity directly and consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {			
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
			ItemActivity.this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
    
    /* BIG PHOTOS STATE */
    private void listProBigPhotos(String photosObj) {
    	// Shows up to BIG_PHOTOS_LIST_SIZE photos as full-width rows. An empty string skips the
    	// block; any parse error silently stops adding rows. Each row opens the gallery at its own
    	// index.
    	if(Utils.isNullOrEmpty(photosObj)) {
    		return;
    	}
    	
    	proBigPhotosBoxView.setVisibility(View.VISIBLE); 
    		    	
    	try {
    		JSONArray photos = new JSONArray(photosObj);    		    	    		    		
    		    		    		    				
    		// The row count is min(length, 5); with 8 photos rows 0–4 are built here and 5–7 are
    		// left to the thumbnails.
    		final int bigPhotosListSize = photos.length() < BIG_PHOTOS_LIST_SIZE? photos.length() : BIG_PHOTOS_LIST_SIZE;

    		JSONObject photo = null;    			    		    		    			
    		for(int i = 0; i < bigPhotosListSize; i++)
    		{    			
    			View rowView = View.inflate(context, R.layout.row_img_box, null);                    

                ImageView photoView = (ImageView) rowView.findViewById(R.id.itemPhoto);
                
                photo = photos.getJSONObject(i);
                
                String url = photo.getString("url");
    			
    			// load thumb
    			loadImage(photoView, LesConst.WEBSITE_ROOT + url);
    			
    			// set listener                               
                final int index1Temp = i;
                photoView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {						
						Bundle bundle = new Bundle();
						bundle.putString("pro_id", "" + proId);
						bundle.putString("start", "" + index1Temp);						
						Intent intent = new Intent(ItemActivity.this, ItemPhotoGalleryActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}                            	
				});
                
                // Inserting at index i keeps rows in the JSON order.
                proBigPhotosBoxView.addView(rowView, i);
    		}
    	} catch (Exception e) {
    		
    	}    	
    }
    
    /**
     * Glide loads an image for the video URL into the preview view; tapping the preview opens
     * ItemVideoGalleryActivity with the same URL.
     */
    private void setProVideo(final String proVideo) {
    	Glide.with(this).load(proVideo).into(videoItemView);
    	
		videoItemBoxView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {						
				Bundle bundle = new Bundle();
				bundle.putString("video_url", proVideo);
				Intent intent = new Intent(ItemActivity.this, ItemVideoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}                            	
		});
		
		proVideosBoxView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Lays out photos after the first five in rows of three thumbnails. Unused cells in the last
     * row are made INVISIBLE rather than GONE, so the filled cells keep their column width. Each
     * thumbnail opens the gallery at its absolute index in the photo array.
     */
    private void listProThumbPhotos(String photosObj) {
    	if(Utils.isNullOrEmpty(photosObj)) {
    		return;
    	}
    	
    	try {    		
    		JSONArray photos = new JSONArray(photosObj);
    		    		
    		// Count of photos past the big ones, floored at 0: 12 photos give 7, 4 photos give 0
    		// and skip the block.
    		final int thumbPhotosListSize = photos.length() - BIG_PHOTOS_LIST_SIZE > 0? photos.length() - BIG_PHOTOS_LIST_SIZE : 0;    		
    		if(thumbPhotosListSize > 0)
    		{    			    			
	    		proPhotosBoxView.setVisibility(View.VISIBLE); 
	    		    		
	    		// generate rows
                final int rowsSize = Utils.calRowSize(thumbPhotosListSize, THUMB_PHOTOS_COLUMN_SIZE);                
    			    
	    		JSONObject photo1;
	    		JSONObject photo2;
	    		JSONObject photo3;
	    		
	    		// Row i starts at index i × 3 + 5. With 12 photos and three rows: row 0 holds 5–7,
	    		// row 1 holds 8–10, row 2 holds 11 and hides cells 12 and 13, which are past the
	    		// end.
	    		for(int i = 0; i < rowsSize; i++)
	    		{
	    			View rowView = View.inflate(context, R.layout.row_3cols_box, null);                    
	    		    		    		    		    		                
	                ImageView photoView1 = (ImageView) rowView.findViewById(R.id.itemPhoto1);
	                
	                // obtain photo1
	                photo1 = photos.getJSONObject(i * THUMB_PHOTOS_COLUMN_SIZE + BIG_PHOTOS_LIST_SIZE);
	                
	                String url = photo1.getString("url");
	    			
	    			// load thumb
	    			loadImage(photoView1, LesConst.WEBSITE_ROOT + url);
	    			
	    			// set listener                               
	                final int index1Temp = i * THUMB_PHOTOS_COLUMN_SIZE + BIG_PHOTOS_LIST_SIZE;
	                // The index captured for the gallery is the absolute photo index, matching how
	                // listProBigPhotos numbers the first five.
	                photoView1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {						
							Bundle bundle = new Bundle();
							bundle.putString("pro_id", "" + proId);
							bundle.putString("start", "" + index1Temp);						
							Intent intent = new Intent(ItemActivity.this, ItemPhotoGalleryActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}                            	
					});
	                
	                // photo2
	                ImageView photoView2 = (ImageView) rowView.findViewById(R.id.itemPhoto2);
	                
	                // obtain photo2
	    			if(i * THUMB_PHOTOS_COLUMN_SIZE + BIG_PHOTOS_LIST_SIZE + 1 >= photos.length())
	    			{
	    				// INVISIBLE keeps the cell's space so the row stays aligned in three
	    				// columns.
	    				photoView2.setVisibility(View.INVISIBLE);
	    			}
	    			else
	    			{
	    				photo2 = photos.getJSONObject(i * THUMB_PHOTOS_COLUMN_SIZE + BIG_PHOTOS_LIST_SIZE + 1);
	    				
	    				url = photo2.getString("url");
	    				
	    				// load thumb
		    			loadImage(photoView2, LesConst.WEBSITE_ROOT + url);		    			
		    			
		    			// set listener                               
		                final int index2Temp = i * THUMB_PHOTOS_COLUMN_SIZE + BIG_PHOTOS_LIST_SIZE + 1;
		                photoView2.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {						
								Bundle bundle = new Bundle();
								bundle.putString("pro_id", "" + proId);
								bundle.putString("start", "" + index2Temp);						
								Intent intent = new Intent(ItemActivity.this, ItemPhotoGalleryActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}                            	
						});
	    			}
	    			
	    			// photo3 
	    			ImageView photoView3 = (ImageView) rowView.findViewById(R.id.itemPhoto3);
	                
	                // obtain photo3
	    			if(i * THUMB_PHOTOS_COLUMN_SIZE + BIG_PHOTOS_LIST_SIZE + 2 >= photos.length())
	    			{
	    				photoView3.setVisibility(View.INVISIBLE);
	    			}
	    			else
	    			{
	    				photo3 = photos.getJSONObject(i * THUMB_PHOTOS_COLUMN_SIZE + BIG_PHOTOS_LIST_SIZE + 2);
	    				
	    				url = photo3.getString("url");
	    				
	    				// load thumb
		    			loadImage(photoView3, LesConst.WEBSITE_ROOT + url);
		    			
		    			// set listener                               
		                final int index3Temp = i * THUMB_PHOTOS_COLUMN_SIZE + BIG_PHOTOS_LIST_SIZE + 2;
		                photoView3.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {						
								Bundle bundle = new Bundle();
								bundle.putString("pro_id", "" + proId);
								bundle.putString("start", "" + index3Temp);						
								Intent intent = new Intent(ItemActivity.this, ItemPhotoGalleryActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}                            	
						});
	    			}
	    			
	    			proPhotosBoxView.addView(rowView, i);
	    		}    			    			    			    			
    		}
    	} catch (Exception e) {
    		
    	}    	
    }        

    /**
     * Adds the initial comment views in order and shows the "more" link when the total count
     * exceeds the rows received. Empty input or a parse error leaves the list as it is.
     */
    private void listProComments(String commentsObj) {
		if(Utils.isNullOrEmpty(commentsObj)) {
    		return;
    	}
    		
		commentListBoxView.setVisibility(View.VISIBLE);
    	
    	try
    	{
    		JSONArray rows = new JSONArray(commentsObj);    		     		    		
    		
    		// proCommentCount must already be set from the item JSON, which is why respHandler
    		// calls printProInfo first.
    		if(proCommentCount > rows.length()) {
    			moreCommentsView.setVisibility(View.VISIBLE);
    		}
    		
    		ArrayList<View> items = (new CommunityCommentItemAdapter(context, activityListener, rows)).getViews();
    		
    		if(null == items || items.size() <= 0) {
        		return;
        	}
    		
            for(int i = 0; i < items.size(); i++) {
            	// Each view is inserted at its own index, so the list keeps the server's order.
            	commentListBoxView.addView(items.get(i), i);
            }
    	}
    	catch(Exception e)
    	{
    		return;
    	}
    }
	
	/**
	 * Inserts a newly posted comment: it builds views from the returned array and puts only the
	 * first one at index 0, so the new comment appears at the top.
	 */
	private void insertCommentView(String commentsObj) {
		if(Utils.isNullOrEmpty(commentsObj)) {
    		return;
    	}
    		
		commentListBoxView.setVisibility(View.VISIBLE);
    	
    	try
    	{
    		JSONArray rows = new JSONArray(commentsObj);    		     		    		
    		
    		ArrayList<View> items = (new CommunityCommentItemAdapter(context, activityListener, rows)).getViews();
    		
    		if(null == items || items.size() <= 0) {
        		return;
        	}
    		
            // Only the first returned view is used even if the array holds more.
            commentListBoxView.addView(items.get(0), 0);
    	}
    	catch(Exception e)
    	{
    		return;
    	}
	}
	
	/**
	 * Toggles the favourite on a worker thread. addShToFavHandler infers the new state from the
	 * returned count rather than from a flag.
	 */
	private void favSh() {
    	new Thread() {
	    	@Override
	    	public void run() {
	    		String res = new FavItemWS().request(context, proId + "");
	    		
	    		Message message = new Message();
	    		MsgWrapper.wrap(res, message);    		
	    		addShToFavHandler.sendMessage(message);
	    	}
	    }.start();
    }
    
    /**
     * Compares the new fav_count with the stored proFavCount: with a stored 4, a reply of 5 or 4
     * means faved and shows the red heart, 3 means unfaved and shows the grey one. The new count
     * then becomes the baseline.
     */
    private Handler addShToFavHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {            					
				int flag = msg.what;
				
				Bundle bundle = msg.getData();
				
				if(flag == LesConst.YES)
				{		
					int favCount = Utils.toIntValue(bundle.getString("fav_count"));
					// Equal counts count as faved here.
					if(favCount >= proFavCount) {
						faved = true;
						favItemBtnView.setImageResource(R.drawable.heart_red);
					}
					else {
						faved = false;
						favItemBtnView.setImageResource(R.drawable.heart_grey);
					}
					
					proFavCount = Utils.toIntValue(favCount);
				}
				else
				{					
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {            	
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();                
            }
        }
	};
	
	/**
	 * Toggles the like on a worker thread; likeShHandler shows the returned count and picks the
	 * icon by comparing it with the previous one.
	 */
	private void likeSh() {
    	new Thread() {
	    	@Override
	    	public void run() {
	    		String res = new LikeItemWS().request(context, proId + "");
	    		
	    		Message message = new Message();
	    		MsgWrapper.wrap(res, message);    		
	    		likeShHandler.sendMessage(message);
	    	}
	    }.start();
    }
    
    /**
     * With a stored count of 7, a reply of 8 shows the red icon while 7 or 6 shows the plain one;
     * the reply then becomes the new baseline.
     */
    private Handler likeShHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {            					
				int flag = msg.what;
				
				Bundle bundle = msg.getData();
				
				if(flag == LesConst.YES)
				{		
					int likeCount = Utils.toIntValue(bundle.getString("like_count"));		
					
					proLikesCountView.setText("" + likeCount);
					
					// Unlike the fav handler, an unchanged count is treated as not liked.
					if(likeCount <= proLikeCount) {
						proLikeIconView.setImageDrawable(getResources().getDrawable(R.drawable.good));
					}
					else {
						proLikeIconView.setImageDrawable(getResources().getDrawable(R.drawable.good_red));
					}
					
					proLikeCount = Utils.toIntValue(likeCount);
				}
				else
				{					
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {            	
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();                
            }
        }
	};
    
    /**
     * Posts the trimmed reply text. Text shorter than 2 characters is rejected with a toast asking
     * for at least 2. The post button is disabled until commentHandler re-enables it, which blocks
     * double submits while the request runs.
     */
    public void submitComment()
    {
    	// Trimmed first, so whitespace alone counts as empty.
    	final String commentInp = replyInpView.getText().toString().trim();
    	
    	// validate    	
    	if(Utils.isNullOrEmpty(commentInp) || commentInp.length() < 2)
    	{
    		Toast.makeText(this, "评论内容最少2个字符", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// commentHandler re-enables the button whatever the outcome.
    	postReplyView.setClickable(false);
    	
    	try
    	{
    		new Thread()
	    	{
    	    	@Override
    	    	public void run()
    	    	{
    	    		// Same prepare, quit, loop pattern as PullThread: the thread has a Looper
    	    		// during the request and exits right after posting.
    	    		Looper.prepare();

	    			String res = new SubmitItemReplyWS().request(context, proId + "", commentInp);	    			
	    			Message message = new Message();
	    			MsgWrapper.wrap(res, message);
	    			commentHandler.sendMessage(message);
	    			Looper.myLooper().quit();
	    				
    	    		Looper.loop();
    	    	}
    	    }.start();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}    	
    }
    
    /**
     * Re-enables the post button, then on success closes the input, bumps the count, shows the
     * "more" link past one page and puts the returned comment on top. Other results show a
     * connection toast.
     */
    private Handler commentHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {			
			try
            {
				// Done before checking the result, so a failed post still lets the user retry.
				postReplyView.setClickable(true);
				
				int flag = msg.what;
				
				Bundle bundle = msg.getData();
				
				if(flag == LesConst.YES)
				{
					replyInpBoxView.setVisibility(View.GONE);
					
					InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					
					// handle count
					proCommentCount++;
					
					repliesCountView.setText("" + proCommentCount);
					repliesCountView.setVisibility(View.VISIBLE);
					// Once the total exceeds one page of LesConst.TOP_15 the "more" link appears.
					if(proCommentCount > LesConst.TOP_15) {
						moreCommentsView.setVisibility(View.VISIBLE);			                      
					}
					
					// insert comment html
        			String comments = Utils.toStringValue(bundle.getString("pro_comments"));
        			// The server replies with the comment list; only its first entry is inserted,
        			// at the top.
        			insertCommentView(comments);    			
        			    			
        			scrollBoxView.scrollTo(0, 400);
				}
				else
				{
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {            	
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();                
            }
        }
	};
    
    /**
     * On success lowers the count, hides the badge at zero and the "more" link below one page,
     * then removes the comment view whose tag equals commentToDel.
     */
    private Handler delCommentHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {            					
				int flag = msg.what;
				
				if(flag == LesConst.YES)
				{					
					// Decremented on a YES reply only, so the count stays in step with the server.
					proCommentCount--;
					repliesCountView.setText("" + proCommentCount);
					
					if(proCommentCount <= 0) {
						repliesCountView.setVisibility(View.GONE);
					}
					
					if(proCommentCount < LesConst.TOP_15) {
						moreCommentsView.setVisibility(View.GONE);			                      
					}
					
					// remove comment
					int len = commentListBoxView.getChildCount();    					
					
					int targetIndex = -1;
					String commentTagTemp = null;     					
					
					// Scans every child; if several tags matched, the last one would win and only
					// that view is removed.
					for(int i = 0; i < len; i++) {
						commentTagTemp = commentListBoxView.getChildAt(i).getTag().toString();
						if(commentTagTemp.equals(commentToDel)) {
							targetIndex = i;
						}
					}
					
					if(targetIndex > -1) {
						commentListBoxView.removeViewAt(targetIndex);
					}					
				}
				else
				{					
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {            	
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();                
            }
        }
	};
	
	/**
	 * Sends commentToDel on a worker thread and closes the confirmation dialog right away; the
	 * list changes only when delCommentHandler receives the reply.
	 */
	public void delComment()
    {        	    	    
    	try
    	{
    		new Thread() {
    	    	@Override
    	    	public void run() {
    	    		String res = new RemoveItemReplyWS().request(context, commentToDel);
    	    		
    	    		Message message = new Message();
    	    		MsgWrapper.wrap(res, message);    		
    	    		delCommentHandler.sendMessage(message);
    	    	}
    	    }.start();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	delComfirmDialogView.cancel();
    }
	
	/**
	 * The dialog is created once and reused, so the inflated view matters only on the first call.
	 * The buttons are rebound to the shared listener each time.
	 */
	private void popupComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.confirm_del, null);
        
        // Later calls inflate a new view that is not attached to anything.
        if(delComfirmDialogView == null) {
        	delComfirmDialogView = new CommonDialog(context, v);        	
        }               
        
        TextView cancelBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        cancelBtnView.setOnClickListener(activityListener);
        
        TextView confirmBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        confirmBtnView.setOnClickListener(activityListener);
        
        delComfirmDialogView.show();
	}
	
	/**
	 * Shown for circle-restricted items. Both choices close this page: cancel just finishes,
	 * confirm first opens the circle (or circle list) and then finishes.
	 */
	private void popupJoinCircleComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.confirm_dialog_cc, null);
        
        if(joinCircleComfirmDialogView == null) {
        	joinCircleComfirmDialogView = new CommonDialog(context, v);        	
        }
        
        ((TextView)joinCircleComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.item_circle_join_notice));
        
        TextView path_cancelView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actCancel);
        path_cancelView.setText(getResources().getString(R.string.forget_it));
        path_cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {								
				joinCircleComfirmDialogView.cancel();
				
				finish();
			}                
		});           
        
        TextView path_confirmView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
        path_confirmView.setText(getResources().getString(R.string.join_us_now));
        path_confirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {												
				joinCircleComfirmDialogView.cancel();
				
				// No comma means itemCircles is a single circle id for CircleActivity; otherwise
				// the whole string goes to CircleListActivity as item_list.
				if(itemCircles.indexOf(",") == -1) {
					Bundle bundle= new Bundle();
					bundle.putString("circle_id", itemCircles);					
					
					Intent intent = new Intent(ItemActivity.this, CircleActivity.class);					
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else {
					Bundle bundle= new Bundle();
					bundle.putString("item_list", itemCircles);					
					
					Intent intent = new Intent(ItemActivity.this, CircleListActivity.class);					
					intent.putExtras(bundle);
					startActivity(intent);
				}
				
				finish();
			}                
		});
        
        joinCircleComfirmDialogView.show();
	}
	
	/**
	 * Loads the next comment page. The offset advances by P = LesConst.TOP_15 before the check:
	 * the first call moves it from 0 to P, and if P already reaches the total the link is hidden
	 * without a request; otherwise P comments from offset P are fetched.
	 */
	public void moreComments()
    {
    	// Advanced even if the later request fails, so a retry asks for the following page.
    	commentStart = commentStart + LesConst.TOP_15;
    	
    	if(commentStart >= proCommentCount) {
    		moreCommentsView.setVisibility(View.GONE);
    		return;
    	}
    	
    	try
    	{
    		new Thread() {
    	    	@Override
    	    	public void run() {
    	    		String res = new ShowItemRepliesWS().request(context, proId + "", commentStart, LesConst.TOP_15);
    	    		
    	    		Message message = new Message();
    	    		MsgWrapper.wrap(res, message);    		
    	    		moreCommentsHandler.sendMessage(message);
    	    	}
    	    }.start();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Appends the fetched page at the end of the list and hides the link once offset + P covers
	 * the total.
	 */
	private Handler moreCommentsHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {            					
				int flag = msg.what;	
				Bundle bundle = msg.getData();
				
				// Success is LesConst.YES; other codes show a connection toast and leave the link
				// in place.
				if(flag == LesConst.YES)
				{
					// detect page turning status
					if(commentStart + LesConst.TOP_15 >= proCommentCount) {
						moreCommentsView.setVisibility(View.GONE);	
					}
					
					// insert comment html
        			String comments = Utils.toStringValue(bundle.getString("pro_comments"));
        			// Parses pro_comments into views and appends each; a parse error is caught and
        			// shows DATA_UNLOADED.
        			for(View view : new CommunityCommentItemAdapter(context, activityListener, new JSONArray(comments)).getViews()) {
        				commentListBoxView.addView(view);
        			}
				}
				else
				{					
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {            	
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();                
            }
        }
	};
	
	/**
	 * Reuses a single message dialog. The input's tag encodes
	 * "<responseType><OBJECT_SP><receiverId>", which sendMsg splits back into two parts. The text
	 * is cleared on every open.
	 */
	private void popupSendMsgDialog(int responseType, String receiverId, String receiverName) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.msg_answer_box, null);
        
        if(sendMsgDialogView == null) {
        	sendMsgDialogView = new CommonDialog(context, v);        	
        }
        
        ((TextView)sendMsgDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.msg_seller_now));
        
        commonInpView = (EditText)sendMsgDialogView.findViewById(R.id.msgInp);
        commonInpView.setText("");
        // sendMsg reads this tag and expects exactly these two parts.
        commonInpView.setTag("" + responseType + LesConst.OBJECT_SP + receiverId);
        // The hint template's "#" becomes "@" and "T" becomes the receiver's name.
        commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").replace("T", receiverName));
        
        Button cancelBtnView = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
        cancelBtnView.setOnClickListener(activityListener);
        
        TextView finishBtnView = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
        finishBtnView.setTag(receiverId);
        finishBtnView.setOnClickListener(activityListener);
     
        sendMsgDialogView.show();
	}
	
	/**
	 * Contact is refused while the item is off shelf; otherwise it goes the same way as the
	 * message icon.
	 */
	public void contactSeller() {
		if(onShelf == 0) {
			Toast.makeText(this, "商品已下架", Toast.LENGTH_LONG).show();
			return;
		}
		
		msgSeller();
	}
	
	/**
	 * Reused info dialog explaining the guarantee tag; its only button closes it.
	 */
	private void popupGuaranteeComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.confirm_dialog, null);
        
        if(guaranteeComfirmDialogView == null) {
        	guaranteeComfirmDialogView = new CommonDialog(context, v);        	
        }
        
        ((TextView)guaranteeComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.guarantee_notice));
        ((TextView)guaranteeComfirmDialogView.findViewById(R.id.confirmDialogBtn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				guaranteeComfirmDialogView.cancel();
			}
		});
     
        guaranteeComfirmDialogView.show();
	}
	
	/**
	 * Receiver id is the first OBJECT_SP segment of the poster name's tag, which printProInfo sets
	 * to the poster id. Anonymous users get the login window.
	 */
	public void msgSeller() {
		int responseType = LesConst.USER_TO_USER;
		// Requires the item to have loaded; before that the tag is unset.
		String receiverId = proPosterView.getTag().toString().split(LesConst.OBJECT_SP)[0];
		String receiverName = proPosterView.getText().toString();
		
		if(AppConst.userState.isLoggedIn()) {
			popupSendMsgDialog(responseType, receiverId, receiverName);
		}
		else {
			popupLoginWindow(null);
		}
	}
	
	/**
	 * Sends a direct message using the type and receiver encoded in the input's tag. An empty
	 * message is rejected. The dialog closes as soon as the request starts, and msgHandler reports
	 * the result as a toast.
	 */
	public void sendMsg()
    {
    	EditText inpView = (EditText)sendMsgDialogView.findViewById(R.id.msgInp);
    	
    	// Splits into [responseType, receiverId] as encoded by popupSendMsgDialog.
    	final String tagString = inpView.getTag().toString();
    	String[] tagParts = tagString.split(LesConst.OBJECT_SP);
    	final String responseType = tagParts[0];
    	final String receiverId = tagParts[1];    	
    	final String answerInp = inpView.getText().toString();
    	
    	// validate    	
    	if(Utils.isNullOrEmpty(answerInp))
    	{
    		Toast.makeText(this, "请输入私信内容", Toast.LENGTH_SHORT).show();    		
    		
    		return;
    	}    	   	     	 
    	
    	try
    	{
    		new Thread() {
    	    	@Override
    	    	public void run() {
    	    		String res = new SendMsgWS().request(context, null, responseType, receiverId, answerInp);
    	    		
    	    		Message message = new Message();
    	    		MsgWrapper.wrap(res, message);    		
    	    		msgHandler.sendMessage(message);
    	    	}
    	    }.start();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Closed before the reply comes back, so a failed send leaves only the toast.
    	sendMsgDialogView.cancel();
    }
	
	/**
	 * Sends a bargain offer as a message of type USER_TO_USER_BARGIN. The price must parse to more
	 * than 0 and a reason is required, and each failure focuses the bad field. The body packs id,
	 * price and reason separated by "#".
	 */
	public void sendBarginMsg() {
		final String responseType = LesConst.USER_TO_USER_BARGIN + "";    	
    	final String receiverId = proPosterView.getTag().toString().split(LesConst.OBJECT_SP)[0];
    	EditText barginPriceInpView = (EditText)barginDialogView.findViewById(R.id.barginInp);
    	
    	// Trimmed before parsing; text that does not parse is rejected by the > 0 check below.
    	final String offeredPrice = barginPriceInpView.getText().toString().trim();
    	
    	// validate    	
    	if(Utils.toFloatValue(offeredPrice) <= 0)
    	{
    		Toast.makeText(this, "目标价格必须大于0", Toast.LENGTH_SHORT).show();
    		barginPriceInpView.requestFocus();
    		
    		return;
    	}
    	
    	EditText barginNoteInpView = (EditText)barginDialogView.findViewById(R.id.msgInp);    	
    	String discountReason = barginNoteInpView.getText().toString();
    	
    	if(Utils.isNullOrEmpty(discountReason))
    	{
    		Toast.makeText(this, "请输入砍价理由", Toast.LENGTH_SHORT).show();
    		barginNoteInpView.requestFocus();
    		
    		return;
    	}
    	
    	// For proId 42, price "80" and reason "slight wear" the body is "42#80#slight wear".
    	final String answerInp = proId + "#" + offeredPrice + "#" + discountReason;
    	
    	try
    	{
    		new Thread()
	    	{
    	    	@Override
    	    	public void run()
    	    	{
    	    		final String res = new SendMsgWS().request(context, null, responseType, receiverId, answerInp);	    			
	    			final Message message = new Message();
	    			MsgWrapper.wrap(res, message);
	    			msgHandler.sendMessage(message);
    	    	}
    	    }.start();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	barginDialogView.cancel();
	}
	
	/**
	 * Shared by plain and bargain messages: MSG_POSTED on success, a connection message otherwise.
	 */
	private Handler msgHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {            					
				int flag = msg.what;
				
				if(flag == LesConst.YES)
				{					
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
				}
				else
				{					
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {            	
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();                
            }
        }
	};
	
	/**
	 * Reports the result of flagging the item.
	 */
	private Handler postReportDataHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {
				if(msg.what == LesConst.YES)
				{
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// On failure the server's SUBMIT text is shown as the toast.
					String submitMsg = msg.getData().getString(LesConst.SUBMIT);
					Toast.makeText(ItemActivity.this, submitMsg, Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            }
        }
	};
	
	/**
	 * Restyles one review option from the server's "type#count#selected" reply. For
	 * "review_type_price_good#3#1", priceGood shows the review_price_1 text followed by "・3" with
	 * the primary style. A type outside the list leaves reviewTypeView null, so setText throws and
	 * the catch shows POST_FAILED.
	 */
	private Handler postReviewTypeDataHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {
				int flag = msg.what;
				Bundle bundle = msg.getData();
				
				// Needs at least three "#" parts; fewer raise an exception handled by the catch.
				if(flag == LesConst.YES)
				{
					// format: type#count#selected
					String[] reviewTypeInfo = bundle.getString("review_type_info").split("#");
					String reviewType = reviewTypeInfo[0];
					String reviewCount = reviewTypeInfo[1];
					String reviewSelected = reviewTypeInfo[2];
					
					TextView reviewTypeView = null;
					String reviewText = "";
					
					if("review_type_title_good".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.titleGood);
						reviewText = getResources().getString(R.string.review_text_1) + "・" + reviewCount;
					}
					else if("review_type_title_common".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.titleCommon);
						reviewText = getResources().getString(R.string.review_text_2) + "・" + reviewCount;
					}
					else if("review_type_title_beyond".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.titleBeyond);
						reviewText = getResources().getString(R.string.review_text_3) + "・" + reviewCount;
					}
					else if("review_type_desc_good".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.descGood);
						reviewText = getResources().getString(R.string.review_text_1) + "・" + reviewCount;
					}
					else if("review_type_desc_common".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.descCommon);
						reviewText = getResources().getString(R.string.review_text_2) + "・" + reviewCount;
					}
					else if("review_type_desc_beyond".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.descBeyond);
						reviewText = getResources().getString(R.string.review_text_3) + "・" + reviewCount;
					}
					else if("review_type_photo_good".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.photoGood);
						reviewText = getResources().getString(R.string.review_text_1) + "・" + reviewCount;
					}
					else if("review_type_photo_common".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.photoCommon);
						reviewText = getResources().getString(R.string.review_text_2) + "・" + reviewCount;
					}
					else if("review_type_photo_beyond".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.photoBeyond);
						reviewText = getResources().getString(R.string.review_text_3) + "・" + reviewCount;
					}
					else if("review_type_video_good".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.videoGood);
						reviewText = getResources().getString(R.string.review_text_1) + "・" + reviewCount;
					}
					else if("review_type_video_common".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.videoCommon);
						reviewText = getResources().getString(R.string.review_text_2) + "・" + reviewCount;
					}
					else if("review_type_video_beyond".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.videoBeyond);
						reviewText = getResources().getString(R.string.review_text_3) + "・" + reviewCount;
					}
					else if("review_type_price_good".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.priceGood);
						reviewText = getResources().getString(R.string.review_price_1) + "・" + reviewCount;
					}
					else if("review_type_price_not_good".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.priceNotGood);
						reviewText = getResources().getString(R.string.review_price_2) + "・" + reviewCount;
					}
					else if("review_type_price_beyond".equalsIgnoreCase(reviewType)) {
						reviewTypeView = (TextView)reviewDialogView.findViewById(R.id.priceBeyond);
						reviewText = getResources().getString(R.string.review_price_3) + "・" + reviewCount;
					}
					
					// Count text follows the label after a middle dot.
					reviewTypeView.setText(reviewText);
					
					// Selected 1 gives the filled primary style; any other value the light outline
					// style.
					if(Utils.toIntValue(reviewSelected) == 1) {
						reviewTypeView.setBackgroundResource(R.drawable.border_primary_btn_radius);
						reviewTypeView.setTextColor(getResources().getColor(R.color.white));
					}
					else {
						reviewTypeView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
						reviewTypeView.setTextColor(getResources().getColor(R.color.dark_grey));
					}
				}
				else
				{
					Toast.makeText(ItemActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
            }
        }
	};
	
	/*** 支付宝功能 begin ***/
	private Handler alipayHandler = new ActivityBase.MessageHandler() {
		// Receives the PayTask result. A pay message starts server polling instead of trusting the
		// SDK's result string; a check message is shown as a toast.
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// The server's sync notice, not msg.obj, decides whether payment succeeded.
				case SDK_PAY_FLAG: {
					scanAlipay();
					break;
				}
				case SDK_CHECK_FLAG: {
					Toast.makeText(ItemActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
				default:
					break;
				}
			}
			catch (Exception e) {
				return;
			}
		}
	};
	
	/**
	 * Queues one status request for paymentId on the pay executor; the reply goes to
	 * alipayRespHandler, which may schedule the next poll.
	 */
	private void scanAlipay() {
		Runnable updateThread = new Runnable() {
			@Override
            public void run() {
				try {
	        		String jsonMessage = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
	        		
	        		Message message = new Message();
	    			MsgWrapper.wrap(jsonMessage, message);
	    				        
	        		alipayRespHandler.sendMessage(message);
					
				} catch (Exception e) {
					// The runnable runs through submit, so this exception is held in the returned
					// Future and no reply is posted for that round.
					throw new RuntimeException(e);
				}
            }
	    };
	    // Runs on the fixed pool rather than a new thread per poll.
	    payTaskExecutorService.submit(updateThread);
	}
						
	/**
	 * Checks the payment notice. An empty payment re-polls while the count is below the limit. A
	 * payment whose fields 1 and 3 differ raises a warning alert that closes the page. A matching
	 * one saves the contact info. Non-YES replies and exceptions also re-poll within the limit.
	 */
	private Handler alipayRespHandler = new ActivityBase.MessageHandler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				int flag = msg.what;
		        
		        Bundle bundle = msg.getData();
		        
		        if (flag == LesConst.YES) {
		            String payment = bundle.getString("payment");
		            		            
		            // An empty payment means not yet confirmed, so polling continues.
		            if (Utils.isNullOrEmpty(payment)) {
		            	if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
		            		rescanAlipay();
		        		}
		            	
		            	return;
		            }
		            
		            // The payment string is split on LesConst.VALUE_SP and needs at least four
		            // fields; fewer throw into the catch, which re-polls.
		            String[] items = payment.split(LesConst.VALUE_SP);	            
		            String tn = items[1];
		            String tnSale = items[3];
		            
		            // Differing values in fields 1 and 3 stop the flow with an alert whose button
		            // finishes the page, and nothing is saved.
		            if(!tn.equals(tnSale)) {
		            	new AlertDialog.Builder(context)            
			    		.setTitle("警告")            
			    		.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service")            
			    		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			        		@Override
			        		public void onClick(DialogInterface dialog, int which) {            			
			        			finish();
			        		}
			        	})
			        	.show(); 
		            	
		            	return;
		            }
		            
		            // Only a confirmed, matching payment leads to saving the contact info.
		            save();
		        } else { 
		        	// Non-YES replies are retried the same way as an empty payment.
		        	if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
		        		rescanAlipay();
		        	}
		        }
			}
			catch(Exception e) {
				if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
					rescanAlipay();
				}
			}
			
		}
	};
	
	/**
	 * Schedules the next Alipay poll 2000 ms later on the calling thread's Looper, which is the
	 * main thread since it is called from a handler. It counts the attempt at scheduling time, so
	 * the limit bounds the total reschedules.
	 */
	private void rescanAlipay() {
		// Created inside handleMessage on the main thread, so the delayed runnable also runs there
		// and only hands the request to the executor.
		Handler handler = new Handler();  
        handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				scanAlipay();
			}
        }, 2000);
        
		// Incremented when the poll is scheduled rather than when it runs.
		alipayRespCheckedTimes ++;
	}
	
	/**
	 * Passes a successful signature response to alipaySigned; a failed one shows a toast that
	 * signing failed.
	 */
	private Handler alipaySignHandler = new ActivityBase.MessageHandler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				int flag = msg.what;
		        
		        Bundle bundle = msg.getData();
		        
		        if (flag == LesConst.YES) {
		            alipaySigned(bundle);
		        } else { 
		        	Toast.makeText(ItemActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
		        }
			}
			catch(Exception e) {
				return;
			}
			
		}
	};
	
	/**
	 * Hook from the base class for choosing Alipay; it starts the validation and signing flow.
	 */
	@Override
	public void alipayClicked() {
		alipay();
	}
	
	/**
	 * Requires at least one of phone or WeChat, stored without spaces for the later save. It then
	 * builds the order parameters and requests a signature.
	 */
	private void alipay() {
		EditText inpView = (EditText)addItemContactsDialogView.findViewById(R.id.phone);        	
	    EditText inpView2 = (EditText)addItemContactsDialogView.findViewById(R.id.weixin);		
		
    	// validate
    	phoneSave = inpView.getText().toString().trim().replace(" ", "");
    	weixinSave = inpView2.getText().toString().trim().replace(" ", "");    	    	    	
    	
    	// Both empty is the only rejected case; either one alone is enough.
    	if(Utils.isNullOrEmpty(phoneSave) && Utils.isNullOrEmpty(weixinSave)) {
    		Toast.makeText(this, "电话或微信至少填写一种", Toast.LENGTH_SHORT).show();
    		
    		if(Utils.isNullOrEmpty(phoneSave)) {
    			inpView.requestFocus();
        	}
        	else {
        		inpView2.requestFocus();
        	}
    		
    		return;
    	}  
		
    	// obtain order info
    	Map<String, String> orderInfo = getAlipayOrderInfo();
    	
    	// invoke sign api
		alipaySign(orderInfo);
	}
	
	/**
	 * Returns the order parameters sent for signing: the fixed subject and pc=addcontacts.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> params = new HashMap<String, String>();
    	
    	// business info	    
	    params.put("subject", subject);
	    
	    // Marks the purchase as the add-contacts product.
	    params.put("pc", "addcontacts");
    		
		return params;
	}
	
	/**
	 * Requests the signed order string on a worker thread and posts the wrapped reply to
	 * alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> params) {
		Thread thread = new Thread() {
	    	@Override
	    	public void run() {
	    		String res = new CheckoutAlipaySignWS().request(context, params);
	    		
	    		Message msg = new Message();
	    		MsgWrapper.wrap(res, msg);
	    		
	    		alipaySignHandler.sendMessage(msg);
	    	}
	    };
	    
	    thread.start();
	}
	
	/**
	 * Needs both order_info and payment_id. It stores paymentId for polling, then runs PayTask.pay
	 * on its own thread because the call blocks until the user leaves the Alipay screen. The
	 * second argument true asks the SDK to show its loading view.
	 */
	private void alipaySigned(Bundle bundle) {
		String orderInfo = bundle.getString("order_info");
		paymentId = bundle.getString("payment_id");
		
		// Either value missing counts as a signing failure and nothing is launched.
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final String tempOrderInfo = orderInfo;		
	    
	    // The SDK result travels back as SDK_PAY_FLAG so alipayHandler can start server polling on
	    // the main thread.
	    Runnable payRunnable = new Runnable() {	 
	        @Override
	        public void run() {
	            // 构造PayTask 对象
	            PayTask alipay = new PayTask(ItemActivity.this);
	            
	            // 调用支付接口，获取支付结果
	            String result = alipay.pay(tempOrderInfo, true);
	            
	            Message msg = new Message();
	            msg.what = SDK_PAY_FLAG;
	            msg.obj = result;
	            alipayHandler.sendMessage(msg);
	        }
	    };
	 
	    // A plain thread, so the pay executor stays free for polls.
	    Thread payThread = new Thread(payRunnable);
	    payThread.start();
	}
	/*** 支付宝功能 end ***/
	
	/*** 微信支付功能 begin ***/
	private Handler wechatpayRespHandler = new ActivityBase.MessageHandler() {
		// Same checks as the Alipay handler, with a success toast before save. Polls go through
		// rescanWechatpay and wechatpayRespCheckedTimes.
		@Override
		public void handleMessage(Message msg) {
			try {
				int flag = msg.what;
		        
		        Bundle bundle = msg.getData();
		        
		        if (flag == LesConst.YES) {
		            String payment = bundle.getString("payment");
		            		            
		            if (Utils.isNullOrEmpty(payment)) {
		            	if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
		            		rescanWechatpay();
		        		}
		            	
		            	return;
		            }
		            
		            String[] items = payment.split(LesConst.VALUE_SP);	            
		            String tn = items[1];
		            String tnSale = items[3];
		            
		            if(!tn.equals(tnSale)) {		            	
		            	new AlertDialog.Builder(context)            
			    		.setTitle("警告")            
			    		.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service")            
			    		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			        		@Override
			        		public void onClick(DialogInterface dialog, int which) {            			
			        			finish();
			        		}
			        	})
			        	.show(); 
		            	
		            	return;
		            }
		            
		            // A success toast appears here, unlike the Alipay path, before the contact
		            // info is saved.
		            Toast.makeText(ItemActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
		            
		            save();		            
		        } else { 
		        	if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
		        		rescanWechatpay();
		        	}
		        }
			}
			catch(Exception e) {
				if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
					rescanWechatpay();
				}
			}			
		}
	};
	
	/**
	 * Hook for choosing WeChat pay. It waits for initialPayId from the prepay step, opens the pay
	 * web page in WebPageActivity and starts polling at once.
	 */
	@Override
	public void wechatpayClicked() {
		// Without a prepay id a toast says data is still being prepared and nothing opens.
		if(Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}		
		
		// For proId 42, user 7 and pay id p1 the query is ?item_id=42&payer_id=7&pay_id=p1, then
		// the pay_type part below.
		String wechatPayURL = getResources().getString(R.string.wechat_pay_web_link) + "?item_id=" + 
				proId + "&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
		// A null optType means the add-contact purchase; otherwise pay_type=addvalue with optType
		// as pc.
		if(optType == null) {
			wechatPayURL += "&pay_type=addcontact";
		}
		else {
			wechatPayURL += "&pay_type=addvalue&pc=" + optType;
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("url", wechatPayURL);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));        		
		
		Intent connIntent = new Intent(ItemActivity.this, WebPageActivity.class);        		
		connIntent.putExtras(bundle);        		
		startActivity(connIntent);
		
		// Polling starts while the web page is still open, so confirmation can arrive before the
		// user returns.
		scanWechatpay();
	}
		
	/**
	 * Queues one WeChat status request keyed by initialPayId; the reply goes to
	 * wechatpayRespHandler.
	 */
	private void scanWechatpay() {
		Runnable updateThread = new Runnable() {
			@Override
            public void run() {
				try {
	        		// Polls with the prepay id, not the Alipay paymentId.
	        		String jsonMessage = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
	        		
	        		Message message = new Message();
	    			MsgWrapper.wrap(jsonMessage, message);
	    				        
	        		wechatpayRespHandler.sendMessage(message);
					
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
            }
	    };
	    payTaskExecutorService.submit(updateThread);
	}
	
	/**
	 * WeChat counterpart of rescanAlipay: 2000 ms delay on the main thread and one count per
	 * scheduled poll.
	 */
	private void rescanWechatpay() {
		Handler handler = new Handler();  
        handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				scanWechatpay();
			}
        }, 2000);
        
		wechatpayRespCheckedTimes ++;
	}
	/*** 微信支付功能 end ***/
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void next() {
	}
	
    /**
     * Reused dialog confirming the WeChat id was copied; its single button closes it.
     */
    private void popupWeixinCopyDoneDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.confirm_dialog, null);
        
        if(weixinCopyDoneDialogView == null) {
        	weixinCopyDoneDialogView = new CommonDialog(context, v);        	
        }
        
        ((TextView)weixinCopyDoneDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.weixin_qq_copy_done));
        ((TextView)weixinCopyDoneDialogView.findViewById(R.id.confirmDialogBtn)).setText(getResources().getString(R.string.iknow));
        ((TextView)weixinCopyDoneDialogView.findViewById(R.id.confirmDialogBtn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				weixinCopyDoneDialogView.cancel();
			}
		});                
     
        weixinCopyDoneDialogView.show();
    }
	
    /**
     * Report dialog with five reason options, created once and reused. Each option's tag is sent
     * as the report description after the dialog closes, and the close area just dismisses.
     */
    private void popupFlagDialog()
    {            	
        View view = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);
        
        if(flagDialogView == null) {
        	flagDialogView = new CommonDialog(context, view);        	
        }                

        OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				flagDialogView.dismiss();
				
				// The option layouts carry their reason text as a String tag.
				String flagOpt = (String)v.getTag();
				
				submitReportData(flagOpt);
			}
		};
		
		LinearLayout flagOpt1View = (LinearLayout)flagDialogView.findViewById(R.id.opt1);
		flagOpt1View.setOnClickListener(listener);
		
		LinearLayout flagOpt2View = (LinearLayout)flagDialogView.findViewById(R.id.opt2);
		flagOpt2View.setOnClickListener(listener);
		
		LinearLayout flagOpt3View = (LinearLayout)flagDialogView.findViewById(R.id.opt3);
		flagOpt3View.setOnClickListener(listener);
		
		LinearLayout flagOpt4View = (LinearLayout)flagDialogView.findViewById(R.id.opt4);
		flagOpt4View.setOnClickListener(listener);
		
		LinearLayout flagOpt5View = (LinearLayout)flagDialogView.findViewById(R.id.opt5);
		flagOpt5View.setOnClickListener(listener);
		
		LinearLayout closePopupInnerWrapper = (LinearLayout)flagDialogView.findViewById(R.id.closePopupInnerWrapper);        
	    closePopupInnerWrapper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				flagDialogView.dismiss();
			}
		});
	    
        flagDialogView.show();                 
    }
    
    /**
     * Sends a report for this item on a worker thread; postReportDataHandler shows the outcome.
     */
    private void submitReportData(final String desc) {
    	new Thread() {
    		@Override
    		public void run() {
    			Looper.prepare();
    			
    			// "sh_item" names the kind of target being flagged.
    			String res = new FlagWS().request(context, "" + proId, "sh_item", desc);
    			
    			Message message = new Message();
    			MsgWrapper.wrap(res, message);
    			postReportDataHandler.sendMessage(message);
    			Looper.myLooper().quit();
    			
    			Looper.loop();
    		}
    	}.start();
    }
    
    /**
     * Sends the chosen review type for this item; the server's reply restyles that option in
     * postReviewTypeDataHandler.
     */
    private void submitReviewData(final String reviewType) {
    	new Thread() {
    		@Override
    		public void run() {
    			Looper.prepare();
    			
    			String res = new ReviewItemWS().request(context, "" + proId, reviewType);
    			
    			Message message = new Message();
    			MsgWrapper.wrap(res, message);
    			postReviewTypeDataHandler.sendMessage(message);
    			Looper.myLooper().quit();
    			
    			Looper.loop();
    		}
    	}.start();
    }
    
    /**
     * Toggles following the poster; followHandler applies whatever state the server returns.
     * posterId is set only once the item has loaded.
     */
    public void followUser() {
    	new Thread() {
    		@Override
    		public void run() {
    			String res = new FollowUserWS().request(context, posterId);
    			
    			Message message = new Message();
    			MsgWrapper.wrap(res, message);
    			followHandler.sendMessage(message);
    		}
    	}.start();
    }
    
    /**
     * Returns true when at least one of phone or WeChat is filled. As a side effect it stores both
     * values, trimmed and without spaces, in phoneSave and weixinSave for pushData.
     */
    private boolean checkContacts() {
    	EditText inpView = (EditText)addItemContactsDialogView.findViewById(R.id.phone);
    	EditText inpView2 = (EditText)addItemContactsDialogView.findViewById(R.id.weixin);
    	
    	phoneSave = inpView.getText().toString().trim().replace(" ", "");
    	weixinSave = inpView2.getText().toString().trim().replace(" ", "");
    	
    	if(Utils.isNullOrEmpty(phoneSave) && Utils.isNullOrEmpty(weixinSave)) {
    		Toast.makeText(this, "电话或微信至少填写一种", Toast.LENGTH_SHORT).show();
    		
    		if(Utils.isNullOrEmpty(phoneSave)) {
    			inpView.requestFocus();
    		}
    		else {
    			inpView2.requestFocus();
    		}
    		
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Reuses the contact entry dialog and binds its close, pay and save actions to the shared
     * listener. Whenever the phone field loses focus it asks whether the WeChat id is the same as
     * the phone number.
     */
    private void popupAddItemContactsDialog() {                        	
    	View v = LayoutInflater.from(context).inflate(R.layout.popup_pay_item_contacts_box, null);
        
        if(addItemContactsDialogView == null) {
        	addItemContactsDialogView = new CommonDialog(context, v);
        }
        
        LinearLayout closePopupItemTopWrapperView = (LinearLayout)addItemContactsDialogView.findViewById(R.id.closePopupItemTopWrapper);
        closePopupItemTopWrapperView.setOnClickListener(activityListener);
        
        TextView payNowView = (TextView)addItemContactsDialogView.findViewById(R.id.payNow);
        payNowView.setOnClickListener(activityListener);
        
        final EditText phoneView = (EditText)addItemContactsDialogView.findViewById(R.id.phone);  
        final EditText weixinView = (EditText)addItemContactsDialogView.findViewById(R.id.weixin);
        
        // Yes copies the phone into the WeChat field; No clears the WeChat field only if it equals
        // the phone.
        phoneView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					View v0 = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
			        
			        if(contactsComfirmDialogView == null) {
			        	contactsComfirmDialogView = new CommonDialog(context, v0);
			        }
			        
			        ((TextView)contactsComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.weixin_phone_confirm));
			        
			        TextView cancelBtnView = (TextView) contactsComfirmDialogView.findViewById(R.id.delCancel);
			        cancelBtnView.setText(R.string.action_no);
			        cancelBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clears the WeChat field only when it matches the phone, so a
							// different WeChat id typed earlier survives a No.
							if(weixinView.getText().toString().trim().equals(phoneView.getText().toString().trim())) {
								weixinView.setText("");
							}
							
							contactsComfirmDialogView.cancel();
						}
					});
			        
			        TextView confirmBtnView = (TextView) contactsComfirmDialogView.findViewById(R.id.delConfirm);
			        confirmBtnView.setText(R.string.action_yes);
			        confirmBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {							
							// Copies the trimmed phone number into the WeChat field.
							weixinView.setText(phoneView.getText().toString().trim());
							
							contactsComfirmDialogView.cancel();
						}
					});
			        
			        contactsComfirmDialogView.show();
				}
			}
        });
                                                                               
        TextView saveInfoView = (TextView)addItemContactsDialogView.findViewById(R.id.saveInfo);
        saveInfoView.setOnClickListener(activityListener);
        
        addItemContactsDialogView.show();                      
    }
    
    /**
     * Saves the contact info on a worker thread and shows a loading dialog that postHandler
     * cancels.
     */
    private void save()
    {                   
    		// The thread starts before the dialog is shown; postHandler checks isShowing before
    		// cancelling.
    		new Thread()
    		{
 	    		@Override
 	    		public void run()
 	    		{
 	    			Message message = new Message();
 	 	    			
 	    			pushData(message);
 	    			
 	    			postHandler.sendMessage(message);
 	    		}
 	    	}.start();
    		
    		// Stored in a field so postHandler can close it.
    		progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));    		
       		progressDialog.show();
    }

    /**
     * Sends pro_id with the stored weixin and phone values; empty strings are sent for fields left
     * blank.
     */
    private void pushData(Message msg)
    {    	
    	try
    	{    		    			
    		Map kvs = new HashMap();
    		kvs.put("pro_id", "" + proId);
    		kvs.put("weixin", weixinSave);
    		kvs.put("phone", phoneSave);
    		
    		String responseBody = new SaveContactInfoWS().request(context, kvs);
    		
    		MsgWrapper.wrap(responseBody, msg);		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}    	
    }
    
    /**
     * Closes the loading dialog first. On success it closes the entry dialog and shows the saved
     * phone and WeChat views, whose tags the dial and copy actions read. On failure a login marker
     * opens login, a server error is toasted, otherwise a connection message is shown.
     */
    private Handler postHandler = new ActivityBase.MessageHandler()
	{
		@Override
        public void handleMessage(Message msg)
        {
			try
            {
				// Cancelled whatever the outcome, so a failed save does not leave the spinner up.
				if(null != progressDialog && progressDialog.isShowing()) {
					progressDialog.cancel();
				}				
				
				Bundle bundle = msg.getData();
				
				if(msg.what == LesConst.YES)
				{					
					// Only non-empty values are shown; their tags become the targets for dialing
					// and copying.
					addItemContactsDialogView.cancel();
					
					if(!Utils.isNullOrEmpty(weixinSave)) {
						proWeixinView.setTag(weixinSave);
						proWeixinView.setVisibility(View.VISIBLE);
					}
					
					if(!Utils.isNullOrEmpty(phoneSave)) {
						proPhoneView.setTag(phoneSave);
						proPhoneView.setVisibility(View.VISIBLE);
					}
					
					proContactsBoxView.setVisibility(View.VISIBLE);
				}                            
				else
				{	        				        			
        			// A LOGGED_IN entry in the failure bundle is treated as a session problem and
        			// sends the user to log in.
        			String loggedIn = bundle.getString(LesConst.LOGGED_IN);        			        			        			
        			
        			if(!Utils.isNullOrEmpty(loggedIn)) {
        				popupLoginWindow(null);
        				
        				return;
        			}
        			
        			String errorMsg = bundle.getString(LesConst.ERROR_500);
        			
        			if(!Utils.isNullOrEmpty(errorMsg)) {
        				Toast.makeText(ItemActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        				
        				return;
        			}
        			
        			Toast.makeText(ItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();        				
				}                
            }
            catch(Exception e)
            {
            	Toast.makeText(ItemActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();            
            }
        }
	};
	
	/**
	 * Reused prompt offering to add contacts now; confirming opens the contact entry dialog,
	 * cancelling just closes the prompt.
	 */
	private void popupAddContactsComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.confirm_dialog_cc, null);
        
        if(addContactsComfirmDialogView == null) {
        	addContactsComfirmDialogView = new CommonDialog(context, v);        	
        }
        
        ((TextView)addContactsComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.add_item_contacts_tip));
        
        TextView path_cancelView = (TextView) addContactsComfirmDialogView.findViewById(R.id.actCancel);
        path_cancelView.setText(getResources().getString(R.string.try_later));
        path_cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {								
				addContactsComfirmDialogView.cancel();
			}                
		});           
        
        TextView path_confirmView = (TextView) addContactsComfirmDialogView.findViewById(R.id.actConfirm);
        path_confirmView.setText(getResources().getString(R.string.add_now));
        path_confirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {												
				addContactsComfirmDialogView.cancel();
				
				popupAddItemContactsDialog();
			}                
		});
        
        addContactsComfirmDialogView.show();
    }
    
    /**
     * Builds the bottom-anchored bargain dialog once and reuses it, keeping the typed price and
     * reason between openings. Minus and plus change the price by 1, and submit calls
     * sendBarginMsg.
     */
    private void popupBarginDialog() {
    	if(barginDialogView == null) {
        	LayoutInflater inflater = LayoutInflater.from(context);        		
            View v = inflater.inflate(R.layout.bargin_window, null);        
            barginDialogView = new FullScreenDialog(context, v);        
            // Anchors the dialog to the bottom edge at full width.
            barginDialogView.getWindow().setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL);
            
            ImageView closeBarginTabView = (ImageView)barginDialogView.findViewById(R.id.closeBarginTab);
            closeBarginTabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					barginDialogView.cancel();
				}                
            });
            
            TextView minusBtnView = (TextView)barginDialogView.findViewById(R.id.minusBtn);
        	minusBtnView.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				LinearLayout box = (LinearLayout)v.getParent();
    				
    				EditText barginInpView = (EditText)box.findViewById(R.id.barginInp);
    				
    				float curPrice = Utils.toFloatValue(barginInpView.getText());
    				// Values of 1 or less are not lowered; 1.5 still drops to 0.5, which passes
    				// the > 0 check in sendBarginMsg.
    				if(curPrice <= 1) {
    					return;
    				}
    				
    				// The float is printed as text, so 100 becomes "99.0".
    				barginInpView.setText("" + (curPrice - 1));
    			}                
    		});
        	
        	TextView plusBtnView = (TextView)barginDialogView.findViewById(R.id.plusBtn);
        	plusBtnView.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				LinearLayout box = (LinearLayout)v.getParent();
    				
    				EditText barginInpView = (EditText)box.findViewById(R.id.barginInp);
    				
    				// Blank or unparsable text is treated by toFloatValue as whatever number it
    				// returns, and 1 is added to that.
    				float curPrice = Utils.toFloatValue(barginInpView.getText());
    				barginInpView.setText("" + (curPrice + 1));
    			}                
    		});
        	
        	TextView submitBtnView = (TextView)barginDialogView.findViewById(R.id.submitBtn);
        	submitBtnView.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				sendBarginMsg();
    			}                
    		});
        }
    	
		barginDialogView.show();
    }
	
	/**
	 * Html.ImageGetter that returns null at once and fetches the image asynchronously; when the
	 * download succeeds the result goes to shareTo instead of being placed into the text.
	 */
	protected class URLImageGetter implements Html.ImageGetter {

		Context context;
		TextView textView;
		public URLImageGetter(Context context, TextView textView) {
			super();
			this.context = context;
			this.textView = textView;
		}
		
		/**
		 * Returns before the fetch starts, so inline images stay blank in any text built with this
		 * getter.
		 */
		@Override
		public Drawable getDrawable(String source) 
		{
			new ImageGetterAsyncTask().execute(source);
			return null;
		}

		/**
		 * Width of the default display with a 4:3 aspect; a 1080 px wide screen gives 1080 × 810.
		 */
		public Rect getDefaultImageBounds(Context context) {
			int width =  ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			int height = width * 3 / 4;

			return new Rect(0, 0, width, height);
		}
		
		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {			

			@Override
			protected void onPostExecute(Drawable drawable) 
			{
				if (drawable == null) {
					return;

				} else {
					shareTo(drawable);
				}				
			}

			@Override
			protected Drawable doInBackground(String... params) {

				String source = params[0];
				return fetchDrawable(source);
			}

			/**
			 * Downloads and decodes the image, passes the bitmap through maxZoom from the base
			 * class and scales its bounds to fit the default box. The factor is max(width ratio,
			 * height ratio), floored at 1, so images are only shrunk. A 2160 × 1080 image in a
			 * 1080 × 810 box gets ratios 2.0 and 1.33 and ends at 1080 × 540.
			 */
			public Drawable fetchDrawable(String urlString) {
				Drawable drawable = null;
				Bitmap bitmap = null;
				
				try {
					URL url = new URL(urlString);
					InputStream in = url.openStream();
					try {
						drawable = Drawable.createFromResourceStream(
								context.getResources(), null, in, "", null);
					} finally {
						in.close();
					}

					// The bitmap is rewrapped so the intrinsic size used below is the bitmap's.
					bitmap = ImageUtil.drawableToBitmap(drawable);
					maxZoom(bitmap);
					
					drawable = new BitmapDrawable(getResources(), bitmap);
					
				} catch (Exception e) {
					return null;
				}

				Rect rect = getDefaultImageBounds(context);
				int rectWidth = rect.width();
				int rectHeight = rect.height();
				
				// Any failure above returns null, which onPostExecute ignores.
				double ratioWidth = drawable.getIntrinsicWidth() / (double) rectWidth;
				double ratioHeight = drawable.getIntrinsicHeight() / (double) rectHeight;
				double zoomRation = ratioWidth > ratioHeight ? ratioWidth : ratioHeight;
				
				// A factor below 1 would enlarge small images, so it is clamped to 1.
				if (zoomRation < 1.0) {
					zoomRation = (double) 1.0;
				}

				// zoom
				double zoomWidth = drawable.getIntrinsicWidth() / zoomRation;
				double zoomHeight = drawable.getIntrinsicHeight() / zoomRation;
				
				drawable.setBounds(0, 0, (int) zoomWidth, (int) zoomHeight);
				return drawable;				
			}
		}
	}	
    
    /**
     * WebView client for the description. It sends every link tap to GameActivity instead of
     * navigating in place, enables JavaScript when a page starts, and attaches image click
     * handlers when it finishes.
     */
    class WebViewClientMonitor extends WebViewClient
	{
    	private WebView view;
    	
        /**
         * Returning true keeps the description WebView on its content.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {       	
        	Bundle bundle = new Bundle();
    		// Site redirect links are unwrapped: the WEBSITE_ROOT + "redir?url=" prefix is removed
    		// and the rest UTF-8 decoded. Other URLs pass through as they are before filterHttp.
    		bundle.putString("g_url", Utils.filterHttp(url.indexOf("/redir") != -1? Utils.decodeUTF8(url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "")) : url));        		
    		
    		Intent intent = new Intent(ItemActivity.this, GameActivity.class);        		
    		intent.putExtras(bundle);
    		startActivity(intent);
        	
    		return true;        	
        }
        
        /**
         * Images exist in the DOM only once loading finishes, so click handlers are attached here.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
            addImageClickListner();
        }
        
	    /**
	     * Keeps the WebView for addImageClickListner and turns on JavaScript before the page runs,
	     * which the injected script needs.
	     */
	    @Override 
	    public void onPageStarted(WebView webView, String url, Bitmap favicon) {  	
	    	this.view = webView;  	
	    	this.view.getSettings().setJavaScriptEnabled(true);  
	    	
	        super.onPageStarted(webView, url, favicon);  
	    }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        public void onSelectionStart(WebView view)
        {
        }
        
        /**
         * Gives every img present at that moment an onclick that calls
         * window.imagelistener.openImage with its src, reaching the interface registered in
         * printProInfo. Images added to the page later get no handler.
         */
        private void addImageClickListner() {    
            // This call inject JavaScript into the page which just finished loading.    
        	view.loadUrl("javascript:(function(){" + 
            		"var objs = document.getElementsByTagName(\"img\"); " + 
            		"for(var i=0;i<objs.length;i++)  " + 
            		"{    " + 
            		"objs[i].onclick=function()      " + 
            		"{          window.imagelistener.openImage(this.src);      " + 
            		"}  }" + 
            		"})()");
        }
	}
}
