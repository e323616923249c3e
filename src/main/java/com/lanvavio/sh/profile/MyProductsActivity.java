/*
 * Shows the user's products one page at a time and lets the user buy a paid promotion for a
 * product through Alipay or a WeChat web payment page. Background threads call web-service
 * wrappers, pack each reply into a Message with MsgWrapper and send it to Handlers built in
 * onCreate, which draw the list and the pager. One click listener routes every button: paging
 * moves start and requests again, while the top and hot buttons fetch a prepay id and open an
 * option dialog whose choice is kept in optId and optType before the pay window opens. A payment
 * is confirmed by polling the server every two seconds up to a fixed cap, and it is accepted only
 * when two account fields in the reply match.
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
import com.lanvavio.adapter.ProfileProductListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowProfileProsWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyProductsActivity extends ActivityBase {

	/**
	 * These are the what codes read by alipayHandler. Only SDK_PAY_FLAG is sent in this class, and
	 * SDK_CHECK_FLAG just shows msg.obj in a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * This caps the confirmation polls for each channel. With the 2000 ms retry delay, 150 polls
	 * span about 300 seconds of waiting plus request time.
	 */
	private static final int maxPayRespCheckTimes = 150;
	/**
	 * The poll counters are static, so every instance of this activity in the process shares them.
	 * A poll is rescheduled only while its counter is below maxPayRespCheckTimes.
	 */
	private static int alipayRespCheckedTimes;
	private static int wechatpayRespCheckedTimes;

	private final Context context = this;
	/**
	 * This pool runs the confirmation polls for both payment channels, and up to 10 requests can
	 * run at once.
	 */
	private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

	/**
	 * The screen width is read once, in parseResultsPager, and then sizes the pager buttons.
	 */
	private static int windowWidth;

	/*控件**************************************************************************/

	private ImageView backBtnView;
	private Button prevBtnView;
	private Button nextBtnView;
	private ImageView refreshBtnView;
	private ScrollView resultListWrapperView;
	private LinearLayout homeTabsWrapView;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout resultsPagerBoxView;
	private LinearLayout noResultsFoundBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView potBtnView;
	private Button postFirstBtnView;
	private TextView loadFailedTextView;
	private CommonDialog topItemComfirmDialogView;
	private CommonDialog hotItemComfirmDialogView;
	/********************************************************************************/

	private ProfileProductListAdapter adapter;

	/*事件处理**************************************************************************/
	private Handler pagerHandler;
	private Handler respHandler;
	private Handler topProHandler;
	private Handler hotProHandler;
	private Handler alipayHandler;
	private Handler alipaySignHandler;
	private Handler alipayRespHandler;
	private Handler wechatpayRespHandler;
	/********************************************************************************/

	private int start = 0;
	/**
	 * resultCount is the total the server reports, set by readResults. Together with start, the
	 * zero-based offset sent with each list request, it decides which pager buttons show.
	 */
	private int resultCount = 0;
	/**
	 * This is the pay id from the prepay reply. wechatpayClicked refuses to go on while it is null
	 * or empty, and each WeChat poll sends it.
	 */
	private String initialPayId = null;
	public Dialog loadingDialog;
	/**
	 * alipaySigned sets paymentId from the signing reply, and each Alipay poll sends it. subject
	 * goes into the order info map.
	 */
	public String paymentId = "";
	public String subject = "二手集增值服务";
	public String totalAmount = null;
	/**
	 * This handler receives the reply sent by PullPrepayThread.
	 */
	private Handler prepayRespHandler;

	/**
	 * One listener serves the activity's views, both option dialogs and the list items, since
	 * listResults passes it to the adapter. It branches on the view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(R.id.backBtn == v.getId()) {

				back();
			} else if(R.id.prevBtn == v.getId()) {

				// Steps back one page, never below 0. Example: with pageSize 10, resultCount 23
				// and start 20, start becomes 10, Prev stays visible, and Next shows because 20 <=
				// 23.
				start = Math.max((start - pageSize), 0);
				if(start == 0) {

					prevBtnView.setVisibility(View.GONE);
				}
				if((start + pageSize) <= resultCount) {

					nextBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if(R.id.nextBtn == v.getId()) {

				// Advances one page, capped at resultCount. With pageSize 10 and resultCount 23,
				// start goes 0, 10, 20, and Next is hidden on reaching 20, the last page.
				start = Math.min((start + pageSize), resultCount);
				if((start + pageSize) >= resultCount) {

					nextBtnView.setVisibility(View.GONE);
				}
				// Prev reappears once the offset is at least one full page.
				if(start >= pageSize) {

					prevBtnView.setVisibility(View.VISIBLE);
				}
				pageRequest();
			} else if(R.id.potBtn == v.getId() || R.id.postFirstBtn == v.getId()) {

				Bundle bundle = new Bundle();
				// AddProductActivity receives add_tip "1" from both the post button and the
				// post-first button.
				bundle.putString("add_tip", "1");
				Intent intent = new Intent(MyProductsActivity.this, AddProductActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if(R.id.refreshBtn == v.getId()) {

				// This starts a new instance of this activity, which loads again from offset 0 in
				// its own onCreate.
				Intent intent = new Intent(MyProductsActivity.this, MyProductsActivity.class);
				startActivity(intent);
			} else if(R.id.topBtn == v.getId()) {

				// The prepay id is fetched in the background while the dialog is open, and it
				// reaches initialPayId through prepayRespHandler. The product id is read from the
				// clicked button's tag.
				new PullPrepayThread().start();

				String proId = v.getTag().toString();
				popupTopItemComfirmDialog(proId);
			} else if(R.id.hotBtn == v.getId()) {

				new PullPrepayThread().start();

				String proId = v.getTag().toString();
				popupHotItemComfirmDialog(proId);
			} else if(R.id.closePopupItemHotWrapper == v.getId()) {

				hotItemComfirmDialogView.cancel();
			} else if(R.id.hot_opt1 == v.getId() 

					|| R.id.hot_opt2 == v.getId() 

					|| R.id.hot_opt3 == v.getId() 

					|| R.id.hot_opt4 == v.getId()) {

				// The product id was stored on the dialog's close wrapper tag when the dialog
				// opened. It is read back into optId and the option's own tag becomes optType, and
				// both are set before the dialog closes and the pay window opens.
				optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
				optType = v.getTag().toString();

				hotItemComfirmDialogView.cancel();

				popupPayWindow();
			} else if(R.id.closePopupItemTopWrapper == v.getId()) {

				topItemComfirmDialogView.cancel();
			} else if(R.id.opt1 == v.getId() 

					|| R.id.opt2 == v.getId() 

					|| R.id.opt3 == v.getId() 

					|| R.id.opt4 == v.getId()) {

				optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
				optType = v.getTag().toString();

				topItemComfirmDialogView.cancel();

				popupPayWindow();
			}
		}
	};

	/**
	 * The dialog is built from the first inflated layout and reused on later calls. Each call
	 * therefore only puts the new proId on the close wrapper's tag and binds the listeners again,
	 * and the layout inflated on a later call is not attached.
	 */
	@Override
	public void popupTopItemComfirmDialog(String proId) {

		View boxView = LayoutInflater.from(context).inflate(R.layout.popup_top_item_box, null);
		if(topItemComfirmDialogView == null) {

			topItemComfirmDialogView = new CommonDialog(context, boxView);
		}

		LinearLayout closePopupWrapView = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
		closePopupWrapView.setTag(proId);
		closePopupWrapView.setOnClickListener(activityListener);

		LinearLayout opt1View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt1);
		opt1View.setOnClickListener(activityListener);

		LinearLayout opt2View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt2);
		opt2View.setOnClickListener(activityListener);

		LinearLayout opt3View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt3);
		opt3View.setOnClickListener(activityListener);

		LinearLayout opt4View = (LinearLayout)topItemComfirmDialogView.findViewById(R.id.opt4);
		opt4View.setOnClickListener(activityListener);

		topItemComfirmDialogView.show();
	}

	/**
	 * This uses the same reuse scheme as the top dialog, with the hot layout and the hot_opt ids.
	 */
	@Override
	public void popupHotItemComfirmDialog(String proId) {

		View boxView = LayoutInflater.from(context).inflate(R.layout.popup_hot_item_box, null);
		if(hotItemComfirmDialogView == null) {

			hotItemComfirmDialogView = new CommonDialog(context, boxView);
		}

		LinearLayout closePopupWrapView = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
		closePopupWrapView.setTag(proId);
		closePopupWrapView.setOnClickListener(activityListener);

		LinearLayout opt1View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
		opt1View.setOnClickListener(activityListener);

		LinearLayout opt2View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
		opt2View.setOnClickListener(activityListener);

		LinearLayout opt3View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
		opt3View.setOnClickListener(activityListener);

		LinearLayout opt4View = (LinearLayout)hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
		opt4View.setOnClickListener(activityListener);

		hotItemComfirmDialogView.show();
	}

	/**
	 * This is the pay window's hook for Alipay. The flow runs alipay, alipaySign,
	 * alipaySignHandler and alipaySigned, then the SDK thread, then polling.
	 */
	@Override
	public void alipayClicked() {

		alipay();
	}

	/**
	 * This opens a web payment page and starts polling. optType null selects pay_type=addcontact;
	 * otherwise the URL ends with pay_type=addvalue&pc= followed by the chosen option's tag.
	 */
	@Override
	public void wechatpayClicked() {

		if (Utils.isNullOrEmpty(initialPayId)) {

			Toast.makeText(MyProductsActivity.this, "数据准备中...", Toast.LENGTH_SHORT).show();
			return;
		}

		String webUrl = getResources().getString(R.string.wechat_pay_web_link) + "?payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + this.initialPayId;
		if(optType == null) {//购买联系人

			webUrl += "&pay_type=addcontact";
		} else {//购买增值服务

			webUrl += "&pay_type=addvalue&pc=" + optType;
		}

		Bundle bundle = new Bundle();
		bundle.putString("url", webUrl);
		bundle.putString("title", getResources().getString(R.string.wechatpay_text));
		Intent intent = new Intent(MyProductsActivity.this, WebPageActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

		// Polling starts right after the page is launched, so checks run while the user is still
		// on the web page.
		scanWechatpay();
	}

	/**
	 * Sends one confirmation request for initialPayId on the pool and posts the wrapped reply to
	 * wechatpayRespHandler, which decides whether to poll again. If the request throws, nothing is
	 * posted, so no further poll is scheduled from this round.
	 */
	private void scanWechatpay() {

		payTaskExecutorService.submit(new Runnable() {

			@Override
			public void run() {

				try {

					CheckoutWechatpaySynNoticeWS ws = new CheckoutWechatpaySynNoticeWS();
					String respInfo = ws.request(context, initialPayId);
					Message msg = new Message();
					MsgWrapper.wrap(respInfo, msg);
					wechatpayRespHandler.sendMessage(msg);
				} catch (Exception e) {

					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * new Handler() binds to the calling thread's Looper. The counter goes up when the retry is
	 * scheduled, not when it runs.
	 */
	private void rescanWechatpay() {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				scanWechatpay();
			}
		}, 2000);

		wechatpayRespCheckedTimes++;
	}

	/**
	 * Runs on PullPrepayThread. If the request throws, the message is left as constructed and is
	 * still sent.
	 */
	private void pullPrepayData(Message msg) {

		try {

			CheckoutPrepayWS ws = new CheckoutPrepayWS();
			String respInfo = ws.request(context, null);

			MsgWrapper.wrap(respInfo, msg);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * The views must be bound and respHandler created before PullThread starts, because its reply
	 * goes to respHandler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_pro_list);

		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout)findViewById(R.id.dataLoadingBox);

		// The banner fields and rootActivityListener are inherited, and the shut-ads button uses
		// the inherited listener instead of activityListener.
		bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);

		shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);

		potBtnView = (TextView)findViewById(R.id.potBtn);
		potBtnView.setOnClickListener(activityListener);

		noResultsFoundBoxView = (LinearLayout)findViewById(R.id.noResultsFoundBox);
		postFirstBtnView = (Button)findViewById(R.id.postFirstBtn);
		postFirstBtnView.setOnClickListener(activityListener);

		resultListWrapperView = (ScrollView)findViewById(R.id.resultListWrapper);
		loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout)findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button)findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);

		nextBtnView = (Button)findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		homeTabsWrapView = (LinearLayout)findViewById(R.id.homeTabsWrap);

		// A YES reply stores pay_id for the WeChat flow. Otherwise a 500 message only shows a
		// toast; without one, a dialog whose button closes the activity is shown.
		prepayRespHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					int ret = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == ret) {

						initialPayId = bundle.getString("pay_id");
					} else {

						String errMsg = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errMsg)) {

							Toast.makeText(MyProductsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
							return;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("警告").setMessage("本次连接不可用，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								finish();
							}
						}).show();
					}
				} catch (Exception e) {

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("警告").setMessage("本次数据加载失败，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							finish();
						}
					}).show();
				}
			}
		};

		// Handles the first page from PullThread. readResults must run before parseResultsPager
		// because it sets resultCount, which the pager reads. Failures are checked in order: a
		// login flag opens LoginActivity, then a 404 message, then a 500 message, and otherwise
		// the connection-unavailable box shows. Any exception shows the data-unloaded box.
		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					dataLoadingBoxView.setVisibility(View.GONE);
					resultListWrapperView.setVisibility(View.VISIBLE);

					int ret = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == ret) {

						readResults(bundle);
						parseResultsPager(bundle);
					} else {

						String loggedInStr = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedInStr)) {

							Bundle bd = new Bundle();
							bd.putString("tip", "请先登录你的帐户");

							Intent intent = new Intent(MyProductsActivity.this, LoginActivity.class);
							intent.putExtras(bd);
							startActivity(intent);
							return;
						}

						String errMsg = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(errMsg)) {

							Toast.makeText(MyProductsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
							return;
						}

						errMsg = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errMsg)) {

							Toast.makeText(MyProductsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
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

		// Handles pages requested by pageRequest the same way as respHandler, but leaves the
		// visibility of resultListWrapperView unchanged.
		pagerHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					dataLoadingBoxView.setVisibility(View.GONE);

					int ret = msg.what;
					Bundle bundle = msg.getData();

					if(LesConst.YES == ret) {

						readResults(bundle);
						parseResultsPager(bundle);
					} else {

						String loggedInStr = bundle.getString(LesConst.LOGGED_IN);
						if(!Utils.isNullOrEmpty(loggedInStr)) {

							Bundle bd = new Bundle();
							bd.putString("tip", "请先登录你的帐户");

							Intent intent = new Intent(MyProductsActivity.this, LoginActivity.class);
							intent.putExtras(bd);
							startActivity(intent);
							return;
						}

						String errMsg = bundle.getString(LesConst.ERROR_404);
						if(!Utils.isNullOrEmpty(errMsg)) {

							Toast.makeText(MyProductsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
							return;
						}

						errMsg = bundle.getString(LesConst.ERROR_500);
						if(!Utils.isNullOrEmpty(errMsg)) {

							Toast.makeText(MyProductsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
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

		// Starts the initial load of the first page, at offset 0.
		new PullThread().start();

		// Receives the Alipay SDK result. SDK_PAY_FLAG starts server polling without reading the
		// SDK's result string. loadingDialog.cancel() runs first, and an exception anywhere in the
		// block is swallowed.
		alipayHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					loadingDialog.cancel();

					switch (msg.what) {

					case SDK_PAY_FLAG: {

						scanAlipay();
					}
					break;
					case SDK_CHECK_FLAG: {

						Toast.makeText(MyProductsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					}
					break;
					default:
						break;
					}
				} catch (Exception e) {}
			}
		};

		// A YES reply carries order_info and payment_id on to alipaySigned, and any other result
		// shows a signing-failed toast.
		alipaySignHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					int ret = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == ret) {

						alipaySigned(bundle);
					} else {

						Toast.makeText(MyProductsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {}
			}
		};

		// Each reply decides whether to poll again. An empty payment, a non-YES result or an
		// exception reschedules the poll while alipayRespCheckedTimes is under the cap. A
		// non-empty payment is split on VALUE_SP, and fields 1 and 3 must be equal, or a warning
		// dialog closes the activity. A payment with fewer than four fields throws on indexing,
		// which is caught and leads to another poll.
		alipayRespHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					int ret = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == ret) {

						String payment = bundle.getString("payment");
						if(Utils.isNullOrEmpty(payment)) {

							if (alipayRespCheckedTimes < maxPayRespCheckTimes) {

								rescanAlipay();
							}
						} else {

							String[] meta = payment.split(LesConst.VALUE_SP); 

							//商城收款账号			实际交易收款账号
							if(!meta[1].equals(meta[3])) {//如果商城收款账号与实际交易收款账号不一致，说明支付过程出现问题

								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_support_demo").setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										finish();
									}
								}).show();

								return;
							}

							save();
						}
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

		// Uses the same decision rules as alipayRespHandler, but with the WeChat counter and
		// rescanWechatpay, and it also shows a success toast before save().
		wechatpayRespHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {

				try {

					int ret = msg.what;
					Bundle bundle = msg.getData();
					if(LesConst.YES == ret) {

						String payment = bundle.getString("payment");
						if(Utils.isNullOrEmpty(payment)) {

							if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {

								rescanWechatpay();
							}
						} else {

							String[] meta = payment.split(LesConst.VALUE_SP); 

							//商城收款账号			实际交易收款账号
							if(!meta[1].equals(meta[3])) {//如果商城收款账号与实际交易收款账号不一致，说明支付过程出现问题

								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_support_demo").setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										finish();
									}
								}).show();

								return;
							}

							Toast.makeText(MyProductsActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
							save();
						}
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

	private void save() {}

	/**
	 * Runs on a worker thread and requests pageSize items from offset start. If the request
	 * throws, the message goes out as constructed.
	 */
	private void pullData(Message msg) {

		try {

			ShowProfileProsWS ws = new ShowProfileProsWS();
			String responseInfo = ws.request(context, start, pageSize);

			MsgWrapper.wrap(responseInfo, msg);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * resultCount is updated even when the list is empty. An empty list shows the no-results box
	 * and returns before listResults, and the caller still runs parseResultsPager.
	 */
	private void readResults(Bundle bundle) {

		resultCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
		resultListBoxView.removeAllViews();

		String resultsStr = bundle.getString(AppConst.RESULT_LIST);
		if(Utils.isNullOrEmpty(resultsStr)) {

			noResultsFoundBoxView.setVisibility(View.VISIBLE);
			return;
		}

		listResults(resultsStr);
	}

	/**
	 * Chooses the pager layout from resultCount. Example with pageSize 10: 8 results hide the
	 * pager. 15 results make two pages, so the first page shows only Next, labelled with the 5
	 * that remain, and the second shows only Prev. 25 results use the general case.
	 */
	private void parseResultsPager(Bundle bundle) {

		if(windowWidth == 0) {

			windowWidth = Utils.getWindowWidth(MyProductsActivity.this);
		}

		// This is the two-page case where the second page is partial. A resultCount of exactly 2 *
		// pageSize falls through to the general case.
		if(pageSize < resultCount && resultCount < pageSize * 2) {

			resultsPagerBoxView.setVisibility(View.VISIBLE);

			if(start == 0) {//第一页

				prevBtnView.setVisibility(View.GONE);

				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {//最后一页

				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");

				nextBtnView.setVisibility(View.GONE);
			}
		} else if(resultCount >= pageSize * 2) {

			// In the general case, Prev hides at offset 0 and Next hides once this page reaches
			// the total. A single visible button takes the full width, and two visible buttons
			// each take half.
			resultsPagerBoxView.setVisibility(View.VISIBLE);

			boolean prevVisible = false; 
			boolean nextVisible = false;

			if(start == 0) {

				prevBtnView.setVisibility(View.GONE);
			} else {

				prevVisible = true; 

				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}

			if((start + pageSize) >= resultCount) {

				nextBtnView.setVisibility(View.GONE);
			} else {

				nextVisible = true; 

				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}

			if(prevVisible && nextVisible) {

				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if(prevVisible) {

				prevBtnView.setWidth(windowWidth);
			} else if(nextVisible) {

				nextBtnView.setWidth(windowWidth);
			}
		} else {

			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	/**
	 * The adapter builds one item view per record split on OBJECT_SP, and the views are added in
	 * order. The adapter also gets activityListener, so clicks on item views can reach the
	 * listener's branches.
	 */
	private void listResults(String resultsStr) {

		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);

		String[] objects = resultsStr.split(LesConst.OBJECT_SP);

		adapter = new ProfileProductListAdapter(context, activityListener, rootActivityListener, objects, true);
		adapter.addViews();
		List<View> items = adapter.getItems();

		if(items != null && items.size() > 0) {

			int len = items.size();
			for (int i = 0; i < len; i++) {
				View view = items.get(i);
				resultListBoxView.addView(view, i);
			}
		}

		// Posting the scroll defers it until after the new children are laid out, so a new page
		// starts at the top.
		resultListWrapperView.post(new Runnable() {
			public void run() {
				resultListWrapperView.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Does nothing when start is past resultCount. Otherwise it clears the list and shows the
	 * loading box before a worker thread fetches the page and posts it to pagerHandler.
	 */
	public void pageRequest() {

		if(start <= resultCount) {

			dataLoadingBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.removeAllViews();

			new Thread() {
				public void run() {

					// The looper is quit before Looper.loop() is entered, so loop() returns and this
					// thread ends after sending its message.
					Looper.prepare();

					Message msg = new Message();
					pullData(msg);
					pagerHandler.sendMessage(msg);

					Looper.myLooper().quit();
					Looper.loop();
				};
			}.start();
		}
	}

	/**
	 * Confirms the Alipay payment for paymentId. It works like scanWechatpay but posts to
	 * alipayRespHandler.
	 */
	private void scanAlipay() {

		payTaskExecutorService.submit(new Runnable() {

			@Override
			public void run() {

				try {

					CheckoutAlipaySynNoticeWS ws = new CheckoutAlipaySynNoticeWS();
					String respInfo = ws.request(context, paymentId);
					Message msg = new Message();
					MsgWrapper.wrap(respInfo, msg);
					alipayRespHandler.sendMessage(msg);
				} catch (Exception e) {

					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Retries after 2000 ms, and the counter goes up when the retry is scheduled.
	 */
	private void rescanAlipay() {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				scanAlipay();
			}
		}, 2000);

		alipayRespCheckedTimes++;
	}

	/**
	 * optType is set only by an option click in one of the dialogs, and no order is built without
	 * it.
	 */
	private void alipay() {

		if(TextUtils.isEmpty(optType)) {

			Toast.makeText(MyProductsActivity.this, "支付参数错误", Toast.LENGTH_LONG).show();
			return;
		}

		Map<String, String> orderInfoMap = getAlipayOrderInfo();
		alipaySign(orderInfoMap);
	}

	/**
	 * The order info sent for signing holds the fixed subject and holds optType under the key pc.
	 */
	private Map<String, String> getAlipayOrderInfo() {

		Map<String, String> orderInfoMap = new HashMap<>();
		orderInfoMap.put("subject", subject);
		orderInfoMap.put("pc", optType);
		return orderInfoMap;
    }

	/**
	 * Server-side signing runs on a new thread, and the wrapped reply goes to alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> orderInfoMap) {

		new Thread() {

			public void run() {

				CheckoutAlipaySignWS ws = new CheckoutAlipaySignWS();
				String fp = ws.request(context, orderInfoMap);
				Message msg = new Message();
				MsgWrapper.wrap(fp, msg);
				alipaySignHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Both values must be present, and paymentId is kept for scanAlipay. PayTask.pay blocks until
	 * the SDK finishes, so it runs on its own thread and then posts SDK_PAY_FLAG with the result
	 * to alipayHandler.
	 */
	private void alipaySigned(Bundle bundle) {

		final String orderInfo = bundle.getString("order_info");
		paymentId = bundle.getString("payment_id");
		if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {

			Toast.makeText(MyProductsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
			return;
		}

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {

				PayTask alipay = new PayTask(MyProductsActivity.this);
				String result = alipay.pay(orderInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};
		new Thread(payRunnable).start();
	}

	/**
	 * Example: "RSA" yields sign_type="RSA", with the quotes included.
	 */
	private String getSignType(String sign_type) {

		return "sign_type=\"" + sign_type + "\"";
	}

	/**
	 * Loads the first page at startup and posts it to respHandler, using the same Looper prepare,
	 * quit and loop sequence as pageRequest.
	 */
	class PullThread extends Thread {

		@Override
		public void run() {

			Looper.prepare();

			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);

			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	/**
	 * Fetches the prepay id. No Looper is prepared because this thread only sends to
	 * prepayRespHandler.
	 */
	class PullPrepayThread extends Thread {

		@Override
		public void run() {

			Message msg = new Message();
			pullPrepayData(msg);
			prepayRespHandler.sendMessage(msg);
		}
	}
}
