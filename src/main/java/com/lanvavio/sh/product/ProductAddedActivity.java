/*
 * Shows the page that follows a product post and sells add-on services for that product: contact
 * details, a guarantee, a top placement and a hot placement. The page also links to other screens.
 * Button and dialog clicks all go through activityListener, which stores the chosen option in
 * optType. That is shared state: the payment methods and save() read it later. Payment goes
 * through the Alipay SDK or a WeChat web page. The server's sync-notice endpoint is then polled
 * every 2000 ms, up to maxPayRespCheckTimes times; on a confirmed payment, save() sends the
 * request matching optType. Worker threads do the network calls and return results as Messages to
 * Handlers that onCreate assigns.
 */
package com.lanvavio.sh.product;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.AboutShopActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.webservice.endpoint.pay.CheckoutPrepayWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySignWS;
import com.lanvavio.sh.webservice.endpoint.pay.ali.CheckoutAlipaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.pay.wechat.CheckoutWechatpaySynNoticeWS;
import com.lanvavio.sh.webservice.endpoint.product.HotShWS;
import com.lanvavio.sh.webservice.endpoint.product.SaveContactInfoWS;
import com.lanvavio.sh.webservice.endpoint.product.SaveGuaranteeInfoWS;
import com.lanvavio.sh.webservice.endpoint.product.TopShWS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Overrides the base activity's hooks popupTopItemComfirmDialog, popupHotItemComfirmDialog,
 * alipayClicked and wechatpayClicked. Its flow runs dialog option, then pay window, then payment,
 * then status poll, then save().
 */
public class ProductAddedActivity extends ActivityBase {

    /**
     * checkout page handler&ws definition
     **/
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Message codes for alipayHandler. SDK_PAY_FLAG (1) is sent once PayTask returns and starts
     * status polling. SDK_CHECK_FLAG (2) is only handled by showing msg.obj in a toast.
     */
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Caps the status polls for each payment channel. With the 2000 ms delay in the rescan
     * methods, 150 polls span about 150 × 2 s = 300 s after the first check.
     */
    private static final int maxPayRespCheckTimes = 150;
    /**
     * These counters are static, so they belong to the class rather than to one activity and keep
     * their count across instances while the process lives. In this class only rescanAlipay and
     * rescanWechatpay change them.
     */
    private static int wechatpayRespCheckedTimes = 0;
    private static int alipayRespCheckedTimes = 0;

    /**
     * save() creates and shows this loading dialog. The hot, top, guarantee and post handlers each
     * cancel it when their reply arrives, after checking that it is non-null and showing.
     */
    public Dialog progressDialog;
    /**
     * The activity itself, kept as a Context for web-service requests and for dialogs built inside
     * listeners and worker-thread callbacks.
     */
    private final Context context = this;
    /**
     * A pool of 10 threads, used only by scanAlipay and scanWechatpay. Each poll is submitted as
     * its own task.
     */
    private ExecutorService payTaskExecutorService = Executors.newFixedThreadPool(10);

    /**
     * views
     **/
    private ImageView closeBtnView;
    /**
     * Tab headers, paired with the tab1Box to tab4Box views below. The tab branches of
     * activityListener keep exactly one header red and exactly one box visible.
     */
    private TextView tab1View;
    private TextView tab2View;
    private TextView tab3View;
    private TextView tab4View;

    /**
     * onCreate builds the contacts dialog, so it already exists when checkContacts and alipay read
     * its EditTexts.
     */
    private CommonDialog addItemContactsDialogView;
    private Button addContactBtnView;
    private Button guaranteeBtnView;

    private Button topBtnView;
    private Button hotBtnView;

    private CommonDialog addItemPromsDialogView;
    private Button newItemBtnView;
    private Button postBtnView;

    private TextView manItemsBtnView;
    private Button buyMemberBtnView;
    private Button openShopBtnView;
    private Button viewItemBtnView;

    private LinearLayout tab1BoxView;
    private LinearLayout tab2BoxView;
    private LinearLayout tab3BoxView;
    private LinearLayout tab4BoxView;

    /**
     * Each dialog is built the first time its popup method runs and is reused afterwards, so typed
     * text and view state stay between openings.
     */
    private CommonDialog contactsComfirmDialogView;
    private CommonDialog addGuaranteeDialogView;
    private CommonDialog topItemComfirmDialogView;
    private CommonDialog hotItemComfirmDialogView;

    /**
     * popup window data
     **/
    private long proId = 0;
    /**
     * These flags and the price come from string extras in onCreate. Missing values fall back to 0
     * or "", which counts as no membership, no shop and no verification.
     */
    private int isAdderBizMember = 0;
    private int isAdderBizMembershipExpired = 0;
    private int isShop = 0;
    private int isShopExpired = 0;
    private int userNameVerified = 0;
    /**
     * Price text shown on the pay button. It is also sent as the "ta" order field when no optType
     * has been chosen.
     */
    private String addContactPrice = "";
    /**
     * Pay id returned by the prepay request. wechatpayClicked will not continue while it is null
     * or empty, and scanWechatpay polls with it.
     */
    private String initialPayId = null;
    /**
     * Set from the sign response in alipaySigned; scanAlipay polls the Alipay sync-notice endpoint
     * with it.
     */
    public String paymentId = "";
    /**
     * Order subject placed in every map sent to the signing service.
     */
    public String subject = "二手集增值服务费";
    /**
     * Contact values with every space removed. checkContacts fills all three (alipay refills phone
     * and weixin), and pushData sends them.
     */
    String qqSave = "";
    String weixinSave = "";
    String phoneSave = "";
    /**
     * Set to 1 only when guaranteeProHandler gets a success. After that, the guaranteeBtn branch
     * ignores further clicks.
     */
    int guaranteePayed = 0;


    /**
     * pop-up listener relative
     **/
    private View.OnClickListener activityListener = new View.OnClickListener() {
        // Single click dispatcher for the page buttons and for every dialog option. It branches on
        // the view id, so a view reacts here only if its id matches one of these branches.
        @Override
        public void onClick(View view) {
            // The close button and goHomeBtn do the same thing: open TabMainActivity with the
            // "tab" extra set to "tab0".
            if (R.id.closeBtn == view.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab0");
                Intent intent = new Intent(ProductAddedActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.postBtn == view.getId()) {
                // Clears AppConst.proEditState before opening AddProductActivity with add_tip set
                // to "1".
                AppConst.proEditState.clear();
                Bundle bundle = new Bundle();
                bundle.putString("add_tip", "1");
                Intent intent = new Intent(ProductAddedActivity.this, AddProductActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.manItemsBtn == view.getId()) {
                Intent intent = new Intent(ProductAddedActivity.this, MyProductsActivity.class);
                startActivity(intent);
            } else if (R.id.goHomeBtn == view.getId()) {
                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab0");
                Intent intent = new Intent(ProductAddedActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.buyMemberBtn == view.getId()) {
                Intent intent = new Intent(ProductAddedActivity.this, OpenMembershipActivity.class);
                startActivity(intent);
            } else if (R.id.openShopBtn == view.getId()) {
                Intent intent = new Intent(ProductAddedActivity.this, AboutShopActivity.class);
                startActivity(intent);
            } else if (R.id.viewItemBtn == view.getId()) {
                Bundle bundle = new Bundle();
                // proId is passed as a decimal string. It is 0 when the page was opened without a
                // pro_id extra.
                bundle.putString("pro_id", "" + proId);
                Intent intent = new Intent(ProductAddedActivity.this, ProductActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.topBtn == view.getId()) {
                (new PullPrepayThread()).start();
                // A new prepay request runs alongside the dialog, so a fresh initialPayId can
                // reach prepayRespHandler before the user pays. The same happens for hot and
                // guarantee.
                popupTopItemComfirmDialog("" + proId);
            } else if (R.id.hotBtn == view.getId()) {
                (new PullPrepayThread()).start();
                popupHotItemComfirmDialog("" + proId);
            } else if (R.id.addContactBtn == view.getId()) {
                // A null optType marks the contacts purchase. save() then falls through to
                // saveProContacts, the Alipay order carries the price as "ta", and the WeChat link
                // uses pay_type=addcontact.
                optType = null;

                popupAddItemContactsDialog();
            } else if (R.id.guaranteeBtn == view.getId()) {
                // A guarantee that is already paid makes the button inert, so no second prepay or
                // dialog is started.
                if (guaranteePayed == 1) {
                    return;
                }

                (new PullPrepayThread()).start();
                popupGuaranteeDialog();
            } else if (R.id.payNow == view.getId()) {
                // payNow and saveInfo both require at least one contact. payNow then opens the pay
                // window; saveInfo, the free option, saves directly without payment.
                if (!checkContacts()) {
                    return;
                }

                popupPayWindow();
            } else if (R.id.saveInfo == view.getId()) {
                if (!checkContacts()) {
                    return;
                }

                save();
            } else if (R.id.opt1 == view.getId() || R.id.opt2 == view.getId() || R.id.opt3 == view.getId() || R.id.opt4 == view.getId()) {
                // optId is the product id string that popupTopItemComfirmDialog stored as the
                // cancel box tag. optType is the tapped option's tag. The dialog is cancelled
                // before the pay window opens.
                optId = topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper).getTag().toString();
                optType = view.getTag().toString();

                topItemComfirmDialogView.cancel();
                popupPayWindow();
            } else if (R.id.hot_opt1 == view.getId() || R.id.hot_opt2 == view.getId() || R.id.hot_opt3 == view.getId() || R.id.hot_opt4 == view.getId()) {
                // Same as the top options: product id from the hot dialog's cancel-box tag, option
                // from the tapped view's tag.
                optId = hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper).getTag().toString();
                optType = view.getTag().toString();

                hotItemComfirmDialogView.cancel();
                popupPayWindow();
            } else if (R.id.guarantee_opt1 == view.getId() || R.id.guarantee_opt2 == view.getId() || R.id.guarantee_opt3 == view.getId() || R.id.guarantee_opt4 == view.getId()) {
                // Guarantee options set only optType and leave optId unchanged. pushGuaranteeData
                // sends proId, not optId.
                optType = view.getTag().toString();

                addGuaranteeDialogView.cancel();
                popupPayWindow();
            }
            /**
             * checkout
             */
            else if (R.id.tab1 == view.getId()) {
                // Selecting a tab turns its header red with the bottom-border background. The
                // other headers get no background and dark grey text, and only the matching box
                // stays visible.
                tab1View.setBackgroundResource(R.drawable.border_bottom_red);
                tab1View.setTextColor(getResources().getColor(R.color.red));
                tab2View.setBackgroundResource(0);
                tab2View.setTextColor(getResources().getColor(R.color.dark_grey));
                tab3View.setBackgroundResource(0);
                tab3View.setTextColor(getResources().getColor(R.color.dark_grey));
                tab4View.setBackgroundResource(0);
                tab4View.setTextColor(getResources().getColor(R.color.dark_grey));

                tab1BoxView.setVisibility(View.VISIBLE);
                tab2BoxView.setVisibility(View.GONE);
                tab3BoxView.setVisibility(View.GONE);
                tab4BoxView.setVisibility(View.GONE);
            } else if (R.id.tab2 == view.getId()) {
                tab2View.setBackgroundResource(R.drawable.border_bottom_red);
                tab2View.setTextColor(getResources().getColor(R.color.red));
                tab1View.setBackgroundResource(0);
                tab1View.setTextColor(getResources().getColor(R.color.dark_grey));
                tab3View.setBackgroundResource(0);
                tab3View.setTextColor(getResources().getColor(R.color.dark_grey));
                tab4View.setBackgroundResource(0);
                tab4View.setTextColor(getResources().getColor(R.color.dark_grey));

                tab2BoxView.setVisibility(View.VISIBLE);
                tab1BoxView.setVisibility(View.GONE);
                tab3BoxView.setVisibility(View.GONE);
                tab4BoxView.setVisibility(View.GONE);
            } else if (R.id.tab3 == view.getId()) {
                tab3View.setBackgroundResource(R.drawable.border_bottom_red);
                tab3View.setTextColor(getResources().getColor(R.color.red));
                tab2View.setBackgroundResource(0);
                tab2View.setTextColor(getResources().getColor(R.color.dark_grey));
                tab1View.setBackgroundResource(0);
                tab1View.setTextColor(getResources().getColor(R.color.dark_grey));
                tab4View.setBackgroundResource(0);
                tab4View.setTextColor(getResources().getColor(R.color.dark_grey));

                tab3BoxView.setVisibility(View.VISIBLE);
                tab2BoxView.setVisibility(View.GONE);
                tab1BoxView.setVisibility(View.GONE);
                tab4BoxView.setVisibility(View.GONE);
            } else if (R.id.tab4 == view.getId()) {
                tab4View.setBackgroundResource(R.drawable.border_bottom_red);
                tab4View.setTextColor(getResources().getColor(R.color.red));
                tab2View.setBackgroundResource(0);
                tab2View.setTextColor(getResources().getColor(R.color.dark_grey));
                tab3View.setBackgroundResource(0);
                tab3View.setTextColor(getResources().getColor(R.color.dark_grey));
                tab1View.setBackgroundResource(0);
                tab1View.setTextColor(getResources().getColor(R.color.dark_grey));

                tab4BoxView.setVisibility(View.VISIBLE);
                tab2BoxView.setVisibility(View.GONE);
                tab3BoxView.setVisibility(View.GONE);
                tab1BoxView.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Reads the three contact fields, trims them and removes every space (" a b " becomes "ab"),
     * then stores them in the *Save fields. It passes if any one is non-empty. If all three are
     * empty it shows a toast, focuses the phone field and returns false.
     */
    private boolean checkContacts() {
        EditText phoneText = (EditText) addItemContactsDialogView.findViewById(R.id.phone);
        EditText weixinText = (EditText) addItemContactsDialogView.findViewById(R.id.weixin);
        EditText qqText = (EditText) addItemContactsDialogView.findViewById(R.id.qq);

        phoneSave = phoneText.getText().toString().trim().replace(" ", "");
        weixinSave = weixinText.getText().toString().trim().replace(" ", "");
        qqSave = qqText.getText().toString().trim().replace(" ", "");

        if (Utils.isNullOrEmpty(phoneSave) && Utils.isNullOrEmpty(weixinSave) && Utils.isNullOrEmpty(qqSave)) {
            Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.contacts_verify_note), Toast.LENGTH_SHORT).show();
            phoneText.requestFocus();

            return false;
        }

        return true;
    }

    @Override
    protected void popupHotItemComfirmDialog(String id) {
        // The layout is inflated on every call but used only when the dialog is first built. Later
        // calls reuse the existing dialog and rebind its listeners.
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_hot_item_box, null);
        if (hotItemComfirmDialogView == null) {
            hotItemComfirmDialogView = new CommonDialog(context, contentView);
        }

        LinearLayout cancelBox = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.closePopupItemHotWrapper);
        // The product id rides on the cancel box as its tag. activityListener reads it back as
        // optId when a hot option is tapped.
        cancelBox.setTag(id);
        cancelBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hotItemComfirmDialogView.cancel();
            }
        });

        // The four options go to activityListener. Its hot_opt branch takes each option's tag as
        // optType, and save() and the payment methods read that later.
        LinearLayout opt1View = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt1);
        opt1View.setOnClickListener(activityListener);
        LinearLayout opt2View = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt2);
        opt2View.setOnClickListener(activityListener);
        LinearLayout opt3View = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt3);
        opt3View.setOnClickListener(activityListener);
        LinearLayout opt4View = (LinearLayout) hotItemComfirmDialogView.findViewById(R.id.hot_opt4);
        opt4View.setOnClickListener(activityListener);

        hotItemComfirmDialogView.show();
    }

    @Override
    protected void popupTopItemComfirmDialog(String id) {
        // Same pattern as the hot dialog. It is built once, and the product id is stored on the
        // cancel box tag for the opt1–opt4 branch of activityListener.
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_top_item_box, null);
        if (topItemComfirmDialogView == null) {
            topItemComfirmDialogView = new CommonDialog(context, contentView);
        }

        LinearLayout cancelBox = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.closePopupItemTopWrapper);
        cancelBox.setTag(id);
        cancelBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topItemComfirmDialogView.cancel();
            }
        });

        LinearLayout opt1View = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt1);
        opt1View.setOnClickListener(activityListener);
        LinearLayout opt2View = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt2);
        opt2View.setOnClickListener(activityListener);
        LinearLayout opt3View = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt3);
        opt3View.setOnClickListener(activityListener);
        LinearLayout opt4View = (LinearLayout) topItemComfirmDialogView.findViewById(R.id.opt4);
        opt4View.setOnClickListener(activityListener);

        topItemComfirmDialogView.show();
    }

    /**
     * Built once and reused. Unlike the top and hot dialogs, no tag is set on its cancel box,
     * because the guarantee branch does not read optId.
     */
    private void popupGuaranteeDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_guarantee_box, null);
        if (addGuaranteeDialogView == null) {
            addGuaranteeDialogView = new CommonDialog(context, contentView);
        }

        LinearLayout cancelBox = (LinearLayout) addGuaranteeDialogView.findViewById(R.id.closePopupItemWrapper);
        cancelBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addGuaranteeDialogView.cancel();
            }
        });

        LinearLayout opt1View = (LinearLayout) addGuaranteeDialogView.findViewById(R.id.guarantee_opt1);
        opt1View.setOnClickListener(activityListener);
        LinearLayout opt2View = (LinearLayout) addGuaranteeDialogView.findViewById(R.id.guarantee_opt2);
        opt2View.setOnClickListener(activityListener);
        LinearLayout opt3View = (LinearLayout) addGuaranteeDialogView.findViewById(R.id.guarantee_opt3);
        opt3View.setOnClickListener(activityListener);
        LinearLayout opt4View = (LinearLayout) addGuaranteeDialogView.findViewById(R.id.guarantee_opt4);
        opt4View.setOnClickListener(activityListener);

        addGuaranteeDialogView.show();
    }

    private void popupAddItemContactsDialog() {
        // Inflated on each call, but used only the first time. onCreate makes that first call, so
        // the dialog and its EditTexts exist from page start.
        final View contentView = LayoutInflater.from(context).inflate(R.layout.popup_pay_item_contacts_box, null);
        if (addItemContactsDialogView == null) {
            addItemContactsDialogView = new CommonDialog(context, contentView);
        }

        LinearLayout cancelBox = (LinearLayout) addItemContactsDialogView.findViewById(R.id.closePopupItemTopWrapper);
        cancelBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItemContactsDialogView.cancel();
            }
        });

        final EditText phoneView = (EditText) addItemContactsDialogView.findViewById(R.id.phone);
        final EditText weixinView = (EditText) addItemContactsDialogView.findViewById(R.id.weixin);
        final EditText qqView = (EditText) addItemContactsDialogView.findViewById(R.id.qq);

        // Each time the phone field loses focus, a yes/no dialog opens. Yes copies the trimmed
        // phone into weixin. No clears weixin only if it currently equals the phone, which undoes
        // an earlier yes but keeps a different WeChat id.
        phoneView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focusable) {
                if (!focusable) {

                    // Reuses the generic confirm_del layout, built once into
                    // contactsComfirmDialogView. Its title and button labels are rewritten every
                    // time.
                    View confirmView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
                    if (contactsComfirmDialogView == null) {
                        contactsComfirmDialogView = new CommonDialog(context, confirmView);
                    }

                    TextView titleView = (TextView) contactsComfirmDialogView.findViewById(R.id.pageTitle);
                    titleView.setText(getResources().getString(R.string.weixin_phone_confirm));

                    TextView cancelView = (TextView) contactsComfirmDialogView.findViewById(R.id.delCancel);
                    cancelView.setText(R.string.action_no);
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (weixinView.getText().toString().trim().equals(phoneView.getText().toString().trim())) {
                                weixinView.setText("");
                            }

                            contactsComfirmDialogView.cancel();
                        }
                    });
                    TextView deleteView = (TextView) contactsComfirmDialogView.findViewById(R.id.delConfirm);
                    deleteView.setText(R.string.action_yes);
                    deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            weixinView.setText(phoneView.getText().toString().trim());

                            contactsComfirmDialogView.cancel();
                        }
                    });

                    contactsComfirmDialogView.show();
                }
            }
        });


        TextView payNowView = (TextView) addItemContactsDialogView.findViewById(R.id.payNow);
        payNowView.setOnClickListener(activityListener);
        TextView saveInfoView = (TextView) addItemContactsDialogView.findViewById(R.id.saveInfo);
        saveInfoView.setOnClickListener(activityListener);

        // Contacts are free with an unexpired shop or a verified name; otherwise the pay button
        // shows the price. For example, addContactPrice "5" gives a label ending in "（ ￥5）". Only
        // one of the two buttons is made visible here.
        if ((isShop == 1 && isShopExpired == 0) || (userNameVerified == 1)) {
            saveInfoView.setText(getResources().getString(R.string.add_free));
            saveInfoView.setVisibility(View.VISIBLE);
        } else {
            payNowView.setText(getResources().getString(R.string.confirm_pay) + "（ ￥" + addContactPrice + "）");
            payNowView.setVisibility(View.VISIBLE);
        }

        addItemContactsDialogView.show();
    }

    /**
     * Applies the purchase chosen by optType. A value starting with "hot", "top" or "guarantee"
     * runs the matching request; null or any other value saves contacts. The request thread starts
     * before the loading dialog is shown, and its handler cancels that dialog.
     */
    private void save() {
        if (optType != null && optType.startsWith("hot")) {
            hotPro();
        } else if (optType != null && optType.startsWith("top")) {
            topPro();
        } else if (optType != null && optType.startsWith("guarantee")) {
            guaranteePro();
        } else {
            saveProContacts();
        }

        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        progressDialog.show();
    }

    /**
     * Runs on a worker thread and sends proId together with the three contacts captured by
     * checkContacts. MsgWrapper.wrap fills msg from the response. If the request throws, the stack
     * trace is printed and msg stays unwrapped, but saveProContacts still sends it to postHandler.
     */
    private void pushData(Message msg) {
        Map<String, String> param = new HashMap<>();
        param.put("pro_id", "" + proId);
        param.put("weixin", weixinSave);
        param.put("phone", phoneSave);
        param.put("qq", qqSave);

        String resp = null;
        try {
            resp = (new SaveContactInfoWS()).request(context, param);
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread and sends proId plus optType, the guarantee option tag. Exceptions
     * are handled as in pushData, and guaranteePro still sends msg to guaranteeProHandler.
     */
    private void pushGuaranteeData(Message msg) {
        Map<String, String> param = new HashMap<>();
        param.put("pro_id", "" + proId);
        param.put("opt_type", optType);

        String resp = null;
        try {
            resp = (new SaveGuaranteeInfoWS()).request(context, param);
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onCreate assigns these handlers, and worker threads send their results through them. Their
     * handleMessage bodies are where the UI is updated.
     */
    private Handler postHandler;
    private Handler prepayRespHandler;

    private Handler alipaySignHandler;
    private Handler alipayRespHandler;
    private Handler wechatpayRespHandler;
    private Handler alipayHandler;

    /**
     * One Alipay status poll. It queries the sync-notice endpoint with paymentId on the pool and
     * hands the wrapped reply to alipayRespHandler, which decides whether to poll again or save.
     */
    private void scanAlipay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String resp = (new CheckoutAlipaySynNoticeWS()).request(context, paymentId);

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
     * Schedules the next poll 2000 ms later on the calling thread's looper and counts it. Callers
     * check the count first. For example, with 149 checks done, one more poll is scheduled and the
     * count reaches 150, so no further rescan happens.
     */
    private void rescanAlipay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanAlipay();
            }
        }, 2000);

        alipayRespCheckedTimes++;
    }

    /**
     * Entry for Alipay. For the contacts purchase (optType null or lacking all three prefixes),
     * phone or WeChat must be filled in; unlike checkContacts, QQ alone is rejected. Add-value
     * options skip that check. Then the order map is built and sent for signing.
     */
    private void alipay() {
        if ((optType == null || !optType.startsWith("hot")) && (optType == null || !optType.startsWith("top")) && (optType == null || !optType.startsWith("guarantee"))) {
            EditText phoneText = (EditText) addItemContactsDialogView.findViewById(R.id.phone);
            EditText weixinText = (EditText) addItemContactsDialogView.findViewById(R.id.weixin);

            phoneSave = phoneText.getText().toString().trim().replace(" ", "");
            weixinSave = weixinText.getText().toString().trim().replace(" ", "");

            if (Utils.isNullOrEmpty(phoneSave) && Utils.isNullOrEmpty(weixinSave)) {
                Toast.makeText(ProductAddedActivity.this, "电话或微信至少填写一种", Toast.LENGTH_SHORT).show();

                if (Utils.isNullOrEmpty(phoneSave)) {
                    phoneText.requestFocus();
                } else {
                    weixinText.requestFocus();
                }

                return;
            }
        }

        Map<String, String> orderInfoMap = getAlipayOrderInfo();
        alipaySign(orderInfoMap);
    }

    /**
     * Always holds the subject. Add-value options add "pc" = optType; the contacts purchase adds
     * "ta" = addContactPrice. Exactly one of pc and ta is present.
     */
    private Map<String, String> getAlipayOrderInfo() {
        Map<String, String> orderInfoMap = new HashMap<>();

        /** product name **/
        orderInfoMap.put("subject", subject);

        if (optType != null) {
            orderInfoMap.put("pc", optType);
        } else {
            orderInfoMap.put("ta", addContactPrice);
        }
        return orderInfoMap;
    }

    /**
     * Runs the signing request on a new thread and delivers the wrapped reply to
     * alipaySignHandler. A successful reply there leads to alipaySigned.
     */
    private void alipaySign(final Map<String, String> orderInfoMap) {
        Thread paySignThread = new Thread() {
            @Override
            public void run() {
                String resp = (new CheckoutAlipaySignWS()).request(context, orderInfoMap);

                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                alipaySignHandler.sendMessage(msg);
            }
        };

        paySignThread.start();
    }

    /**
     * Runs on the handler thread with the sign reply. Both order_info and payment_id must be
     * non-empty. paymentId is stored before PayTask runs because polling starts with it once
     * PayTask returns.
     */
    private void alipaySigned(Bundle bundle) {
        final String orderInfo = bundle.getString("order_info");
        paymentId = bundle.getString("payment_id");

        if (Utils.isNullOrEmpty(orderInfo) || Utils.isNullOrEmpty(paymentId)) {
            Toast.makeText(ProductAddedActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        /** 完整的符合支付宝参数规范的订单信息 **/
        Runnable payRunnable = new Runnable() {

            // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread. Its
            // result string is posted with SDK_PAY_FLAG. alipayHandler starts polling whatever
            // that string says, so the server's answer decides the outcome.
            @Override
            public void run() {
                PayTask alipay = new PayTask(ProductAddedActivity.this);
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
     * Base-class hook for choosing Alipay; it delegates to alipay().
     */
    @Override
    public void alipayClicked() {
        alipay();
    }

    /**
     * Base-class hook for choosing WeChat Pay. It needs a pay id from the prepay request, opens
     * the pay page in WebPageActivity and starts polling at once.
     */
    @Override
    public void wechatpayClicked() {
        if (Utils.isNullOrEmpty(initialPayId)) {
            Toast.makeText(ProductAddedActivity.this, "数据准备中...", Toast.LENGTH_SHORT).show();

            return;
        }

        // Builds the query from the user id and initialPayId. For example, user 7, pay id P1,
        // optType null and proId 42 give "?payer_id=7&pay_id=P1&pay_type=addcontact&item_id=42"
        // after the base link. With optType set, it ends in "&pay_type=addvalue&pc=" plus the
        // option tag.
        String payLink = getResources().getString(R.string.wechat_pay_web_link) + "?payer_id=" + AppConst.userState.getUserId() + "&pay_id=" + initialPayId;

        if (optType == null) {
            payLink += "&pay_type=addcontact&item_id=" + proId;
        } else {
            payLink += "&pay_type=addvalue&pc=" + optType;
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", payLink);
        bundle.putString("title", getResources().getString(R.string.wechatpay_text));
        Intent intent = new Intent(ProductAddedActivity.this, WebPageActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        // The first poll starts as soon as the page is launched. wechatpayRespHandler reschedules
        // every 2000 ms until the payment is confirmed or the cap is reached.
        scanWechatpay();
    }

    /**
     * One WeChat status poll with initialPayId on the pool. The wrapped reply goes to
     * wechatpayRespHandler.
     */
    private void scanWechatpay() {
        payTaskExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String resp = (new CheckoutWechatpaySynNoticeWS()).request(context, initialPayId);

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
     * Same scheduling as rescanAlipay, with its own static counter capped by maxPayRespCheckTimes.
     */
    private void rescanWechatpay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanWechatpay();
            }
        }, 2000);

        wechatpayRespCheckedTimes++;
    }


    /**
     * Asks CheckoutPrepayWS for a new pay id, passing no parameters. Exceptions are printed and
     * leave msg unwrapped.
     */
    private void pullPrepayData(Message msg) {
        String resp = null;

        try {
            resp = (new CheckoutPrepayWS()).request(context, null);
            MsgWrapper.wrap(resp, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each start makes one prepay request and sends the result to prepayRespHandler. onCreate
     * assigns that handler just before the first start.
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
     * Reads the extras, binds the views, builds the contacts dialog, assigns prepayRespHandler and
     * starts the first prepay request. It then assigns the remaining handlers, which are used only
     * by threads started by later clicks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_added);

        Intent intent = getIntent();
        if (intent != null) {
            // Each extra arrives as a string. A missing pro_id yields 0, and missing flags yield
            // 0, which counts as not a member, not a shop and not verified.
            proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0);
            isAdderBizMember = Utils.toIntValue(intent.getStringExtra("isAdderBizMember"), 0);
            isAdderBizMembershipExpired = Utils.toIntValue(intent.getStringExtra("isAdderBizMembershipExpired"), 0);
            isShop = Utils.toIntValue(intent.getStringExtra("isShop"), 0);
            isShopExpired = Utils.toIntValue(intent.getStringExtra("isShopExpired"), 0);
            userNameVerified = Utils.toIntValue(intent.getStringExtra("userNameVerified"), 0);
            addContactPrice = Utils.toStringValue(intent.getStringExtra("addContactPrice"), "");
        }

        /**
         * views initialization
         */
        closeBtnView = (ImageView) findViewById(R.id.closeBtn);
        closeBtnView.setOnClickListener(activityListener);

        // Banner and close-ads views. The close-ads button goes to rootActivityListener, not
        // activityListener.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);

        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        postBtnView = (Button) findViewById(R.id.postBtn);
        postBtnView.setOnClickListener(activityListener);
        /**
         * checkout
         */
        tab1BoxView = (LinearLayout) findViewById(R.id.tab1Box);
        tab1View = (TextView) findViewById(R.id.tab1);
        tab1View.setOnClickListener(activityListener);

        tab2BoxView = (LinearLayout) findViewById(R.id.tab2Box);
        tab2View = (TextView) findViewById(R.id.tab2);
        tab2View.setOnClickListener(activityListener);

        tab3BoxView = (LinearLayout) findViewById(R.id.tab3Box);
        tab3View = (TextView) findViewById(R.id.tab3);
        tab3View.setOnClickListener(activityListener);

        tab4BoxView = (LinearLayout) findViewById(R.id.tab4Box);
        tab4View = (TextView) findViewById(R.id.tab4);
        tab4View.setOnClickListener(activityListener);


        addContactBtnView = (Button) findViewById(R.id.addContactBtn);
        addContactBtnView.setOnClickListener(activityListener);

        guaranteeBtnView = (Button) findViewById(R.id.guaranteeBtn);
        guaranteeBtnView.setOnClickListener(activityListener);

        topBtnView = (Button) findViewById(R.id.topBtn);
        topBtnView.setOnClickListener(activityListener);
        hotBtnView = (Button) findViewById(R.id.hotBtn);
        hotBtnView.setOnClickListener(activityListener);

        manItemsBtnView = (TextView) this.findViewById(R.id.manItemsBtn);
        manItemsBtnView.setOnClickListener(activityListener);
        buyMemberBtnView = (Button) findViewById(R.id.buyMemberBtn);
        buyMemberBtnView.setOnClickListener(activityListener);
        openShopBtnView = (Button) findViewById(R.id.openShopBtn);
        openShopBtnView.setOnClickListener(activityListener);
        viewItemBtnView = (Button) findViewById(R.id.viewItemBtn);
        viewItemBtnView.setOnClickListener(activityListener);

        // Builds and shows the contacts dialog straight away, so addItemContactsDialogView is
        // non-null for checkContacts and alipay.
        popupAddItemContactsDialog();

        // Handles prepay replies. Success stores pay_id as initialPayId. A failure with an
        // ERROR_500 payload shows it as a toast; any other failure, or an exception, opens a
        // dialog whose button finishes the activity.
        prepayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int yesOrNo = msg.what;
                    Bundle bundle = msg.getData();

                    if (yesOrNo == LesConst.YES) {
                        initialPayId = bundle.getString("pay_id");
                    } else {
                        String hintPayload = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(hintPayload)) {
                            Toast.makeText(ProductAddedActivity.this, hintPayload, Toast.LENGTH_SHORT).show();
                        } else {
                            new AlertDialog.Builder(context)
                                    .setTitle("警告")
                                    .setMessage("本次连接不可用，请重新加载")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(context)
                            .setTitle("警告")
                            .setMessage("本次数据加载失败，请重新加载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            }
        };
        new PullPrepayThread().start();

        // The hot, top and guarantee handlers share one shape: cancel the loading dialog from
        // save(), then toast success or a generic connection message. An exception shows a
        // data-unloaded toast.
        hotProHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int yesOrNo = msg.what;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    if (yesOrNo == LesConst.YES) {
                        Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.HOTTED), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        topProHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int yesOrNo = msg.what;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    if (yesOrNo == LesConst.YES) {
                        Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.TOPPED), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Besides the toast, a guarantee success relabels the button and sets guaranteePayed,
        // which makes later guaranteeBtn clicks inert.
        guaranteeProHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int yesOrNo = msg.what;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    if (yesOrNo == LesConst.YES) {
                        Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.guarantee_payed), Toast.LENGTH_SHORT).show();
                        // set button text
                        guaranteeBtnView.setText(getResources().getString(R.string.guarantee_payed));
                        guaranteePayed = 1;
                    } else {
                        Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the contacts save. Success closes the contacts dialog and makes the add button
        // unclickable. On failure, a LOGGED_IN payload is checked first (opens the login window),
        // then ERROR_500 (shown as a toast), then a generic message.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    Bundle bundle = msg.getData();

                    int yesOrNo = msg.what;
                    if (yesOrNo == LesConst.YES) {
                        /** 关闭编辑框 **/
                        addItemContactsDialogView.cancel();

                        addContactBtnView.setText(getString(R.string.contacts_added));
                        addContactBtnView.setClickable(false);
                    } else {
                        // not login
                        String hintPayld = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(hintPayld)) {
                            popupLoginWindow(null);
                            return;
                        }

                        // check result
                        hintPayld = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(hintPayld)) {
                            Toast.makeText(ProductAddedActivity.this, hintPayld, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Any SDK_PAY_FLAG message starts the first Alipay status poll, whatever PayTask returned.
        // Exceptions are swallowed.
        alipayHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case SDK_PAY_FLAG:
                            scanAlipay();
                            break;
                        case SDK_CHECK_FLAG:
                            Toast.makeText(ProductAddedActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // A successful sign reply goes to alipaySigned with its bundle; anything else shows a
        // signature-failure toast.
        alipaySignHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int yesOrNo = msg.what;
                    Bundle orderInfoBundle = msg.getData();

                    if (yesOrNo == LesConst.YES) {
                        alipaySigned(orderInfoBundle);
                    } else {
                        Toast.makeText(ProductAddedActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                }
            }
        };

        // A YES reply with an empty payment means not confirmed yet, so it polls again while under
        // the cap. A non-empty payment is split on LesConst.VALUE_SP and its second and fourth
        // fields are compared: fields a, b, c, b match and run save(), while a mismatch opens a
        // dialog that finishes the activity. Non-YES replies and exceptions also poll again under
        // the cap.
        alipayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int checked = msg.what;
                    Bundle bundle = msg.getData();

                    if (checked == LesConst.YES) {
                        String amountWrapper = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(amountWrapper)) {
                            if (alipayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanAlipay();
                            }
                        } else {
                            // A payment string with fewer than four fields throws here. The catch
                            // below treats that as another reason to poll again.
                            String[] amount = amountWrapper.split(LesConst.VALUE_SP);
                            if (!amount[1].equals(amount[3])) {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：support_demo")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                save();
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

        // Same decision as alipayRespHandler, using the WeChat counter and rescanWechatpay. On a
        // match it also shows a payment-succeeded toast before save().
        wechatpayRespHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int checked = msg.what;
                    Bundle bundle = msg.getData();

                    if (checked == LesConst.YES) {
                        String amountWrapper = bundle.getString("payment");
                        if (Utils.isNullOrEmpty(amountWrapper)) {
                            if (wechatpayRespCheckedTimes < maxPayRespCheckTimes) {
                                rescanWechatpay();
                            }
                        } else {
                            String[] amount = amountWrapper.split(LesConst.VALUE_SP);
                            if (!amount[1].equals(amount[3])) {
                                new AlertDialog.Builder(context)
                                        .setTitle("警告")
                                        .setMessage("本次交易的实际收款账号与商城官方收款账号不一致，请立即报告商城官方客服，微信号：support_demo")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                Toast.makeText(ProductAddedActivity.this, getResources().getString(R.string.paying_succeed), Toast.LENGTH_SHORT).show();
                                save();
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
    }

    /**
     * Contacts request on a new thread. pushData fills the message, which always goes to
     * postHandler.
     */
    private void saveProContacts() {
        Thread reqWs = new Thread() {
            @Override
            public void run() {

                Message msg = new Message();
                pushData(msg);
                postHandler.sendMessage(msg);
            }
        };

        reqWs.start();
    }

    /**
     * Hot request on a new thread. It sends proId as a string plus optType to HotShWS and delivers
     * the wrapped reply to hotProHandler.
     */
    private void hotPro() {
        Thread reqWs = new Thread() {
            @Override
            public void run() {

                String resp = (new HotShWS()).request(context, "" + proId, optType);
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                hotProHandler.sendMessage(msg);
            }
        };

        reqWs.start();
    }

    /**
     * Top request on a new thread. It sends proId and optType to TopShWS and delivers the reply to
     * topProHandler.
     */
    private void topPro() {
        Thread reqWs = new Thread() {
            @Override
            public void run() {

                String resp = (new TopShWS()).request(context, "" + proId, optType);
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);
                topProHandler.sendMessage(msg);
            }
        };

        reqWs.start();
    }

    /**
     * Guarantee request on a new thread. pushGuaranteeData fills the message, which always goes to
     * guaranteeProHandler.
     */
    private void guaranteePro() {
        Thread reqWs = new Thread() {
            @Override
            public void run() {

                Message msg = new Message();
                pushGuaranteeData(msg);
                guaranteeProHandler.sendMessage(msg);
            }
        };

        reqWs.start();
    }
}
