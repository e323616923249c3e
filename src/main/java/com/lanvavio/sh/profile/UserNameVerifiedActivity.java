/*
 * Shows the screen that follows a name verification. In onCreate it immediately saves the verified
 * user name to the server on a background thread while a progress dialog is shown. respHandler
 * closes the dialog and, if the save did not report success, shows a warning whose button finishes
 * the activity. The other buttons open the business account screen, or TabMainActivity with a tab
 * extra. The bottom ad views are bound to fields and a listener that this activity inherits from
 * ActivityBase.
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
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.shop.BizAccountActivity;
import com.lanvavio.sh.webservice.endpoint.profile.SaveUserNameVerifyWS;

public class UserNameVerifiedActivity extends ActivityBase {

    private final Context context = this;

    private ImageView closeBtnView;
    private TextView goHomeBtnView, viewMeBtnView;
    private Button viewConsoleBtnView;
    /**
     * Both come from the launching intent's extras and stay null when the extras are missing; only
     * userName is sent to the server.
     */
    private String proCode, userName;

    private Handler respHandler;
    public Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_username_verified);

        Intent intent = getIntent();
        if (intent != null) {
            proCode = intent.getStringExtra("pro_code");
            userName = intent.getStringExtra("user_name");
        }

        closeBtnView = (ImageView)findViewById(R.id.closeBtn);
        closeBtnView.setOnClickListener(activityListener);

        // fix bottom ads
        bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);

        // view console button
        viewConsoleBtnView = (Button)findViewById(R.id.viewConsoleBtn);
        viewConsoleBtnView.setOnClickListener(activityListener);

        // go home button
        goHomeBtnView = (TextView)findViewById(R.id.goHomeBtn);
        goHomeBtnView.setOnClickListener(activityListener);

        // view me button
        viewMeBtnView = (TextView)findViewById(R.id.viewMeBtn);
        viewMeBtnView.setOnClickListener(activityListener);


        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    // Cancelled before the status check so the dialog closes on success and
                    // failure alike; success shows nothing more and leaves the user on this
                    // screen.
                    progressDialog.cancel();
                    if (msg.what != LesConst.YES) {
                        // On failure, confirming the warning closes this activity.
                        new AlertDialog.Builder(context).setTitle("警告")
                                .setMessage("数据没保存成功，请及时联系商城官方客服，微信号：example_service")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        UserNameVerifiedActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                }
                catch (Exception e) {
                    // Any exception while handling the reply falls back to an action-failed toast.
                    Toast.makeText(UserNameVerifiedActivity.this, LesConst.ACTION_FAILED, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // try to save result data
        saveResults();
    }

    /**
     * Sends only userName. The reply text is turned into a Message by MsgWrapper.wrap and posted
     * to respHandler, so all view changes happen in the handler.
     */
    private void saveResults() {
        // save userNameStatus
        new Thread() {
            public void run() {
                SaveUserNameVerifyWS ws = new SaveUserNameVerifyWS();
                String wsRespStr = ws.request(context, UserNameVerifiedActivity.this.userName);

                Message msg = new Message();
                MsgWrapper.wrap(wsRespStr, msg);
                respHandler.sendMessage(msg);
            }
        }.start();
        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving_shop));
        progressDialog.show();
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // menu back
            if (R.id.closeBtn == v.getId()) { back(); }
            // view console
            else if (R.id.viewConsoleBtn == v.getId()) {
                Intent intent = new Intent(UserNameVerifiedActivity.this, BizAccountActivity.class);
                startActivity(intent);
                // The console button finishes this screen after opening the account screen, while
                // the two tab buttons below leave it on the back stack.
                UserNameVerifiedActivity.this.finish();
            }
            // go home
            else if (R.id.goHomeBtn == v.getId()) {
                Bundle b = new Bundle();
                // Passes tab0 in the tab extra to TabMainActivity; the me button below sends the
                // same extra with tab4 instead.
                b.putString("tab", "tab0");
                Intent intent = new Intent(UserNameVerifiedActivity.this, TabMainActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
            // view me
            else if (R.id.viewMeBtn == v.getId()) {
                Bundle b = new Bundle();
                b.putString("tab", "tab4");
                Intent intent = new Intent(UserNameVerifiedActivity.this, TabMainActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    };

}
