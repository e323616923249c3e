/*
 * Lets the user verify a username, paying through Alipay when the account is not yet verified.
 * onCreate starts PullThread to load the profile, and respHandler fills the form and sets needPay.
 * A tap on the button validates the name, then either opens the verified screen or starts the
 * payment chain. That chain runs alipaySign, alipaySignHandler, alipaySigned, alipayHandler and
 * scanAlipay, then alipayRespHandler. Each network or SDK call runs on its own thread and posts
 * its result as a Message to the next handler.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;

import java.util.HashMap;
import java.util.Map;

/**
 * The usernameverify layout class
 */
public class UserNameVerifyActivity extends ActivityBase {

    /**
     * The activity itself, kept in a field so dialogs and web-service calls inside anonymous
     * classes can reach it, where `this` would mean the inner object.
     */
    private final Context context = this;
    private ImageView backBtnView;
    private EditText urnameView;
    /**
     * Set by validateData from the edit box and passed on as user_name by dataSaved.
     */
    private String userName = "";
    /**
     * Cleared only by readResults when the profile status is 1, which makes the button skip
     * payment.
     */
    private boolean needPay = true;

    private TextView openMembershipView;
    public Dialog loadingDialog;
    private Handler respHandler;

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Filled by alipaySigned from the signing reply; the scan thread then sends it to look up the
     * payment notice.
     */
    public String paymentId = "";
    public String subject = "会员认证";
    public String proCode = "usernameverify";
    /**
     * Counts rescans of the payment notice; because it is static, the count is shared by all
     * instances in the process.
     */
    private static int alipayRespCheckedTimes = 0;
    /**
     * With the counter starting at 0, one scan plus up to 10 rescans run before the failure toast
     * appears.
     */
    private static final int maxPayRespCheckTimes = 10;

    // Handlers
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;

    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The back button and the open-membership button share this one listener, told apart
            // by view id.
            if(R.id.backBtn == v.getId()) {
                back();
            } else if(R.id.openMembership == v.getId()) {
                if(validateData()) {
                    // needPay decides between the Alipay flow and going straight to the verified
                    // screen.
                    if (needPay) {
                        alipay();
                    }
                    else {
                        dataSaved();
                    }
                }
            }
        }
    };


    /**
     * Stores the trimmed-of-nothing text into the field userName. It rejects empty input and
     * anything over 30 characters; for example 30 characters pass and 31 fail. On failure it
     * refocuses the box.
     */
    private boolean validateData() {
        userName = urnameView.getText().toString();
        if(Utils.isNullOrEmpty(userName)) {
            Toast.makeText(this, "请输入你的用户名", Toast.LENGTH_SHORT).show();
            urnameView.requestFocus();
            return false;
        }
        if(30 < userName.length()) {
            Toast.makeText(this, "用户名必须小于30个字符", Toast.LENGTH_SHORT).show();
            urnameView.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * 带上用户名，进入“已验证”的界面
     */
    private void dataSaved() {
        // Hands the product code and the entered name to UserNameVerifiedActivity, then finishes
        // so Back does not return to this form.
        Bundle bundle = new Bundle();
        bundle.putString("pro_code", proCode);
        bundle.putString("user_name", userName);
        Intent intent = new Intent(this, UserNameVerifiedActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_name_verify);

        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        urnameView = (EditText)this.findViewById(R.id.urname);
        openMembershipView = (TextView) this.findViewById(R.id.openMembership);
        openMembershipView.setOnClickListener(activityListener);

        // 实例化SDK Handler
        alipayHandler = new MessageHandler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    // SDK_PAY_FLAG starts a server-side check for every SDK result; msg.obj is not
                    // inspected, so the payment notice alone decides success.
                    switch (msg.what){
                        case SDK_PAY_FLAG:
                            scanAlipay();
                            break;
                        case SDK_CHECK_FLAG:
                            Toast.makeText(UserNameVerifyActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // 实例化签名Handler
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    // LesConst.YES means the order was signed and carries order_info and
                    // payment_id in the bundle.
                    if(LesConst.YES == flag) {
                        alipaySigned(bundle);
                    }
                    else {
                        Toast.makeText(UserNameVerifyActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception e){
                }
            }
        };

        // 实例化交易结果Handler
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // 如果支付宝同步通知返回的参数有问题，或支付通知区查询到有问题，说明支付失败，则继续请求数据
                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    if(LesConst.YES == flag) // 返回入账通知
                    {
                        // The record is split on LesConst.VALUE_SP below; an empty value means the
                        // notice is not recorded yet, so it retries.
                        String payment = bundle.getString("payment");
                        if(Utils.isNullOrEmpty(payment)) { // 入账通知记录丢失
                            if(alipayRespCheckedTimes < maxPayRespCheckTimes)
                                rescanAlipay();
                            else {
                                Toast.makeText(UserNameVerifyActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        // 实际收款账号与官方收款账号不一致时发出警告
                        String[] sp = payment.split(LesConst.VALUE_SP);
                        // Fields 1 and 3 of the payment record are the two accounts compared; any
                        // mismatch ends the flow with a dialog that closes the activity instead of
                        // saving.
                        if(!sp[1].equals(sp[3])) {
                            new AlertDialog.Builder(context).setTitle("警告")
                                    .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：100000000")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                            return;
                        }

                        // Reached only when a payment record exists and both account fields match.
                        dataSaved();
                    }
                    else {
                        // Any non-YES reply is treated as "not paid yet" and retried until the
                        // count limit.
                        if(alipayRespCheckedTimes < maxPayRespCheckTimes)
                            rescanAlipay();
                        else {
                            Toast.makeText(UserNameVerifyActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                } catch(Exception e){
                    // A malformed record, such as one with fewer than four fields, lands here and
                    // is retried like a missing one.
                    if(alipayRespCheckedTimes < maxPayRespCheckTimes)
                        rescanAlipay();
                    else {
                        Toast.makeText(UserNameVerifyActivity.this, getResources().getString(R.string.paying_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // 初始Handler
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The loading dialog is dismissed before any branch, so it closes on both
                    // success and error.
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.cancel();

                    int flag = msg.what;
                    Bundle bundle = msg.getData();
                    // On success, readResults fills the form; the other branches are checked in
                    // order: login needed, then 404, then 500, then a connection dialog.
                    if(LesConst.YES == flag) {
                        readResults(bundle);
                    }
                    else {
                        // A non-empty LOGGED_IN value opens the login screen with a tip; this
                        // activity stays underneath.
                        String strLoggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(strLoggedIn)) {
                            bundle = new Bundle();
                            bundle.putString("tip", "请先登录你的帐户");
                            Intent intent = new Intent(UserNameVerifyActivity.this, LoginActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            return;
                        }
                        else {
                            String error = bundle.getString(LesConst.ERROR_404);
                            if(!Utils.isNullOrEmpty(error)) {
                                Toast.makeText(UserNameVerifyActivity.this, error, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            else {
                                error = bundle.getString(LesConst.ERROR_500);
                                if(!Utils.isNullOrEmpty(error)) {
                                    Toast.makeText(UserNameVerifyActivity.this, error, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else {
                                    // 网络连接问题
                                    new AlertDialog.Builder(context).setTitle("警告")
                                            .setMessage("本次连接不可用，请重新加载")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).show();
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    // Any exception while handling the reply shows a dialog whose button finishes
                    // the activity.
                    new AlertDialog.Builder(context).setTitle("警告")
                            .setMessage("本次数据加载失败，请重新加载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
        };

        // The profile is fetched in the background while the loading dialog shows; respHandler
        // cancels that dialog.
        new PullThread().start();
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * 拉取数据
     */
    private void pullData(Message msg) {
        try {
            ShowUserWS showUser = new ShowUserWS();
            // If the request throws, msg is left unwrapped and is still sent to respHandler by
            // PullThread.
            String resp = showUser.request(context, 0, 0);
            MsgWrapper.wrap(resp, msg);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取结果，显示用户名及认证状态
     * @param bundle 数据集
     */
    private void readResults(Bundle bundle) {
        String strUser = bundle.getString("user_info");
        // With no user_info, the form keeps its defaults and needPay stays true.
        if(null == strUser)
            return;

        // Positional record: index 1 is the name, 12 the verification status and 14 the expiry
        // date, all URL-encoded in UTF-8 except the status.
        String[] arrUser = strUser.split(LesConst.VALUE_SP);
        // This local shadows the userName field, so the field is not changed here.
        String userName = Utils.decodeUTF8(arrUser[1]);
        urnameView.setText(userName);

        // Status 1 means already verified; the button then shows the expiry date and stops taking
        // clicks, and the name box is locked.
        int status = Utils.toIntValue(arrUser[12]);
        String vldDate = Utils.decodeUTF8(arrUser[14]).trim();
        if(status == 1)
        {
            needPay = false;
            userName = "已认证（有效期至：" + vldDate + "）";
            openMembershipView.setText(userName);
            openMembershipView.setVisibility(View.VISIBLE);
            openMembershipView.setClickable(false);
            urnameView.setEnabled(false);
        }
    }

    /**
     * 检查支付宝PAY NOTICE结果
     */
    private void scanAlipay() {
        Thread thread = new Thread(){
            @Override
            public void run() {
                CheckoutAlipaySynNoticeWS ws = new CheckoutAlipaySynNoticeWS();
                // Runs on a worker thread because the web-service call blocks; the reply is posted
                // to alipayRespHandler.
                String result = ws.request(context, paymentId);
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                alipayRespHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * 重新检查支付宝同步通知结果
     */
    private void rescanAlipay() {
        try {
            // Waits half a second between checks, on the thread that runs the handler, before a
            // new scan thread starts.
            Thread.sleep(500);
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }

        scanAlipay();
        // The count rises after the scan starts, so the next reply sees the updated value when it
        // compares against the limit.
        alipayRespCheckedTimes++;
    }

    /**
     * 支付宝支付业务
     */
    private void alipay() {
        // proCode starts as "usernameverify"; only an empty value stops the order here.
        if(TextUtils.isEmpty(proCode)){
            Toast.makeText(this, "请选择认证年限", Toast.LENGTH_LONG).show();
            return;
        }

        Map<String, String> mapOrderInfo = getAlipayOrderInfo();
        alipaySign(mapOrderInfo);
    }

    /**
     * 获取订单信息
     * @return order_info的集合
     */
    private Map<String, String> getAlipayOrderInfo() {
        // The signing service gets the order subject and product code under the keys "subject" and
        // "pc".
        Map<String, String> map = new HashMap<String, String>();
        map.put("subject", subject);
        map.put("pc", proCode);

        return map;
    }

    /**
     * 为支付宝交易发起签名
     */
    private void alipaySign(Map<String, String> mapOrderInfo) {
        // A final copy lets the anonymous thread read the map.
        final Map<String, String> orderInfoMap = mapOrderInfo;
        Thread thread = new Thread(){
            @Override
            public void run() {
                CheckoutAlipaySignWS ws = new CheckoutAlipaySignWS();
                String result = ws.request(context, orderInfoMap);
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                alipaySignHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * 发起支付宝交易
     * @param bundle 已签名的订单信息
     */
    private void alipaySigned(Bundle bundle) {
        final String orderInfo = bundle.getString("order_info");
        // paymentId is stored before validation, so a failed check can leave a partial value in
        // the field.
        paymentId = bundle.getString("payment_id");
        // Both values are needed: order_info for the SDK and payment_id for the later notice
        // lookup.
        if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(UserNameVerifyActivity.this);
                // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread; its
                // result string goes to alipayHandler as SDK_PAY_FLAG.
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
     * Runs pullData off the UI thread and passes the filled Message to respHandler.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

}
