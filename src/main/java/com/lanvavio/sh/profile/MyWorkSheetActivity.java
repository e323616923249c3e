/*
 * Shows one work sheet item, selected by the "item_id" extra of the launching intent. onCreate
 * starts PullThread to fetch the item through MyWorkSheetWS and shows a loading dialog.
 * respHandler closes the dialog, then either fills the detail views through parseItemInfo or shows
 * a failure box. The quick control sends a QuickMyWorkSheetWS request on its own thread, and
 * quickItemHandler reports the result as a toast. Retry restarts the screen with the same item_id
 * rather than fetching again in place.
 */
package com.lanvavio.sh.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.v3profile.MyWorkSheetWS;
import com.lanvavio.sh.webservice.endpoint.v3profile.QuickMyWorkSheetWS;

import org.json.JSONObject;

public class MyWorkSheetActivity extends ActivityBase {
    private final Context context = this;
    /**
     * Taken from the intent in onCreate and used by every request and by Retry; it stays null when
     * there is no intent.
     */
    private String itemId;
    
    private Handler respHandler;
    private Handler quickItemHandler;
    
    private RelativeLayout backBtnBoxVIew;
    
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;
    
    private ScrollView scrollBoxView;
    private TextView itemIdView;
    private TextView quickItemView;
    private TextView itemTypeView;
    private TextView itemSubtypeView;
    private TextView itemStatusView;
    private TextView addTimeView;
    private Button viewFeedbackItemView;
    private TextView noteTextView;
    private TextView noticeTimeView;
    private TextView processDescView;
    
    /**
     * Created and shown at the end of onCreate and closed by respHandler as its first step.
     */
    public Dialog loadingDialog;

    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(R.id.backBtnBox == v.getId()) {
                MyWorkSheetActivity.this.back();
            } else if(R.id.viewFeedbackItem == v.getId()) {
                // The tag holds the order id that parseItemInfo stored; the button is made visible
                // only when the reply had an order_id.
                String orderId = (String)v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("order_id", orderId);
                Intent intent = new Intent(MyWorkSheetActivity.this, MyOrderActivity.class);
                intent.putExtras(bundle);
                MyWorkSheetActivity.this.startActivity(intent);
            } else if(R.id.quickItem == v.getId()) {
                quickItem();
            } else if(R.id.refreshBtn == v.getId()) {
                // Retry opens a new instance of this screen for the same item_id and finishes this
                // instance so it does not stay below it.
                Bundle bundle = new Bundle();
                bundle.putString("item_id", itemId);
                Intent intent = new Intent(MyWorkSheetActivity.this, MyWorkSheetActivity.class);
                intent.putExtras(bundle);
                MyWorkSheetActivity.this.startActivity(intent);
                MyWorkSheetActivity.this.finish();
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_work_sheet);
        
        Intent intent = getIntent();
        if(intent != null) {
            itemId = Utils.toStringValue(intent.getStringExtra("item_id"), null);
        }

        backBtnBoxVIew = (RelativeLayout) findViewById(R.id.backBtnBox);
        backBtnBoxVIew.setOnClickListener(activityListener);
        
        // These banner fields and rootActivityListener are not declared here, so they come from
        // ActivityBase, which handles the close-ads button.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);

        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        
        scrollBoxView = (ScrollView) findViewById(R.id.scrollBox);
        itemIdView = (TextView) findViewById(R.id.itemId);
        quickItemView = (TextView) findViewById(R.id.quickItem);
        quickItemView.setOnClickListener(activityListener);
        itemTypeView = (TextView) findViewById(R.id.itemType);
        itemSubtypeView = (TextView) findViewById(R.id.itemSubtype);
        itemStatusView = (TextView) findViewById(R.id.itemStatus);
        addTimeView = (TextView) findViewById(R.id.addTime);
        noteTextView = (TextView) findViewById(R.id.noteText);
        noticeTimeView = (TextView) findViewById(R.id.noticeTime);
        processDescView = (TextView) findViewById(R.id.processDesc);
        viewFeedbackItemView = (Button) findViewById(R.id.viewFeedbackItem);
        viewFeedbackItemView.setOnClickListener(activityListener);

        
        // Handles the reply to the item fetch: a login prompt, server error text, a connection
        // failure, or on success the filled detail views.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Closed first so the dialog goes away whatever the outcome; if closing
                    // throws, the catch below shows the load failure.
                    loadingDialog.cancel();
                    
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                
                    if (result == LesConst.YES) {//成功
                        scrollBoxView.setVisibility(View.VISIBLE);
                        parseItemInfo(bundle);
                    
                    } else {
                        String loggedInStatus = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInStatus)) {
                            popupLoginWindow(null);
                            return ;
                        }
                        
                        // Errors under ERROR_404 or ERROR_500 show the server's text and hide
                        // Retry, since retrying would request the same item again.
                        String errCode = bundle.getString(LesConst.ERROR_404);
                        if(!Utils.isNullOrEmpty(errCode)) {
                            loadFailedTextView.setText(errCode);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }
                        
                        errCode = bundle.getString(LesConst.ERROR_500);
                        if(!Utils.isNullOrEmpty(errCode)) {
                            loadFailedTextView.setText(errCode);
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                            return;
                        }

                        // Only the generic connection failure keeps Retry visible.
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                    
                } catch (Exception e) {            
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                    // A reply that cannot be parsed also hides Retry, as the server errors do.
                    refreshBtnView.setVisibility(View.GONE);
                }
            }
        };
        
        // Reply to the quick request: it reports only through toasts and leaves the detail views
        // and the dialog unchanged.
        quickItemHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                
                    if (result == LesConst.YES) {//成功
                        Toast.makeText(MyWorkSheetActivity.this, getResources().getString(R.string.quicked), Toast.LENGTH_SHORT).show();
                    } else {
                        String loggedInStatus = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInStatus)) {
                            popupLoginWindow(null);
                            return ;
                        }
                        
                        String errMsg = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errMsg)) {
                            Toast.makeText(MyWorkSheetActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MyWorkSheetActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                } catch (Exception e) {
                    Toast.makeText(MyWorkSheetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        // The fetch starts before the dialog is built; the dialog is only shown, and closing it is
        // left to respHandler.
        new PullThread().start();
        loadingDialog = this.createLoadingDialog(context, this.getResources().getString(R.string.DATA_LOADING));
        loadingDialog.show();
    }
    
    /**
     * Fills msg with the wrapped reply for itemId; if the request throws, the trace is printed and
     * the caller still sends msg.
     */
    private void pullData(Message msg) {
        try {
            MsgWrapper.wrap(new MyWorkSheetWS().request(context, itemId), msg);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the single fetch and always hands msg to respHandler, even when pullData failed to fill
     * it.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }  
    
    /**
     * Appends each server value after the label text the view already holds from the layout, so
     * applying a reply twice repeats the values. getString and getInt throw when a required key is
     * absent or the item string is null; the exception is passed on to the caller, which shows the
     * load failure. Optional keys that are absent read as empty.
     */
    private void parseItemInfo(Bundle bundle) {
        String itemStr = bundle.getString("item");
        try {
            JSONObject itemObj = new JSONObject(itemStr);
            
            itemIdView.setText(itemIdView.getText() + itemObj.getString("id"));
            
            String statusText = itemObj.getString("status_text");
            itemStatusView.setText(itemStatusView.getText() + statusText);
            // The numeric status is kept as a string tag; a status of 2 is stored as "2".
            itemStatusView.setTag(itemObj.getInt("status") + "");
            
            addTimeView.setText(addTimeView.getText() + itemObj.getString("add_time"));
            
            itemTypeView.setText(itemTypeView.getText() + itemObj.getString("item_type_text"));
            itemTypeView.setTag(itemObj.getString("item_type"));
            
            // The subtype row is shown only when "item_subtype" is present, but its text comes
            // from "item_subtype_text".
            String itemSubtype = itemObj.optString("item_subtype");
            if(!Utils.isNullOrEmpty(itemSubtype)) {
                itemSubtypeView.setText(itemSubtypeView.getText() + itemObj.optString("item_subtype_text"));
                itemSubtypeView.setTag(itemSubtype);
                itemSubtypeView.setVisibility(View.VISIBLE);
            }
            
            // Each optional field below shows its row only when it has text, so absent fields
            // leave their rows in their layout state.
            String detail = itemObj.optString("detail");
            if(!Utils.isNullOrEmpty(detail)) {
                noteTextView.setText(noteTextView.getText() + detail);
                noteTextView.setVisibility(View.VISIBLE);
            }
            
            String noticeTime = itemObj.optString("notice_time");
            if(!Utils.isNullOrEmpty(noticeTime)) {
                noticeTimeView.setText(noticeTimeView.getText() + noticeTime);
                noticeTimeView.setVisibility(View.VISIBLE);
            }
            
            String processDesc = itemObj.optString("process_desc");
            if(!Utils.isNullOrEmpty(processDesc)) {
                processDescView.setText(processDescView.getText() + processDesc);
                processDescView.setVisibility(View.VISIBLE);
            }
            
            // A non-empty order_id enables the button that opens MyOrderActivity for that order.
            String orderId = itemObj.optString("order_id");
            if(!Utils.isNullOrEmpty(orderId)) {
                viewFeedbackItemView.setTag(orderId);
                viewFeedbackItemView.setVisibility(View.VISIBLE);
            }
        } catch(Exception e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Sends the quick request for itemId on a new thread and passes the wrapped result to
     * quickItemHandler; each click starts another request.
     */
    public void quickItem(){
        new Thread() {
            public void run(){
                String result = new QuickMyWorkSheetWS().request(context, itemId);
                Message msg = new Message();
                MsgWrapper.wrap(result, msg);
                quickItemHandler.sendMessage(msg);
            }
        }.start();
    }
}
