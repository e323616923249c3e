/*
 * Screen where a user picks a membership certification option and pays for it through Alipay. On
 * creation, a background thread fetches business info and reports to respHandler. That handler
 * deals with the successful reply and with login, HTTP-error and load failures. Pressing the open
 * button runs a chain of handlers: the server signs an order, then the Alipay SDK pays it off the
 * UI thread. The server is then polled for the payment notice, up to a retry limit, before the
 * screen moves on to BizSettingsActivity. proCode and paymentId are fields shared along that
 * chain, so later steps send the selection and the signed payment id that earlier steps stored.
 */
package com.lanvavio.sh.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.shop.ShowBizWS;

import java.util.HashMap;
import java.util.Map;

public class BuyMembershipActivity extends ActivityBase {
    /**
     * Kept as a field so the anonymous listeners, handlers and threads below can pass this
     * activity as a Context to dialogs and web services.
     */
    private final Context context = this;
    private ImageView backBtnView;
    private ImageView bannerAdView;
    private Handler respHandler;
    // 对话框
    public Dialog loadingDialog = null;
    private TextView mspTabView;
    private LinearLayout mspBoxView;
    private TextView mseTabView;
    private LinearLayout mseBoxView;
    private LinearLayout ms1View;
    private LinearLayout ms2View;
    private LinearLayout ms3View;
    private LinearLayout mspTipsBoxView;
    private LinearLayout mse1View;
    private LinearLayout mse2View;
    private LinearLayout mse3View;
    private LinearLayout mseTipsBoxView;
    private TextView openMembershipView;

    // ali pay
    public String paymentId = "";
    /**
     * Sent as the order's subject in every sign request; nothing in this code changes it.
     */
    public String subject = "会员认证";
    /**
     * Current option code, replaced by the String tag of whichever option view was tapped. It
     * defaults to "ms1", so a payment can start without any tap. It is sent as "pc" when signing
     * and passed on as "pro_code" after a matching payment.
     */
    public String proCode = "ms1";

    // 支付宝SDK的相关handler
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    /**
     * what codes for alipayHandler; only SDK_PAY_FLAG is actually sent by this code, from the pay
     * thread.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    // 支付后的检测次数
    private static int alipayRespCheckedTimes = 0;
    /**
     * Poll limit. The first notice check is not counted and each rescan adds one, so a payment
     * that never shows up is queried 1 + 10 = 11 times, with ten 500 ms pauses, before
     * paying_failed is shown. The counter is static, so its value belongs to the class rather than
     * to one screen.
     */
    private static final int maxPayRespCheckTimes = 10;

    /**
     * Finds views, wires every clickable one to activityListener, builds the four handlers, then
     * starts the data load. The handlers must exist before PullThread starts, because its run
     * method posts to respHandler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_as_member);

        // ui components
        // 返回按钮
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        // 小微商家认证
        mspTabView = (TextView) findViewById(R.id.mspTab);
        mspTabView.setOnClickListener(activityListener);
        mspBoxView = (LinearLayout) findViewById(R.id.mspBox);
        // 其它企业认证
        mseTabView = (TextView) findViewById(R.id.mseTab);
        mseTabView.setOnClickListener(activityListener);
        mseBoxView = (LinearLayout) findViewById(R.id.mseBox);
        // ms 认证选项
        ms1View = (LinearLayout) findViewById(R.id.ms1);
        ms1View.setOnClickListener(activityListener);
        ms2View = (LinearLayout) findViewById(R.id.ms2);
        ms2View.setOnClickListener(activityListener);
        ms3View = (LinearLayout) findViewById(R.id.ms3);
        ms3View.setOnClickListener(activityListener);
        mspTipsBoxView = (LinearLayout) findViewById(R.id.mspTipsBox);
        // mse 认证选项
        mse1View = (LinearLayout) findViewById(R.id.mse1);
        mse1View.setOnClickListener(activityListener);
        mse2View = (LinearLayout) findViewById(R.id.mse2);
        mse2View.setOnClickListener(activityListener);
        mse3View = (LinearLayout) findViewById(R.id.mse3);
        mse3View.setOnClickListener(activityListener);
        mseTipsBoxView = (LinearLayout) findViewById(R.id.mseTipsBox);

        // 开通会员
        openMembershipView = (TextView) findViewById(R.id.openMembership);
        openMembershipView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        
        // ali pay
        alipayHandler = new MessageHandler() {
            // Receives the Alipay SDK's pay result. The result string in msg.obj is not inspected
            // for SDK_PAY_FLAG; success is decided only by asking the server through scanAlipay.
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG: {
                            scanAlipay();
                        }
                            break;
                        case SDK_CHECK_FLAG: {
                            Toast.makeText(BuyMembershipActivity.this, "检查结果为：" + msg.obj,
                                    Toast.LENGTH_SHORT).show();
                        }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    ;
                }
            }
        };

        // Receives the server's order signature. A YES reply passes its bundle to alipaySigned;
        // any other what code shows a sign-failure toast.
        alipaySignHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    final int wt = msg.what;
                    Bundle bundle = msg.getData();
                    if (wt == LesConst.YES) {
                        alipaySigned(bundle);
                    } else {
                        Toast.makeText(BuyMembershipActivity.this, "签名失败！",
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    ;
                }
            }
        };

        // Handles each poll of the server's payment notice. Several cases all take the same retry
        // path until the counter reaches maxPayRespCheckTimes: an empty payment field, a non-YES
        // reply, or any exception, such as a payment string with fewer than four fields.
        alipayRespHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    int wt = msg.what;
                    Bundle bundle = msg.getData();
                    if (wt == LesConst.YES) {
                        String payment = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            } else {
                                Toast.makeText(
                                        BuyMembershipActivity.this,
                                        getResources().getString(
                                                R.string.paying_failed),
                                        Toast.LENGTH_SHORT).show();
                            }

                        } else { // 检测实际收款账号与官方收款账号是否一致
                            // The payment string is split on LesConst.VALUE_SP, and fields 1 and 3
                            // must be equal; the warning text below treats them as the actual and
                            // official payee accounts. For example, fields [p, A, q, A] continue
                            // to settings, while [p, A, q, B] raise the warning.
                            String[] values = payment.split(LesConst.VALUE_SP);
                            if (values[1].equals(values[3])) {
                                Bundle b = new Bundle();
                                // The chosen option travels on so BizSettingsActivity receives the
                                // code that was paid for; finish then closes this screen so it is
                                // not returned to.
                                b.putString("pro_code", proCode);
                                Intent i = new Intent(BuyMembershipActivity.this,
                                        BizSettingsActivity.class);
                                i.putExtras(b);
                                startActivity(i);

                                finish();
                            } else {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage(
                                                "本次交易的实际收款账号与商城官方收款账号不一致，请立即联系客服微信：100000000")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface paramDialogInterface,
                                                            int paramInt) {
                                                        finish();
                                                    }
                                                }).show();

                                return;
                            }
                        }
                    } else { // 失败
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                            rescanAlipay();
                        } else {
                            Toast.makeText(
                                    BuyMembershipActivity.this,
                                    getResources().getString(
                                            R.string.paying_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                        rescanAlipay();
                    } else {
                        Toast.makeText(
                                BuyMembershipActivity.this,
                                getResources().getString(R.string.paying_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Result of the initial business-info load. The dialog is cancelled before the reply is
        // inspected, so failure paths that return early do not leave the spinner up.
        respHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }

                    int wt = msg.what;
                    Bundle bundle = msg.getData();
                    if (wt == LesConst.YES) {
                        readResults(bundle);

                    } else {
                        // A non-empty LOGGED_IN value marks a login problem and opens
                        // LoginActivity with a tip. Otherwise a 404 message, then a 500 message,
                        // is toasted if present. Any other failure shows a dialog whose button
                        // closes the screen.
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        // 不是登录问题，检查 404/500 等错误
                        if (Utils.isNullOrEmpty(loggedIn)) {
                            String error404 = bundle
                                    .getString(LesConst.ERROR_404);
                            if (!Utils.isNullOrEmpty(error404)) {
                                Toast.makeText(BuyMembershipActivity.this,
                                        error404, Toast.LENGTH_SHORT).show();

                                return;
                            }

                            String error500 = bundle
                                    .getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(error500)) {
                                Toast.makeText(BuyMembershipActivity.this,
                                        error500, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            new AlertDialog.Builder(context)
                                    .setTitle("警告")
                                    .setMessage("本次连接不可用，请重新加载")
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface paramDialogInterface,
                                                        int paramInt) {
                                                    finish();
                                                }
                                            }).show();

                        } else { // 需要登录
                            Bundle b = new Bundle();
                            b.putString("tip", "请先登录你的帐户");
                            Intent i = new Intent(BuyMembershipActivity.this,
                                    LoginActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                        }

                    }

                } catch (Exception e) {
                    // Any exception here, including readResults meeting a record that is too
                    // short, ends in a dialog whose button closes this activity.
                    new AlertDialog.Builder(context).setTitle("警告")
                            .setMessage("本次数据加载失败，请重新加载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    finish();
                                }
                            }).show();
                }
            }
        };

        // respHandler checks for null and for isShowing before cancelling, so it does not rely on
        // the dialog's state at the moment the reply is handled.
        new PullThread().start();

        // loading dialog
        loadingDialog = createLoadingDialog(context,
                getResources().getString(R.string.loading));
        loadingDialog.show();

    }

    /**
     * One listener for every clickable view, dispatched on view id. The two tab branches swap the
     * bold style and green underline between mspTab and mseTab and show only the matching box.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();

            } else if (R.id.bannerAd == v.getId()) {
            } else if (R.id.mspTab == v.getId()) {
                mspTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
                mspTabView.setTypeface(null, Typeface.BOLD);
                mseTabView.setBackgroundResource(0);
                mseTabView.setTypeface(null, Typeface.NORMAL);

                mspBoxView.setVisibility(View.VISIBLE);
                mseBoxView.setVisibility(View.GONE);
            } else if (R.id.mseTab == v.getId()) {
                mspTabView.setBackgroundResource(0);
                mspTabView.setTypeface(null, Typeface.NORMAL);
                mseTabView.setBackgroundResource(R.drawable.border_bottom_medium_green);
                mseTabView.setTypeface(null, Typeface.BOLD);

                mseBoxView.setVisibility(View.VISIBLE);
                mspBoxView.setVisibility(View.GONE);
            } else if (R.id.ms1 == v.getId() || R.id.ms2 == v.getId() || R.id.ms3 == v.getId()
                    || R.id.mse1 == v.getId() || R.id.mse2 == v.getId() || R.id.mse3 == v.getId()) {
                // Option views carry their code as a String tag, so the tag becomes proCode
                // directly. The loop then repaints ms1 to ms3. The view whose tag equals proCode
                // gets a yellow border and yellow text on children 0 and 2, and the others are
                // reset to grey. The casts require those two children to be TextViews.
                proCode = (String) v.getTag();

                LinearLayout[] views = { ms1View, ms2View, ms3View };
                for (LinearLayout view : views) {
                    if (proCode.equals((String) view.getTag())) {
                        view.setBackgroundResource(R.drawable.border_only_myellow);
                        ((TextView) view.getChildAt(0)).setTextColor(getResources().getColor(
                                R.color.myellow));
                        ((TextView) view.getChildAt(2)).setTextColor(getResources().getColor(
                                R.color.myellow));
                    } else {
                        view.setBackgroundResource(R.drawable.border_only_ccc);
                        ((TextView) view.getChildAt(0)).setTextColor(getResources().getColor(
                                R.color.dark_grey));
                        ((TextView) view.getChildAt(2)).setTextColor(getResources().getColor(
                                R.color.grey));
                    }
                }
            } else if (R.id.openMembership == v.getId()) {
                alipay();
            }
        }
    };

    /**
     * Runs the network call off the UI thread and always posts msg to respHandler, even when
     * pullData caught an exception.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * Asks ShowBizWS for the business info, passing 0L as the request argument. MsgWrapper then
     * fills msg's what code and data bundle, which respHandler reads. Exceptions are only printed,
     * so msg may reach respHandler without its what code or data set.
     */
    private void pullData(Message msg) {

        try {
            ShowBizWS ws = new ShowBizWS();

            String result = ws.request(context, 0L);

            MsgWrapper.wrap(result, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the BIZ_INFO record on LesConst.VALUE_SP. It needs at least 15 fields, since indexes
     * 13 and 14 are read. A shorter record throws inside respHandler's try, which shows the
     * load-failure dialog, and a missing record returns without change.
     */
    private void readResults(Bundle bundle) {
        String bizInfo = bundle.getString(AppConst.BIZ_INFO);
        if (bizInfo == null) {
            return;
        }
        String[] values = bizInfo.split(LesConst.VALUE_SP);
        int state = Utils.toIntValue(values[13]);
        int proCode = Utils.toIntValue(values[14]);

    }

    /**
     * On a new thread, asks the server whether it has recorded the Alipay payment for paymentId,
     * then posts the wrapped reply to alipayRespHandler. paymentId must already have been set by
     * alipaySigned.
     */
    private void scanAlipay() {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();

                CheckoutAlipaySynNoticeWS ws = new CheckoutAlipaySynNoticeWS();
                String result = ws.request(context, paymentId);

                MsgWrapper.wrap(result, msg);
                alipayRespHandler.sendMessage(msg);
            }
        }.start();
    }

    // 延时扫描服务器是否收到支付宝的反馈了支付结果
    private void rescanAlipay() {
        // The 500 ms sleep runs on the thread that delivers alipayRespHandler's messages, before
        // the new scan thread starts. The counter rises just after the scan starts. Because a
        // Handler processes its messages one at a time, the scan's reply is handled only after
        // this call returns, so the next check already sees the new count.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scanAlipay();
        alipayRespCheckedTimes++;
    }

    /**
     * Validates the selected option, builds the order map and hands it to alipaySign. Since
     * proCode starts as "ms1", the empty check fails only if a tapped option carried an empty or
     * null tag.
     */
    private void alipay() {
        // check to see if the dataset is ready for submission
        if (TextUtils.isEmpty(proCode)) {
            Toast.makeText(this, "请选择认证年限", Toast.LENGTH_LONG).show();
            return;
        }

        // 获取订单信息
        Map<String, String> data = getAlipayOrderInfo();
        alipaySign(data);
    }

    /**
     * The map carries only the subject and the option code under "pc"; no amount is included from
     * this side.
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> orderInfoMap = new HashMap<String, String>();
        orderInfoMap.put("subject", subject);
        orderInfoMap.put("pc", proCode);
        return orderInfoMap;
    }

    /**
     * The signing request goes over the network, so it runs on its own thread; orderInfoMap is
     * final so the anonymous thread can capture it. The reply is handed to alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();

                CheckoutAlipaySignWS ws = new CheckoutAlipaySignWS();
                String result = ws.request(context, orderInfoMap);

                MsgWrapper.wrap(result, msg);
                alipaySignHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * paymentId is stored before validation, so a reply lacking order_info still overwrites the
     * previous id. Both values must be non-empty to proceed. PayTask.pay then waits for the Alipay
     * flow on a new thread, and its result string goes to alipayHandler as SDK_PAY_FLAG.
     */
    private void alipaySigned(Bundle bundle) {
        final String orderInfo = bundle.getString("order_info");
        paymentId = bundle.getString("payment_id");

        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(BuyMembershipActivity.this);
                String result = alipay.pay(orderInfo, true); // 第二个参数表示是否显示加载框。

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
