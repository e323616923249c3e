/*
 * Shows the user's wallet total and a paged list of orders fetched from SellOrdersWS with the
 * fixed filter "wallet". onCreate starts PullThread, which requests offset 0; its reply goes to
 * respHandler, and readInitialResults rebuilds the adapter and sets the total and the result
 * count. When the list comes to rest with the footer row as the last visible item,
 * onScrollStateChanged calls loadMore. loadMore fetches the next page on a worker thread, and
 * moreResultsHandler then appends it through readResults. The adapter, itemCount, the loading flag
 * and the scroll positions recorded by onScroll are shared by these paths.
 */
package com.lanvavio.sh.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.OrderListAdapterV2;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.SellOrdersWS;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the list's scroll listener, so onScroll and onScrollStateChanged drive the
 * loading of further pages.
 */
public class MyWalletActivity extends ListActivityBase implements AbsListView.OnScrollListener {
    private final Context context = this;
    
    /**
     * Sent as the "status" query value on every request, first page and later pages alike; it is
     * never reassigned in this class.
     */
    private int status = LesConst.YES;
    /**
     * Total number of results reported by the latest first-page reply; loadMore requests another
     * page only while the adapter holds fewer rows than this.
     */
    private int itemCount = 0;
    private String totalAmount = "";
    /**
     * Set before loadMore and cleared when its reply arrives, or at once when there is nothing
     * more to load, so repeated idle scrolls cannot start a second request for the same page.
     */
    private boolean loading = false;
    /**
     * Adapter index of the last row on screen, footer included; onScroll updates it, and
     * onScrollStateChanged and readResults read it.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    
    private OrderListAdapterV2 adapter;
    private Handler respHandler;
    private Handler moreResultsHandler;
    
    private ImageView backBtnView;
    private TextView payAccountBtnView;
    
    private TextView moneyValView;
    private TextView withdrawBtnView;
    
    private LinearLayout withdrawHistoryBoxView;
    
    private LinearLayout resultListLoadingBoxView;
    private ImageView refreshBtnView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    
    private LinearLayout noResultsFoundBoxView;
    private Button manageBtnView;
    
    private ListView listViewView;
    private View loadMoreView;

    /**
     * One listener serves every clickable view on this screen, dispatching on the view id; the
     * adapter is given it too, so row clicks come through here.
     */
    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(R.id.backBtn == v.getId()) {  
                MyWalletActivity.this.back();
            
            } else if(R.id.withdrawBtn == v.getId()) {
                Toast.makeText(MyWalletActivity.this,getResources().getString(R.string.withdraw_forbidden),Toast.LENGTH_SHORT).show();
            
            } else if(R.id.withdrawHistoryBox == v.getId()) {
                Toast.makeText(MyWalletActivity.this,getResources().getString(R.string.withdraw_history_empty),Toast.LENGTH_SHORT).show();
            
            } else if(R.id.manageBtn == v.getId()) {
                Intent intent = new Intent(MyWalletActivity.this, MyProductsActivity.class);
                MyWalletActivity.this.startActivity(intent);
            
            } else if(R.id.refreshBtn == v.getId()) {
                // Retry hides the failure box, shows the spinner and reloads from offset 0;
                // readInitialResults then clears any rows already shown.
                loadFailedBoxView.setVisibility(View.GONE);
                resultListLoadingBoxView.setVisibility(View.VISIBLE);
                new PullThread().start();
            
            } else if(R.id.payAccountBtn == v.getId()) {
                Intent intent = new Intent(MyWalletActivity.this, PayAccountSettingsActivity.class);
                MyWalletActivity.this.startActivity(intent);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        payAccountBtnView = (TextView) findViewById(R.id.payAccountBtn);
        payAccountBtnView.setOnClickListener(activityListener);
        
        moneyValView = (TextView) findViewById(R.id.moneyVal);
        withdrawBtnView = (TextView) findViewById(R.id.withdrawBtn);
        withdrawBtnView.setOnClickListener(activityListener);
        
        resultListLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);

        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        
        withdrawHistoryBoxView = (LinearLayout) findViewById(R.id.withdrawHistoryBox);
        withdrawHistoryBoxView.setOnClickListener(activityListener);
        
        noResultsFoundBoxView = (LinearLayout) findViewById(R.id.noResultsFoundBox);
        manageBtnView = (Button) findViewById(R.id.manageBtn);
        manageBtnView.setOnClickListener(activityListener);
        
        resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
        listViewView = getListView();
        
        LayoutInflater factory = getLayoutInflater();
        // The footer is added once and stays as the last list row, which is why the index
        // arithmetic in onScrollStateChanged adds one for it.
        loadMoreView = factory.inflate(R.layout.load_more, null);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        View loadingImageView = loadMoreView.findViewById(R.id.loadingImg);
        loadingImageView.startAnimation(animation);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        
        // Reply to the first page. A failure that carries a LOGGED_IN value shows the login
        // prompt and returns without the failure box, like the next-page handler.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // The spinner is hidden before the outcome is checked, so it goes away on success,
                // on failure and when an exception is thrown.
                resultListLoadingBoxView.setVisibility(View.GONE);
                
                try {
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                
                    if (result == LesConst.YES) {//成功
                        readInitialResults(bundle);
                    
                    } else {
                        String loggedInStatus = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInStatus)) {
                            popupLoginWindow(null);
                            return ;
                        }

                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                    
                } catch (Exception e) {                        
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };
        
        // Reply to a later page: failures show only a toast, so the rows already in the list stay
        // visible.
        moreResultsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Hiding the footer and clearing loading come first, so a failed page can be
                    // requested again by scrolling to the bottom once more.
                    loadMoreView.setVisibility(View.GONE);
                    loading = false;
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                
                    if (result == LesConst.YES) {//成功
                        readResults(bundle);
                    
                    } else {
                        String loggedInStatus = bundle.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedInStatus)) {
                            popupLoginWindow(null);
                            return ;
                        }
                        
                        // Server error text under ERROR_500 is shown as it is; without it the
                        // generic connection message is used.
                        String errMsg = bundle.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(errMsg)) {
                            Toast.makeText(MyWalletActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MyWalletActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                } catch (Exception e) {
                    Toast.makeText(MyWalletActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        // First load starts as soon as the views and handlers exist, because the thread's reply
        // goes to respHandler.
        new PullThread().start();
    }
    
    /**
     * Fills msg with the wrapped reply for one page starting at start; the page size argument is
     * LesConst.TOP_15. If the request throws, the trace is printed and msg is sent by the caller
     * as far as it was filled.
     */
    private void pullData(Message msg, int start) {
        try {
            Map<String, String> query = new HashMap<String, String>();
            query.put("status", status + "");
            query.put("filter_by", "wallet");
            MsgWrapper.wrap(new SellOrdersWS().request(context, query, start, LesConst.TOP_15), msg);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Always requests offset 0, so the first load and Retry both replace the list rather than
     * extend it.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }  
    
    /**
     * Clears rows from any earlier adapter before a new one is built, so a reload does not leave
     * the previous rows behind.
     */
    private void readInitialResults(Bundle bundle) {
        loadFailedBoxView.setVisibility(View.GONE);
        resultListBoxView.setVisibility(View.VISIBLE);
        if (null != adapter) {
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
        }
        resultListBoxView.setBackgroundResource(0);
        
        // The total comes straight from the reply's "total_amount" string and is shown without
        // formatting.
        totalAmount = bundle.getString("total_amount");
        moneyValView.setText(totalAmount);
        itemCount = Utils.toIntValue(bundle.getString(AppConst.RESULT_COUNT));
        // A count of zero shows the empty-results box with its manage button, which opens
        // MyProductsActivity.
        if(itemCount == 0) {
            noResultsFoundBoxView.setVisibility(View.VISIBLE);
        }
        
        // A new adapter is built and attached only when the reply carries a result list; otherwise
        // the earlier adapter stays attached with its rows removed.
        if (!Utils.isNullOrEmpty(bundle.getString(AppConst.RESULT_LIST))) {
            resultListBoxView.setVisibility(View.VISIBLE);
            this.initAdapter(bundle);
            this.setListAdapter(this.adapter);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Exceptions from construction or addViews are dropped: a failing constructor leaves adapter
     * as it was, while a failing addViews leaves the new adapter holding whatever it added.
     */
    private void initAdapter(Bundle bundle) {
        try
        {
            adapter = new OrderListAdapterV2(context, activityListener, bundle, false);
            adapter.addViews();
        }
        catch(Exception e){}
    }
    
    /**
     * An empty or absent RESULT_LIST leaves the list as it is.
     */
    private void readResults(Bundle bundle) {
        if (!Utils.isNullOrEmpty(bundle.getString(AppConst.RESULT_LIST))) {
            listItems(bundle);
            adapter.notifyDataSetChanged();
            // This works out to the first visible row plus one; with rows 8 to 15 on screen, 15 -
            // 8 + 2 = 9, which keeps the view near where the user stopped.
            listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
        }
    }
    
    /**
     * Appends the page's rows to the current adapter; exceptions are dropped, so a bad page adds
     * nothing or only part of its rows.
     */
    private void listItems(Bundle bundle) {
        try
        {
            adapter.addViews(bundle);
            adapter.notifyDataSetChanged();
        }
        catch(Exception e){}
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Records the visible range on each scroll event so the idle check and readResults can use
        // it later.
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Before the first page is shown there is no adapter, so scrolling starts no load.
        if (adapter == null) {
            return;
        }
        int itemsLastIndex = adapter.getCount() - 1 + 1;   //数据集最后一项的索引，加上底部的loadMoreView项
        // Example: 15 rows use indices 0 to 14 and the footer is 15; with rows 8 to 15 visible,
        // visibleLastIndex is 8 + 8 - 1 = 15, which matches, so the next page is requested from
        // offset 15.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex) {
            //如果是自动加载,可以在这里放置异步加载数据的代码
            if(loading == false) {
                loading = true;
                loadMore(itemsLastIndex);
            }
        }
    }
    
    /**
     * start is the adapter's row count, so it also serves as the server offset of the next page.
     */
    public void loadMore(final int start) {
        // When the adapter already holds itemCount rows or more, no request is sent and the footer
        // stays as it is.
        if(adapter != null && adapter.getCount() < itemCount) {
            loadMoreView.setVisibility(View.VISIBLE);
            
	        new Thread() {
	            @Override
	            public void run() {
	                Message msg = new Message();
	                pullData(msg, start);
	                moreResultsHandler.sendMessage(msg);
	            }
	        }.start();
	        
        } else {
            // Clearing the flag here lets a later scroll check again, for example after a reload
            // raises itemCount.
            loading = false;
        }
    }
}
