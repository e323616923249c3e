/*
 * Lists the user's orders page by page from the MyOrdersWS web service, fetching on background
 * threads and handing results to the views through two handlers. The first page, at offset 0, goes
 * through PullThread and respHandler, which rebuild the adapter. Later pages are requested by
 * loadMore when scrolling stops with the footer row visible, and moreResultsHandler appends them.
 * The status field, set from the tapped tab's tag, selects which orders are requested. The
 * itemCount from the first response caps further paging, and the loading flag keeps
 * scroll-triggered page requests from overlapping.
 */
package com.lanvavio.sh.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.OrderListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.MyOrdersWS;

public class MyOrdersActivity extends ListActivityBase implements AbsListView.OnScrollListener {

    private final Context context = this;

    /**
     * Shown while a first-page request runs and cancelled by respHandler; each tab switch creates
     * a new one.
     */
    public Dialog loadingDialog;
    private Handler respHandler, moreResultsHandler;

    private ImageView backBtnView, refreshBtnView;
    private LinearLayout resultListBoxView, loadFailedBoxView;
    private TextView newOrdersTabView, oldOrdersTabView, loadFailedTextView;
    private ListView listViewView;
    private OrderListAdapter adapter;
    private View loadMoreView;

    /**
     * Order status sent with every request; starts at LesConst.NO and is replaced by the tag value
     * of the tapped tab.
     */
    private int status = LesConst.NO;
    /**
     * Total order count from the first page; loadMore stops once the adapter holds this many.
     */
    private int itemCount = 0;
    /**
     * True while a scroll-triggered page request runs; set in onScrollStateChanged and cleared by
     * loadMore when nothing is left, or by moreResultsHandler when the page arrives.
     */
    private boolean loading = false;
    /**
     * List index of the last visible row, footer included, updated by onScroll.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);

        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        resultListBoxView = (LinearLayout)findViewById(R.id.resultListBox);

        newOrdersTabView = (TextView)findViewById(R.id.newOrdersTab);
        newOrdersTabView.setOnClickListener(activityListener);
        oldOrdersTabView = (TextView)findViewById(R.id.oldOrdersTab);
        oldOrdersTabView.setOnClickListener(activityListener);

        listViewView = getListView();
        // add footer load more
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        // animation for first screen loading
        Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.loading_animation);
        loadMoreView.findViewById(R.id.loadingLogo).startAnimation(anim);
        // The footer is added here, before any adapter is set, since older ListView versions
        // accept footer views only before setAdapter.
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        // single tap
        listViewView.setOnItemClickListener(itemClickListener);

        // refresh button
        refreshBtnView = (ImageView)findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        // load failed box
        loadFailedBoxView = (LinearLayout)findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView)findViewById(R.id.loadFailedText);

        // handlers
        respHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                // Cancelled first so the dialog closes on every outcome, including the login
                // branch that returns early.
                loadingDialog.cancel();
                try {
                    int status = msg.what;
                    Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        readInitialResults(b);
                    }
                    else {
                        String loggedIn = b.getString(LesConst.LOGGED_IN);
                        // With a login flag set, the failure box stays hidden and the login
                        // window is shown.
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        // load failed
                        String errorMsg = LesConst.CONN_NOT_AVAILABLE;
                        loadFailedTextView.setText(errorMsg);
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e) {
                    // Any exception while reading the results, for example inside
                    // readInitialResults, shows a data-not-loaded message in the failure box
                    // instead of escaping the handler.
                    String errorMsg = LesConst.DATA_UNLOADED;
                    loadFailedTextView.setText(errorMsg);
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };
        moreResultsHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try {
                    // hide loadMoreView
                    loadMoreView.setVisibility(View.GONE);
                    // load finish
                    loading = false;

                    int status = msg.what;
                    Bundle b = msg.getData();
                    if (status == LesConst.YES) {
                        readResults(b);
                    }
                    else {
                        String loggedIn = b.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(loggedIn)) {
                            popupLoginWindow(null);
                            return;
                        }
                        // normal exception
                        String errorMsg = b.getString(LesConst.ERROR_500);
                        // A server error text is shown as given when present; otherwise a generic
                        // connection message is used.
                        if (!Utils.isNullOrEmpty(errorMsg)) {
                            Toast.makeText(MyOrdersActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // data not returned
                            Toast.makeText(MyOrdersActivity.this, LesConst.CONN_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (Exception e) {
                    String errorMsg = LesConst.DATA_UNLOADED;
                    Toast.makeText(MyOrdersActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Fetches the first page off the UI thread; its result reaches the views only through
        // respHandler.
        new PullThread().start();
        loadingDialog = this.createLoadingDialog(context, LesConst.DATA_LOADING);
        loadingDialog.show();
    }

    /**
     * Runs on a worker thread: asks for up to LesConst.TOP_15 orders of the current status
     * starting at offset start, and lets MsgWrapper fill msg from the reply text. An exception is
     * only printed, so the caller still sends msg unchanged.
     */
    private void pullData(Message msg, int start) {
        try {
            MyOrdersWS ws = new MyOrdersWS();
            String weekOrderRs = ws.request(context, status, start, LesConst.TOP_15);
            MsgWrapper.wrap(weekOrderRs, msg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readInitialResults(Bundle b) {
        loadFailedBoxView.setVisibility(View.GONE);
        resultListBoxView.setVisibility(View.VISIBLE);

        // remove old views
        if (adapter != null) {
            // Clearing the old rows matters when the new tab's result is empty, since no new
            // adapter is built then and the previous tab's rows would otherwise remain.
            adapter.removeAllViews();
            adapter.notifyDataSetChanged();
        }
        resultListBoxView.setBackgroundResource(0);

        // itemCount is the server's total, not this page's size; if the adapter counts one item
        // per order, a total of 40 lets loadMore ask for starts 15 and 30, and then stop at 40.
        itemCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT));
        String resultList = b.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(resultList)) {
            initAdapter(resultList);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        else {
            // An empty first page shows the empty-orders text in the failure box and hides the
            // refresh button.
            loadFailedTextView.setText(LesConst.DATA_ORDERS_EMPTY);
            loadFailedBoxView.setVisibility(View.VISIBLE);
            // hide refresh button
            refreshBtnView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh adapter from the page text. String.split treats OBJECT_SP as a regular
     * expression and drops trailing empty pieces.
     */
    private void initAdapter(String resultList) {
        String[] listArray = null;
        if (resultList != null) {
            // split resultList with the object separator
            listArray = resultList.split(LesConst.OBJECT_SP);
        }
        adapter = new OrderListAdapter(context, listArray);
        adapter.addViews();
    }

    private void readResults(Bundle b) {
        String resultList = b.getString(AppConst.RESULT_LIST);
        if (!Utils.isNullOrEmpty(resultList)) {
            // read result from resultList and add to adapter
            listItems(resultList);
            adapter.notifyDataSetChanged();
            // set visibleLastIndex of listview for posting more data
            this.listViewView.setSelection(this.visibleLastIndex - this.visibleItemCount + 2);
        }
    }

    /**
     * Appends one page of records to the existing adapter, so it depends on initAdapter having
     * already created one.
     */
    private void listItems(String resultList) {
        // split resultList
        String[] listArray = resultList.split(LesConst.OBJECT_SP);

        // read from resultList and add to adapter
        adapter.addViews(listArray);
        adapter.notifyDataSetChanged();
    }

    // 滑动时事件
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs continually while scrolling and only records positions; the decision to load waits
        // for the idle state in onScrollStateChanged.
        this.visibleItemCount = visibleItemCount;
        // 获取当前可见最后一条item的索引
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    // 滑动配合事件
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (adapter == null) {
            return;
        }
        // This equals the adapter's row count, which is also the footer's list index because the
        // footer follows the last data row; e.g. 15 orders put the footer at index 15.
        int position = adapter.getCount() - 1 + 1; // 整个listview的item数（索引+1）
        // 获取可见项的索引= 页面上可见的item最后索引
        // 获取适配器中项目总数(最后一个索引为position -1)
        // 判断滚动结束的时候 和 当前滚动项数和项目总数情况一致【都滚上去了】，都多了一个foot引起底部的项占了一行而已
        if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (visibleLastIndex == position)) {
            if (loading == false) {
                // 设置全局变量为正在加载状态 true
                loading = true;
                // 函数中设置显示正在加载提示
                loadMore(position);
            }
        }
    }

    // 循环加载更多数据
    public void loadMore(final int start) {
        // Returns early when there is no adapter yet or all itemCount orders are loaded, resetting
        // loading so a later scroll is not blocked.
        if (adapter == null || adapter.getCount() >= itemCount) {
            // 设置全局变量为非正在加载状态 false
            loading = false;
            return;
        }
        // 显示正在加载提示
        loadMoreView.setVisibility(View.VISIBLE);
        // 开启线程 从网络获取下一页数据
        new Thread() {
            // Fetches the page on its own thread and posts it to moreResultsHandler, which appends
            // it.
            public void run() {
                Message msg = new Message();
                pullData(msg, start);
                // 结束异步请求并获取分析结果
                moreResultsHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Fetches the first page, offset 0, for the current status and hands it to respHandler;
     * started at launch and on each tab switch.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }

    // single tap
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The order id is read from the tapped row view's tag and passed on as the order_id
            // extra.
            String orderId = (String)view.getTag();
            // pass args
            Bundle b = new Bundle();
            b.putString("order_id", orderId);

            Intent intent = new Intent(MyOrdersActivity.this, MyOrderActivity.class);
            intent.putExtras(b);
            startActivity(intent);
        }
    };

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View v) {
            // 1. menu back
            if (R.id.backBtn == v.getId()) { back(); }
            // 2. new orders tab
            else if (R.id.newOrdersTab == v.getId()) {
                newOrdersTabView.setBackgroundColor(MyOrdersActivity.this.getResources().getColor(R.color.colorMainBg));
                newOrdersTabView.setTextColor(MyOrdersActivity.this.getResources().getColor(R.color.white));
                oldOrdersTabView.setBackgroundColor(MyOrdersActivity.this.getResources().getColor(R.color.white));
                oldOrdersTabView.setTextColor(MyOrdersActivity.this.getResources().getColor(R.color.colorMainBg));
                // The tab's tag carries the status value sent to the server, so the two tabs
                // differ only by that tag and their colors.
                status = Utils.toIntValue(v.getTag());
                // reload data
                new PullThread().start();
                loadingDialog = MyOrdersActivity.this.createLoadingDialog(context, LesConst.DATA_LOADING);
                loadingDialog.show();
            }
            // 3. old orders tab
            else if (R.id.oldOrdersTab == v.getId()) {
                oldOrdersTabView.setBackgroundColor(MyOrdersActivity.this.getResources().getColor(R.color.colorMainBg));
                oldOrdersTabView.setTextColor(MyOrdersActivity.this.getResources().getColor(R.color.white));
                newOrdersTabView.setBackgroundColor(MyOrdersActivity.this.getResources().getColor(R.color.white));
                newOrdersTabView.setTextColor(MyOrdersActivity.this.getResources().getColor(R.color.colorMainBg));
                status = Utils.toIntValue(v.getTag());
                // reload data
                new PullThread().start();
                loadingDialog = MyOrdersActivity.this.createLoadingDialog(context, LesConst.DATA_LOADING);
                loadingDialog.show();
            }
            // 4. refresh button
            else if (R.id.refreshBtn == v.getId()) {
                // Refresh opens a new instance of this activity, which loads the first page again
                // through its own onCreate.
                MyOrdersActivity.this.startActivity(new Intent(MyOrdersActivity.this, MyOrdersActivity.class));
            }
        }
    };

}
