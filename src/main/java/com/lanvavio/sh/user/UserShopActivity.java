/*
 * Shows a user's or a business's shop page: a header with profile details and a list of products
 * fetched from the server one page at a time. onCreate wires the views, builds three handlers and
 * starts PullThread. Background threads call the web services and wrap the JSON reply into a
 * Message with MsgWrapper. They post it to respHandler for the first load, pagerHandler for page
 * turns or msgHandler for a sent private message, and those handlers update the views on the
 * thread that created them. readResults fills the header and list from the reply Bundle, then
 * parseResultsPager sets up the previous and next buttons. The shared fields start and resultCount
 * drive both the offset sent to the server and the pager state, while isShop and isShopExpired
 * gate the contact buttons and trim the visible list.
 */
package com.lanvavio.sh.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.V5ProductListAdapter;
import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserShsWS;

import java.util.List;

public class UserShopActivity extends ActivityBase {

	/**
	 * Holds this activity so the anonymous listeners and threads below can use it wherever a
	 * Context is needed.
	 */
	private final Context context = this;

	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView, profileBtnView;
	private LinearLayout dataLoadingBoxView;

	private ImageView userPhotoView, sendMessageBtnView;
	private TextView userSignUpTimeView, userNameView, userDescView,
			categoryView;
	private LinearLayout userThumbBoxView;
	private TextView resultListBoxHeaderView, resultListEmptyView;
	private LinearLayout resultsPagerBoxView;
	private RelativeLayout userInfoWrapView, depositWrapView;
	private TextView depositView;

	private Button prevBtnView, nextBtnView;

	private ScrollView resultListWrapperView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;

	private TextView shopNotVerifiedTagView;

	private CommonDialog sendMsgDialogView;

	/**
	 * respHandler takes the first load and also reveals the list wrapper and header; pagerHandler
	 * takes the later page turns.
	 */
	private Handler respHandler, pagerHandler; // 子线程通知主程序的消息应答机制

	/**
	 * Static, so once measured the width is kept for every instance of this activity in the
	 * process; parseResultsPager fills it only while it is 0.
	 */
	private static int windowWidth; // 窗口宽度
	private V5ProductListAdapter adapter;

	private Handler msgHandler; // 子线程通知主程序的消息应答机制

	private ImageView phoneBtnView, weixinBtnView;

	/**
	 * A positive bizId marks the reply as a business; readResults then shows these biz fields,
	 * otherwise it parses plain user info.
	 */
	private long bizId;
	private String bizName, bizLogo, bizDesc, bizOpenTime, bizCategory,
			bizWeixin, bizPhone, bizDeposit;

	private long userId;
	private String userName = "";

	/**
	 * Offset of the first result on the current page; pullData sends it with pageSize, and the
	 * pager buttons move it by pageSize before each request.
	 */
	private int start = 0;
	private int resultCount = 0; // 搜索结果数量

	/**
	 * Flags parsed as ints from the reply in readResults; isShop and isShopExpired decide whether
	 * weixin and phone work and whether the list is cut to five items.
	 */
	int isBizMember = 0;
	String isBizMemberKey;
	int isBizMembershipExpired = 0; // 本帐户促销业务会员是否已过期
	int isShop = 0;
	int isShopExpired = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_shop);

		// With no extras, userId stays 0 and the first request is still sent with that value.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String idTxt = bundle.getString("user_id");
			userId = Utils.toLongValue(idTxt, 0);
		}

		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		profileBtnView = (TextView) findViewById(R.id.profileBtn);
		profileBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		userPhotoView = (ImageView) findViewById(R.id.userPhoto);
		userSignUpTimeView = (TextView) findViewById(R.id.userSignUpTime);
		userNameView = (TextView) findViewById(R.id.userName);
		userDescView = (TextView) findViewById(R.id.userDesc);
		categoryView = (TextView) findViewById(R.id.category);
		sendMessageBtnView = (ImageView) findViewById(R.id.sendMsgBtn);
		sendMessageBtnView.setOnClickListener(activityListener);

		resultListWrapperView = (ScrollView) findViewById(R.id.resultListWrapper);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		userThumbBoxView = (LinearLayout) findViewById(R.id.userThumbBox);

		userInfoWrapView = (RelativeLayout) findViewById(R.id.userInfoWrap);
		depositWrapView = (RelativeLayout) findViewById(R.id.depositWrap);
		depositView = (TextView) findViewById(R.id.deposit);
		resultListBoxHeaderView = (TextView) findViewById(R.id.resultListBoxHeader);
		resultListEmptyView = (TextView) findViewById(R.id.resultListEmpty);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		shopNotVerifiedTagView = (TextView) findViewById(R.id.shopNotVerifiedTag);
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		weixinBtnView = (ImageView) findViewById(R.id.weixinBtn);
		weixinBtnView.setOnClickListener(activityListener);
		phoneBtnView = (ImageView) findViewById(R.id.phoneBtn);
		phoneBtnView.setOnClickListener(activityListener);

		// 响应子线程通知主线程的消息句柄实例
		respHandler = new MessageHandler() {
			// The loading box is hidden and the list area shown before the result is checked, so
			// any outcome, failure included, replaces the spinner.
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					resultListWrapperView.setVisibility(View.VISIBLE);
					resultListBoxHeaderView.setVisibility(View.VISIBLE);

					int suc = msg.what;
					Bundle b = msg.getData();

					// msg.what is set by MsgWrapper.wrap; only LesConst.YES counts as a successful
					// load.
					if (suc == LesConst.YES) {
						readResults(b);
						parseResultsPager(b);
					} else {
						// 如果还没有登录，则让用户先登录
						String loggedIn = b.getString(LesConst.LOGGED_IN);
						// The error checks run in a fixed order (login, then ERROR_404, then
						// ERROR_500) and the first non-empty one returns, so the
						// connection-failure box appears only when none of the three is set.
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");

							Intent i = new Intent(UserShopActivity.this,
									LoginActivity.class);
							i.putExtras(bundle);
							startActivity(i);
							return;
						}

						// 如果是会话错误，则提示信息
						String err404 = b.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(UserShopActivity.this, err404,
									Toast.LENGTH_SHORT).show();
							return;
						} else { // 否则，提示系统错误
							String err500 = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(err500)) {
								Toast.makeText(UserShopActivity.this, err500,
										Toast.LENGTH_SHORT).show();
								return;
							}
						}

						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any exception while reading the reply, for example a user_info string with
					// too few fields, ends here and shows DATA_UNLOADED instead of
					// CONN_NOT_AVAILABLE.
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// 响应子线程通知主线程的翻页消息句柄实例
		pagerHandler = new MessageHandler() {
			// Same handling as respHandler except that it does not re-show the list wrapper and
			// header, which the first load has already made visible.
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);

					int suc = msg.what;
					Bundle b = msg.getData();

					if (suc == LesConst.YES) {
						readResults(b);
						parseResultsPager(b);
					} else {
						// 如果还没有登录，则让用户先登录
						String loggedIn = b.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");

							Intent i = new Intent(UserShopActivity.this,
									LoginActivity.class);
							i.putExtras(bundle);
							startActivity(i);
							return;
						}

						// 如果是会话错误，则提示信息
						String err404 = b.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(err404)) {
							Toast.makeText(UserShopActivity.this, err404,
									Toast.LENGTH_SHORT).show();
							return;
						} else { // 否则，提示系统错误
							String err500 = b.getString(LesConst.ERROR_500);
							if (!Utils.isNullOrEmpty(err500)) {
								Toast.makeText(UserShopActivity.this, err500,
										Toast.LENGTH_SHORT).show();
								return;
							}
						}

						loadFailedTextView.setText(getResources().getString(
								R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(
							R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// 启动子线程获取状态
		Thread statusThread = new PullThread();
		// Starts the first load only after respHandler exists, since PullThread posts its result
		// to it.
		statusThread.start();

		// 响应子线程通知主线程的消息句柄实例
		msgHandler = new MessageHandler() {
			// Receives the result of the thread started in sendMsg; it only shows a toast and
			// leaves the page unchanged.
			public void handleMessage(Message msg) {
				try {
					int suc = msg.what;
					if (suc == LesConst.YES) {
						Toast.makeText(UserShopActivity.this,
								getResources().getString(R.string.MSG_POSTED),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								UserShopActivity.this,
								getResources().getString(
										R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(
							UserShopActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * One listener serves every clickable view here: header buttons, pager, dialog buttons,
	 * contact icons and the product views built in listResults. The id-based chain is followed by
	 * a separate if for product and ad items, so both checks run on each click.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId()) {
				back();
			} else if (R.id.prevBtn == v.getId()) {
				// Clamped at 0; with pageSize 10, start 20 becomes 10, and start 5 becomes 0,
				// which hides the previous button.
				start = Math.max(start - pageSize, 0);
				if (start == 0)
					prevBtnView.setVisibility(View.GONE);
				// With pageSize 10 and 25 results, going back to start 10 gives 20 <= 25, so next
				// is shown again.
				if (start + pageSize <= resultCount)
					nextBtnView.setVisibility(View.VISIBLE);

				pageRequest();
			} else if (R.id.nextBtn == v.getId()) {
				// start is capped at resultCount, so pageRequest's guard (start > resultCount)
				// never drops this request. Reaching the last page also hides the next button. For
				// example, with pageSize 10 and 25 results, moving next from start 20 gives
				// min(30, 25) = 25.
				start = Math.min(start + pageSize, resultCount);
				if (start + pageSize >= resultCount)
					nextBtnView.setVisibility(View.GONE);
				if (start >= pageSize)
					prevBtnView.setVisibility(View.VISIBLE);

				pageRequest();
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh opens a new instance of this activity with the same user id, and with
				// userName as displayUserInfo set it (empty for business pages), instead of
				// reloading in place.
				Bundle bundle = new Bundle();
				bundle.putString("user_id", ("" + userId));
				bundle.putString("user_name", userName);

				Intent i = new Intent(UserShopActivity.this,
						UserShopActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			} else if (R.id.sendMsgBtn == v.getId()) { // 显示留言框
				int msgType = LesConst.USER_TO_USER;

				// 标签为3时，消息类型改为 LesConst.USER_TO_USER_FRIEND
				Object tagObj = v.getTag();
				// A tag of 3 on the button switches to the friend message type; any other value
				// keeps USER_TO_USER.
				int tag = Utils.toIntValue(tagObj, 0);
				if (tag == 3) {
					msgType = LesConst.USER_TO_USER_FRIEND;
				}

				if (AppConst.userState.isLoggedIn()) {
					popupSendMsgDialog(msgType, "" + userId, userName);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.cancelBtn == v.getId()) {
				if (sendMsgDialogView != null) {
					sendMsgDialogView.dismiss();
				}
			} else if (R.id.finishBtn == v.getId()) {
				// finishBtn lives in the dialog built by popupSendMsgDialog, which registers this
				// listener on it.
				sendMsg();
			} else if (R.id.profileBtn == v.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("user_id", ("" + userId));

				Intent i = new Intent(UserShopActivity.this,
						UserHomeActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			} else if (R.id.weixinBtn == v.getId()) {
				// Contact actions are refused when the page is not a shop (isShop 0) or is an
				// expired shop (isShop 1 and isShopExpired 1); every other combination goes on.
				if (isShop == 0 || (isShop == 1 && isShopExpired == 1)) {
					Toast.makeText(UserShopActivity.this,
							getResources().getString(R.string.shop_invalid),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (bizWeixin != null) {
					boolean done = copyText(bizWeixin);
					if (done) {
						Toast.makeText(
								UserShopActivity.this,
								getResources()
										.getString(R.string.text_copy_done),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								UserShopActivity.this,
								getResources().getString(
										R.string.text_copy_not_done),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(UserShopActivity.this,
							getResources().getString(R.string.empty_weixin),
							Toast.LENGTH_LONG).show();
				}
			} else if (R.id.phoneBtn == v.getId()) {
				if (isShop == 0 || (isShop == 1 && isShopExpired == 1)) {
					Toast.makeText(UserShopActivity.this,
							getResources().getString(R.string.shop_invalid),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (bizPhone != null) {
					// ACTION_DIAL opens the dialer with the number filled in and leaves placing
					// the call to the user.
					Intent it = new Intent(Intent.ACTION_DIAL);
					it.setData(Uri.parse("tel:" + bizPhone));
					startActivity(it);
				} else {
					Toast.makeText(UserShopActivity.this,
							getResources().getString(R.string.empty_phone),
							Toast.LENGTH_LONG).show();
				}
			} else if (R.id.posterPhoto == v.getId()
					|| R.id.adderPhoto == v.getId()
					|| R.id.posterName == v.getId()) {
				// Poster views carry the poster's user id as their tag, which opens that user's
				// home page.
				String posterId = v.getTag().toString();

				Bundle bundle = new Bundle();
				bundle.putString("user_id", posterId);

				Intent i = new Intent(UserShopActivity.this,
						UserHomeActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			} else if (R.id.favsIcon == v.getId()) { // 己方帐户收藏推荐商品
				if (AppConst.userState.isLoggedIn()) {
					// The tag is "on" or "off" followed by the product id, with "on" meaning
					// already favourited. For example, tag "on42" gives proId "42", lowers the
					// shown count by one, switches to the ilove icon and retags the view "off42".
					// The UI changes before favPro sends the request.
					String tagStr = v.getTag().toString();

					String proId = tagStr.replace("on", "").replace("off", "");

					// 更新收藏数量
					LinearLayout view01 = (LinearLayout) v.getParent();
					TextView favInfoView = (TextView) view01
							.findViewById(R.id.favsCount);
					int favCount = Utils.toIntValue(favInfoView.getText());
					if (tagStr.startsWith("on")) {
						favCount = favCount - 1;
						favInfoView.setText("" + favCount);

						ImageView favsIconView = (ImageView) v;
						favsIconView.setImageResource(R.drawable.ilove);
						favsIconView.setTag("off" + proId);

						int c = context.getResources().getColor(
								R.color.middle_grey);
						favInfoView.setTextColor(c);
					} else {
						favCount = favCount + 1;
						favInfoView.setText("" + favCount);

						ImageView favsIconView = (ImageView) v;
						favsIconView.setImageResource(R.drawable.ilove_on);
						favsIconView.setTag("on" + proId);

						int c = context.getResources().getColor(
								R.color.red_letter);
						favInfoView.setTextColor(c);
					}

					// 启动线程，更新一次收藏操作
					favPro(proId);
				} else {
					popupLoginWindow(null);
				}
			}

			// 点击商品，打开商品详情页
			if (R.id.shItem == v.getId()) {
				String proId = "";

				// Product views carry either a ProductItemListHolder or the product id string as
				// their tag; both forms give the id passed to ProductActivity.
				Object obj = v.getTag();
				if (obj instanceof ProductItemListHolder) {
					ProductItemListHolder holder = (ProductItemListHolder) obj;
					proId = holder.itemId;
				} else {
					proId = (String) obj;
				}

				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);

				Intent i = new Intent(context, ProductActivity.class);
				i.putExtras(bundle);
				context.startActivity(i);
			} else if (R.id.adItem == v.getId()) {
				// Ad items carry a URL string as their tag, opened through ACTION_VIEW.
				Uri uri = Uri.parse((String) v.getTag());
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(uri);
				context.startActivity(i);
			}
		}
	};

	/**
	 * Row-click version of the product and ad handling in activityListener, with the same tag
	 * rules.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (R.id.shItem == view.getId()) {
				String proId = "";

				Object obj = view.getTag();
				if (obj instanceof ProductItemListHolder) {
					ProductItemListHolder holder = (ProductItemListHolder) obj;
					proId = holder.itemId;
				} else {
					proId = (String) obj;
				}

				Bundle bundle = new Bundle();
				bundle.putString("pro_id", proId);

				Intent i = new Intent(context, ProductActivity.class);
				i.putExtras(bundle);
				context.startActivity(i);
			} else if (R.id.adItem == view.getId()) {
				Uri uri = Uri.parse((String) view.getTag());
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(uri);
				context.startActivity(i);
			}
		}
	};

	/**
	 * Builds the dialog only on the first call and reuses it after, clearing the input and
	 * retagging it with the current target each time.
	 */
	private void popupSendMsgDialog(int msgType, String targetId,
			String targetName) {
		View dialogContentView = (View) LayoutInflater.from(context).inflate(
				R.layout.msg_answer_box, null);

		if (sendMsgDialogView == null) {
			sendMsgDialogView = new CommonDialog(context, dialogContentView);
		}

		commonInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		// Encodes the message type and target as msgType + OBJECT_SP + targetId; sendMsg splits
		// the tag on the same separator to recover both.
		commonInpView.setTag(msgType + LesConst.OBJECT_SP + targetId);

		commonInpView.setHint(getResources().getString(R.string.msg_hint));

		Button btnCancel = (Button) sendMsgDialogView
				.findViewById(R.id.cancelBtn);
		btnCancel.setOnClickListener(activityListener);

		TextView btnFinish = (TextView) sendMsgDialogView
				.findViewById(R.id.finishBtn);
		btnFinish.setTag(targetId);
		btnFinish.setOnClickListener(activityListener);

		sendMsgDialogView.show();
	}

	/** 发送留言信息 */
	public void sendMsg() {
		// Reads the target back from the input's tag, not from fields; the local userId below
		// shadows the field of the same name.
		EditText inputView = (EditText) sendMsgDialogView
				.findViewById(R.id.msgInp);
		String tagStr = inputView.getTag().toString();

		String[] parts = tagStr.split(LesConst.OBJECT_SP);
		final String msgType = parts[0];
		final String userId = parts[1];

		final String answerInp = inputView.getText().toString();
		// Empty input only shows a toast and returns, leaving the dialog open for the user to
		// type.
		if (Utils.isNullOrEmpty(answerInp)) {
			Toast.makeText(UserShopActivity.this, "请输入私信内容",
					Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			// The network call runs off the UI thread; its wrapped reply goes to msgHandler, which
			// shows the toast.
			Thread thread = new Thread() {
				public void run() {
					SendMsgWS ws = new SendMsgWS();
					String jsonTxt = ws.request(context, null, msgType, userId,
							answerInp);

					Message msg = new Message();
					MsgWrapper.wrap(jsonTxt, msg);
					msgHandler.sendMessage(msg);
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The dialog closes as soon as the thread starts, before the server answers.
		sendMsgDialogView.cancel();
	}

	/** 请求服务器端数据 */
	private void pullData(Message msg) {
		// Used by both the first load and page turns; if the request throws, the exception is
		// printed and msg goes back as it was created, with no wrapped data.
		try {
			ShowUserShsWS ws = new ShowUserShsWS();
			// Uses start as it stands when the thread runs, so callers must move start before
			// starting a request.
			String jsonTxt = ws.request(context, userId, start, pageSize);
			MsgWrapper.wrap(jsonTxt, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 子线程从服务器端取数据
	class PullThread extends Thread {
		/**
		 * Runs only once, from onCreate, for the first page.
		 */
		public void run() {
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}

	/** 读业务 */
	private void readResults(Bundle b) {
		// Every value arrives as a string in the Bundle and is converted here with the Utils
		// helpers.
		bizId = Utils.toLongValue(b.getString(AppConst.BIZ_ID));

		isBizMember = Utils.toIntValue(b.getString(AppConst.SH_MEMBERSHIP));
		isBizMemberKey = Utils.toStringValue(b
				.getString(AppConst.SH_MEMBERSHIP_KEY));
		isBizMembershipExpired = Utils.toIntValue(b
				.getString(AppConst.SH_MEMBERSHIP_EXPIRE));
		isShop = Utils.toIntValue(b.getString(AppConst.SH_SHOP));
		isShopExpired = Utils.toIntValue(b.getString(AppConst.SH_SHOP_EXPIRE));

		userThumbBoxView.setVisibility(View.VISIBLE);
		if (0 < bizId) {
			// 显示业务名称
			bizName = b.getString(AppConst.BIZ_NAME);
			if (bizName != null) {
				userNameView.setText(bizName);
			}

			// 显示业务照片
			bizLogo = b.getString(AppConst.BIZ_PHOTO);
			if (bizLogo != null) {
				// Image paths in the reply are relative and are prefixed with WEBSITE_ROOT before
				// loading.
				loadImage(userPhotoView, (LesConst.WEBSITE_ROOT + bizLogo));
			}

			// 显示业务描述
			bizDesc = b.getString(AppConst.BIZ_DESC);
			if (bizDesc != null) {
				userDescView.setText(bizDesc);
				userDescView.setVisibility(View.VISIBLE);
			}

			// 显示开业时间
			bizOpenTime = b.getString(AppConst.BIZ_OPEN_TIME);
			if (bizOpenTime != null) {
				userSignUpTimeView.setText(bizOpenTime);
				userSignUpTimeView.setVisibility(View.VISIBLE);
			}

			// 显示业务类型
			bizCategory = b.getString(AppConst.BIZ_CATEGORY);
			if (bizCategory != null) {
				categoryView.setText(bizCategory);
				categoryView.setVisibility(View.VISIBLE);
			}

			// 显示店铺微信
			bizWeixin = b.getString(AppConst.BIZ_WEIXIN);
			if (!Utils.isNullOrEmpty(bizWeixin)) {
				weixinBtnView.setVisibility(View.VISIBLE);
			}

			// 显示店铺电话
			bizPhone = b.getString(AppConst.BIZ_PHONE);
			if (!Utils.isNullOrEmpty(bizPhone)) {
				phoneBtnView.setVisibility(View.VISIBLE);
			}

			// 显示保证金
			bizDeposit = b.getString(AppConst.BIZ_DEPOSIT);
			if (bizDeposit != null) {
				depositWrapView.setVisibility(View.VISIBLE);
				depositView.setText(bizDeposit + "元");
			}
		} else {
			// 显示用户信息
			userInfoWrapView.setVisibility(View.GONE);
			String userInfo = b.getString("user_info");
			displayUserInfo(userInfo);
		}

		// resultCount is the total across all pages, not the size of this page; 25 results give a
		// header of "25个" plus item_list.
		resultCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));
		resultListBoxHeaderView.setText(resultCount + "个"
				+ getResources().getString(R.string.item_list));
		// Clears the previous page's views before the new ones are added, so pages never stack up.
		resultListBoxView.removeAllViews();

		String resultList = b.getString(AppConst.RESULT_LIST);
		if (resultList != null) {
			listResults(resultList);
		} else {
			// A missing list shows the empty label; the header still shows the count.
			resultListEmptyView.setVisibility(View.VISIBLE);
		}
	}

	private void displayUserInfo(String userInfo) {
		// Expects at least six fields split on VALUE_SP and reads indexes 1, 2, 3 and 5. Fewer
		// fields throw an index exception, which the calling handler catches and turns into
		// DATA_UNLOADED.
		String[] singleValues = userInfo.split(LesConst.VALUE_SP);

		userName = Utils.decodeUTF8(singleValues[1]);
		userNameView.setText(userName);

		String userPhotoUrl = singleValues[2].trim();
		if (!Utils.isNullOrEmpty(userPhotoUrl)) {
			loadImage(userPhotoView, (LesConst.WEBSITE_ROOT + userPhotoUrl));
		}

		String userDesc = Utils.decodeUTF8(singleValues[5]).trim();
		if (!Utils.isNullOrEmpty(userDesc)) {
			userDescView.setText(userDesc);
		}

		String signUpTime = singleValues[3];
		userSignUpTimeView.setText(signUpTime);
	}

	/**
	 * 解析翻页列表
	 */
	private void parseResultsPager(Bundle b) {
		// Measured once; the pager buttons are sized from this width.
		if (windowWidth == 0)
			windowWidth = Utils.getWindowWidth(this);

		// Three cases, using pageSize 10 as an example: 15 results fall here (more than one page,
		// fewer than two), 20 or more fall into the second branch, and 10 or fewer hide the pager.
		// Here start is either 0 or one page in.
		if (pageSize < resultCount && resultCount < (pageSize * 2)) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				// The next label shows only the remainder; with 15 results it reads "下5条".
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);

				nextBtnView.setWidth(windowWidth);
			} else { // start >= pageSize
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= (pageSize * 2)) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			boolean canShowPrev = true, canShowNext = true;
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				canShowPrev = false;
			} else { // start >= pageSize
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}

			// With 25 results and start 20, 30 >= 25 hides next and leaves prev alone at full
			// width.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
				canShowNext = false;
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}

			// 两个按钮都显示时各占一半宽度，否则占满整行
			if (canShowPrev && canShowNext) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (canShowPrev) {
				prevBtnView.setWidth(windowWidth);
			} else if (canShowNext) {
				nextBtnView.setWidth(windowWidth);
			}
		} else { // 结果不超过一页
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	private void listResults(String resultList) {
		resultListBoxHeaderView.setVisibility(View.VISIBLE);
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		// 按对象分隔符拆分
		String[] singleValues = resultList.split(LesConst.OBJECT_SP);

		// The adapter turns each OBJECT_SP-separated record into a view, given both listeners.
		adapter = new V5ProductListAdapter(context, activityListener,
				rootActivityListener, singleValues, false);
		adapter.addViews();

		List<View> items = adapter.getItems();
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				View v = items.get(i);
				// Each item uses activityListener, so a tap reaches its shItem or adItem branch.
				v.setOnClickListener(activityListener);

				resultListBoxView.addView(v, i);

				// For a non-shop or expired shop, items at index 5 and above are hidden, leaving
				// indexes 0 to 4 visible.
				if ((isShop == 0 || (isShop == 1 && isShopExpired == 1))
						&& 5 <= i) { // 店铺无效或已过期，则只显示前5条商品信息
					v.setVisibility(View.GONE);
				}
			}
		}

		if (isShop == 0 || (isShop == 1 && isShopExpired == 1)) {
			// The notice appears only when the total count is over five, that is, when some items
			// were actually held back.
			if (5 < resultCount) {
				shopNotVerifiedTagView.setVisibility(View.VISIBLE);
			}

			resultsPagerBoxView.setVisibility(View.GONE);
		}

		// 滚动到视图顶端
		resultListWrapperView.post(new Runnable() {
			@Override
			public void run() {
				// Posted so the scroll runs after the new children are laid out; scrolling at once
				// would act on the old content.
				resultListWrapperView.scrollTo(0, 0);
			}
		});
	}

	/** 服务器数据翻页查询 */
	public void pageRequest() {
		// start is never negative and next caps it at resultCount, so this check passes for every
		// request the pager buttons make.
		if (start > resultCount) {
			return;
		}
		dataLoadingBoxView.setVisibility(View.VISIBLE);
		// The list is cleared and the loading box stays up until pagerHandler hides it.
		resultListBoxView.removeAllViews();

		// Off-thread fetch at the updated start; the reply goes to pagerHandler, which rebuilds
		// the list and the pager.
		Thread pagerThread = new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg);
				pagerHandler.sendMessage(msg);
			}
		};
		pagerThread.start();
	}
}
