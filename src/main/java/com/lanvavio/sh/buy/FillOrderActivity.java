/*
 * Shows an order form for a second-hand item, lets the buyer set quantity, auction markup and
 * delivery address, saves the order, then takes payment through the Alipay SDK or a WeChat Pay web
 * page. onCreate reads the launch extras, wires the views and defines one Handler per web call,
 * then starts PullThread, whose PrepareOrderWS reply fills the form. Every network call runs on a
 * worker thread and passes its result to its matching Handler as a Message, so view updates happen
 * in the handlers. Quantity or markup changes rerun CalculateCartWS to refresh the total.
 * Submitting posts SaveOrderWS, and its reply either opens the result page (zero total) or the pay
 * panel. A payment choice then starts server polling every 2 seconds until the payment record
 * arrives or the retry limit is reached. The fields proId, quantity, pricePlus, total,
 * deliveryAddressId, initialPayId and paymentId are shared by the UI callbacks and the worker
 * threads.
 */
package com.lanvavio.sh.buy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserDeliveryAddrWS;
import com.lanvavio.sh.webservice.endpoint.profile.ShowDeliveryAddrWS;
import com.lanvavio.sh.webservice.endpoint.v2buy.CalculateCartWS;
import com.lanvavio.sh.webservice.endpoint.v2buy.PrepareOrderWS;
import com.lanvavio.sh.webservice.endpoint.v2buy.SaveOrderWS;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members such as MessageHandler, FullScreenDialog, payDialogView, newOrderSaved,
 * createLoadingDialog, loadImage, popupLoginWindow and back are not declared here and come from
 * ActivityBase. The overridden alipayClicked, wechatpayClicked and popupPayWindow are callbacks
 * that ActivityBase defines.
 */
public class FillOrderActivity extends ActivityBase {
    /**
     * Set as msg.what after PayTask.pay returns; alipayHandler answers it by asking the server
     * whether the payment arrived.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * alipayHandler answers this flag by toasting msg.obj.
     */
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Kept as a field so anonymous threads and handlers can pass the activity to web service
     * calls, Glide and dialog builders.
     */
    private final Context context = this;

    /**
     * Shown while the order data or a single delivery address loads; respHandler and
     * pickDeliAddrHandler cancel it without a null check, so it must be assigned before either
     * handler runs.
     */
    public Dialog loadingDialog;
    /**
     * Shown by save() while the order is posted; postHandler checks it for null and for isShowing
     * before cancelling.
     */
    public Dialog progressDialog;

    /**
     * Built once by parseDelivAddrsData; later clicks on the pick-address view reuse it instead of
     * reloading the list.
     */
    private CommonDialog delAddrsDialogView;

    private FrameLayout videoItemBoxView;
    private ImageView videoItemView, itemPhotoView;
    private TextView priceHeaderView, itemNameView;
    private TextView itemTagView, priceTextView, dfeeTextView, totalTextView;
    private LinearLayout quantityWholeBoxView;
    private RelativeLayout backBtnBoxView, quantityBoxView;
    private TextView minusBtnView, plusBtnView;
    private EditText quantityView, payWayOptsInpView, addressInpView;
    private TextView pageTitleView, submitOrderBtnView, pickDeliveryAddrView, noticeBarView;
    private ImageView payWayOptsInpPickerView;
    private LinearLayout pricePlusWholeBoxView, addressInpBoxView;
    private TextView minusPricePlusBtnView, plusPricePlusBtnView;
    private EditText pricePlusView;
    private EditText deliveryNoteView;
    /**
     * Both are created on first use and kept, so later calls only rebind their text and buttons.
     */
    private CommonDialog inventoryShortDialogView, cancelComfirmDialogView;

    /**
     * Item id from the "pro_id" extra; it may be null, and alipay() refuses to start when it is
     * empty.
     */
    private String proId;
    /**
     * Zero means no address is chosen; the submit click checks for zero and sends the user to the
     * address screen instead of saving.
     */
    private long deliveryAddressId;
    /**
     * inventory comes from the server and caps quantity in the plus button and in the quantity
     * focus handler; quantity defaults to 1 from the intent.
     */
    private int inventory = 0, quantity = 0;
    /**
     * pricePlus and total are kept as strings because they go straight into requests and labels;
     * pricePlus starts at "0" and is sent in every cart, save and payment request.
     */
    private String priceLst = "", auctionStepPrice = "", pricePlus = "0", total = "", itemType = "", orderId = "";

    // for alipay
    public String initialPayId = "", paymentId = "";
    /**
     * Sent as "subject" in the Alipay sign request.
     */
    private String subject = "闲置买卖";

    /**
     * Each handler pairs with one worker: respHandler with PullThread, postHandler with save(),
     * calculateCartRespHandler with CalculateCartThread, and deliAddrOptionsHandler with
     * pullDeliveryAddrs.
     */
    private Handler respHandler, postHandler, calculateCartRespHandler, deliAddrOptionsHandler;
    /**
     * Receives the reply for one address picked from the list (pullDeliveryAddr).
     */
    private Handler pickDeliAddrHandler;

    /**
     * alipaySignHandler gets the signed order, alipayHandler gets the SDK pay result,
     * alipayRespHandler gets each server payment check.
     */
    private Handler alipayHandler, alipaySignHandler, alipayRespHandler;
    /**
     * Receives each WeChat Pay server check from scanWechatpay.
     */
    private Handler wechatpayRespHandler;
    /**
     * Count the rescans scheduled by rescanAlipay and rescanWechatpay; the reply handlers schedule
     * no more once a count reaches maxPayRespCheckTimes. As static fields they belong to the
     * class, not to one activity instance.
     */
    private static int wechatpayRespCheckedTimes = 0,
            alipayRespCheckedTimes = 0;
    /**
     * 150 rescans at 2000 ms apart allow about 300 seconds (five minutes) of polling after the
     * first check.
     */
    private static final int maxPayRespCheckTimes = 150; // checks at 2000ms intervals

    /**
     * Runs the payment-check requests; each scan submits one task.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

    /**
     * Built by the submit click just before save(), then read by pushData on the worker thread.
     */
    private Bundle postData = null;

    /**
     * Order of work: reset the saved-order flag, read the extras, bind views and listeners, define
     * the handlers, start PullThread, then show the loading dialog that respHandler later cancels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_order);

        // reset the saved-order flag
        newOrderSaved = 0;

        // Every extra arrives as a string and is parsed with a default: no address id gives 0, no
        // quantity gives 1, no price gives "".
        Intent intent = this.getIntent();
        if (intent != null) {
            proId = Utils.toStringValue(intent.getStringExtra("pro_id"), null);
            deliveryAddressId = Utils.toLongValue(intent.getStringExtra("addr_id"), 0L);
            quantity = Utils.toIntValue(intent.getStringExtra("quantity"), 1);
            priceLst = Utils.toStringValue(intent.getStringExtra("price"), "");
        }

        backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxView.setOnClickListener(activityListener);

        // title
        pageTitleView = (TextView) findViewById(R.id.pageTitle);

        // delivery address
        pickDeliveryAddrView = (TextView) findViewById(R.id.pickDeliveryAddr);
        pickDeliveryAddrView.setOnClickListener(activityListener);

        // inventory notice
        noticeBarView = (TextView) findViewById(R.id.noticeBar);

        // payway options
        payWayOptsInpView = (EditText) findViewById(R.id.payWayOptsInp);
        payWayOptsInpView.setOnClickListener(activityListener);
        payWayOptsInpPickerView = (ImageView) findViewById(R.id.payWayOptsInpPicker);
        payWayOptsInpPickerView.setOnClickListener(activityListener);

        addressInpBoxView = (LinearLayout) findViewById(R.id.addressInpBox);
        addressInpBoxView.setOnClickListener(activityListener);

        addressInpView = (EditText) findViewById(R.id.addressInp);
        // Because the box can't take focus, a tap goes to activityListener, which opens the
        // address screen rather than a keyboard.
        addressInpView.setFocusable(false);//设置输入框不可聚焦，即失去焦点和光标
        addressInpView.setFocusableInTouchMode(false);//设置输入框不可聚焦，即失去焦点和光标
        addressInpView.setOnClickListener(activityListener);

        // item
        itemPhotoView = (ImageView) findViewById(R.id.itemPhoto);

        // video item photo
        this.videoItemBoxView = (FrameLayout) findViewById(R.id.videoItemBox);
        this.videoItemView = (ImageView) findViewById(R.id.videoItem);

        itemNameView = (TextView) findViewById(R.id.itemName);

        itemTagView = (TextView) findViewById(R.id.itemTag);

        // note
        deliveryNoteView = (EditText) findViewById(R.id.deliveryNote);

        // bills
        priceHeaderView = (TextView) findViewById(R.id.priceHeader);
        priceTextView = (TextView) findViewById(R.id.priceText);
        dfeeTextView = (TextView) findViewById(R.id.dfeeText);
        totalTextView = (TextView) findViewById(R.id.totalText);

        quantityWholeBoxView = (LinearLayout) findViewById(R.id.quantityWholeBox);

        quantityBoxView = (RelativeLayout) findViewById(R.id.quantityBox);
        minusBtnView = (TextView) findViewById(R.id.minusBtn);
        minusBtnView.setOnClickListener(activityListener);
        quantityView = (EditText) findViewById(R.id.quantity);
        // On focus loss the typed quantity is parsed and capped at inventory, then the total is
        // recalculated. Example: inventory 3 and typed "5" sets the text to "3" and quantity to 3
        // before CalculateCartThread runs. No lower bound is applied here; the submit click
        // rejects zero or less.
        quantityView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText q = (EditText) v;
                    quantity = Utils.toIntValue(q.getText().toString().trim());
                    if (inventory < quantity) {
                        q.setText(inventory + "");
                        quantity = inventory;
                    }

                    new CalculateCartThread().start();
                }
            }
        });
        plusBtnView = (TextView) findViewById(R.id.plusBtn);
        plusBtnView.setOnClickListener(activityListener);

        pricePlusWholeBoxView = (LinearLayout) findViewById(R.id.pricePlusWholeBox);
        minusPricePlusBtnView = (TextView) findViewById(R.id.minusPricePlusBtn);
        minusPricePlusBtnView.setOnClickListener(activityListener);
        pricePlusView = (EditText) findViewById(R.id.pricePlus);
        // On focus loss the markup is raised to at least auctionStepPrice, then the total is
        // recalculated. Example: step "10" and typed "5" resets the text and pricePlus to "10";
        // text that does not parse counts as 0f and is reset too.
        pricePlusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText p = (EditText) v;
                    pricePlus = p.getText().toString().trim();
                    if (Utils.toFloatValue(pricePlus, 0f) < Utils.toFloatValue(auctionStepPrice, 0f)) {
                        p.setText(auctionStepPrice);
                        pricePlus = auctionStepPrice;
                    }

                    new CalculateCartThread().start();
                }
            }
        });
        plusPricePlusBtnView = (TextView) findViewById(R.id.plusPricePlusBtn);
        plusPricePlusBtnView.setOnClickListener(activityListener);

        submitOrderBtnView = (TextView) findViewById(R.id.submitOrderBtn);
        submitOrderBtnView.setOnClickListener(activityListener);

        // Fills the form from the PrepareOrderWS reply. Any exception while parsing JSON or
        // reading views is swallowed, so the form keeps whatever it had already set.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.cancel();
                    int logicalRespCode = msg.what;
                    Bundle data = msg.getData();
                    if (logicalRespCode == LesConst.YES) {
                        // Saved for the WeChat Pay link and its server checks, which use it as the
                        // pay id.
                        initialPayId = data.getString("pay_id");
                        // If the server returns a latest address, it becomes the chosen address,
                        // so the user can submit without picking one.
                        String receiverJson = data.getString("del_addr_latest");
                        if (!Utils.isNullOrEmpty(receiverJson)) {
                            JSONObject receiverObj = new JSONObject(receiverJson);
                            deliveryAddressId = Utils.toLongValue(receiverObj.getString("id"));
                            String receiverStr = receiverObj.getString("consignee");
                            receiverStr += " " + receiverObj.getString("phone");
                            receiverStr += " " + receiverObj.getString("address");
                            addressInpView.setText(receiverStr);
                        }
                        Utils.toIntValue(data.getString("del_addr_list_size"), 0);
                        JSONObject item_ = new JSONObject(data.getString("item"));
                        // inventory set here decides the notice text below and limits the plus
                        // button.
                        inventory = Utils.toIntValue(item_.get("inventory"));
                        total = item_.getString("total_amount");
                        itemType = item_.getString("item_type");
                        String videoUrl = "";
                        if (item_.has("video_url"))
                            videoUrl = item_.getString("video_url");
                        // A non-empty video_url hides the photo and shows a Glide-loaded frame in
                        // the video box; otherwise the first photo is shown, or the default
                        // picture when the list is empty.
                        if (Utils.isNullOrEmpty(videoUrl)) {
                            JSONArray photosStr = item_.getJSONArray("photos");
                            if (photosStr.length() > 0) {
                                JSONObject proFirstPhoto = photosStr.getJSONObject(0);
                                String photoUrl = proFirstPhoto.getString("url");
                                loadImage(itemPhotoView, photoUrl);
                            } else {
                                itemPhotoView.setImageResource(R.drawable.def_pic);
                            }
                        } else {
                            itemPhotoView.setVisibility(View.GONE);

                            // load video item photo
                            Glide.with(context).load(videoUrl).into(videoItemView);

                            videoItemBoxView.setVisibility(View.VISIBLE);
                        }

                        itemNameView.setText(item_.getString("title"));
                        // The tag shows the price string passed in the launch intent, not a value
                        // from the server.
                        itemTagView.setText(priceLst);
                        quantityView.setText(quantity + "");

                        // The total appears both in the bill and inside the submit button, and
                        // calculateCartRespHandler keeps both in step.
                        totalTextView.setText(getResources().getString(R.string.money_rmb) + total);
                        submitOrderBtnView.setText(getResources().getString(R.string.submit_order) + "（"
                                + getResources().getString(R.string.money_rmb) + total + "）");

                        // For auctions the markup box starts with the step price. Unless
                        // first_auction is 1 the markup box is shown and the title reads as a
                        // repeat bid. The quantity row is hidden in both cases.
                        if ("auction".equals(itemType)) {
                            auctionStepPrice = item_.getString("auction_step_price");
                            pricePlusView.setText(auctionStepPrice);
                            if (1 != Utils.toIntValue(item_.getString("first_auction"))) {
                                // auction, again...
                                pricePlusWholeBoxView.setVisibility(View.VISIBLE);
                                pageTitleView.setText(getResources().getString(R.string.auction_now_title));
                            } else {
                                // first time for auction
                                pageTitleView.setText(getResources().getString(R.string.begin_auction_title));
                            }
                            priceHeaderView.setText(getResources().getString(R.string.auction_price_last_time));
                            quantityWholeBoxView.setVisibility(View.GONE);
                        } else {
                            pageTitleView.setText(getResources().getString(R.string.buy_now_title));
                        }

                        // Unit price and delivery fee are decoded with Utils.decodeUTF8 only when
                        // present; a missing value is shown as the currency sign followed by
                        // "null".
                        String pu = data.getString("pu");
                        pu = (null != pu) ? Utils.decodeUTF8(pu) : pu;
                        priceTextView.setText(getResources().getString(R.string.money_rmb) + pu);
                        String dfee = data.getString("dfee");
                        dfee = (null != dfee) ? Utils.decodeUTF8(dfee) : dfee;
                        dfeeTextView.setText(getResources().getString(R.string.money_rmb) + dfee);

                        // Inventory tiers: 0 or less opens the short-stock dialog; exactly 1 locks
                        // quantity and hides both buttons; 2 to 50 and above 50 show two different
                        // tips. Example: inventory 30 shows inventory_tip2.
                        if (inventory <= 0) {
                            popupInventoryShortDialog();
                        } else if (1 == inventory) {
                            noticeBarView.setText(getResources().getString(R.string.inventory_tip1));
                            quantityView.setEnabled(false);
                            minusBtnView.setVisibility(View.GONE);
                            plusBtnView.setVisibility(View.GONE);
                        } else if (1 < inventory & inventory <= 50) {
                            noticeBarView.setText(getResources().getString(R.string.inventory_tip2));
                        } else if (50 < inventory) {
                            noticeBarView.setText(getResources().getString(R.string.inventory_tip3));
                        }
                    } else {
                        // Failure path in priority order: a login marker opens the login window, a
                        // validation message is toasted, and otherwise a generic data-not-loaded
                        // toast is shown.
                        String relogged = msg.getData().getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(relogged)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String validationMsg = msg.getData().getString(LesConst.ERROR_MSG);
                        if (!Utils.isNullOrEmpty(validationMsg)) {
                            Toast.makeText(FillOrderActivity.this, validationMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(FillOrderActivity.this,
                                getResources().getString(R.string.DATA_UNLOADED),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {}
            }
        };
        // Only respHandler needs to exist when this thread finishes; the other handlers are
        // assigned below before their own workers can start.
        new PullThread().start();

        // On success the server total t_a replaces total and both labels; a failed reply leaves
        // the previous total on screen.
        calculateCartRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int logicalRespCode = msg.what;
                    Bundle data = msg.getData();
                    if (logicalRespCode == LesConst.YES) {
                        total = data.getString("t_a");
                        totalTextView.setText(getResources().getString(R.string.money_rmb) + total);
                        submitOrderBtnView.setText(getResources().getString(R.string.submit_order) + "（"
                                + getResources().getString(R.string.money_rmb) + total + "）");
                    }
                } catch (Exception e) {}
            }
        };

        // Only a YES reply returns early after building the address list; any other code or an
        // exception falls through to the toast.
        deliAddrOptionsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int logicalRespCode = msg.what;
                    Bundle data = msg.getData();
                    if (logicalRespCode == LesConst.YES) {
                        String delAddrsData = data.getString("del_addr_list");
                        parseDelivAddrsData(delAddrsData);
                        return;
                    }
                } catch (Exception e) {}

                Toast.makeText(FillOrderActivity.this,
                    getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            }
        };

        // The chosen address id is the first VALUE_SP-separated field of del_addr; the loading
        // dialog is cancelled first, whatever the outcome.
        pickDeliAddrHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                loadingDialog.cancel();

                try {
                    int logicalRespCode = msg.what;
                    Bundle data = msg.getData();
                    if (logicalRespCode == LesConst.YES) {
                        String addrData = data.getString("del_addr");
                        String[] addrParts = addrData.split(LesConst.VALUE_SP);
                        deliveryAddressId = Utils.toLongValue(addrParts[0]);
                        return;
                    }
                } catch (Exception e) {}

                Toast.makeText(FillOrderActivity.this,
                    getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            }
        };

        // On success orderId is kept for the result page. A total of zero or less (e.g. "0.00")
        // skips payment and goes straight to OrderSubmittedActivity; any positive total opens the
        // pay panel.
        postHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    if (null != progressDialog && progressDialog.isShowing()) { progressDialog.cancel(); }

                    Bundle data = msg.getData();
                    if (msg.what == LesConst.YES) {
                        orderId = data.getString("order_id");

                        if (Utils.toDoubleValue(total) <= 0) {
                            // no money item
                            goToNextPage(null);
                        } else {
                            // go to pay panel
                            popupPayWindow();
                        }
                    } else {
                        // Failure priority: login marker, then a server error message, then a
                        // no-connection toast.
                        String relogged = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(relogged)) {
                            popupLoginWindow(null);
                            return;
                        }

                        String serverErrorMsg = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(serverErrorMsg)) {
                            Toast.makeText(FillOrderActivity.this,
                                serverErrorMsg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(FillOrderActivity.this,
                            getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(FillOrderActivity.this,
                        getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // After the SDK returns, the server is asked to confirm the payment; the SDK result string
        // in msg.obj is not inspected for SDK_PAY_FLAG.
        alipayHandler = new MessageHandler() {
            @SuppressWarnings("unused")
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG: {
                            scanAlipay();
                            break;
                        }
                        case SDK_CHECK_FLAG: {
                            Toast.makeText(FillOrderActivity.this,
                                "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e) {}
            }
        };

        // A YES reply carries the signed order to alipaySigned; any other code shows the
        // signing-failed toast.
        alipaySignHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int logicalRespCode = msg.what;
                    Bundle data = msg.getData();
                    if (logicalRespCode == LesConst.YES) {
                        alipaySigned(data);
                        return;
                    }

                    Toast.makeText(FillOrderActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {}
            }
        };

        // Handles one Alipay server check. An empty payment record, a non-YES code or any
        // exception schedules another check while the counter is under the limit. A record with
        // fields 1 and 3 differing shows the warning dialog, whose button closes the activity;
        // matching fields open the result page.
        alipayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int logicalRespCode = msg.what;
                    Bundle data = msg.getData();
                    if (logicalRespCode == LesConst.YES) {
                        String paymentData = data.getString("payment");
                        if (Utils.isNullOrEmpty(paymentData)) {
                            // retry checks up to max
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes)
                                rescanAlipay();
                        } else {
                            String[] paymentParts = paymentData.split(LesConst.VALUE_SP);
                            // Fields are split on VALUE_SP, so a record with fewer than four
                            // fields throws here and lands in the catch, which schedules another
                            // check.
                            if (!paymentParts[1].equals(paymentParts[3])) {
                                // 唯一真实性校验
                                AlertDialog dialog = new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：sample_support")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                FillOrderActivity.this.finish();
                                            }
                                        })
                                        .show();
                                return;
                            }

                            goToNextPage(null);
                        }
                    } else {
                        if (alipayRespCheckedTimes < maxPayRespCheckTimes)
                            rescanAlipay();
                    }

                } catch (Exception e) {
                    if (alipayRespCheckedTimes < maxPayRespCheckTimes)
                        rescanAlipay();
                }
            }
        };

        // Same polling and field 1 versus field 3 check as the Alipay handler, but driven by
        // initialPayId.
        wechatpayRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    int logicalRespCode = msg.what;
                    Bundle data = msg.getData();
                    if (logicalRespCode == LesConst.YES) {
                        String paymentData = data.getString("payment");
                        if (Utils.isNullOrEmpty(paymentData)) {
                            // 检查超过后，不再等待，等待用户自主确认
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes)
                                rescanWechatpay();
                        } else {
                            String[] paymentParts = paymentData.split(LesConst.VALUE_SP);
                            if (!paymentParts[1].equals(paymentParts[3])) {
                                // 唯一真实性校验
                                AlertDialog dialog = new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：sample_support")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                FillOrderActivity.this.finish();
                                            }
                                        })
                                        .show();
                                return;
                            }

                            // Several queued checks can each return a valid record; newOrderSaved
                            // lets only the first one open the result page.
                            if (newOrderSaved == 0) {
                                newOrderSaved = 1;

                                goToNextPage(null);
                            }
                        }
                    } else {
                        if (wechatpayRespCheckedTimes < maxPayRespCheckTimes)
                            rescanWechatpay();
                    }
                } catch (Exception e) {
                    if (wechatpayRespCheckedTimes < maxPayRespCheckTimes)
                        rescanWechatpay();
                }
            }
        };

        // Created after PullThread starts, but before respHandler can cancel it.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    }

    /**
     * Runs pullData off the UI thread and always posts the message, even when the request threw,
     * so respHandler still runs and dismisses the loading dialog.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();

            pullData(msg);

            respHandler.sendMessage(msg);
        }
    }

    /**
     * Asks PrepareOrderWS for the item, price parts and default address. The LinkedHashMap sends
     * pro_id before addr_id, and addr_id is "0" when no address was passed.
     */
    private void pullData(Message msg) {
        String respData = "";
        Map<String, String> parms = new LinkedHashMap<String, String>();
        parms.put("pro_id", proId);
        parms.put("addr_id", deliveryAddressId + "");

        try {

            respData = new PrepareOrderWS().request(context, parms);

            // If the request throws, the message is left unfilled and the exception is only
            // printed.
            MsgWrapper.wrap(respData, msg);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Each quantity or markup change starts a new thread; replies are not ordered, so the total
     * shown is from whichever reply arrives last.
     */
    class CalculateCartThread extends Thread {
        public void run() {
            Message msg = new Message();

            pullCalculateCartData(msg);

            calculateCartRespHandler.sendMessage(msg);
        }
    }

    /**
     * Reads quantity and pricePlus when the thread runs, so it uses the values set just before the
     * thread was started.
     */
    private void pullCalculateCartData(Message msg) {
        String respData = "";
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("pro_id", proId + "");
        parms.put("quantity", quantity + "");
        parms.put("price_plus", pricePlus);

        try {

            respData = new CalculateCartWS().request(context, parms);

            MsgWrapper.wrap(respData, msg);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    //////////////////////////////////////////////
    // alipay ///////////////////////////
    //////////////////////////////////////////////

    private void alipay() {
        // Without an item id there is nothing to pay for, and confirming the dialog closes the
        // activity.
        if( TextUtils.isEmpty(proId)) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要选择商品")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            finish();
                        }
                    }
                    ).show();
            return;
        }
        // 通过信息确定产品
        final Map<String, String> orderInfo = getAlipayOrderInfo(); // 订单信息

        // Signing happens on the server; the reply continues in alipaySignHandler and then
        // alipaySigned.
        alipaySign(orderInfo);
    }

    /**
     * create the order info. 创建订单信息
     */
    private Map<String, String> getAlipayOrderInfo() {
        // The pc code packs item, quantity and markup. Example: proId "123", quantity 2 and
        // pricePlus "0" give "secondhand123_2_0".
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("subject", subject);
        parms.put("pc", "secondhand" + proId + "_" + quantity + "_" + pricePlus);

        return parms;
    }

    /**
     * Posts the order info to CheckoutAlipaySignWS on a new thread and hands the wrapped reply to
     * alipaySignHandler.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {

        Thread signThread = new Thread() {
            public void run() {
                String respData = new CheckoutAlipaySignWS().request(context, orderInfoMap);

                Message msg = new Message();
                MsgWrapper.wrap(respData, msg);

                alipaySignHandler.sendMessage(msg);
            }
        };

        signThread.start();
    }

    /**
     * Needs both order_info and payment_id from the signing reply; paymentId is kept because
     * scanAlipay asks the server about it.
     */
    private void alipaySigned(Bundle data) {
        final String orderInfo = data.getString("order_info");
        paymentId = data.getString("payment_id");

        if(Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask is built on the worker thread, and pay() blocks until the Alipay flow
                // ends before its result is posted as SDK_PAY_FLAG.
                PayTask alipay = new PayTask(FillOrderActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(orderInfo, true);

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

    /**
     * One server check of the Alipay payment on the shared executor; the reply goes to
     * alipayRespHandler, which decides whether to check again.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    // 检查是否确实支付成功，避免收方账号被更改
                    String respData = new CheckoutAlipaySynNoticeWS().request(context, paymentId);

                    Message msg = new Message();
                    MsgWrapper.wrap(respData, msg);

                    alipayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Delays the next check by 2000 ms and counts it at once. Example: after the 150th call the
     * counter is 150, so the handlers schedule no more; with the first scan that makes at most 151
     * requests. The Handler binds to the calling thread's looper, and the callers are the reply
     * handlers.
     */
    private void rescanAlipay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 检查是否确实支付成功，避免收方账号被更改
                scanAlipay();
            }
        }, 2000);
        alipayRespCheckedTimes++;
    }

    /** call back */
    @Override
    public void alipayClicked() {
        alipay();
    }

    //////////////////////////////////////////////
    // wechat pay ////////////////////////////
    //////////////////////////////////////////////

    /** call back */
    @Override
    public void wechatpayClicked() {
        // Builds the pay page URL from the string resource plus item, payer, pay id, quantity and
        // markup. Example: proId "123", quantity 2 and pricePlus "0" end the query with
        // item_id=123 … quantity=2&price_plus=0.
        String link = getResources().getString(R.string.wechat_pay_web_link) + "?item_id=" + proId
                + "&pay_type=order&payer_id=" + AppConst.userState.getUserId() + "&pay_id="
                + initialPayId + "&quantity=" + quantity + "&price_plus=" + pricePlus;

        Bundle data = new Bundle();
        data.putString("url", link);
        data.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtras(data);
        startActivity(intent);

        // Polling starts as soon as the web page opens, while the user is still paying there.
        scanWechatpay();
    }

    /**
     * Asks CheckoutWechatpaySynNoticeWS about initialPayId, the pay id from the order-preparation
     * reply, not the Alipay paymentId.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    // 检查是否确实支付成功
                    String respData = new CheckoutWechatpaySynNoticeWS().request(context, initialPayId);

                    Message msg = new Message();
                    MsgWrapper.wrap(respData, msg);

                    wechatpayRespHandler.sendMessage(msg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Same 2000 ms delay and counting as rescanAlipay, with its own counter.
     */
    private void rescanWechatpay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 检查是否确实支付成功，避免收方账号被更改
                scanWechatpay();
            }
        }, 2000);
        wechatpayRespCheckedTimes++;
    }

    //////////////////////////////////////////////
    // end of wechat pay /////////////////////
    //////////////////////////////////////////////

    private void save() {
        // The worker starts before progressDialog is created; postHandler checks for null and
        // isShowing, so a very fast reply does not fail.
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

    @SuppressWarnings("deprecation")
    private void pushData(Message msg) {
        String respData = "";
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("pro_id", proId);
        parms.put("quantity", postData.getString("quantity"));
        parms.put("price_plus", postData.getString("price_plus"));
        parms.put("deliver_way", postData.getString("deliver_way"));
        parms.put("pay_way", postData.getString("pay_way"));
        parms.put("deliver_time", postData.getString("deliver_time"));
        parms.put("delivery_address_id", postData.getString("delivery_address_id"));
        parms.put("note", postData.getString("note"));

        try {

            respData = new SaveOrderWS().request(context, parms);

            MsgWrapper.wrap(respData, msg);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * load delivery address
     */
    private void pullDeliveryAddrs() {
        // Fetches the user's saved addresses for the picker. sendMessage is inside the try, so a
        // request that throws posts no reply and no toast.
        new Thread() {
            public void run() {
                String respData = "";
                Message msg = new Message();

                try {

                    respData = new ShowUserDeliveryAddrWS().request(context, null);

                    MsgWrapper.wrap(respData, msg);

                    deliAddrOptionsHandler.sendMessage(msg);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * parse delivery addresses list
     */
    private void parseDelivAddrsData(String addrsData) {
        // With no saved addresses the user is told so, and the pick button is hidden for the rest
        // of the screen's life.
        if (Utils.isNullOrEmpty(addrsData)) {
            Toast.makeText(FillOrderActivity.this,
                    getResources().getString(R.string.empty_addrs), Toast.LENGTH_SHORT).show();
            pickDeliveryAddrView.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout popupInnerBox = (LinearLayout) inflater.inflate(R.layout.popup_inner_box, null);
        LinearLayout closePopupInnerWrapper = (LinearLayout) popupInnerBox.findViewById(R.id.closePopupInnerWrapper);
        closePopupInnerWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delAddrsDialogView.cancel();
            }
        });

        LinearLayout popupListView = (LinearLayout) popupInnerBox.findViewById(R.id.popupList);

        // Addresses are split on OBJECT_SP and their fields on VALUE_SP. Index 0 is the id, 1 the
        // name, 2 the phone, and 3 to 6 location parts; each row needs at least seven fields.
        String[] delAddrsListUnits = addrsData.split(LesConst.OBJECT_SP);
        for (String delAddrsListUnit : delAddrsListUnits) {
            String[] delAddrsListUnitValues = delAddrsListUnit.split(LesConst.VALUE_SP);
            View addrItem_ = inflater.inflate(R.layout.delivery_addr_item, null);
            ToggleButton deliveryAddrChkTagView = (ToggleButton) addrItem_.findViewById(R.id.deliveryAddrChk);
            // The id travels on the toggle's tag so toggleListener can load that address.
            deliveryAddrChkTagView.setTag(delAddrsListUnitValues[0]);
            deliveryAddrChkTagView.setOnCheckedChangeListener(toggleListener);

            TextView receiverNameView = (TextView) addrItem_.findViewById(R.id.receiverName);
            // Each label keeps its layout text as a prefix and appends the decoded value.
            receiverNameView.setText(receiverNameView.getText() + Utils.decodeUTF8(delAddrsListUnitValues[1]));
            TextView receiverPhoneView = (TextView) addrItem_.findViewById(R.id.receiverPhone);
            receiverPhoneView.setText(receiverPhoneView.getText() + Utils.decodeUTF8(delAddrsListUnitValues[2]));

            TextView locInfoView = (TextView) addrItem_.findViewById(R.id.locInfo);
            String locInfoStr = Utils.decodeUTF8(delAddrsListUnitValues[3]);
            String addrStr = Utils.decodeUTF8(delAddrsListUnitValues[4]);
            // Part 4 is appended only when it differs from part 3, and parts 5 and 6 only when
            // non-empty. Example: parts "A", "A", "B", "" give "AB".
            if (!locInfoStr.equals(addrStr)) locInfoStr += addrStr;
            addrStr = Utils.decodeUTF8(delAddrsListUnitValues[5]);
            if (!Utils.isNullOrEmpty(addrStr)) locInfoStr += addrStr;
            addrStr = Utils.decodeUTF8(delAddrsListUnitValues[6]);
            if (!Utils.isNullOrEmpty(addrStr)) locInfoStr += addrStr;
            locInfoView.setText(locInfoView.getText() + locInfoStr);

            popupListView.addView(addrItem_);
        }

        // Kept in delAddrsDialogView so the pick button can reopen it without another request.
        delAddrsDialogView = new CommonDialog(context, popupInnerBox);
        delAddrsDialogView.show();
    }

    /**
     * Fetches one address by id on a worker and shows the loading dialog, which
     * pickDeliAddrHandler cancels. As in pullDeliveryAddrs, a thrown request posts no reply.
     */
    private void pullDeliveryAddr(final String delAddId) {
        new Thread() {
            public void run() {
                String respData = "";
                Message msg = new Message();

                try {

                    respData = new ShowDeliveryAddrWS().request(context, delAddId);

                    MsgWrapper.wrap(respData, msg);

                    pickDeliAddrHandler.sendMessage(msg);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }.start();

        // Replaces the loadingDialog reference; pickDeliAddrHandler cancels whichever dialog the
        // field holds when it runs.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    }

    /**
     * Only a toggle turning on picks an address: the list closes and that address is loaded.
     * Turning one off, including the reset done when the list reopens, does nothing.
     */
    private CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {

        @SuppressWarnings("unused")
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                delAddrsDialogView.cancel();

                String delAddId = compoundButton.getTag().toString();
                pullDeliveryAddr(delAddId);
            }
        }
    };

    /**
     * One listener for every clickable view, dispatched by view id.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @SuppressWarnings({ "deprecation", "unused" })
        @Override
        public void onClick(View view) {
            if (R.id.backBtnBox == view.getId()) {
                // back
                back();
            } else if (R.id.submitOrderBtn == view.getId()) {
                // submit
                if (0 == deliveryAddressId) {
                    Toast.makeText(FillOrderActivity.this, "请填写收货地址", Toast.LENGTH_SHORT).show();

                    // 无地址
                    setAddress();
                    return;
                }

                String ns = deliveryNoteView.getText().toString().trim();

                // Quantity is read again from the text, so an edit that still has focus is
                // counted. For auctions the hidden box still holds the quantity set when the form
                // loaded.
                quantity = Utils.toIntValue(quantityView.getText().toString().trim());
                if (quantity <= 0) {
                    Toast.makeText(FillOrderActivity.this, "商品数量无效", Toast.LENGTH_SHORT).show();
                    quantityView.requestFocus();
                    return;
                }

                // Delivery way, pay way and delivery time are fixed LesConst codes; only address,
                // note, quantity and markup come from the form.
                postData = new Bundle();
                postData.putString("deliver_way", LesConst.DELIVERY + "");
                postData.putString("pay_way", LesConst.PAY_ONLINE + "");
                postData.putString("deliver_time", LesConst.OTHER + "");
                postData.putString("delivery_address_id", FillOrderActivity.this.deliveryAddressId + "");
                postData.putString("note", ns);
                postData.putString("quantity", quantity + "");
                postData.putString("price_plus", pricePlus);

                save();
            } else if (R.id.minusBtn == view.getId()) {
                // minus
                LinearLayout layout = (LinearLayout) view.getParent();
                EditText q = (EditText) layout.findViewById(R.id.quantity);
                int quantity = Utils.toIntValue(q.getText());
                if (quantity > 1) {
                    quantity--;
                    q.setText(quantity + "");
                }
                FillOrderActivity.this.quantity = quantity;
                new CalculateCartThread().start();
            } else if (R.id.plusBtn == view.getId()) {
                // plus
                LinearLayout layout = (LinearLayout) view.getParent();
                EditText q = (EditText) layout.findViewById(R.id.quantity);
                int quantity = Utils.toIntValue(q.getText());
                if (quantity < inventory)
                    quantity++;
                else
                    Toast.makeText(FillOrderActivity.this, "库存不足", Toast.LENGTH_SHORT).show();
                q.setText(quantity + "");
                FillOrderActivity.this.quantity = quantity;
                new CalculateCartThread().start();
            } else if (R.id.minusPricePlusBtn == view.getId()) {
                // minus auction step price
                LinearLayout layout = (LinearLayout) view.getParent();
                EditText q = (EditText) layout.findViewById(R.id.pricePlus);
                int quantity = Utils.toIntValue(q.getText());
                if (quantity > 1) {
                    quantity--;
                    q.setText(quantity + "");
                }

                pricePlus = quantity + "";

                new CalculateCartThread().start();
            } else if (R.id.plusPricePlusBtn == view.getId()) {
                // plus auction step price
                LinearLayout layout = (LinearLayout) view.getParent();
                // Raises the whole-number markup by one with no upper bound, stores it in
                // pricePlus and recalculates.
                EditText q = (EditText) layout.findViewById(R.id.pricePlus);
                int quantity = Utils.toIntValue(q.getText());
                quantity++;
                q.setText(quantity + "");

                pricePlus = quantity + "";

                new CalculateCartThread().start();
            } else if (R.id.addressInpBox == view.getId()
                    || R.id.addressInp == view.getId()) {
                setAddress();
            } else if (R.id.pickDeliveryAddr == view.getId()) {
                if (null != delAddrsDialogView) {
                    delAddrsDialogView.show();
                    LinearLayout delListView = (LinearLayout) delAddrsDialogView.findViewById(R.id.popupList);
                    int num = delListView.getChildCount();
                    for (int n = 0; n < num; n++) {
                        View t = delListView.getChildAt(n);
                        ToggleButton toggleView = (ToggleButton) t.findViewById(R.id.deliveryAddrChk);
                        toggleView.setChecked(false);
                    }
                } else {
                    pullDeliveryAddrs();
                }
            }
        }
    };

    /**
     * Opens the address screen with the item and current address id; a null proId is sent as the
     * text "null". This activity stays open behind it.
     */
    private void setAddress() {
        final Bundle data = new Bundle();
        data.putString("pro_id", proId + "");
        data.putString("addr_id", deliveryAddressId + "");

        Intent intent = new Intent(FillOrderActivity.this, SetOrderAddressActivity.class);
        intent.putExtras(data);
        startActivity(intent);
    }

    /** inventory is short dialog */
    private void popupInventoryShortDialog() {
        // A new view is inflated on every call, but only the first one is used, because the dialog
        // is created once.
        View confirmDialog = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        if ( null == inventoryShortDialogView ) inventoryShortDialogView = new CommonDialog(context, confirmDialog);

        TextView t = (TextView) inventoryShortDialogView.findViewById(R.id.tipText);
        t.setText(getResources().getString(R.string.inventory_short_tip));

        t = (TextView) inventoryShortDialogView.findViewById(R.id.confirmDialogBtn);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inventoryShortDialogView.cancel();
            }
        });

        inventoryShortDialogView.show();
    }

    /** call back */
    @SuppressWarnings("unused")
    private void popuCancelComfirmDialog() {
        // As with the short-stock dialog, only the first inflated view is used; confirming closes
        // the dialog and goes back.
        View confirmDialog = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (null == cancelComfirmDialogView) cancelComfirmDialogView = new CommonDialog(context, confirmDialog);

        TextView t = (TextView) cancelComfirmDialogView.findViewById(R.id.tipText);
        t.setText(getResources().getString(R.string.quit_order_notice));

        t = (TextView) cancelComfirmDialogView.findViewById(R.id.actCancel);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelComfirmDialogView.cancel();
            }
        });

        t = (TextView) cancelComfirmDialogView.findViewById(R.id.actConfirm);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelComfirmDialogView.cancel();

                back();
            }
        });

        cancelComfirmDialogView.show();
    }

    /**
     * Opens the submitted-order page for orderId and closes this screen so Back does not return to
     * the filled form. new_status is added only when a status is given, e.g. the unpaid code when
     * the pay panel is closed.
     */
    private void goToNextPage(String orderStatus) {
        Bundle data = new Bundle();
        data.putString("order_id", orderId);
        if (!Utils.isNullOrEmpty(orderStatus)) data.putString("new_status", orderStatus);
        Intent intent = new Intent(FillOrderActivity.this, OrderSubmittedActivity.class);
        intent.putExtras(data);
        startActivity(intent);

        finish();
    }

    /**
     * Shows the payment choices full screen; each option runs its callback before cancelling the
     * panel, and closing it opens the result page with the order marked unpaid.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void popupPayWindow() {
        View payPanel = LayoutInflater.from(context).inflate(R.layout.pay_options_panel, null);
        payDialogView = new FullScreenDialog(context, payPanel);

        Window w = payDialogView.getWindow();
        // Gravity.FILL stretches the dialog window over the whole screen.
        w.setGravity(Gravity.FILL);

        TextView closePayPanelBtnView = (TextView) payPanel.findViewById(R.id.closeBtn);
        closePayPanelBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextPage(LesConst.ORDER_UNPAY + "");
            }
        });

        RelativeLayout alipayWrapper = (RelativeLayout) payPanel.findViewById(R.id.alipayWrapper);
        alipayWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alipayClicked();
                payDialogView.cancel();
            }
        });

        RelativeLayout wechatWrapper = (RelativeLayout) payPanel.findViewById(R.id.wechatWrapper);
        wechatWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatpayClicked();
                payDialogView.cancel();
            }
        });

        payDialogView.show();
    }

}
