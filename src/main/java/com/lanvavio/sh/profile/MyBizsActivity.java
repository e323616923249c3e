/*
 * Shows the list returned by MyBizsWS page by page and sells paid options for an item, either
 * through the Alipay SDK or through a wechat pay web page. onCreate finds the views and builds the
 * handlers. It then starts a background thread whose reply goes to respHandler. The prev and next
 * buttons move the shared start offset and repeat the request through pagerHandler. A top or hot
 * button starts a prepay request whose pay id feeds the wechat path, and opens an option dialog
 * whose choice sets optType before the pay window opens. After paying, each channel polls its
 * notice endpoint every two seconds until a payment record arrives or its check count reaches
 * maxPayRespCheckTimes.
 */
package com.lanvavio.sh.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.JsonBizListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.biz.BizAccountActivity;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBizsWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class MyBizsActivity extends ActivityBase {

	private final Context context = this;

	/**
	 * Sent with bizSubtype, which stays null here, as the type filters of every MyBizsWS request.
	 */
	private String bizType = "biz";

	private String bizSubtype = null;
	
	/**
	 * Value of Message.what that alipayHandler reads after PayTask.pay returns; SDK_CHECK_FLAG
	 * instead shows msg.obj in a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;

	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * Runs the payment notice requests for both channels, so they do not block the main thread.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

	private Handler alipaySignHandler;

	/**
	 * With the 2000 ms delay between checks, 150 checks poll for at least 300 seconds per channel.
	 */
	private static final int maxPayRespCheckTimes = 150;

	/**
	 * Raised by rescanAlipay and compared with maxPayRespCheckTimes. Because the field is static,
	 * the count carries over to later instances of this activity in the same process;
	 * wechatpayRespCheckedTimes works the same way.
	 */
	private static int alipayRespCheckedTimes = 0;

	private static int wechatpayRespCheckedTimes = 0;

	/**
	 * Set by alipaySigned from the signing reply and sent by each scanAlipay request.
	 */
	public String paymentId = "";

	/**
	 * Sent as the order subject in the map that getAlipayOrderInfo builds for signing.
	 */
	public String subject = "二手集增值服务";

	public String totalAmount = null;

	private Handler alipayRespHandler;

	private Handler alipayHandler;

	private Handler wechatpayRespHandler;
	
	private Handler respHandler;

	private JsonBizListAdapter adapter;

	private LinearLayout dataLoadingBoxView;

	private Handler pagerHandler;

	private Handler prepayRespHandler;

	private static int windowWidth = 0;

	/**
	 * Filled by prepayRespHandler; wechatpayClicked refuses to build the payment link while it is
	 * null or empty.
	 */
	private String initialPayId = null;

	public Dialog loadingDialog;

	private Handler topProHandler;

	private Handler hotProHandler;

	private CommonDialog topItemComfirmDialogView;

	private CommonDialog hotItemComfirmDialogView;

	/**
	 * Zero-based offset of the first item on the current page, sent with pageSize to MyBizsWS.
	 */
	private int start = 0;

	/**
	 * Total item count from the latest reply, read by readResults; it bounds start and decides
	 * which pager buttons show.
	 */
	private int resultCount = 0;
	
	private ImageView backBtnView;

	private LinearLayout noResultsFoundBoxView;

	private Button postFirstBtnView;

	private ScrollView resultListWrapperView;

	private ImageView refreshBtnView;

	private LinearLayout loadFailedBoxView;

	private TextView loadFailedTextView;

	private LinearLayout resultsPagerBoxView;

	private Button prevBtnView;

	private Button nextBtnView;

	private LinearLayout homeTabsWrapView;

	private TextView potBtnView;

	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Dispatches on the id of the clicked view, so the same listener serves the page, both
			// dialogs and the item views built by JsonBizListAdapter.
			if (R.id.backBtn == v.getId()) {

				MyBizsActivity.this.back();

			} else if (R.id.prevBtn == v.getId()) {

				// Moves back one page without going below zero. For example, start 20 with page
				// size 10 gives 10, and start 5 gives 0.
				start = Math.max(start - pageSize, 0);

				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}

				// Shows next again if a page follows. With 25 results, going back to start 10
				// gives 20 <= 25, so next is shown.
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}

				pageRequest();

			} else if (R.id.nextBtn == v.getId()) {

				// Clamps at resultCount. With 25 results and a page size of 10, start goes 0, 10,
				// then 20. At 20 the last page is shown and the next button is hidden.
				start = Math.min(start + pageSize, resultCount);

				if (start + pageSize >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}

				// Prev appears as soon as the offset is at least one full page in.
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}

				pageRequest();

			} else if (R.id.potBtn == v.getId() || R.id.postFirstBtn == v.getId()) {

				Intent intent = new Intent(MyBizsActivity.this, BizAccountActivity.class);
				startActivity(intent);

			} else if (R.id.refreshBtn == v.getId()) {

				// Restarts this activity and closes the current one, so start, resultCount and the
				// handlers begin fresh; the static counters keep their values.
				Intent intent = new Intent(MyBizsActivity.this, MyBizsActivity.class);
				startActivity(intent);
				finish();

			} else if (R.id.topBtn == v.getId()) {

				// The prepay request runs while the user picks an option, so initialPayId may
				// already be set by the time wechatpayClicked needs it.
				new PullPrepayThread().start();

				// The pressed view's tag must hold the item id, or toString throws;
				// popupTopItemComfirmDialog stores this id on the dialog's close wrapper.
				String proId = v.getTag().toString();
				popupTopItemComfirmDialog(proId);

			} else if (R.id.hotBtn == v.getId()) {

				new PullPrepayThread().start();

				String proId = v.getTag().toString();
				popupHotItemComfirmDialog(proId);

			} else if (R.id.closePopupItemHotWrapper == v.getId()) {

				hotItemComfirmDialogView.cancel();

			} else if (R.id.hot_opt1 == v.getId() || R.id.hot_opt2 == v.getId() || R.id.hot_opt3 == v.getId()
					|| R.id.hot_opt4 == v.getId()) {

				// Reads back the item id that popupHotItemComfirmDialog stored on the wrapper; the
				// option view's own tag gives optType.
				optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
				optType = v.getTag().toString();
				hotItemComfirmDialogView.cancel();
				// optType has to be set before the pay window opens: alipay rejects an empty
				// optType, and wechatpayClicked uses it to pick pay_type and pc.
				popupPayWindow();

			} else if (R.id.closePopupItemTopWrapper == v.getId()) {

				topItemComfirmDialogView.cancel();

			} else if (R.id.opt1 == v.getId() || R.id.opt2 == v.getId() || R.id.opt3 == v.getId()
					|| R.id.opt4 == v.getId()) {

				// Same as the hot options above, but for the top dialog's wrapper and options.
				optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
				optType = v.getTag().toString();
				topItemComfirmDialogView.cancel();
				popupPayWindow();

			} else if (R.id.shBiz == v.getId()) {

				// The item view's tag carries the id passed to BizAccountActivity as the biz_id
				// extra.
				String bId = (String) v.getTag();
				Intent intent = new Intent(MyBizsActivity.this, BizAccountActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", bId);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		}
	};

	@Override
	public void popupTopItemComfirmDialog(String proId) {
		// A layout is inflated on every call but used only when the dialog is first built. Later
		// calls reuse the cached dialog and rebind its tag and listeners.
		View view = LayoutInflater.from(context).inflate(R.layout.popup_top_item_box, null);

		if (null == topItemComfirmDialogView) {
			topItemComfirmDialogView = new CommonDialog(context, view);
		}

		LinearLayout preventCloseWrapperView = (LinearLayout) topItemComfirmDialogView
				.findViewById(R.id.closePopupItemTopWrapper);
		// The tag is how the option clicks learn which item they apply to, since the dialog is
		// shared across items.
		preventCloseWrapperView.setTag(proId);
		preventCloseWrapperView.setOnClickListener(activityListener);

		LinearLayout optBtn1 = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt1);
		optBtn1.setOnClickListener(activityListener);

		LinearLayout optBtn2 = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt2);
		optBtn2.setOnClickListener(activityListener);

		LinearLayout optBtn3 = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt3);
		optBtn3.setOnClickListener(activityListener);

		LinearLayout optBtn4 = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt4);
		optBtn4.setOnClickListener(activityListener);

		topItemComfirmDialogView.show();
	}

	@Override
	public void popupHotItemComfirmDialog(String proId) {
		// Mirrors popupTopItemComfirmDialog with the hot layout and option ids, and keeps its own
		// cached dialog.
		View view = LayoutInflater.from(context).inflate(R.layout.popup_hot_item_box, null);

		if (null == hotItemComfirmDialogView) {
			hotItemComfirmDialogView = new CommonDialog(context, view);
		}

		LinearLayout preventCloseWrapperView = (LinearLayout) hotItemComfirmDialogView
				.findViewById(R.id.closePopupItemHotWrapper);
		preventCloseWrapperView.setTag(proId);
		preventCloseWrapperView.setOnClickListener(activityListener);

		LinearLayout optBtn1 = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
		optBtn1.setOnClickListener(activityListener);

		LinearLayout optBtn2 = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
		optBtn2.setOnClickListener(activityListener);

		LinearLayout optBtn3 = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
		optBtn3.setOnClickListener(activityListener);

		LinearLayout optBtn4 = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
		optBtn4.setOnClickListener(activityListener);

		hotItemComfirmDialogView.show();
	}

	@Override
	public void alipayClicked() {
		alipay();
	}

	@Override
	public void wechatpayClicked() {

		// Blocks payment until the prepay reply has stored a pay id.
		if (Utils.isNullOrEmpty(initialPayId)) {
			Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}

		String url = getResources().getString(R.string.wechat_pay_web_link);
		url = url + "?payer_id=" + AppConst.userState.getUserId();
		url = url + "&pay_id=" + initialPayId;

		// A null optType builds an addcontact link; otherwise it builds addvalue with pc. For
		// example, user U, pay id P and option T give
		// base?payer_id=U&pay_id=P&pay_type=addvalue&pc=T.
		if (null == optType) {
			url = url + "&pay_type=addcontact";
		} else {
			url = url + "&pay_type=addvalue";
			url = url + "&pc=" + optType;
		}

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));

		Intent intent = new Intent(MyBizsActivity.this, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

		// Polling starts as soon as the web page opens and keeps running while the user pays
		// there.
		scanWechatpay();
	}

	private void scanWechatpay() {

		// The request runs on the pool, and its wrapped reply is handed to wechatpayRespHandler.
		// An exception thrown here is held by the discarded Future, so no message arrives and no
		// further scan is scheduled.
		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutWechatpaySynNoticeWS ws = new CheckoutWechatpaySynNoticeWS();
					String resp = ws.request(context, initialPayId);

					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);

					wechatpayRespHandler.sendMessage(msg);

				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	private void rescanWechatpay() {
		// new Handler() binds to the calling thread's looper. Rescans are called from handlers on
		// the main thread, so the delayed scan starts there after 2000 ms and then submits to the
		// pool.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				scanWechatpay();
			}
		}, 2000);

		// Counts each scheduled rescan, not each finished one, so the limit caps how many scans
		// are queued.
		wechatpayRespCheckedTimes++;
	}

	/**
	 * If the request fails, msg stays unfilled but is still sent by PullPrepayThread, and
	 * prepayRespHandler then judges its default what value.
	 */
	private void pullPrepayData(Message msg) {

		try {
			CheckoutPrepayWS ws = new CheckoutPrepayWS();
			String resp = ws.request(context, null);

			MsgWrapper.wrap(resp, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_profile_biz_list);

		backBtnView = (ImageView) super.findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) super.findViewById(R.id.dataLoadingBox);

		bannerContainerBoxView = (FrameLayout) super.findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) super.findViewById(R.id.bannerContainer);

		shutAdsBtnView = (ImageView) super.findViewById(R.id.shutAdsBtn);
		// The ad close button uses the base class listener, not activityListener.
		shutAdsBtnView.setOnClickListener(super.rootActivityListener);

		potBtnView = (TextView) super.findViewById(R.id.potBtn);
		potBtnView.setOnClickListener(activityListener);

		noResultsFoundBoxView = (LinearLayout) super.findViewById(R.id.noResultsFoundBox);

		postFirstBtnView = (Button) super.findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);

		resultListWrapperView = (ScrollView) super.findViewById(R.id.resultListWrapper);

		loadFailedBoxView = (LinearLayout) super.findViewById(R.id.loadFailedBox);

		loadFailedTextView = (TextView) super.findViewById(R.id.loadFailedText);

		refreshBtnView = (ImageView) super.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) super.findViewById(R.id.resultListBox);

		resultsPagerBoxView = (LinearLayout) super.findViewById(R.id.resultsPagerBox);

		prevBtnView = (Button) super.findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);

		nextBtnView = (Button) super.findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		homeTabsWrapView = (LinearLayout) super.findViewById(R.id.homeTabsWrap);

		// On success it only stores pay_id. A server error text is shown as a toast; any other
		// failure or parse error opens a dialog whose button closes this activity.
		prepayRespHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;

					Bundle dataBundle = msg.getData();

					if (respCode == LesConst.YES) {

						initialPayId = dataBundle.getString("pay_id");

					} else {

						String errorText = dataBundle.getString(LesConst.ERROR_500);

						if (!Utils.isNullOrEmpty(errorText)) {
							Toast.makeText(MyBizsActivity.this, errorText, Toast.LENGTH_SHORT).show();
						} else {
							new AlertDialog.Builder(MyBizsActivity.this.context).setTitle("警告").setMessage("本次连接不可用，请重新加载")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											MyBizsActivity.this.finish();
										}
									}).show();
						}
					}

				} catch (Exception e) {
					new AlertDialog.Builder(MyBizsActivity.this.context).setTitle("警告").setMessage("本次数据加载失败，请重新加载")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MyBizsActivity.this.finish();
								}
							}).show();
				}
			}
		};

		// Handles the first load. It hides the loader and shows the list wrapper, then reads the
		// results before building the pager, because parseResultsPager depends on the resultCount
		// set by readResults.
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					MyBizsActivity.this.dataLoadingBoxView.setVisibility(View.GONE);
					MyBizsActivity.this.resultListWrapperView.setVisibility(View.VISIBLE);

					int respCode = msg.what;

					Bundle dataBundle = msg.getData();

					if (respCode == LesConst.YES) {

						MyBizsActivity.this.readResults(dataBundle);
						MyBizsActivity.this.parseResultsPager(dataBundle);

					} else {

						// Failures are checked in order: login required, then the 404 text, then
						// the 500 text; only when none is present does the generic failure box
						// show.
						String loggedIn = dataBundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {

							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(MyBizsActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);

							return;
						}

						String errorText = dataBundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(errorText)) {
							Toast.makeText(MyBizsActivity.this, errorText, Toast.LENGTH_SHORT).show();
							return;
						}

						errorText = dataBundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorText)) {
							Toast.makeText(MyBizsActivity.this, errorText, Toast.LENGTH_SHORT).show();
							return;
						}

						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Same handling as respHandler for page changes, except the list wrapper is already
		// visible and is not shown again.
		pagerHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					MyBizsActivity.this.dataLoadingBoxView.setVisibility(View.GONE);

					int respCode = msg.what;

					Bundle dataBundle = msg.getData();

					if (respCode == LesConst.YES) {

						MyBizsActivity.this.readResults(dataBundle);
						MyBizsActivity.this.parseResultsPager(dataBundle);

					} else {

						String loggedIn = dataBundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {

							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(MyBizsActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);

							return;
						}

						String errorText = dataBundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(errorText)) {
							Toast.makeText(MyBizsActivity.this, errorText, Toast.LENGTH_SHORT).show();
							return;
						}

						errorText = dataBundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(errorText)) {
							Toast.makeText(MyBizsActivity.this, errorText, Toast.LENGTH_SHORT).show();
							return;
						}

						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Both list handlers are assigned before the thread starts, so the reply always finds
		// respHandler set.
		new PullThread().start();

		// The SDK result string is not parsed. A PAY message always starts polling the server,
		// whose answer decides the outcome.
		alipayHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (loadingDialog != null) {
						loadingDialog.cancel();
					}

					switch (msg.what) {

					case SDK_PAY_FLAG: {
						scanAlipay();
						break;
					}

					case SDK_CHECK_FLAG: {
						Toast.makeText(MyBizsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
					}

					default:
						break;
					}

				} catch (Exception e) {
				}
			}
		};

		// A successful signing reply goes to alipaySigned, which starts the SDK payment; any other
		// reply shows a signing failure toast.
		alipaySignHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;

					Bundle dataBundle = msg.getData();

					if (respCode == LesConst.YES) {

						alipaySigned(dataBundle);

					} else {
						Toast.makeText(MyBizsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
				}
			}
		};

		// An empty payment field means the server has not yet recorded the payment, so it
		// schedules another check until the limit is reached.
		alipayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;

					Bundle dataBundle = msg.getData();

					if (respCode == LesConst.YES) {

						String payment = dataBundle.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {

							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanAlipay();
							}

							return;
						}

						// The record must have at least four fields split by LesConst.VALUE_SP. A
						// shorter one throws an index error, and the catch below treats it as
						// another rescan.
						String paymentInfo[] = payment.split(LesConst.VALUE_SP);

						String receiptedAmt = paymentInfo[1];
						String totalFeeStr = paymentInfo[2];
						String shReceiptedAmt = paymentInfo[3];

						// When fields 1 and 3 differ, a warning dialog is shown and closing it
						// finishes the activity without calling save.
						if (!receiptedAmt.equals(shReceiptedAmt)) {

							new AlertDialog.Builder(MyBizsActivity.this.context).setTitle("警告")
									.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：service_example")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											MyBizsActivity.this.finish();
										}
									}).show();

							return;
						}

						save();

					} else {

						if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanAlipay();
						}
					}

				} catch (Exception e) {

					if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanAlipay();
					}
				}
			}
		};

		// Works like alipayRespHandler with the wechat counter, and adds a success toast before
		// save.
		wechatpayRespHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;

					Bundle dataBundle = msg.getData();

					if (respCode == LesConst.YES) {

						String payment = dataBundle.getString("payment");
						if (Utils.isNullOrEmpty(payment)) {

							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
								rescanWechatpay();
							}

							return;
						}

						String paymentInfo[] = payment.split(LesConst.VALUE_SP);

						String receiptedAmt = paymentInfo[1];
						String shReceiptedAmt = paymentInfo[3];

						if (!receiptedAmt.equals(shReceiptedAmt)) {

							new AlertDialog.Builder(MyBizsActivity.this.context).setTitle("警告")
									.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：service_example")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											MyBizsActivity.this.finish();
										}
									}).show();

							return;
						}

						Toast.makeText(MyBizsActivity.this, getResources().getString(R.string.paying_succeed),
								Toast.LENGTH_SHORT).show();

						save();

					} else {

						if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
							rescanWechatpay();
						}
					}

				} catch (Exception e) {

					if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
						rescanWechatpay();
					}
				}
			}
		};
	}

	/**
	 * Uses the current start and pageSize, so callers must set start first. On an exception msg is
	 * left unfilled and still sent.
	 */
	private void pullData(Message msg) {

		try {

			MyBizsWS ws = new MyBizsWS();

			String resp = ws.request(context, bizType, bizSubtype, start, pageSize);

			MsgWrapper.wrap(resp, msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * resultCount is set before anything else, so the pager uses the new total even when the list
	 * is empty. The old rows are cleared before new ones are added.
	 */
	private void readResults(Bundle dataBundle) {

		resultCount = Utils.toIntValue(dataBundle.getString(AppConst.RESULT_COUNT));

		resultListBoxView.removeAllViews();

		String bizsJson = dataBundle.getString(AppConst.RESULT_LIST);

		if (Utils.isNullOrEmpty(bizsJson)) {
			noResultsFoundBoxView.setVisibility(View.VISIBLE);
		} else {
			listResults(bizsJson);
		}
	}

	/**
	 * Three cases with page size 10: 15 results show one button for the other page ("下5条" from the
	 * first page); 25 results show prev and next as the offset allows; 10 or fewer hide the pager.
	 */
	private void parseResultsPager(Bundle dataBundle) {

		// The window width is cached in a static field the first time and reused by later
		// instances.
		if (0 == windowWidth) {
			windowWidth = Utils.getWindowWidth(this);
		}

		if (pageSize < resultCount && resultCount < pageSize * 2) {

			resultsPagerBoxView.setVisibility(View.VISIBLE);

			if (start == 0) {

				prevBtnView.setVisibility(View.GONE);

				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);

			} else {

				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");

				nextBtnView.setVisibility(View.GONE);
			}

		} else if (resultCount >= pageSize * 2) {

			resultsPagerBoxView.setVisibility(View.VISIBLE);

			boolean prevIsOn = true;
			boolean nextIsOn = true;

			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				prevIsOn = false;
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}

			// The next button hides once the current page reaches resultCount.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
				nextIsOn = false;
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}

			// Each visible button gets half the width when both show and the full width when
			// alone.
			if (prevIsOn && nextIsOn) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (prevIsOn) {
				prevBtnView.setWidth(windowWidth);
			} else if (nextIsOn) {
				nextBtnView.setWidth(windowWidth);
			}

		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * Parse errors in the JSON are caught and ignored, leaving the list empty with the failure box
	 * hidden. An empty array shows the no-results box instead.
	 */
	private void listResults(String bizsJson) {

		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		try {
			JSONArray bizs = new JSONArray(bizsJson);

			if (bizs.length() == 0) {

				noResultsFoundBoxView.setVisibility(View.VISIBLE);

				return;
			}

			adapter = new JsonBizListAdapter(context, activityListener, bizs, true);
			adapter.addViews();

			List<View> views = adapter.getItems();

			if (views != null && views.size() > 0) {

				for (int i = 0; i < views.size(); i++) {
					View agr = views.get(i);

					// Rows are added by index in adapter order, so the list matches the server's
					// order.
					resultListBoxView.addView(agr, i);
				}
			}

			// Posted so the scroll reset runs after the new rows are laid out.
			resultListWrapperView.post(new Runnable() {
				public void run() {
					resultListWrapperView.scrollTo(0, 0);
				}
			});

		} catch (Exception e) {
		}
	}

	public void pageRequest() {
		// Stops a request that starts past the total; an offset equal to resultCount still goes
		// through.
		if (start > resultCount) {
			return;
		}

		dataLoadingBoxView.setVisibility(View.VISIBLE);
		resultListBoxView.removeAllViews();

		new Thread() {
			public void run() {
				// A looper is prepared for this worker thread; because quit is called first, loop
				// returns at once and the thread ends after sending its message.
				Looper.prepare();
				Message msg = new Message();
				MyBizsActivity.this.pullData(msg);
				MyBizsActivity.this.pagerHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	class PullThread extends Thread {
		public void run() {
			Looper.prepare();
			Message msg = new Message();
			MyBizsActivity.this.pullData(msg);
			MyBizsActivity.this.respHandler.sendMessage(msg);
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Unlike PullThread, it sends its message without preparing a looper.
	 */
	class PullPrepayThread extends Thread {
		public void run() {
			Message msg = new Message();
			MyBizsActivity.this.pullPrepayData(msg);
			MyBizsActivity.this.prepayRespHandler.sendMessage(msg);
		}
	}

	/**
	 * Queries the notice endpoint with the paymentId set by alipaySigned and hands the reply to
	 * alipayRespHandler. Failures behave as in scanWechatpay.
	 */
	private void scanAlipay() {

		payTaskExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					CheckoutAlipaySynNoticeWS ws = new CheckoutAlipaySynNoticeWS();
					String resp = ws.request(context, paymentId);

					Message msg = new Message();
					MsgWrapper.wrap(resp, msg);

					alipayRespHandler.sendMessage(msg);

				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	private void rescanAlipay() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				scanAlipay();
			}
		}, 2000);

		alipayRespCheckedTimes++;
	}

	private void alipay() {
		// An empty optType means no option was chosen, so no order is signed.
		if (TextUtils.isEmpty(optType)) {
			Toast.makeText(this, "支付参数错误", Toast.LENGTH_LONG).show();
			return;
		}

		Map<String, String> orderInfoMap = getAlipayOrderInfo();

		alipaySign(orderInfoMap);

	}

	private Map<String, String> getAlipayOrderInfo() {
		// Only the subject and the option code are sent; the signing reply supplies the order info
		// and the payment id.
		Map<String, String> orderInfoMap = new HashMap<String, String>();

		orderInfoMap.put("subject", subject);
		orderInfoMap.put("pc", optType);

		return orderInfoMap;
	}

	/**
	 * The signing request runs off the main thread, and alipaySignHandler handles its reply on the
	 * handler's thread.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {
		new Thread() {
			public void run() {
				CheckoutAlipaySignWS ws = new CheckoutAlipaySignWS();
				String resp = ws.request(context, orderInfoMap);

				Message msg = new Message();
				MsgWrapper.wrap(resp, msg);

				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}

	private void alipaySigned(Bundle dataBundle) {
		final String orderInfo = dataBundle.getString("order_info");
		paymentId = dataBundle.getString("payment_id");

		// Both the order info and the payment id are needed, since the SDK pays with the first and
		// scanAlipay polls with the second.
		if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
			Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(MyBizsActivity.this);
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				// Tagged with SDK_PAY_FLAG so alipayHandler starts polling the server once the SDK
				// returns.
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				MyBizsActivity.this.alipayHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private String getSignType(String sign_type) {
		// Wraps the value in double quotes, so RSA becomes sign_type="RSA".
		String signType = "sign_type=" + "\"" + sign_type + "\"";
		return signType;
	}

	private void save() {
	}
}
