/*
 * Shows one order from the seller's side and lets the seller cancel it, change its status, attach
 * courier details and remove items. onCreate finds the views, builds one Handler per server call
 * and starts PullThread, whose reply goes to respHandler to fill the page. Each action shows
 * loadingDialog, calls a web-service class on a new thread, wraps the reply into a Message with
 * MsgWrapper and sends it to its own handler, which cancels the dialog and updates views or
 * reports the error. Item paging shares start, pageSize and orderItemCount; the dialogs share
 * orderDeliveryCompany, orderDeliveryNo and newStatusText.
 */
package com.lanvavio.sh.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.OrderItemAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.webservice.endpoint.profile.AddOrderDeliveryInfoWS;
import com.lanvavio.sh.webservice.endpoint.profile.CancelOrderWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyOrderItemsWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyOrderWS;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveMyOrderItemWS;
import com.lanvavio.sh.webservice.endpoint.profile.UpdateOrderWS;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单页
 */
public class SellOrderActivity extends ActivityBase {

    /**
     * Held so anonymous listeners and worker threads can pass the activity as a Context to
     * inflaters, dialogs and web-service requests.
     */
    private final Context context = this;
    // 起始位置
    private int start = 0;
    // 总订单项数
    private int orderItemCount = 0;
    //页面大小
    private int pageSize = LesConst.TOP_10;

    /**
     * Raw delivery field from the order record, still UTF-8 encoded JSON, as read by
     * parseOrderInfo.
     */
    private String deliveryInfo = "";
    /**
     * Courier name currently shown; taken from the order's delivery JSON and overwritten when the
     * seller saves new delivery info.
     */
    private String orderDeliveryCompany = "";
    /**
     * Tracking number paired with orderDeliveryCompany; prefilled into the delivery editor and
     * replaced by its input on save.
     */
    private String orderDeliveryNo = "";
    /**
     * Label of the status option last tapped, stored before manageOrder runs so manageOrderHandler
     * can display it on success.
     */
    private String newStatusText = "";
    /**
     * Courier chosen from the company list; when non-empty it takes precedence over
     * orderDeliveryCompany on save.
     */
    private String orderDeliveryCompanyPicked = "";

    // 订单id
    private String orderId;
    /**
     * Numeric status from field 2 of the order record; passed to OrderItemAdapter for every page
     * of items.
     */
    private int orderStatus;
    /**
     * Parsed from field 14 of the order record.
     */
    private long bizId;

    private ScrollView scrollBoxView;
    private TextView orderNoView;
    private TextView cancelOrderView;
    private TextView manageOrderView;
    private TextView orderDeliveryCompanyView;
    private TextView orderDeliveryNoView;
    private TextView groupBuyNoView;
    private TextView orderStatusView;
    private TextView orderTimeView;
    private TextView totalAmountView;
    private TextView receiverNameView;
    private TextView receiverPhoneView;
    private TextView deliveryAddrView;
    private TextView deliveryAddrDetailView;
    private TextView orderNoteView;
    private TextView payWayView;
    private LinearLayout orderItemListBoxView;
    private Button moreOrderItemsView;

    private RelativeLayout backBtnBoxVIew;
    private ImageView refreshBtnView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    /**
     * Replaced by a new dialog on every request; each handler cancels whichever dialog the field
     * holds when the reply arrives.
     */
    public Dialog loadingDialog;

    /**
     * One handler per request kind, so each reply is routed to code that knows which views to
     * update and which errors to show.
     */
    private Handler respHandler;
    private Handler moreItemsHandler;
    private Handler removeOrderItemHandler;
    private Handler manageOrderHandler;
    private Handler cancelOrderHandler;
    private Handler addOrderDeliveryHandler;

    /**
     * Dialogs are created on first use and reused afterwards; their listeners are set again on
     * each opening so they capture current values.
     */
    private CommonDialog deliveryCompaniesBoxDialogView;
    private CommonDialog manageOrderDialogView;
    private CommonDialog manageOrderDeliveryDialogView;
    private CommonDialog removeItemDialogView;
    private CommonDialog cancelOrderDialogView;
    private CommonDialog cancelComfirmDialogView;
    /**
     * Assigned when a courier row is picked from the list; the manage-order flow reads the same
     * input through a local variable.
     */
    private EditText deliveryCompanyInpView;
    /**
     * Replaced with a new adapter for each page parsed in parseOrderItems; only the views it
     * builds are kept.
     */
    private OrderItemAdapter adapter;

    /**
     * 创建页面
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 页面配置
        setContentView(R.layout.activity_sell_order);

        // The order id from the extras keys every web-service call on this page; with no intent
        // the field keeps its default null.
        Intent intent = getIntent();
        if (intent != null) {
            orderId = Utils.toStringValue(
                    intent.getStringExtra("order_id"), null);
        }

        backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxVIew.setOnClickListener(activityListener);

        // These banner fields are inherited from ActivityBase; the close-ads button uses the base
        // class listener rather than activityListener.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
        orderItemListBoxView = (LinearLayout) findViewById(R.id.orderItemListBox);
        orderNoView = (TextView) findViewById(R.id.orderNo);
        cancelOrderView = (TextView) findViewById(R.id.cancelOrder);
        cancelOrderView.setOnClickListener(activityListener);
        manageOrderView = (TextView) findViewById(R.id.manageOrder);
        manageOrderView.setOnClickListener(activityListener);
        orderDeliveryCompanyView = (TextView) findViewById(R.id.deliveryCompany);
        orderDeliveryNoView = (TextView) findViewById(R.id.deliveryNo);

        groupBuyNoView = (TextView) findViewById(R.id.groupBuyNo);
        orderStatusView = (TextView) findViewById(R.id.orderStatus);
        orderTimeView = (TextView) findViewById(R.id.orderTime);
        totalAmountView = (TextView) findViewById(R.id.totalAmount);
        receiverNameView = (TextView) findViewById(R.id.receiverName);
        receiverPhoneView = (TextView) findViewById(R.id.receiverPhone);
        deliveryAddrView = (TextView) findViewById(R.id.deliveryAddr);
        deliveryAddrDetailView = (TextView) findViewById(R.id.deliveryAddrDetail);
        orderNoteView = (TextView) findViewById(R.id.orderNote);
        payWayView = (TextView) findViewById(R.id.payWay);

        moreOrderItemsView = (Button) findViewById(R.id.moreOrderItems);
        moreOrderItemsView.setOnClickListener(activityListener);

        // 响应数据
        respHandler = new MessageHandler() {

            public void handleMessage(Message msg) {

                try {

                    // Here the dialog is cancelled inside the try, unlike the other handlers, so a
                    // failure to cancel is also reported as DATA_UNLOADED.
                    loadingDialog.cancel();

                    int status = msg.what;
                    Bundle b = msg.getData();

                    if (status == LesConst.YES) {

                        // A reply of LesConst.YES fills the page in order: order header, delivery
                        // address, then the first page of items. A missing bundle key or a short
                        // field array throws during parsing and lands in the catch, which shows
                        // DATA_UNLOADED and hides refresh.
                        scrollBoxView.setVisibility(View.VISIBLE);

                        // 订单信息
                        parseOrderInfo(b);
                        // 送货地址
                        parseDeliveryInfo(b);
                        // 订单子项
                        parseOrderItems(b);

                    } else {

                        String v;

                        // Errors are checked in a fixed order: a LOGGED_IN entry opens the login
                        // window and stops, then a 404 or 500 message is shown in the failure box
                        // with the refresh button hidden.
                        v = b.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(v)) {
                            popupLoginWindow(null);
                            return;
                        }

                        v = b.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(v)) {
                            loadFailedTextView.setText(v);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }

                        v = b.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(v)) {
                            loadFailedTextView.setText(v);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }

                        // With no recognised error key the reply is treated as a connection
                        // failure; refresh is not hidden on this path, so the user can retry.
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));

                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));

                    loadFailedBoxView.setVisibility(View.VISIBLE);
                    refreshBtnView.setVisibility(View.GONE);
                }
            }
        };

        cancelOrderHandler = new MessageHandler() {

            public void handleMessage(Message msg) {

                // The dialog is cancelled before the try, so it closes even when handling the
                // reply throws.
                loadingDialog.cancel();

                try {

                    int status = msg.what;
                    Bundle b = msg.getData();

                    // On success the cancel and manage buttons are hidden, and the status text is
                    // replaced whole instead of being appended to its label; then the notice
                    // dialog explains the cancellation.
                    if (status == LesConst.YES) {

                        cancelOrderView.setVisibility(View.GONE);
                        manageOrderView.setVisibility(View.GONE);
                        orderStatusView.setText(getResources().getString(R.string.state_cancelled));

                        popupCancelComfirmDialog();

                    } else {

                        String v;

                        v = b.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(v)) {
                            popupLoginWindow(null);
                            return;
                        }

                        // Once the page is loaded, failures are shown as toasts rather than in the
                        // failure box, so the order details stay visible.
                        v = b.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(v)) {
                            Toast.makeText(SellOrderActivity.this, v, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        moreItemsHandler = new MessageHandler() {

            public void handleMessage(Message msg) {

                // Same dialog handling as cancelOrderHandler: closed before the reply is examined.
                loadingDialog.cancel();

                try {

                    int status = msg.what;
                    Bundle b = msg.getData();

                    // New rows are appended below those already shown; parseOrderItems also
                    // refreshes orderItemCount and the more-button visibility from this reply.
                    if (status == LesConst.YES) {

                        // 订单子项
                        parseOrderItems(b);

                    } else {

                        // moreItems advanced start before the request, so a failed page moves it
                        // back by pageSize and the next tap asks for the same page again.
                        start -= pageSize;
                        String v;

                        v = b.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(v)) {
                            popupLoginWindow(null);
                            return;
                        }

                        v = b.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(v)) {
                            Toast.makeText(SellOrderActivity.this, v, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                } catch (Exception e) {
                    Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        removeOrderItemHandler = new MessageHandler() {

            public void handleMessage(Message msg) {

                loadingDialog.cancel();

                try {

                    int status = msg.what;
                    Bundle b = msg.getData();

                    // The reply carries the removed item_id and the new total_amount. The total
                    // view is rebuilt from the amount label rather than appended to, because its
                    // text already holds the old amount.
                    if (status == LesConst.YES) {

                        String moneyRMB = getResources().getString(R.string.money_rmb);
                        String itemId = b.getString("item_id");
                        // 总金额
                        String totalAmount = moneyRMB + b.getString("total_amount");
                        // 总金额
                        String amount = getResources().getString(R.string.amount_lbl) + totalAmount;
                        // With amount_lbl "Total " and money_rmb "¥", a total of 12.50 gives
                        // "Total ¥12.50"; idx is 6, so red covers "¥12.50". If the label itself
                        // contained the symbol, idx would point into the label.
                        int idx = amount.indexOf(moneyRMB);
                        SpannableStringBuilder sb = new SpannableStringBuilder(amount);
                        ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.RED);
                        sb.setSpan(fcsRed, idx, amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        totalAmountView.setText(sb);

                        // 移除orderItem
                        int orderItemIdx = -1;
                        // Rows are matched by tag against item_id. A null item_id makes equals
                        // throw into the catch (DATA_UNLOADED), and when no row matches, the
                        // counters are left unchanged.
                        int count = orderItemListBoxView.getChildCount();
                        for (int i = 0; i < count; i++) {
                            Object tag = orderItemListBoxView
                                    .getChildAt(i).getTag();
                            if (itemId.equals(tag)) {
                                orderItemIdx = i;
                                break;
                            }
                        }
                        if (orderItemIdx >= 0) {
                            orderItemListBoxView.removeViewAt(orderItemIdx);
                            // The server's list is one item shorter now, so start and
                            // orderItemCount both drop by one to keep later page offsets aligned;
                            // e.g. start 10 and count 25 become 9 and 24.
                            start--;
                            orderItemCount--;
                        }

                    } else {

                        String v;

                        v = b.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(v)) {
                            popupLoginWindow(null);
                            return;
                        }

                        v = b.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(v)) {
                            Toast.makeText(SellOrderActivity.this, v, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                } catch (Exception e) {
                    Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        manageOrderHandler = new MessageHandler() {

            public void handleMessage(Message msg) {

                loadingDialog.cancel();

                try {

                    int status = msg.what;
                    Bundle b = msg.getData();

                    // newStatusText was set by the tapped option before the request, so the label
                    // shows the status the seller chose, not one read back from the reply.
                    if (status == LesConst.YES) {

                        // 订单状态
                        orderStatusView.setText(
                                getResources().getString(R.string.order_status_lbl)
                                        + newStatusText
                        );

                    } else {

                        String v;

                        v = b.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(v)) {
                            popupLoginWindow(null);
                            return;
                        }

                        v = b.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(v)) {
                            Toast.makeText(SellOrderActivity.this, v, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                } catch (Exception e) {
                    Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        addOrderDeliveryHandler = new MessageHandler() {

            public void handleMessage(Message msg) {

                loadingDialog.cancel();

                try {

                    int status = msg.what;
                    Bundle b = msg.getData();

                    // orderDeliveryCompany and orderDeliveryNo were already set by the save
                    // listener before the request, so the views show the submitted values. The
                    // editor closes only on success and otherwise stays open for another try.
                    if (status == LesConst.YES) {

                        manageOrderDeliveryDialogView.cancel();

                        // 物流公司
                        orderDeliveryCompanyView.setText(getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
                        orderDeliveryCompanyView.setVisibility(View.VISIBLE);

                        // 物流单号
                        orderDeliveryNoView.setText(
                                getResources().getString(R.string.delivery_no_lbl)
                                        + orderDeliveryNo);
                        orderDeliveryNoView.setVisibility(View.VISIBLE);

                    } else {

                        String v;

                        v = b.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(v)) {
                            popupLoginWindow(null);
                            return;
                        }

                        v = b.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(v)) {
                            Toast.makeText(SellOrderActivity.this, v, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                } catch (Exception e) {
                    // Unlike the other handlers, an exception here is reported as
                    // DATA_POSTING_FAILED.
                    Toast.makeText(SellOrderActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        // The thread starts before loadingDialog is assigned. sendMessage only queues the reply,
        // and respHandler handles it on the main thread after onCreate returns, so the field is
        // set by the time the handler cancels it.
        new PullThread().start();

        loadingDialog = createLoadingDialog(this, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    }

    /**
     * 更多订单子项
     */
    public void moreItems() {

        // Fetches the next page on a new thread: start moves ahead one page, and moreItemsHandler
        // either appends the items or moves start back.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();

        // The next page is requested only while start does not exceed orderItemCount; e.g. with
        // pageSize 10 and count 25, taps move start from 0 to 10 and then to 20.
        if (start <= orderItemCount) {
            start += pageSize;
            new Thread() {

                public void run() {
                    Message msg = new Message();
                    pullOrderItems(msg);
                    moreItemsHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * 删除订单子项
     *
     * @param itemId 订单子项id
     */
    public void removeOrderItem(final String itemId) {

        // The web-service call blocks, so it runs on its own thread; only removeOrderItemHandler
        // touches views with the result.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {

            public void run() {
                String resp = new RemoveMyOrderItemWS()
                        .request(context, itemId);
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                removeOrderItemHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Sends the tapped option's tag as the new status for orderId; the label shown afterwards
     * comes from newStatusText, which the caller must set first.
     */
    public void manageOrder(final String newOrderStatus) {

        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {

            public void run() {
                String resp = new UpdateOrderWS()
                        .request(context, orderId, newOrderStatus);
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                manageOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Reached only after the seller confirms in the cancel dialog; the reply goes to
     * cancelOrderHandler.
     */
    public void cancelOrder() {

        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {

            public void run() {
                String resp = new CancelOrderWS()
                        .request(context, orderId);
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                cancelOrderHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Takes delivery info already JSON-built and UTF-8 encoded by the save listener and sends it
     * with orderId to AddOrderDeliveryInfoWS.
     */
    public void udpOrder(final String udpOrderDeliveryInfo) {

        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();

        new Thread() {

            public void run() {
                String resp = new AddOrderDeliveryInfoWS()
                        .request(context, orderId, udpOrderDeliveryInfo);
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                addOrderDeliveryHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Runs the first load off the main thread: pullData fills the Message and respHandler receives
     * it.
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
     * 数据获取
     *
     * @param msg
     */
    private void pullData(Message msg) {

        // Requests the order together with its items starting at start. On an exception the trace
        // is printed and the Message is still sent, without the wrapped reply.
        try {
            // 订单
            String resp = new MyOrderWS().request(context, orderId, start, pageSize);
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 数据获取
     *
     * @param msg
     */
    private void pullOrderItems(Message msg) {

        // Like pullData but asks only for items, at the start offset that moreItems has just
        // advanced.
        try {
            // 订单子项
            String resp = new MyOrderItemsWS().request(context, orderId, start, pageSize);
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析订单信息
     *
     * @param b 数据包
     */
    private void parseOrderInfo(Bundle b) {

        // The record splits on VALUE_SP into positional fields: 1 number, 2 status code, 3 encoded
        // status text, 4 time, 5 amount, 10 and 11 pay-way code and encoded name, 12 encoded note,
        // 14 bizId, 15 group-buy number, 16 encoded delivery JSON. Fewer than 17 fields or a
        // missing "order" key throws into respHandler's catch. Values are appended to each view's
        // label text.
        String[] os = b.getString("order").split(LesConst.VALUE_SP);

        // 订单编号
        orderNoView.setText(orderNoView.getText() + os[1]);

        deliveryInfo = os[16].trim();
        if (!Utils.isNullOrEmpty(deliveryInfo)) {
            JSONObject deliveryInfoJson;
            try {
                // Delivery info is a JSON object mapping courier to tracking number, e.g.
                // {"X":"123"} shows courier X and number 123. Only the first key is read, and
                // malformed JSON is ignored, leaving both views hidden.
                deliveryInfoJson = new JSONObject(Utils.decodeUTF8(deliveryInfo));
                Iterator<String> keys = deliveryInfoJson.keys();
                if (keys.hasNext()) {
                    orderDeliveryCompany = keys.next();

                    orderDeliveryCompanyView.setText(getResources().getString(R.string.deliver_company_lbl) + orderDeliveryCompany);
                    orderDeliveryCompanyView.setVisibility(View.VISIBLE);

                    orderDeliveryNo = deliveryInfoJson.getString(orderDeliveryCompany);

                    orderDeliveryNoView.setText(getResources().getString(R.string.delivery_no_lbl) + orderDeliveryNo);
                    orderDeliveryNoView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
            }

        }

        // 订单状态
        orderStatus = Utils.toIntValue(os[2]);
        orderStatusView.setText(orderStatusView.getText() + Utils.decodeUTF8(os[3]));
        // The status code is also kept as the view's tag, as a string.
        orderStatusView.setTag(orderStatus + "");

        Utils.toLongValue(os[13]);
        bizId = Utils.toLongValue(os[14]);

        // 是否为拼团
        String groupBuyNo = os[15].trim();
        // The group-buy row appears only when field 15 is non-blank after trimming.
        if (!Utils.isNullOrEmpty(groupBuyNo)) {
            groupBuyNoView.setText(groupBuyNoView.getText() + groupBuyNo);
            groupBuyNoView.setVisibility(View.VISIBLE);
        }

        // The manage button becomes visible only after the order record has parsed this far.
        manageOrderView.setVisibility(View.VISIBLE);

        // 下单时间
        orderTimeView.setText(orderTimeView.getText() + os[4]);

        // 总金额
        String moneyRMB = "￥";
        String money = moneyRMB + os[5];
        String totalAmount2 = totalAmountView.getText() + money;
        // Here the prefix is the layout's own label text. With label "Total " and amount 12.5 the
        // text is "Total ￥12.5", so idx is 6 and the price colour covers "￥12.5".
        int idx = totalAmount2.indexOf(moneyRMB);
        SpannableStringBuilder sb = new SpannableStringBuilder(totalAmount2);
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(getResources().getColor(R.color.price));
        sb.setSpan(fcsRed, idx, totalAmount2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalAmountView.setText(sb);

        // 支付方式
        payWayView.setText(payWayView.getText()
                + Utils.decodeUTF8(os[11]));
        // The pay-way code is kept as the tag while the decoded name is displayed.
        payWayView.setTag(os[10]);

        // 订单备注
        orderNoteView.setText(orderNoteView.getText() + Utils.decodeUTF8(os[12]));
    }

    /**
     * 解析送货地址信息
     *
     * @param b 数据包
     */
    private void parseDeliveryInfo(Bundle b) {

        // 送货地址信息
        String delAddrStr = b.getString("del_addr");
        // Without a del_addr entry the address views keep only their labels.
        if (delAddrStr == null) {
            return;
        }
        // Fields 1 to 6 are receiver name, phone, three region levels and the street detail, each
        // UTF-8 encoded; fewer fields throw into the caller's catch.
        String[] da = delAddrStr.split(LesConst.VALUE_SP);

        // 收货人
        receiverNameView.setText(receiverNameView.getText()
                + Utils.decodeUTF8(da[1]));

        // 收货人电话
        receiverPhoneView.setText(receiverPhoneView.getText()
                + Utils.decodeUTF8(da[2]));

        // 送货地址
        String region1 = Utils.decodeUTF8(da[3]);
        String region2 = Utils.decodeUTF8(da[4]);
        String region3 = Utils.decodeUTF8(da[5]);

        StringBuffer deliveryAddr = new StringBuffer();
        deliveryAddr.append(region1);
        // The second region is skipped when it repeats the first, so regions A, A, B read AB
        // instead of AAB.
        if (!region2.equals(region1)) {
            deliveryAddr.append(region2);
        }
        deliveryAddr.append(region3);

        deliveryAddrView.setText(deliveryAddrView.getText() + deliveryAddr.toString());
        deliveryAddrDetailView.setText(deliveryAddrDetailView.getText()
                + Utils.decodeUTF8(da[6]));
    }

    /**
     * 解析订单子项信息
     */
    private void parseOrderItems(Bundle b) {

        // 订单项数
        orderItemCount = Utils.toIntValue(b.getString("order_item_count"));
        // The list box is only ever made visible here and never hidden again, so a later empty
        // page leaves earlier rows shown.
        if (orderItemCount > 0) {
            orderItemListBoxView.setVisibility(View.VISIBLE);
        }
        // The more button shows only while another page remains; with pageSize 10 and count 25 it
        // shows at start 0 (10 < 25) and start 10 (20 < 25), and hides at start 20 (30 is not
        // below 25).
        if (start + pageSize < orderItemCount) {
            moreOrderItemsView.setVisibility(View.VISIBLE);
        } else {
            moreOrderItemsView.setVisibility(View.GONE);
        }

        // 订单项
        String orderItemsStr = b.getString("order_items");
        if (!Utils.isNullOrEmpty(orderItemsStr)) {
            // Items are separated by OBJECT_SP. The adapter builds one view per item wired to
            // activityListener, so remove and open-product taps on rows come back to this
            // activity.
            String[] ois = orderItemsStr.split(LesConst.OBJECT_SP);

            // A new adapter for each page, built with the order's status and true; its views are
            // taken right after addViews.
            adapter = new OrderItemAdapter(context, activityListener, ois, orderStatus, true);
            adapter.addViews();
            List<View> productItems = adapter.getItems();

            if (productItems != null && productItems.size() > 0) {
                for (int i = 0, length = productItems.size(); i < length; i++) {
                    View v = productItems.get(i);
                    // Items are appended, so each page goes after any children already in the
                    // list box.
                    orderItemListBoxView.addView(v);
                }
            }
        }
    }

    /**
     * 页面监听器
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatches on view id, handling both the page's own buttons and the item rows built
            // by OrderItemAdapter.
            if (R.id.backBtnBox == v.getId()) {

                back();

            } else if (R.id.cancelOrder == v.getId()) {

                // Each action first checks login; logged-out users get the login window instead.
                if (AppConst.userState.isLoggedIn()) {
                    LayoutInflater factory = LayoutInflater.from(context);
                    View confirmDelBoxMenu = factory.inflate(R.layout.confirm_del, null);

                    // The dialog is built once from the first inflated layout and reused; title
                    // and listeners are set again on every opening.
                    if (cancelOrderDialogView == null) {
                        cancelOrderDialogView = new CommonDialog(context, confirmDelBoxMenu);
                    }

                    // 页面标题
                    TextView titleView = (TextView) cancelOrderDialogView.findViewById(R.id.pageTitle);
                    titleView.setText("你确认要取消这个订单吗？");

                    TextView delConfirmView = (TextView) cancelOrderDialogView.findViewById(R.id.delConfirm);
                    // Confirming dismisses the dialog before cancelOrder shows its loading dialog.
                    delConfirmView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelOrderDialogView.dismiss();

                            // 取消订单
                            cancelOrder();
                        }
                    });

                    TextView delCancelView = (TextView) cancelOrderDialogView.findViewById(R.id.delCancel);
                    delCancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelOrderDialogView.dismiss();
                        }
                    });

                    cancelOrderDialogView.show();
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.manageOrder == v.getId()) {

                if (AppConst.userState.isLoggedIn()) {
                    final LayoutInflater factory = LayoutInflater.from(context);
                    View popupBoxMenu = factory.inflate(R.layout.popup_manage_order_box, null);

                    if (manageOrderDialogView == null) {
                        manageOrderDialogView = new CommonDialog(context, popupBoxMenu);
                    }

                    // Each option carries its new status in its tag and its label in its second
                    // child; both are read before the request so the handler can show the label on
                    // success. Options must be LinearLayouts with a TextView at index 1, or the
                    // casts throw.
                    View.OnClickListener optionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            manageOrderDialogView.dismiss();
                            String newOrderStatus = (String) v.getTag();

                            LinearLayout vs = (LinearLayout) v;
                            TextView txtView = (TextView) vs.getChildAt(1);
                            newStatusText = txtView.getText().toString();

                            manageOrder(newOrderStatus);
                        }
                    };

                    LinearLayout opt1View = (LinearLayout) manageOrderDialogView.findViewById(R.id.opt1);
                    opt1View.setOnClickListener(optionListener);

                    LinearLayout opt2View = (LinearLayout) manageOrderDialogView.findViewById(R.id.opt2);
                    opt2View.setOnClickListener(optionListener);

                    Button addDeliveryBtn = (Button) manageOrderDialogView.findViewById(R.id.addDeliveryBtn);
                    // Opens the delivery editor prefilled with the current courier and tracking
                    // number, after closing the manage dialog.
                    addDeliveryBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            manageOrderDialogView.dismiss();

                            View deliveryInfoBoxMenu = factory.inflate(R.layout.popup_edit_delivery_info_box, null);
                            if (manageOrderDeliveryDialogView == null) {
                                manageOrderDeliveryDialogView = new CommonDialog(context, deliveryInfoBoxMenu);
                            }

                            final EditText deliveryCompanyInpView = (EditText) manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
                            if (!Utils.isNullOrEmpty(orderDeliveryCompany)) {
                                deliveryCompanyInpView.setText(orderDeliveryCompany);
                            }
                            // Tapping the courier field or its picker opens the company list
                            // through deliveryActivityListener.
                            deliveryCompanyInpView.setOnClickListener(deliveryActivityListener);

                            ImageView deliveryCompanyInpPickerBtn = (ImageView) manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInpPicker);
                            deliveryCompanyInpPickerBtn.setOnClickListener(deliveryActivityListener);

                            final EditText value0View = (EditText) manageOrderDeliveryDialogView.findViewById(R.id.value0);
                            value0View.setText(orderDeliveryNo);

                            TextView closePopupView = (TextView) manageOrderDeliveryDialogView.findViewById(R.id.closePopup);
                            closePopupView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    manageOrderDeliveryDialogView.dismiss();
                                }
                            });

                            // 保存
                            TextView saveBtnView = (TextView) manageOrderDeliveryDialogView.findViewById(R.id.saveBtn);
                            saveBtnView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tracking number is required, and a courier must come
                                    // either from the order or from the list; a picked courier
                                    // replaces the order's one.
                                    String tProductName = value0View.getText()
                                            .toString().trim();
                                    if (Utils.isNullOrEmpty(tProductName)) {
                                        Toast.makeText(SellOrderActivity.this, "请填写运单号", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (Utils.isNullOrEmpty(orderDeliveryCompany) && Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
                                        Toast.makeText(SellOrderActivity.this, "请选择快递公司", Toast.LENGTH_SHORT).show();
                                        deliveryCompanyInpView.requestFocus();
                                        return;
                                    }

                                    orderDeliveryNo = tProductName;
                                    if (!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
                                        orderDeliveryCompany = orderDeliveryCompanyPicked;
                                    }

                                    // The saved value is a one-entry JSON object, e.g. courier X
                                    // with number 123 becomes {"X":"123"}, UTF-8 encoded before
                                    // sending. The fields are updated before the request so
                                    // addOrderDeliveryHandler can display them.
                                    JSONObject deliveryInfoJson = null;
                                    try {
                                        deliveryInfoJson = new JSONObject();
                                        deliveryInfoJson.put(orderDeliveryCompany, orderDeliveryNo);

                                        udpOrder(Utils.encodeUTF8(deliveryInfoJson.toString()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            manageOrderDeliveryDialogView.show();
                        }
                    });

                    addDeliveryBtn.setVisibility(View.VISIBLE);

                    // Option 3 is hidden but still wired; options 1, 2 and 4 stay selectable.
                    LinearLayout opt3View = (LinearLayout) manageOrderDialogView.findViewById(R.id.opt3);
                    opt3View.setVisibility(View.GONE);
                    opt3View.setOnClickListener(optionListener);

                    LinearLayout opt4View = (LinearLayout) manageOrderDialogView.findViewById(R.id.opt4);
                    opt4View.setOnClickListener(optionListener);

                    LinearLayout closePopupView = (LinearLayout) manageOrderDialogView.findViewById(R.id.closePopupInnerWrapper);
                    closePopupView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            manageOrderDialogView.dismiss();
                        }
                    });

                    manageOrderDialogView.show();
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.moreOrderItems == v.getId()) {

                if (AppConst.userState.isLoggedIn()) {
                    // 更多订单子项
                    moreItems();
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.removeItem == v.getId()) {

                if (AppConst.userState.isLoggedIn()) {
                    // The row's tag holds the item id. It is captured as final, and the confirm
                    // listener is set again on each opening, so confirming removes the row tapped
                    // last.
                    final String itemId = v.getTag().toString();

                    LayoutInflater factory = LayoutInflater.from(context);
                    View confirmDelBoxMenu = factory.inflate(R.layout.confirm_del, null);

                    if (removeItemDialogView == null) {
                        removeItemDialogView = new CommonDialog(context, confirmDelBoxMenu);
                    }

                    // 页面标题
                    TextView titleView = (TextView) removeItemDialogView.findViewById(R.id.pageTitle);
                    titleView.setText("你确认要删除这个子订单吗？");

                    TextView delConfirmView = (TextView) removeItemDialogView.findViewById(R.id.delConfirm);
                    delConfirmView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeItemDialogView.dismiss();

                            removeOrderItem(itemId);
                        }
                    });

                    TextView delCancelView = (TextView) removeItemDialogView.findViewById(R.id.delCancel);
                    delCancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeItemDialogView.dismiss();
                        }
                    });

                    removeItemDialogView.show();
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.listOrderItemItem == v.getId()) {
                // Item row tags hold product id and name joined by OBJECT_SP; both go to
                // ProductActivity as pro_id and pro_name.
                String tag = v.getTag().toString();
                String[] ts = tag.split(LesConst.OBJECT_SP);

                Bundle bundle = new Bundle();
                bundle.putString("pro_id", ts[0]);
                bundle.putString("pro_name", ts[1]);

                Intent intent = new Intent(SellOrderActivity.this, ProductActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            } else if (R.id.refreshBtn == v.getId()) {

                // Refresh opens a new instance for the same order instead of reloading in place.
                // The parse methods append to label text, so reparsing here would repeat values.
                Bundle bundle = new Bundle();
                bundle.putString("order_id", orderId);

                Intent intent = new Intent(SellOrderActivity.this, SellOrderActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        }
    };

    private View.OnClickListener deliveryActivityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Serves the delivery editor: the field or picker opens the company list, and a row of
            // that list records the choice.
            if (R.id.deliveryCompanyInp == v.getId()
                    || R.id.deliveryCompanyInpPicker == v.getId()) {

                Resources res = getResources();
                String[] companies = res.getStringArray(R.array.delivery_companies);
                popupDeliveryCompaniesDialog(companies);

            } else if (R.id.optItem == v.getId()) {
                // The choice is kept apart from orderDeliveryCompany until the seller saves, so
                // closing the editor without saving leaves the order's courier as it was.
                orderDeliveryCompanyPicked = (String) v.getTag();

                deliveryCompanyInpView = (EditText) manageOrderDeliveryDialogView.findViewById(R.id.deliveryCompanyInp);
                deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);

                deliveryCompaniesBoxDialogView.cancel();
            }
        }
    };


    /**
     * Fills the reusable list dialog with one row per courier from R.array.delivery_companies;
     * each row's tag is the courier name and its click goes to deliveryActivityListener's optItem
     * branch.
     */
    private void popupDeliveryCompaniesDialog(String[] companies) {
        LayoutInflater factory = LayoutInflater.from(context);
        View popupBoxMenu = factory.inflate(R.layout.rows_popup_box, null);

        if (deliveryCompaniesBoxDialogView == null) {
            deliveryCompaniesBoxDialogView = new CommonDialog(context, popupBoxMenu);
        }

        // 页面标题
        TextView pageTitleView = (TextView) deliveryCompaniesBoxDialogView.findViewById(R.id.popupTitle);
        pageTitleView.setText("选择快递公司");

        // 关闭界面
        LinearLayout closePopupView = (LinearLayout) deliveryCompaniesBoxDialogView.findViewById(R.id.closePopupInnerWrapper);
        closePopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryCompaniesBoxDialogView.cancel();
            }
        });

        // 公司列表
        if (companies != null && companies.length > 0) {
            LinearLayout rowsBoxLayout = (LinearLayout) deliveryCompaniesBoxDialogView.findViewById(R.id.rowsBox);
            // Old rows are removed first so reopening the list does not add them twice; with a
            // null or empty array the previous rows stay.
            rowsBoxLayout.removeAllViews();
            for (int i = 0, len = companies.length; i < len; i++) {
                String company = companies[i];

                LinearLayout optView = (LinearLayout) factory.inflate(R.layout.opts_item, null);
                optView.setOnClickListener(deliveryActivityListener);
                optView.setTag(company);

                TextView optText = (TextView) optView.findViewById(R.id.optTxt);
                optText.setText(company);

                rowsBoxLayout.addView(optView, i);
            }
        }

        deliveryCompaniesBoxDialogView.show();
    }

    /**
     * Reuses the confirm_del layout as a notice after cancellation: the cancel button becomes an
     * acknowledgement and the confirm button a link to the payment policy.
     */
    private void popupCancelComfirmDialog() {
        LayoutInflater factory = LayoutInflater.from(context);
        View confirmCancelBoxMenu = factory.inflate(R.layout.confirm_del, null);

        if (cancelComfirmDialogView == null) {
            cancelComfirmDialogView = new CommonDialog(context, confirmCancelBoxMenu);
        }

        TextView cancelNoticeTextView = (TextView) cancelComfirmDialogView.findViewById(R.id.pageTitle);
        cancelNoticeTextView.setText(getResources().getString(R.string.cancel_order_notice));

        TextView iKnowTextView = (TextView) cancelComfirmDialogView.findViewById(R.id.delCancel);
        iKnowTextView.setText(getResources().getString(R.string.iknow));
        iKnowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelComfirmDialogView.cancel();
            }
        });

        TextView paymentPolicyTextView = (TextView) cancelComfirmDialogView.findViewById(R.id.delConfirm);
        paymentPolicyTextView.setText(getResources().getString(R.string.payment_policy));
        paymentPolicyTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelComfirmDialogView.cancel();

                Bundle bundle = new Bundle();
                // WebPageActivity receives the page address and title through the url and title
                // extras.
                bundle.putString("url", getResources().getString(R.string.payment_policy_web_link));
                bundle.putString("title", getResources().getString(R.string.payment_policy));

                Intent intent = new Intent(SellOrderActivity.this, WebPageActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        cancelComfirmDialogView.show();
    }
}
