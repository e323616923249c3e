/*
 * Shows a business account screen. onCreate binds the views and routes their clicks, then starts a
 * PullThread that fetches the business record through ShowBizWS off the main thread and posts it
 * to respHandler while a loading dialog is shown. The handler closes that dialog and either fills
 * the views through readResults or, on failure, opens the login screen, shows an error toast, or
 * shows an alert whose button closes this screen. readResults also uses the shop flags to decide
 * whether to offer opening membership through a confirm dialog or to show an expiry date instead.
 */
package com.lanvavio.sh.shop;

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
import com.lanvavio.sh.biz.BizDepositSettingsActivity;
import com.lanvavio.sh.webservice.endpoint.shop.ShowBizWS;

public class BizAccountActivity extends ActivityBase {

    /**
     * Set to this activity when the object is built, so anonymous listeners and the handler can
     * use it as a Context.
     */
    private final Context context = this;

    private ImageView backBtnView;
    private TextView openMembershipView;

    private ImageView refreshBtnView;

    /**
     * Sent with the ShowBizWS request in pullData.
     */
    private long bizId;

    private ImageView bizLogoView;
    private ImageView picPickerView;
    private TextView picPickerTipView;
    private TextView bizNameView;
    private TextView bizDescView;
    private TextView bizCatView;
    private TextView bizWeixinView;
    private TextView bizPhoneView;
    private TextView alipayOptView;
    private TextView bankOptView;
    private TextView othersOptView;
    private TextView accountNoView;
    private TextView accountNameView;
    private TextView depositInfoView;
    private TextView editBizInfoView;
    private TextView editPayInfoView;
    private TextView editDepositInfoView;

    private LinearLayout homeTabsWrapView;

    /**
     * Created only after the PullThread has started, so the handler checks it for null before
     * cancelling it.
     */
    public Dialog loadingDialog;

    /**
     * Receives the one Message that PullThread builds. It must be assigned before the thread
     * starts, because run() calls sendMessage on it.
     */
    private Handler respHandler;

    /**
     * Both flags default to 0 until readResults parses them from fields 18 and 19, and they are
     * compared against 0 and 1 to choose the membership state.
     */
    private int isShop = 0;
    private int isShopExpired = 0;

    private String isShopStr;
    private String isShopExpireStr;

    /**
     * Holds the pay account type from field 10. It is matched against each pay option view's tag
     * to decide which option is drawn in red.
     */
    private int payAccountType;

    /**
     * Built once on the first popup and then reused, so repeated calls show the same dialog
     * instance.
     */
    private CommonDialog payComfirmDialogView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_biz_account);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        openMembershipView = (TextView) findViewById(R.id.openMembership);
        openMembershipView.setOnClickListener(activityListener);
        
        // These views and rootActivityListener are not declared here, so they come from
        // ActivityBase, which also handles the close-ads click.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        bizLogoView = (ImageView) findViewById(R.id.bizLogo);
        bizLogoView.setOnClickListener(activityListener);
        picPickerView = (ImageView) findViewById(R.id.picPicker);
        picPickerView.setOnClickListener(activityListener);
        picPickerTipView = (TextView) findViewById(R.id.picPickerTip);
        picPickerTipView.setOnClickListener(activityListener);

        editBizInfoView = (TextView) findViewById(R.id.editBizInfo);
        editBizInfoView.setOnClickListener(activityListener);
        bizNameView = (TextView) findViewById(R.id.bizName);
        bizDescView = (TextView) findViewById(R.id.bizDesc);
        bizCatView = (TextView) findViewById(R.id.bizCat);
        bizWeixinView = (TextView) findViewById(R.id.bizWeixin);
        bizPhoneView = (TextView) findViewById(R.id.bizPhone);

        editPayInfoView = (TextView) findViewById(R.id.editPayInfo);
        editPayInfoView.setOnClickListener(activityListener);
        alipayOptView = (TextView) findViewById(R.id.alipayOpt);
        bankOptView = (TextView) findViewById(R.id.bankOpt);
        othersOptView = (TextView) findViewById(R.id.othersOpt);
        accountNoView = (TextView) findViewById(R.id.accountNo);
        accountNameView = (TextView) findViewById(R.id.accountName);

        editDepositInfoView = (TextView) findViewById(R.id.editDepositInfo);
        editDepositInfoView.setOnClickListener(activityListener);
        depositInfoView = (TextView) findViewById(R.id.depositInfo);

        homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
        // Passes 0 as the first argument to the inherited bottom bar builder, which fills
        // homeTabsWrap.
        inflateBottomNavBar(0, homeTabsWrapView);

        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The dialog is closed before branching, so every outcome, including the catch
                    // path, leaves no spinner behind.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    int what = msg.what;
                    Bundle data = msg.getData();
                    // On success the wrapped bundle goes straight to readResults. Any exception
                    // there, such as a record with too few fields, is caught below and shows the
                    // reload alert.
                    if (what == LesConst.YES) {
                        readResults(data);
                    } else {
                        // Failures are checked in a fixed order: the logged-in marker first, then
                        // the 404 text, then the 500 text. The first non-empty one wins and
                        // returns, and only when all are empty does the generic alert appear.
                        if (!Utils.isNullOrEmpty(data.getString(LesConst.LOGGED_IN))) {
                            // not logged in
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", "请先登录你的帐户");

                            // A tip string is attached as the "tip" extra for LoginActivity.
                            // Unlike the alerts, this path does not finish the current screen.
                            Intent intent = new Intent(BizAccountActivity.this, LoginActivity.class);
                            intent.putExtras(bundle);
                            BizAccountActivity.this.startActivity(intent);

                            return;
                        }

                        String error404 = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404)) {
                            Toast.makeText(BizAccountActivity.this, error404, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String error500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(BizAccountActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The fallback alert's only button finishes the activity, so the user has
                        // to reopen the screen to retry.
                        new AlertDialog.Builder(context)
                            .setTitle("警告")
                            .setMessage("本次连接不可用，请重新加载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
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
                        }).show();
                }
            }
        };

        // pull data
        new PullThread().start();
        // The thread is already running when the dialog is shown. If the response has been handled
        // first, the loading dialog still appears after the result.
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * One listener handles every clickable view by comparing view ids. Most branches start another
     * screen and then call finish(), which removes this screen from the back stack.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.openMembership == view.getId()) {
                Intent intent = new Intent(BizAccountActivity.this, OpenShopPayActivity.class);
                BizAccountActivity.this.startActivity(intent);
                finish();
            } else if (R.id.bizLogo == view.getId() || R.id.picPicker == view.getId() || R.id.picPickerTip == view.getId()) {
                // The logo, the picker icon and its tip all open LogoUploadDirsActivity. This is
                // the only navigation branch that keeps this screen alive underneath.
                Intent intent = new Intent(BizAccountActivity.this, LogoUploadDirsActivity.class);
                BizAccountActivity.this.startActivity(intent);
            } else if (R.id.editBizInfo == view.getId()) {
                Bundle bundle = new Bundle();
                // The "from" extra tells BizSettingsActivity that it was opened from the shop
                // account screen.
                bundle.putString("from", "shop");

                Intent intent = new Intent(BizAccountActivity.this, BizSettingsActivity.class);
                intent.putExtras(bundle);
                BizAccountActivity.this.startActivity(intent);
                finish();
            } else if (R.id.editPayInfo == view.getId()) {
                Intent intent = new Intent(BizAccountActivity.this, BizPayAccountSettingsActivity.class);
                BizAccountActivity.this.startActivity(intent);
                finish();
            } else if (R.id.editDepositInfo == view.getId()) {
                Intent intent = new Intent(BizAccountActivity.this, BizDepositSettingsActivity.class);
                BizAccountActivity.this.startActivity(intent);
                finish();
            } else if (R.id.refreshBtn == view.getId()) {
                // This starts a fresh copy of this screen and finishes the current one, so the
                // back stack keeps a single instance.
                Intent intent = new Intent(BizAccountActivity.this, BizAccountActivity.class);
                BizAccountActivity.this.startActivity(intent);
                finish();
            }
        }
    };

    class PullThread extends Thread {
        @Override
        public void run() {
            // A new Message starts with default fields. If pullData throws before wrapping, this
            // bare message is still sent, and the handler decides the path from its what and empty
            // data.
            Message message = new Message();

            pullData(message);
            respHandler.sendMessage(message);
        }
    }

    /**
     * Runs on the PullThread. It requests the business record and lets MsgWrapper.wrap fill msg's
     * what and data from the raw response. Exceptions are only printed, so the caller always sends
     * the message.
     */
    private void pullData(Message msg) {
        try {
            ShowBizWS showBizWS = new ShowBizWS();
            String resp = showBizWS.request(context, bizId);
            MsgWrapper.wrap(resp, msg);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void readResults(Bundle data) {
        String bizInfoStr = data.getString(AppConst.BIZ_INFO);
        // A missing BIZ_INFO entry leaves every view as the layout set it, with no error shown.
        if (bizInfoStr == null) return;
        // The record is split into positional fields, and indices up to 23 are read. String.split
        // treats VALUE_SP as a regex and drops trailing empty fields, so a shorter array throws
        // into the handler's catch.
        String[] bizSettings = bizInfoStr.split(LesConst.VALUE_SP);

        String bizName = Utils.decodeUTF8(bizSettings[1]).trim();
        bizNameView.setText((bizName == null) ? "" : bizName);

        String bizLogo = Utils.decodeUTF8(bizSettings[2]).trim();
        if (!Utils.isNullOrEmpty(bizLogo)) {
            // The logo is loaded only when the field is non-empty, by prefixing the relative path
            // with WEBSITE_ROOT.
            loadImage(bizLogoView, LesConst.WEBSITE_ROOT  + bizLogo);
        }

        String bizDesc = Utils.decodeUTF8(bizSettings[4]).trim();
        bizDescView.setText((bizDesc == null) ? "" : bizDesc);

        String bizCat = Utils.decodeUTF8(bizSettings[16]).trim();
        bizCatView.setText((bizCat == null) ? "" : bizCat);

        // Non-numeric flag text falls back to 0, which is treated as not a shop or not expired.
        isShop = Utils.toIntValue(bizSettings[18], 0);
        isShopExpired = Utils.toIntValue(bizSettings[19], 0);

        String bizWeixin = Utils.decodeUTF8(bizSettings[7]).trim();
        bizWeixinView.setText((bizWeixin == null) ? "" : bizWeixin);

        String bizPhone = Utils.decodeUTF8(bizSettings[8]).trim();
        bizPhoneView.setText((bizPhone == null) ? "" : bizPhone);

        String payType = Utils.decodeUTF8(bizSettings[10]).trim();
        // Each of the three options is checked on its own, so every option whose tag matches the
        // type turns red. For example, with type 2, only an option tagged 2 changes colour.
        if (payType != null) {
            payAccountType = Utils.toIntValue(payType);
            if (Utils.toIntValue(alipayOptView.getTag()) == payAccountType) {
                alipayOptView.setTextColor(getResources().getColor(R.color.mred));
            }
            if (Utils.toIntValue(bankOptView.getTag()) == payAccountType) {
                bankOptView.setTextColor(getResources().getColor(R.color.mred));
            }
            if (Utils.toIntValue(othersOptView.getTag()) == payAccountType) {
                othersOptView.setTextColor(getResources().getColor(R.color.mred));
            }
        }

        String accountNo = Utils.decodeUTF8(bizSettings[11]).trim();
        accountNoView.setText((accountNo == null) ? "" : accountNo);

        String accountName = Utils.decodeUTF8(bizSettings[12]).trim();
        accountNameView.setText((accountName == null) ? "" : accountName);

        isShopStr = Utils.decodeUTF8(bizSettings[22]).trim();
        isShopExpireStr = Utils.decodeUTF8(bizSettings[23]).trim();
        // The buy option and the popup appear in two cases. The first is a business that is not
        // yet a shop but has a logo, name, category and phone. The second is a shop whose
        // membership has expired, for example isShop 1 with isShopExpired 1. When isShop is 0 and
        // any of those fields is empty, openMembership keeps its layout state.
        if ((isShop == 0
            && !Utils.isNullOrEmpty(bizLogo)
            && !Utils.isNullOrEmpty(bizName)
            && !Utils.isNullOrEmpty(bizCat)
            && !Utils.isNullOrEmpty(bizPhone)) || (isShop == 1 && isShopExpired == 1)
        ) {
            openMembershipView.setVisibility(View.VISIBLE);

            popupPayComfirmDialog();
        } else if (isShop == 1 && isShopExpired == 0) {
            // For an active shop, the button becomes a non-clickable label that shows the expiry
            // text from field 23 after a fixed prefix.
            String shoppingExpireStr = "有效期至：" + isShopExpireStr;

            openMembershipView.setText(shoppingExpireStr);
            openMembershipView.setVisibility(View.VISIBLE);
            openMembershipView.setClickable(false);
        }

        String deposit = Utils.decodeUTF8(bizSettings[6]).trim();
        // A currency suffix is added to the deposit field, so "50" is shown as "50元".
        depositInfoView.setText((deposit == null) ? "" : deposit + "元");
    }

    private void popupPayComfirmDialog() {
        // A view is inflated on every call, but it is only used when the dialog is first created.
        // Later calls look up the text views inside the existing dialog.
        View dialogV = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        
        if (payComfirmDialogView == null) {
            payComfirmDialogView = new CommonDialog(context, dialogV);
        }

        TextView tipB = (TextView) payComfirmDialogView.findViewById(R.id.tipText);
        tipB.setText(getResources().getString(R.string.open_shop_tip));

        TextView actCancel = (TextView) payComfirmDialogView.findViewById(R.id.actCancel);
        actCancel.setText(getResources().getString(R.string.try_later));
        // The listeners are set again on each call, replacing the earlier ones on the reused
        // dialog.
        actCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payComfirmDialogView.cancel();
            }
        });

        TextView actConfirm = (TextView) payComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirm.setText(getResources().getString(R.string.continue_apply));
        actConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is cancelled before navigating so it is not left attached to the
                // finishing activity. The confirm button then follows the same route as the
                // openMembership button.
                payComfirmDialogView.cancel();

                Intent intent = new Intent(BizAccountActivity.this, OpenShopPayActivity.class);
                BizAccountActivity.this.startActivity(intent);
                finish();
            }
        });

        payComfirmDialogView.show();
    }
}
