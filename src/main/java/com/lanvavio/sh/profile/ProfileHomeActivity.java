/*
 * Shows the profile home screen. onCreate binds every clickable view to one shared listener, and a
 * background PullThread fetches the user record through ShowUserWS and posts it to respHandler,
 * which parses its separator-joined fields into the header. When the activity is started with an
 * "add_photo" extra equal to LesConst.YES and AddUserPhotoActivity.userPhotos holds paths, it
 * uploads them: a worker thread runs PhotoUploadTask, a successful post starts FinishThread to
 * submit the returned ids through UpdateUserPhotoInfoWS, and photoHandler then clears that shared
 * photo state and opens this screen again. Most menu entries open another activity only when
 * AppConst.userState reports a login, and otherwise call popupLoginWindow.
 */
package com.lanvavio.sh.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.AboutMembershipActivity;
import com.lanvavio.sh.AboutPromotionActivity;
import com.lanvavio.sh.AboutShopActivity;
import com.lanvavio.sh.FeedbackActivity;
import com.lanvavio.sh.FollowUsActivity;
import com.lanvavio.sh.FriendSearchHintActivity;
import com.lanvavio.sh.HelpActivity;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.MoreAppsActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.SearchHintActivity;
import com.lanvavio.sh.webservice.endpoint.profile.AddUserVerifyWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;
import com.lanvavio.sh.webservice.endpoint.profile.UpdateUserPhotoInfoWS;
import com.lanvavio.util.MessageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileHomeActivity extends ActivityBase {
	/**
	 * Holds this activity so the anonymous listener, the handlers and the worker threads can
	 * inflate layouts and issue requests without qualifying ProfileHomeActivity.this.
	 */
	private final Context context = this;
	private LinearLayout dataLoadingBoxView; // 数据加载中
	private ScrollView scrollBoxView; // 主显示框
	private TextView bannerAdView; // 广告位
	private FrameLayout userProfileBoxView; // 当前用户简要个人信息框
	private LinearLayout loadFailedBoxView; // 数据加载失败信息框
	private TextView loadFailedTextView; // 数据加载失败提示
	private ImageView backBtnView; // 返回按钮
	private ImageView refreshBtnView; // 刷新按钮
	private RelativeLayout searchBtnBoxView; // 搜索按钮框
	private RelativeLayout optsBtnBoxView; // 选项按钮框
	private RelativeLayout loginSignUpBoxView; // 登录注册框
	private ImageView noticeBtnView; // 消息按钮
	private ImageView accountSettingsView; // 账号设置按钮
	private LinearLayout unpayBuyOrdersBoxView; // 待付款的拍卖单框
	private LinearLayout predeliverBuyOrdersBoxView; // 待确认的拍卖单框
	private LinearLayout deliverBuyOrdersBoxView; // 待确认的拍卖单框
	private LinearLayout finishedBuyOrdersBoxView; // 已完成的拍卖单框
	private LinearLayout cancelledBuyOrdersBoxView; // 已取消的拍卖单框
	private LinearLayout boughtOrdersBoxView; // 已买到的物品框
	private LinearLayout soldOrdersBoxView; // 已卖出的物品框
	private LinearLayout unpaySellOrdersBoxView; // 待扣款的拍卖单框
	private LinearLayout predeliverSellOrdersBoxView; // 待确认的拍卖单框
	private LinearLayout deliverSellOrdersBoxView; // 待确认的拍卖单框
	private LinearLayout finishedSellOrdersBoxView; // 已完成的拍卖单框
	private LinearLayout cancelledSellOrdersBoxView; // 已取消的拍卖单框
	private LinearLayout fansOfBoxView; // 我关注的框
	private LinearLayout fansBoxView; // 我的粉丝框
	private LinearLayout walletBoxView; // 我的钱包框
	private LinearLayout myMsgsBoxView; // 我的消息框
	private LinearLayout myWorkSheetsBoxView; // 我的工单框
	private LinearLayout paymentPolicyBoxView; // 资金政策框
	private LinearLayout myItemsBoxView; // 我的集市物品框
	private LinearLayout myItemFavsBoxView; // 物品收藏框
	private LinearLayout myShsBoxView; // 我的二手物品框
	private LinearLayout myBrowseHistoryBoxView; // 浏览记录框
	private LinearLayout myPublicCirclesBoxView; // 我的公共圈子框
	private LinearLayout myFriendsBoxView; // 我的好友框
	private LinearLayout myProFavsBoxView; // 商品收藏框
	private LinearLayout myMembershipBoxView; // 我的会员框
	private LinearLayout shareAppBoxView; // 分享APP框
	private LinearLayout moreAppsBoxView; // 更多应用框
	private LinearLayout feedbackBoxView; // 客户反馈框
	private LinearLayout helpBoxView; // 帮助信息框
	private LinearLayout followBoxView; // 关注我们
	private LinearLayout myShopBoxView; // 我的店铺框
	private LinearLayout promotionBoxView; // 推广说明框
	private LinearLayout memberNoticeBoxView; // 会员倒计时框
	private LinearLayout userVerifyTagBtnView; // 用户认证商家按钮
	private LinearLayout myInfoBoxView; // 我的信息框
	private LinearLayout workFormBoxView; // 上传素材框
	private LinearLayout genderBoxView; // 用户性别显示框
	private ImageView genderIconView; // 用户性别图标
	private ImageView userPhotoView; // 当前用户头像
	private TextView viewProfileView; // 完善信息
	private TextView userDescView; // 用户描述
	private TextView profileTipView; // 个人信息提醒
	private TextView userSignUpTimeView; // 用戶注册时间
	private TextView userNameView; // 当前用户姓名
	private TextView userVerifyTagView; // 用戶商家认证显示框
	/**
	 * Built the first time the options button is tapped and reused on later taps. The popup option
	 * branches dismiss it, and the share and feedback branches check it for null first because
	 * they can run before it exists.
	 */
	private PopupWindow settingsWindow;
	/**
	 * Created lazily by popupVerifiedTip and cancelled by the confirmDialogBtn branch of
	 * activityListener.
	 */
	private CommonDialog bizVerifiedDialogView; // 用户认证提示
	/**
	 * Receives the result that PullThread builds in pullData; assigned in onCreate before the
	 * thread is started.
	 */
	private Handler respHandler;
	/**
	 * Receives the result that FinishThread builds in finishData after a successful photo post.
	 */
	private Handler photoHandler;
	/**
	 * Shown only when an upload is started in onCreate; photoHandler and the failure paths of
	 * PhotoUploadTask.onPostExecute dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Filled from field 7 of the user record in displayUserInfo.
	 */
	private long bizId;
	/**
	 * Stays LesConst.NO unless the launching intent's "add_photo" extra parses to another value;
	 * only LesConst.YES triggers an upload.
	 */
	private int addPhoto = LesConst.NO;
	/**
	 * Relative path taken from field 2 of the user record; it is prefixed with
	 * LesConst.WEBSITE_ROOT before loading.
	 */
	String userPhoto = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_home);

		Intent intent = getIntent();
		if (null != intent) {
			String addPst = intent.getStringExtra("add_photo");
			// The extra is read as a string, not an int, and parsed with 0 as the fallback value,
			// so a missing or non-numeric extra does not fail here.
			addPhoto = Utils.toIntValue(addPst, 0);
		}

		// Each clickable view is routed to the single activityListener, which dispatches on the
		// view id, so a new entry needs both a setOnClickListener call here and a matching branch
		// there.
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
		optsBtnBoxView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		// This button alone uses rootActivityListener instead of activityListener, so its click is
		// not handled by the dispatch below.
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
		loginSignUpBoxView = (RelativeLayout) findViewById(R.id.loginSignUpBox);
		loginSignUpBoxView.setOnClickListener(activityListener);
		userProfileBoxView = (FrameLayout) findViewById(R.id.userProfileBox);
		userPhotoView = (ImageView) findViewById(R.id.userPhoto);
		userPhotoView.setOnClickListener(activityListener);
		noticeBtnView = (ImageView) findViewById(R.id.noticeBtn);
		noticeBtnView.setOnClickListener(activityListener);
		accountSettingsView = (ImageView) findViewById(R.id.accountSettings);
		accountSettingsView.setOnClickListener(activityListener);
		userSignUpTimeView = (TextView) findViewById(R.id.userSignUpTime);
		userNameView = (TextView) findViewById(R.id.userName);
		profileTipView = (TextView) findViewById(R.id.profileTip);
		viewProfileView = (TextView) findViewById(R.id.viewProfile);
		viewProfileView.setOnClickListener(activityListener);
		userVerifyTagBtnView = (LinearLayout) findViewById(R.id.userVerifyTagBtn);
		userVerifyTagBtnView.setOnClickListener(activityListener);
		userVerifyTagView = (TextView) findViewById(R.id.userVerifyTag);
		genderBoxView = (LinearLayout) findViewById(R.id.genderBox);
		genderIconView = (ImageView) findViewById(R.id.genderIcon);
		// The gender box is shown only when the user is logged in at creation time; nothing here
		// hides it again later.
		if (AppConst.userState.isLoggedIn()) {
			genderBoxView.setVisibility(View.VISIBLE);
		}
		userDescView = (TextView) findViewById(R.id.userDesc);
		memberNoticeBoxView = (LinearLayout) findViewById(R.id.memberNoticeBox);
		memberNoticeBoxView.setOnClickListener(activityListener);
		fansOfBoxView = (LinearLayout) findViewById(R.id.fansOfBox);
		fansOfBoxView.setOnClickListener(activityListener);
		fansBoxView = (LinearLayout) findViewById(R.id.fansBox);
		fansBoxView.setOnClickListener(activityListener);
		bannerAdView = (TextView) findViewById(R.id.bannerAd);
		bannerAdView.setOnClickListener(activityListener);
		boughtOrdersBoxView = (LinearLayout) findViewById(R.id.boughtOrdersBox);
		boughtOrdersBoxView.setOnClickListener(activityListener);
		unpayBuyOrdersBoxView = (LinearLayout) findViewById(R.id.unpayBuyOrdersBox);
		unpayBuyOrdersBoxView.setOnClickListener(activityListener);
		predeliverBuyOrdersBoxView = (LinearLayout) findViewById(R.id.predeliverBuyOrdersBox);
		predeliverBuyOrdersBoxView.setOnClickListener(activityListener);
		deliverBuyOrdersBoxView = (LinearLayout) findViewById(R.id.deliverBuyOrdersBox);
		deliverBuyOrdersBoxView.setOnClickListener(activityListener);
		finishedBuyOrdersBoxView = (LinearLayout) findViewById(R.id.finishedBuyOrdersBox);
		finishedBuyOrdersBoxView.setOnClickListener(activityListener);
		cancelledBuyOrdersBoxView = (LinearLayout) findViewById(R.id.cancelledBuyOrdersBox);
		cancelledBuyOrdersBoxView.setOnClickListener(activityListener);
		walletBoxView = (LinearLayout) findViewById(R.id.walletBox);
		walletBoxView.setOnClickListener(activityListener);
		myInfoBoxView = (LinearLayout) findViewById(R.id.myInfoBox);
		myInfoBoxView.setOnClickListener(activityListener);
		paymentPolicyBoxView = (LinearLayout) findViewById(R.id.paymentPolicyBox);
		paymentPolicyBoxView.setOnClickListener(activityListener);
		myBrowseHistoryBoxView = (LinearLayout) findViewById(R.id.myBrowseHistoryBox);
		myBrowseHistoryBoxView.setOnClickListener(activityListener);
		myShsBoxView = (LinearLayout) findViewById(R.id.myShsBox);
		myShsBoxView.setOnClickListener(activityListener);
		myPublicCirclesBoxView = (LinearLayout) findViewById(R.id.myPublicCirclesBox);
		myPublicCirclesBoxView.setOnClickListener(activityListener);
		myProFavsBoxView = (LinearLayout) findViewById(R.id.myProFavsBox);
		myProFavsBoxView.setOnClickListener(activityListener);
		myMembershipBoxView = (LinearLayout) findViewById(R.id.myMembershipBox);
		myMembershipBoxView.setOnClickListener(activityListener);
		myShopBoxView = (LinearLayout) findViewById(R.id.myShopBox);
		myShopBoxView.setOnClickListener(activityListener);
		myFriendsBoxView = (LinearLayout) findViewById(R.id.myFriendsBox);
		myFriendsBoxView.setOnClickListener(activityListener);
		promotionBoxView = (LinearLayout) findViewById(R.id.promotionBox);
		promotionBoxView.setOnClickListener(activityListener);
		myMsgsBoxView = (LinearLayout) findViewById(R.id.myMsgsBox);
		myMsgsBoxView.setOnClickListener(activityListener);
		myItemsBoxView = (LinearLayout) findViewById(R.id.myItemsBox);
		myItemsBoxView.setOnClickListener(activityListener);
		myItemFavsBoxView = (LinearLayout) findViewById(R.id.myItemFavsBox);
		myItemFavsBoxView.setOnClickListener(activityListener);
		soldOrdersBoxView = (LinearLayout) findViewById(R.id.soldOrdersBox);
		soldOrdersBoxView.setOnClickListener(activityListener);
		unpaySellOrdersBoxView = (LinearLayout) findViewById(R.id.unpaySellOrdersBox);
		unpaySellOrdersBoxView.setOnClickListener(activityListener);
		predeliverSellOrdersBoxView = (LinearLayout) findViewById(R.id.predeliverSellOrdersBox);
		predeliverSellOrdersBoxView.setOnClickListener(activityListener);
		deliverSellOrdersBoxView = (LinearLayout) findViewById(R.id.deliverSellOrdersBox);
		deliverSellOrdersBoxView.setOnClickListener(activityListener);
		finishedSellOrdersBoxView = (LinearLayout) findViewById(R.id.finishedSellOrdersBox);
		finishedSellOrdersBoxView.setOnClickListener(activityListener);
		cancelledSellOrdersBoxView = (LinearLayout) findViewById(R.id.cancelledSellOrdersBox);
		cancelledSellOrdersBoxView.setOnClickListener(activityListener);
		shareAppBoxView = (LinearLayout) findViewById(R.id.shareAppBox);
		shareAppBoxView.setOnClickListener(activityListener);
		moreAppsBoxView = (LinearLayout) findViewById(R.id.moreAppsBox);
		moreAppsBoxView.setOnClickListener(activityListener);
		feedbackBoxView = (LinearLayout) findViewById(R.id.feedbackBox);
		feedbackBoxView.setOnClickListener(activityListener);
		workFormBoxView = (LinearLayout) findViewById(R.id.workFormBox);
		workFormBoxView.setOnClickListener(activityListener);
		helpBoxView = (LinearLayout) findViewById(R.id.helpBox);
		helpBoxView.setOnClickListener(activityListener);
		followBoxView = (LinearLayout) findViewById(R.id.followBox);
		followBoxView.setOnClickListener(activityListener);
		myWorkSheetsBoxView = (LinearLayout) findViewById(R.id.myWorkSheetsBox);
		myWorkSheetsBoxView.setOnClickListener(activityListener);

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden first so that every outcome below, including the
					// exception path, replaces it with either content or a message.
					dataLoadingBoxView.setVisibility(View.GONE);
					int code = msg.what;
					Bundle bundle = msg.getData();
					// LesConst.YES in what marks a successful response as filled in by
					// MsgWrapper.wrap. The scroll box is shown before the payload is checked, so
					// an empty "user_info" shows the DATA_UNLOADED message on top of it.
					if (code == LesConst.YES) {
						scrollBoxView.setVisibility(View.VISIBLE);
						String display = bundle.getString("user_info");
						if (!Utils.isNullOrEmpty(display)) {
							displayUserInfo(display);
							// "biz_info" can be absent; displayBizInfo returns at once on null. If
							// it throws, the exception reaches the catch below after the user
							// header has already been filled.
							display = bundle.getString("biz_info");
							displayBizInfo(display);
						} else {
							loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
							loadFailedBoxView.setVisibility(View.VISIBLE);
						}
					} else {
						// Failure keys are checked in order, login first, then 404, then 500, and
						// each returns early. A login error therefore opens LoginActivity with a
						// "tip" extra and never shows the failure box, and only a message carrying
						// none of these keys ends in CONN_NOT_AVAILABLE.
						String err = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(err)) {
							bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(ProfileHomeActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							ProfileHomeActivity.this.startActivity(intent);
							return;
						}
						String msgText = null;
						msgText = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(msgText)) {
							Toast.makeText(ProfileHomeActivity.this, msgText, Toast.LENGTH_SHORT).show();
							return;
						}
						msgText = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(msgText)) {
							Toast.makeText(ProfileHomeActivity.this, msgText, Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Reached, for example, when the record has too few fields and displayUserInfo
					// indexes past the end of its array.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		// No request is made when logged out, so respHandler never runs and the header keeps its
		// layout defaults.
		if (AppConst.userState.isLoggedIn()) {
			new PullThread().start();
		}

		// The upload runs only for an explicit YES and at least one queued path. The worker thread
		// is started before the progress dialog is shown.
		if (addPhoto == LesConst.YES) {
			if (AddUserPhotoActivity.userPhotos.size() > 0) {
				uploadPhotosRunnable();
				mProgressDialog = ProgressDialog.show(ProfileHomeActivity.this, null,
						getResources().getString(R.string.PIC_UPLOADING));
			}
		}

		// On success it clears the static photo map and ids so that a later visit cannot upload
		// them again, then starts a new ProfileHomeActivity without the "add_photo" extra, which
		// reloads the header with the new photo.
		photoHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Dismissed before the result is checked, so the dialog closes on every
					// outcome; any exception in the body falls to the catch and shows the
					// upload-failed toast.
					mProgressDialog.dismiss();
					int code = msg.what;
					Bundle bundle = msg.getData();
					if (code == LesConst.YES) {
						AddUserPhotoActivity.userPhotos.clear();
						AddUserPhotoActivity.userPhotoIds = null;
						Intent intent = new Intent(ProfileHomeActivity.this, ProfileHomeActivity.class);
						ProfileHomeActivity.this.startActivity(intent);
					} else {
						String err = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(err)) {
							// A login error in the photo result shows the login popup with
							// SESSION_INVALID instead of opening LoginActivity as respHandler
							// does.
							popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
							return;
						}
						String msgText = null;
						msgText = getResources().getString(R.string.PIC_UPLOADING_FAILED);
						Toast.makeText(ProfileHomeActivity.this, msgText, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					String msgText = getResources().getString(R.string.PIC_UPLOADING_FAILED);
					Toast.makeText(ProfileHomeActivity.this, msgText, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 主体动作监测
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Branches are tested in order against the clicked view's id and at most one runs. The
			// back, notice, account settings, payment policy, search, help, follow, work form,
			// more apps and feedback entries skip the login check that most other branches apply.
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.userPhoto == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, UploadPhotoActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.memberNoticeBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, OpenMembershipActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.bannerAd == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, AboutShopActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.boughtOrdersBox == v.getId() || R.id.unpayBuyOrdersBox == v.getId()
					|| R.id.predeliverBuyOrdersBox == v.getId() || R.id.deliverBuyOrdersBox == v.getId()
					|| R.id.finishedBuyOrdersBox == v.getId() || R.id.cancelledBuyOrdersBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The order boxes carry their filter in the view tag, which is cast to String.
					// When the tag is null or empty no "filter_type" extra is put, so
					// BoughtOrdersActivity receives an empty bundle and applies its own default.
					String filterType = (String) v.getTag();
					Bundle bundle = new Bundle();
					if (!Utils.isNullOrEmpty(filterType)) {
						bundle.putString("filter_type", filterType);
					}
					Intent intent = new Intent(ProfileHomeActivity.this, BoughtOrdersActivity.class);
					intent.putExtras(bundle);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.soldOrdersBox == v.getId() || R.id.unpaySellOrdersBox == v.getId()
					|| R.id.predeliverSellOrdersBox == v.getId() || R.id.deliverSellOrdersBox == v.getId()
					|| R.id.finishedSellOrdersBox == v.getId() || R.id.cancelledSellOrdersBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					// The same tag rule as the buy-side boxes, but the bundle goes to
					// SoldOrdersActivity.
					String filterType = (String) v.getTag();
					Bundle bundle = new Bundle();
					if (!Utils.isNullOrEmpty(filterType)) {
						bundle.putString("filter_type", filterType);
					}
					Intent intent = new Intent(ProfileHomeActivity.this, SoldOrdersActivity.class);
					intent.putExtras(bundle);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.fansOfBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyFansOfActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.fansBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyFansActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myBrowseHistoryBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyBrowseHistoryActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myShsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyProductsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.circlesBox == v.getId() || R.id.myPublicCirclesBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyJoinedPublicCirclesActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myProFavsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyProductFavsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.walletBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyWalletActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myInfoBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, TransactionSettingsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.noticeBtn == v.getId()) {
				Intent intent = new Intent(ProfileHomeActivity.this, MyMsgsActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.accountSettings == v.getId()) {
				Intent intent = new Intent(ProfileHomeActivity.this, AccountSettingsActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.viewProfile == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, ProfileSettingsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.confirmDialogBtn == v.getId()) {
				// Fired by the button in the dialog built by popupVerifiedTip, which registers
				// this same listener on it.
				bizVerifiedDialogView.cancel();
			} else if (R.id.paymentPolicyBox == v.getId()) {
				// The page address and title both come from string resources, so changing the
				// policy page needs no code change; no login is required.
				Bundle bundle = new Bundle();
				bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
				bundle.putString("title", getResources().getString(R.string.money_policy));
				Intent intent = new Intent(ProfileHomeActivity.this, WebPageActivity.class);
				intent.putExtras(bundle);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.myMembershipBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, OpenMembershipActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myMsgsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyMsgsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myItemsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyCommunityItemsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myItemFavsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyCommunityItemFavsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myShopBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyShopsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myFriendsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyFriendsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.myWorkSheetsBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, MyWorkSheetsActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.promotionBox == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, AboutPromotionActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.loginSignUpBox == v.getId()) {
				popupLoginWindow(null);
			} else if (R.id.userVerifyTagBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent intent = new Intent(ProfileHomeActivity.this, OpenMembershipActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.searchBtnBox == v.getId()) {
				Intent intent = new Intent(ProfileHomeActivity.this, SearchHintActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.optsBtnBox == v.getId()) {
				if (settingsWindow == null) {
					// The popup is inflated once and four of its options are bound to this
					// listener. A background drawable combined with focusable and
					// outside-touchable lets a tap outside the window or the back key close it.
					LayoutInflater mLayoutInflater = LayoutInflater.from(context);
					View optionsView = null;
					optionsView = mLayoutInflater.inflate(R.layout.home_popup_opts, null);
					LinearLayout optsView = null;
					optsView = (LinearLayout) optionsView.findViewById(R.id.popupOpt1);
					optsView.setOnClickListener(activityListener);
					optsView = (LinearLayout) optionsView.findViewById(R.id.popupOpt3);
					optsView.setOnClickListener(activityListener);
					optsView = (LinearLayout) optionsView.findViewById(R.id.popupOpt4);
					optsView.setOnClickListener(activityListener);
					optsView = (LinearLayout) optionsView.findViewById(R.id.popupOpt5);
					optsView.setOnClickListener(activityListener);
					settingsWindow = new PopupWindow(optionsView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					settingsWindow.setBackgroundDrawable(new BitmapDrawable());
					settingsWindow.setFocusable(true);
					settingsWindow.setOutsideTouchable(true);
				}
				// Shown below optsBtnBoxView and shifted 160 pixels to the left of the anchor;
				// update() applies the window's current settings after showing.
				settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
				settingsWindow.update();
			} else if (R.id.popupOpt1 == v.getId() || R.id.shareAppBox == v.getId()) {
				// Share can also be reached from shareAppBox before the popup exists, hence the
				// null check before dismissing.
				if (settingsWindow != null) {
					settingsWindow.dismiss();
				}
				Drawable imgDraw = getResources().getDrawable(R.drawable.sh_android);
				shareTo(imgDraw);
			} else if (R.id.popupOpt2 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(ProfileHomeActivity.this, FriendSearchHintActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.popupOpt3 == v.getId()) {
				settingsWindow.dismiss();
				if (AppConst.userState.isLoggedIn()) {
					// The shared product edit state is cleared so that AddProductActivity opens
					// empty rather than with a previous draft.
					AppConst.proEditState.clear();
					Intent intent = new Intent(ProfileHomeActivity.this, AddProductActivity.class);
					ProfileHomeActivity.this.startActivity(intent);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.popupOpt4 == v.getId() || R.id.feedbackBox == v.getId()) {
				if (settingsWindow != null) {
					settingsWindow.dismiss();
				}
				Intent intent = new Intent(ProfileHomeActivity.this, FeedbackActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.popupOpt5 == v.getId()) {
				settingsWindow.dismiss();
				Intent intent = new Intent(ProfileHomeActivity.this, AboutMembershipActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh does not re-run PullThread here; reloadPage restarts the tab host on its
				// fourth tab.
				reloadPage();
			} else if (R.id.helpBox == v.getId()) {
				Intent intent = new Intent(ProfileHomeActivity.this, HelpActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.followBox == v.getId()) {
				Intent intent = new Intent(ProfileHomeActivity.this, FollowUsActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.workFormBox == v.getId()) {
				Intent intent = new Intent(ProfileHomeActivity.this, AddWorkSheetActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			} else if (R.id.moreAppsBox == v.getId()) {
				Intent intent = new Intent(ProfileHomeActivity.this, MoreAppsActivity.class);
				ProfileHomeActivity.this.startActivity(intent);
			}
		}
	};

	/**
	 * 启动与服务器通信的线程
	 */
	class PullThread extends Thread {
		/**
		 * pullData fills the message synchronously before it is sent, so respHandler always
		 * receives the finished result. silentLogin runs only after the message has been posted.
		 */
		@Override
		public void run() {
			Message message = new Message();
			pullData(message);
			respHandler.sendMessage(message);
			silentLogin();
		}
	}

	/**
	 * 通信消息拦截器
	 * 
	 * @param msg
	 */
	private void pullData(Message msg) {
		try {
			// MsgWrapper.wrap copies the service response into msg. An exception is only printed
			// and the message is still sent, carrying whatever was set; with none of the error
			// keys present, respHandler ends in CONN_NOT_AVAILABLE unless what equals
			// LesConst.YES.
			MsgWrapper.wrap(new ShowUserWS().request(context, 0, LesConst.TOP_10), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示用户信息
	 * 
	 * @param display
	 */
	private void displayUserInfo(String display) {
		// The split argument is a regular expression, and String.split drops trailing empty
		// strings, so a record whose last fields are empty yields a shorter array. Fields are read
		// up to index 21, so fewer than 22 parts throws and respHandler shows DATA_UNLOADED. Used
		// here: 1 name, 2 photo, 3 sign-up time, 4 gender, 6 description, 7 business id, 12
		// verified count, 21 days.
		String[] params = display.split(LesConst.VALUE_SP);
		if (AppConst.userState.isLoggedIn()) {
			// 设置登录框
			this.loginSignUpBoxView.setVisibility(View.GONE);
			this.userProfileBoxView.setVisibility(View.VISIBLE);
			// 姓名
			String userName = Utils.decodeUTF8(params[1]);
			// Shown as the "hi" string, a space and the UTF-8 decoded name, e.g. "hi Alice" when
			// field 1 decodes to "Alice".
			this.userNameView.setText(getResources().getString(R.string.hi) + " " + userName);
			// 注册时间提醒
			String days = params[21];
			// Every "#" in the days_tip string is replaced by the raw text of field 21; for
			// example, days "15" turns a tip of "joined # days" into "joined 15 days".
			this.profileTipView.setText(
					getResources().getString(R.string.days_tip).replace("#", days));
			// 头像
			userPhoto = params[2].trim();
			if (!Utils.isNullOrEmpty(userPhoto)) {
				// An empty photo field skips loading and leaves the layout's default image.
				loadImage(this.userPhotoView, LesConst.WEBSITE_ROOT + userPhoto);
			}
			// 用户描述
			String userDesc = Utils.decodeUTF8(params[6]).trim();
			// An empty description leaves the view's existing text untouched instead of clearing
			// it.
			if (!Utils.isNullOrEmpty(userDesc)) {
				this.userDescView.setText(userDesc);
			}
			// 注册时间
			String regTime = params[3];
			this.userSignUpTimeView.setText(regTime);
			// 用户商家认证显示
			int authentictedAmount = Utils.toIntValue(params[12]);
			// A positive verified count changes the tag text and leaves the member notice box as
			// laid out; zero or an unparsable value shows the notice box instead.
			if (authentictedAmount > 0) {
				this.userVerifyTagView.setText(getResources().getString(R.string.sh_member_already));
			} else {
				this.memberNoticeBoxView.setVisibility(View.VISIBLE);
			}
			// 用户性别图标
			int gender = Utils.toIntValue(params[4]);
			// LesConst.NO selects the male icon and LesConst.YES the female icon; any other value
			// keeps the layout's default icon.
			if (gender == LesConst.NO) {
                this.genderIconView.setImageDrawable(getResources().getDrawable(R.drawable.male));
            } else if (gender == LesConst.YES) {
            	this.genderIconView.setImageDrawable(getResources().getDrawable(R.drawable.female));
            }
			// 取用户商家编码
			this.bizId = Utils.toLongValue(params[7]);
			if (0 < this.bizId) {
				int toBuyAuctions = Utils.toIntValue(params[8]);
				int toSellAuctions = Utils.toIntValue(params[9]);
			}

			String waitForPriceAuctionAmount = params[18];
			String pausingAuctionAmount = params[19];
			String practicingAuctionAmount = params[20];
		}
	}

	/**
	 * 显示商家信息
	 * 
	 * @param display
	 */
	private void displayBizInfo(String display) {
		// A null payload returns at once, but an empty string does not: "".split returns a single
		// empty element, so reading index 18 throws and respHandler's catch shows DATA_UNLOADED
		// over the header already filled in.
		if (null == display) return;
		String[] params = display.split(LesConst.VALUE_SP);
		int confirmedAmount = Utils.toIntValue(params[18], 0);
		int appealingAmount = Utils.toIntValue(params[19], 0);
	}

	/**
	 * 启动图片上传调度任务线程
	 */
	private void uploadPhotosRunnable() {
		// Only creating and starting the thread is guarded here; failures during the upload itself
		// are caught inside uploadPhotos.
		try {
			// The worker thread prepares a Looper before uploadPhotos. The looper is quit before
			// Looper.loop(), so loop() returns and the thread ends once the task is handed off.
			Thread workThread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			workThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传图片数据
	 */
	private void uploadPhotos() {
		// The paths are the keys of AddUserPhotoActivity.userPhotos, taken in that map's iteration
		// order. From 1 to 9 keys are passed followed by a trailing "0" that doInBackground skips;
		// for example, three keys become execute(k0, k1, k2, "0"). With more than 9 keys no branch
		// matches and no task is executed.
		try {
			PhotoUploadTask photoUploadTask = new PhotoUploadTask();
			ArrayList<String> keyArray = new ArrayList<String>();
			for (Object k : AddUserPhotoActivity.userPhotos.keySet()) {
				// A key that is not a String throws ClassCastException, which reaches the catch
				// below and shows the ACTION_FAILED toast.
				keyArray.add((String) k);
			}
			int keyAmount = keyArray.size();
			if (keyAmount == 1) {
				photoUploadTask.execute(keyArray.get(0), "0");
			} else if (keyAmount == 2) {
				photoUploadTask.execute(keyArray.get(0), keyArray.get(1), "0");
			} else if (keyAmount == 3) {
				photoUploadTask.execute(keyArray.get(0), keyArray.get(1), keyArray.get(2), "0");
			} else if (keyAmount == 4) {
				photoUploadTask.execute(keyArray.get(0), keyArray.get(1), keyArray.get(2), keyArray.get(3), "0");
			} else if (keyAmount == 5) {
				photoUploadTask.execute(keyArray.get(0), keyArray.get(1), keyArray.get(2), keyArray.get(3), keyArray.get(4), "0");
			} else if (keyAmount == 6) {
				photoUploadTask.execute(keyArray.get(0), keyArray.get(1), keyArray.get(2), keyArray.get(3), keyArray.get(4), keyArray.get(5), "0");
			} else if (keyAmount == 7) {
				photoUploadTask.execute(keyArray.get(0), keyArray.get(1), keyArray.get(2), keyArray.get(3), keyArray.get(4), keyArray.get(5), keyArray.get(6), "0");
			} else if (keyAmount == 8) {
				photoUploadTask.execute(keyArray.get(0), keyArray.get(1), keyArray.get(2), keyArray.get(3), keyArray.get(4), keyArray.get(5), keyArray.get(6), keyArray.get(7), "0");
			} else if (keyAmount == 9) {
				photoUploadTask.execute(keyArray.get(0), keyArray.get(1), keyArray.get(2), keyArray.get(3), keyArray.get(4), keyArray.get(5), keyArray.get(6), keyArray.get(7), keyArray.get(8), "0");
			}
		} catch (Exception e) {
			// This thread's Looper is quit right after, so the notice is shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ProfileHomeActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 图片上传后续处理线程
	 */
	class FinishThread extends Thread {
		@Override
		public void run() {
			// This thread gets a Looper like the upload thread. The request and the message to
			// photoHandler both finish before the looper is quit, so loop() returns at once.
			Looper.prepare();
			// finishData fills the message before it is posted, so photoHandler sees the completed
			// result of the ids update.
			Message message = new Message();
			finishData(message);
			photoHandler.sendMessage(message);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * 通信消息拦截器
	 * 
	 * @param msg
	 */
	private void finishData(Message msg) {
		try {
			// Sends the ids string saved by PhotoUploadTask.onPostExecute. An exception is only
			// printed and the message is still posted; unless its what equals LesConst.YES,
			// photoHandler then shows the upload-failed toast.
			MsgWrapper.wrap(new UpdateUserPhotoInfoWS().request(context, AddUserPhotoActivity.userPhotoIds), msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//-------------------------------------------------------------
	// 上传任务类
	//-------------------------------------------------------------
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {
		/**
		 * Passed to sendParamsPosts to collect values returned by the post; only its first entry
		 * is read, as the uploaded photo ids.
		 */
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... params) {
			// 最后一个参数不是文件路径
			List<File> files = new ArrayList<File>();
			// The loop stops one short of params.length so the trailing marker is never treated as
			// a path. Paths that are not regular files are dropped without notice, so the list can
			// be empty and the post is still sent.
			for (int i = 0; i < (params.length - 1); i ++) {
				String localPath = params[i];
				File file = new File(localPath);
				if (file.isFile()) {
					files.add(file);
				}
			}
			Map<String, String> formDataMap = new HashMap<String, String>();
			// addLoggedUser fills the form fields before posting; the map starts empty, so those
			// are the only form fields sent with the files.
			addLoggedUser(formDataMap);
			// 执行操作并返回结果
			MessageHelper messageHelper = new MessageHelper(ProfileHomeActivity.this);
			// The returned string decides onPostExecute: only "0" counts as success, and resultSet
			// is expected to hold the ids afterwards.
			return messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_user_photo", files, formDataMap, resultSet);
		}

		@Override
		protected void onPostExecute(String result) {
			// "0".equals also copes with a null result. Success with no entry in resultSet stores
			// null in userPhotoIds and is reported as a failure; only a non-null id string starts
			// FinishThread, which keeps the progress dialog open until photoHandler dismisses it.
			if ("0".equals(result)) {
				String photoIds = null;
				if (resultSet.size() > 0) {
					photoIds = resultSet.get(0);
				}
				AddUserPhotoActivity.userPhotoIds = photoIds;
				if (null == photoIds) {
					Toast.makeText(ProfileHomeActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
					mProgressDialog.dismiss();
				} else {
					new FinishThread().start();
				}
			} else {
				Toast.makeText(ProfileHomeActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * 验证用户
	 */
	private void verifyUser() {
		// The request runs on its own thread while the tip dialog is shown at once, so the tip
		// does not depend on the request's outcome.
		Thread sender = new Thread() {
			@Override
			public void run() {
				new AddUserVerifyWS().request(context, getResources().getString(R.string.verify_user_4_free));
			}
		};
		sender.start();
		popupVerifiedTip();
	}

	/**
	 * 弹出认证后的商家提示框
	 */
	private void popupVerifiedTip() {
		// The dialog is built and its text and confirm listener set only on the first call; later
		// calls show the same instance again.
		if (null == bizVerifiedDialogView) {
			LayoutInflater lf = LayoutInflater.from(context);
			View layout = lf.inflate(R.layout.confirm_dialog, null);
			bizVerifiedDialogView = new CommonDialog(context, layout);
			TextView tipText = (TextView) bizVerifiedDialogView.findViewById(R.id.tipText);
			tipText.setText("恭喜，认证申请已提交！");
			TextView confirmDialogBtn = (TextView) bizVerifiedDialogView.findViewById(R.id.confirmDialogBtn);
			confirmDialogBtn.setOnClickListener(activityListener);
		}
		bizVerifiedDialogView.show();
	}

	/**
	 * 重新加载页面
	 */
	@Override
	protected void reloadPage() {
		// Opens TabMainActivity with "tab" set to "tab4" instead of recreating this activity
		// directly.
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab4");
		Intent intent = new Intent(ProfileHomeActivity.this, TabMainActivity.class);
		intent.putExtras(bundle);
		ProfileHomeActivity.this.startActivity(intent);
	}

	/**
	 * 分享
	 */
	private void shareTo(Drawable imgDraw) {
		// One text, made of the prompt and the download link under LesConst.WEBSITE_ROOT, is
		// placed in the subject, body, "sms_body" and "Kdescription" extras so that different
		// share targets can find it.
		String textSub = "掌上买卖闲置，就上二手集APP！点击右边链接开始下载：";
		String textBod = LesConst.WEBSITE_ROOT + "download/app/android/Secondhand.apk";
		String text = textSub + textBod;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, text);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra("sms_body", text);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("Kdescription",text);
		intent.setType("text/plain");
		// The chooser uses "分享至" as its title; if starting it throws, the exception is only
		// printed and the user sees nothing.
		try {
			this.startActivity(Intent.createChooser(intent, "分享至"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
