/*
 * Shows and edits the payout account of one business, identified by the "biz_id" extra. onCreate
 * wires the views and starts PullThread, which fetches the business record through ShowBizWS and
 * posts it to respHandler. respHandler then fills the type selector and the two text fields
 * through readResults. Tapping save sends the chosen type, number and name through
 * SavePayAccountWS on another thread, and postHandler then opens BizAccountActivity or reports the
 * error. payAccountType is the state these steps share: readResults or an option tap sets it, and
 * save sends it.
 */
package com.lanvavio.sh.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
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
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.shop.SavePayAccountWS;
import com.lanvavio.sh.webservice.endpoint.shop.ShowBizWS;

import java.util.HashMap;
import java.util.Map;

public class BizPayAccountSettingsActivity extends ActivityBase
{
    /**
     * Kept as an explicit Context so the anonymous handlers and listeners can pass it to dialogs
     * and web service calls without writing BizPayAccountSettingsActivity.this.
     */
    final private Context context = this;

    /**
     * Stays 0 when the intent has no extras; otherwise it is whatever Utils.toLongValue gives for
     * the "biz_id" string, with 0L as its fallback.
     */
    private long bizId;

    /**
     * The three option views act as one single-choice selector; each view's tag holds the int code
     * that becomes payAccountType.
     */
    private TextView alipayOptView;
    private TextView bankOptView;
    private TextView othersOptView;
    private EditText accountNoView;
    private EditText accountNameView;
    private ImageView refreshBtnView;
    private ImageView backBtnView;
    private TextView saveBtnView;
    private LinearLayout homeTabsWrapView;
    
    /**
     * respHandler receives the result of the initial load and postHandler the result of a save;
     * both read msg.what and the message's data bundle.
     */
    private Handler respHandler;
    private Handler postHandler;
    /**
     * loadingDialog covers the initial fetch and progressDialog covers a save; the matching
     * handler cancels each one.
     */
    public Dialog loadingDialog;
    public Dialog progressDialog;
    
    /**
     * -1 means no type has been chosen, and save refuses to send while the value is below zero.
     */
    private int payAccountType = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_pay_account_settings);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // The id arrives as a string extra and is parsed here, so later requests and the
            // refresh intent all use this numeric value.
            bizId = Utils.toLongValue(bundle.getString("biz_id"), 0L);
        }
        
        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        saveBtnView = (TextView)findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        // These fields are not declared in this class, so they come from ActivityBase; the
        // close-ads button uses the base class's rootActivityListener, not this class's listener.
        bannerContainerBoxView = (FrameLayout)findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout)findViewById(R.id.bannerContainer);

        shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        alipayOptView = (TextView)findViewById(R.id.alipayOpt);
        alipayOptView.setOnClickListener(activityListener);
        
        bankOptView = (TextView)findViewById(R.id.bankOpt);
        bankOptView.setOnClickListener(activityListener);
        
        othersOptView = (TextView)findViewById(R.id.othersOpt);
        othersOptView.setOnClickListener(activityListener);
        
        accountNoView = (EditText)findViewById(R.id.accountNo);
        accountNameView = (EditText)findViewById(R.id.accountName);
        
        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        homeTabsWrapView = (LinearLayout)findViewById(R.id.homeTabsWrap);
        inflateBottomNavBar(0, homeTabsWrapView);

        // Handles the ShowBizWS response; every branch first cancels the loading dialog, whether
        // the load succeeded or not.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.cancel();
    
                    int what = msg.what;
                    Bundle data = msg.getData();
                    // On failure the checks run in order: not logged in, then 404, then 500, then
                    // a generic fallback. The first non-empty key wins and returns.
                    if (what == LesConst.YES)
                    {
                        BizPayAccountSettingsActivity.this.readResults(data);
                    }
                    else
                    {
                        String s;
                        
                        s = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(s))
                        {
                            // Opens LoginActivity and passes a "tip" extra with a prompt asking
                            // the user to log in first.
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", "请先登录你的帐户");
                            Intent intent = new Intent(BizPayAccountSettingsActivity.this, LoginActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            return;
                        }
                        
                        s = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(s))
                        {
                            Toast.makeText(BizPayAccountSettingsActivity.this, s, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        s = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(s))
                        {
                            Toast.makeText(BizPayAccountSettingsActivity.this, s, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        // The generic failure dialog ends this screen when confirmed, because it
                        // has no data to show.
                        new AlertDialog.Builder(context)
                            .setTitle("警告")
                            .setMessage("本次连接不可用，请重新加载")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    BizPayAccountSettingsActivity.this.finish();
                                }
                            })
                            .show();
                    }
                }
                catch (Exception e)
                {
                    // Exceptions thrown while reading the response, such as from readResults, end
                    // up here and close the screen the same way.
                    new AlertDialog.Builder(context)
                        .setTitle("警告")
                        .setMessage("本次数据加载失败，请重新加载")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                BizPayAccountSettingsActivity.this.finish();
                            }
                        })
                        .show();
                }
            }
        };
        
        // The fetch starts before loadingDialog is created further down, which is why the handler
        // checks that the dialog exists and is showing before it cancels it.
        PullThread pullThread = new PullThread();
        pullThread.start();
        
        // Handles the SavePayAccountWS response and first cancels the saving dialog. Unlike
        // respHandler it has no 404 branch, and it shows toasts instead of closing the screen.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();

                    Bundle data = msg.getData(); 
                    int what = msg.what;
                    if (what == LesConst.YES)
                    {
                        // The business id for the next screen comes from the save response, not
                        // from the bizId field.
                        String cmp_id = data.getString("biz_id");
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("biz_id", cmp_id);
                        Intent intent = new Intent(BizPayAccountSettingsActivity.this, BizAccountActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // The activity finishes after opening BizAccountActivity, so going back
                        // does not return to this form.
                        finish();
                    }
                    else
                    {
                        String s = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(s))
                        {
                            // Here a login error opens the base class's login popup, while the
                            // load path starts LoginActivity.
                            popupLoginWindow(null);
                            return;
                        }
                        
                        s = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(s))
                        {
                            Toast.makeText(BizPayAccountSettingsActivity.this, s, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        Toast.makeText(BizPayAccountSettingsActivity.this, LesConst.CONN_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(BizPayAccountSettingsActivity.this, LesConst.DATA_POSTING_FAILED, Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * Runs the blocking web request away from the UI thread and sends the result to respHandler.
     */
    class PullThread extends Thread
    {
        @Override
        public void run()
        {
            Message message = new Message();
            // If pullData catches an exception, the message goes out as it was created and is
            // still sent, so respHandler always runs and closes the loading dialog.
            pullData(message);
            respHandler.sendMessage(message);
        }
    }
    
    private View.OnClickListener activityListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (R.id.backBtn == view.getId())
            {
                back();
            }
            else if (R.id.alipayOpt == view.getId() ||
                     R.id.bankOpt == view.getId() ||
                     R.id.othersOpt == view.getId())
            {
                // All three options are reset to grey before the tapped one turns red, so only one
                // option is highlighted at a time.
                alipayOptView.setTextColor(getResources().getColor(R.color.middle_grey));
                bankOptView.setTextColor(getResources().getColor(R.color.middle_grey));
                othersOptView.setTextColor(getResources().getColor(R.color.middle_grey));
                ((TextView)view).setTextColor(getResources().getColor(R.color.mred));
                
                // The selection is read from the tapped view's tag, so changing a tag in the
                // layout changes the code sent as "pa_type".
                payAccountType = Utils.toIntValue(view.getTag());
            }
            else if (R.id.saveBtn == view.getId())
            {
                save();
            }
            else if (R.id.refreshBtn == view.getId())
            {
                // Refresh starts a new instance of this activity with the same biz_id, which loads
                // the record again from the start.
                Bundle bundle = new Bundle();
                bundle.putString("biz_id", "" + bizId);
                Intent intent = new Intent(BizPayAccountSettingsActivity.this, BizPayAccountSettingsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };
    
    // 拉数据
    private void pullData(Message msg)
    {
        try
        {
            ShowBizWS ws = new ShowBizWS();
            String res = ws.request(context, bizId);
            // MsgWrapper.wrap turns the raw response string into the message's what and data,
            // which respHandler then reads.
            MsgWrapper.wrap(res, msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // 读取数据
    private void readResults(Bundle b)
    {
        // A missing BIZ_INFO entry returns without touching the views, so the selector and fields
        // stay empty.
        String res = b.getString(AppConst.BIZ_INFO);
        if (res == null) return;

        // The record is one delimited string. Here index 10 holds the account type, 11 the account
        // number and 12 the account name, each UTF-8 encoded.
        String[] arr = res.split(LesConst.VALUE_SP);

        String s = Utils.decodeUTF8(arr[10]).trim();
        if (s != null)
        {
            payAccountType = Utils.toIntValue(s);
            // An option turns red only when its tag equals the stored type. For example, if index
            // 10 decodes to "1" and bankOpt's tag is 1, only bankOpt is highlighted and
            // payAccountType becomes 1.
            if (Utils.toIntValue(alipayOptView.getTag()) == payAccountType)
                alipayOptView.setTextColor(getResources().getColor(R.color.mred));
            if (Utils.toIntValue(bankOptView.getTag()) == payAccountType)
                bankOptView.setTextColor(getResources().getColor(R.color.mred));
            if (Utils.toIntValue(othersOptView.getTag()) == payAccountType)
                othersOptView.setTextColor(getResources().getColor(R.color.mred));
        }
        
        s = Utils.decodeUTF8(arr[11]).trim();
        accountNoView.setText((s == null) ? "" : s);
        
        s = Utils.decodeUTF8(arr[12]).trim();
        accountNameView.setText((s == null) ? "" : s);
        
    }
    
    private void save()
    {
        // The number and name are not checked, so empty strings after trimming are sent as they
        // are.
        if (payAccountType < 0)
        {
            Toast.makeText(BizPayAccountSettingsActivity.this, "请选择收款账号类型", Toast.LENGTH_SHORT).show();
            return;
        }

        String no = accountNoView.getText().toString().trim();
        String name = accountNameView.getText().toString().trim();
        
        // The keys "biz_id", "pa_type", "pa_no" and "pa_name" are the form fields that
        // SavePayAccountWS receives.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("biz_id", "" + bizId);
        params.put("pa_type", "" + payAccountType);
        params.put("pa_no", no);
        params.put("pa_name", name);
        
        // The request runs on a new thread, and its filled message is sent to postHandler, which
        // updates the UI.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                Looper.prepare();
                Message message = new Message();
                pushData(message, params);
                postHandler.sendMessage(message);
                Looper.myLooper().quit();
                Looper.loop();
            }
        };
        thread.start();
        
        // The dialog is shown right after the thread starts; postHandler cancels it when the
        // response arrives.
        progressDialog = createLoadingDialog(context, getResources().getString(R.string.saving));
        progressDialog.show();
    }
    
    // 推数据
    private void pushData(Message msg, Map<String, String> params)
    {
        try
        {
            SavePayAccountWS ws=new SavePayAccountWS();
            String res = ws.request(context, params);
            // As in pullData, an exception leaves the message as created, and postHandler still
            // receives it.
            MsgWrapper.wrap(res, msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
