/*
 * Shows one second-hand listing and handles every action a viewer or its poster can take on it.
 * onCreate binds the views, builds one Handler per server call and starts PullThread. Background
 * threads call web-service classes, wrap each reply with MsgWrapper and post it to the matching
 * Handler, which updates the screen. The detail reply is one delimited record; printProInfo reads
 * it by fixed index into fields that the buy, bargain, review and contact flows use later. Paid
 * contact saving gets a prepay id or an Alipay signature, polls the server every two seconds for a
 * payment record, then save() stores the contacts.
 */
package com.lanvavio.sh.product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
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
import com.lanvavio.adapter.JsonColsProductListAdapter;
import com.lanvavio.adapter.JsonRowProductListAdapter;
import com.lanvavio.adapter.ProductCommentItemAdapter;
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
import com.lanvavio.sh.profile.DepositSettingsActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.FollowUserWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadBchainAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadPntarAdsWS;
import com.lanvavio.sh.webservice.endpoint.ads.LoadRelativeItemsWS;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.product.FavShWS;
import com.lanvavio.sh.webservice.endpoint.product.FlagWS;
import com.lanvavio.sh.webservice.endpoint.product.LikeShWS;
import com.lanvavio.sh.webservice.endpoint.product.RemoveShCommentWS;
import com.lanvavio.sh.webservice.endpoint.product.ReviewItemWS;
import com.lanvavio.sh.webservice.endpoint.product.SaveContactInfoWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowShCommentsWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowShWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowTopItemsWS;
import com.lanvavio.sh.webservice.endpoint.product.SubmitShCommentWS;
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
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Members used here but not declared in this class, such as popupLoginWindow, loadImage,
 * shareProduct, copyText, favPro, optType and the share fields itemId, title, description and
 * imageUrl, come from ActivityBase or its ancestors.
 */
public class ProductActivity extends ActivityBase {
	/**
	 * Holds the activity itself so that anonymous listeners and threads can pass a Context,
	 * because inside them `this` is the inner object.
	 */
	private final Context context = this;
	/**
	 * Parsed from the "pro_id" string extra, with 0 passed to toLongValue as the fallback when the
	 * extra is missing or unparseable. Every request for this listing sends this id.
	 */
	private long proId = 0;
	/**
	 * respHandler sets faved and liked from the reply before it calls printProInfo, because
	 * printProInfo reads them to pick the initial favourite and like icons.
	 */
	protected boolean faved = false;
	protected boolean liked = false;
	private ImageView backBtnView;
	private TextView pageTitleView;
	private LinearLayout itemStarsBoxView;
	private LinearLayout topBarRightView;
	private RelativeLayout searchBtnBoxView;
	private RelativeLayout settingsBoxView;
	private TextView topItemsTitleView;
	private ViewFlipper resultsBox4TopView;
	private LinearLayout bchainAdResultsBoxView;
	private ImageView bannerAd1View;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private ScrollView scrollBoxView;
	private RelativeLayout proDetailContainerView;
	private ImageView posterPhotoView;
	private TextView proPosterView;
	private TextView userNameUnlockView;
	private TextView posterVerifiedTagView;
	private TextView posterTraceView;
	private TextView posterPostsView;
	private TextView seeAllPostsView;
	private TextView followBtnView;
	private ImageView contactProPosterView;
	private TextView proShopTagView;
	private ImageView proHotTagView;
	private LinearLayout pntarNoticeBoxView;
	private LinearLayout transactionNoticeBoxView;
	private TextView transactionNoticeView;
	private TextView proContactsTagView;
	private TextView proTitleView;
	private TextView proGuaranteeTagView;
	private TextView proPostTimeView;
	private TextView proCatTitleView;
	private TextView proBuySellTitleView;
	private LinearLayout proNewBoxView;
	private TextView proNewTitleView;
	private TextView proLocHeaderView;
	private TextView shLocView;
	private TextView shNeighborView;
	private TextView shPricesView;
	private TextView proPricesOriView;
	private TextView shCatsView;
	private TextView proDeliveryFeeView;
	private TextView proInventoryView;
	private TextView bizTagView;
	private TextView postTimeTraceView;
	private WebView proTextView;
	private LinearLayout proAuctionBoxView;
	private TextView beginsDateTextView;
	private TextView beginsTimeTextView;
	private TextView endsDateTextView;
	private TextView endsTimeTextView;
	private TextView stepPriceTextView;
	private LinearLayout proTradeNoteBoxView;
	private TextView recommendHeaderView;
	private TextView tradeReasonHeaderView;
	private TextView tradeReasonDescView;
	private TextView recommendDescView;
	private LinearLayout proBigPhotosBoxView;
	private LinearLayout proPhotosBoxView;
	private LinearLayout proVideosBoxView;
	private FrameLayout videoItemBoxView;
	private ImageView videoItemView;
	private LinearLayout proContactsBoxView;
	private TextView proPhoneView;
	private TextView proWeixinView;
	private TextView proQqView;
	private LinearLayout proFooterView;
	private LinearLayout bottomResultsBoxView;
	private TextView proTagsBoxView;
	private TextView proReadsCountView;
	private LinearLayout proStatsView;
	private LinearLayout likesBoxView;
	private ImageView proLikeIconView;
	private TextView proLikesCountView;
	private TextView proFlagView;
	private LinearLayout botBarBoxView;
	private LinearLayout writeReviewBoxView;
	private ImageView writeReviewIconView;
	private TextView writeReviewTextView;
	private LinearLayout favItemBoxView;
	private ImageView favIconView;
	private TextView favTextView;
	private LinearLayout barginBoxView;
	private TextView barginNowView;
	private LinearLayout buyBoxView;
	private TextView buyNowView;
	private TextView buyPriceView;
	private LinearLayout auctionInfoBoxView;
	private TextView auctionInfoHeaderView;
	private TextView auctionInfoTextView;
	private LinearLayout auctionBoxView;
	private TextView auctionNowView;
	private TextView auctionPriceLatestView;
	private TextView commentsCountView;
	private TextView commentsCountsVIew;
	private LinearLayout commentListBoxView;
	private TextView moreCommentsView;
	private FrameLayout replyHintBoxView;
	private FrameLayout replyInpBoxView;
	private EditText replyInpView;
	private TextView postReplyView;
	private ImageView shareBtnView;
	private ImageView replyBtnView;
	private TextView repliesCountView;
	private LinearLayout middleAdResultsBoxView;
	private TextView bottomResultsBoxTitleView;
	private Handler followHandler;
	private Handler prepayRespHandler;
	private Handler respHandler;
	private Handler promotionsHandler;
	private Handler pntarAdsHandler;
	private Handler bchainAdsHandler;
	private Handler relItemsHandler;
	private Handler addShToFavHandler;
	private Handler likeShHandler;
	private Handler commentHandler;
	private Handler delCommentHandler;
	private Handler moreCommentsHandler;
	private Handler msgHandler;
	private Handler postHandler;
	private Handler postReportDataHandler;
	private Handler postReviewTypeDataHandler;
	private CommonDialog delComfirmDialogView;
	private CommonDialog dialComfirmDialogView;
	private CommonDialog joinCircleComfirmDialogView;
	private CommonDialog guaranteeComfirmDialogView;
	private TransparentDialog contactsDialogView;
	private TransparentDialog barginDialogView;
	private CommonDialog addItemContactsDialogView;
	private CommonDialog contactsComfirmDialogView;
	private CommonDialog addContactsComfirmDialogView;
	private CommonDialog flagDialogView;
	private TransparentDialog reviewDialogView;
	private CommonDialog sendMsgDialogView;
	/**
	 * save() shows this dialog and postHandler cancels it, but only if it is still showing.
	 */
	public Dialog progressDialog;

	/**
	 * The tag of the comment picked for deletion. The delComment click sets it, the
	 * RemoveShCommentWS request sends it, and delCommentHandler uses it to find the row to remove.
	 */
	private String commentToDel = null;
	private String proDetail;
	/**
	 * Read from field 23 of the record. When it is 0 or below, buy and bargain are refused and the
	 * inventory label shows 0.
	 */
	private int proInventory;
	/**
	 * Sent as the order quantity to FillOrderActivity. It starts at 1 and no code here changes it.
	 */
	private int quantity = 1;
	/**
	 * priceLstSet holds the decoded raw price text from field 11, and priceLst holds its
	 * parsePrices form, which is displayed and sent as the order price. The boundary pair below is
	 * built the same way from field 88, but keeps only the first price.
	 */
	private String priceLstSet = "";
	private String priceLst = "";
	private String boundaryPriceLstSet = "";
	private String boundaryPriceLst = "";
	/**
	 * The poster's user id from field 3. It is compared with the logged-in user id to detect the
	 * owner, and followUser sends it.
	 */
	private String posterId = null;
	/**
	 * A value of 11 makes submitComment refuse to post.
	 */
	private int forbidden = 0;
	/**
	 * The total comment count from the record. It goes up on a successful post and down on a
	 * delete, and it decides whether the "more comments" row is visible.
	 */
	private int proCommentCount;
	/**
	 * The photo paths joined by LesConst.OBJECT_SP, each relative to WEBSITE_ROOT. The first path
	 * becomes the share image.
	 */
	private String proPhotos = null;	
	
	/**
	 * The first five photos are shown one per row. Photos from index 5 on are laid out three per
	 * row.
	 */
	final int BIG_PHOTOS_LIST_SIZE = 5;
	final int THUMB_PHOTOS_COLUMN_SIZE = 3;
	/**
	 * The last known favourite and like counts. The fav and like handlers compare each new count
	 * from the server with these values to decide which icon to show.
	 */
	private int proFavCount;
	private int proLikeCount;
	
	int isTop = 0;
	int onShelf = 0;
	String contactPhone = null;
	String contactWeixin = null;
	String contactQq = null;
	int isHot = 0;
	private int isBizMember;
	private int isAdderBizMember;
	private int isAdderBizMembershipExpired;
	/**
	 * Starts at 1. printProInfo sets it to 0 when the listing belongs to circles the viewer has
	 * not joined, so respHandler leaves the body and bottom bar hidden behind the join dialog.
	 */
	int showInfoBody = 1;
	/**
	 * Circle ids from field 49. Text with no comma opens one circle page; text with a comma opens
	 * a list of circles.
	 */
	String itemCircles = null;
	int profileCircleJoined = 0;
	
	/**
	 * Field 31 of the record. "buy", "auction" and "free" each get their own header; any other
	 * value is shown as a sale. "auction" also switches the bottom bar and skips the bargain price
	 * limits.
	 */
	private String itemType;
	/**
	 * Field 64 of the record, read only for auctions. The values 0, 1 and 2 pick the auction info
	 * header, and buying is refused at 0 and at 2.
	 */
	int beforeAfter = 0;
	/**
	 * Each review option is stored as "label_flag". Part 0 is shown after the option's caption,
	 * and a part 1 equal to 1 draws the option highlighted. For example, "7_1" shows caption plus
	 * "・7" in the primary style.
	 */
	String titleGood = null;
	String titleCommon = null;
	String titleBeyond = null;
	String descGood = null;
	String descCommon = null;
	String descBeyond = null;
	String videoGood = null;
	String videoCommon = null;
	String videoBeyond = null;
	String photoGood = null;
	String photoCommon = null;
	String photoBeyond = null;
	String priceGood = null;
	String priceNotGood = null;
	String priceBeyond = null;
	
	/**
	 * The pool that runs the payment status requests for both Alipay and WeChat polling, keeping
	 * those network calls off the UI thread.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

	ClipboardManager mClipboard = null;
	
	/**
	 * A non-zero v2BizId shows the shop tag, which opens BizActivity. isShop and isShopExpired
	 * decide whether adding contacts costs money: a non-shop or an expired shop pays
	 * addContactPrice, and an active shop saves for free.
	 */
	private long v2BizId;
	private int isShop;
	private int isShopExpired;
	
	public boolean canJump = false;
	
	/**
	 * The counters are static, so their values carry across instances of this activity. With at
	 * most 150 checks and a 2000 ms delay between them, polling for one payment lasts about 150 ×
	 * 2 s = 300 s.
	 */
	private static int wechatpayRespCheckedTimes;
	private static int alipayRespCheckedTimes;
	private static final int maxPayRespCheckTimes = 150;
	 /**
	  * The what codes used on alipayHandler. SDK_PAY_FLAG carries the SDK's pay result string, and
	  * SDK_CHECK_FLAG carries a check result to show in a toast.
	  */
	 private static final int SDK_PAY_FLAG = 1;
     private static final int SDK_CHECK_FLAG = 2;
     private static int windowWidth;
     private Handler alipayHandler;
     private Handler alipaySignHandler;
     private Handler alipayRespHandler;
     private Handler wechatpayRespHandler;
	/**
	 * Taken from the "addContactPrice" key of the detail reply. It is shown on the pay button and
	 * sent as "ta" in the Alipay order map.
	 */
	private String addContactPrice = "";
	/**
	 * Filled by prepayRespHandler from "pay_id". WeChat pay refuses to start until it is set, and
	 * the WeChat polling sends it.
	 */
	private String initialPayId = null;
	/**
	 * Filled by alipaySigned from "payment_id". scanAlipay sends it when polling the payment
	 * status.
	 */
	public String paymentId = "";
	public String subject = "二手集服务费";
	/**
	 * The trimmed, space-free contacts the user typed. checkContacts or alipay() fills them,
	 * pushData sends them, and postHandler copies them into the contact rows.
	 */
	String qqSave = "";
	String weixinSave = "";
	String phoneSave = "";
	
	/**
	 * Opens the system chooser with a plain-text share made of the title and the listing's
	 * mobile-page URL. The same text goes into EXTRA_TEXT and "sms_body". Any failure to start the
	 * chooser is only printed.
	 */
	private void shareTo(Drawable drawable) {
		String title = proTitleView.getText().toString();
	    String url = LesConst.WEBSITE_ROOT + "pntarws/ws/bc/_h5sh?pro_id=" + proId;
	    String description ="「二手集闲置推荐」" + title + " " + url;

	      Intent shareIntent = new Intent (Intent.ACTION_SEND);
	      shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
	      shareIntent.putExtra(Intent.EXTRA_TEXT, description);
	      shareIntent.putExtra("sms_body",description);
	      
	      // NEW_TASK is needed to start an activity from outside an activity stack. The chooser is
	      // still wrapped in try because no receiver may exist.
	      shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	      shareIntent.putExtra("Kdescription", description);
	      shareIntent.setType("text/plain");
	      
	      try {
	            startActivity(Intent.createChooser(shareIntent, "分享至"));
	          } catch (Exception e) {
	            e.printStackTrace();
	          }
	}

	private CommonDialog weixinQqCopyDoneDialogView;
	
	/**
	 * Tells the user that the WeChat or QQ id was copied. The dialog is built around the first
	 * inflated layout and reused after that; each call sets the text and the close listener again.
	 */
	private void popupTextCopyDoneDialog() {
		View confirmView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		if(weixinQqCopyDoneDialogView == null) {
			weixinQqCopyDoneDialogView = new CommonDialog(context,confirmView);			
		}
		((TextView)weixinQqCopyDoneDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.weixin_qq_copy_done));
		TextView confirnDoneBtn = (TextView)weixinQqCopyDoneDialogView.findViewById(R.id.confirmDialogBtn);
		confirnDoneBtn.setText(getResources().getString(R.string.iknow));
		confirnDoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				weixinQqCopyDoneDialogView.cancel();
			}
		});
		weixinQqCopyDoneDialogView.show();
	}
	
	/**
	 * Reads the three fields of the add-contacts dialog into the *Save fields, with all spaces
	 * removed. Returns false and moves focus to the phone field when all three are empty, so at
	 * least one contact is needed before paying or saving.
	 */
	private boolean checkContacts() {
		EditText phoneView =(EditText)addItemContactsDialogView.findViewById(R.id.phone);
		EditText weixinView =(EditText)addItemContactsDialogView.findViewById(R.id.weixin);
		EditText qqView =(EditText)addItemContactsDialogView.findViewById(R.id.qq);
		
		// Every space is removed, not only the ends. For example, " 12 34 56 " becomes "123456".
		phoneSave = phoneView.getText().toString().trim().replace(" ", "");
		weixinSave = weixinView.getText().toString().trim().replace(" ", "");
		qqSave = qqView.getText().toString().trim().replace(" ", "");
		if(Utils.isNullOrEmpty(phoneSave) && Utils.isNullOrEmpty(weixinSave) && Utils.isNullOrEmpty(qqSave)) {
			Toast.makeText(this, getResources().getString(R.string.contacts_verify_note),Toast.LENGTH_SHORT).show();
			phoneView.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * Shows the report dialog. Each of the five options carries its reason string as a view tag,
	 * and tapping one submits that reason through submitReportData.
	 */
	private void popupFlagDialog() {
		View popupInnerWrapperView = LayoutInflater.from(context).inflate(R.layout.popup_report_item_box, null);

		if(flagDialogView == null){
			flagDialogView = new CommonDialog(context, popupInnerWrapperView);
		}
		
		OnClickListener optClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before the request starts, so a second tap cannot send
				// the same report again.
				flagDialogView.dismiss();
				String reason = (String) view.getTag();
				submitReportData(reason);
			}
		};		
		
		LinearLayout opt1View = (LinearLayout)flagDialogView.findViewById(R.id.opt1);
		opt1View.setOnClickListener(optClickListener);			
		LinearLayout opt2View = (LinearLayout)flagDialogView.findViewById(R.id.opt2);
		opt2View.setOnClickListener(optClickListener);
		LinearLayout opt3View = (LinearLayout)flagDialogView.findViewById(R.id.opt3);
		opt3View.setOnClickListener(optClickListener);
		LinearLayout opt4View = (LinearLayout)flagDialogView.findViewById(R.id.opt4);
		opt4View.setOnClickListener(optClickListener);
		LinearLayout opt5View = (LinearLayout)flagDialogView.findViewById(R.id.opt5);
		opt5View.setOnClickListener(optClickListener);
		
		LinearLayout closePopupInnerWrapperView =(LinearLayout)flagDialogView.findViewById(R.id.closePopupInnerWrapper);
		closePopupInnerWrapperView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				flagDialogView.dismiss();
			}
		});
		flagDialogView.show();
	}	
	
	/**
	 * Shown to the poster when the listing has no phone or WeChat contact. The pay button and the
	 * close row go through activityListener, which routes them to checkContacts and then to
	 * popupPayWindow or save.
	 */
	private void popupAddItemContactsDialog() {
		View popupInnerWrapperView = LayoutInflater.from(context).inflate(R.layout.popup_pay_item_contacts_box, null);
		
		if(addItemContactsDialogView == null){
			addItemContactsDialogView = new CommonDialog(context, popupInnerWrapperView);
		}
		
		LinearLayout closePopupInnerWrapperView =(LinearLayout)addItemContactsDialogView.findViewById(R.id.closePopupItemTopWrapper);
		closePopupInnerWrapperView.setOnClickListener(activityListener);
		TextView payNowView =(TextView)addItemContactsDialogView.findViewById(R.id.payNow);
		payNowView.setOnClickListener(activityListener);
		final EditText phoneView =(EditText)addItemContactsDialogView.findViewById(R.id.phone);
		final EditText weixinView =(EditText)addItemContactsDialogView.findViewById(R.id.weixin);
		final EditText qqView =(EditText)addItemContactsDialogView.findViewById(R.id.qq);
		// When the phone field loses focus, asks whether the WeChat id is the same as the phone
		// number. "Yes" copies the phone text into the WeChat field; "No" clears the WeChat field
		// only if it currently equals the phone text.
		phoneView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus){
					View confirmBoxView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		            if(contactsComfirmDialogView == null ) {
		            	contactsComfirmDialogView = new CommonDialog(context,confirmBoxView);
		            }
		            ((TextView)contactsComfirmDialogView.findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.weixin_phone_confirm));
		            TextView noBtnView = (TextView)contactsComfirmDialogView.findViewById(R.id.delCancel);
		            noBtnView.setText(R.string.action_no);
		            noBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(weixinView.getText().toString().trim().equals(phoneView.getText().toString().trim())){
								weixinView.setText("");
							}
							contactsComfirmDialogView.cancel();
		            	}
					});
		            TextView yesBtnView = (TextView)contactsComfirmDialogView.findViewById(R.id.delConfirm);
		            yesBtnView.setText(R.string.action_yes);
		            yesBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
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
		
		// Non-shops and expired shops see a pay button labelled with addContactPrice, for example
		// "…（￥5）" when the price is "5". Active shops see a free save button instead. Both buttons
		// start hidden in the layout and only one is made visible.
		if(isShop == 0 || (isShop == 1 && isShopExpired == 1)) {
			payNowView.setText(getResources().getString(R.string.confirm_pay) + "（￥" + addContactPrice + "）");
			payNowView.setVisibility(View.VISIBLE);
		}
		else {
			saveInfoView.setText(getResources().getString(R.string.add_free));
			saveInfoView.setVisibility(View.VISIBLE);
		}		
		
		addItemContactsDialogView.show();
	}
	
	/**
	 * Sends the contacts on a background thread and shows a saving dialog. postHandler receives
	 * the result, closes the dialog and, on success, shows the new contacts.
	 */
	private void save() {
		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				pushData(message);		
				postHandler.sendMessage(message);
			}
		}.start();
		
		// The dialog is created after the thread starts. postHandler checks that it exists and is
		// showing before cancelling it.
		progressDialog = createLoadingDialog(context,getResources().getString(R.string.saving));
		progressDialog.show();
	}
	
	/**
	 * Sends pro_id and the three saved contacts to SaveContactInfoWS. If the request throws, the
	 * message stays unfilled and postHandler treats it as a failure.
	 */
	private void pushData(Message message) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pro_id", proId + "");		
		params.put("weixin", weixinSave);
		params.put("phone", phoneSave);
		params.put("qq", qqSave);
		
		try {
			String resp = (new SaveContactInfoWS()).request(context, params);
			MsgWrapper.wrap(resp, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the reply bar. The hint box (replyEntry) opens the real input for logged-in users, and
	 * the input folds back to the hint when it loses focus. The post button is active only while
	 * the input has text.
	 */
	protected void inflateReplyBar() {
		replyHintBoxView = (FrameLayout)findViewById(R.id.replyHintBox);
		replyInpBoxView = (FrameLayout)findViewById(R.id.replyInpBox);
		replyInpView = (EditText)findViewById(R.id.replyInp);
		replyInpView.requestFocus();
		replyInpView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus) {
					replyInpBoxView.setVisibility(View.GONE);
					replyHintBoxView.setVisibility(View.VISIBLE);
				}				
			}
		});
		
		postReplyView = (TextView)findViewById(R.id.postReply);
		postReplyView.setOnClickListener(activityListener);		
		
		// Keeps the post button disabled and grey while the input is empty and switches it to the
		// primary style once one character is typed. submitComment still checks the minimum length
		// on its own.
		replyInpView.addTextChangedListener(new TextWatcher()
	      {
	         @Override
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	         }
	         @Override  
	         public void onTextChanged(CharSequence s, int start, int before, int count) {  
	         }  
	         @Override
	         public void afterTextChanged(Editable s) {
	            if (s.length() <= 0)
	            {
	            	postReplyView.setBackgroundResource(R.drawable.border_grey_radius);
	            	postReplyView.setTextColor(getResources().getColor(R.color.grey));
	            	postReplyView.setClickable(false);
	               
	            }
	            else
	            {
	            	postReplyView.setBackgroundResource(R.drawable.border_primary_btn_radius);
	            	postReplyView.setTextColor(getResources().getColor(R.color.white));
	            	postReplyView.setClickable(true);	                 
	            }
	         }
	      });
		
		// Focusing the hint field either swaps in the input box and forces the keyboard up, or
		// asks a guest to log in. Losing focus toggles the keyboard only when the input box is
		// already gone.
		EditText replyEntryView = (EditText)findViewById(R.id.replyEntry);
		replyEntryView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {				
				if(hasFocus) {
					if(AppConst.userState.isLoggedIn()) {
						replyInpBoxView.setVisibility(View.VISIBLE);
						replyHintBoxView.setVisibility(View.GONE);						
						replyInpView.requestFocus();
						InputMethodManager imm = (InputMethodManager) ProductActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
					else {
						popupLoginWindow(null);
					}					
				}
				else {
					if(replyInpBoxView.getVisibility() == View.GONE) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
					} 
				}
			}
		});		
		// Hides the input box and toggles the keyboard when focus leaves the box.
		replyInpBoxView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus) {
					replyInpBoxView.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) ProductActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}				
			}
		});
		repliesCountView = (TextView)findViewById(R.id.repliesCount);
		
		replyBtnView = (ImageView)findViewById(R.id.replyBtn);
		replyBtnView.setOnClickListener(activityListener);
		shareBtnView = (ImageView)findViewById(R.id.shareBtn);
		shareBtnView.setOnClickListener(activityListener);
	}
	
	@Override
	public void alipayClicked() {
		alipay();
	}
	
	@Override
	public void wechatpayClicked() {
		if(Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}
		// The pay type is "addcontact" when optType is null. Otherwise it is "addvalue" with
		// optType sent as pc, for example "…&pay_type=addvalue&pc=3".
		String url = getResources().getString(R.string.wechat_pay_web_link) + "?item_id=" + proId + "&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
		if(optType == null) {
			url += "&pay_type=addcontact";
		}
		else {
			url += ("&pay_type=addvalue&pc=" + optType);
		}
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtras(data);
		startActivity(intent);
		
		// Polling starts at once, while the user is still on the pay page, and runs until a
		// payment record arrives or the check limit is reached.
		scanWechatpay();
	}
	
	/**
	 * Runs one status check for initialPayId on the pay executor. wechatpayRespHandler then
	 * decides whether to schedule another check.
	 */
	private void scanWechatpay() {
		payTaskExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
		            String resp = new CheckoutWechatpaySynNoticeWS().request(ProductActivity.this.context, initialPayId);
		            Message message = new Message();
		    		MsgWrapper.wrap(resp, message);
		    		wechatpayRespHandler.sendMessage(message);
		        }
		        catch (Exception e) {
		            throw new RuntimeException(e);
		        }
		    }
		});
	}
	
	/**
	 * Schedules the next check two seconds later and counts it. The Handler is created on the
	 * calling thread; here that thread is the one running wechatpayRespHandler.
	 */
	private void rescanWechatpay() {
		new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	scanWechatpay();
	        }
	    }, 2000);
		
		wechatpayRespCheckedTimes++;
	}
	
	/**
	 * Requests a prepay record with no parameters. On failure the message stays unfilled and
	 * prepayRespHandler shows its error dialog.
	 */
	private void pullPrepayData(Message message) {
		try {
			String resp = (new CheckoutPrepayWS()).request(this, null);
			MsgWrapper.wrap(resp, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		
		Intent intent = this.getIntent();
	    if (intent != null) {
	    	String proIdValue = intent.getStringExtra("pro_id");
	    	proId = Utils.toLongValue(proIdValue, 0);
	    }
	    
	    // The WeChat, Weibo and QQ objects are created here so that the inherited share flow can
	    // use them. The app keys come from AppConst.KVS.
	    wxApi = WXAPIFactory.createWXAPI(context, AppConst.KVS.get(AppConst.WEIXIN_AK));
		mShareType = getIntent().getIntExtra("key_share_type", 1);
	    AuthInfo authInfo = new AuthInfo(this, AppConst.KVS.get(AppConst.WEIBO_AK), "http://www.market.example/login",
	    		"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"); 
	    mWBAPI = WBAPIFactory.createWBAPI(this);
	    mWBAPI.registerApp(this, authInfo);
	    mQQAuth = QQAuth.createInstance(AppConst.QQ_APP_ID, getApplicationContext());
	    mQQShare = new QQShare(this, mQQAuth.getQQToken());
	    
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		pageTitleView = (TextView)findViewById(R.id.pageTitle);
		itemStarsBoxView = (LinearLayout)findViewById(R.id.itemStarsBox);
		topBarRightView = (LinearLayout) findViewById(R.id.topBarRight);
		searchBtnBoxView = (RelativeLayout)findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);		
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
		// Tapping the listing body closes the reply input and hides the keyboard.
		proDetailContainerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				replyInpBoxView.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(proDetailContainerView.getWindowToken(), 0);
				}
			}
		});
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
		
		proShopTagView = (TextView)findViewById(R.id.proShopTag);
		proHotTagView = (ImageView)findViewById(R.id.proHotTag);
		pntarNoticeBoxView = (LinearLayout)findViewById(R.id.pntarNoticeBox);
		pntarNoticeBoxView.setOnClickListener(activityListener);
		transactionNoticeBoxView = (LinearLayout)findViewById(R.id.transactionNoticeBox);
		transactionNoticeView = (TextView)findViewById(R.id.transactionNotice);
		proContactsTagView = (TextView)findViewById(R.id.proContactsTag);
		proContactsTagView.setOnClickListener(activityListener);
		proTitleView = (TextView)findViewById(R.id.proTitle);
		proGuaranteeTagView = (TextView)findViewById(R.id.proGuaranteeTag);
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
		// The original price is drawn struck through next to the current price.
		proPricesOriView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		shCatsView = (TextView)findViewById(R.id.proCats);
		proDeliveryFeeView = (TextView)findViewById(R.id.proDeliveryFee);
		proInventoryView = (TextView)findViewById(R.id.proInventory);
		bizTagView = (TextView)findViewById(R.id.bizTag);
		postTimeTraceView = (TextView)findViewById(R.id.postTimeTrace);
		proTextView = (WebView)findViewById(R.id.proText);
		proTextView.setBackgroundColor(getResources().getColor(R.color.page_bg));
		proAuctionBoxView = (LinearLayout)findViewById(R.id.proAuctionBox);
		beginsDateTextView = (TextView)findViewById(R.id.beginsDateText);
		beginsTimeTextView = (TextView)findViewById(R.id.beginsTimeText);
		endsDateTextView = (TextView)findViewById(R.id.endsDateText);
		endsTimeTextView = (TextView)findViewById(R.id.endsTimeText);
		stepPriceTextView = (TextView)findViewById(R.id.stepPriceText);
		proTradeNoteBoxView = (LinearLayout)findViewById(R.id.proTradeNoteBox);
		recommendHeaderView = (TextView)findViewById(R.id.recommendHeader);
		recommendHeaderView.setOnClickListener(activityListener);
		tradeReasonHeaderView = (TextView)findViewById(R.id.tradeReasonHeader);
		tradeReasonHeaderView.setOnClickListener(activityListener);
		tradeReasonDescView = (TextView)findViewById(R.id.tradeReasonDesc);
		recommendDescView = (TextView)findViewById(R.id.recommendDesc);
		proBigPhotosBoxView = (LinearLayout)findViewById(R.id.proBigPhotosBox);
		proPhotosBoxView = (LinearLayout)findViewById(R.id.proPhotosBox);
		proVideosBoxView = (LinearLayout) findViewById(R.id.proVideosBox);
		videoItemBoxView = (FrameLayout) findViewById(R.id.videoItemBox);
		videoItemView = (ImageView) findViewById(R.id.videoItem);
		proContactsBoxView = (LinearLayout)findViewById(R.id.proContactsBox);
		proPhoneView = (TextView)findViewById(R.id.proPhone);
		proPhoneView.setOnClickListener(activityListener);
		proWeixinView = (TextView)findViewById(R.id.proWeixin);
		proWeixinView.setOnClickListener(activityListener);
		proQqView = (TextView)findViewById(R.id.proQq);
		proQqView.setOnClickListener(activityListener);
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
		botBarBoxView = (LinearLayout)findViewById(R.id.botBarBox);
		writeReviewBoxView = (LinearLayout)findViewById(R.id.writeReviewBox);
		writeReviewBoxView.setOnClickListener(activityListener);
		writeReviewIconView = (ImageView)findViewById(R.id.writeReviewIcon);
		writeReviewTextView = (TextView)findViewById(R.id.writeReviewText);
		favItemBoxView = (LinearLayout)findViewById(R.id.favItemBox);
		favItemBoxView.setOnClickListener(activityListener);
		favIconView = (ImageView)findViewById(R.id.favIcon);
		favTextView = (TextView)findViewById(R.id.favText);
		barginBoxView = (LinearLayout)findViewById(R.id.barginBox);
		barginNowView = (TextView)findViewById(R.id.barginNow);
		barginNowView.setOnClickListener(activityListener);
		buyBoxView = (LinearLayout)findViewById(R.id.buyBox);
		buyBoxView.setOnClickListener(activityListener);
		buyNowView = (TextView)findViewById(R.id.buyNow);
		buyPriceView = (TextView)findViewById(R.id.buyPrice);
		auctionInfoBoxView = (LinearLayout)findViewById(R.id.auctionInfoBox);
		auctionInfoBoxView.setOnClickListener(activityListener);
		auctionInfoHeaderView = (TextView)findViewById(R.id.auctionInfoHeader);
		auctionInfoTextView = (TextView)findViewById(R.id.auctionInfoText);
		auctionBoxView = (LinearLayout)findViewById(R.id.auctionBox);
		auctionBoxView.setOnClickListener(activityListener);
		auctionNowView = (TextView)findViewById(R.id.auctionNow);
		auctionPriceLatestView = (TextView)findViewById(R.id.auctionPriceLatest);
		commentsCountView = (TextView)findViewById(R.id.commentsCount);
		commentListBoxView = (LinearLayout)findViewById(R.id.commentListBox);
		moreCommentsView = (TextView)findViewById(R.id.moreComments);
		moreCommentsView.setOnClickListener(activityListener);		
		inflateReplyBar();
		middleAdResultsBoxView = (LinearLayout)findViewById(R.id.middleAdResultsBox);
		bottomResultsBoxTitleView = (TextView)findViewById(R.id.bottomResultsBoxTitle);		
		
		// Applies the follow state from the reply: "followed" equal to 1 shows the followed style,
		// and any other value shows the follow button again. A non-YES reply shows a connection
		// toast.
		followHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag == LesConst.YES) {
						int isFollowed = Utils.toIntValue(data.getString("followed"), 0);
						if(isFollowed == 1) {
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
					else {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Stores the prepay id needed by WeChat pay. A failure carrying ERROR_500 text shows that
		// text. Any other failure, or an exception, opens a dialog whose confirm button closes
		// this screen.
		prepayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag == LesConst.YES) {
						initialPayId = data.getString("pay_id");
					}
					else {
						String error500 = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(ProductActivity.this, error500, Toast.LENGTH_SHORT).show();
						}
						else {
							new AlertDialog.Builder(context).setTitle("警告").setMessage("本次连接不可用，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ProductActivity.this.finish();
								}
							}).show();
						}
					}
				} catch (Exception e) {
					new AlertDialog.Builder(context).setTitle("警告").setMessage("本次数据加载失败，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProductActivity.this.finish();
                        }
                    }).show();
				}
			}
		};
		
		// Renders the detail reply. It hides the loading box, then either fills the page or shows
		// the failed box, a toast or the circle-join dialog. Any exception, for example a record
		// with fewer fields than printProInfo indexes, ends in the DATA_UNLOADED toast.
		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					topBarRightView.setVisibility(View.VISIBLE);
					int resultFlag = msg.what;					
					Bundle data = msg.getData();					
					if(resultFlag == LesConst.YES) {						
						forbidden = Utils.toIntValue(data.getString("forbidden"), 0);						
						String proInfo = data.getString("pro_info");
						if(Utils.isNullOrEmpty(proInfo)) {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						}
						else {
							// faved and liked are set before printProInfo runs because it uses
							// them to choose the first icons. They are only ever set to true here.
							int proFaved = Utils.toIntValue(data.getString("pro_faved"), 0);
							if(proFaved == 1) {
								faved = true;
							}
							int proLiked = Utils.toIntValue(data.getString("pro_liked"), 0);
							if(proLiked == 1) {
								liked = true;
							}
							
							addContactPrice = data.getString("addContactPrice");
							
							// printProInfo must run before the header switch below, because it is
							// what assigns itemType.
							String[] proAr = proInfo.split(LesConst.VALUE_SP);
							printProInfo(proAr);
							if("buy".equals(itemType)) {
								proBuySellTitleView.setText(getResources().getString(R.string.buy));
							}
							else if("auction".equals(itemType)) {
								proBuySellTitleView.setText(getResources().getString(R.string.auction));
							}
							else if("free".equals(itemType)) {
								proBuySellTitleView.setText(getResources().getString(R.string.gift_free));
							}
							else {
								proBuySellTitleView.setText(getResources().getString(R.string.sell));
							}
							
							String posterLastLogin = data.getString("poster_last_login");
							if(!Utils.isNullOrEmpty(posterLastLogin)) {
								posterTraceView.setVisibility(View.VISIBLE);
								posterTraceView.setText(posterLastLogin + "活跃过");
							}
							
							String posterPostsCount = data.getString("poster_posts_count");
							posterPostsView.setText("共发布了" + posterPostsCount + "个宝贝");
							
							Utils.isNullOrEmpty(data.getString("post_date_passed"));
							
							proPhotos = data.getString("pro_photos");
							listProBigPhotos(proPhotos);							
							listProThumbPhotos(proPhotos);

							String proComments = data.getString("pro_comments");							
							listProComments(proComments);
							
							// printProInfo may have set showInfoBody to 0, and in that case the
							// body and bottom bar stay hidden behind the circle-join dialog.
							if(showInfoBody == 1) {
								scrollBoxView.setVisibility(View.VISIBLE);
								scrollBoxView.smoothScrollTo(0, 0);
								scrollBoxView.fullScroll(ScrollView.FOCUS_UP);
								botBarBoxView.setVisibility(View.VISIBLE);
							}							
						}					
					}
					else {
						// A MEMBER_ONLY message opens the join-circle dialog. Other messages fill
						// the failed box; otherwise a 404 text is toasted; otherwise a connection
						// notice is shown.
						String error404 = data.getString(LesConst.ERROR_404);
						String errorMsg = data.getString(LesConst.ERROR_MSG);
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
							Toast.makeText(ProductActivity.this, error404, Toast.LENGTH_SHORT).show();
						}
						else {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));	
						}
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The promotion, ad and related-item handlers only render successful replies. Errors and
		// exceptions are ignored because these sections are optional.
		promotionsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;					
					Bundle data = msg.getData();					
					if(resultFlag == LesConst.YES) {
						parseAppPromotions(data);						
					}
				} catch (Exception e) {
					
				}
			}
		};
		
		pntarAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;					
					Bundle data = msg.getData();					
					if(resultFlag == LesConst.YES) {
						parsePntarAds(data);						
					}
				} catch (Exception e) {
					
				}
			}
		};
		
		// After the block of blockchain ads is added, the page scrolls back to the top, because
		// adding a view can move the scroll position.
		bchainAdsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;					
					Bundle data = msg.getData();					
					if(resultFlag == LesConst.YES) {
						parseBchainAds(data);
						scrollBoxView.smoothScrollTo(0, 0);
					}
				} catch (Exception e) {
					
				}
			}
		};
		
		relItemsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;					
					Bundle data = msg.getData();					
					if(resultFlag == LesConst.YES) {
						parseRelItems(data);					
					}
				} catch (Exception e) {
					
				}
			}
		};
		
		// The favourite state is inferred by comparing the returned count with the stored one.
		// With a stored 3, a reply of 4 (or 3) marks the item faved, and a reply of 2 clears it.
		// The new count then becomes the baseline.
		addShToFavHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag == LesConst.YES) {
						int thisTimeProFavCount = Utils.toIntValue(data.getString("fav_count"));
						if(thisTimeProFavCount >= proFavCount) {
							faved = true;
							favIconView.setImageResource(R.drawable.ilove_on);
							favTextView.setText(getResources().getString(R.string.faved));
							favTextView.setTextColor(getResources().getColor(R.color.red));
						}
						else {
							faved = false;
							favIconView.setImageResource(R.drawable.ilove);
							favTextView.setText(getResources().getString(R.string.fav));
							favTextView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
						proFavCount = Utils.toIntValue(Integer.valueOf(thisTimeProFavCount));
					}
					else {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// A count above the stored baseline means the like was added, which shows the red icon. An
		// equal or lower count shows the plain icon. For example, a stored 5 with a reply of 6
		// turns the icon red, and a later reply of 5 turns it back.
		likeShHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag == LesConst.YES) {
						int likeCount = Utils.toIntValue(data.getString("like_count"));
						proLikesCountView.setText("" + likeCount);
						if(likeCount <= proLikeCount) {
							proLikeIconView.setImageDrawable(getResources().getDrawable(R.drawable.good));
						}
						else {
							proLikeIconView.setImageDrawable(getResources().getDrawable(R.drawable.good_red));
						}
						proLikeCount = Utils.toIntValue(Integer.valueOf(likeCount));
					}
					else {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Re-enables the post button whatever the result. On success it hides the input and
		// keyboard, increases the comment count and inserts the returned comment at the top of the
		// list.
		commentHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					postReplyView.setClickable(true);
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag == LesConst.YES) {
						replyInpBoxView.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);						
						++proCommentCount;
						repliesCountView.setText("" + proCommentCount);
						repliesCountView.setVisibility(View.VISIBLE);
						// Once the total exceeds one page (TOP_15), the "more comments" row is
						// shown.
						if(proCommentCount > LesConst.TOP_15) {
							moreCommentsView.setVisibility(View.VISIBLE);
						}
						
						String proComment = Utils.toStringValue(data.getString("pro_comments"));
						insertCommentView(proComment);	
						scrollBoxView.scrollTo(0, 400);
					}
					else {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// On success it lowers the count, hides the count badge at zero, and hides "more" when the
		// count falls below one page. It then removes the row whose tag equals commentToDel.
		delCommentHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;					
					if(resultFlag == LesConst.YES) {
						proCommentCount--;
						repliesCountView.setText("" + proCommentCount);
						
						if(proCommentCount <= 0) {
							repliesCountView.setVisibility(View.GONE);
						}
						if(proCommentCount < LesConst.TOP_15) {
							moreCommentsView.setVisibility(View.GONE);
						}
						
						// Scans every row and keeps the last index whose tag matches, then removes
						// that single row.
						int len = commentListBoxView.getChildCount();
						int ind = -1;
						for(int i = 0; i < len; i++) {
							String tag = commentListBoxView.getChildAt(i).getTag().toString();
							if(tag.equals(commentToDel)) {
								ind = i;
							}
						}
						if(ind > -1) {
							commentListBoxView.removeViewAt(ind);
						}						
					}
					else {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Appends the next page of comments below the ones already shown. The "more" row is hidden
		// once commentStart plus one page reaches the total.
		moreCommentsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag == LesConst.YES) {
						if((commentStart + LesConst.TOP_15) >= proCommentCount) {
							moreCommentsView.setVisibility(View.GONE);
						}
						
						String proComments = Utils.toStringValue(data.getString("pro_comments"));
						for(View view : new ProductCommentItemAdapter(context, activityListener, proComments.split(LesConst.OBJECT_SP)).getViews()) {
							commentListBoxView.addView(view);
						}
					}
					else {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Shared by sendMsg and sendBarginMsg. It only reports whether the message was posted.
		msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					if(resultFlag == LesConst.YES) {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Result of save(). On success it closes the contacts dialog and writes each non-empty
		// saved contact into its row's tag, which the dial and copy actions read.
		postHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if(progressDialog != null && progressDialog.isShowing()) {						
						progressDialog.cancel();
					}
					
					Bundle data = msg.getData();
					int resultFlag = msg.what;
					if(resultFlag == LesConst.YES) {
						addItemContactsDialogView.cancel();
						if(!Utils.isNullOrEmpty(phoneSave)) {
							proPhoneView.setTag(phoneSave);
							proPhoneView.setVisibility(View.VISIBLE);					
						}
						if(!Utils.isNullOrEmpty(weixinSave)) {
							proWeixinView.setTag(weixinSave);
							proWeixinView.setVisibility(View.VISIBLE);					
						}
						if(!Utils.isNullOrEmpty(qqSave)) {
							proQqView.setTag(qqSave);
							proQqView.setVisibility(View.VISIBLE);					
						}
						proContactsBoxView.setVisibility(View.VISIBLE);
					}
					else {
						// A LOGGED_IN entry in the reply means the session is not valid, so the
						// login window opens and no error toast is shown.
						String error500 = data.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(error500)) {
							popupLoginWindow(null);
							return;
						}
						error500 = data.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(ProductActivity.this, error500, Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(ProductActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		postReportDataHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					if(resultFlag == LesConst.YES) {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.flag_posted), Toast.LENGTH_SHORT).show();
					}
					else {
						String submitMsg = msg.getData().getString(LesConst.SUBMIT);
						Toast.makeText(ProductActivity.this, submitMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// Updates one review option after a vote. "review_type_info" arrives as "type#text#flag".
		// For example, "review_type_price_good#x#1" sets the priceGood view to the review_price_1
		// caption plus "・x" and highlights it.
		postReviewTypeDataHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {					
					int resultFlag = msg.what;
					
					Bundle data = msg.getData();					
					if(resultFlag == LesConst.YES) {
						String[] typeInfo = data.getString("review_type_info").split("#");
						String reviewType = typeInfo[0];
						String reviewDesc = typeInfo[1];
						String showReviewType = typeInfo[2];
						
						TextView reviewItem = null;
						String itemTxt = "";
						if("review_type_title_good".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.titleGood);
							itemTxt = getResources().getString(R.string.review_text_1)+"・"+reviewDesc;
						}
						else if("review_type_title_common".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.titleCommon);
							itemTxt = getResources().getString(R.string.review_text_2)+"・"+reviewDesc;
						}
						else if("review_type_title_beyond".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.titleBeyond);
							itemTxt = getResources().getString(R.string.review_text_3)+"・"+reviewDesc;
						}
						
						else if("review_type_desc_good".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.descGood);
							itemTxt = getResources().getString(R.string.review_text_1)+"・"+reviewDesc;
						}
						else if("review_type_desc_common".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.descCommon);
							itemTxt = getResources().getString(R.string.review_text_2)+"・"+reviewDesc;
						}
						else if("review_type_desc_beyond".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.descBeyond);
							itemTxt = getResources().getString(R.string.review_text_3)+"・"+reviewDesc;
						}
						
						else if("review_type_photo_good".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.photoGood);
							itemTxt = getResources().getString(R.string.review_text_1)+"・"+reviewDesc;
						}
						else if("review_type_photo_common".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.photoCommon);
							itemTxt = getResources().getString(R.string.review_text_2)+"・"+reviewDesc;
						}
						else if("review_type_photo_beyond".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.photoBeyond);
							itemTxt = getResources().getString(R.string.review_text_3)+"・"+reviewDesc;
						}
						
						else if("review_type_video_good".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.videoGood);
							itemTxt = getResources().getString(R.string.review_text_1)+"・"+reviewDesc;
						}
						else if("review_type_video_common".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.videoCommon);
							itemTxt = getResources().getString(R.string.review_text_2)+"・"+reviewDesc;
						}
						else if("review_type_video_beyond".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.videoBeyond);
							itemTxt = getResources().getString(R.string.review_text_3)+"・"+reviewDesc;
						}
						
						else if("review_type_price_good".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.priceGood);
							itemTxt = getResources().getString(R.string.review_price_1)+"・"+reviewDesc;
						}
						else if("review_type_price_not_good".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.priceNotGood);
							itemTxt = getResources().getString(R.string.review_price_2)+"・"+reviewDesc;
						}
						else if("review_type_price_beyond".equalsIgnoreCase(reviewType)) {
							reviewItem = (TextView)reviewDialogView.findViewById(R.id.priceBeyond);
							itemTxt = getResources().getString(R.string.review_price_3)+"・"+reviewDesc;
						}
						
						reviewItem.setText(itemTxt);					
						if(Utils.toIntValue(showReviewType) == 1) {
							reviewItem.setBackgroundResource(R.drawable.border_primary_btn_radius);
							reviewItem.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							reviewItem.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							reviewItem.setTextColor(getResources().getColor(R.color.dark_grey));
						}
					}
					else {
						Toast.makeText(ProductActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		// The SDK pay result is not trusted by itself. SDK_PAY_FLAG starts server polling for
		// paymentId, and SDK_CHECK_FLAG only shows its value in a toast.
		alipayHandler = new MessageHandler() {
    		@Override
			public void handleMessage(Message msg) {
				try {
    				switch (msg.what) {
                    case SDK_PAY_FLAG: {
                            // the payment result is confirmed by polling the server
                            scanAlipay();
                            break;
                        }

                        case SDK_CHECK_FLAG: {
                            Toast.makeText(ProductActivity.this, "检查结果为：" + msg.obj,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default:
                            break;
                    }  
    			}catch(Exception e) {
    		}
    	}
    };

		// A successful signature reply goes to alipaySigned, which launches the SDK payment. Any
		// other reply shows a toast.
		alipaySignHandler = new MessageHandler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					if (resultFlag == LesConst.YES){
						alipaySigned(data);
					}else
					{
						Toast.makeText(ProductActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				
				}catch(Exception e){
					
				}
		
			 }
		};
		
		// Polls until the server returns a payment record. An empty record, a failure or an
		// exception schedules another check, up to maxPayRespCheckTimes. When a record arrives, it
		// is verified and save() stores the contacts.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag == LesConst.YES) {
						String paymentInfo = data.getString("payment");
						if(Utils.isNullOrEmpty(paymentInfo)) {
							if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}
						}
						else {
							// Splits the record on VALUE_SP and compares its second and fourth
							// fields. If they differ, a warning dialog closes the screen and
							// nothing is saved.
							String[] payments = paymentInfo.split(LesConst.VALUE_SP);
							if(!(payments[1].equals(payments[3]))) {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：market_service").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ProductActivity.this.finish();
									}
								}).show();
								return;
							}
							
							save();
						}
					}
					else {
						if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}
				} catch (Exception e) {
					if(alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};
		
		// The same polling and record check as alipayRespHandler, for the WeChat payment. It also
		// shows a success toast before saving.
		wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int resultFlag = msg.what;
					Bundle data = msg.getData();
					if(resultFlag == LesConst.YES) {
						
						String paymentInfo = data.getString("payment");
						if(Utils.isNullOrEmpty(paymentInfo)) {
							if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}
						}
						else {
							String[] payments = paymentInfo.split(LesConst.VALUE_SP);
							if(!(payments[1].equals(payments[3]))) {
								new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：market_service").setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ProductActivity.this.finish();
									}
								}).show();
								return;
							}
							
							Toast.makeText(ProductActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
							save();
						}
					}
					else {		
						
						if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanWechatpay();
						}						
					}
				} catch (Exception e) {
					if(wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
		// Started last, once every Handler exists, because the thread posts replies to them.
		new PullThread().start();
	}
	
	/**
	 * Requests the listing with LesConst.TOP_30 as the size argument. If the request throws, the
	 * message stays unfilled and respHandler takes the failure path.
	 */
	private void pullData(Message message) {
		try {
			String resp = (new ShowShWS()).request(this, proId, LesConst.TOP_30);
			MsgWrapper.wrap(resp, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * These loaders run on PullThread, one after another, and each posts its own reply.
	 * LesConst.TOP_5 is the count passed for promotions.
	 */
	protected void loadAppPromotions() {
		try {
    		String resp = (new ShowTopItemsWS()).request(context, null, null, LesConst.TOP_5);
    		Message message = new Message();
    		MsgWrapper.wrap(resp, message);
    		promotionsHandler.sendMessage(message);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}	
	
	/**
	 * Requests ads for the given tag number with a count of 1. PullThread passes 0.
	 */
	protected void loadPntarAds(int tagNo) {
		try {
			String resp = (new LoadPntarAdsWS()).request(context, tagNo, 1);
    		Message message = new Message();
    		MsgWrapper.wrap(resp, message);
    		pntarAdsHandler.sendMessage(message);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Requests three items, but parseBchainAds only shows the first view its adapter builds.
	 */
	protected void loadBchainAds() {
		try {
			String resp = (new LoadBchainAdsWS()).request(context, 3);
    		Message message = new Message();
    		MsgWrapper.wrap(resp, message);
    		bchainAdsHandler.sendMessage(message);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Requests up to 20 items related to this listing.
	 */
	protected void loadRelItems() {
		try {
			String resp = (new LoadRelativeItemsWS()).request(context, proId, 20);
			Message message = new Message();
    		MsgWrapper.wrap(resp, message);
    		relItemsHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The "rl" value is a JSON array. Only the first built view goes into the ad box, and a JSON
	 * error leaves the box empty.
	 */
	private void parseBchainAds(Bundle data) {
		String rawList = data.getString("rl");				
		if(!Utils.isNullOrEmpty(rawList)) {
			try {
				JSONArray itemArr = new JSONArray(rawList);
				BchainAdsProductListAdapter adapter = new BchainAdsProductListAdapter(context, itemArr);
				adapter.addViews();
	    		List<View> dataList = adapter.getItems();
	    		if(dataList != null && dataList.size() > 0) {	    			
	    			bchainAdResultsBoxView.addView(dataList.get(0));		    			 					    			
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}				    		
		}	
	}
	
	/**
	 * Same as parseBchainAds, but uses the ad adapter and places the first view in the middle ad
	 * box.
	 */
	private void parsePntarAds(Bundle data) {
		String rawList = data.getString("rl");				
		if(!Utils.isNullOrEmpty(rawList)) {
			try {
				JSONArray itemArr = new JSONArray(rawList);
				AdsProductListAdapter adapter = new AdsProductListAdapter(context, itemArr, null);
				adapter.addViews();
	    		List<View> dataList = adapter.getItems();
	    		if(dataList != null && dataList.size() > 0) {	    			
	    			middleAdResultsBoxView.addView(dataList.get(0));		    			 					    			
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}				    		
		}	
	}
	
	/**
	 * Related items come under the "rrl" key and are laid out two per row by
	 * JsonColsProductListAdapter. Every built view is appended to the bottom list.
	 */
	private void parseRelItems(Bundle data) {
		String rawList = data.getString("rrl");				
		if(!Utils.isNullOrEmpty(rawList)) {
			try {
				JSONArray itemArr = new JSONArray(rawList);
				JsonColsProductListAdapter adapter = new JsonColsProductListAdapter(context, R.layout.list_item_2cols_box,
						itemArr, activityListener);
				adapter.addViews();
	    		List<View> dataList = adapter.getItems();
	    		if(dataList != null && dataList.size() > 0) {
	    			for(int i = 0; i < dataList.size(); i++) {	    			
	    				View view = dataList.get(i);
	    				bottomResultsBoxView.addView(view);
	    			}		    			 					    			
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}				    		
		}	
	}
	
	@SuppressLint("JavascriptInterface")
	private void printProInfo(String[] proAr) {
		String proTitle = Utils.decodeUTF8(proAr[1]);
		// The "new" box is shown when field 39 is 1, or otherwise when field 57 holds a newness
		// percentage, for example "90" plus the header text.
		int isNew = Utils.toIntValue(proAr[39]);
		
		if(isNew == 1) {
			proNewBoxView.setVisibility(View.VISIBLE);
		}
		else {
			String newPercentage = proAr[57].trim();
			if(!Utils.isNullOrEmpty(newPercentage)) {
				proNewTitleView.setText(newPercentage + getResources().getString(R.string.new_percentage_header));			
				proNewBoxView.setVisibility(View.VISIBLE);
			}
		}		
		proTitleView.setText(proTitle);
		
		String postTime = proAr[2];
		proPostTimeView.setText(postTime+ " 发布");
		
		posterId = proAr[3];
		String posterAuthor = Utils.decodeUTF8(proAr[4]);
		String posterPhoto = proAr[43];		
		proPosterView.setText(posterAuthor);
		proPosterView.setTag(posterId);
		posterPostsView.setTag(posterId);
		seeAllPostsView.setTag(posterId);
		loadImage(posterPhotoView, posterPhoto);
		posterPhotoView.setTag(posterId);
		
		// windowWidth is static, so it is measured once and reused by later instances to size the
		// detail WebView.
		if(windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		proDetail = Utils.decodeUTF8(proAr[5]);
		// Each link found in the detail text is replaced by its formatted form before the HTML is
		// cleaned.
		List<String> urls = Utils.parseUrlLink(proDetail);
		if(urls != null && urls.size() > 0) {
			for(String url : urls) {
				String gUrl = Utils.formatUrlLink(url);
				proDetail = proDetail.replace(url, gUrl);
			}
		}
		// The poster's markup is kept to a safe list (no scripts or event handlers), as the page runs JavaScript.
		proDetail = Jsoup.clean(proDetail, LesConst.WEBSITE_ROOT, Safelist.relaxed());
		// The CSS is added after cleaning. The WebView loads with WEBSITE_ROOT as its base URL, so
		// relative image paths resolve against the site.
		proDetail = Utils.addCss(proDetail);		
		initCommonWebView(proTextView, windowWidth);
		proTextView.loadDataWithBaseURL(LesConst.WEBSITE_ROOT, proDetail, LesConst.TEXT_HTML, LesConst.UTF_8, null);
	    // The name "imagelistener" must match the window.imagelistener call that
	    // addImageClickListner injects once the page has loaded.
	    proTextView.addJavascriptInterface(new JavascriptInterface(this, ""+proId, proDetail),  "imagelistener");
	    proTextView.setWebViewClient(new WebViewClientMonitor());
		
		String proTags = Utils.decodeUTF8(proAr[6]);	
		proTagsBoxView.setText(proTags);
		
		String proReadsCount = proAr[7];    				
		proReadsCountView.setText(proReadsCount);
		if(liked) {
			proLikeIconView.setImageResource(R.drawable.good_red);
		}
		// The like and favourite counts from fields 8 and 10 become the baselines for the later
		// comparisons in likeShHandler and addShToFavHandler.
		proLikeCount = Utils.toIntValue(proAr[8]);
		proLikesCountView.setText(""+proLikeCount);			
		proStatsView.setVisibility(View.VISIBLE);
		
		proCommentCount = Utils.toIntValue(proAr[9]);
		if(proCommentCount > 0) {
			repliesCountView.setText("" + proCommentCount);
			repliesCountView.setVisibility(View.VISIBLE);
		}
		
		if(faved) {
			favIconView.setImageResource(R.drawable.ilove_on);
			favTextView.setText(getResources().getString(R.string.faved));
			favTextView.setTextColor(getResources().getColor(R.color.red));
		}
		proFavCount = Utils.toIntValue(proAr[10]);
		
		proFooterView.setVisibility(View.VISIBLE);						
					
		// Price display and the order price both depend on this field. When it is empty, neither
		// price view is shown and priceLst stays "".
		priceLstSet = Utils.decodeUTF8(proAr[11]).trim();
		if(!Utils.isNullOrEmpty(priceLstSet)) {

			priceLst = Utils.parsePrices(priceLstSet);
		    
			shPricesView.setText(priceLst);
			shPricesView.setVisibility(View.VISIBLE);	
			
			buyPriceView.setText(priceLst);
			buyPriceView.setVisibility(View.VISIBLE);	
		}
					
		String proCatTitle = Utils.decodeUTF8(proAr[12]).trim();	
		if(!Utils.isNullOrEmpty(proCatTitle)) {
			proCatTitleView.setText(proCatTitle);
		}	
		
		String proLocHeader = Utils.decodeUTF8(proAr[20]).trim();	
		if(!Utils.isNullOrEmpty(proLocHeader)) {
			proLocHeaderView.setText(proLocHeader);
			proLocHeaderView.setVisibility(View.VISIBLE);
		}
		
		String proLoc = Utils.decodeUTF8(proAr[13]).trim();	
		if(!Utils.isNullOrEmpty(proLoc)) {
			shLocView.setText(proLoc);
			shLocView.setVisibility(View.VISIBLE);
		}
		
		String proNeighbor = Utils.decodeUTF8(proAr[14]).trim();
		if(!Utils.isNullOrEmpty(proNeighbor)) {
			shNeighborView.setText(proNeighbor);
			shNeighborView.setVisibility(View.VISIBLE);
		}
		
		String rawContactPhone = proAr[15].trim();
		String rawContactWeixin = proAr[16].trim();
		if(!Utils.isNullOrEmpty(rawContactPhone)) {			
			Utils.isNullOrEmpty(rawContactWeixin);
		}
		
		String recomandDesc = proAr[55].trim();
		if(!Utils.isNullOrEmpty(recomandDesc)) {
			recommendHeaderView.setVisibility(View.VISIBLE);
			recommendDescView.setVisibility(View.VISIBLE);
			recommendDescView.setText(Utils.decodeUTF8(recomandDesc));
		}
		// When both texts exist, the recommendation text is shown first and the trade-reason text
		// stays hidden until its header is tapped. When only the trade reason exists, its text is
		// shown directly.
		String tradeReasonDesc = proAr[63].trim();
		if(!Utils.isNullOrEmpty(tradeReasonDesc)) {
			tradeReasonHeaderView.setVisibility(View.VISIBLE);
			if(Utils.isNullOrEmpty(recomandDesc)) {
				tradeReasonDescView.setVisibility(View.VISIBLE);
			}
			tradeReasonDescView.setText(Utils.decodeUTF8(tradeReasonDesc));
		}
		
		// The left-rounded highlight goes to the recommend header whenever a recommendation
		// exists, and to the trade-reason header only when it is the sole text.
		if((!Utils.isNullOrEmpty(recomandDesc)) || (!Utils.isNullOrEmpty(tradeReasonDesc))) {
			if(((!Utils.isNullOrEmpty(recomandDesc)) && (!Utils.isNullOrEmpty(tradeReasonDesc))) ||
					(!Utils.isNullOrEmpty(recomandDesc))) {
				recommendHeaderView.setBackgroundResource(R.drawable.border_light_grey_left_radius);
			}
			else {
				if(!Utils.isNullOrEmpty(tradeReasonDesc)) {
					tradeReasonHeaderView.setBackgroundResource(R.drawable.border_light_grey_left_radius);
				}
			}
			
			proTradeNoteBoxView.setVisibility(View.VISIBLE);
		}
				
		// 0 blocks buy, bargain and contact; -1 triggers the guarantee prompts near the end of
		// this method.
		onShelf = Utils.toIntValue(proAr[21]);
		
		isBizMember = Utils.toIntValue(proAr[25]);
		isAdderBizMember = Utils.toIntValue(proAr[27]);
		isAdderBizMembershipExpired = Utils.toIntValue(proAr[28]);
		
		// Phone comes from field 30, WeChat from 29 and QQ from 89. Each non-empty value is stored
		// in its row's tag, which the dial and copy handlers read.
		contactPhone = Utils.toStringValue(proAr[30], "");
		if(!Utils.isNullOrEmpty(contactPhone)) {
			proPhoneView.setTag(contactPhone);
			proPhoneView.setVisibility(View.VISIBLE);
		}
		
		contactWeixin = Utils.toStringValue(proAr[29], "");
		if(!Utils.isNullOrEmpty(contactWeixin)) {
			proWeixinView.setTag(contactWeixin);
			proWeixinView.setVisibility(View.VISIBLE);
		}
		
		contactQq = Utils.toStringValue(proAr[89], "");
		if(!Utils.isNullOrEmpty(contactQq)) {
			proQqView.setTag(contactQq);
			proQqView.setVisibility(View.VISIBLE);
		}
		
		if(!Utils.isNullOrEmpty(contactPhone) || !Utils.isNullOrEmpty(contactWeixin) || !Utils.isNullOrEmpty(contactQq)) {
			proContactsBoxView.setVisibility(View.VISIBLE);
		}
		
		v2BizId = Utils.toLongValue(proAr[52], 0);
		isShop = Utils.toIntValue(proAr[41], 0);
		isShopExpired = Utils.toIntValue(proAr[42], 0);
		
		if(v2BizId != 0) {
			proShopTagView.setVisibility(View.VISIBLE);
			
			proShopTagView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					
					Bundle data = new Bundle();
					data.putString("biz_id", ""+v2BizId);				
					Intent intent = new Intent(context, BizActivity.class);
					intent.putExtras(data);
					startActivity(intent);				
				}
			});
		}
		
		isHot = Utils.toIntValue(proAr[44], 0);
		if(isHot == 1) {
			proHotTagView.setVisibility(View.VISIBLE);
		}
		
		int posterVerified = Utils.toIntValue(proAr[45], 0);
		if(posterVerified == 1) {
			posterVerifiedTagView.setVisibility(View.VISIBLE);
		}
		
		// The owner with neither phone nor WeChat set gets the add-contacts dialog.
		// PullPrepayThread starts first so that a WeChat pay id can be ready if they choose to
		// pay.
		if(Utils.toLongValue(posterId) == AppConst.userState.getUserId() && Utils.isNullOrEmpty(contactWeixin) && Utils.isNullOrEmpty(contactPhone)) {
			// the poster has no contacts yet: ask to add them
			new PullPrepayThread().start();
			popupAddItemContactsDialog();
		}
		
		int userNameUnlocked = Utils.toIntValue(proAr[46], 0);
		itemCircles = proAr[49].trim();
		profileCircleJoined = Utils.toIntValue(proAr[50]);		
		
		// The unlock link is shown only to the owner, and only when field 46 is 0.
		if(Utils.toLongValue(posterId) == AppConst.userState.getUserId() && userNameUnlocked == 0) {
			userNameUnlockView.setVisibility(View.VISIBLE);
		}
		
		// A viewer outside the listing's circles must join or leave. The dialog's buttons both
		// close this screen.
		if(!Utils.isNullOrEmpty(itemCircles) && profileCircleJoined == 0) {
			showInfoBody = 0;
			popupJoinCircleComfirmDialog();
		}
		
		String guarantee = Utils.toStringValue(proAr[47], "").trim();				
		if(!Utils.isNullOrEmpty(guarantee)) {
			proGuaranteeTagView.setVisibility(View.VISIBLE);
		}
		
		Utils.toIntValue(proAr[51]);
		if(!Utils.isNullOrEmpty(contactPhone) || !Utils.isNullOrEmpty(contactWeixin) || !Utils.isNullOrEmpty(contactQq)) {
    		transactionNoticeView.setText(getResources().getString(R.string.transaction_contact_notice));
    		proContactsTagView.setVisibility(View.VISIBLE);
    	}
		
		// A non-empty video URL shows the video box with a preview loaded from that URL.
		String proVideo = proAr[54].trim();
		if(!Utils.isNullOrEmpty(proVideo)) {
			setProVideo(proVideo);
		}
		
		String pricesOri = proAr[56].trim();
		if(!Utils.isNullOrEmpty(pricesOri)) {
			proPricesOriView.setText(getResources().getString(R.string.money_rmb) + pricesOri);
			proPricesOriView.setVisibility(View.VISIBLE);
		}
		
		proInventory = Utils.toIntValue(proAr[23]);
		String proDeliveryFee = proAr[24];
		
		// Auctions replace the bargain and buy boxes with the bid and info boxes. Field 83 equal
		// to 0 appends add_sign to the latest bid text.
		itemType = proAr[31];
		if("auction".equals(itemType)) {
			
			String auctionBeginsDate = proAr[61].trim();
			String auctionBeginsTime = proAr[59].trim();
			String auctionEndsDate = proAr[62].trim();
			String auctionEndsTime = proAr[60].trim();
			String auctionStepPrice = proAr[58].trim();			
			beforeAfter = Utils.toIntValue(proAr[64]);
			String auctionAfter = proAr[65].trim();
			String auctionLatestBid = proAr[67].trim();
			
			int hasAuctionStarted = Utils.toIntValue(proAr[83]);
			if(hasAuctionStarted == 0) {
				auctionNowView.setText(getResources().getString(R.string.auction_now));
				auctionPriceLatestView.setText(getResources().getString(R.string.money_rmb) + auctionLatestBid + getResources().getString(R.string.add_sign));
			}
			else {
				auctionPriceLatestView.setText(getResources().getString(R.string.money_rmb) + auctionLatestBid);
			}
			
			proAuctionBoxView.setVisibility(View.VISIBLE);
			beginsDateTextView.setText(auctionBeginsDate);
			beginsTimeTextView.setText(auctionBeginsTime);
			endsDateTextView.setText(auctionEndsDate);
			endsTimeTextView.setText(auctionEndsTime);
			stepPriceTextView.setText(getResources().getString(R.string.money_rmb) + auctionStepPrice);
		    
		    auctionBoxView.setVisibility(View.VISIBLE);
			auctionInfoBoxView.setVisibility(View.VISIBLE);
			// 0 shows the begins_to_now header, 1 the ends_from_now header, and 2 the
			// begins_ends_header header. For 0 and 1, after_header is added to field 65; for 2,
			// field 65 is shown alone.
			if(beforeAfter == 0) {
				auctionInfoHeaderView.setText(getResources().getString(R.string.begins_to_now));
				auctionInfoTextView.setText(auctionAfter + getResources().getString(R.string.after_header));
			}
			else if(beforeAfter == 1) {
				auctionInfoHeaderView.setText(getResources().getString(R.string.ends_from_now));
				auctionInfoTextView.setText(auctionAfter + getResources().getString(R.string.after_header));
			}
			else if(beforeAfter == 2) {
				auctionInfoHeaderView.setText(getResources().getString(R.string.begins_ends_header));
				auctionInfoTextView.setText(auctionAfter);
			}
		}
		else {			
			barginBoxView.setVisibility(View.VISIBLE);
			buyBoxView.setVisibility(View.VISIBLE);
		}
		
		// A fee that converts to 0 shows free delivery. Any other value is shown as entered, for
		// example "运费 8".
		if(Utils.toDoubleValue(proDeliveryFee) == 0d) {
			proDeliveryFeeView.setText("包邮");
		}
		else {
			proDeliveryFeeView.setText("运费 " + proDeliveryFee);
		}
		
		if(proInventory <= 0) {
			proInventoryView.setText("库存 0");
		}
		else {
			proInventoryView.setText("库存 " + proInventory);
		}
		
		// Fields 68 to 82 hold the fifteen "label_flag" review options, which the review dialog
		// shows the first time it is opened.
		titleGood = proAr[68];
		titleCommon = proAr[69];
		titleBeyond = proAr[70];
		
		descGood = proAr[71];
		descCommon = proAr[72];
		descBeyond = proAr[73];
		
		videoGood = proAr[74];
		videoCommon = proAr[75];
		videoBeyond = proAr[76];
		
		photoGood = proAr[77];
		photoCommon = proAr[78];
		photoBeyond = proAr[79];
		
		priceGood = proAr[80];
		priceNotGood = proAr[81];
		priceBeyond = proAr[82];
		
		// Field 84 equal to 1 starts the follow button in its followed style.
		int isFollowedAds = Utils.toIntValue(proAr[84]);
		if(isFollowedAds == 1) {
			followBtnView.setText(getResources().getString(R.string.follow_added));
			followBtnView.setBackgroundResource(R.drawable.border_light_grey);
			followBtnView.setTextColor(getResources().getColor(R.color.dark_grey));
		}
		
		Utils.setStarImage(proAr[86], itemStarsBoxView);
		
		// For a listing with onShelf -1, the owner who has neither a deposit payment (field 87)
		// nor a guarantee is asked to pay. Everyone else sees a notice whose close button leaves
		// the screen.
		String depPay = proAr[87];
		if(onShelf == -1) {
			if(Utils.toLongValue(posterId) == AppConst.userState.getUserId() && 
					(Utils.isNullOrEmpty(depPay)) && (Utils.isNullOrEmpty(guarantee))) {
				popupPayGuranteeComfirmDialog();
			}
			else {
				popupNotSecureComfirmDialog();
			}
		}
		
		// Only the first price of field 88 is kept. sendBarginMsg uses it as the upper limit for
		// "buy" items and as the lower limit for other non-auction items.
		boundaryPriceLstSet = Utils.decodeUTF8(proAr[88]).trim();
		if(!Utils.isNullOrEmpty(boundaryPriceLstSet)) {
			boundaryPriceLst = Utils.parseFirstPrice(boundaryPriceLstSet);
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fetches the listing first and posts it so that the page renders, then loads promotions, ads
	 * and related items in turn on the same thread.
	 */
	class PullThread extends Thread {
		@Override
		public void run() {
			// The thread gets a Looper for code that needs one. quitSafely is called before
			// loop(), so loop() handles any messages already due and then returns, which lets the
			// thread end.
			Looper.prepare();    
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
			
			loadAppPromotions();
			loadPntarAds(0);
			loadRelItems();
			Looper.myLooper().quitSafely();
			Looper.loop();
		}		 
	}	
	
	/**
	 * Fetches the prepay record off the UI thread and hands it to prepayRespHandler.
	 */
	class PullPrepayThread extends Thread {
		@Override
		public void run() {
			Message message = new Message();
			pullPrepayData(message);
			prepayRespHandler.sendMessage(message);
		}		 
	}		
	
	/**
	 * Adds up to the first five photos as full-width rows. Each row opens the gallery at its own
	 * index; for example, the third row passes start "2".
	 */
	private void listProBigPhotos(String photos) {
		if(Utils.isNullOrEmpty(photos)) {
			return;
		}
		proBigPhotosBoxView.setVisibility(View.VISIBLE);
		String[] photoUrls = photos.split(LesConst.OBJECT_SP);
		for(int i = 0; i < BIG_PHOTOS_LIST_SIZE && i < photoUrls.length; i++) {	
			View view = View.inflate(ProductActivity.this, R.layout.row_img_box, null);

			ImageView photoView = (ImageView)view.findViewById(R.id.itemPhoto);
			String photoUrl = photoUrls[i];
			loadImage(photoView, LesConst.WEBSITE_ROOT + photoUrl);
			// The loop index is copied into a final variable because the click listener needs a
			// fixed value for each row.
			final int s = i;
			photoView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					
					Bundle data = new Bundle();
					data.putString("pro_id", proId + "");
					data.putString("start", s + "");
					
					Intent intent = new Intent(ProductActivity.this, ProductPhotoGalleryActivity.class);
					intent.putExtras(data);
					startActivity(intent);				
				}
			});
			
			proBigPhotosBoxView.addView(view,i);
		}		
	} 
	
	/**
	 * Glide loads a preview into the video tile from the video URL, and tapping the tile opens
	 * ItemVideoGalleryActivity with that URL.
	 */
	private void setProVideo(final String proVideo) {
		Glide.with(this).load(proVideo).into(videoItemView);
		videoItemBoxView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle data = new Bundle();
				data.putString("video_url", proVideo);
				
				Intent intent = new Intent(ProductActivity.this, ItemVideoGalleryActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			}
		});
		proVideosBoxView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Lays out photos from index 5 on, three per row. With 10 photos, row 0 uses indexes 5, 6 and
	 * 7, and row 1 uses 8 and 9, with its third slot hidden because 10 is not below the length.
	 * Each tile opens the gallery at its own index.
	 */
	private void listProThumbPhotos(String photos) {
		if(Utils.isNullOrEmpty(photos)) {
			return;
		}
		
		String[] photoUrls = photos.split(LesConst.OBJECT_SP);
		final int restPhotoCount = photoUrls.length - BIG_PHOTOS_LIST_SIZE;
		if(restPhotoCount > 0) {
			proPhotosBoxView.setVisibility(View.VISIBLE);
			int rowSize = Utils.calRowSize(restPhotoCount, THUMB_PHOTOS_COLUMN_SIZE);
			for(int i = 0; i < rowSize; i++) {					
				View view = View.inflate(ProductActivity.this, R.layout.row_3cols_box, null);
				
				ImageView photo1View = (ImageView)view.findViewById(R.id.itemPhoto1);
				// The first slot of row i is 5 + 3·i, so row 2 starts at index 11.
				int index1Temp = BIG_PHOTOS_LIST_SIZE + i * THUMB_PHOTOS_COLUMN_SIZE;
				String photoUrl1 = photoUrls[index1Temp];
				loadImage(photo1View, LesConst.WEBSITE_ROOT + photoUrl1);
				final int index1 = index1Temp;
				photo1View.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						
						Bundle data = new Bundle();
						data.putString("pro_id", proId + "");
						data.putString("start", index1 + "");
						
						Intent intent = new Intent(ProductActivity.this, ProductPhotoGalleryActivity.class);
						intent.putExtras(data);
						startActivity(intent);				
					}
				});
				ImageView photo2View = (ImageView)view.findViewById(R.id.itemPhoto2);
				int index2Temp = index1Temp + 1;
				// Empty slots are made INVISIBLE rather than GONE, so a short last row keeps the
				// column widths.
				if(photoUrls.length <= index2Temp) {
					photo2View.setVisibility(View.INVISIBLE);
				}
				else {
					String photoUrl2 = photoUrls[index2Temp];
					loadImage(photo2View, LesConst.WEBSITE_ROOT + photoUrl2);
					photo2View.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							
							Bundle data = new Bundle();
							data.putString("pro_id", proId + "");
							data.putString("start", index2Temp + "");
							
							Intent intent = new Intent(ProductActivity.this, ProductPhotoGalleryActivity.class);
							intent.putExtras(data);
							startActivity(intent);				
						}
					});
				}
				ImageView photo3View = (ImageView)view.findViewById(R.id.itemPhoto3);
				int index3Temp = index1Temp + 2;				
				if(photoUrls.length <= index3Temp) {
					photo3View.setVisibility(View.INVISIBLE);
				}
				else {
					String photoUrl3 = photoUrls[index3Temp];
					loadImage(photo3View, LesConst.WEBSITE_ROOT + photoUrl3);
					final int index3 = index3Temp;
					photo3View.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							
							Bundle data = new Bundle();
							data.putString("pro_id", proId + "");
							data.putString("start", index3 + "");
							
							Intent intent = new Intent(ProductActivity.this, ProductPhotoGalleryActivity.class);
							intent.putExtras(data);
							startActivity(intent);				
						}
					});
				}
				proPhotosBoxView.addView(view,i);
			}		
		}		
	}
	
	/**
	 * Shows the first comments from the detail reply in their order. "More" appears when the total
	 * count is higher than the number of comments received.
	 */
	private void listProComments(String comments) {
		if(Utils.isNullOrEmpty(comments)) {
			return;
		}
		commentListBoxView.setVisibility(View.VISIBLE);
		String[] commentAr = comments.split(LesConst.OBJECT_SP);
		if(proCommentCount > commentAr.length) {
			moreCommentsView.setVisibility(View.VISIBLE);
		}
		
		ProductCommentItemAdapter adapter = new ProductCommentItemAdapter(context, activityListener, commentAr);
		ArrayList<View> dataList = adapter.getViews();
		if(dataList != null && dataList.size() > 0) {
	    	for(int i = 0; i < dataList.size(); i++) {	    			
				View view = dataList.get(i);
				commentListBoxView.addView(view,i);
			}		    			 					    			
    	}	
	} 
	
	/**
	 * Wraps one comment record in the list adapter and places its view at position 0, so the
	 * newest comment shows first.
	 */
	private void insertCommentView(String comment) {
		if(Utils.isNullOrEmpty(comment)) {
			return;
		}
		commentListBoxView.setVisibility(View.VISIBLE);
		String[] commentAr = {comment};
		
		ProductCommentItemAdapter adapter = new ProductCommentItemAdapter(context, activityListener, commentAr);
		ArrayList<View> dataList = adapter.getViews();
		if(dataList != null && dataList.size() > 0) {
			commentListBoxView.addView(dataList.get(0), 0);
    	}	
	}
	
	/**
	 * One listener serves this screen, its dialogs and the adapter rows, and branches on the view
	 * id. Row views carry their ids, such as user or comment ids, in their tags.
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {		
		@Override
		public void onClick(View view) {		
			if(R.id.backBtn == view.getId()) {				
				back();				
			}
			else if(R.id.seeAllPosts == view.getId()) {
				String userId = view.getTag().toString();
				
				Bundle data = new Bundle();
				data.putString("user_id", userId);
				Intent intent = new Intent(ProductActivity.this, UserHomeActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			}
			else if(R.id.followBtn == view.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					followUser();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.contactProPoster == view.getId()) {
				msgSeller();
			}
			else if(R.id.cancelBtn == view.getId()) {
				if(sendMsgDialogView != null) {
					sendMsgDialogView.dismiss();
				}
			}
			else if(R.id.finishBtn == view.getId()) {
				sendMsg();
			}		
			else if(R.id.searchBtnBox == view.getId()) {
				Intent intent = new Intent(ProductActivity.this, SearchHintActivity.class);
		   	    startActivity(intent);
			}
			else if(R.id.settingsBox == view.getId() || R.id.shareBtn == view.getId()) {
				itemId = proId + "";
				title = proTitleView.getText().toString();
			    String url = LesConst.WEBSITE_ROOT + "pntarws/ws/bc/_h5sh?pro_id=" + proId;
			    description ="「二手集闲置推荐」" + title + " " + url;
			    
			    if (!Utils.isNullOrEmpty(proPhotos)) {
			    	String[] photoUrls = proPhotos.split(LesConst.OBJECT_SP);
					imageUrl = LesConst.WEBSITE_ROOT + photoUrls[0];
				}
			    shareProduct();
			}
			else if(R.id.replyBtn == view.getId()) {
				if(commentListBoxView.getChildCount()>0) {
					scrollBoxView.scrollTo(0, 400);
				}
			}		
			else if(R.id.writeReviewBox == view.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					// The review dialog is built and filled only on its first opening. After that,
					// postReviewTypeDataHandler updates single options and later openings reuse
					// the dialog.
					if(reviewDialogView == null) {
						View commentContainer = LayoutInflater.from(context).inflate(R.layout.review_window, null);						
						reviewDialogView = new TransparentDialog(context, commentContainer);
						
						ImageView closeReviewTab = (ImageView) reviewDialogView.findViewById(R.id.closeReviewTab);
						closeReviewTab.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								reviewDialogView.cancel();						
							}
						});
						TextView titleGoodView = (TextView)reviewDialogView.findViewById(R.id.titleGood);
						titleGoodView.setOnClickListener(activityListener);	
						// For example, a titleGood of "3_0" shows review_text_1 plus "・3" in the
						// grey style.
						String[] titleGoodAr = titleGood.split("_");
						titleGoodView.setText(getResources().getString(R.string.review_text_1)+"・"+titleGoodAr[0]);
						if(Utils.toIntValue(titleGoodAr[1]) == 1) {
							titleGoodView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							titleGoodView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							titleGoodView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							titleGoodView.setTextColor(getResources().getColor(R.color.dark_grey));
						}						
						TextView titleCommonView = (TextView)reviewDialogView.findViewById(R.id.titleCommon);
						titleCommonView.setOnClickListener(activityListener);	
						String[] titleCommonAr = titleCommon.split("_");
						titleCommonView.setText(getResources().getString(R.string.review_text_2)+"・"+titleCommonAr[0]);
						if(Utils.toIntValue(titleCommonAr[1]) == 1) {
							titleCommonView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							titleCommonView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							titleCommonView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							titleCommonView.setTextColor(getResources().getColor(R.color.dark_grey));
						}						
						TextView titleBeyondView = (TextView)reviewDialogView.findViewById(R.id.titleBeyond);
						titleBeyondView.setOnClickListener(activityListener);	
						String[] titleBeyondAr = titleBeyond.split("_");
						titleBeyondView.setText(getResources().getString(R.string.review_text_3)+"・"+titleBeyondAr[0]);
						if(Utils.toIntValue(titleBeyondAr[1]) == 1) {
							titleBeyondView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							titleBeyondView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							titleBeyondView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							titleBeyondView.setTextColor(getResources().getColor(R.color.dark_grey));
						}						
						
						TextView descGoodView = (TextView)reviewDialogView.findViewById(R.id.descGood);
						descGoodView.setOnClickListener(activityListener);	
						String[] descGoodAr = descGood.split("_");
						descGoodView.setText(getResources().getString(R.string.review_text_1)+"・"+descGoodAr[0]);
						if(Utils.toIntValue(descGoodAr[1]) == 1) {
							descGoodView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							descGoodView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							descGoodView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							descGoodView.setTextColor(getResources().getColor(R.color.dark_grey));
						}						
						TextView descCommonView = (TextView)reviewDialogView.findViewById(R.id.descCommon);
						descCommonView.setOnClickListener(activityListener);	
						String[] descCommonAr = descCommon.split("_");
						descCommonView.setText(getResources().getString(R.string.review_text_2)+"・"+descCommonAr[0]);
						if(Utils.toIntValue(descCommonAr[1]) == 1) {
							descCommonView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							descCommonView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							descCommonView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							descCommonView.setTextColor(getResources().getColor(R.color.dark_grey));
						}						
						TextView descBeyondView = (TextView)reviewDialogView.findViewById(R.id.descBeyond);
						descBeyondView.setOnClickListener(activityListener);
						String[] descBeyondAr = descBeyond.split("_");
						descBeyondView.setText(getResources().getString(R.string.review_text_3)+"・"+descBeyondAr[0]);
						if(Utils.toIntValue(descBeyondAr[1]) == 1) {
							descBeyondView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							descBeyondView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							descBeyondView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							descBeyondView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
						
						TextView photoGoodView = (TextView)reviewDialogView.findViewById(R.id.photoGood);
						photoGoodView.setOnClickListener(activityListener);	
						String[] photoGoodAr = photoGood.split("_");
						photoGoodView.setText(getResources().getString(R.string.review_text_1)+"・"+photoGoodAr[0]);
						if(Utils.toIntValue(photoGoodAr[1]) == 1) {
							photoGoodView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							photoGoodView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							photoGoodView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							photoGoodView.setTextColor(getResources().getColor(R.color.dark_grey));
						}						
						TextView photoCommonView = (TextView)reviewDialogView.findViewById(R.id.photoCommon);
						photoCommonView.setOnClickListener(activityListener);	
						String[] photoCommonAr = photoCommon.split("_");
						photoCommonView.setText(getResources().getString(R.string.review_text_2)+"・"+photoCommonAr[0]);
						if(Utils.toIntValue(photoCommonAr[1]) == 1) {
							photoCommonView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							photoCommonView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							photoCommonView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							photoCommonView.setTextColor(getResources().getColor(R.color.dark_grey));
						}						
						TextView photoBeyondView = (TextView)reviewDialogView.findViewById(R.id.photoBeyond);
						photoBeyondView.setOnClickListener(activityListener);	
						String[] photoBeyondAr = photoBeyond.split("_");
						photoBeyondView.setText(getResources().getString(R.string.review_text_3)+"・"+photoBeyondAr[0]);
						if(Utils.toIntValue(photoBeyondAr[1]) == 1) {
							photoBeyondView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							photoBeyondView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							photoBeyondView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							photoBeyondView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
						
						TextView videoGoodView = (TextView)reviewDialogView.findViewById(R.id.videoGood);
						videoGoodView.setOnClickListener(activityListener);	
						String[] videoGoodAr = videoGood.split("_");
						videoGoodView.setText(getResources().getString(R.string.review_text_1)+"・"+videoGoodAr[0]);
						if(Utils.toIntValue(videoGoodAr[1]) == 1) {
							videoGoodView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							videoGoodView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							videoGoodView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							videoGoodView.setTextColor(getResources().getColor(R.color.dark_grey));
						}						
						TextView videoCommonView = (TextView)reviewDialogView.findViewById(R.id.videoCommon);
						videoCommonView.setOnClickListener(activityListener);	
						String[] videoCommonAr = videoCommon.split("_");
						videoCommonView.setText(getResources().getString(R.string.review_text_2)+"・"+videoCommonAr[0]);
						if(Utils.toIntValue(videoCommonAr[1]) == 1) {
							videoCommonView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							videoCommonView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							videoCommonView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							videoCommonView.setTextColor(getResources().getColor(R.color.dark_grey));
						}						
						TextView videoBeyondView = (TextView)reviewDialogView.findViewById(R.id.videoBeyond);
						videoBeyondView.setOnClickListener(activityListener);	
						String[] videoBeyondAr = videoBeyond.split("_");
						videoBeyondView.setText(getResources().getString(R.string.review_text_3)+"・"+videoBeyondAr[0]);
						if(Utils.toIntValue(videoBeyondAr[1]) == 1) {
							videoBeyondView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							videoBeyondView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							videoBeyondView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							videoBeyondView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
						
						TextView priceGoodView = (TextView)reviewDialogView.findViewById(R.id.priceGood);
						priceGoodView.setOnClickListener(activityListener);	
						String[] priceGoodAr = priceGood.split("_");
						priceGoodView.setText(getResources().getString(R.string.review_price_1)+"・"+priceGoodAr[0]);

						if(Utils.toIntValue(priceGoodAr[1]) == 1) {
							priceGoodView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							priceGoodView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							priceGoodView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							priceGoodView.setTextColor(getResources().getColor(R.color.dark_grey));
						}

						TextView priceNotGoodView = (TextView)reviewDialogView.findViewById(R.id.priceNotGood);
						priceNotGoodView.setOnClickListener(activityListener);	
						String[] priceNotGoodAr = priceNotGood.split("_");
						priceNotGoodView.setText(getResources().getString(R.string.review_price_2)+"・"+priceNotGoodAr[0]);
						if(Utils.toIntValue(priceNotGoodAr[1]) == 1) {
							priceNotGoodView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							priceNotGoodView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							priceNotGoodView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							priceNotGoodView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
						
						TextView priceBeyondView = (TextView)reviewDialogView.findViewById(R.id.priceBeyond);
						priceBeyondView.setOnClickListener(activityListener);	
						String[] priceBeyondAr = priceBeyond.split("_");
						priceBeyondView.setText(getResources().getString(R.string.review_price_3)+"・"+priceBeyondAr[0]);
						if(Utils.toIntValue(priceBeyondAr[1]) == 1) {
							priceBeyondView.setBackgroundResource(R.drawable.border_primary_btn_radius);
							priceBeyondView.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							priceBeyondView.setBackgroundResource(R.drawable.border_only_light_gray_radius);
							priceBeyondView.setTextColor(getResources().getColor(R.color.dark_grey));
						}
					}			
					reviewDialogView.getWindow().setWindowAnimations(R.style.share_animation);
					reviewDialogView.show();				
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.favItemBox == view.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					favSh();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.likesBox == view.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					likeSh();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.bannerAd1 == view.getId()) {
				Intent intent = new Intent(ProductActivity.this, AboutShopActivity.class);
				startActivity(intent);
			}
			else if(R.id.pntarNoticeBox == view.getId()) {
				ProductActivity.launchApp(ProductActivity.this.context, "com.pntar", LesConst.WEBSITE_ROOT + "download/app/android/Pntar.apk?ran=" + System.currentTimeMillis()); 
			}
			else if(R.id.userNameUnlock == view.getId()) {
				Intent intent = new Intent(ProductActivity.this, OpenMembershipActivity.class);
				startActivity(intent);				  	  
			}
			else if(R.id.contactSeller == view.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					contactSeller();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.proContactsTag == view.getId()) {
				// The contacts dialog is built once. Each tab's visibility copies its contact row
				// at that moment, so contacts saved later are not added to tabs of a dialog that
				// already exists.
				if(contactsDialogView == null) {
					View commentContainer = LayoutInflater.from(context).inflate(R.layout.contacts_window, null);						
					contactsDialogView = new TransparentDialog(context, commentContainer);
					
					ImageView closeTab = (ImageView) contactsDialogView.findViewById(R.id.closeTab);
					closeTab.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							contactsDialogView.cancel();						
						}
					});		
					
					TextView tabProPhoneView = (TextView)contactsDialogView.findViewById(R.id.tabProPhone);
					tabProPhoneView.setOnClickListener(activityListener);
					if(proPhoneView.getVisibility() == View.VISIBLE) {
						tabProPhoneView.setVisibility(View.VISIBLE);
					}
					
					TextView tabProWeixinView = (TextView)contactsDialogView.findViewById(R.id.tabProWeixin);
					tabProWeixinView.setOnClickListener(activityListener);
					if(proWeixinView.getVisibility() == View.VISIBLE) {
						tabProWeixinView.setVisibility(View.VISIBLE);
					}		
					
					TextView tabProQqView = (TextView)contactsDialogView.findViewById(R.id.tabProQq);
					tabProQqView.setOnClickListener(activityListener);
					if(proQqView.getVisibility() == View.VISIBLE) {
						tabProQqView.setVisibility(View.VISIBLE);
					}
				}
				
				
				contactsDialogView.getWindow().setWindowAnimations(R.style.share_animation);
				contactsDialogView.show();
			}
			else if(R.id.barginNow == view.getId()) {
				// Bargaining needs a login, an item on the shelf and stock above 0, checked in
				// that order.
				if(!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				
				if(onShelf == 0) {
					Toast.makeText(ProductActivity.this, "宝贝已下架", Toast.LENGTH_LONG).show();
					return;
				}
				
				if(proInventory <= 0) {
					Toast.makeText(ProductActivity.this, "宝贝库存不足", Toast.LENGTH_LONG).show();
					return;
				}		
				
				if(barginDialogView == null) {					
					View commentContainer = LayoutInflater.from(context).inflate(R.layout.bargin_window, null);						
					barginDialogView = new TransparentDialog(context, commentContainer);
										
					ImageView closeTab = (ImageView) barginDialogView.findViewById(R.id.closeBarginTab);
					closeTab.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							barginDialogView.cancel();						
						}
					});
					
					// Lowers the offer by 1 only while it is above 1, so it stays positive: 1.5
					// becomes 0.5 and then stops. The float result is written back as text, for
					// example "99.0".
					TextView minusBtnView = (TextView)barginDialogView.findViewById(R.id.minusBtn);
					minusBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							LinearLayout parent = (LinearLayout)view.getParent();
							EditText barginInpView = (EditText)parent.findViewById(R.id.barginInp);
							
							float barginPrice = Utils.toFloatValue(barginInpView.getText());
							if(barginPrice > 1) {
								barginInpView.setText((barginPrice - 1) + "");
							}								
						}
					});
					TextView plusBtnView = (TextView)barginDialogView.findViewById(R.id.plusBtn);
					// Raises the offer by 1 with no upper bound here. sendBarginMsg checks the
					// limits when the offer is submitted.
					plusBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							LinearLayout parent = (LinearLayout)view.getParent();
							EditText barginInpView = (EditText)parent.findViewById(R.id.barginInp);
							
							float barginPrice = Utils.toFloatValue(barginInpView.getText());							
							barginInpView.setText((barginPrice + 1) + "");								
						}
					});
					
					// The offer field starts at the first listed price, and is set only when the
					// dialog is first built.
					if(!Utils.isNullOrEmpty(priceLstSet)) {
						String firstPrice = Utils.parseFirstPrice(priceLstSet);						
						EditText barginInpView = (EditText)barginDialogView.findViewById(R.id.barginInp);
						barginInpView.setText(firstPrice);
					}				
					TextView submitBtnView = (TextView)barginDialogView.findViewById(R.id.submitBtn);
					submitBtnView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							sendBarginMsg();
						}
					});
				}				
				barginDialogView.getWindow().setWindowAnimations(R.style.share_animation); //设置dialog弹出的动画				
				barginDialogView.show();	
			}
			else if(R.id.buyBox == view.getId() || R.id.auctionBox == view.getId()) {
				// Buying needs a login, an item on the shelf and stock above 0. An auction is also
				// refused when beforeAfter is 0 or 2, so only state 1 continues.
				if(!AppConst.userState.isLoggedIn()) {
					popupLoginWindow(null);
					return;
				}
				
				if(onShelf == 0) {
					Toast.makeText(ProductActivity.this, "宝贝已下架", Toast.LENGTH_LONG).show();
					return;
				}
				
				if(proInventory <= 0) {
					Toast.makeText(ProductActivity.this, "宝贝库存不足", Toast.LENGTH_LONG).show();
					return;
				}
				
				if("auction".equals(itemType)) {
					if(beforeAfter == 0) {
						Toast.makeText(ProductActivity.this, "拍卖未开始", Toast.LENGTH_LONG).show();
						return;
					}
					else if(beforeAfter == 2) {
						Toast.makeText(ProductActivity.this, "拍卖已结束", Toast.LENGTH_LONG).show();
						return;
					}
				}				
				
				// FillOrderActivity receives every value as a string, including the parsed price
				// text priceLst.
				Bundle data = new Bundle();
				data.putString("pro_id", proId + "");				
				data.putString("inventory", proInventory + "");				
				data.putString("quantity", quantity + "");
				data.putString("price", priceLst);
				
				Intent intent = new Intent(ProductActivity.this, FillOrderActivity.class);
				intent.putExtras(data);
				startActivity(intent);	
			}
			else if(R.id.proFlag == view.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					popupFlagDialog();
				}
				else {
					popupLoginWindow(null);
				}
			}
			else if(R.id.posterPhoto == view.getId() || R.id.posterName == view.getId() || R.id.adderPhoto == view.getId() || R.id.adderPhoto0 == view.getId()||
					R.id.posterName0 == view.getId() || R.id.adderPhoto1 == view.getId() || R.id.posterName1 == view.getId()) {
				String userId = view.getTag().toString();
				
				Bundle data = new Bundle();
				data.putString("user_id", userId);
				Intent intent = new Intent(ProductActivity.this, UserHomeActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			}
			else if(R.id.favsIcon == view.getId() || R.id.favsIcon0 == view.getId() || R.id.favsIcon1 == view.getId()) {
				if(AppConst.userState.isLoggedIn()) {
					String tmp = view.getTag().toString();			
					String commentId = tmp.replace("on", "").replace("off", "");
					
					// The count view can have one of three ids depending on the row layout, so
					// each id is tried in turn within the icon's parent.
					TextView favsCountView = (TextView)((LinearLayout)view.getParent()).findViewById(R.id.favsCount);
					if(favsCountView == null) {
						favsCountView = (TextView)((LinearLayout)view.getParent()).findViewById(R.id.favsCount0);
					}
					if(favsCountView == null) {
						favsCountView = (TextView)((LinearLayout)view.getParent()).findViewById(R.id.favsCount1);
					}
					
					int favCount = Utils.toIntValue(favsCountView.getText());
					if(tmp.startsWith("on")) {
						--favCount;
						favsCountView.setText(""+favCount);
						
						ImageView fav = (ImageView)view;
						fav.setImageResource(R.drawable.wish_off);
						fav.setTag("off" + commentId);						
						favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
					}
					else {
						++favCount;
						favsCountView.setText(""+favCount);
						
						ImageView fav = (ImageView)view;
						fav.setImageResource(R.drawable.wish_on);
						fav.setTag("on" + commentId);	
						favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
					}
					
					favPro(commentId);
				}
				else {
					popupLoginWindow(null);
				}	
			}			
			else if(R.id.moreComments == view.getId()) {
				moreComments();
			}
			else if(R.id.postReply == view.getId()) {
				submitComment();				
			}
			else if(R.id.delComment == view.getId()) {
				commentToDel = view.getTag().toString();  
				popupComfirmDialog();
			}
			else if(R.id.delCancel == view.getId()) {
				delComfirmDialogView.cancel();
			}
			else if(R.id.delConfirm == view.getId()) {				
				delComment();
				delComfirmDialogView.cancel();
			}
			else if(R.id.closePopupItemTopWrapper == view.getId()) {
				addItemContactsDialogView.cancel();
			}
			else if(R.id.payNow == view.getId()) {				
				if(checkContacts()){
					popupPayWindow();
				}	
			}
			else if(R.id.saveInfo == view.getId()) {
				if(checkContacts()) {
					save();	
				}
			}
			else if(R.id.proPhone == view.getId() || R.id.tabProPhone == view.getId()){
				String phone = (String)proPhoneView.getTag();
				Intent intent= new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone)); 
				startActivity(intent);	
			}
			else if(R.id.proWeixin == view.getId() || R.id.tabProWeixin == view.getId()){
				String weixin = (String)proWeixinView.getTag();
				if(copyText(weixin)) {
					popupTextCopyDoneDialog();
				}
				else {					
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
				}
			}
			else if(R.id.proQq == view.getId() || R.id.tabProQq == view.getId()){
				String qq = (String)proQqView.getTag();
				if(copyText(qq)) {
					popupTextCopyDoneDialog();
				}
				else {					
					Toast.makeText(ProductActivity.this, getResources().getString(R.string.text_copy_not_done), Toast.LENGTH_LONG).show();
				}
			}
			else if(R.id.shItem == view.getId() || R.id.colItem0 == view.getId() || R.id.colItem1 == view.getId()) {
				String itemId = ((String)view.getTag()); 
				Bundle data = new Bundle();
				data.putString("pro_id", itemId);
						
				Intent intent = new Intent(context, ProductActivity.class);
				intent.putExtras(data);
				context.startActivity(intent);
			}			
			else if(R.id.adItem == view.getId()){				
				String item_url =(String)view.getTag();
				if(Utils.isNullOrEmpty(item_url)){
					return;
				}
			    Uri uri = Uri.parse(item_url);
			    Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.setData(uri);
			    startActivity(intent);								
			}
			else if(R.id.refreshBtn == view.getId()) {
				Bundle data = new Bundle();
				data.putString("pro_id", proId + "");
				Intent intent = new Intent(ProductActivity.this, ProductActivity.class);
				intent.putExtras(data);
				startActivity(intent);
			}
			else if(R.id.proGuaranteeTag == view.getId()) {
				popupGuaranteeComfirmDialog();
			}
			else if(R.id.recommendHeader == view.getId() || R.id.tradeReasonHeader == view.getId()) {
				String headerTag = (String)view.getTag();
				if("recommend".equals(headerTag)) {
					recommendHeaderView.setBackgroundResource(R.drawable.border_light_grey_left_radius);
					tradeReasonHeaderView.setBackgroundResource(0);
					tradeReasonDescView.setVisibility(View.GONE);
					recommendDescView.setVisibility(View.VISIBLE);
				}
				else if("trade_reason".equals(headerTag)) {
					recommendHeaderView.setBackgroundResource(0);
					tradeReasonHeaderView.setBackgroundResource(R.drawable.border_light_grey_left_radius);
					tradeReasonDescView.setVisibility(View.VISIBLE);
					recommendDescView.setVisibility(View.GONE);
				}
			}
			else if(R.id.titleGood == view.getId() || R.id.titleCommon == view.getId() || R.id.titleBeyond == view.getId()
					|| R.id.descGood == view.getId() || R.id.descCommon == view.getId() || R.id.descBeyond == view.getId()
					|| R.id.videoGood == view.getId() || R.id.videoCommon == view.getId() || R.id.videoBeyond == view.getId()
					|| R.id.photoGood == view.getId() || R.id.photoCommon == view.getId() || R.id.photoBeyond == view.getId()
					|| R.id.priceGood == view.getId() || R.id.priceNotGood == view.getId() || R.id.priceBeyond == view.getId()) {
				String reviewType = (String)view.getTag();
				submitReviewData(reviewType);
			}
		}
	};
	
	
	/**
	 * Sends a favourite request for this listing. The handler works out the new state from the
	 * returned count, not from the click.
	 */
	private void favSh() {		
		Thread thread = new Thread() {
			@Override
			public void run() {
				String resp = (new FavShWS()).request(context, proId + "");
				Message message = new Message();
	    		MsgWrapper.wrap(resp, message);
	    		addShToFavHandler.sendMessage(message);
			}
		};
		thread.start();
	}
	
	/**
	 * Sends a like request. likeShHandler compares the returned count with the stored one to
	 * choose the icon.
	 */
	private void likeSh() {		
		Thread thread = new Thread() {
			@Override
			public void run() {
				String resp = (new LikeShWS()).request(context, proId + "");
				Message message = new Message();
	    		MsgWrapper.wrap(resp, message);
	    		likeShHandler.sendMessage(message);
			}
		};
		thread.start();
	}

	/**
	 * Posts a comment after two checks: the user must not be forbidden (11), and the text must be
	 * at least two characters after trimming. The post button stays disabled until commentHandler
	 * answers.
	 */
	public void submitComment() {
		if(forbidden == 11) {
			Toast.makeText(this, getResources().getString(R.string.reviews_forbidden), Toast.LENGTH_LONG).show();
			return;
		}
		
		final String commentInp = replyInpView.getText().toString().trim();		
		// For example, " a " trims to "a" and is refused, while "ok" is accepted.
		if(Utils.isNullOrEmpty(commentInp) || (commentInp.length() < 2)) {
			Toast.makeText(this, getResources().getString(R.string.content_too_short), Toast.LENGTH_LONG).show();
			return;
		}
		
		postReplyView.setClickable(false);
        try {
        	new Thread() {
        		@Override
        		public void run() {
        			Looper.prepare();
        			
        			String resp = (new SubmitShCommentWS()).request(context, proId + "", commentInp);        			
        			Message message = new Message();
    	    		MsgWrapper.wrap(resp, message);
    	    		commentHandler.sendMessage(message);
    	    		Looper.myLooper().quitSafely();
    	    		
        			Looper.loop();
        		}
        	}.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }		
	}	
	
	/**
	 * Sends the delete for commentToDel on a background thread and closes the confirm dialog. The
	 * matching row is removed only when the reply succeeds.
	 */
	public void delComment() {		
		try {
			new Thread() {
        		@Override
        		public void run() {
        			String resp = (new RemoveShCommentWS()).request(context, commentToDel);        			
        			Message message = new Message();
    	    		MsgWrapper.wrap(resp, message);
    	    		delCommentHandler.sendMessage(message);
        		}
        	}.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		delComfirmDialogView.cancel();
	}	

    /**
     * The dialog's two buttons go to activityListener, which cancels the dialog or calls
     * delComment.
     */
    private void popupComfirmDialog() {
		
        View confirmBoxView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
        if(delComfirmDialogView == null) {
        	delComfirmDialogView = new CommonDialog(context,confirmBoxView);
        }
		TextView delCancelView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancelView.setOnClickListener(activityListener);
		
		TextView delConfirmView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirmView.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();
    }
    
    /**
     * Every way out of this dialog leaves the screen: cancel just finishes, and confirm opens the
     * circle first.
     */
    private void popupJoinCircleComfirmDialog() {
		
        View confirmBoxView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if(joinCircleComfirmDialogView == null) {
        	joinCircleComfirmDialogView = new CommonDialog(context,confirmBoxView);
        }
		
        ((TextView)joinCircleComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.item_circle_join_notice));
		TextView actCancelView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actCancel);
		actCancelView.setText(getResources().getString(R.string.forget_it));
		actCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				joinCircleComfirmDialogView.cancel();
				ProductActivity.this.finish();
			}
		});
		
		TextView actConfirmView = (TextView) joinCircleComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setText(getResources().getString(R.string.join_us_now));
		actConfirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				joinCircleComfirmDialogView.cancel();
				
				// One id with no comma opens CircleActivity. Several ids, for example "3,8", open
				// CircleListActivity.
				if(itemCircles.indexOf(",") == -1) {
					Bundle data = new Bundle();
    				data.putString("circle_id", itemCircles);
    				Intent intent = new Intent(ProductActivity.this, CircleActivity.class);
    				intent.putExtras(data);
    				startActivity(intent);
				}
				else {
					Bundle data = new Bundle();
    				data.putString("item_list", itemCircles);
    				Intent intent = new Intent(ProductActivity.this, CircleListActivity.class);
    				intent.putExtras(data);
    				startActivity(intent);
	    		}
				ProductActivity.this.finish();
			}
		});		
		
		joinCircleComfirmDialogView.show();
    }
    
    CommonDialog bizGuaranteeComfirmDialogView;
    /**
     * Asks the owner to pay a deposit, and opens DepositSettingsActivity on confirm. Cancelling
     * only closes the dialog.
     */
    private void popupPayGuranteeComfirmDialog() {
    	
        View confirmBoxView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if(bizGuaranteeComfirmDialogView == null) {
        	bizGuaranteeComfirmDialogView = new CommonDialog(context,confirmBoxView);
        }
    	
        ((TextView)bizGuaranteeComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.item_gurantee_wanted));
		TextView actCancelView = (TextView) bizGuaranteeComfirmDialogView.findViewById(R.id.actCancel);
		actCancelView.setText(getResources().getString(R.string.forget_it));
		actCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bizGuaranteeComfirmDialogView.cancel();
			}
		});
		
		TextView actConfirmView = (TextView) bizGuaranteeComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setText(getResources().getString(R.string.pay_it_now));
		actConfirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bizGuaranteeComfirmDialogView.cancel();
				
				Intent intent = new Intent(ProductActivity.this, DepositSettingsActivity.class);
		   	    startActivity(intent);
			}
		});		
		
		bizGuaranteeComfirmDialogView.show();
    }
    
    CommonDialog notSecureComfirmDialogView;
    /**
     * "Close" finishes the screen, while the acknowledge button keeps it open.
     */
    private void popupNotSecureComfirmDialog() {	
    	
        View confirmBoxView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if(notSecureComfirmDialogView == null) {
        	notSecureComfirmDialogView = new CommonDialog(context,confirmBoxView);
        }
        
        ((TextView)notSecureComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.item_not_secure_notice));
		TextView actCancelView = (TextView) notSecureComfirmDialogView.findViewById(R.id.actCancel);
		actCancelView.setText(getResources().getString(R.string.close_lbl));
		actCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				notSecureComfirmDialogView.cancel();
				ProductActivity.this.finish();
			}
		});
		
		TextView actConfirmView = (TextView) notSecureComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setText(getResources().getString(R.string.iknow));
		actConfirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				notSecureComfirmDialogView.cancel();
			}
		});		
		
		notSecureComfirmDialogView.show();
    }
	
	/**
	 * The offset of the next page of comments. It moves before each request, so the first "more"
	 * asks for the second page.
	 */
	private int commentStart = 0;	
	public void moreComments() {
		// Assuming a page size of 15 and 40 comments, the starts go 15, then 30, and then 45,
		// which is at or above 40, so the row hides and no request is sent.
		commentStart += LesConst.TOP_15;
		if(commentStart >= proCommentCount) {
			moreCommentsView.setVisibility(View.GONE);
			return;
		}
		
		try {
			new Thread() {
        		@Override
        		public void run() {
        			String resp = (new ShowShCommentsWS()).request(context, proId + "", commentStart, LesConst.TOP_15);     			
        			Message message = new Message();
    	    		MsgWrapper.wrap(resp, message);
    	    		moreCommentsHandler.sendMessage(message);
        		}
        	}.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Reuses one message dialog. The input's tag stores "type" + OBJECT_SP + "userId", which
	 * sendMsg splits back to address the message.
	 */
	private void popupSendMsgDialog(int type, String userId, String userName) {
		
		View msgAnswerBoxView = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
		if(sendMsgDialogView == null){
			sendMsgDialogView = new CommonDialog(context, msgAnswerBoxView);			
		}
		
		TextView pageTitleView = (TextView) sendMsgDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.msg_seller_now));
		commonInpView = (EditText)sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		commonInpView.setTag(type + LesConst.OBJECT_SP + userId);
		// Every "#" in the template becomes "@" and every "T" becomes the recipient's name.
		commonInpView.setHint(getResources().getString(R.string.message_to).replace("#", "@").replace("T", userName));
		
		Button cancel = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(activityListener);
		
		TextView finish = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
		finish.setTag(userId);
		finish.setOnClickListener(activityListener);
		
		sendMsgDialogView.show();
	}
    
	/**
	 * Off-shelf items are refused. A phone number leads to a call prompt, a WeChat id alone is
	 * copied to the clipboard, and with neither a message dialog opens.
	 */
	public void contactSeller() {
		if(onShelf == 0) {
			Toast.makeText(this, "商品已下架", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!(Utils.isNullOrEmpty(contactPhone))) {			
			popupDialComfirmDialog();
		} else {
			if(!(Utils.isNullOrEmpty(contactWeixin))) {
				mClipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	            ClipData clipboardData = ClipData.newPlainText("contactWeixin",contactWeixin);
	            mClipboard.setPrimaryClip(clipboardData);
			} else {	
				msgSeller();
			}
		}		
	}
	/**
	 * ACTION_CALL places the call directly and needs the CALL_PHONE permission, unlike the
	 * ACTION_DIAL used by the phone row.
	 */
	private void popupDialComfirmDialog() {
		
        View confirmBoxView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
        if(dialComfirmDialogView== null) {
        	dialComfirmDialogView= new CommonDialog(context,confirmBoxView);
        }
        ((TextView)dialComfirmDialogView.findViewById(R.id.pageTitle)).setText("即将拨打电话："+contactPhone);
		TextView delCancelView = (TextView) dialComfirmDialogView.findViewById(R.id.delCancel);
		
		delCancelView.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
					dialComfirmDialogView.cancel();
			}
		});
		
		TextView delConfirmView = (TextView) dialComfirmDialogView.findViewById(R.id.delConfirm);
		
		delConfirmView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialComfirmDialogView.cancel();
					Intent intent= new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+contactPhone));
					startActivity(intent);
			}
		});
		
		dialComfirmDialogView.show();
}
	/**
	 * Explains the guarantee mark with a single acknowledge button.
	 */
	private void popupGuaranteeComfirmDialog() {
		
        View confirmBoxView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        if(guaranteeComfirmDialogView == null) {
        	guaranteeComfirmDialogView = new CommonDialog(context,confirmBoxView);
        }
        ((TextView)guaranteeComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.guarantee_notice));
		TextView confirmDialogBtnView = (TextView) guaranteeComfirmDialogView.findViewById(R.id.confirmDialogBtn);
		confirmDialogBtnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				guaranteeComfirmDialogView.cancel();
			}
		});
		
		guaranteeComfirmDialogView.show();
	}

	/**
	 * The poster tag holds posterId. Its first OBJECT_SP part is used as the recipient, so a tag
	 * without the separator is used whole.
	 */
	public void msgSeller() {	
		int type = LesConst.USER_TO_USER;
		String proPoster = proPosterView.getTag().toString();
		String[] authorAr = proPoster.split(LesConst.OBJECT_SP);
		String userId = authorAr[0];
		String userName = proPosterView.getText().toString();
		if(AppConst.userState.isLoggedIn()) {
			popupSendMsgDialog(type, userId, userName);
		}
		else {
			popupLoginWindow(null);
		}
	}	
	
    /**
     * Reads the type and recipient from the input's tag. An empty message is refused; otherwise
     * the message is sent in the background and the dialog closes at once.
     */
    public void sendMsg() {
    	EditText msgInput = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
    	String msgTargetTag = msgInput.getTag().toString();
    	String[] msgTargetAr = msgTargetTag.split(LesConst.OBJECT_SP);
    	final String msgType = msgTargetAr[0];
    	final String userId = msgTargetAr[1];
    	final String answerInp = msgInput.getText().toString();
		
		if(Utils.isNullOrEmpty(answerInp)) {
			Toast.makeText(this, "请输入私信内容", Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
    		new Thread() {
	    		@Override
	    		public void run() {
	    			String resp = (new SendMsgWS()).request(context, null, msgType, userId, answerInp);
	    			Message message = new Message();
		    		MsgWrapper.wrap(resp, message);
		    		msgHandler.sendMessage(message);
	    		}
	    	}.start();
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
		
		sendMsgDialogView.cancel();
	}
    
    /**
     * Sends a bargain offer as a user-to-user bargain message. The offer must be above 0, must
     * meet the boundary price unless the item is an auction, and must have a reason.
     */
    public void sendBarginMsg() {
    	final String msgType = LesConst.USER_TO_USER_BARGIN + "";
		String proPoster = proPosterView.getTag().toString();
		String[] authorAr = proPoster.split(LesConst.OBJECT_SP);
		final String userId = authorAr[0];
		
		EditText barginInpView = (EditText) barginDialogView.findViewById(R.id.barginInp);    	
    	String rawBarginPrice = barginInpView.getText().toString().trim();
    	if(Utils.toFloatValue(rawBarginPrice) <= 0) {
			Toast.makeText(this, "价格必须大于0", Toast.LENGTH_SHORT).show();	
			barginInpView.requestFocus();
			return;
    	}
    	
    	// For "buy" items the offer may not exceed the boundary; for other non-auction items it
    	// may not fall below it. With a boundary of 100, a sell-side offer of 90 is refused and
    	// 120 passes.
    	if (!"auction".equals(itemType)) {
	    	if("buy".equals(itemType)) {
	    		if(Utils.toFloatValue(boundaryPriceLst) < Utils.toFloatValue(rawBarginPrice)) {
	    			Toast.makeText(this, "超过最高价", Toast.LENGTH_LONG).show();
	    			return;
	    		}
	    	}
	    	else {
	    		if(Utils.toFloatValue(rawBarginPrice) < Utils.toFloatValue(boundaryPriceLst)) {
	    			Toast.makeText(this, "低于最低价", Toast.LENGTH_LONG).show();
	    			return;
	    		}
	    	}
    	}
    	
    	EditText barginReasonView = (EditText) barginDialogView.findViewById(R.id.msgInp);   
		String barginReason = barginReasonView.getText().toString();
		
		if(Utils.isNullOrEmpty(barginReason)) {
			Toast.makeText(this, getResources().getString(R.string.bargin_reason), Toast.LENGTH_SHORT).show();
			barginReasonView.requestFocus();
			return;
		}
		
		// The body is "id#price#reason", for example "123#88#reason".
		final String answerInp = proId + "#" + rawBarginPrice + "#" + barginReason;  

		try {
    		new Thread() {
	    		@Override
	    		public void run() {
	    			String resp = (new SendMsgWS()).request(context, null, msgType, userId, answerInp);
	    			Message message = new Message();
		    		MsgWrapper.wrap(resp, message);
		    		msgHandler.sendMessage(message);
	    		}
	    	}.start();
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
		
		barginDialogView.cancel();
    }	

	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	protected void onResume(){
	    super.onResume();
	}
	
	@Override
	protected void onPause() {	    
	    super.onPause();
	}

	/**
	 * Runs one Alipay status check for paymentId on the pay executor. alipayRespHandler decides
	 * whether to check again.
	 */
	private void scanAlipay() {
		payTaskExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
		            String resp = new CheckoutAlipaySynNoticeWS().request(ProductActivity.this.context, paymentId);
		            Message message = new Message();
		    		MsgWrapper.wrap(resp, message);
		    		alipayRespHandler.sendMessage(message);
		        }
		        catch (Exception e) {
		            throw new RuntimeException(e);
		        }
		    }
		});
	}
	
	/**
	 * Waits two seconds before the next check and counts the attempt, so alipayRespHandler stops
	 * after maxPayRespCheckTimes.
	 */
	private void rescanAlipay() {
		new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	scanAlipay();
	        }
	    }, 2000);
		
		alipayRespCheckedTimes++;
	}
    /**
     * Needs a phone or a WeChat contact (QQ is not read here). It then builds the order map and
     * asks the server to sign it. Focus goes to the phone field when both are empty.
     */
    private void alipay(){ 
   	EditText phoneView =(EditText)addItemContactsDialogView.findViewById(R.id.phone);
	EditText weixinView =(EditText)addItemContactsDialogView.findViewById(R.id.weixin);
    phoneSave =phoneView.getText().toString().trim().replace(" ", "");
	weixinSave = weixinView.getText().toString().trim().replace(" ", "");
  
  	
  	if(Utils.isNullOrEmpty(phoneSave) && Utils.isNullOrEmpty(weixinSave)) {
  		Toast.makeText(this, "电话或微信至少填写一种", Toast.LENGTH_SHORT).show();
  		if(Utils.isNullOrEmpty(phoneSave)) {
  			phoneView.requestFocus();
  		}
  		else {
  			weixinView.requestFocus();
  		}
  		return;
  	}   
  	 	Map<String, String> orderInfo = this.alipayOrderInfo();
  	 	alipaySign(orderInfo);
    }
    
    /**
     * The server signs these three values: the order subject, the product code "addcontacts" and
     * the amount taken from addContactPrice.
     */
    private Map<String, String> alipayOrderInfo() {
    	 Map<String, String> map = new HashMap<String, String>();
    	 map.put("subject",this.subject);      	 
    	 map.put("pc","addcontacts");
    	 map.put("ta", addContactPrice);
    	 return map;
    }
	/**
	 * The signing request runs off the UI thread, and its reply goes to alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
        new Thread() {
               @Override
               public void run() {
            	   String resp = (new CheckoutAlipaySignWS()).request(context, orderInfoMap);
       			Message message = new Message();
       	    		MsgWrapper.wrap(resp, message);
       	    		alipaySignHandler.sendMessage(message);
               }
        }.start();
	}
	
	
	/**
	 * Needs both the signed order string and the payment id. PayTask.pay blocks until the SDK flow
	 * ends, so it runs on its own thread and posts its result as SDK_PAY_FLAG.
	 */
	private void alipaySigned(Bundle data) {
		final String orderInfo = data.getString("order_info");
		paymentId = data.getString("payment_id");
	    if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId))
	    {
	    	Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
	    	return ;
	    }
	    Runnable payRunnable = new Runnable() {

	        @Override
	        public void run() {
	            // 构造PayTask 对象
	            PayTask alipay = new PayTask(ProductActivity.this);
	            // 调用支付接口，获取支付结果
	            String result = alipay.pay(orderInfo, true);

	            Message msg = new Message();
	            msg.what = SDK_PAY_FLAG;
	            msg.obj = result;
	            alipayHandler.sendMessage(msg);
	        }
	    };
	    Thread payThread = new Thread(payRunnable);
	    payThread.start();
	}
	
	/**
	 * Asks the owner whether to add contacts now. Confirming opens the add-contacts dialog.
	 */
	private void popupAddContactsComfirmDialog() {
		
        View confirmBoxView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if(addContactsComfirmDialogView == null) {
        	addContactsComfirmDialogView = new CommonDialog(context,confirmBoxView);
        }
		
        ((TextView)addContactsComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.add_item_contacts_tip));
		TextView actCancelView = (TextView) addContactsComfirmDialogView.findViewById(R.id.actCancel);
		actCancelView.setText(getResources().getString(R.string.try_later));
		actCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				addContactsComfirmDialogView.cancel();
			}
		});
		
		TextView actConfirmView = (TextView) addContactsComfirmDialogView.findViewById(R.id.actConfirm);
		actConfirmView.setText(getResources().getString(R.string.add_now));
		actConfirmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				addContactsComfirmDialogView.cancel();
				
				popupAddItemContactsDialog();				
			}
		});		
		
		addContactsComfirmDialogView.show();
    }
	
	/**
	 * Fills the top flipper with promotion rows from the "rl" JSON array and starts cycling
	 * through them. Any error leaves the rows added so far in place.
	 */
	private void parseAppPromotions(Bundle data) {
		String rawList = data.getString("rl");				
		if(!Utils.isNullOrEmpty(rawList)) {
			resultsBox4TopView.setVisibility(View.VISIBLE);
			try {
				JSONArray itemAr = new JSONArray(rawList);
				JsonRowProductListAdapter adapter = new JsonRowProductListAdapter(context, rootActivityListener, itemAr, false, true);
				adapter.addViews();
	    		List<View> dataList = adapter.getItems();
	    		if(dataList != null && dataList.size() > 0) {
	    			for(int i = 0; i < dataList.size(); i++) {	    			
	    				View view = dataList.get(i);
	    				resultsBox4TopView.addView(view);
	    			}		    			 					    			
	    		}
	    		resultsBox4TopView.startFlipping();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Reports this listing with the kind "sh_item" and the chosen reason. The reply goes to
	 * postReportDataHandler, which shows the server's submit text on failure.
	 */
	private void submitReportData(final String reason) {
        try {
        	new Thread() {
        		@Override
        		public void run() {
        			Looper.prepare();
        			
        			String resp = (new FlagWS()).request(context, proId + "", "sh_item", reason);        			
        			Message message = new Message();
    	    		MsgWrapper.wrap(resp, message);
    	    		postReportDataHandler.sendMessage(message);
    	    		Looper.myLooper().quitSafely();
    	    		
        			Looper.loop();
        		}
        	}.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }		
	}
	
	/**
	 * Records one review vote for this listing. The reply updates that option through
	 * postReviewTypeDataHandler.
	 */
	private void submitReviewData(final String reviewType) {
        try {
        	new Thread() {
        		@Override
        		public void run() {
        			Looper.prepare();
        			
        			String resp = (new ReviewItemWS()).request(context, proId + "", reviewType);        			
        			Message message = new Message();
    	    		MsgWrapper.wrap(resp, message);
    	    		postReviewTypeDataHandler.sendMessage(message);
    	    		Looper.myLooper().quitSafely();
    	    		
        			Looper.loop();
        		}
        	}.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }		
	}
	
	/**
	 * Sends a follow request for posterId. followHandler shows the state the server reports back.
	 */
	public void followUser() {		
		Thread thread = new Thread() {
			@Override
			public void run() {
				String resp = (new FollowUserWS()).request(context, posterId);
				Message message = new Message();
	    		MsgWrapper.wrap(resp, message);
	    		followHandler.sendMessage(message);
			}
		};
		thread.start();
	}
	
	private void next() {
		
	}
	
	/**
	 * Keeps taps on links inside the detail out of the WebView, and makes images clickable once
	 * the page has loaded.
	 */
	class WebViewClientMonitor extends WebViewClient {
		  private WebView view;
		 
		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {
		  	 Bundle data = new Bundle();
		    	 
		    	if(url.indexOf("/redir") != -1) {
		    		 // A site redirect such as WEBSITE_ROOT + "redir?url=<encoded>" is cut down to
		    		 // its decoded target. Other URLs only pass through filterHttp.
		    		 url = url.replace(LesConst.WEBSITE_ROOT + "redir?url=", "");
		    		 url = Utils.decodeUTF8(url);
		  	    }
		  	    url = Utils.filterHttp(url);
		    	 
		  	    data.putString("g_url", url);                                
		  	    Intent intent = new Intent(ProductActivity.this, GameActivity.class);
		  	    intent.putExtras(data);
		  	    ProductActivity.this.startActivity(intent);
		  	 
		     return true;
		  }

		  @Override
		  public void onPageFinished(WebView view, String url) {
		     super.onPageFinished(view, url);
		  	 addImageClickListner();
		  }
		 
		  @Override
		  public void onPageStarted(WebView view, String url, Bitmap favicon) {
		     // Stores the WebView for addImageClickListner and turns JavaScript on, which the
		     // injected script needs.
		     this.view = view;
		     view.getSettings().setJavaScriptEnabled(true);
		     super.onPageStarted(view, url, favicon);
		  }
		 
		  @Override
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		     super.onReceivedError(view, errorCode, description, failingUrl);
		  }
		 
		  public void onSelectionStart(WebView view) {
		  
		  }
		  
		  /**
		   * Sets an onclick on every img that passes its src to the "imagelistener" object
		   * registered in printProInfo.
		   */
		  private void addImageClickListner() {
				// This call inject JavaScript into the page which just finished loading.
				 view.loadUrl("javascript:(function(){" +
					 "var objs = document.getElementsByTagName(\"img\"); " +
					 "for(var i=0;i<objs.length;i++) " + 
					 " { " + 					    
					 "   objs[i].onclick=function() " + 
					 "     { " + 
					 "         window.imagelistener.openImage(this.src); " + 
					 "     } " + 
					 " }" +
					 "})()");
			}
	}
	
	/**
	 * An Html.ImageGetter that fetches images asynchronously and starts the text share once one
	 * arrives.
	 */
	protected class URLImageGetter implements Html.ImageGetter {
        Context context;
        TextView textView;
        public URLImageGetter(Context ctx, TextView textView) {
            context = ctx;
            this.textView = textView;
        }

        @Override
        public Drawable getDrawable(String source) {
            ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask();
            getterTask.execute(source);
            return null;
        }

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

            /**
             * Downloads and decodes the image. It returns null on any exception, and onPostExecute
             * then skips the share.
             */
            public Drawable fetchDrawable(String urlString) {
                Drawable drawable;
                try {                	
                	URL urll = new URL(urlString); 
                	InputStream in = urll.openStream();
                	Bitmap bmp;
                	try {
                		bmp = ImageUtil.drawableToBitmap(Drawable.createFromResourceStream(context.getResources(), null, in, "", null));
                	} finally {
                		in.close();
                	}
                	maxZoom(bmp);
                	drawable = new BitmapDrawable(getResources(), bmp);
                } catch (Exception e) {
                    return null;
                }
                    
                // Shrinks the image to fit the bounds, and never enlarges it. With bounds of
                // 1080×810, a 2160×810 image gives ratios 2 and 1, so it is drawn at 1080×405; a
                // 540×300 image gives ratios below 1, which are clamped to 1, so it keeps its
                // size.
                Rect bounds = getDefaultImageBounds(context);
                double canvasWidth = bounds.width();
                double canvasHeight = bounds.height();
                double widthRatio = (drawable.getIntrinsicWidth() / canvasWidth);
                double heightRatio = (drawable.getIntrinsicHeight() / canvasHeight);
                double ratio = widthRatio > heightRatio ? widthRatio : heightRatio;
                if(ratio < 1.0) {
                	ratio = 1.0;
                }
                int intrinsicWidth = (int) (drawable.getIntrinsicWidth() / ratio);
                int intrinsicHeight = (int) (drawable.getIntrinsicHeight() / ratio);
                drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                return drawable;
            }
        }
        public Rect getDefaultImageBounds(Context context) {
            // full window width with a 4:3 aspect
            int width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
            // Integer math multiplies before dividing: a width of 1080 gives 810, and 1081 gives
            // 3243 / 4 = 810.
            int height = width * 3/ 4;
            Rect rect = new Rect(0, 0, width, height);
            return rect;
        }
    }
}
