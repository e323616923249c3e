/*
 * Membership info screen that also fetches the user's business record from the server. onCreate
 * reads an isBizMember flag from the launch intent, wires the click listener, builds respHandler,
 * starts PullThread and shows a loading dialog. PullThread calls ShowBizWS through pullData, packs
 * the reply into a Message with MsgWrapper and posts it to respHandler. The handler closes the
 * dialog and then either parses the record in readResults or handles the failure. A login failure
 * opens another screen; a generic failure or a parsing exception ends in an alert that finishes
 * the activity.
 */
package com.lanvavio.sh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.webservice.endpoint.shop.ShowBizWS;

public class AboutMembershipActivity extends ActivityBase {
    // widget
    private ImageView backBtnView;
    private ImageView bannerAdView;
    private TextView memberRightsLinkView;
    private TextView openMembershipView;
    
    public Dialog loadingDialog;

    /**
     * Held as a field so the anonymous dialog builders and the worker thread can pass the activity
     * as a Context.
     */
    private final Context context = this;
    private Handler respHandler;
    
    /**
     * Seeded from the isBizMember intent extra in onCreate, then overwritten by readResults when
     * the server record arrives.
     */
    private int isBizMember = 0;
    private int isBizMembershipExpired = 0;
    private String membershipVal;
    private String membershipExpire;
    
    // view listener
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()){
                back();
            } else if (R.id.memberRightsLink == v.getId()){
                Bundle bd = new Bundle();
                bd.putString("url", getResources().getString(R.string.member_rights_web_link));
                bd.putString("title", getResources().getString(R.string.user_verified_notice));
                Intent it = new Intent(AboutMembershipActivity.this, WebPageActivity.class);
                it.putExtras(bd);
                startActivity(it);
            } else if (R.id.openMembership == v.getId()){
                startActivity(new Intent(AboutMembershipActivity.this, OpenMembershipActivity.class));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_membership);
        
        Intent itt = getIntent();
        // If there is no intent, isBizMember keeps its initial 0; otherwise toIntValue is given 0
        // as the fallback.
        if (itt != null){
            isBizMember = Utils.toIntValue(itt.getStringExtra("isBizMember"), 0);
        }
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        bannerAdView = (ImageView) findViewById(R.id.bannerAd);
        bannerAdView.setOnClickListener(activityListener);
        
        memberRightsLinkView = (TextView) findViewById(R.id.memberRightsLink);
        memberRightsLinkView.setOnClickListener(activityListener);
        
        openMembershipView = (TextView) findViewById(R.id.openMembership);
        openMembershipView.setOnClickListener(activityListener);
        
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The null check matters because loadingDialog is only assigned after the
                    // thread has been started.
                    if (loadingDialog != null && loadingDialog.isShowing()){
                        loadingDialog.cancel();
                    }
                    
                    int success = msg.what;
                    Bundle bd = msg.getData();
                    
                    // Failures are checked in a fixed order: a login marker first, then the 404
                    // and 500 texts, each shown as a short toast. The final alert appears only
                    // when none of these is present.
                    if (success == LesConst.YES) {
                        readResults(bd);
                        
                    } else {
                        String needLogin = bd.getString(LesConst.LOGGED_IN);
                        // Sends the user to LoginActivity with a tip and returns without
                        // finishing, so this screen remains below the login screen.
                        if(!Utils.isNullOrEmpty(needLogin)){
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", "请先登录你的帐户");
                            Intent it = new Intent(AboutMembershipActivity.this, LoginActivity.class);
                            it.putExtras(bundle);
                            startActivity(it);
                            return;
                        }
                        
                        String error404 = bd.getString(LesConst.ERROR_404);
                        if(!Utils.isNullOrEmpty(error404)){
                            Toast.makeText(AboutMembershipActivity.this,error404, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        String error500 = bd.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(error500)){
                            Toast.makeText(AboutMembershipActivity.this,error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        new AlertDialog.Builder(context).setTitle("警告").setMessage("本次连接不可用，请重新加载")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AboutMembershipActivity.this.finish();
                            }
                        }).show();
                        return;
                    }
 
                } catch (Exception e){
                    new AlertDialog.Builder(context).setTitle("警告").setMessage("本次数据加载失败，请重新加载")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AboutMembershipActivity.this.finish();
                        }
                    }).show();
                }
            }

        };
        
        new PullThread().start(); // 远程访问要新建一个线程
        
        loadingDialog = this.createLoadingDialog(context, getResources().getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * Runs the web-service call off the thread that created the activity, then hands the filled
     * Message to respHandler.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message m = new Message();
            pullData(m);
            respHandler.sendMessage(m);
        }
    }
    
    /**
     * Exceptions from the request or from MsgWrapper are printed and swallowed, so run still posts
     * the Message; a fresh Message has what 0 and no data of its own.
     */
    private void pullData(Message msgToSend){
        try {
            // prepare the value to fetch
            ShowBizWS ws = new ShowBizWS();
            String resp = ws.request(context, 0L);
            
            // Bundle the response msg
            MsgWrapper.wrap(resp, msgToSend);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Parses the business record into VALUE_SP-separated fields and copies four of them by
     * position into the activity's state. Index 21 is read, so the record needs at least 22
     * fields. For example, a record that splits into 15 fields sets isBizMember and
     * isBizMembershipExpired, then throws at index 20. Those two fields are already updated before
     * the handler's catch shows its alert.
     */
    private void readResults(Bundle bd){
        String bizVal = bd.getString(AppConst.BIZ_INFO);
        // A reply without BIZ_INFO leaves every field unchanged.
        if (bizVal == null) return;
        
        // split treats VALUE_SP as a regular expression, and the -1 limit keeps trailing empty
        // fields in the array.
        String[] vals = bizVal.split(LesConst.VALUE_SP, -1);
        
        /* 13*/ isBizMember = Utils.toIntValue(vals[13], 0);
        /* 14*/ isBizMembershipExpired = Utils.toIntValue(vals[14], 0);
        /* 20*/ membershipVal = Utils.decodeUTF8(vals[20]).trim();
        /* 21*/ membershipExpire = Utils.decodeUTF8(vals[21]).trim();
    }

}
