/*
 * Lets a seller choose one of six deposit tiers, pay it through the Alipay SDK or a WeChat Pay web
 * page, confirm the payment by polling a server notice endpoint, and then save the chosen tier for
 * the business. Each network call runs on its own thread and passes its result back as a Message
 * to a Handler field built in onCreate. Handlers treat a what of LesConst.YES as success. Alipay
 * runs sign, then PayTask, then polling, then save. WeChat needs the pay id fetched by the prepay
 * request at startup, opens a web page and polls with that id. Both paths end in postHandler,
 * which moves on to the next screen.
 */
package com.lanvavio.sh.biz;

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
import com.lanvavio.sh.webservice.endpoint.biz.SaveBizDepositWS;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;

import java.util.HashMap;
import java.util.Map;

public class BizDepositSettingsActivity extends ActivityBase {
    /**
     * Message codes for alipayHandler. Only SDK_PAY_FLAG is posted here, by the PayTask thread in
     * alipaySigned.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    private final Context context = this;
    /**
     * Pay id from the prepay response. It stays null until that reply arrives, and
     * wechatpayClicked refuses to start while it is empty.
     */
    private String initialPayId = null;

    /**
     * Static, so the retry count belongs to the class rather than to each instance of the screen.
     */
    private static int alipayRespCheckedTimes;
    /**
     * With the 500 ms pause in rescanAlipay, a count starting at zero allows ten retries after the
     * first poll, eleven requests in all.
     */
    private static final int maxPayRespCheckTimes = 10;
    private Handler prepayRespHandler;
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;
    /**
     * A count starting at zero allows 120 retries one second apart, about two minutes of waiting
     * before the overtime toast.
     */
    private static final int maxWechatPayRespCheckTimes = 120;
    private static int wechatpayRespCheckedTimes;

    public Dialog progressDialog;
    private Handler postHandler;
    private long bizId;
    /**
     * When 1, a successful save returns with back() instead of opening BizAccountActivity.
     */
    private int isBack;
    private ImageView backBtnView;

    private TextView contactUsBtnView;

    private LinearLayout dep1View;
    private LinearLayout dep2View;
    private LinearLayout dep3View;
    private LinearLayout dep4View;
    private LinearLayout dep5View;
    private LinearLayout dep6View;

    /**
     * Filled from the sign response in alipaySigned and used as the key for each Alipay status
     * poll.
     */
    public String paymentId = "";
    public String subject = "卖家交易保证金";
    /**
     * Tier code taken from the tapped tier view's tag. It is sent as "pc" when signing, in the
     * WeChat URL, and as dep_type when saving.
     */
    public String depType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_deposit_settings);

        Intent intent = getIntent();
        Bundle param = intent.getExtras();
        if (param != null) {
            // Both extras arrive as strings. A missing or unparsable value falls back to 0.
            bizId = Utils.toLongValue(param.getString("biz_id"), 0);
            isBack = Utils.toIntValue(intent.getStringExtra("back"), 0);
        }
        // A zero bizId means the caller gave no usable id. The method still goes on to wire up the
        // views after calling back().
        if (bizId == 0) {
            Toast.makeText(BizDepositSettingsActivity.this,
                    getResources().getString(R.string.param_error), Toast.LENGTH_SHORT).show();
            back();
        }

        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        // These banner fields and resultListBoxView are not declared in this class, so they come
        // from ActivityBase. The close button uses the base listener, not activityListener.
        bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        // All six tiers share one listener. Which tier was tapped is carried by each view's tag,
        // not by its id.
        dep1View = (LinearLayout)findViewById(R.id.dep1);
        dep1View.setOnClickListener(activityListener);
        dep2View = (LinearLayout)findViewById(R.id.dep2);
        dep2View.setOnClickListener(activityListener);
        dep3View = (LinearLayout)findViewById(R.id.dep3);
        dep3View.setOnClickListener(activityListener);
        dep4View = (LinearLayout)findViewById(R.id.dep4);
        dep4View.setOnClickListener(activityListener);
        dep5View = (LinearLayout)findViewById(R.id.dep5);
        dep5View.setOnClickListener(activityListener);
        dep6View = (LinearLayout)findViewById(R.id.dep6);
        dep6View.setOnClickListener(activityListener);

        contactUsBtnView = (TextView)findViewById(R.id.contactUsBtn);
        contactUsBtnView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);

        // On success only the pay id is kept. On failure a server message is toasted if present;
        // otherwise a dialog closes the screen. The returns skip the trailing dialog, which is
        // reached only when reading the reply throws.
        prepayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message m) {
                try {
                    int flag = m.what;
                    Bundle bd = m.getData();
                    if (flag == LesConst.YES) {
                        initialPayId = bd.getString("pay_id");
                        return;
                    } else {
                        String errorMsg = bd.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(BizDepositSettingsActivity.this,
                                    errorMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            new AlertDialog.Builder(context)
                                    .setTitle("警告")
                                    .setMessage("本次连接不可用，请重新加载")
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).show();
                        }
                    }
                    return;
                } catch (Exception e) {
                }
                new AlertDialog.Builder(context)
                        .setTitle("警告")
                        .setMessage("本次数据加载失败，请重新加载")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
            }
        };
        // Started after prepayRespHandler is assigned, because the thread posts to that field when
        // the request finishes.
        new PullPrepayThread().start();

        // The PayTask result string is not inspected on SDK_PAY_FLAG. The payment is confirmed by
        // polling the server instead.
        alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message m) {
                try {
                    int flag = m.what;
                    switch (flag) {
                        case SDK_CHECK_FLAG: {
                            Toast.makeText(BizDepositSettingsActivity.this,
                                    "检查结果为：" + m.obj, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case SDK_PAY_FLAG: {
                            scanAlipay();
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // Success hands the signed order to alipaySigned. Any other flag only shows a
        // signing-failed toast.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message m) {
                try {
                    int flag = m.what;
                    Bundle bd = m.getData();
                    if (flag == LesConst.YES) {
                        alipaySigned(bd);
                    } else {
                        Toast.makeText(BizDepositSettingsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        };

        // An empty payment, a failure flag and a thrown exception all lead to another poll until
        // the counter reaches its limit. Only a non-empty payment whose fields match leads to
        // save().
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message m) {
                try {
                    int flag = m.what;
                    Bundle bd = m.getData();
                    if (flag == LesConst.YES) {
                        String payment = bd.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            } else {
                                Toast.makeText(BizDepositSettingsActivity.this,
                                        getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // The actual receiving account must match the official one
                            String[] pymtResults = payment.split(LesConst.VALUE_SP);
                            // The payment string is split on LesConst.VALUE_SP, and field 1 is
                            // compared with field 3. For example, "a|X|b|X" (with | standing for
                            // the separator) passes. A string with fewer than four fields throws,
                            // and the catch below treats that as a reason to poll again.
                            if (!pymtResults[1].equals(pymtResults[3])) {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage(
                                                "本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service01")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                }).show();
                                // Returning here skips save(), so the deposit is not recorded and
                                // the dialog closes the screen.
                                return;
                            } else {
                                save();
                            }
                        }
                    } else {
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanAlipay();
                        } else {
                            Toast.makeText(BizDepositSettingsActivity.this,
                                    getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanAlipay();
                    } else {
                        Toast.makeText(BizDepositSettingsActivity.this,
                                getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Mirrors alipayRespHandler with the larger WeChat retry limit. An empty payment past the
        // limit reports overtime, while a failure flag or exception past the limit reports
        // failure. A matching payment also shows a success toast before save().
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message m) {
                try {
                    int flag = m.what;
                    Bundle bd = m.getData();
                    if (flag == LesConst.YES) {
                        String payment = bd.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                                rescanWechatpay();
                            } else {
                                Toast.makeText(BizDepositSettingsActivity.this,
                                        getResources().getString(R.string.paying_overtime), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String[] pymtResults = payment.split(LesConst.VALUE_SP);
                            if (!pymtResults[1].equals(pymtResults[3])) {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage(
                                                "本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service01")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                }).show();
                                return;
                            } else {
                                Toast.makeText(BizDepositSettingsActivity.this,
                                        getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                                save();
                            }
                        }
                    } else {
                        if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                            rescanWechatpay();
                        } else {
                            Toast.makeText(BizDepositSettingsActivity.this,
                                    getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                        rescanWechatpay();
                    } else {
                        Toast.makeText(BizDepositSettingsActivity.this,
                                getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // The saving dialog is dismissed first, whatever the outcome. On failure, a non-empty
        // LOGGED_IN value opens the login popup. Otherwise the server's error text or a generic
        // connection message is shown.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message m) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    Bundle bd = m.getData();
                    int flag = m.what;
                    if (flag == LesConst.YES) {
                        if (isBack == 1) {
                            back();
                        } else {
                            Bundle param = new Bundle();
                            // BizAccountActivity receives biz_id as a string, the same form this
                            // screen reads it in.
                            param.putString("biz_id", ""+bizId);

                            Intent intent = new Intent(BizDepositSettingsActivity.this,
                                    BizAccountActivity.class);
                            intent.putExtras(param);
                            startActivity(intent);

                            // Closes this screen so that going back from the account page does not
                            // return to the deposit choice.
                            finish();
                        }
                    } else {
                        String loggedIn = bd.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                        } else {
                            String errorMsg = bd.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(errorMsg)) {
                                Toast.makeText(BizDepositSettingsActivity.this,
                                        errorMsg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(BizDepositSettingsActivity.this,
                                        getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(BizDepositSettingsActivity.this,
                            getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private View.OnClickListener activityListener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.dep1 == v.getId() || R.id.dep2 == v.getId() || R.id.dep3 == v.getId()
                    || R.id.dep4 == v.getId() || R.id.dep5 == v.getId() || R.id.dep6 == v.getId()) {
                // The tag must be a String. A tier view without a tag leaves depType null, and
                // alipay() then rejects the order.
                depType = (String)v.getTag();
                popupPayWindow();
            } else if (R.id.contactUsBtn == v.getId()) {
                Intent intent = new Intent(BizDepositSettingsActivity.this, AboutMembershipActivity.class);
                BizDepositSettingsActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * ActivityBase callback for choosing Alipay in the pay window opened by popupPayWindow.
     */
    @Override
    public void alipayClicked() {
        alipay();
    }

    /**
     * Makes one status request per call. alipayRespHandler decides whether to call rescanAlipay
     * for another round.
     */
    private void scanAlipay() {
        new Thread() {
            @Override
            public void run() {
                String resp = new CheckoutAlipaySynNoticeWS().request(context, paymentId);
                Message m = new Message();
                MsgWrapper.wrap(resp, m);
                alipayRespHandler.sendMessage(m);
            }
        }.start();
    }

    /**
     * The counter is raised after the next scan starts, and the handler compares it before
     * raising. With a limit of 10, rescans happen at counts 0 through 9.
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

    private void alipay() {
        // Without a tier there is nothing to sign, so the dialog closes the screen rather than
        // letting the user retry.
        if (TextUtils.isEmpty(depType)) {
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("需要配置订单类型")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
            return;
        }

        Map<String, String> orderInfoMap = getAlipayOrderInfo();
        alipaySign(orderInfoMap);
    }

    /**
     * Only the subject and tier code are sent. The signing endpoint builds the rest of the order
     * from them.
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> orderInfoMap = new HashMap<String, String>();
        orderInfoMap.put("subject", subject);
        orderInfoMap.put("pc", depType);
        return orderInfoMap;
    }

    /**
     * Signing is done by the server. The reply comes back through alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        new Thread() {
            @Override
            public void run() {
                String resp = new CheckoutAlipaySignWS().request(context, orderInfoMap);
                Message m = new Message();
                MsgWrapper.wrap(resp, m);
                alipaySignHandler.sendMessage(m);
            }
        }.start();

    }

    private void alipaySigned(Bundle msgBody) {
        final String orderInfo = msgBody.getString("order_info");
        // paymentId is stored before the check, so the polling in scanAlipay uses the id from this
        // reply.
        paymentId = msgBody.getString("payment_id");

        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(BizDepositSettingsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        // PayTask.pay blocks until the user finishes in the Alipay SDK, so it runs on its own
        // thread. The true argument asks the SDK to show its loading view.
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(BizDepositSettingsActivity.this);
                String result = alipay.pay(orderInfo, true);
                Message m = new Message();
                m.what = SDK_PAY_FLAG;
                m.obj = result;
                alipayHandler.sendMessage(m);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void wechatpayClicked() {
        // The pay id comes from the prepay request started in onCreate. Until its reply arrives,
        // the user is told data is still being prepared.
        if (Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(BizDepositSettingsActivity.this,
                    "数据准备中...", Toast.LENGTH_SHORT).show();
            return;
        }
        // The web link resource gets the tier code, a fixed pay_type, the current user's id and
        // the prepay id as query parameters.
        String url = getResources().getString(R.string.wechat_pay_web_link)+"?pc="+depType+
                "&pay_type=gurantee&payer_id="+AppConst.userState.getUserId()+
                "&pay_id="+initialPayId;
        Bundle param = new Bundle();
        param.putString("url", url);
        param.putString("title", getResources().getString(R.string.wechatpay_text));

        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(param);
        BizDepositSettingsActivity.this.startActivity(intent);
        // Polling starts as soon as the web page is launched and keeps running through
        // rescanWechatpay while the user pays there.
        scanWechatpay();
    }

    /**
     * Polls by initialPayId, not paymentId, since the WeChat path never goes through Alipay
     * signing.
     */
    private void scanWechatpay() {
        new Thread() {
            @Override
            public void run() {
                String resp = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);
                Message m = new Message();
                MsgWrapper.wrap(resp, m);
                wechatpayRespHandler.sendMessage(m);
            }
        }.start();
    }

    /**
     * Same counting as rescanAlipay but with a one-second pause. With the limit of 120, that gives
     * 121 requests in all.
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
     * The Message is sent even if pullPrepayData caught an exception. It then holds whatever
     * MsgWrapper.wrap managed to set, or nothing.
     */
    class PullPrepayThread extends Thread {
        @Override
        public void run() {
            Message m = new Message();
            pullPrepayData(m);
            prepayRespHandler.sendMessage(m);
        }
    }
    private void pullPrepayData(Message m) {
        try {
            // The prepay request takes no parameters. Its reply supplies the pay_id read by
            // prepayRespHandler.
            String resp = new CheckoutPrepayWS().request(context, null);
            MsgWrapper.wrap(resp, m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The save request starts before the progress dialog is created. postHandler cancels the
     * dialog only if it is showing when the reply is handled.
     */
    private void save() {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                pushData(msg);
                postHandler.sendMessage(msg);
            }
        }.start();

        progressDialog = createLoadingDialog(context,
                getResources().getString(R.string.saving));
        progressDialog.show();
    }
    /**
     * Sends the business id and chosen tier. Exceptions are only logged, so postHandler still
     * receives the message and reports a failure through its own branches.
     */
    private void pushData(Message m) {
        Map<String, String> paramTable = new HashMap<String, String>();
        paramTable.put("biz_id", ""+bizId);
        paramTable.put("dep_type", depType);

        try {
            String resp = new SaveBizDepositWS().request(context, paramTable);
            MsgWrapper.wrap(resp, m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
