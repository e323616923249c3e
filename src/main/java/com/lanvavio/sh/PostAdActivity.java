/*
 * Takes the details of a paid advertisement from a form, collects the fee through Alipay, and
 * posts the advertisement only once the server confirms the payment. The save button runs
 * checkData and then alipay. The order is signed on the server by alipaySign, and alipaySigned
 * opens the Alipay SDK. When the SDK returns, scanAlipay asks the server for the payment, and
 * rescanAlipay repeats that query until it succeeds or hits the limit. A confirmed payment leads
 * to submitData. Each network call runs on its own thread and reports back through one of four
 * handlers made in onCreate. Those handlers drive every next step.
 */
package com.lanvavio.sh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.webservice.endpoint.PostAdWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;

public class PostAdActivity extends ActivityBase {
	private final Context context = this;
	
	/**
	 * Message codes read by alipayHandler; SDK_PAY_FLAG is sent once PayTask.pay returns.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	private ImageView backBtnView;
	private TextView saveBtnView;

	private EditText feedbackTitleView;
	private EditText feedbackPhoneView;
	private EditText feedbackWeixinView;
	private EditText feedbackDescView;

	private Handler postHandler;
	private Handler alipayHandler;

	/**
	 * Ad slot code from the "pc" extra, or null when absent; checkData, alipay and submitData all
	 * refuse to go on while it is empty, and it is sent as "pc" in the order info.
	 */
	public String proCode = null;
	/**
	 * Filled by alipaySigned from the sign response and sent by scanAlipay to look up this
	 * payment.
	 */
	public String paymentId = "";
	public String subject = "广告费";

	/**
	 * Retry limit: every retry path calls rescanAlipay only while the counter is below 10.
	 * Starting from 0, that allows ten rescans (counter 0 through 9) after the first scan, so
	 * eleven status queries, before the failure toast.
	 */
	private static final int maxPayRespCheckTimes = 10;
	/**
	 * Static, so every instance of this activity shares one count; rescanAlipay is the only place
	 * it changes.
	 */
	private static int alipayRespCheckedTimes = 0;

	private Handler alipaySignHandler;
	private Handler alipayRespHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_ad);

		Intent paramIntent = getIntent();
		if (paramIntent != null) {
			// Missing extra falls back to null, which checkData treats as no slot chosen.
			this.proCode = Utils.toStringValue(paramIntent.getStringExtra("pc"),
					null);
		}

		// These listener calls work because activityListener is a field initializer, assigned at
		// construction before onCreate runs.
		this.backBtnView = ((ImageView) findViewById(R.id.backBtn));
		this.backBtnView.setOnClickListener(this.activityListener);
		this.saveBtnView = ((TextView) findViewById(R.id.saveBtn));
		this.saveBtnView.setOnClickListener(this.activityListener);

		this.feedbackTitleView = ((EditText) findViewById(R.id.feedbackTitle));
		this.feedbackPhoneView = ((EditText) findViewById(R.id.feedbackPhone));
		this.feedbackWeixinView = ((EditText) findViewById(R.id.feedbackWeixin));
		this.feedbackDescView = ((EditText) findViewById(R.id.feedbackDesc));

		// Last step: handles the result of the ad post. On YES it shows a toast and opens
		// TabMainActivity; otherwise it shows the server text stored under LesConst.SUBMIT.
		this.postHandler = new MessageHandler() {
			public void handleMessage(android.os.Message paramMessage) {
				try {
					if (paramMessage.what == LesConst.YES) {
						Toast.makeText(
								PostAdActivity.this,
								PostAdActivity.this.getResources().getString(
										R.string.DATA_POSTED), 0).show();

						PostAdActivity.this.startActivity(new Intent(
								PostAdActivity.this, TabMainActivity.class));
					} else {
						String str = paramMessage.getData().getString(
								LesConst.SUBMIT);
						Toast.makeText(PostAdActivity.this, str, 0).show();
						return;

					}
				} catch (Exception localException) {
					Toast.makeText(
							PostAdActivity.this,
							PostAdActivity.this.getResources().getString(
									R.string.DATA_UNLOADED), 0).show();
				}

			}
		};
		// Receives the SDK_PAY_FLAG message from the PayTask thread.
		this.alipayHandler = new MessageHandler() {
			public void handleMessage(android.os.Message paramMessage) {
				try {
					switch (paramMessage.what) {
					case SDK_PAY_FLAG: {
						// The SDK result string in obj is not read; the outcome is decided only by
						// the server query that scanAlipay starts.
						scanAlipay();
						break;
					}
					case SDK_CHECK_FLAG:
						Toast.makeText(PostAdActivity.this,
								"检查结果为：" + paramMessage.obj, 0).show();
						break;

					}
				} catch (Exception localException) {
				}

			}
		};

		// Gets the server's signed order; a non-YES reply stops the flow with a toast.
		this.alipaySignHandler = new MessageHandler() {
			public void handleMessage(android.os.Message paramMessage) {
				try {
					if (paramMessage.what == LesConst.YES) {
						Bundle localBundle = paramMessage.getData();
						PostAdActivity.this.alipaySigned(localBundle);
					} else {
						Toast.makeText(PostAdActivity.this, "签名失败！", 0).show();
					}
				} catch (Exception localException) {
				}

			}
		};

		// Decides after each payment-status query whether to retry, warn or submit the ad. An
		// empty "payment" value, a non-YES reply and any exception all take the same path: retry
		// while under the limit, otherwise show paying_failed.
		this.alipayRespHandler = new MessageHandler() {
			public void handleMessage(android.os.Message paramMessage) {
				try {
					if (paramMessage.what == LesConst.YES) {
						Bundle localBundle = paramMessage.getData();

						String str = localBundle.getString("payment");
						if (Utils.isNullOrEmpty(str)) {
							if (PostAdActivity.alipayRespCheckedTimes < PostAdActivity.maxPayRespCheckTimes) {
								PostAdActivity.this.rescanAlipay();
							} else {
								Toast.makeText(
										PostAdActivity.this,
										PostAdActivity.this.getResources()
												.getString(R.string.paying_failed),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// The payment string is split on LesConst.VALUE_SP; one with fewer
							// than four fields throws here and falls into the catch, which retries
							// like any other failure.
							String[] arrayOfString = str.split(LesConst.VALUE_SP);
							// The second and fourth fields must match. If they differ, a warning
							// dialog is shown and OK closes the activity, so the ad is never
							// posted.
							if (!arrayOfString[1].equals(arrayOfString[3])) {
								new AlertDialog.Builder(PostAdActivity.this.context)
										.setTitle("警告")
										.setMessage(
												"本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_service")
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface paramAnonymousDialogInterface,
															int paramAnonymousInt) {
														PostAdActivity.this
																.finish();
													}
												}).show();
							} else {
								// Only a matched payment reaches the ad post.
								PostAdActivity.this.submitData();
							}
						}

					} else {
						if (PostAdActivity.alipayRespCheckedTimes < PostAdActivity.maxPayRespCheckTimes) {
							PostAdActivity.this.rescanAlipay();
						} else {
							Toast.makeText(
									PostAdActivity.this,
									PostAdActivity.this.getResources().getString(
											R.string.paying_failed),
									Toast.LENGTH_SHORT).show();
						}

					}
				} catch (Exception localException) {
					if (PostAdActivity.alipayRespCheckedTimes < PostAdActivity.maxPayRespCheckTimes) {
						PostAdActivity.this.rescanAlipay();
					} else {
						Toast.makeText(
								PostAdActivity.this,
								PostAdActivity.this.getResources().getString(
										R.string.paying_failed),
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		};

	}

	/**
	 * Save goes to payment only after the form passes checkData; nothing is posted before payment.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View paramAnonymousView) {
			if (R.id.backBtn == paramAnonymousView.getId()) {
				PostAdActivity.this.back();
			} else if (R.id.saveBtn == paramAnonymousView.getId()) {
				if (PostAdActivity.this.checkData()) {
					PostAdActivity.this.alipay();
				}
			}

		}
	};

	/**
	 * Checks run in form order and stop at the first problem, which gets a toast and, for fields,
	 * focus. Limits are 50 characters for title, phone and WeChat and 200 for the description.
	 * Example: a 51-character title gives a toast, moves focus to the title and returns false, and
	 * the later fields are never checked.
	 */
	private boolean checkData() {
		boolean bool = false;

		if (Utils.isNullOrEmpty(this.proCode)) {
			Toast.makeText(this, "请选择广告位", Toast.LENGTH_SHORT).show();
		} else {
			String str1 = this.feedbackTitleView.getText().toString();
			if (Utils.isNullOrEmpty(str1)) {
				Toast.makeText(this, "请输入广告主名称", Toast.LENGTH_SHORT).show();
				this.feedbackTitleView.requestFocus();
			} else if (str1.length() > 50) {
				Toast.makeText(this, "广告主名称最多50 字符", Toast.LENGTH_SHORT)
						.show();
				this.feedbackTitleView.requestFocus();
			} else {
				String str2 = this.feedbackPhoneView.getText().toString();
				if (Utils.isNullOrEmpty(str2)) {
					Toast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
					this.feedbackPhoneView.requestFocus();
				} else if (str2.length() > 50) {
					Toast.makeText(this, "联系电话最多50 字符", Toast.LENGTH_SHORT)
							.show();
					this.feedbackPhoneView.requestFocus();
				} else {
					String str3 = this.feedbackWeixinView.getText().toString();
					if (Utils.isNullOrEmpty(str3)) {
						Toast.makeText(this, "请输入微信", Toast.LENGTH_SHORT)
								.show();
						this.feedbackWeixinView.requestFocus();
					} else if (str3.length() > 50) {
						Toast.makeText(this, "微信最多50 字符", Toast.LENGTH_SHORT)
								.show();
						this.feedbackWeixinView.requestFocus();
					} else {
						String str4 = this.feedbackDescView.getText()
								.toString();
						if (Utils.isNullOrEmpty(str4)) {
							Toast.makeText(this, "请输入广告描述",
									Toast.LENGTH_SHORT).show();
							this.feedbackDescView.requestFocus();
						} else if (str4.length() > 200) {
							Toast.makeText(this, "广告描述最多200 字符",
									Toast.LENGTH_SHORT).show();
							this.feedbackDescView.requestFocus();
						} else {
							bool = true;
						}
					}
				}
			}
		}

		return bool;
	}

	/**
	 * Repeats the checkData rules because the fields are read again here, after the payment round
	 * trip; any failure returns before posting.
	 */
	private void submitData() {
		if (Utils.isNullOrEmpty(this.proCode)) {
			Toast.makeText(this, "请选择广告位", Toast.LENGTH_SHORT).show();
			return;
		}
		String str1 = this.feedbackTitleView.getText().toString();
		if (Utils.isNullOrEmpty(str1)) {
			Toast.makeText(this, "请输入广告主名称", Toast.LENGTH_SHORT).show();
			this.feedbackTitleView.requestFocus();
			return;
		}
		if (str1.length() > 50) {
			Toast.makeText(this, "广告主名称最多50 字符", Toast.LENGTH_SHORT).show();
			this.feedbackTitleView.requestFocus();
			return;
		}
		String str2 = this.feedbackPhoneView.getText().toString();
		if (Utils.isNullOrEmpty(str2)) {
			Toast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return;
		}
		if (str2.length() > 50) {
			Toast.makeText(this, "联系电话最多50 字符", Toast.LENGTH_SHORT).show();
			this.feedbackPhoneView.requestFocus();
			return;
		}
		String str3 = this.feedbackWeixinView.getText().toString();
		if (Utils.isNullOrEmpty(str3)) {
			Toast.makeText(this, "请输入微信", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return;
		}
		if (str3.length() > 50) {
			Toast.makeText(this, "微信最多50 字符", Toast.LENGTH_SHORT).show();
			this.feedbackWeixinView.requestFocus();
			return;
		}
		String str4 = this.feedbackDescView.getText().toString();
		if (Utils.isNullOrEmpty(str4)) {
			Toast.makeText(this, "请输入广告描述", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return;
		}
		if (str4.length() > 200) {
			Toast.makeText(this, "广告描述最多200 字符", Toast.LENGTH_SHORT).show();
			this.feedbackDescView.requestFocus();
			return;
		}
		// Only the description goes through Utils.filterText before sending.
		String str5 = Utils.filterText(str4, "");
		final Map<String, String> localObject = new HashMap<String, String>();
		localObject.put("title", str1);
		localObject.put("phone", str2);
		// The WeChat id is sent under "em" with a fixed label in front.
		localObject.put("em", "微信：" + str3);
		localObject.put("d", str5);
		localObject.put("s", "ad");

		 new  Thread()
		 {
			 public void run(){
				 // Gives this worker thread a Looper for the duration of the request.
				 Looper.prepare();
				   String str = new PostAdWS().request(
							PostAdActivity.this.context, localObject);

					Message msg = new Message(); 
					MsgWrapper.wrap(str, msg);
					
		
					PostAdActivity.this.postHandler.sendMessage(msg);
					// quit is called before loop, so loop returns at once and the thread can end.
					Looper.myLooper().quit();
					Looper.loop();

			 }
		 }.start();
	}

	/**
	 * Queries the server for the payment named by paymentId on a new thread; the answer goes to
	 * alipayRespHandler.
	 */
	private void scanAlipay() {
		new Thread() {
			public void run() {

				String str = new CheckoutAlipaySynNoticeWS().request(
						PostAdActivity.this.context,
						PostAdActivity.this.paymentId);

				Message msg = new Message(); 
				MsgWrapper.wrap(str, msg);

				PostAdActivity.this.alipayRespHandler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * Waits 500 ms on the calling thread, which is the handler's thread here, then starts another
	 * query.
	 */
	private void rescanAlipay() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}

		scanAlipay();
		// The counter goes up after the query thread starts; the handler compares it on the next
		// reply.
		alipayRespCheckedTimes += 1;
	}

	/**
	 * Stops with a dialog that closes the activity when proCode is empty; otherwise starts
	 * signing.
	 */
	private void alipay() {
		if (TextUtils.isEmpty(this.proCode)) {

			new AlertDialog.Builder(this)
					.setTitle("警告")
					.setMessage("需要配置订单类型")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface paramAnonymousDialogInterface,
										int paramAnonymousInt) {
									PostAdActivity.this.finish();
								}
							}).show();
			return;
		}

		alipaySign(getAlipayOrderInfo());
	}

	/**
	 * The order sent for signing holds only the fixed subject and the slot code.
	 */
	private Map<String, String> getAlipayOrderInfo() {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("subject", this.subject);
		paramMap.put("pc", this.proCode);
		return paramMap;
	}

	/**
	 * Sends the order map to the sign endpoint on a new thread; the reply goes to
	 * alipaySignHandler.
	 */
	private void alipaySign(final Map<String, String> localMap) {
		new Thread() {
			public void run() {
				String str = new CheckoutAlipaySignWS().request(
						PostAdActivity.this.context, localMap);

				Message msg = new Message(); 
				MsgWrapper.wrap(str, msg);

				PostAdActivity.this.alipaySignHandler.sendMessage(msg);

			}
		}.start();
	}

	private void alipaySigned(Bundle bundle) {
		final String orderInfo = bundle.getString("order_info");
		// Stored before the check so that scanAlipay can use it later; an empty value stops the
		// flow here.
		this.paymentId = bundle.getString("payment_id");

		if ((Utils.isNullOrEmpty(orderInfo))
				|| (Utils.isNullOrEmpty(this.paymentId))) {
			Toast.makeText(this, "签名失败！", 0).show();
			return;
		}

		// PayTask.pay blocks until the Alipay flow returns, so it runs on a separate thread and
		// hands its result back through alipayHandler.
		Runnable localRunnable = new Runnable() {
			public void run() {
				PayTask localPayTask = new PayTask(PostAdActivity.this);
				// 调用支付接口
				String str = localPayTask.pay(orderInfo, true);

				Message localMessage = new Message();
				localMessage.what = SDK_PAY_FLAG;
				localMessage.obj = str;
				PostAdActivity.this.alipayHandler.sendMessage(localMessage);
			}
		};
		new Thread(localRunnable).start();
	}

}
