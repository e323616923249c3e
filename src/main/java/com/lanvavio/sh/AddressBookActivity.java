/*
 * Shows the signed-in user's friends as a paged list, with a toolbar, a pop-up options menu and a
 * share action. onCreate wires the views and starts PullThread, which fetches the first page off
 * the UI thread through pullData and posts the result to respHandler; that handler builds the
 * adapter. Later pages are loaded on scrolling: onScroll records the last visible position,
 * onScrollStateChanged calls loadMore when scrolling stops on the footer, and moreFriendsHandler
 * appends the rows. The fields loading, hasMore, friendCount and visibleLastIndex are shared
 * between these steps.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.FriendListSimpleAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.product.SearchActivity;
import com.lanvavio.sh.user.FriendThumbActivity;
import com.lanvavio.sh.webservice.endpoint.profile.MyFriendsWS;
import com.lanvavio.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class AddressBookActivity extends ListActivityBase implements AbsListView.OnScrollListener {
    /**
     * The activity itself, kept so anonymous listeners and handlers can pass it as a Context.
     */
    private final Context context = this;
    private ImageView backBtnView;
    private RelativeLayout searchBtnBoxView;
    private RelativeLayout optsBtnBoxView;
    private PopupWindow settingsWindow;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ListView listViewView;
    private TextView addFriendBtnView;
    private ImageView refreshBtnView;
    private FriendListSimpleAdapter adapter;
    private LinearLayout homeTabsWrapView;
    private Handler respHandler;
    private View loadMoreView;
    /**
     * Position of the last row on screen, footer included; onScroll updates it and
     * onScrollStateChanged compares it with the footer position.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    /**
     * Total number of friends reported by the first response; loadMore never asks for a page
     * starting at or past this index.
     */
    private int friendCount = 0;
    /**
     * Set to false once a page comes back shorter than the page size, which ends all further
     * paging.
     */
    private boolean hasMore = true;
    /**
     * True while a page request is running, so repeated idle scroll events cannot start
     * overlapping fetches.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_book);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        searchBtnBoxView = (RelativeLayout) findViewById(R.id.searchBtnBox);
        searchBtnBoxView.setOnClickListener(activityListener);
        optsBtnBoxView = (RelativeLayout) findViewById(R.id.optsBtnBox);
        optsBtnBoxView.setOnClickListener(activityListener);
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        addFriendBtnView = (TextView) findViewById(R.id.addFriendBtn);
        addFriendBtnView.setOnClickListener(activityListener);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);
        listViewView = getListView();
        listViewView.setSelector(R.drawable.transparent_bg);
        listViewView.setOnItemClickListener(circleItemClickListener);
        // The footer row is added before the adapter exists, so the footer sits at position
        // adapter.getCount(); onScrollStateChanged relies on that position.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        listViewView.addFooterView(loadMoreView);
        listViewView.setOnScrollListener(this);
        homeTabsWrapView = (LinearLayout) findViewById(R.id.homeTabsWrap);
        inflateBottomNavBar(2, homeTabsWrapView);
        // Runs on the UI thread with the first page's result; it always hides the loading box and
        // then shows the list, an empty-state box, or an error box.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int result = msg.what;
                    Bundle data = msg.getData();
                    if (result == LesConst.YES) {
                        // The count travels as a string, and 0 is passed as the fallback, so a
                        // missing count leaves friendCount at 0 and stops all later paging in
                        // loadMore.
                        friendCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT), 0);
                        String listSpliter = data.getString(AppConst.RESULT_LIST);
                        // An empty first page shows the empty-state text and the add-friend button
                        // and hides refresh, but the code still goes on to build an adapter from
                        // the null or empty list.
                        if (Utils.isNullOrEmpty(listSpliter)) {
                            loadFailedTextView.setText("\u4f60\u7684\u901a\u8baf\u5f55\u662f\u7a7a\u7684");
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            addFriendBtnView.setVisibility(View.VISIBLE);
                            refreshBtnView.setVisibility(View.GONE);
                        }

                        initAdapter(listSpliter);
                        setListAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Load the first page of friends
        new PullThread().start();

        // Assigned after PullThread has started; loadMore only runs once an adapter exists, which
        // happens only after the first page has arrived, so this handler is set by then.
        moreFriendsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadMoreView.setVisibility(View.GONE);
                    // The loading flag is cleared first, so a failed or empty page does not block
                    // the next attempt. A later idle scroll onto the footer retries the request.
                    loading = false;
                    int result = msg.what;
                    Bundle data = msg.getData();
                    if (result == LesConst.YES) {
                        String listSpliter = data.getString(AppConst.RESULT_LIST);
                        if (Utils.isNullOrEmpty(listSpliter)) {
                            return;
                        }
                        listFriends(listSpliter);
                        adapter.notifyDataSetChanged();
                        // Scrolls so the old first visible row plus one sits at the top, e.g.
                        // visibleLastIndex 15 with 6 visible rows gives setSelection(11), where
                        // row 10 was first before.
                        listViewView.setSelection(visibleLastIndex - visibleItemCount + 2);
                    }
                } catch (Exception e) {
                    Toast.makeText(AddressBookActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private View.OnClickListener activityListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.addFriendBtn == view.getId()) {
                Intent intent = new Intent(AddressBookActivity.this, FriendSearchHintActivity.class);
                startActivity(intent);
            } else if (R.id.searchBtnBox == view.getId()) {
                Intent intent = new Intent(AddressBookActivity.this, SearchActivity.class);
                startActivity(intent);
            } else if (R.id.optsBtnBox == view.getId()) {
                // The menu window is built once and reused; clicks on its options go back through
                // this same listener.
                if (settingsWindow == null) {
                    View root = LayoutInflater.from(context).inflate(R.layout.home_popup_opts, null);
                    ((LinearLayout) root.findViewById(R.id.popupOpt1)).setOnClickListener(activityListener);
                    ((LinearLayout) root.findViewById(R.id.popupOpt3)).setOnClickListener(activityListener);
                    ((LinearLayout) root.findViewById(R.id.popupOpt4)).setOnClickListener(activityListener);
                    settingsWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A background drawable is needed for a PopupWindow to close on outside
                    // touches and the back key.
                    settingsWindow.setBackgroundDrawable(new BitmapDrawable());
                    settingsWindow.setFocusable(true);
                    settingsWindow.setOutsideTouchable(true);
                }
                // Drops the menu below the options button, moved 160 pixels to the left.
                settingsWindow.showAsDropDown(optsBtnBoxView, -160, 0);
                settingsWindow.update();
            } else if (R.id.popupOpt1 == view.getId()) {
                settingsWindow.dismiss();
                Drawable drawable = getResources().getDrawable(R.drawable.sh_android);
                shareTo(drawable);
            } else if (R.id.popupOpt2 == view.getId()) {
                settingsWindow.dismiss();
                Intent intent = new Intent(AddressBookActivity.this, FriendSearchHintActivity.class);
                startActivity(intent);
            } else if (R.id.popupOpt3 == view.getId()) {
                settingsWindow.dismiss();
                if (AppConst.userState.isLoggedIn()) {
                    Intent intent = new Intent(AddressBookActivity.this, AddProductActivity.class);
                    startActivity(intent);
                } else {
                    popupLoginWindow(null);
                }
            } else if (R.id.popupOpt4 == view.getId()) {
                settingsWindow.dismiss();
                Intent intent = new Intent(AddressBookActivity.this, FeedbackActivity.class);
                startActivity(intent);
            } else if (R.id.refreshBtn == view.getId()) {
                // Refresh starts a new instance of this activity, which runs onCreate again and
                // loads from the first page.
                Intent intent = new Intent(AddressBookActivity.this, AddressBookActivity.class);
                startActivity(intent);
            }
        }
    };

    private AdapterView.OnItemClickListener circleItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            // Each row's tag must be set, because its toString() is the friend's id that is sent
            // as "user_id"; a row with no tag throws here.
            String userId = itemView.getTag().toString();
            Bundle bund = new Bundle();
            bund.putString("user_id", userId);

            Intent intent = new Intent(AddressBookActivity.this, FriendThumbActivity.class);
            intent.putExtras(bund);
            startActivity(intent);
        }
    };

    /**
     * Builds a send intent that carries both the share text and an image. The image is the given
     * drawable written to a file and attached as EXTRA_STREAM, and a chooser is then shown.
     */
    private void shareTo(Drawable drawable) {
        String shareTxt = "\u626b\u63cf\u4e8c\u7ef4\u7801\u6216\u70b9\u51fb\u94fe\u63a5\u4e0b\u8f7d" + getResources().getString(R.string.app_name) + "\u5ba2\u6237\u7aef\uff1a" + LesConst.WEBSITE_ROOT + "download/app/android/Secondhand.apk";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, shareTxt);
        intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
        intent.putExtra("sms_body", shareTxt);
        // The new-task flag is set along with read permission on the attached file URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("Kdescription", shareTxt);
        intent.setType("image/*");
        try {
            Bitmap bitmap = ImageUtil.drawableToBitmap(drawable);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
            byte[] imageData = baos.toByteArray();
            // Write the image to a file so it can be attached to the share intent
            File imageFile = createImageFile();
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(imageData);
            fos.close();
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
            startActivity(Intent.createChooser(intent, "\u5206\u4eab" + getResources().getString(R.string.app_name) + "\u5230\u793e\u4ea4\u5a92\u4f53"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread and requests one page of DEFAULT_LIST_SIZE friends starting at
     * friendIndex; MsgWrapper.wrap copies the response into msg.
     */
    private void pullData(Message msg, int friendIndex) {
        try {
            MsgWrapper.wrap(new MyFriendsWS().request(context, friendIndex, LesConst.DEFAULT_LIST_SIZE), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list string gives the adapter a null array; the same call handles both first load and
     * empty result.
     */
    private void initAdapter(String listSpliter) {
        String[] fdArr = null;
        if (listSpliter != null) {
            fdArr = listSpliter.split(LesConst.OBJECT_SP);
        }
        adapter = new FriendListSimpleAdapter(context, fdArr);
        adapter.addViews();
    }

    /**
     * Adds one fetched page to the existing adapter. A page shorter than DEFAULT_LIST_SIZE means
     * the server has no more rows, e.g. 7 rows when the size is 20.
     */
    private void listFriends(String listSpliter) {
        String[] fdArr = listSpliter.split(LesConst.OBJECT_SP);
        adapter.addViews(fdArr);
        if (fdArr.length < LesConst.DEFAULT_LIST_SIZE) {
            hasMore = false;
        }
    }

    /**
     * The last visible position is first + count - 1, e.g. first 10 and 6 visible gives 15.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll events can arrive before the first page has built the adapter.
        if (adapter == null) {
            return;
        }
        int itemsLastIndex = adapter.getCount() - 1;
        // With 15 items, the items end at 14 and the footer is at 15, so paging starts only when
        // position 15 is on screen.
        int lastIndex = itemsLastIndex + 1; // includes the footer
        // Load the next page once scrolling stops on the footer
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !loading) {
            loading = true;
            loadMore(lastIndex);
        }
    }

    private Handler moreFriendsHandler;

    /**
     * Starts a fetch at fdIndex only when it is below friendCount and more pages remain; the
     * result goes to moreFriendsHandler on the UI thread.
     */
    public void loadMore(final int fdIndex) {
        if (fdIndex < friendCount && hasMore) {
            loadMoreView.setVisibility(View.VISIBLE);
            new Thread() {
                public void run() {
                    Message msg = new Message();
                    pullData(msg, fdIndex);
                    moreFriendsHandler.sendMessage(msg);
                }
            }.start();
        } else {
            // Nothing to fetch, so the flag set by onScrollStateChanged is cleared here, or it
            // would stay set for good.
            loading = false;
        }
    }

    /**
     * Fetches the first page, from index 0, and hands it to respHandler.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg, 0);
            respHandler.sendMessage(msg);
        }
    }
}
