/*
 * Lets a shop owner pick one of six deposit tiers, pay it with Alipay or WeChat Pay, and then
 * record the deposit for the shop on the server. Network calls run on short-lived worker threads.
 * Each one wraps its response into a Message with MsgWrapper and sends it to one of the Handler
 * fields, and that handler decides the next step. On start a worker fetches a prepay id, which the
 * WeChat path needs. Tapping a tier stores its tag in depType and opens the pay window, whose
 * callbacks begin either payment chain. Both chains poll a confirmation endpoint until the payment
 * record's second and fourth fields match, then call save(), and postHandler navigates away.
 */
package com.lanvavio.sh.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.AboutMembershipActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.shop.SaveBizDepositWS;

import java.util.HashMap;
import java.util.Map;

public class ShopDepositSettingsActivity extends ActivityBase {
    /**
     * Held so that worker threads and dialog builders in anonymous classes can pass the activity
     * as a Context.
     */
    private final Context context = this;
    /**
     * Stays null until prepayRespHandler receives a successful response; wechatpayClicked refuses
     * to proceed while it is empty, and it is both the pay_id in the WeChat link and the key used
     * for polling.
     */
    private String initialPayId = null;
    /**
     * Stays 0 when the "biz_id" extra is missing or unparsable, and onCreate treats 0 as a
     * parameter error.
     */
    private long bizId;
    public Dialog progressDialog;

    private ImageView backBtnView;
    private TextView contactUsBtnView;
    private LinearLayout dep1View;
    private LinearLayout dep2View;
    private LinearLayout dep3View;
    private LinearLayout dep4View;
    private LinearLayout dep5View;
    private LinearLayout dep6View;

    private Handler prepayRespHandler;
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;
    private Handler postHandler;

    /**
     * With the 1000 ms wait in rescanWechatpay, this allows roughly two minutes of polling after
     * the first check.
     */
    private static final int maxWechatPayRespCheckTimes = 120;
    /**
     * Static, so its count is shared by every instance of this activity in the process; the shown
     * code only ever increments it.
     */
    private static int wechatpayRespCheckedTimes = 0;

    /**
     * The 'what' values understood by alipayHandler; SDK_PAY_FLAG is sent once PayTask.pay
     * returns.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Filled by alipaySigned from the signing response and read by each scanAlipay poll.
     */
    public String paymentId = "";
    /**
     * With the 500 ms wait in rescanAlipay, this adds up to about five seconds of polling after
     * the first check.
     */
    private static final int maxPayRespCheckTimes = 10;
    /**
     * Static like the WeChat counter and likewise only incremented here, so the remaining Alipay
     * retries carry over between instances.
     */
    private static int alipayRespCheckedTimes = 0;
    public String subject = "卖家交易保证金";
    /**
     * Null until a tier view is tapped, then the String tag of that view; it is sent as "pc" when
     * paying and as "dep_type" when saving.
     */
    public String depType = null;

    /**
     * Read from the "back" extra; only the value 1 makes a successful save return through back()
     * instead of opening ShopAccountActivity.
     */
    private int isBack;

    @Override
    public void alipayClicked() {
        alipay();
    }

    @Override
    public void wechatpayClicked() {
        // The WeChat link needs the prepay id, so the user is asked to wait until the startup
        // request has answered.
        if (Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, with depType "d2" and pay id "P1" the query becomes
        // ?pc=d2&pay_type=gurantee&payer_id=<current user id>&pay_id=P1, appended to the
        // configured link.
        String info = getResources().getString(R.string.wechat_pay_web_link) + "?pc=" + depType + "&pay_type=gurantee" + "&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
        Bundle bundle = new Bundle();
        bundle.putString("url", info);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(bundle);
        this.startActivity(intent);

        // Polling begins as soon as the web page is launched, so it runs while the user is still
        // paying; the 120-check limit is what gives them time.
        scanWechatpay();
    }

    /**
     * One confirmation check per call. The thread does not loop; wechatpayRespHandler starts the
     * next check through rescanWechatpay when the payment is not yet visible.
     */
    private void scanWechatpay() {
        new Thread() {
            public void run() {
                String response = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
                Message msg = new Message();
                MsgWrapper.wrap(response, msg);
                wechatpayRespHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Waits one second, starts the next check and then counts it, so the counter tells how many
     * retries have been started.
     */
    private void rescanWechatpay() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scanWechatpay();
        wechatpayRespCheckedTimes++;
    }

    /**
     * If the request throws, the exception is only printed and the caller still sends msg without
     * the wrapped response fields.
     */
    private void pullPrepayData(Message msg) {
        try {
            String response = new CheckoutPrepayWS().request(context, null);
            MsgWrapper.wrap(response, msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the prepay request off the calling thread and hands the result to prepayRespHandler.
     */
    class PullPrepayThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullPrepayData(msg);
            prepayRespHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_deposit_settings);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The id arrives as a String extra and is parsed with 0 as the fallback, so a missing
            // or non-numeric value ends up as 0.
            bizId = Utils.toLongValue(bundle.getString("biz_id"), 0);
            // Unlike biz_id, this is read from the Intent directly, but it is still a String
            // parsed with 0 as the fallback.
            isBack = Utils.toIntValue(intent.getStringExtra("back"), 0);
        }
        // There is no return after back(), so the rest of onCreate still runs and wires the views.
        if (bizId == 0) {
            Toast.makeText(this, getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
            back();
        }

        backBtnView = findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        // These banner fields and rootActivityListener are not declared in this class; they come
        // from the superclass.
        bannerContainerBoxView = findViewById(R.id.bannerContainerBox);
        bannerContainerView = findViewById(R.id.bannerContainer);
        shutAdsBtnView = findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        dep1View = findViewById(R.id.dep1);
        dep1View.setOnClickListener(activityListener);

        dep2View = findViewById(R.id.dep2);
        dep2View.setOnClickListener(activityListener);

        dep3View = findViewById(R.id.dep3);
        dep3View.setOnClickListener(activityListener);

        dep4View = findViewById(R.id.dep4);
        dep4View.setOnClickListener(activityListener);

        dep5View = findViewById(R.id.dep5);
        dep5View.setOnClickListener(activityListener);

        dep6View = findViewById(R.id.dep6);
        dep6View.setOnClickListener(activityListener);

        contactUsBtnView = findViewById(R.id.contactUsBtn);
        contactUsBtnView.setOnClickListener(activityListener);

        resultListBoxView = findViewById(R.id.resultListBox);

        // Assigned before the prepay thread is started just below, because that thread reads this
        // field when it sends its result. On success only pay_id is kept. A server error text is
        // shown as a toast, and any other failure shows a dialog that closes the activity.
        prepayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int state = msg.what;
                    Bundle bundle = msg.getData();
                    if (state == LesConst.YES) {
                        initialPayId = bundle.getString("pay_id");
                    } else {
                        String err = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err)) {
                            Toast.makeText(ShopDepositSettingsActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AlertDialog alert = new AlertDialog.Builder(context).setTitle("警告").setMessage("本次连接不可用，请重新加载").setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                } catch (Exception e) {
                    AlertDialog alert = new AlertDialog.Builder(context).setTitle("警告").setMessage("本次数据加载失败，请重新加载").setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
        };

        (new PullPrepayThread()).start();

        // Receives the outcome of PayTask. Whatever result string the SDK returns, SDK_PAY_FLAG
        // starts the server-side check, and that check alone decides success.
        alipayHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    switch (what) {
                        case SDK_PAY_FLAG:
                            scanAlipay();
                            break;

                        case SDK_CHECK_FLAG:
                            Toast.makeText(ShopDepositSettingsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // A failed signing only shows a toast, and the user can choose a tier again to retry.
        alipaySignHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int state = msg.what;
                    Bundle bundle = msg.getData();
                    if (state == LesConst.YES) {
                        alipaySigned(bundle);
                    } else {
                        Toast.makeText(ShopDepositSettingsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        };

        // An empty payment, a non-YES state or any exception each lead to another poll until
        // alipayRespCheckedTimes reaches 10. A non-empty payment is split on LesConst.VALUE_SP,
        // and fields 1 and 3 must be equal. "a|X|b|X" split on "|" gives X and X, so save() runs;
        // "a|X|b|Y" shows the warning and closes the activity. Fewer than four parts throw inside
        // the try and take the retry path.
        alipayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int state = msg.what;
                    Bundle bundle = msg.getData();
                    if (state == LesConst.YES) {
                        String payment = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            } else {
                                Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String[] paymentStr = payment.split(LesConst.VALUE_SP);
                            if (!paymentStr[1].equals(paymentStr[3])) {
                                AlertDialog alert = new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service").setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
                        } else {
                            Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanAlipay();
                    } else {
                        Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }

        };

        // Works like the Alipay handler but allows 120 checks. When polling runs out because the
        // payment is still empty, the message is paying_overtime; error states and exceptions end
        // with paying_failed. A successful match also shows paying_succeed before saving.
        wechatpayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int state = msg.what;
                    Bundle bundle = msg.getData();
                    if (state == LesConst.YES) {
                        String payment = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                                rescanWechatpay();
                            } else {
                                Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_overtime), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String[] paymentStr = payment.split(LesConst.VALUE_SP);
                            if (!paymentStr[1].equals(paymentStr[3])) {
                                AlertDialog alert = new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                                return;
                            }
                            Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                            save();
                        }
                    } else if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                        rescanWechatpay();
                    } else {
                        Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                        rescanWechatpay();
                    } else {
                        Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // The loading dialog from save() is cancelled first, so it closes on every outcome.
        // Failures are checked in order: a login marker opens the login popup, then a server error
        // text is shown, then a generic connection message.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    Bundle bundle = msg.getData();
                    int state = msg.what;
                    if (state == LesConst.YES) {
                        if (isBack == 1) {
                            back();
                        } else {
                            // The next screen expects biz_id as a String extra, matching how this
                            // screen reads it.
                            String bid = bizId + "";
                            Bundle params = new Bundle();
                            params.putString("biz_id", bid);
                            Class<?> nextActivityClazz = ShopAccountActivity.class;
                            Intent intent = new Intent(ShopDepositSettingsActivity.this, nextActivityClazz);
                            intent.putExtras(params);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String err = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err)) {
                            Toast.makeText(ShopDepositSettingsActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(ShopDepositSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Uses paymentId set by alipaySigned, so it must only run after a successful signing.
     */
    private void scanAlipay() {
        new Thread() {
            public void run() {
                String response = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
                Message msg = new Message();
                MsgWrapper.wrap(response, msg);
                alipayRespHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Waits half a second between Alipay checks, then starts the next one and counts it.
     */
    private void rescanAlipay() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scanAlipay();
        alipayRespCheckedTimes++;
    }

    /**
     * depType is null until a tier is chosen. Without it the user sees a dialog whose button
     * closes the activity, and nothing is sent.
     */
    private void alipay() {
        if (TextUtils.isEmpty(depType)) {
            AlertDialog alert = new AlertDialog.Builder(this).setTitle("警告").setMessage("需要配置订单类型").setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            return;
        }

        Map<String, String> orderInfo = getAlipayOrderInfo();
        alipaySign(orderInfo);
    }

    /**
     * Only the subject and the tier code go to the server; the signing endpoint builds the full
     * order string from them.
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> orderInfo = new HashMap<String, String>();
        orderInfo.put("subject", subject);
        orderInfo.put("pc", depType);
        return orderInfo;
    }

    /**
     * The map is final so the anonymous thread can read it. The signed result reaches
     * alipaySignHandler, which passes it on to alipaySigned.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        new Thread() {
            public void run() {
                String response = new CheckoutAlipaySignWS().request(context, orderInfoMap);
                Message msg = new Message();
                MsgWrapper.wrap(response, msg);
                alipaySignHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * paymentId is overwritten before validation, so a failed signing still replaces any earlier
     * value. PayTask.pay blocks until the Alipay flow ends, which is why it runs on its own thread
     * and reports back through alipayHandler.
     */
    private void alipaySigned(Bundle bundle) {
        final String orderInfo = bundle.getString("order_info");
        paymentId = bundle.getString("payment_id");
        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(ShopDepositSettingsActivity.this);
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
     * One listener serves all buttons and tells them apart by view id. The six tier views differ
     * only by the tag set in the layout, which becomes depType.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.dep1 == v.getId() ||
                    R.id.dep2 == v.getId() ||
                    R.id.dep3 == v.getId() ||
                    R.id.dep4 == v.getId() ||
                    R.id.dep5 == v.getId() ||
                    R.id.dep6 == v.getId()) {
                depType = (String) v.getTag();
                popupPayWindow();
            } else if (R.id.contactUsBtn == v.getId()) {
                Class<?> nextActivityClazz = AboutMembershipActivity.class;
                Intent intent = new Intent(ShopDepositSettingsActivity.this, nextActivityClazz);
                startActivity(intent);
            }
        }
    };

    /**
     * The request thread starts before the loading dialog is created. postHandler cancels the
     * dialog only if it exists and is showing.
     */
    private void save() {
        new Thread() {
            public void run() {
                Message msg = new Message();
                pushData(msg);
                postHandler.sendMessage(msg);
            }
        }.start();
        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        progressDialog.show();
    }

    /**
     * biz_id is sent as its decimal string. If the request throws, msg is sent without the wrapped
     * response, and postHandler handles it as a failure or reports DATA_POSTING_FAILED if reading
     * it throws.
     */
    private void pushData(Message msg) {
        Map<String, String> params = new HashMap<String, String>();

        String bid = bizId + "";
        params.put("biz_id", bid);
        params.put("dep_type", depType);
        try {
            String response = new SaveBizDepositWS().request(context, params);
            MsgWrapper.wrap(response, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
