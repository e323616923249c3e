/*
 * Shows paged search results for users matching the keyword passed in the "k" extra. Each page is
 * fetched on a background thread and handed back to the UI thread through one of two handlers.
 * PullThread fetches offset 0 and posts to respHandler, which builds a fresh adapter and records
 * the total match count. Later pages are requested by loadMore when scrolling stops with the
 * footer row as the last visible item, and moreItemsHandler appends them. The scroll callbacks,
 * the loading flag and hasMore stop a new scroll-triggered request while one is pending, and stop
 * paging once the adapter holds the total count.
 */
package com.lanvavio.sh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.SearchUserListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.user.UserHomeActivity;
import com.lanvavio.sh.webservice.endpoint.product.SearchFriendWS;

public class FriendSearchActivity extends ListActivityBase implements AbsListView.OnScrollListener {

	private final Context context = this;

	private String keyword = "";
	/**
	 * Total number of matches reported by the first page's response. It stays 0 until that reply
	 * arrives, so until then loadMore and resetHasMore treat the results as complete.
	 */
	private int resultCount = 0;

	private LinearLayout dataLoadingBoxView, loadFailedBoxView;
	private ListView listViewView;
	private View loadMoreView;
	private ImageView refreshBtnView, backBtnView;
	private TextView loadFailedTextView;

	private SearchUserListAdapter adapter;
	private Handler respHandler, moreItemsHandler;
	/**
	 * Both are updated by onScroll. visibleLastIndex is the position of the last row on screen,
	 * footer included, and visibleItemCount is the number of rows on screen. moreItemsHandler uses
	 * them to restore the scroll position after appending rows.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * hasMore only changes from true to false, in resetHasMore. loading is set when
	 * onScrollStateChanged starts a page request and cleared when the reply reaches
	 * moreItemsHandler.
	 */
	private boolean hasMore = true, loading = false;

	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh opens a new instance of this screen with the same keyword, which runs
				// the first-page search again.
				Bundle bundle = new Bundle();
				bundle.putString("k", keyword);
				Intent intent = new Intent(FriendSearchActivity.this, FriendSearchActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int pos,
				long id) {
			// Each row's tag must hold the user id. A row without a tag, such as the footer, is ignored.
			Object tag = view.getTag();
			if (tag == null) {
				return;
			}
			String userId = tag.toString();
			Bundle bundle = new Bundle();
			bundle.putString("user_id", userId);
			Intent intent = new Intent(FriendSearchActivity.this, UserHomeActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friend_search);

		Intent intent = getIntent();
		if (intent != null) {
			keyword = Utils.toStringValue(intent.getStringExtra("k"), "");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		listViewView = getListView();
		LayoutInflater inflater = getLayoutInflater();
		// The footer is added before any adapter exists, so it sits at position
		// adapter.getCount(). onScrollStateChanged relies on that index to detect that the end of
		// the list is visible.
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		listViewView.addFooterView(loadMoreView);

		listViewView.setOnScrollListener(this);
		listViewView.setOnItemClickListener(itemClickListener);

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int lMsg = msg.what;
					Bundle b = msg.getData();
					// On success the adapter is rebuilt even when the list is empty, so later
					// scroll callbacks find a non-null adapter. The empty case also shows the
					// no-results text and hides refresh.
					if (lMsg == LesConst.YES) {
						resultCount = Utils.toIntValue(b.getString(AppConst.RESULT_COUNT), 0);
						String data = b.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(data)) {
							loadFailedBoxView.setVisibility(View.VISIBLE);
							loadFailedTextView.setText("搜索不到相关朋友，换其它关键词试试吧");
							refreshBtnView.setVisibility(View.GONE);
						}
						initAdapter(data);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(FriendSearchActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(FriendSearchActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Started only after respHandler is assigned, because the thread posts its result there.
		PullThread pullThread = new PullThread();
		pullThread.start();

		moreItemsHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int lMsg = msg.what;
					Bundle b = msg.getData();
					if (lMsg == LesConst.YES) {
						String data = b.getString(AppConst.RESULT_LIST);
						if (Utils.isNullOrEmpty(data)) {
							Toast.makeText(FriendSearchActivity.this,
									getResources().getString(R.string.DATA_EMPTY),
									Toast.LENGTH_SHORT).show();
						} else {
							listItems(data);
							adapter.notifyDataSetChanged();
							// Keeps the view near where the user was. With first visible row 10
							// and 8 rows on screen, visibleLastIndex is 17 and the selection
							// becomes 17 - 8 + 2 = 11, one row below the previous top.
							int selIndex = visibleLastIndex - visibleItemCount + 2;
							listViewView.setSelection(selIndex);
						}
					} else {
						Toast.makeText(FriendSearchActivity.this,
								getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(FriendSearchActivity.this,
							getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Runs on a worker thread. It requests DEFAULT_LIST_SIZE results starting at offset and lets
	 * MsgWrapper fill msg with the outcome. If the request throws, the trace is printed and the
	 * caller still posts msg, unfilled by MsgWrapper.
	 */
	private void pullData(Message msg, int offset) {
		try {
			SearchFriendWS wSearchFriend = new SearchFriendWS();
			String data = wSearchFriend.request(context, keyword, offset, LesConst.DEFAULT_LIST_SIZE);
			MsgWrapper.wrap(data, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initAdapter(String data) {
		// A null response yields a null array, which is passed to the adapter as is.
		String[] objList = (data != null) ? data.split(LesConst.OBJECT_SP) : null;
		adapter = new SearchUserListAdapter(context, objList);
		adapter.addViews();
		resetHasMore();
	}

	private void resetHasMore() {
		// With 25 matches, a first page of 20 rows leaves hasMore true. Once the next page brings
		// the count to 25, it turns false.
		if (adapter.getCount() >= resultCount) {
			hasMore = false;
		}
	}

	private void listItems(String data) {
		String[] objList = data.split(LesConst.OBJECT_SP);
		adapter.addViews(objList);
		resetHasMore();
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null) {
			return;
		}
		int itemsLastIndex = adapter.getCount() - 1;
		// index of the "load more" footer
		int lastIndex = itemsLastIndex + 1;
		// Asks for more rows only when scrolling has stopped, the footer is the last visible row
		// and no request is pending. The footer's index doubles as the next page's offset, because
		// it equals the number of rows already loaded.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex 
				&& !loading) {
			loadMore(lastIndex);
			loading = true;
		}
	}
	
	public void loadMore(int start) {
		// If the offset is at or beyond the total count, or no more pages remain, no request
		// starts and loading is cleared.
		if (start < resultCount && hasMore) {
			loadMoreView.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg, start);
					moreItemsHandler.sendMessage(msg);
				}
			}.start();
		} else {
			loading = false;
		}
	}

	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
}
