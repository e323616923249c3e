/*
 * Shows the settings page for one shop and fills it from the server. onCreate wires the views to
 * activityListener and reads the shop id from the launching intent. It then starts one of two
 * background threads: with no id, it fetches pre-add data, and only the shop id in that reply is
 * kept; with an id, it fetches the shop record, which readResults unpacks into the views. Each
 * thread fills a Message off the main thread and hands it to its own handler, which closes the
 * loading dialog before acting on the reply. After that, clicks switch between four tab boxes or
 * open other screens, passing bizId along as a string.
 */
package com.lanvavio.sh.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.WebPageActivity;
import com.lanvavio.sh.biz.BizActivity;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.profile.MyBizProductsActivity;
import com.lanvavio.sh.webservice.endpoint.biz.PreAddBizWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyBizWS;

import org.json.JSONObject;

/**
 * Screen class built on ActivityBase, which also supplies the banner fields, rootActivityListener
 * and the dialog, image and back helpers used below.
 */
public class ShopAccountActivity extends ActivityBase {

    /**
     * The activity itself, kept as a Context for the web service calls made from the background
     * threads and for building dialogs.
     */
    private final Context context = this;

    private ImageView backBtnView;
    private TextView viewShopBtnView;

    private ImageView refreshBtnView;

    private RelativeLayout logoBoxView;
    private TextView logoTabView;

    private RelativeLayout bizInfoBoxView;
    private TextView baseInfoTabView;

    private RelativeLayout payInfoBoxView;
    private TextView accountInfoTabView;

    private RelativeLayout depositInfoBoxView;
    private TextView depositInfoTabView;

    private ImageView bizLogoView;
    private FrameLayout logoInpView;
    private ImageView picPickerView;
    private TextView picPickerTipView;

    private TextView editBizInfoView;
    private TextView bizNameView;
    private TextView bizDescView;
    private TextView bizCatView;
    private TextView bizWeixinView;
    private TextView bizPhoneView;

    private TextView editPayInfoView;
    private TextView alipayOptView;
    private TextView bankOptView;
    private TextView othersOptView;
    private TextView accountNoView;
    private TextView accountNameView;

    private TextView editDepositInfoView;
    private TextView depositInfoView;

    private LinearLayout botBarBoxView;
    private TextView openMembershipView;
    private TextView openMembershipNoteView;

    private LinearLayout moreActionsBoxView;
    private TextView manItemsBtnView;
    private TextView createItemBtnView;

    /**
     * Shop id; 0 means no shop is known. It is set from the intent in onCreate or from a
     * successful pre-add reply, and every child screen receives it as the string "" + bizId.
     */
    private long bizId;
    /**
     * Membership flags copied from the server record in readResults; their 0/1 combination decides
     * whether the open-membership button or the expiry note and extra actions appear.
     */
    private int isBiz = 0;
    private int isBizExpired = 0;
    private String bizExpireTime = "";
    private int bizStatus;
    /**
     * Payment account type parsed from biz_pa_type; it is compared against each option view's tag
     * to pick which option is coloured red.
     */
    private int payAccountType;

    /**
     * Loading dialog shown while a request runs; both response handlers cancel it if it is still
     * showing.
     */
    public Dialog loadingDialog;
    private Handler respHandler;
    private Handler preAddBizRespHandler;

    /**
     * Confirmation dialogs are built on first use and then reused, so their listeners and texts
     * are set again on each popup.
     */
    private CommonDialog payComfirmDialogView;
    private CommonDialog verifyComfirmDialogView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_account);

        Intent intent = getIntent();
        // The id travels as a string extra, matching how every launch from this class (refresh
        // included) writes it; a missing or unparsable extra leaves the result of
        // Utils.toLongValue here.
        if(intent != null) bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));

        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        viewShopBtnView = (TextView)findViewById(R.id.viewShopBtn);
        viewShopBtnView.setOnClickListener(activityListener);

        // These banner fields are not declared in this class, so they belong to ActivityBase; the
        // close button uses the base class listener rather than activityListener.
        bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        logoBoxView = (RelativeLayout)findViewById(R.id.logoBox);
        logoTabView = (TextView)findViewById(R.id.logoTab);
        logoTabView.setOnClickListener(activityListener);

        bizInfoBoxView = (RelativeLayout)findViewById(R.id.bizInfoBox);
        baseInfoTabView = (TextView)findViewById(R.id.baseInfoTab);
        baseInfoTabView.setOnClickListener(activityListener);

        payInfoBoxView = (RelativeLayout)findViewById(R.id.payInfoBox);
        accountInfoTabView = (TextView)findViewById(R.id.accountInfoTab);
        accountInfoTabView.setOnClickListener(activityListener);

        depositInfoBoxView = (RelativeLayout)findViewById(R.id.depositInfoBox);
        depositInfoTabView = (TextView)findViewById(R.id.depositInfoTab);
        depositInfoTabView.setOnClickListener(activityListener);

        bizLogoView = (ImageView)findViewById(R.id.bizLogo);
        logoInpView = (FrameLayout)findViewById(R.id.logoInp);
        logoInpView.setOnClickListener(activityListener);
        picPickerView = (ImageView)findViewById(R.id.picPicker);
        picPickerView.setOnClickListener(activityListener);
        picPickerTipView = (TextView)findViewById(R.id.picPickerTip);
        picPickerTipView.setOnClickListener(activityListener);

        editBizInfoView = (TextView)findViewById(R.id.editBizInfo);
        editBizInfoView.setOnClickListener(activityListener);
        bizNameView = (TextView)findViewById(R.id.bizName);
        bizDescView = (TextView)findViewById(R.id.bizDesc);
        bizCatView = (TextView)findViewById(R.id.bizCat);
        bizWeixinView = (TextView)findViewById(R.id.bizWeixin);
        bizPhoneView = (TextView)findViewById(R.id.bizPhone);

        editPayInfoView = (TextView)findViewById(R.id.editPayInfo);
        editPayInfoView.setOnClickListener(activityListener);
        alipayOptView = (TextView)findViewById(R.id.alipayOpt);
        bankOptView = (TextView)findViewById(R.id.bankOpt);
        othersOptView = (TextView)findViewById(R.id.othersOpt);
        accountNoView = (TextView)findViewById(R.id.accountNo);
        accountNameView = (TextView)findViewById(R.id.accountName);

        editDepositInfoView = (TextView)findViewById(R.id.editDepositInfo);
        editDepositInfoView.setOnClickListener(activityListener);
        depositInfoView = (TextView)findViewById(R.id.depositInfo);

        botBarBoxView = (LinearLayout)findViewById(R.id.botBarBox);
        openMembershipView = (TextView)findViewById(R.id.openMembership);
        openMembershipView.setOnClickListener(activityListener);
        openMembershipNoteView = (TextView)findViewById(R.id.openMembershipNote);

        moreActionsBoxView = (LinearLayout)findViewById(R.id.moreActionsBox);
        manItemsBtnView = (TextView)findViewById(R.id.manItemsBtn);
        manItemsBtnView.setOnClickListener(activityListener);
        createItemBtnView = (TextView)findViewById(R.id.createItemBtn);
        createItemBtnView.setOnClickListener(activityListener);

        // Receives the pre-add reply. On success it only stores the new shop id and does not call
        // readResults, so the tab boxes keep their layout defaults; on failure it toasts the
        // server's error text if any.
        preAddBizRespHandler = new MessageHandler() {
            public void handleMessage(Message msg) {

                try {

                    if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.cancel();

                    int respCode = msg.what;
                    Bundle b = msg.getData();

                    // The two-argument conversion falls back to 0L, so a reply without a usable
                    // biz_id keeps bizId at 0 and the guarded buttons below still refuse to open
                    // child screens.
                    if (respCode == LesConst.YES) bizId = Utils.toLongValue(b.getString("biz_id"), 0L);
                    else {
                        String error = b.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error)) Toast.makeText(ShopAccountActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        };

        // Receives the shop record reply. Success goes to readResults; any other code checks for a
        // LOGGED_IN marker and, if present, opens the login screen with a prompt tip while this
        // screen stays open.
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {

                try {

                    if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.cancel();

                    int respCode = msg.what;
                    Bundle b = msg.getData();

                    if (respCode == LesConst.YES) readResults(b);
                    else {
                        // Only a non-empty LOGGED_IN value triggers the redirect; a failure
                        // without it is dropped silently, leaving the page unfilled.
                        String loggedIn = b.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            Bundle d = new Bundle();
                            d.putString("tip", "请先登录你的帐户");
                            Intent intent = new Intent(ShopAccountActivity.this, LoginActivity.class);
                            intent.putExtras(d);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        };

        // without a shop id, fetch the pre-add data instead of the shop info
        if(bizId == 0) new PullPreAddBizThread().start();
        else new PullThread().start();
        // The dialog is created after the thread starts; the null and isShowing checks in both
        // handlers cover a reply that arrives when no dialog is showing.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * Runs the shop record request off the main thread, then posts the filled Message to
     * respHandler, which runs the UI work.
     */
    class PullThread extends Thread {

        public void run() {

            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * Same pattern as PullThread but for the pre-add request, posting to preAddBizRespHandler.
     */
    class PullPreAddBizThread extends Thread {

        public void run() {

            Message msg = new Message();
            pullPreAddBizData(msg);
            preAddBizRespHandler.sendMessage(msg);
        }
    }

    /**
     * Requests pre-add data and lets MsgWrapper copy the response into msg. If anything throws,
     * msg is sent unfilled: what stays 0 and getData returns an empty Bundle, so the handler sees
     * no biz_id and no error text.
     */
    private void pullPreAddBizData(Message msg) {

        try {
            PreAddBizWS ws= new PreAddBizWS();
            String resp = ws.request(context);
            MsgWrapper.wrap(resp, msg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the shop record for the current bizId and wraps the response into msg. On an
     * exception the message goes out empty, as in pullPreAddBizData, and respHandler finds no
     * LOGGED_IN marker and does nothing.
     */
    private void pullData(Message msg) {

        try {
            MyBizWS ws= new MyBizWS();
            String resp = ws.request(context, bizId);
            MsgWrapper.wrap(resp, msg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks the BIZ_INFO JSON string into the views and the membership and payment fields. It
     * runs on the main thread through respHandler.
     */
    private void readResults(Bundle b) {

        String bizInfo = b.getString(AppConst.BIZ_INFO);
        // A success reply without BIZ_INFO leaves every view as the layout set it.
        if (bizInfo == null) return;

        try {

            // Revealed before parsing, so these views stay visible even if the JSON later fails;
            // the logo, pay and deposit boxes all become visible together, whatever tab is
            // selected.
            logoBoxView.setVisibility(View.VISIBLE);
            payInfoBoxView.setVisibility(View.VISIBLE);
            depositInfoBoxView.setVisibility(View.VISIBLE);
            botBarBoxView.setVisibility(View.VISIBLE);
            openMembershipNoteView.setVisibility(View.VISIBLE);
            viewShopBtnView.setVisibility(View.VISIBLE);

            // org.json getString and getInt throw when a key is missing or has the wrong type, so
            // the fill stops at the first such key. Views set before it keep their new values, and
            // the catch below swallows the error.
            JSONObject o = new JSONObject(bizInfo);

            String name = o.getString("name");
            bizNameView.setText(name == null ? "" : name);

            String photoNormal = o.getString("photo_normal");
            if (!Utils.isNullOrEmpty(photoNormal)) loadImage(bizLogoView, photoNormal);

            String desc = o.getString("desc");
            bizDescView.setText(desc == null ? "" : desc);

            String cat = o.getString("biz_cat_name");
            bizCatView.setText(cat == null ? "" : cat);

            // These flags are read before the payment fields, so a bad payment value cannot leave
            // them unset, but a missing flag stops everything after it.
            isBiz = o.getInt("is_biz");
            isBizExpired = o.getInt("is_biz_expired");
            bizExpireTime = o.getString("expire_time");
            bizStatus = o.getInt("status");
            // Only status 1 changes the top button's label; any other status keeps the label from
            // the layout.
            if( bizStatus == 1 ) viewShopBtnView.setText(getResources().getString(R.string.view_shop_page));

            String weixin = o.getString("biz_weixin");
            bizWeixinView.setText(weixin == null ? "" : weixin);

            String phone = o.getString("biz_phone");
            bizPhoneView.setText(phone == null ? "" : phone);


            // Example: biz_pa_type "2" gives payAccountType 2, and any option view whose tag
            // converts to 2 turns red. Views are never reset to another colour here, so a repeated
            // fill can leave several options red.
            String pat = o.getString("biz_pa_type");
            if (!Utils.isNullOrEmpty(pat)) {
                payAccountType = Utils.toIntValue(pat);
                if (Utils.toIntValue(alipayOptView.getTag()) == payAccountType) alipayOptView.setTextColor(getResources().getColor(R.color.mred));
                if (Utils.toIntValue(bankOptView.getTag()) == payAccountType) bankOptView.setTextColor(getResources().getColor(R.color.mred));
                if (Utils.toIntValue(othersOptView.getTag()) == payAccountType) othersOptView.setTextColor(getResources().getColor(R.color.mred));
            }

            String accountNo = o.getString("biz_pa_no");
            accountNoView.setText(accountNo == null ? "" : accountNo);

            String accountName = o.getString("biz_pa_name");
            accountNameView.setText(accountName == null ? "" : accountName);

            // Worked cases: isBiz 0 shows the open button; isBiz 1 with isBizExpired 1 shows it
            // too; isBiz 1 with isBizExpired 0 shows "valid until: " plus expire_time and the item
            // actions; any other values change neither.
            if(isBiz == 0 || (isBiz == 1 && isBizExpired == 1)) openMembershipView.setVisibility(View.VISIBLE);
            else if(isBiz == 1 && isBizExpired == 0) {

                String depositInfoNote = "有效期至："  + bizExpireTime;
                openMembershipNoteView.setText(depositInfoNote);

                moreActionsBoxView.setVisibility(View.VISIBLE);
            }

            String depositVal = o.getString("biz_deposit_val");
            // The yuan suffix is added only when a value exists; a null value shows an empty text.
            depositInfoView.setText(depositVal == null ? "" : depositVal + "元");

        } catch(Exception e) {
            // do nothing
        }
    }

    /**
     * Offers to continue opening the shop; confirming starts OpenShopPayActivity with the shop id
     * and closes this screen.
     */
    private void popupPayComfirmDialog() {

        // A layout is inflated on every call, but the dialog keeps the one from its first
        // creation, and the lookups below search the dialog's own views.
        View layout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);

        if(payComfirmDialogView == null) payComfirmDialogView = new CommonDialog(context, layout);

        TextView tipView = (TextView)payComfirmDialogView.findViewById(R.id.tipText);
        tipView.setText(getResources().getString(R.string.open_shop_tip));

        TextView actCancelView = (TextView)payComfirmDialogView.findViewById(R.id.actCancel);
        actCancelView.setText(getResources().getString(R.string.try_later));
        actCancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                payComfirmDialogView.cancel();
            }
        });

        TextView actConfirmView = (TextView)payComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirmView.setText(getResources().getString(R.string.continue_open));
        // finish() follows startActivity, so going back from the payment screen does not return
        // here.
        actConfirmView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                payComfirmDialogView.cancel();
                Bundle b = new Bundle();
                b.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAccountActivity.this, OpenShopPayActivity.class);
                intent.putExtras(b);
                startActivity(intent);
                finish();
            }
        });
        payComfirmDialogView.show();
    }

    /**
     * Same dialog pattern as the payment dialog, opened by the open-membership button. It keeps
     * the layout's button texts and, on confirm, opens OpenShopPayActivity without finishing this
     * screen.
     */
    private void popupVerifyComfirmDialog() {

        View layout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if(verifyComfirmDialogView == null) verifyComfirmDialogView = new CommonDialog(context, layout);

        TextView tv = (TextView)verifyComfirmDialogView.findViewById(R.id.tipText);
        tv.setText(getResources().getString(R.string.verify_notice));

        TextView cb = (TextView)verifyComfirmDialogView.findViewById(R.id.actCancel);
        cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                verifyComfirmDialogView.cancel();
            }
        });

        TextView csb = (TextView)verifyComfirmDialogView.findViewById(R.id.actConfirm);
        // Unlike the payment dialog, this screen stays in the back stack after confirming.
        csb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                verifyComfirmDialogView.cancel();
                Bundle b = new Bundle();
                b.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAccountActivity.this, OpenShopPayActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        verifyComfirmDialogView.show();
    }

    /**
     * Single click handler shared by every wired view, dispatched by view id. Tab ids switch the
     * visible box; the other ids open child screens carrying bizId.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (R.id.backBtn == v.getId()) back();
            else if (R.id.shopRightsBtn == v.getId()) {

                Bundle bundle = new Bundle();
                bundle.putString("url", getResources().getString(R.string.shop_rights_web_link));
                bundle.putString("title", getResources().getString(R.string.shop_rights_header));
                Intent intent = new Intent(ShopAccountActivity.this, WebPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else if (R.id.viewShopBtn == v.getId()) {

                Bundle b = new Bundle();
                b.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAccountActivity.this, BizActivity.class);
                intent.putExtras(b);
                startActivity(intent);

            } //logo settings
            else if(R.id.logoTab == v.getId()){
                logoTabView.setBackgroundResource(R.drawable.border_bottom_red);
                logoTabView.setTextColor(getResources().getColor(R.color.red));
                baseInfoTabView.setBackgroundResource(0);
                baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                accountInfoTabView.setBackgroundResource(0);
                accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                depositInfoTabView.setBackgroundResource(0);
                depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

                logoBoxView.setVisibility(View.VISIBLE);
                bizInfoBoxView.setVisibility(View.GONE);
                payInfoBoxView.setVisibility(View.GONE);
                depositInfoBoxView.setVisibility(View.GONE);
            } //base info
            else if(R.id.baseInfoTab == v.getId()){
                baseInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
                baseInfoTabView.setTextColor(getResources().getColor(R.color.red));
                logoTabView.setBackgroundResource(0);
                logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                accountInfoTabView.setBackgroundResource(0);
                accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                depositInfoTabView.setBackgroundResource(0);
                depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

                bizInfoBoxView.setVisibility(View.VISIBLE);
                logoBoxView.setVisibility(View.GONE);
                payInfoBoxView.setVisibility(View.GONE);
                depositInfoBoxView.setVisibility(View.GONE);
            } //pay account
            else if(R.id.accountInfoTab == v.getId()){
                accountInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
                accountInfoTabView.setTextColor(getResources().getColor(R.color.red));
                baseInfoTabView.setBackgroundResource(0);
                baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                logoTabView.setBackgroundResource(0);
                logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                depositInfoTabView.setBackgroundResource(0);
                depositInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

                payInfoBoxView.setVisibility(View.VISIBLE);
                logoBoxView.setVisibility(View.GONE);
                bizInfoBoxView.setVisibility(View.GONE);
                depositInfoBoxView.setVisibility(View.GONE);
            } //deposit info
            else if(R.id.depositInfoTab == v.getId()){
                depositInfoTabView.setBackgroundResource(R.drawable.border_bottom_red);
                depositInfoTabView.setTextColor(getResources().getColor(R.color.red));
                baseInfoTabView.setBackgroundResource(0);
                baseInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                accountInfoTabView.setBackgroundResource(0);
                accountInfoTabView.setTextColor(getResources().getColor(R.color.dark_grey));
                logoTabView.setBackgroundResource(0);
                logoTabView.setTextColor(getResources().getColor(R.color.dark_grey));

                depositInfoBoxView.setVisibility(View.VISIBLE);
                logoBoxView.setVisibility(View.GONE);
                bizInfoBoxView.setVisibility(View.GONE);
                payInfoBoxView.setVisibility(View.GONE);
            } //open
            else if(R.id.openMembership == v.getId()){
                popupVerifyComfirmDialog();
            } //logo
            else if(R.id.logoInp == v.getId() || R.id.picPicker == v.getId() || R.id.picPickerTip == v.getId()){
                // Every child screen that edits the shop needs a real id; with bizId 0 the user
                // sees a parameter error and the screen closes. The same guard repeats in the
                // branches below.
                if (bizId == 0) {
                    Toast.makeText(ShopAccountActivity.this, getResources().getString(R.string.param_error) , Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
                Bundle b = new Bundle();
                // The "from" extra tells the target which kind of owner is calling; the item
                // screens below pass "biz" rather than "shop".
                b.putString("from", "shop"); //shop logo upload
                b.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAccountActivity.this, LogoUploadDirsActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            } //base
            else if(R.id.editBizInfo == v.getId()){
                if (bizId == 0) {
                    Toast.makeText(ShopAccountActivity.this, getResources().getString(R.string.param_error) , Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
                Bundle b = new Bundle();
                b.putString("from", "shop");
                b.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAccountActivity.this, ShopSettingsActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            } //account
            else if(R.id.editPayInfo == v.getId()){
                if (bizId == 0) {
                    Toast.makeText(ShopAccountActivity.this, getResources().getString(R.string.param_error) , Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
                Bundle b = new Bundle();
                b.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAccountActivity.this, ShopPayAccountSettingsActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            } //deposit
            else if(R.id.editDepositInfo == v.getId()){

                if (bizId == 0) {
                    Toast.makeText(ShopAccountActivity.this, getResources().getString(R.string.param_error) , Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }

                Bundle b = new Bundle();
                b.putString("from", "shop");
                b.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAccountActivity.this, ShopDepositSettingsActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            } //my items
            else if(R.id.manItemsBtn == v.getId()){

                if (bizId == 0) {
                    Toast.makeText(ShopAccountActivity.this, getResources().getString(R.string.param_error) , Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }

                Bundle b = new Bundle();
                b.putString("from", "biz");
                b.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAccountActivity.this, MyBizProductsActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            } //add items
            else if(R.id.createItemBtn == v.getId()){
                if (bizId == 0) {
                    Toast.makeText(ShopAccountActivity.this, getResources().getString(R.string.param_error) , Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
                Bundle b = new Bundle();
                b.putString("from", "biz");
                b.putString("biz_id", "" + bizId);
                Intent intent = new Intent(ShopAccountActivity.this, AddProductActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
            else if(R.id.refreshBtn == v.getId()){
                Intent intent = new Intent(ShopAccountActivity.this, ShopAccountActivity.class);
                intent.putExtra("biz_id", "" + bizId);
                startActivity(intent);
                finish();
            }
        }
    };

}
