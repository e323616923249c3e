/*
 * Lets a seller pick one of six deposit tiles, pay for it through Alipay or a WeChat web page, and
 * then record the chosen deposit type on the server. Each network call runs on its own thread and
 * reports back by wrapping the reply into a Message sent to one of the handlers built in onCreate.
 * Alipay goes from a sign request to the SDK payment and then repeated status checks. WeChat needs
 * the prepay id fetched at startup, opens a payment web page and polls its own status endpoint.
 * Both polls call save() only when two fields of the returned payment record match, and a
 * successful save either goes back or opens account settings.
 */
package com.lanvavio.sh.profile;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lanvavio.sh.webservice.endpoint.profile.SaveDepositWS;

import java.util.HashMap;
import java.util.Map;

public class DepositSettingsActivity extends ActivityBase {

    /**
     * Alias of the activity itself, so anonymous threads and dialog builders can pass it without
     * writing DepositSettingsActivity.this.
     */
    private final Context context = this;

    private ImageView backBtnView;
    private LinearLayout dep1View;
    private LinearLayout dep2View;
    private LinearLayout dep3View;
    private LinearLayout dep4View;
    private LinearLayout dep5View;
    private LinearLayout dep6View;
    private TextView contactUsBtnView;

    /**
     * Prepay id set by prepayRespHandler once the startup request succeeds; wechatpayClicked
     * refuses to proceed while it is null or empty, and each WeChat status check sends it to the
     * server.
     */
    private String initialPayId = null;
    /**
     * Parsed from the string extra back; a value of 1 makes postHandler call back() after a
     * successful save instead of opening AccountSettingsActivity. Stays 0 when the intent has no
     * extras.
     */
    private int isBack;

    /**
     * Tag of the last tapped deposit tile; sent as pc by both payment paths and as dep_type by
     * pushData.
     */
    public String depType = null;
    /**
     * Fixed order subject sent with every Alipay sign request.
     */
    public String subject = "卖家交易保证金";
    /**
     * Saving dialog created by save() and cancelled by postHandler when the save reply arrives.
     */
    public Dialog progressDialog;
    private Handler postHandler;

    @Override
    public void alipayClicked() {
        alipay();
    }

    @Override
    public void wechatpayClicked() {
        // The WeChat page needs the prepay id from the startup request, so a tap before that reply
        // only shows a "preparing" toast.
        if (Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
        } else {
            // The query string carries the deposit type as pc, the current user's id as payer_id
            // and the prepay id as pay_id; the base address comes from a string resource.
            String webUrl = getResources().getString(R.string.wechat_pay_web_link) + "?pc=" + depType + "&pay_type=gurantee&payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;
            Bundle bl = new Bundle();
            bl.putString("url", webUrl);
            bl.putString("title", getResources().getString(R.string.wechatpay_text));
            Intent in = new Intent(this, WebPageActivity.class);
            in.putExtras(bl);
            startActivity(in);
            // Polling starts right after the web page is launched, so status checks run while the
            // user pays there; each reply decides through wechatpayRespHandler whether to check
            // again.
            scanWechatpay();
        }
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();

            } else if (R.id.dep1 == v.getId() || R.id.dep2 == v.getId() || R.id.dep3 == v.getId() || R.id.dep4 == v.getId() || R.id.dep5 == v.getId() || R.id.dep6 == v.getId()) {
                // Each tile's tag holds its deposit type; the same listener serves all six tiles
                // and only the tag tells them apart.
                depType = (String) v.getTag();
                // depType is set before the pay window opens, so whichever payment path is chosen
                // reads the tile just tapped.
                popupPayWindow();

            } else if (R.id.contactUsBtn == v.getId()) {
                Intent in = new Intent(DepositSettingsActivity.this, AboutMembershipActivity.class);
                startActivity(in);
            }
        }
    };

    /**
     * Alipay limit: an unpaid order gets the first check plus 10 rescans, each after a 500 ms
     * sleep, so about 5 s of waiting before paying_failed is shown.
     */
    private static final int maxPayRespCheckTimes = 10;
    /**
     * WeChat limit: 120 rescans 1 s apart give the user roughly two minutes on the web page before
     * the poll gives up.
     */
    private static final int maxWechatPayRespCheckTimes = 120;

    // 预支付单号获取结果处理
    private Handler prepayRespHandler;

    /**
     * One status check for the WeChat payment identified by initialPayId; the raw reply is wrapped
     * into a Message for wechatpayRespHandler, which decides whether to rescan.
     */
    private void scanWechatpay() {
        new Thread() {
            public void run() {
                CheckoutWechatpaySynNoticeWS WS = new CheckoutWechatpaySynNoticeWS();
                String result = WS.request(context, initialPayId);

                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                wechatpayRespHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Counts WeChat rescans against maxWechatPayRespCheckTimes; being static, the count is shared
     * by every instance of this activity in the process.
     */
    private static int wechatpayRespCheckedTimes = 0;
    private Handler wechatpayRespHandler;

    /**
     * Sleeps the calling thread for one second, starts another check, then bumps the counter that
     * the handler compares with the limit on the next reply.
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
     * Asks for a prepay record with a null argument and wraps the reply into msg; an exception is
     * only printed, so msg is sent as created and prepayRespHandler handles it like any other
     * reply.
     */
    private void pullPrepayData(Message msg) {
        try {
            String result = new CheckoutPrepayWS().request(context, null);
            MsgWrapper.wrap(result, msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_deposit_settings);

        Intent in = getIntent();
        Bundle bundle = in.getExtras();
        if (null != bundle) {
            // The back extra is read as a string and parsed, and only when the intent carries
            // extras at all.
            isBack = Utils.toIntValue(in.getStringExtra("back"), 0);
        }

        this.backBtnView = findViewById(R.id.backBtn);
        this.backBtnView.setOnClickListener(activityListener);

        // Banner views are inherited fields; the close-ads button uses the base listener rather
        // than activityListener.
        bannerContainerBoxView = findViewById(R.id.bannerContainerBox);
        bannerContainerView = findViewById(R.id.bannerContainer);
        shutAdsBtnView = findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        this.dep1View = findViewById(R.id.dep1);
        this.dep1View.setOnClickListener(activityListener);
        this.dep2View = findViewById(R.id.dep2);
        this.dep2View.setOnClickListener(activityListener);
        this.dep3View = findViewById(R.id.dep3);
        this.dep3View.setOnClickListener(activityListener);
        this.dep4View = findViewById(R.id.dep4);
        this.dep4View.setOnClickListener(activityListener);
        this.dep5View = findViewById(R.id.dep5);
        this.dep5View.setOnClickListener(activityListener);
        this.dep6View = findViewById(R.id.dep6);
        this.dep6View.setOnClickListener(activityListener);

        this.contactUsBtnView = findViewById(R.id.contactUsBtn);
        this.contactUsBtnView.setOnClickListener(activityListener);

        resultListBoxView = findViewById(R.id.resultListBox);

        // The prepay id is fetched in the background as soon as the views are wired; its reply
        // goes to prepayRespHandler.
        PullPrepayThread pph = new PullPrepayThread();
        pph.start();

        this.prepayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int whatCode = msg.what;
                    Bundle data = msg.getData();
                    if (whatCode == LesConst.YES) {
                        // Storing pay_id is what unlocks the WeChat path.
                        initialPayId = data.getString("pay_id");

                    } else {
                        // A server error text is only toasted and the screen stays open; without
                        // one the connection is treated as unusable and the dialog closes the
                        // activity on confirm.
                        String errorString = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errorString)) {
                            Toast.makeText(DepositSettingsActivity.this, errorString, Toast.LENGTH_SHORT).show();
                        } else {
                            new AlertDialog.Builder(context).setTitle("警告").setMessage("本次连接不可用，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                        }
                    }

                } catch (Exception e) {
                    // Any exception while reading the reply also ends in a dialog that finishes
                    // the activity.
                    new AlertDialog.Builder(context).setTitle("警告").setMessage("本次数据加载失败，请重新加载").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                }
            }
        };

        // 支付宝扫描回调处理
        this.alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG:
                            // The SDK result string is not inspected; the payment is confirmed by
                            // polling the server with paymentId instead.
                            scanAlipay();
                            break;
                        case SDK_CHECK_FLAG:
                            // Shows the check result carried in msg.obj.
                            Toast.makeText(DepositSettingsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            }
        };




            // 支付宝签名的回调处理
            this.alipaySignHandler = new MessageHandler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        int whatCode = msg.what;
                        Bundle data = msg.getData();
                        if (whatCode == LesConst.YES) {
                            // The signed reply still goes through alipaySigned, which rejects it
                            // if order_info or payment_id is empty.
                            alipaySigned(data);

                        } else {
                            Toast.makeText(DepositSettingsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
                }
            };

            // 用户支付情况检测
            this.alipayRespHandler = new MessageHandler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        int whatCode = msg.what;
                        Bundle data = msg.getData();
                        if (whatCode == LesConst.YES) {
                            String payment = data.getString("payment");
                            // An empty payment field means the server has not seen the payment
                            // yet, so the poll retries until the counter reaches 10.
                            if (Utils.isNullOrEmpty(payment)) {
                                if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                    rescanAlipay();

                                } else {
                                    Toast.makeText(DepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // The record is split on LesConst.VALUE_SP and fields 1 and 3 are
                                // compared: parts p0, A, p2, A lead to save(), while p0, A, p2, B
                                // show the warning dialog that finishes the activity. Fewer than
                                // four parts throws an index exception, which the catch below
                                // turns into another retry.
                                String[] sts = payment.split(LesConst.VALUE_SP);
                                if (!sts[1].equals(sts[3])) {
                                    new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：sample_support").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();

                                } else {
                                    save();
                                }
                            }

                        } else {
                            // A non-success reply is retried the same way as an unpaid one.
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            } else {
                                Toast.makeText(DepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions, including a payment record that is too short, draw on the
                        // same retry budget.
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanAlipay();
                        } else {
                            Toast.makeText(DepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            this.wechatpayRespHandler = new MessageHandler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        int whatCode = msg.what;
                        Bundle data = msg.getData();
                        if (whatCode == LesConst.YES) {
                            String payment = data.getString("payment");
                            // An empty payment after the last rescan reports paying_overtime,
                            // whereas failed replies and exceptions below report paying_failed.
                            if (Utils.isNullOrEmpty(payment)) {
                                if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                                    rescanWechatpay();

                                } else {
                                    Toast.makeText(DepositSettingsActivity.this, getResources().getString(R.string.paying_overtime), Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // Same field 1 versus field 3 comparison as the Alipay path.
                                String[] sts = payment.split(LesConst.VALUE_SP);
                                if (!sts[1].equals(sts[3])) {
                                    new AlertDialog.Builder(context).setTitle("警告").setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：sample_support").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();

                                } else {
                                    // Unlike the Alipay path, the WeChat path shows the success
                                    // toast before saving.
                                    Toast.makeText(DepositSettingsActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                                    save();
                                }
                            }

                        } else {
                            if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                                rescanWechatpay();
                            } else {
                                Toast.makeText(DepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        if (wechatpayRespCheckedTimes < maxWechatPayRespCheckTimes) {
                            rescanWechatpay();
                        } else {
                            Toast.makeText(DepositSettingsActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            // 提交修改数据到服务器端
            this.postHandler = new MessageHandler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // 保存完成后关闭对话框
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }

                        Bundle data = msg.getData();
                        if (msg.what == LesConst.YES) {
                            // isBack comes from the launching intent: 1 returns to the caller,
                            // anything else opens account settings and finishes this screen.
                            if (1 == isBack) {
                                back();

                            } else {
                                Intent in = new Intent(DepositSettingsActivity.this, AccountSettingsActivity.class);
                                startActivity(in);
                                finish();
                            }

                        } else {
                            // 检查登录是否过期
                            String msgContent = data.getString(LesConst.LOGGED_IN);
                            // A non-empty LOGGED_IN entry means a login is needed; the login popup
                            // takes over and no error toast is shown.
                            if (!Utils.isNullOrEmpty(msgContent)) {
                                popupLoginWindow(null);
                                return;
                            }

                            // 服务器返回的错误显示
                            String errorString = data.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(errorString)) {
                                Toast.makeText(DepositSettingsActivity.this, errorString, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(DepositSettingsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while handling the reply is reported with the generic
                        // posting-failed text.
                        Toast.makeText(DepositSettingsActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }

        /**
         * Fetches the prepay data off the main flow; prepayRespHandler gets the Message even when
         * the request threw and the message was never filled.
         */
        class PullPrepayThread extends Thread {
            @Override
            public void run() {
                Message msg = new Message();
                pullPrepayData(msg);
                prepayRespHandler.sendMessage(msg);
            }
        }

        // 支付宝扫描支付
        private void scanAlipay() {
            // Checks the Alipay payment identified by paymentId, which alipaySigned stored; the
            // wrapped reply goes to alipayRespHandler.
            new Thread() {
                public void run() {
                    CheckoutAlipaySynNoticeWS WS = new CheckoutAlipaySynNoticeWS();
                    String result = WS.request(context, paymentId);

                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    alipayRespHandler.sendMessage(msg);
                }
            }.start();
        }

        /**
         * Counts Alipay rescans against maxPayRespCheckTimes; being static, the count is shared by
         * every instance of this activity in the process.
         */
        private static int alipayRespCheckedTimes = 0;
        private Handler alipayRespHandler;

        /**
         * Half-second pause, another check, then the counter increment; once ten rescans have been
         * made the handler stops and shows paying_failed.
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

        private Handler alipayHandler;
        /**
         * The what codes alipayHandler switches on; SDK_PAY_FLAG is posted after PayTask.pay
         * returns.
         */
        private static final int SDK_PAY_FLAG = 1;
        private static final int SDK_CHECK_FLAG = 2;
        private Handler alipaySignHandler;
        /**
         * Payment id returned with the signature; it starts empty and is replaced by every sign
         * reply, even one that lacks it.
         */
        public String paymentId = "";

        private void alipay() {
            // Without a tapped tile there is nothing to sign, so the warning dialog ends the
            // activity on confirm.
            if (TextUtils.isEmpty(depType)) {
                new AlertDialog.Builder(this).setTitle("警告").setMessage("需要配置订单类型").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();

            } else {
                Map<String, String> map = getAlipayOrderInfo();

                // 向服务器请求订单签名
                alipaySign(map);
            }
        }

        private Map<String, String> getAlipayOrderInfo() {
            // The order sent for signing holds only the fixed subject and the deposit type as pc.
            Map<String, String> map = new HashMap<String, String>();
            map.put("subject", subject);
            map.put("pc", depType);

            return map;
        }

        /**
         * Sends the order to the signing service on a new thread; the wrapped reply goes to
         * alipaySignHandler.
         */
        private void alipaySign(final Map<String, String> orderInfoMap) {
            new Thread() {
                public void run() {
                    CheckoutAlipaySignWS WS = new CheckoutAlipaySignWS();
                    String result = WS.request(context, orderInfoMap);

                    Message msg = new Message();
                    MsgWrapper.wrap(result, msg);
                    alipaySignHandler.sendMessage(msg);
                }
            }.start();
        }

        private void alipaySigned(Bundle data) {
            // 签名完成后调起支付宝支付
            final String orderInfo = data.getString("order_info");
            this.paymentId = data.getString("payment_id");

            // Both the signed order string and the payment id are needed: the first for the SDK,
            // the second for the status poll.
            if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(this.paymentId)) {
                Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();

            } else {
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // PayTask.pay blocks until the Alipay flow ends, which is why it runs on
                        // its own thread; its result string is posted with SDK_PAY_FLAG.
                        PayTask aliPay = new PayTask(DepositSettingsActivity.this);
                        String result = aliPay.pay(orderInfo, true);

                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        alipayHandler.sendMessage(msg);
                    }
                };

                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        }

        // 后台提交保证金类型并显示保存中对话框
        private void save() {
            // The post runs on a new thread while the saving dialog is shown; postHandler closes
            // the dialog when the reply comes back.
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

        private void pushData(Message msg) {
            Map<String, String> map = new HashMap<String, String>();
            // Only the deposit type is sent; an exception is printed and msg is sent as created,
            // leaving postHandler to treat it like any reply.
            map.put("dep_type", depType);
            try {
                String result = new SaveDepositWS().request(context, map);
                MsgWrapper.wrap(result, msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
