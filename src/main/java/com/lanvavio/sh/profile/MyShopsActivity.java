/*
 * Shows the signed-in user's shops one page at a time and sells paid promotion for a listed shop
 * through Alipay or WeChat Pay. Every network call runs off the UI thread and hands its wrapped
 * reply back as a Message to a Handler built in onCreate, which then updates the views. The fields
 * start and resultCount carry paging state between the click listener, the fetch and the pager
 * layout. A promotion choice records optId and optType, which both pay paths read. After paying, a
 * payment-notice service is polled every two seconds up to maxPayRespCheckTimes, and a payment is
 * accepted only when two receiver-account fields match.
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
import com.lanvavio.sh.shop.ShopAccountActivity;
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

public class MyShopsActivity extends ActivityBase {

    /**
     * Message.what values for alipayHandler; SDK_PAY_FLAG marks a finished PayTask.pay call whose
     * result string travels in msg.obj.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * The activity itself, captured so anonymous classes and worker threads can pass it to web
     * services and dialogs.
     */
    private final Context context = this;
    private JsonBizListAdapter adapter;
    /**
     * Runs the payment-notice polls for both providers; each scanAlipay or scanWechatpay call
     * submits one task.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);
    public Dialog loadingDialog;
    /**
     * Cap on rescans per provider; with the 2000 ms delay in rescanAlipay and rescanWechatpay, 150
     * rescans cover roughly 300 seconds after the first check.
     */
    private static final int maxPayRespCheckTimes = 150;
    /**
     * These rescan counters are static, so every instance of this activity in the process shares
     * them, and the code here only ever increments them.
     */
    private static int alipayRespCheckedTimes;
    private static int wechatpayRespCheckedTimes;
    /**
     * Screen width in pixels, read once by parseResultsPager; because it is static, later
     * instances reuse the cached value.
     */
    private static int windowWidth;

    /**
     * Kind of business requested from MyBizsWS; this screen always asks for shops.
     */
    private String bizType = "shop";
    private ScrollView resultListWrapperView;
    private LinearLayout dataLoadingBoxView;
    private ImageView backBtnView;
    private ImageView refreshBtnView;
    /**
     * Offset of the first row of the current page, sent to MyBizsWS; the pager buttons keep it
     * between 0 and resultCount.
     */
    private int start = 0;
    /**
     * Total row count reported by the server and parsed in readResults; it decides which pager
     * buttons are shown.
     */
    private int resultCount = 0;
    private TextView potBtnView;
    private LinearLayout noResultsFoundBoxView;
    private Button postFirstBtnView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private LinearLayout resultsPagerBoxView;
    private Button prevBtnView;
    private Button nextBtnView;
    private LinearLayout homeTabsWrapView;
    /**
     * Payment id issued by CheckoutPrepayWS; it stays null until prepayRespHandler stores it, and
     * wechatpayClicked will not proceed while it is empty.
     */
    private String initialPayId = null;
    private Handler prepayRespHandler;
    private Handler respHandler;
    private Handler pagerHandler;
    private Handler alipayHandler;
    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;

    /**
     * Set from the sign reply in alipaySigned and sent to CheckoutAlipaySynNoticeWS by each Alipay
     * poll.
     */
    public String paymentId = "";
    /**
     * 商品名称
     */
    public String subject = "二手集增值服务";
    /**
     * 商品金额
     */
    public String totalAmount = null;
    /**
     * Promotion dialogs, created on first use and reused afterwards.
     */
    private CommonDialog topItemComfirmDialogView;
    private CommonDialog hotItemComfirmDialogView;

    private Handler topProHandler;
    private Handler hotProHandler;

    /**
     * One click listener serves the screen, both promotion dialogs and the list items built by
     * JsonBizListAdapter; it routes on the view id.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();

            } else if (R.id.prevBtn == view.getId()) {
                // Previous page: with pageSize 10 and start 10, start becomes 0 and the prev
                // button hides; Math.max keeps the offset from going negative.
                start = Math.max(start - pageSize, 0);
                if (start == 0) {
                    prevBtnView.setVisibility(View.GONE);
                }
                if ((start + pageSize) <= resultCount) {
                    nextBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();

            } else if (R.id.nextBtn == view.getId()) {
                // Next page: with pageSize 10, resultCount 25 and start 10, start becomes 20;
                // Math.min caps the offset at resultCount, and parseResultsPager resets both
                // buttons once the reply arrives.
                start = Math.min(start + pageSize, resultCount);
                if (start >= resultCount) {
                    nextBtnView.setVisibility(View.GONE);
                }
                if (start >= pageSize) {
                    prevBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();

            }else if (R.id.potBtn == view.getId() || R.id.postFirstBtn == view.getId()) {
                Intent shopIntent = new Intent(MyShopsActivity.this, ShopAccountActivity.class);
                MyShopsActivity.this.startActivity(shopIntent);

            }else if (R.id.refreshBtn == view.getId()) {
                // Refresh starts a new instance of this same activity, whose onCreate loads page
                // one again with start at 0.
                Intent intent = new Intent(MyShopsActivity.this, MyShopsActivity.class);
                MyShopsActivity.this.startActivity(intent);

            }else if(R.id.topBtn == view.getId()){
                // Each promotion tap starts a prepay fetch so that initialPayId can be ready if
                // WeChat Pay is chosen later, then opens the dialog with the list item's tag as
                // the option id.
                new PullPrepayThread().start();

                String optId = view.getTag().toString();
                popupTopItemComfirmDialog(optId);

            }else if(R.id.hotBtn == view.getId()){
                new PullPrepayThread().start();

                String optId = view.getTag().toString();
                popupHotItemComfirmDialog(optId);

            }else if (R.id.closePopupItemHotWrapper == view.getId()) {
                hotItemComfirmDialogView.cancel();

            }else if(R.id.hot_opt1 == view.getId()
                    || R.id.hot_opt2 == view.getId()
                    || R.id.hot_opt3 == view.getId()
                    || R.id.hot_opt4 == view.getId()){
                // The item id was stored on the close wrapper's tag when the dialog opened; the
                // tapped option's own tag becomes optType before the pay chooser opens.
                optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
                optType = view.getTag().toString();

                hotItemComfirmDialogView.cancel();
                popupPayWindow();

            }else if (R.id.closePopupItemTopWrapper == view.getId()) {
                topItemComfirmDialogView.cancel();

            }else if(R.id.opt1 == view.getId()
                    || R.id.opt2 == view.getId()
                    || R.id.opt3 == view.getId()
                    || R.id.opt4 == view.getId()) {
                // As with the hot options, optId comes from this dialog's close wrapper and
                // optType comes from the tapped option.
                optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
                optType = view.getTag().toString();

                topItemComfirmDialogView.cancel();
                popupPayWindow();

            } else if (R.id.shBiz == view.getId()){
                // List items carry their biz id in the tag, which is passed on to
                // ShopAccountActivity as biz_id.
                String bizId = (String) view.getTag();

                Bundle bundle = new Bundle();
                bundle.putString("biz_id", bizId);
                Intent bizIntent = new Intent(MyShopsActivity.this, ShopAccountActivity.class);
                bizIntent.putExtras(bundle);
                MyShopsActivity.this.startActivity(bizIntent);
            }

        }
    };



    @Override
    public void popupTopItemComfirmDialog(String optId) {
        // A layout is inflated on every call, but only the first one is used, because the dialog
        // is created once and then reused; each call re-tags the close wrapper with the new optId
        // and re-attaches the listener.
        final View layout = LayoutInflater.from(context)
                .inflate(R.layout.popup_top_item_box, null);
        if(topItemComfirmDialogView == null){
            topItemComfirmDialogView = new CommonDialog(context, layout);
        }

        LinearLayout closePopupItemTopWrapperView = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
        closePopupItemTopWrapperView.setTag(optId);
        closePopupItemTopWrapperView.setOnClickListener(activityListener);
        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt1)).setOnClickListener(activityListener);
        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt2)).setOnClickListener(activityListener);
        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt3)).setOnClickListener(activityListener);
        ((LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt4)).setOnClickListener(activityListener);

        topItemComfirmDialogView.show();
    }

    @Override
    public void popupHotItemComfirmDialog(String optId) {
        // Mirrors popupTopItemComfirmDialog, but uses the hot-item layout and its option ids.
        final View layout = LayoutInflater.from(context)
                .inflate(R.layout.popup_hot_item_box, null);
        if(hotItemComfirmDialogView == null){
            hotItemComfirmDialogView = new CommonDialog(context, layout);
        }

        LinearLayout closePopupItemHotWrapperView = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
        closePopupItemHotWrapperView.setTag(optId);
        closePopupItemHotWrapperView.setOnClickListener(activityListener);
        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt1)).setOnClickListener(activityListener);
        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt2)).setOnClickListener(activityListener);
        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt3)).setOnClickListener(activityListener);
        ((LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt4)).setOnClickListener(activityListener);

        hotItemComfirmDialogView.show();
    }

    @Override
    public void alipayClicked() {
        alipay();
    }

    @Override
    public void wechatpayClicked() {
        // initialPayId arrives asynchronously from PullPrepayThread; until it does, only a toast
        // is shown.
        if(Utils.isNullOrEmpty(initialPayId)){
            Toast.makeText(this, "数据准备中...", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = getResources().getString(R.string.wechat_pay_web_link);
        url += "?payer_id=" + AppConst.userState.getUserId();
        url += "&pay_id=" + initialPayId;

        // A null optType gives pay_type=addcontact; otherwise pay_type=addvalue carries the option
        // code in pc, so an optType of 2 appends &pay_type=addvalue&pc=2.
        if(optType == null){
            url += "&pay_type=addcontact";
        }else{
            url += "&pay_type=addvalue&pc=" + optType;
        }

        Bundle params = new Bundle();
        params.putString("url", url);
        params.putString("title", getResources().getString(R.string.wechatpay_text));

        // The payment page opens in WebPageActivity, and polling starts at once so the result is
        // picked up while that page is in front.
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(params);

        startActivity(intent);

        scanWechatpay();
    }

    private void scanWechatpay() {
        // One poll: asks CheckoutWechatpaySynNoticeWS about initialPayId on a pool thread and
        // posts the wrapped reply to wechatpayRespHandler.
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try{
                    String packedRespValue = new CheckoutWechatpaySynNoticeWS()
                            .request(context, initialPayId);

                    Message msg = new Message();
                    MsgWrapper.wrap(packedRespValue, msg);

                    wechatpayRespHandler.sendMessage(msg);

                }catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void rescanWechatpay() {
        // The new Handler binds to the looper of the calling thread, which is the thread running
        // wechatpayRespHandler, and fires scanWechatpay after 2000 ms; the counter is raised now,
        // before that poll runs.
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanWechatpay();
            }
        }, 2000L);

        wechatpayRespCheckedTimes++;
    }

    /**
     * Fetches prepay data on its own thread and posts it to prepayRespHandler; if the request
     * throws, msg is sent with what still at its default of 0.
     */
    class PullPrepayThread extends Thread {

        @Override
        public void run() {
            Message msg = new Message();
            pullPrepayData(msg);
            prepayRespHandler.sendMessage(msg);
        }
    }

    /**
     * CheckoutPrepayWS is called with a null argument; any failure is printed and leaves msg
     * unfilled.
     */
    private void pullPrepayData(Message msg) {
        try{
            String packedRespValue = new CheckoutPrepayWS().request(context, null);

            MsgWrapper.wrap(packedRespValue, msg);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_shop_list);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);

        // These banner views are wired here, but the close button reports to rootActivityListener
        // rather than activityListener.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        potBtnView = (TextView) findViewById(R.id.potBtn);
        potBtnView.setOnClickListener(activityListener);

        noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
        postFirstBtnView = (Button) findViewById(R.id.postFirstBtn);
        postFirstBtnView.setOnClickListener(activityListener);

        resultListWrapperView = (ScrollView) findViewById(R.id.resultListWrapper);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
        prevBtnView = (Button) findViewById(R.id.prevBtn);
        prevBtnView.setOnClickListener(activityListener);
        nextBtnView = (Button) findViewById(R.id.nextBtn);
        nextBtnView.setOnClickListener(activityListener);

        homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);

        // Prepay reply: success stores pay_id; a 500 message is shown as a toast; any other
        // failure, or an exception, shows a dialog whose button closes the activity.
        prepayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {

                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        initialPayId = data.getString("pay_id");
                    }else {
                        String error500 = data.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            Toast.makeText(MyShopsActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("警告");
                        builder.setMessage("本次连接不可用，请重新加载");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        });
                        builder.show();
                    }

                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("警告");
                    builder.setMessage("本次数据加载失败，请重新加载");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
                    builder.show();
                }
            }
        };

        // First-page reply: hides the loading box and shows the list wrapper. On success it
        // renders rows and the pager; otherwise it works through the error checks in order: login
        // required, then 404, then 500, then the generic connection box.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    resultListWrapperView.setVisibility(View.VISIBLE);

                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        readResults(data);
                        parseResultsPager(data);
                    } else {
                        // A non-empty logged-in marker sends the user to the login screen with a
                        // tip instead of showing an error box.
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)){
                            Bundle params = new Bundle();
                            params.putString("tip", "请先登录你的帐户");

                            Intent intent = new Intent(MyShopsActivity.this, LoginActivity.class);
                            intent.putExtras(params);
                            startActivity(intent);
                            return;
                        }

                        String error404 = data.getString(LesConst.ERROR_404);
                        if(!Utils.isNullOrEmpty(error404)){
                            Toast.makeText(MyShopsActivity.this, error404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String error500 = data.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            Toast.makeText(MyShopsActivity.this, error500, Toast.LENGTH_SHORT).show();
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

        // Page-change reply: handled like respHandler, but it leaves the list wrapper alone
        // because that was made visible on the first load.
        pagerHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        readResults(data);
                        parseResultsPager(data);
                    } else {
                        String loggedIn = data.getString(LesConst.LOGGED_IN);
                        if(!Utils.isNullOrEmpty(loggedIn)){
                            Bundle params = new Bundle();
                            params.putString("tip", "请先登录你的帐户");

                            Intent intent = new Intent(MyShopsActivity.this, LoginActivity.class);
                            intent.putExtras(params);
                            startActivity(intent);
                            return;
                        }

                        String error404 = data.getString(LesConst.ERROR_404);
                        if(!Utils.isNullOrEmpty(error404)){
                            Toast.makeText(MyShopsActivity.this, error404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String error500 = data.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            Toast.makeText(MyShopsActivity.this, error500, Toast.LENGTH_SHORT).show();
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

        (new PullThread()).start();

        // Alipay SDK result: dismisses the loading dialog and, for SDK_PAY_FLAG, starts polling
        // the server whatever result string PayTask returned; exceptions are swallowed.
        alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.cancel();

                    int what = msg.what;
                    switch (what) {
                        case SDK_PAY_FLAG:{
                            scanAlipay();
                            break;
                        }
                        case SDK_CHECK_FLAG:
                            Toast.makeText(MyShopsActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                }
            }
        };


        // Sign reply: success passes the data to alipaySigned; any other reply shows the
        // sign-failure toast.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        alipaySigned(data);
                    } else {
                        Toast.makeText(MyShopsActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                }
            }

        };

        // Alipay notice reply: an empty payment value, a failed reply and any exception each
        // schedule another poll while alipayRespCheckedTimes is below the cap.
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        String payment = data.getString("payment");
                        if(Utils.isNullOrEmpty(payment)){
                            if(alipayRespCheckedTimes < maxPayRespCheckTimes){
                                rescanAlipay();
                            }

                        }else{
                            // The payment record is split on LesConst.VALUE_SP, and fields 1 and 3
                            // must be equal, so the fields a, acc, x, acc pass. A record with
                            // fewer than four fields throws, and the catch block turns that into
                            // another poll.
                            String[] split = payment.split(LesConst.VALUE_SP);
                            String receiverAccount = split[1];
                            String resultReceiverAccount = split[3];
                            // A mismatch stops polling and shows a warning dialog that closes the
                            // activity on confirm; save() is not called.
                            if(!receiverAccount.equals(resultReceiverAccount)){
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("警告");
                                builder.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_support");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        finish();
                                    }
                                });
                                builder.show();
                                return;
                            }

                            save();
                        }

                    } else {
                        if(alipayRespCheckedTimes < maxPayRespCheckTimes){
                            rescanAlipay();
                        }
                    }

                } catch (Exception e) {
                    if(alipayRespCheckedTimes < maxPayRespCheckTimes){
                        rescanAlipay();
                    }
                }
            }
        };

        // WeChat Pay counterpart of alipayRespHandler, with the same polling cap and account
        // check, plus a success toast before save().
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (what == LesConst.YES) {
                        String payment = data.getString("payment");
                        if(Utils.isNullOrEmpty(payment)){
                            if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
                                rescanWechatpay();
                            }

                        }else{
                            String[] split = payment.split(LesConst.VALUE_SP);
                            String receiverAccount = split[1];
                            String resultReceiverAccount = split[3];
                            if(!receiverAccount.equals(resultReceiverAccount)){
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("警告");
                                builder.setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：example_support");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        finish();
                                    }
                                });
                                builder.show();
                                return;
                            }

                            Toast.makeText(MyShopsActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                            save();
                        }

                    } else {
                        if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
                            rescanWechatpay();
                        }
                    }

                } catch (Exception e) {
                    if(wechatpayRespCheckedTimes < maxPayRespCheckTimes){
                        rescanWechatpay();
                    }
                }
            }
        };
    }

    /**
     * Loads the first page off the UI thread and posts the result to respHandler; a Looper is
     * prepared on this worker thread before the web service runs.
     */
    class PullThread extends Thread {

        @Override
        public void run() {
            Looper.prepare();

            Message msg = new Message();

            pullData(msg);

            respHandler.sendMessage(msg);

            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    /**
     * Requests pageSize rows of bizType starting at start from MyBizsWS; on failure the stack
     * trace is printed and msg goes out unfilled.
     */
    private void pullData(Message msg) {
        try{
            String packedRespValue = new MyBizsWS()
                    .request(context, bizType, null, start, pageSize);
            MsgWrapper.wrap(packedRespValue, msg);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * resultCount is parsed before the list is rebuilt; an empty list string shows the no-results
     * box and leaves the list empty.
     */
    private void readResults(Bundle data) {
        String resultCountStr = data.getString(AppConst.RESULT_COUNT);
        resultCount = Utils.toIntValue(resultCountStr);

        resultListBoxView.removeAllViews();
        String resultListStr = data.getString(AppConst.RESULT_LIST);
        if (Utils.isNullOrEmpty(resultListStr)) {
            noResultsFoundBoxView.setVisibility(View.VISIBLE);

        }else{
            listResults(resultListStr);
        }
    }

    /**
     * Three cases: one page or fewer hides the pager; between one and two pages shows a single
     * full-width button; two or more pages shows prev and next as needed. With pageSize 10,
     * resultCount 15 and start 0, only next shows, labelled 下5条.
     */
    private void parseResultsPager(Bundle data) {
        if(windowWidth == 0){
            windowWidth = Utils.getWindowWidth(this);
        }

        if(pageSize < resultCount && resultCount < 2 * pageSize){
            resultsPagerBoxView.setVisibility(View.VISIBLE);

            if(start == 0) {
                prevBtnView.setVisibility(View.GONE);
                nextBtnView.setText("下" + (resultCount - this.pageSize) + "条");
                nextBtnView.setVisibility(View.VISIBLE);

                nextBtnView.setWidth(windowWidth);

            }else{
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setWidth(windowWidth);

                prevBtnView.setText("上" + pageSize + "条");
                nextBtnView.setVisibility(View.GONE);

            }

        }else if(resultCount >= 2 * pageSize){
            resultsPagerBoxView.setVisibility(View.VISIBLE);

            boolean isPrevComsHide = false, isNextComsHide = false;
            if(start == 0) {
                prevBtnView.setVisibility(View.GONE);
                isPrevComsHide = true;

            }else{
                prevBtnView.setVisibility(View.VISIBLE);
                prevBtnView.setText("上" + pageSize + "条");

            }

            // Next hides when this page reaches the end: with pageSize 10, resultCount 25 and
            // start 20, 20 + 10 is at least 25.
            if(start + pageSize >= resultCount) {
                nextBtnView.setVisibility(View.GONE);
                isNextComsHide = true;

            }else{
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setText("下" + pageSize + "条");

            }

            // the visible button takes the full width, two visible buttons share it
            if(isPrevComsHide && isNextComsHide){
            }else if(isPrevComsHide){
                nextBtnView.setWidth(windowWidth);

            }else if(isNextComsHide){
                prevBtnView.setWidth(windowWidth);

            }else{
                prevBtnView.setWidth(windowWidth / 2);
                nextBtnView.setWidth(windowWidth / 2);
            }

        }else{
            resultsPagerBoxView.setVisibility(View.GONE);

        }

    }

    /**
     * Builds one view per JSON row through JsonBizListAdapter with activityListener attached, adds
     * the views in order, and posts a scroll to the top so it runs after the new rows are laid
     * out; parse errors are swallowed and leave the list empty.
     */
    private void listResults(String resultListStr) {
        resultListBoxView.setVisibility(View.VISIBLE);
        loadFailedBoxView.setVisibility(View.GONE);

        try {
            JSONArray datasJson = new JSONArray(resultListStr);
            if(datasJson.length() == 0){
                noResultsFoundBoxView.setVisibility(View.VISIBLE);
                return;
            }

            adapter = new JsonBizListAdapter(context, activityListener, datasJson, true);
            adapter.addViews();

            List<View> items = adapter.getItems();
            if(items != null && items.size() > 0){
                for (int i = 0; i < items.size(); i++) {
                    View item = items.get(i);
                    resultListBoxView.addView(item, i);
                }
            }

            resultListWrapperView.post(new Runnable() {
                public void run() {
                    resultListWrapperView.scrollTo(0, 0);
                }
            });

        }catch (Exception e){
        }
    }

    /**
     * Ignores an offset beyond resultCount, then shows the loading box, clears the old rows and
     * fetches on a new thread whose reply goes to pagerHandler.
     */
    public void pageRequest() {
        if(start > resultCount){
            return;
        }

        dataLoadingBoxView.setVisibility(View.VISIBLE);

        resultListBoxView.removeAllViews();

        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                Message msg = new Message();

                pullData(msg);

                pagerHandler.sendMessage(msg);

                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Alipay poll: asks CheckoutAlipaySynNoticeWS about paymentId on a pool thread and posts the
     * wrapped reply to alipayRespHandler.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try{
                    String packedRespValue = new CheckoutAlipaySynNoticeWS()
                            .request(context, paymentId);

                    Message msg = new Message();
                    MsgWrapper.wrap(packedRespValue, msg);

                    alipayRespHandler.sendMessage(msg);

                }catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Schedules the next Alipay poll 2000 ms later on the calling thread's looper and counts it
     * against maxPayRespCheckTimes.
     */
    private void rescanAlipay() {
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanAlipay();
            }
        }, 2000L);

        alipayRespCheckedTimes++;
    }


    /**
     * call alipay sdk pay. 调用SDK支付
     *
     */
    private void alipay() {
        // Without an option code the sign request is never sent.
        if(TextUtils.isEmpty(optType)){
            Toast.makeText(this, "支付参数错误", Toast.LENGTH_LONG).show();
            return;
        }

        Map<String, String> orderInfoMap = getAlipayOrderInfo();
        alipaySign(orderInfoMap);
    }

    /**
     * create the order info. 创建订单信息
     *
     */
    private Map<String, String> getAlipayOrderInfo() {
        // Only the subject and the option code pc are sent to the sign service; totalAmount is not
        // included.
        Map<String, String> orderInfoMap = new HashMap<>();

        // 商品名称
        orderInfoMap.put("subject", subject);
        orderInfoMap.put("pc", optType);

        return orderInfoMap;
    }

    private void alipaySign(Map<String, String> orderInfoMap) {
        // The sign request runs on a new thread, and its wrapped reply is handled by
        // alipaySignHandler.
        new Thread() {
            @Override
            public void run() {
                String packedRespValue = new CheckoutAlipaySignWS()
                        .request(context, orderInfoMap);

                Message msg = new Message();
                MsgWrapper.wrap(packedRespValue, msg);

                alipaySignHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * order_info is the string passed to PayTask.pay, and payment_id is kept in the field for
     * later polls; if either is missing, the sign-failure toast is shown and payment does not
     * start.
     */
    private void alipaySigned(Bundle data) {
        String orderInfo = data.getString("order_info");
        paymentId = data.getString("payment_id");
        if(Utils.isNullOrEmpty(orderInfo)
                || Utils.isNullOrEmpty(paymentId)){
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        // PayTask.pay blocks until the SDK finishes, so it runs on its own thread; its result
        // string is posted to alipayHandler with SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(MyShopsActivity.this);
                // 调用支付接口，获取支付结果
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
     * Wraps the value in quotes: RSA gives sign_type="RSA".
     */
    private String getSignType(String contactType) {
        return "sign_type=\"" + contactType + "\"";
    }

    private void save() {
    }
}
