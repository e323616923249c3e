/*
 * Runs the membership signup screen: the user edits a member name and bio, picks one of three
 * plans, pays with Alipay or WeChat Pay, and then the screen polls the server until the payment is
 * confirmed. onCreate starts a background prepay request that supplies the pay id WeChat needs,
 * and, for a logged-in user, a profile request that fills in the form. Each network step runs off
 * the main thread and reports back through its own Handler, which decides the next step.
 * Confirmation is polled every 2 seconds, with a separate capped count for each payment method,
 * and a confirmed payment opens MembershipOpenedActivity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//会员开通
public class OpenMembershipActivity extends ActivityBase {
    /**
     * Kept as a field so that anonymous listeners, dialogs and worker threads can pass the
     * activity to web services and builders without writing OpenMembershipActivity.this.
     */
    private final Context context = this;
    /**
     * What value set on Messages to alipayHandler: SDK_PAY_FLAG is sent after the Alipay SDK
     * returns and starts server-side confirmation polling.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * Checked when the open button is tapped; true routes to the pay window, false skips payment
     * and goes straight to dataSaved.
     */
    private boolean needPay = true;
    /**
     * Filled by the prepay response; wechatpayClicked refuses to start while it is empty, and the
     * WeChat confirmation poll sends it to the server.
     */
    private String initialPayId = null;

    /**
     * Set from the Alipay signing response in alipaySigned and sent by every Alipay confirmation
     * poll, so it must be set before scanAlipay runs.
     */
    public String paymentId = "";
    public String subject = "开通会员";
    /**
     * Plan code; replaced by the tag of the tapped plan view, then sent as "pc" in the Alipay
     * order and the WeChat URL, and forwarded to MembershipOpenedActivity.
     */
    public String proCode = "membership12";

    /**
     * Only shown while the profile request runs; respHandler cancels it before handling any
     * outcome.
     */
    public Dialog loadingDialog;

    private String userName = "";
    private String userStory = "";
    private int hasProfilePhoto = 0;

    /**
     * One Handler per async step: profile load, prepay, Alipay SDK result, Alipay signing, Alipay
     * confirmation and WeChat confirmation.
     */
    private Handler respHandler;
    private Handler prepayRespHandler;
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;

    /**
     * Caps the reschedules for each payment method: 150 checks × 2000 ms delay = 300 s, about five
     * minutes of polling.
     */
    private static final int maxPayRespCheckTimes = 150;//5min = 150 * 2000ms (2s)
    /**
     * Static, so every instance of this activity in the process shares these counts; each is
     * incremented when a recheck is scheduled.
     */
    private static int alipayRespCheckedTimes = 0;
    private static int wechatpayRespCheckedTimes = 0;
    /**
     * Runs the confirmation poll requests; a task that throws leaves its exception in the unused
     * Future, so no message reaches the handler and that polling chain ends.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

    /**
     * Created on first use in popupAddTipDialog and reused afterwards.
     */
    private CommonDialog addTipDialogView;

    private ImageView backBtnView;
    private EditText urnameView;
    private ImageView userPhotoView;
    private EditText urstoryView;
    private RadioButton type0View;
    private RadioButton type1View;
    private RadioButton type2View;
    private TextView memberRightsLinkView;
    private TextView openMembershipNoteView;
    private TextView openMembershipView;

    private LinearLayout membership1View;
    private LinearLayout membership2View;
    private LinearLayout membership3View;
    private TextView userNameView;

    /**
     * Binds the views, builds the handlers, then starts the background requests; the handlers must
     * exist before the threads start, because each thread posts to one of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_membership);

        //导航按钮
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        // All clickable views share activityListener, which branches on the view id.
        backBtnView.setOnClickListener(activityListener);

        //会员名字编辑框
        urnameView = (EditText)findViewById(R.id.urname);
        //头像
        userPhotoView = (ImageView)findViewById(R.id.userPhoto);
        //自我介绍编辑框
        urstoryView =(EditText)findViewById(R.id.urstory);
        type0View = (RadioButton)findViewById(R.id.type0);
        type1View = (RadioButton)findViewById(R.id.type1);
        type2View = (RadioButton)findViewById(R.id.type2);
        memberRightsLinkView = (TextView)findViewById(R.id.memberRightsLink);
        memberRightsLinkView.setOnClickListener(activityListener);

        userNameView = (TextView)findViewById(R.id.userName);
        membership1View = (LinearLayout)findViewById(R.id.membership1);
        membership1View.setOnClickListener(activityListener);
        membership2View = (LinearLayout)findViewById(R.id.membership2);
        membership2View.setOnClickListener(activityListener);
        membership3View = (LinearLayout)findViewById(R.id.membership3);
        membership3View.setOnClickListener(activityListener);
        openMembershipView = (TextView)findViewById(R.id.openMembership);
        openMembershipView.setOnClickListener(activityListener);
        openMembershipNoteView = (TextView)findViewById(R.id.openMembershipNote);
        openMembershipNoteView.setOnClickListener(activityListener);

        //internal processing
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    // Cancelled first so that success, error and exception paths all remove the
                    // spinner.
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }

                    // The status that MsgWrapper.wrap put into the message; LesConst.YES means the
                    // request succeeded and the bundle holds the result.
                    int pullSign = msg.what;
                    Bundle respData = msg.getData();

                    if (pullSign == LesConst.YES) {
                        // If user_info has fewer than 18 fields, readResults throws, and the catch
                        // below shows the load-failure dialog and closes the screen.
                        readResults(respData);
                    } else if (!Utils.isNullOrEmpty(respData.getString(LesConst.LOGGED_IN))) {
                        Bundle bundle = new Bundle();
                        bundle.putString("tip", "请先登录你的帐户");

                        Intent intent = new Intent(OpenMembershipActivity.this, LoginActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        finish();
                    } else {
                        String err404 = respData.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(err404)) {
                            Toast.makeText(OpenMembershipActivity.this, err404, Toast.LENGTH_SHORT).show();
                        } else {
                            String err500 = respData.getString(LesConst.ERROR_500);
                            if (!Utils.isNullOrEmpty(err500)) {
                                Toast.makeText(OpenMembershipActivity.this, err500, Toast.LENGTH_SHORT).show();
                            } else {
                                (new AlertDialog.Builder(context))
                                        .setTitle("警告")
                                        .setMessage("本次连接不可用，请重新加载")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    (new AlertDialog.Builder(context))
                            .setTitle("警告")
                            .setMessage("本次数据加载失败，请重新加载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
        };

        //pre-pay
        prepayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    int pullSign = msg.what;
                    Bundle respData = msg.getData();

                    if (pullSign == LesConst.YES) {
                        initialPayId = respData.getString("pay_id");
                    } else {
                        String err500 = respData.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err500)) {
                            Toast.makeText(OpenMembershipActivity.this, err500, Toast.LENGTH_SHORT).show();
                        } else {
                            (new AlertDialog.Builder(context))
                                    .setTitle("警告")
                                    .setMessage("本次连接不可用，请重新加载")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                        }
                    }
                } catch (Exception e) {
                    (new AlertDialog.Builder(context))
                            .setTitle("警告")
                            .setMessage("本次数据加载失败，请重新加载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
        };

        //alipay
        alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG: {//由阿里处理完成
                            // Starts the first Alipay confirmation request; rechecks are then
                            // scheduled from alipayRespHandler.
                            scanAlipay();
                            break;
                        }
                        case SDK_CHECK_FLAG: {
                            Toast.makeText(OpenMembershipActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // On success the bundle must hold order_info and payment_id, which alipaySigned checks
        // before launching the SDK.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    int pullSign = msg.what;
                    Bundle respData = msg.getData();

                    if (pullSign == LesConst.YES) {
                        alipaySigned(respData);
                    } else {
                        Toast.makeText(OpenMembershipActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        };
        // Decides whether to keep polling Alipay: an empty payment, a failed status or any
        // exception schedules another check while the count is below maxPayRespCheckTimes, and
        // polling then stops without a message.
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    int pullSign = msg.what;
                    Bundle respData = msg.getData();

                    if (pullSign == LesConst.YES) {
                        String payment = respData.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            }
                        } else {
                            // The payment record is split on LesConst.VALUE_SP; fields 1 and 3 are
                            // what the warning dialog calls the actual and the official receiving
                            // account, and a record with fewer than four fields throws into the
                            // retry catch.
                            String[] paymentValues = payment.split(LesConst.VALUE_SP);
                            // Matching accounts, for example "a|acct1|x|acct1", lead to dataSaved;
                            // a mismatch shows the warning and closes the screen without saving.
                            if (!paymentValues[1].equals(paymentValues[3])) {
                                (new AlertDialog.Builder(context))
                                        .setTitle("警告")
                                        .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).show();
                            } else {
                                dataSaved();
                            }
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
        // Mirrors alipayRespHandler for WeChat Pay, with its own counter and the pay id from the
        // prepay step.
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    int pullSign = msg.what;
                    Bundle respData = msg.getData();

                    if (pullSign == LesConst.YES) {
                        String payment = respData.getString("payment");
                        if (Utils.isNullOrEmpty(payment)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            }
                        } else {
                            String[] paymentValues = payment.split(LesConst.VALUE_SP);
                            if (!paymentValues[1].equals(paymentValues[3])) {
                                (new AlertDialog.Builder(context))
                                        .setTitle("警告")
                                        .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：shop_service")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).show();
                            } else {
                                dataSaved();
                            }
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

        // Prepay starts even without login so the WeChat pay id is ready early; the profile
        // request and spinner start only for a logged-in user.
        new PullPrepayThread().start();
        if (AppConst.userState.isLoggedIn()) {
            new PullThread().start();
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
            loadingDialog.show();
        }
    }

    /**
     * Sends its message even when pullData caught an exception, so respHandler still runs and
     * dismisses the spinner.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    class PullPrepayThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullPrepayData(msg);
            prepayRespHandler.sendMessage(msg);
        }
    }

    /**
     * Requests the current user's profile with both int arguments 0; MsgWrapper.wrap turns the
     * response into the message's status and bundle, and errors are only logged.
     */
    private void pullData(Message msg) {
        try {
            ShowUserWS convos = new ShowUserWS();
            String resp = convos.request(context, 0, 0);

            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a prepay record with no parameters; a successful response carries the "pay_id" used
     * for WeChat Pay.
     */
    private void pullPrepayData(Message msg) {
        try {
            CheckoutPrepayWS checkoutContext = new CheckoutPrepayWS();
            String resp = checkoutContext.request(context, null);

            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the VALUE_SP-separated user_info by fixed position: 1 name, 6 bio, 12 member flag, 14
     * expiry text, 15 photo URL, 16 photo flag; a null entry returns with the form left blank.
     */
    private void readResults(Bundle pullData) {
        String str = pullData.getString("user_info");
        if (str == null) {
            return;
        }
        String[] strs = str.split(LesConst.VALUE_SP);

        hasProfilePhoto = Utils.toIntValue(strs[16]);

        // The name fills both the header label and the editable field, so the user starts from the
        // current name.
        String showName = Utils.decodeUTF8(strs[1]);
        userNameView.setText(showName);
        urnameView.setText(showName);
        userStory = Utils.decodeUTF8(strs[6]).trim();
        urstoryView.setText(userStory);

        //加载头像
        String userPhotoUrl = strs[15];
        loadImage(userPhotoView, userPhotoUrl);

        int memberFlag = Utils.toIntValue(strs[12]);
        String memberVaildString = Utils.decodeUTF8(strs[14]).trim();
        Utils.isNullOrEmpty(strs[17].trim());
        // A member flag of 1 shows the expiry text and relabels the button as renewal; other
        // values leave the default text.
        if (memberFlag == 1) {
            String openMembershipNoteStr = "有效期至：" + memberVaildString;
            openMembershipNoteView.setText(openMembershipNoteStr);
            openMembershipView.setText(getResources().getString(R.string.renew_apply));
            openMembershipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the form into userName and userStory and accepts a name of 1 to 30 characters and a
     * bio of up to 500; for example, 31 characters fail and focus moves back to the name field.
     */
    private boolean validateData() {
        userName = urnameView.getText().toString();
        if (Utils.isNullOrEmpty(userName)) {
            Toast.makeText(this, "请输入您的会员名称", Toast.LENGTH_SHORT).show();
            urnameView.requestFocus();
            return false;
        } else if (30 < userName.length()) {
            Toast.makeText(this, "会员名称必须小于30个字符", Toast.LENGTH_SHORT).show();
            urnameView.requestFocus();
            return false;
        }

        userStory = urstoryView.getText().toString();
        if (500 < userStory.length()) {
            Toast.makeText(this, "会员简介必须小于500个字符", Toast.LENGTH_SHORT).show();
            urstoryView.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Trims both inputs and hands plan, name and bio to MembershipOpenedActivity; nothing is sent
     * to the server here, and finishing keeps this screen off the back stack.
     */
    private void dataSaved() {
        userName = urnameView.getText().toString().trim();
        userStory = urstoryView.getText().toString().trim();

        Bundle bundle = new Bundle();
        bundle.putString("pro_code", proCode);
        bundle.putString("user_name", userName);
        bundle.putString("user_story", userStory);

        Intent intent = new Intent(OpenMembershipActivity.this, MembershipOpenedActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        finish();
    }

    /**
     * Makes one confirmation request for paymentId on the executor and posts the wrapped reply to
     * alipayRespHandler.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    CheckoutAlipaySynNoticeWS checkoutContext = new CheckoutAlipaySynNoticeWS();
                    String resp = checkoutContext.request(context, paymentId);

                    Message msg = new Message();
                    MsgWrapper.wrap(resp, msg);
                    alipayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The Handler binds to the looper of the calling thread, the one running alipayRespHandler;
     * the counter goes up when the check is scheduled, so from 0 at most 150 rechecks follow the
     * first request.
     */
    private void rescanAlipay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanAlipay();
            }
        }, 2000);
        ++alipayRespCheckedTimes;
    }

    /**
     * Same as scanAlipay but checks initialPayId and replies to wechatpayRespHandler.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    CheckoutWechatpaySynNoticeWS checkoutContext = new CheckoutWechatpaySynNoticeWS();
                    String resp = checkoutContext.request(context, initialPayId);

                    Message msg = new Message();
                    MsgWrapper.wrap(resp, msg);
                    wechatpayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Same scheduling and counting as rescanAlipay, using the WeChat counter.
     */
    private void rescanWechatpay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanWechatpay();
            }
        }, 2000);
        ++wechatpayRespCheckedTimes;
    }

    /**
     * 支付
     *
     */
    private void alipay() {
        // An empty plan code stops the flow with a prompt before any network call.
        if (TextUtils.isEmpty(proCode)) {
            Toast.makeText(this, "请选择认证类型",Toast.LENGTH_LONG).show();
            return;
        }

        Map<String, String> orderInfo = getAlipayOrderInfo();
        alipaySign(orderInfo);
    }

    /**
     * create the order info. 创建订单信息
     *
     */
    private Map<String, String> getAlipayOrderInfo() {
        // Only the title and plan code go to the server; the signing service returns the order
        // string and payment id.
        Map<String, String> pairs =  new HashMap<String, String>();
        pairs.put("subject", subject);//标题
        pairs.put("pc", proCode);

        return pairs;
    }

    private void alipaySign(final Map<String, String> orderInfoMap) {
        // The signing request runs on its own thread, and its reply goes to alipaySignHandler on
        // the handler's looper.
        Thread signThread = new Thread () {
            @Override
            public void run() {
                CheckoutAlipaySignWS checkoutContext = new CheckoutAlipaySignWS();
                String resp = checkoutContext.request(context, orderInfoMap);

                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                alipaySignHandler.sendMessage(msg);
            }
        };

        signThread.start();
    }

    private void alipaySigned(Bundle bundle) {
        final String orderInfo = bundle.getString("order_info");
        // paymentId is assigned before validation, so a failed signing can still overwrite an
        // earlier value.
        paymentId = bundle.getString("payment_id");

        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread; the
                // true argument lets the SDK show its own loading view.
                PayTask alipay = new PayTask(OpenMembershipActivity.this);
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
     * Inflates a layout on every call, but the dialog is built from the first inflated view only;
     * later calls reuse that dialog.
     */
    private void popupAddTipDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View addResultView = inflater.inflate(R.layout.user_verify_notice_dialog, null);

        if (addTipDialogView == null) {
            addTipDialogView = new CommonDialog(context, addResultView);
            TextView confirmBtn = (TextView) addResultView.findViewById(R.id.confirmDialogBtn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTipDialogView.dismiss();
                }
            });
        }
        addTipDialogView.show();
    }

    /**
     * Dispatches clicks by view id: back, open membership, the member rights page, and plan
     * selection.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.openMembership == v.getId()) {//会员开通
                // Validation runs before payment, so userName and userStory hold the current input
                // when the pay flow starts.
                if (validateData()) {
                    if (needPay) {
                        popupPayWindow();
                    } else {
                        dataSaved();
                    }
                }
            } else if (R.id.memberRightsLink == v.getId()) {//了解会员权益
                // Opens the member rights page inside WebPageActivity, using the URL and title
                // from string resources.
                Bundle bundle = new Bundle();
                bundle.putString("url", getResources().getString(R.string.member_rights_web_link));
                bundle.putString("title", getResources().getString(R.string.user_verified_notice));

                Intent intent = new Intent(OpenMembershipActivity.this, WebPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.membership1 == v.getId() || R.id.membership2 == v.getId() || R.id.membership3 == v.getId()) {//会员类型
                // Each plan view needs a String tag: a missing tag makes proCode null and the
                // equals call below throws.
                proCode = (String)v.getTag();

                // Highlights the tapped plan and greys the other two; each plan layout must have
                // TextViews at child indexes 0 and 2 for these casts.
                for (LinearLayout membershipView : new LinearLayout[] {membership1View, membership2View, membership3View}) {
                    if (proCode.equals((String)membershipView.getTag())) {
                        membershipView.setBackgroundResource(R.drawable.border_only_myellow);
                        ((TextView)membershipView.getChildAt(0)).setTextColor(getResources().getColor(R.color.myellow));
                        ((TextView)membershipView.getChildAt(2)).setTextColor(getResources().getColor(R.color.myellow));
                    } else {
                        membershipView.setBackgroundResource(R.drawable.border_only_ccc);
                        ((TextView)membershipView.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_grey));
                        ((TextView)membershipView.getChildAt(2)).setTextColor(getResources().getColor(R.color.grey));
                    }
                }
            }
        }
    };

    @Override
    public void alipayClicked() {
        // Alipay flow: alipay, then alipaySign, alipaySigned, the SDK PayTask, and finally the
        // confirmation polling.
        alipay();
    }

    @Override
    public void wechatpayClicked() {
        // The pay id comes from the prepay request started in onCreate, so a tap before its reply
        // only shows a wait message.
        if (Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, plan membership12 gives "...?pc=membership12&pay_type=member&payer_id=<user
        // id>&pay_id=<prepay id>", with the values appended as they are.
        String url = getResources().getString(R.string.wechat_pay_web_link) +
                "?pc=" + proCode
                + "&pay_type=member"
                + "&payer_id=" + AppConst.userState.getUserId()
                + "&pay_id=" + initialPayId;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));

        Intent intent = new Intent(OpenMembershipActivity.this, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        // Polling starts as soon as the web page opens and continues while this activity stays
        // alive, so a payment finished in the page is picked up within the five-minute window.
        scanWechatpay();
    }
}
