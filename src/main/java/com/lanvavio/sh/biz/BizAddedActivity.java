/*
 * Confirmation screen shown after a business is added, taking the "biz_id" and "pro_code" extras.
 * When a product code is present, saveResults calls OpenBizWS on a background thread while a
 * loading dialog is shown. respHandler then cancels the dialog and, on failure, shows a warning
 * whose OK button closes the screen. The buttons go to the console, products, shop, home or "me"
 * screens. The destroyed flag and onDestroy make sure a result that arrives after teardown is
 * ignored.
 */
package com.lanvavio.sh.biz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.profile.MyProductsActivity;
import com.lanvavio.sh.webservice.endpoint.biz.OpenBizWS;

/**
 * 已添加商家活动<br>
 *
 */
public class BizAddedActivity extends ActivityBase {

    /**
     * Alias of this activity, used by the alert builder and passed to the web service call from
     * the worker thread.
     */
    private final Context context = this;

    private ImageView closeBtnView;

    // 管理产品
    private TextView manItemsBtnView;
    // 查看控制台
    private Button viewConsoleBtnView; // viewConsole
    // 浏览店铺
    private Button viewShopBtnView; // viewShop

    private TextView goHomeBtnView;
    private TextView viewMeBtnView;

    // 店铺ID
    private long bizId;
    // 产品代码
    private String proCode;

    // Handler
    private Handler respHandler;
    // 进度窗口
    public Dialog progressDialog;
    // 界面是否已销毁
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_added);

        // 获取参数
        Intent intent = getIntent();
        if (intent != null) {

            // The id arrives as a string extra and is parsed to a long. The shop button turns it
            // back into a string.
            bizId = Utils.toLongValue(intent.getStringExtra("biz_id"));
            proCode = intent.getStringExtra("pro_code");

        }

        closeBtnView = findViewById(R.id.closeBtn);
        closeBtnView.setOnClickListener(activityListener);

        // These banner fields and rootActivityListener are not declared in this class, so they
        // come from ActivityBase. The ad-close button goes to that listener, not to
        // activityListener.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        manItemsBtnView = findViewById(R.id.manItemsBtn);
        manItemsBtnView.setOnClickListener(activityListener);

        viewConsoleBtnView = findViewById(R.id.viewConsoleBtn);
        viewConsoleBtnView.setOnClickListener(activityListener);

        viewShopBtnView = findViewById(R.id.viewShopBtn);
        viewShopBtnView.setOnClickListener(activityListener);

        goHomeBtnView = findViewById(R.id.goHomeBtn);
        goHomeBtnView.setOnClickListener(activityListener);

        viewMeBtnView = findViewById(R.id.viewMeBtn);
        viewMeBtnView.setOnClickListener(activityListener);

        respHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                // Once onDestroy has run, a late result is dropped, so no dialog is shown on a
                // finished activity.
                if (destroyed) {
                    return;
                }

                try {

                    progressDialog.cancel();

                    // A successful save shows nothing beyond closing the loading dialog; only
                    // failure raises the alert.
                    if (msg.what != LesConst.YES) {

                        new AlertDialog.Builder(BizAddedActivity.this.context).setTitle("警告").setMessage("数据没保存成功，请及时联系商城官方客服，微信号：example_service")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                        // Confirming the warning closes this screen.
                                        BizAddedActivity.this.finish();

                                    }
                                }).show();

                    }

                } catch (Exception e) {

                    // Any exception while cancelling the dialog or building the alert ends in this
                    // toast instead.
                    Toast.makeText(BizAddedActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();

                }

            }

        };

        // Without a product code nothing is saved and no dialog is created, so progressDialog
        // stays null; onDestroy checks for that.
        if (!Utils.isNullOrEmpty(proCode)) {

            // 保存结果
            saveResults();

        }

    }

    /*********************
     * 动作响应 *********************
     */

    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (R.id.closeBtn == view.getId()) {

                BizAddedActivity.this.back();

            } else if (R.id.viewConsoleBtn == view.getId()) {

                // 启动到我的商家界面的入口
                Intent intent = new Intent(BizAddedActivity.this, BizAccountActivity.class);
                BizAddedActivity.this.startActivity(intent);

                // The console, products and shop buttons finish this screen, while the home and
                // "me" buttons leave it on the back stack.
                BizAddedActivity.this.finish();

            } else if (R.id.manItemsBtn == view.getId()) {

                // 启动到商家产品列表的入口
                Intent intent = new Intent(BizAddedActivity.this, MyProductsActivity.class);
                BizAddedActivity.this.startActivity(intent);

                BizAddedActivity.this.finish();

            } else if (R.id.viewShopBtn == view.getId()) {

                Bundle bundle = new Bundle();
                // The long is turned back into a string extra, for example 42 becomes "42".
                bundle.putString("biz_id", bizId + "");
                Intent intent = new Intent(BizAddedActivity.this, BizActivity.class);
                intent.putExtras(bundle);
                BizAddedActivity.this.startActivity(intent);

                BizAddedActivity.this.finish();

            } else if (R.id.goHomeBtn == view.getId()) {

                // 启动到主页的入口
                Bundle bundle = new Bundle();
                // The "tab" value tells TabMainActivity which tab to open; the "me" button passes
                // "tab4" instead.
                bundle.putString("tab", "tab0");
                Intent intent = new Intent(BizAddedActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                BizAddedActivity.this.startActivity(intent);

            } else if (R.id.viewMeBtn == view.getId()) {

                // 启动到我的界面的入口
                Bundle bundle = new Bundle();
                bundle.putString("tab", "tab4");
                Intent intent = new Intent(BizAddedActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                BizAddedActivity.this.startActivity(intent);

            }

        }

    };

    /**
     * 保存结果<br>
     */
    private void saveResults() {

        new Thread() {

            @Override
            public void run() {

                // 开通商家请求接口，保存信息
                OpenBizWS openBizWS = new OpenBizWS();

                // The network request runs off the main thread. MsgWrapper.wrap then turns the
                // returned XML into the message fields that the handler checks against
                // LesConst.YES.
                String xmlStr = openBizWS.request(context, bizId, proCode);

                Message msg = new Message();

                MsgWrapper.wrap(xmlStr, msg);

                // 发送消息
                respHandler.sendMessage(msg);

            }

        }.start();

        // 显示进度窗口
        progressDialog = this.createLoadingDialog(context,
                getResources().getString(R.string.saving));
        // If respHandler runs on the main thread, its message cannot be handled before onCreate
        // returns, so the dialog is already assigned when the handler cancels it.
        progressDialog.show(); // 显示

    }

    @Override
    public void onDestroy() {

        // Setting the flag and also clearing the queue are both needed: clearing drops a result
        // already queued, and the flag covers a result the still-running thread posts afterwards.
        destroyed = true;
        respHandler.removeCallbacksAndMessages(null);
        // The dialog is null when no save was started.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();

    }

}
