/*
 * Shows the details of one order and lets a logged-in user act on it: cancel it, change its
 * status, record a courier and waybill number, remove items, and load further pages of items.
 * Every network action follows the same path. A method shows loadingDialog and starts a thread
 * that calls a web-service endpoint. MsgWrapper turns the raw response into a Message, which is
 * posted to a Handler built in onCreate for that action; the handler cancels the dialog and
 * updates views. The paging fields start, pageSize and orderItemCount are shared by the first
 * load, the more-items button and item removal. A courier picked in the list dialog waits in
 * orderDeliveryCompanyPicked until the save button passes validation.
 */
package com.lanvavio.sh.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class BuyOrderActivity extends ActivityBase {

    /**
     * Holds the activity itself so that anonymous listeners and worker threads can pass it to
     * inflaters, dialogs and web-service requests.
     */
    private final Context context = this;
    private RelativeLayout backBtnBoxVIew;
    private ImageView refreshBtnView;
    private ScrollView scrollBoxView;
    private LinearLayout orderItemListBoxView;
    private Button moreOrderItemsView;

    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;

    /**
     * Comes from the "order_id" extra. It is sent with every web-service request and passed on
     * again when the refresh button restarts this screen.
     */
    private String orderId;
    /**
     * Filled from field 14 of the order record in parseOrderInfo.
     */
    private long bizId;

    /**
     * Encoded JSON text taken from field 16 of the order record; parseOrderInfo decodes it to get
     * the saved courier and waybill number.
     */
    private String deliveryInfo = "";

    /**
     * Rebuilt for every page of items parsed; the list layout keeps only the views it produces.
     */
    private OrderItemAdapter adapter;

    /**
     * Each action method replaces this with a new dialog before starting its thread, and each
     * handler cancels whichever instance is current when its message arrives.
     */
    public Dialog loadingDialog;

    /**
     * Receives the result of the first full load started by PullThread; each of the handlers below
     * serves exactly one action method.
     */
    private Handler respHandler;
    private Handler cancelOrderHandler;
    private Handler moreItemsHandler;
    private Handler removeOrderItemHandler;
    private Handler manageOrderHandler;
    private Handler addOrderDeliveryHandler;

    /**
     * Numeric status from field 2 of the order record. It decides whether the cancel, manage and
     * opt4 controls are shown, and it is passed to OrderItemAdapter.
     */
    private int orderStatus;

    /**
     * Offset of the item page most recently requested. moreItems raises it by pageSize before a
     * request, a failed page lowers it back, and each removed item lowers it by one, so later
     * offsets line up with the rows left on the server.
     */
    private int start = 0;
    /**
     * Total item count reported by the server. It is overwritten by each parsed page and lowered
     * by one locally when an item is removed.
     */
    private int orderItemCount = 0;
    private int pageSize = LesConst.TOP_10;

    private TextView orderNoView;
    private TextView cancelOrderView;
    private TextView manageOrderView;
    private TextView orderStatusView;
    private TextView orderTimeView;
    private TextView totalAmountView;
    private TextView payWayView;
    private TextView orderNoteView;

    private TextView receiverNameView;
    private TextView receiverPhoneView;
    private TextView deliveryAddrView;
    private TextView deliveryAddrDetailView;

    private TextView orderDeliveryCompanyView;
    private TextView orderDeliveryNoView;
    private TextView groupBuyNoView;

    /**
     * Each of these dialogs is created on first use and then reused, so the layout inflated on
     * later openings is not what the dialog shows.
     */
    private CommonDialog cancelOrderDialogView;
    private CommonDialog removeItemDialogView;
    private CommonDialog manageOrderDialogView;
    private CommonDialog manageOrderDeliveryDialogView;

    private CommonDialog deliveryCompaniesBoxDialogView;

    /**
     * The courier saved on the order, taken from the order record or from a validated save. It is
     * used as the JSON key for the waybill number.
     */
    private String orderDeliveryCompany = "";

    /**
     * The courier input inside the delivery dialog, looked up again whenever an option is picked
     * so the chosen name is written into it.
     */
    private EditText deliveryCompanyInpView;

    /**
     * The saved waybill number. It pre-fills the delivery dialog and is shown once the server
     * accepts a save.
     */
    private String orderDeliveryNo = "";

    private CommonDialog cancelComfirmDialogView;

    /**
     * Text of the manage option the user chose. It is captured before the request so
     * manageOrderHandler can show it after a success.
     */
    private String newStatusText = "";

    /**
     * A courier picked from the list but not yet saved. At save time it takes priority over
     * orderDeliveryCompany.
     */
    private String orderDeliveryCompanyPicked = "";

    /**
     * Shared by the courier input, its picker icon and every row of the courier list. The first
     * two open the list built from the delivery_companies array. A row click reads the courier
     * name from the tag set in popupDeliveryCompaniesDialog, copies it into the input and closes
     * the list.
     */
    private OnClickListener deliveryActivityListener = new OnClickListener() {
        public void onClick(View v) {

            if (R.id.deliveryCompanyInp == v.getId()
                    || R.id.deliveryCompanyInpPicker == v.getId()) {

                String[] strs = getResources().getStringArray(R.array.delivery_companies);
                popupDeliveryCompaniesDialog(strs);
            } else if (R.id.optItem == v.getId()) {

                orderDeliveryCompanyPicked = (String) v.getTag();

                // The input is looked up through the delivery dialog, so the name goes into the
                // input that dialog is showing.
                deliveryCompanyInpView = (EditText) manageOrderDeliveryDialogView
                        .findViewById(R.id.deliveryCompanyInp);
                deliveryCompanyInpView.setText(orderDeliveryCompanyPicked);

                deliveryCompaniesBoxDialogView.cancel();
            }
        }
    };

    /**
     * Routes clicks by view id: back, cancel order, manage order, more items, remove item, open a
     * product from an item row, and refresh. The same listener is also handed to OrderItemAdapter
     * in parseOrderItems.
     */
    private OnClickListener activityListener = new OnClickListener() {
        public void onClick(View v) {

            // 返回前页
            if (R.id.backBtnBox == v.getId()) {
                back();
            } else if (R.id.cancelOrder == v.getId()) {

                // Each action that changes the order needs a login. Without one, only the login
                // popup appears and no request is sent.
                if (AppConst.userState.isLoggedIn()) {

                    View clView = LayoutInflater.from(context).inflate(
                            R.layout.confirm_del, null);

                    if (cancelOrderDialogView == null) {
                        cancelOrderDialogView = new CommonDialog(context, clView);
                    }

                    // The title and button texts are set again on every opening because the dialog
                    // instance is shared between openings.
                    TextView msgView = (TextView) cancelOrderDialogView.findViewById(R.id.pageTitle);
                    msgView.setText(getResources().getString(R.string.cancel_order_tip));

                    TextView delConfirmView = (TextView) cancelOrderDialogView
                            .findViewById(R.id.delConfirm);
                    delConfirmView.setText(getResources().getString(R.string.wait_yes));
                    delConfirmView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            cancelOrderDialogView.dismiss();

                        }
                    });

                    TextView delCancelView = (TextView) cancelOrderDialogView
                            .findViewById(R.id.delCancel);
                    delCancelView.setText(getResources().getString(R.string.wait_no));
                    delCancelView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            cancelOrderDialogView.dismiss();
                            cancelOrder();
                        }
                    });

                    cancelOrderDialogView.show();
                } else {
                    popupLoginWindow(null);
                }

            } else if (R.id.manageOrder == v.getId()) {

                if (AppConst.userState.isLoggedIn()) {
                    LayoutInflater fac = LayoutInflater.from(context);
                    View clView = fac.inflate(R.layout.popup_manage_order_box, null);

                    if (manageOrderDialogView == null) {
                        manageOrderDialogView = new CommonDialog(context, clView);
                    }
                    final LayoutInflater factory = fac;
                    // One listener serves opt1 to opt4. The clicked option's tag holds the status
                    // value sent to the server, and the text of its second child is kept in
                    // newStatusText for display after a success.
                    OnClickListener optionClickListener = new OnClickListener() {
                        public void onClick(View v) {
                            manageOrderDialogView.dismiss();

                            String newStatus = (String) v.getTag();
                            LinearLayout optItem = (LinearLayout) v;
                            // Relies on each option layout having a TextView as its child at index
                            // 1; any other layout makes this cast fail.
                            TextView objTxtView = (TextView) optItem.getChildAt(1);
                            newStatusText = objTxtView.getText().toString();

                            manageOrder(newStatus);
                        }
                    };

                    // opt1 and opt2 are hidden each time the menu opens, so the user is offered
                    // opt3, the add-delivery button, and opt4 while the order is still unaccepted.
                    LinearLayout opt1View = (LinearLayout) manageOrderDialogView
                            .findViewById(R.id.opt1);
                    opt1View.setVisibility(View.GONE);
                    opt1View.setOnClickListener(optionClickListener);

                    LinearLayout opt2View = (LinearLayout) manageOrderDialogView
                            .findViewById(R.id.opt2);
                    opt2View.setVisibility(View.GONE);
                    opt2View.setOnClickListener(optionClickListener);

                    Button addDeliveryBtnView = (Button) manageOrderDialogView
                            .findViewById(R.id.addDeliveryBtn);
                    // Closes the manage menu and opens the delivery editor, pre-filled with the
                    // courier and waybill number currently saved.
                    addDeliveryBtnView.setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            manageOrderDialogView.dismiss();
                            View clView = factory.inflate(R.layout.popup_edit_delivery_info_box,
                                    null);

                            if (manageOrderDeliveryDialogView == null) {
                                manageOrderDeliveryDialogView = new CommonDialog(context, clView);
                            }

                            final EditText deliveryCompanyInpView = (EditText) clView
                                    .findViewById(R.id.deliveryCompanyInp);

                            // The input is only filled when a courier is already known; otherwise
                            // it keeps the layout's own content.
                            if (!Utils.isNullOrEmpty(orderDeliveryCompany)) {
                                deliveryCompanyInpView.setText(orderDeliveryCompany);
                            }

                            deliveryCompanyInpView
                                    .setOnClickListener(deliveryActivityListener);

                            ImageView deliveryCompanyInpPickerView = (ImageView) clView
                                    .findViewById(R.id.deliveryCompanyInpPicker);
                            deliveryCompanyInpPickerView
                                    .setOnClickListener(deliveryActivityListener);

                            final EditText value0View = (EditText) clView
                                    .findViewById(R.id.value0);
                            value0View.setText(orderDeliveryNo);

                            TextView closePopupView = (TextView) clView
                                    .findViewById(R.id.closePopup);
                            closePopupView.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    manageOrderDeliveryDialogView.dismiss();
                                }
                            });

                            TextView saveBtnView = (TextView) clView.findViewById(R.id.saveBtn);
                            saveBtnView.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    // Validation runs in this order: a waybill number is required
                                    // first, then a courier that is either already saved or just
                                    // picked. If either check fails, a toast is shown and nothing
                                    // is sent.
                                    String deliveryNo = value0View.getText().toString().trim();
                                    if (Utils.isNullOrEmpty(deliveryNo)) {
                                        Toast.makeText(BuyOrderActivity.this, "请填写运单号",
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (Utils.isNullOrEmpty(orderDeliveryCompany)
                                            && Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
                                        Toast.makeText(BuyOrderActivity.this, "请选择快递公司",
                                                Toast.LENGTH_SHORT).show();
                                        deliveryCompanyInpView.requestFocus();
                                        return;
                                    }
                                    // The fields are updated before the server replies;
                                    // addOrderDeliveryHandler later shows these same fields once
                                    // the save succeeds.
                                    orderDeliveryNo = deliveryNo;

                                    // A fresh pick replaces the saved courier. For example, with
                                    // "A" saved and "B" picked, the request is sent with key "B".
                                    if (!Utils.isNullOrEmpty(orderDeliveryCompanyPicked)) {
                                        orderDeliveryCompany = orderDeliveryCompanyPicked;
                                    }

                                    try {
                                        // Delivery info is sent as a one-key JSON object such as
                                        // {"B":"123"}, then encoded with Utils.encodeUTF8.
                                        // parseOrderInfo reads the same shape back by taking the
                                        // first key.
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put(orderDeliveryCompany, orderDeliveryNo);

                                        String addrInp = jsonObject.toString();
                                        addrInp = Utils.encodeUTF8(addrInp);

                                        udpOrder(addrInp);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                            manageOrderDeliveryDialogView.show();
                        }
                    });

                    LinearLayout opt3View = (LinearLayout) manageOrderDialogView
                            .findViewById(R.id.opt3);
                    opt3View.setOnClickListener(optionClickListener);

                    LinearLayout opt4View = (LinearLayout) manageOrderDialogView
                            .findViewById(R.id.opt4);
                    // opt4 appears only while the loaded status equals ORDER_UNACCEPTED; it is
                    // hidden for every other status.
                    if (Utils.toIntValue(orderStatus) != LesConst.ORDER_UNACCEPTED) {
                        opt4View.setVisibility(View.GONE);
                    }
                    opt4View.setOnClickListener(optionClickListener);

                    LinearLayout closePopupInnerWrapperView = (LinearLayout) manageOrderDialogView
                            .findViewById(R.id.closePopupInnerWrapper);
                    closePopupInnerWrapperView
                            .setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    manageOrderDialogView.dismiss();
                                }
                            });

                    manageOrderDialogView.show();
                } else {
                    popupLoginWindow(null);
                }
            }

            else if (R.id.moreOrderItems == v.getId()) {

                if (AppConst.userState.isLoggedIn()) {
                    moreItems();
                } else {
                    popupLoginWindow(null);
                }
            }

            else if (R.id.removeItem == v.getId()) {

                if (AppConst.userState.isLoggedIn()) {

                    // The remove control must carry the item id as its tag; without a tag this
                    // call throws before any dialog opens.
                    final String itemId = v.getTag().toString();

                    View clView = LayoutInflater.from(context).inflate(
                            R.layout.confirm_del, null);

                    if (removeItemDialogView == null) {
                        removeItemDialogView = new CommonDialog(context, clView);
                    }

                    // The shared dialog's title and listeners are reset on each opening so they
                    // match the item id captured just above.
                    TextView msgView = (TextView) removeItemDialogView
                            .findViewById(R.id.pageTitle);
                    msgView.setText("你确认要删除这个子订单吗？");

                    TextView delConfirmView = (TextView) removeItemDialogView
                            .findViewById(R.id.delConfirm);
                    delConfirmView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            removeItemDialogView.dismiss();
                            removeOrderItem(itemId);
                        }
                    });

                    TextView delCancelView = (TextView) removeItemDialogView
                            .findViewById(R.id.delCancel);
                    delCancelView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            removeItemDialogView.dismiss();
                        }
                    });

                    removeItemDialogView.show();
                } else {
                    popupLoginWindow(null);
                }
            }

            else if (R.id.listOrderItemItem == v.getId()) {

                // An item row's tag joins the product id and name with OBJECT_SP, so the split
                // must give at least two parts: index 0 is the id and index 1 is the name.
                String[] ids = v.getTag().toString()
                        .split(LesConst.OBJECT_SP);

                Bundle bundle = new Bundle();
                bundle.putString("pro_id", ids[0]);
                bundle.putString("pro_name", ids[1]);

                // 加载商品详情页
                Intent intent = new Intent(BuyOrderActivity.this, ProductActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            else if (R.id.refreshBtn == v.getId()) {

                // Refresh starts a new instance of this same activity with the same order id
                // instead of reloading the views in place.
                Bundle bundle = new Bundle();
                bundle.putString("order_id", orderId);

                Intent intent = new Intent(BuyOrderActivity.this, BuyOrderActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * 加载数据的线程
     */
    class PullThread extends Thread {

        @Override
        public void run() {
            Message message = new Message();
            pullData(message);
            respHandler.sendMessage(message);
        }
    }

    /**
     * Binds views and listeners, builds the six handlers, then starts PullThread and shows the
     * loading dialog that respHandler cancels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_order);

        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, orderId falls back to null.
            orderId = Utils.toStringValue(intent.getStringExtra("order_id"), null);
        }

        backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxVIew.setOnClickListener(activityListener);

        // These banner fields and rootActivityListener are not declared here; they come from
        // ActivityBase.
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

        /**
         * 初始化处理回调
         */
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.cancel();

                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    // parseOrderInfo has to run before parseOrderItems, because the item adapter
                    // is given the orderStatus set while parsing the header.
                    if (respCode == LesConst.YES) {
                        scrollBoxView.setVisibility(View.VISIBLE);

                        parseOrderInfo(bundle);
                        parseDeliveryInfo(bundle);
                        parseOrderItems(bundle);
                    } else {

                        // 用户未登录成功，则转向登录界面
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String err = bundle.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(err)) {
                            loadFailedTextView.setText(err);
                            loadFailedBoxView.setVisibility(View.VISIBLE);

                            // Server errors hide the refresh button, while the connectivity
                            // fallback below leaves it visible so the user can retry.
                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }

                        err = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err)) {
                            loadFailedTextView.setText(err);
                            loadFailedBoxView.setVisibility(View.VISIBLE);

                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }
                        loadFailedTextView.setText(getResources().getString(
                                R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView
                            .setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);

                    refreshBtnView.setVisibility(View.GONE);
                }
            }
        };

        // On success it hides both the cancel and manage controls, marks the status as cancelled
        // and opens the follow-up notice dialog. Failures are reported with toasts instead of the
        // failure box.
        cancelOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    if (respCode == LesConst.YES) {
                        cancelOrderView.setVisibility(View.GONE);
                        manageOrderView.setVisibility(View.GONE);
                        orderStatusView.setText(getResources().getString(R.string.state_cancelled));

                        popupCancelComfirmDialog();
                    } else {
                        // 用户未登录成功，则转向登录界面
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String err = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err)) {
                            Toast.makeText(BuyOrderActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(
                                BuyOrderActivity.this,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BuyOrderActivity.this,
                            getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        // On success it appends the new page. On any non-success response it rolls start back
        // first, before choosing which message to show.
        moreItemsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    if (respCode == LesConst.YES) {
                        parseOrderItems(bundle);
                    } else {
                        // The page was not loaded, so the next tap asks for it again.
                        start -= pageSize;
                        // 用户未登录成功，则转向登录界面
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String err = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err)) {
                            Toast.makeText(BuyOrderActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(
                                BuyOrderActivity.this,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BuyOrderActivity.this,
                            getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        // On success the server returns the removed item's id and the new order total. The total
        // is rebuilt and the matching row is dropped from the list.
        removeOrderItemHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {

                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    if (respCode == LesConst.YES) {

                        String cuz = getResources().getString(R.string.money_rmb);
                        String itemId = bundle.getString("item_id");
                        // The label comes first, then the currency symbol, then the amount. For
                        // example, "Total:" + "¥" + "20.00" gives "Total:¥20.00", and the red span
                        // runs from the first "¥" to the end.
                        String total = cuz + bundle.getString("total_amount");
                        total = getResources().getString(R.string.amount_lbl) + total;

                        int indx = total.indexOf(cuz);
                        SpannableStringBuilder style = new SpannableStringBuilder(total);
                        style.setSpan(new ForegroundColorSpan(Color.RED), indx, total.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        totalAmountView.setText(style);

                        // Finds the row whose tag is equal to the returned item id. If no row
                        // matches, the list and both counters stay unchanged.
                        int itemIndex = -1;
                        int len = orderItemListBoxView.getChildCount();
                        for (int i = 0; i < len; i++) {
                            View view = orderItemListBoxView.getChildAt(i);
                            if (itemId.equals(view.getTag())) {
                                itemIndex = i;
                                break;
                            }
                        }
                        if (itemIndex >= 0) {
                            orderItemListBoxView.removeViewAt(itemIndex);
                            // Lowering start keeps the next page aligned. For example, with rows
                            // 0-9 shown and start 0, removing one gives start -1; the next
                            // moreItems asks for offset 9, which is old row 10 on the server.
                            start--;
                            orderItemCount--;
                        }
                    } else {
                        // 用户未登录成功，则转向登录界面
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String err = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err)) {
                            Toast.makeText(BuyOrderActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(
                                BuyOrderActivity.this,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BuyOrderActivity.this,
                            getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        // On success only the status text changes, showing the label followed by the option text
        // captured in newStatusText.
        manageOrderHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {

                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    if (respCode == LesConst.YES) {
                        orderStatusView.setText(getResources().getString(R.string.order_status_lbl)
                                + newStatusText);
                    } else {
                        // 用户未登录成功，则转向登录界面
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String err = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err)) {
                            Toast.makeText(BuyOrderActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(
                                BuyOrderActivity.this,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BuyOrderActivity.this,
                            getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        // On success it closes the delivery editor and shows the courier and waybill number
        // already stored in the fields by the save button. Exceptions here report
        // DATA_POSTING_FAILED instead of DATA_UNLOADED.
        addOrderDeliveryHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {

                    int respCode = msg.what;
                    Bundle bundle = msg.getData();

                    if (respCode == LesConst.YES) {
                        manageOrderDeliveryDialogView.cancel();

                        orderDeliveryCompanyView.setText(getResources().getString(
                                R.string.deliver_company_lbl)
                                + orderDeliveryCompany);
                        orderDeliveryCompanyView.setVisibility(View.VISIBLE);
                        orderDeliveryNoView.setText(getResources().getString(
                                R.string.delivery_no_lbl)
                                + orderDeliveryNo);
                        orderDeliveryNoView.setVisibility(View.VISIBLE);
                    } else {
                        // 用户未登录成功，则转向登录界面
                        String loggedIn = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String err = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(err)) {
                            Toast.makeText(BuyOrderActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(
                                BuyOrderActivity.this,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(BuyOrderActivity.this,
                            getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        (new PullThread()).start();

        loadingDialog = createLoadingDialog(context,
                getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    }

    /**
     * 调用WS加载详情信息
     *
     * @param mwg
     */
    private void pullData(Message mwg) {

        try {
            // 调用WS
            String resp = new MyOrderWS().request(context, orderId, start, pageSize);
            MsgWrapper.wrap(resp, mwg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用WS加载订单明细项
     *
     * @param mwg
     */
    private void pullOrderItems(Message mwg) {

        try {
            // 调用WS
            String resp = new MyOrderItemsWS().request(context, orderId, start, pageSize);
            MsgWrapper.wrap(resp, mwg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order record is one string split by VALUE_SP, with fields read by position: 1 order
     * number, 2 status code, 3 encoded status text, 4 time, 5 total, 10 and 11 payment-way tag and
     * encoded text, 12 encoded note, 14 bizId, 15 group-buy number, 16 delivery JSON. Fewer than
     * 17 fields throws, which respHandler catches. Values are appended to each view's existing
     * text.
     */
    private void parseOrderInfo(Bundle bundle) {

        // 订单资料
        String[] arr = bundle.getString("order").split(LesConst.VALUE_SP);

        orderNoView.setText(orderNoView.getText() + arr[1]);

        deliveryInfo = arr[16].trim();

        if (!Utils.isNullOrEmpty(deliveryInfo)) {
            try {
                // The stored text is decoded before parsing, and only the first key is read as the
                // courier. Malformed JSON is ignored and the delivery views keep their current
                // visibility.
                JSONObject jobj = new JSONObject(Utils.decodeUTF8(deliveryInfo));
                Iterator<String> keys = jobj.keys();
                if (keys.hasNext()) {
                    orderDeliveryCompany = keys.next();

                    orderDeliveryCompanyView.setText(getResources().getString(
                            R.string.deliver_company_lbl)
                            + orderDeliveryCompany);
                    orderDeliveryCompanyView.setVisibility(View.VISIBLE);

                    orderDeliveryNo = jobj.getString(orderDeliveryCompany);
                    orderDeliveryNoView.setText(getResources().getString(R.string.delivery_no_lbl)
                            + orderDeliveryNo);
                    orderDeliveryNoView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
            }
        }

        orderStatus = Utils.toIntValue(arr[2]);
        orderStatusView.setText(orderStatusView.getText() + Utils.decodeUTF8(arr[3]));
        orderStatusView.setTag(orderStatus + "");

        Utils.toLongValue(arr[13]);
        bizId = Utils.toLongValue(arr[14]);
        String groupBuyNo = arr[15].trim();
        if (!Utils.isNullOrEmpty(groupBuyNo)) {
            groupBuyNoView.setText(groupBuyNoView.getText() + groupBuyNo);
            groupBuyNoView.setVisibility(View.VISIBLE);
        }

        // These checks only ever make the controls visible. Cancel needs an unaccepted order;
        // manage is shown unless the order is cancelled or finished.
        if (Utils.toIntValue(orderStatus) == LesConst.ORDER_UNACCEPTED) {
            cancelOrderView.setVisibility(View.VISIBLE);
        }

        if (!(Utils.toIntValue(orderStatus) == LesConst.ORDER_CANCELED || Utils
                .toIntValue(orderStatus) == LesConst.ORDER_FINISHED)) {
            manageOrderView.setVisibility(View.VISIBLE);
        }

        orderTimeView.setText(orderTimeView.getText() + arr[4]);

        // The amount gets a "￥" prefix, and the price colour is applied from that symbol to the
        // end. For example, existing "Total:" plus "￥99" colours "￥99".
        String totalStr = "￥" + arr[5];
        String subTotal = totalAmountView.getText() + totalStr;
        int indx = subTotal.indexOf("￥");

        SpannableStringBuilder style = new SpannableStringBuilder(subTotal);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.price)), indx,
                subTotal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        totalAmountView.setText(style);

        // 支付方式
        payWayView.setText(payWayView.getText() + Utils.decodeUTF8(arr[11]));
        payWayView.setTag(arr[10]);
        orderNoteView.setText(orderNoteView.getText() + Utils.decodeUTF8(arr[12]));
    }

    /**
     * If "del_addr" is absent, the address views stay as they are. Otherwise fields 1 to 6 hold
     * the name, phone, province, city, area and detail, each decoded with Utils.decodeUTF8.
     */
    private void parseDeliveryInfo(Bundle bundle) {

        // 配送地址
        String delAddr = bundle.getString("del_addr");
        if (delAddr == null) {
            return;
        }
        String[] arr1 = delAddr.split(LesConst.VALUE_SP);
        receiverNameView.setText(receiverNameView.getText() + Utils.decodeUTF8(arr1[1]));
        receiverPhoneView.setText(receiverPhoneView.getText() + Utils.decodeUTF8(arr1[2]));

        String province = Utils.decodeUTF8(arr1[3]);
        String city = Utils.decodeUTF8(arr1[4]);
        String area = Utils.decodeUTF8(arr1[5]);
        StringBuffer addr = new StringBuffer();
        addr.append(province);
        // The city is skipped when it equals the province. For example, province "X", city "X" and
        // area "Y" show as "XY".
        if (!city.equals(province)) {
            addr.append(city);
        }
        addr.append(area);
        deliveryAddrView.setText(deliveryAddrView.getText() + addr.toString());
        deliveryAddrDetailView.setText(deliveryAddrDetailView.getText()
                + Utils.decodeUTF8(arr1[6]));
    }

    /**
     * Updates the item count and the more-items button, then turns the item records into views
     * through OrderItemAdapter and appends them.
     */
    private void parseOrderItems(Bundle bundle) {

        orderItemCount = Utils.toIntValue(bundle.getString("order_item_count"));
        // The list is only ever made visible here, never hidden, so it stays visible after earlier
        // pages even when a later count is zero.
        if (orderItemCount > 0) {
            orderItemListBoxView.setVisibility(View.VISIBLE);
        }

        // More pages exist while start + pageSize < count. For example, with a page size of 10 and
        // 25 items: start 0 or 10 shows the button, and start 20 hides it because 30 is not less
        // than 25.
        if (start + pageSize < orderItemCount) {
            moreOrderItemsView.setVisibility(View.VISIBLE);
        } else {
            moreOrderItemsView.setVisibility(View.GONE);
        }

        // 订单明细项
        String items = bundle.getString("order_items");
        if (!Utils.isNullOrEmpty(items)) {
            String[] arr2 = items.split(LesConst.OBJECT_SP);
            // The adapter receives orderStatus along with this listener, so the header must
            // already have been parsed.
            adapter = new OrderItemAdapter(context, activityListener, arr2, orderStatus, true);
            adapter.addViews();

            List<View> views = adapter.getItems();
            if (views != null && views.size() > 0) {

                int itemsCount = views.size();
                for (int i = 0; i < itemsCount; i++) {
                    View view = views.get(i);
                    // New item views are appended, so each newly loaded page follows rows
                    // already shown.
                    orderItemListBoxView.addView(view);
                }
            }
        }
    }

    /**
     * 设置取消订单为已退单
     */
    public void cancelOrder() {
        // 显示等待
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        new Thread() {

            @Override
            public void run() {
                String resp = new CancelOrderWS().request(context, orderId);

                Message message = new Message();
                MsgWrapper.wrap(resp, message);
                cancelOrderHandler.sendMessage(message);
            }

        }.start();
    }

    /**
     * start is raised before the thread starts, so pullOrderItems reads the new offset. For
     * example, start 0 with a page size of 10 requests offset 10. A failed page undoes the raise
     * in moreItemsHandler.
     */
    public void moreItems() {
        if (start <= orderItemCount) {
            loadingDialog = createLoadingDialog(context,
                    getResources().getString(R.string.DATA_LOADING));
            loadingDialog.show();
            start += pageSize;

            new Thread() {

                @Override
                public void run() {

                    Message message = new Message();
                    pullOrderItems(message);
                    moreItemsHandler.sendMessage(message);
                }
            }.start();
        }
    }

    /**
     * Sends only the item id. removeOrderItemHandler then uses the returned id and total to update
     * the list and the amount.
     */
    public void removeOrderItem(final String itemId) {
        // 显示等待
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        new Thread() {

            @Override
            public void run() {
                String resp = new RemoveMyOrderItemWS().request(context, itemId);

                Message message = new Message();
                MsgWrapper.wrap(resp, message);
                removeOrderItemHandler.sendMessage(message);
            }

        }.start();
    }

    /**
     * The parameter hides the orderStatus field. The option's tag value is only sent to the
     * server; the field keeps the status that was loaded.
     */
    public void manageOrder(final String orderStatus) {
        // 显示等待
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        new Thread() {

            @Override
            public void run() {
                String resp = new UpdateOrderWS().request(context, orderId, orderStatus);

                Message message = new Message();
                MsgWrapper.wrap(resp, message);
                manageOrderHandler.sendMessage(message);
            }

        }.start();
    }

    /**
     * The parameter hides the deliveryInfo field. The encoded JSON goes to the server, and the
     * field keeps the loaded text.
     */
    public void udpOrder(final String deliveryInfo) {
        // 显示等待
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_SAVING));
        loadingDialog.show();
        new Thread() {

            @Override
            public void run() {
                String resp = new AddOrderDeliveryInfoWS().request(context, orderId, deliveryInfo);

                Message message = new Message();
                MsgWrapper.wrap(resp, message);
                addOrderDeliveryHandler.sendMessage(message);
            }

        }.start();
    }

    /**
     * 弹出列表
     *
     * @param strs
     */
    private void popupDeliveryCompaniesDialog(String[] strs) {

        LayoutInflater fac = LayoutInflater.from(context);
        View clView = fac.inflate(R.layout.rows_popup_box, null);

        if (deliveryCompaniesBoxDialogView == null) {
            deliveryCompaniesBoxDialogView = new CommonDialog(context, clView);
        }

        TextView popupTitleView = (TextView) deliveryCompaniesBoxDialogView
                .findViewById(R.id.popupTitle);
        popupTitleView.setText("选择快递公司");

        LinearLayout closePopupInnerWrapperView = (LinearLayout) deliveryCompaniesBoxDialogView
                .findViewById(R.id.closePopupInnerWrapper);
        closePopupInnerWrapperView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                deliveryCompaniesBoxDialogView.cancel();
            }
        });

        if (strs != null && strs.length > 0) {

            LinearLayout rowsBoxView = (LinearLayout) deliveryCompaniesBoxDialogView.findViewById(R.id.rowsBox);
            rowsBoxView.removeAllViews();

            int len = strs.length;
            for (int i = 0; i < len; i++) {
                String str = strs[i];

                // deliveryActivityListener reacts only to R.id.optItem, so the root of the
                // opts_item layout must carry that id for a pick to register.
                LinearLayout itemView = (LinearLayout) fac.inflate(R.layout.opts_item, null);
                itemView.setOnClickListener(deliveryActivityListener);
                itemView.setTag(str);

                TextView itemTxtView = (TextView) itemView.findViewById(R.id.optTxt);
                itemTxtView.setText(str);

                rowsBoxView.addView(itemView, i);
            }
        }

        deliveryCompaniesBoxDialogView.show();
    }

    /**
     * Shown after a successful cancel. One button closes it, and the other opens the
     * payment-policy page in WebPageActivity, passing the url and title extras.
     */
    private void popupCancelComfirmDialog() {
        // 打开提示对话框
        View clView = LayoutInflater.from(context).inflate(R.layout.confirm_del,
                null);

        if (cancelComfirmDialogView == null) {
            cancelComfirmDialogView = new CommonDialog(context, clView);
        }

        TextView msgView = (TextView) cancelComfirmDialogView.findViewById(R.id.pageTitle);
        msgView.setText(getResources().getString(R.string.cancel_order_notice));

        TextView delCancelView = (TextView) cancelComfirmDialogView.findViewById(R.id.delCancel);
        delCancelView.setText(getResources().getString(R.string.iknow));
        delCancelView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cancelComfirmDialogView.cancel();
            }
        });

        TextView delConfirmView = (TextView) cancelComfirmDialogView.findViewById(R.id.delConfirm);
        delConfirmView.setText(getResources().getString(R.string.payment_policy));
        delConfirmView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                cancelComfirmDialogView.cancel();

                // 打开支付政策网页
                Bundle cates = new Bundle();

                cates.putString("url", getResources().getString(R.string.payment_policy_web_link));
                cates.putString("title", getResources().getString(R.string.payment_policy));

                Intent intent = new Intent(BuyOrderActivity.this, WebPageActivity.class);
                intent.putExtras(cates);
                startActivity(intent);
            }
        });

        cancelComfirmDialogView.show();
    }
}
