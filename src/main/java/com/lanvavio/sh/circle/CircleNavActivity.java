/*
 * Shows a searchable, paged list of circles and sends taps on a circle to the matching circle
 * screen, holding some circles back behind a membership dialog. onCreate wires the views, then
 * starts a worker thread for the first page and, for logged-in users, another for the profile.
 * Each thread fills a Message from a web-service call and posts it to its own Handler, which
 * updates the views on the main thread. Letting the list stop with the footer in view calls
 * loadMore, which fetches the next page from the current adapter count and appends it. Search and
 * refresh do not reload in place: they start a new copy of this activity with the keyword in the
 * "key" extra.
 */
package com.lanvavio.sh.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ListActivityBase;
import com.lanvavio.adapter.CircleItemAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.AddProductActivity;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.webservice.endpoint.circle.SearchCirclesWS;
import com.lanvavio.sh.webservice.endpoint.profile.MyV3ProfileWS;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleNavActivity extends ListActivityBase implements
		AbsListView.OnScrollListener {

	/**
	 * The activity itself, kept as a field so the worker threads and the dialog code can pass it
	 * to web-service calls and inflaters.
	 */
	private final Context context = this;

	/**
	 * Each of the three handlers receives messages from exactly one kind of thread: respHandler
	 * from PullThread, moreCirclesHandler from the loadMore thread, profileRespHandler from
	 * PullProfileThread.
	 */
	private Handler respHandler;
	private Handler moreCirclesHandler;
	private Handler profileRespHandler;
	private String keyword;
	private LinearLayout dataLoadingBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView backBtnView;
	private EditText searchInpView;
	private LinearLayout searchBtnBoxView;
	private TextView addTuiView;
	private ListView listViewView;
	private LinearLayout membershipNoticeBoxView;
	private TextView membershipBtnView;
	private LinearLayout resultListBoxView;
	private ImageView refreshBtnView;
	private LinearLayout resultsEmptyBoxView;


	private CircleItemAdapter adapter;
	/**
	 * Adapter position of the last visible row, footer included; onScrollStateChanged compares it
	 * with the adapter count, which is also the footer's position.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount; // count of visible items
	/**
	 * Cleared for good once a page comes back shorter than LesConst.DEFAULT_LIST_SIZE, after which
	 * loadMore returns at once.
	 */
	private boolean hasMore = true;
	/**
	 * Guards against starting a second page request while one is running; reset by
	 * moreCirclesHandler or by loadMore's early return.
	 */
	private boolean loading = false;
	private View loadMoreView;
	/**
	 * Stays 0 until the profile reports otherwise, so for logged-out users the gating in
	 * circleItemClickListener always applies.
	 */
	private int userNameVerified = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_nav);

		Intent intent = getIntent();
		if (intent != null) {
			// Stays null when the extra is absent, and is then passed to SearchCirclesWS as null.
			keyword = Utils.toStringValue(intent.getStringExtra("key"), null);
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		searchBtnBoxView = (LinearLayout) findViewById(R.id.searchBtnBox);
		searchBtnBoxView.setOnClickListener(activityListener);
		searchInpView = (EditText) findViewById(R.id.searchInp);
		if (keyword != null) {
			searchInpView.setText(keyword);
		}
		addTuiView = (TextView) findViewById(R.id.addTui);
		addTuiView.setOnClickListener(activityListener);

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.resultListLoadingBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);

		membershipNoticeBoxView = (LinearLayout) findViewById(R.id.membershipNoticeBox);
		membershipBtnView = (TextView) findViewById(R.id.membershipBtn);
		membershipBtnView.setOnClickListener(activityListener);

		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		listViewView = getListView();
		listViewView.setSelector(R.drawable.transparent_bg);
		listViewView.setOnItemClickListener(circleItemClickListener);

		// Inflated once; its identity is what circleItemClickListener checks to ignore taps on the
		// footer.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		listViewView.addFooterView(loadMoreView);
		listViewView.setOnScrollListener(this);
		
		resultsEmptyBoxView = (LinearLayout) findViewById(R.id.resultsEmptyBox);

		profileRespHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					int result = msg.what;
					Bundle bundle = msg.getData();
					// On failure, a non-empty LOGGED_IN value is read as "not logged in" and opens
					// the login screen with a tip; any other failure is ignored.
					if (result == LesConst.YES) {
						readProfileResults(bundle);
					} else { // retrieve data failed
						if (!Utils.isNullOrEmpty(bundle
								.getString(LesConst.LOGGED_IN))) { // not login
							bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(
									CircleNavActivity.this,
									LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
				}
			}
		};

		respHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int result = msg.what;
					Bundle bundle = msg.getData();
					if (result == LesConst.YES) {
						int resultCount = Utils.toIntValue(
								bundle.getString(AppConst.RESULT_COUNT), 0);
						// The total result count is kept as the tag of resultListBox; loadMore
						// reads it back to stop paging at the end.
						resultListBoxView.setTag(resultCount);
						String result_list = bundle
								.getString(AppConst.RESULT_LIST);
						// An empty list shows the empty box and leaves adapter null, which
						// onScrollStateChanged relies on to skip paging.
						if(Utils.isNullOrEmpty(result_list)){
							resultsEmptyBoxView.setVisibility(View.VISIBLE);
							return;
						}
						initAdapter(result_list);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						loadFailedTextView
								.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any exception here, such as adapter still null after initAdapter failed to
					// parse the list, shows the DATA_UNLOADED text instead.
					loadFailedTextView
							.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Logged-out users see the membership notice with the list hidden, yet the first page
		// below is still requested.
		if(AppConst.userState.isLoggedIn()){
			new PullProfileThread().start();
		}else{
			membershipNoticeBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.setVisibility(View.GONE);
		}

		new PullThread().start();
		
		moreCirclesHandler = new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					loadMoreView.setVisibility(View.GONE);
					loading = false;
					int result = msg.what;
					Bundle bundle = msg.getData();

					if (result == LesConst.YES) {
						String result_list = bundle
								.getString(AppConst.RESULT_LIST);
						if (!Utils.isNullOrEmpty(result_list)) {
							listCircles(result_list);
							adapter.notifyDataSetChanged();
							// Moves the list back near where the user was after rows are appended:
							// with visibleLastIndex 20 and 8 visible rows it selects position 14.
							listViewView.setSelection(visibleLastIndex
									- visibleItemCount + 2); // keep position
						}
					}
				} catch (Exception e) {
					Toast.makeText(CircleNavActivity.this, getResources()
							.getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	

	/**
	 * Runs on PullProfileThread; if the request throws, the Message is sent back as it was
	 * created.
	 */
	private void pullProfileData(Message msg) {
		try {
			MyV3ProfileWS myProfile = new MyV3ProfileWS();
			String bundle = myProfile
					.request(context);
			MsgWrapper.wrap(bundle, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pullData(Message msg, int fromNum) {
		try {
			SearchCirclesWS circles = new SearchCirclesWS();
			// fromNum is the offset of the first item wanted and the page size is always
			// LesConst.DEFAULT_LIST_SIZE, so pages are fetched at offsets 0, one page, two pages
			// and so on.
			String bundle = circles.request(context, null, null, 0L, keyword, null, fromNum, LesConst.DEFAULT_LIST_SIZE);
			MsgWrapper.wrap(bundle, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readProfileResults(Bundle bundle) {
		String user_info_profile = bundle.getString(AppConst.USER_INFO);
		if (user_info_profile == null) {
			return;
		}
		try {
			JSONObject user_profile = new JSONObject(user_info_profile);
			// getInt throws when the key is missing or not a number; the catch below then leaves
			// the flag at 0.
			userNameVerified = user_profile.getInt("userNameVerified");
			
			// Only hides the list for unverified users; a verified profile never changes the
			// visibility set earlier.
			if(userNameVerified == 0){
				membershipNoticeBoxView.setVisibility(View.VISIBLE);
				resultListBoxView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	private View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.searchBtnBox == v.getId()) {
				// An empty box does nothing; otherwise a new instance of this activity runs the
				// search while this one stays on the back stack.
				keyword = searchInpView.getText().toString();
				if (!Utils.isNullOrEmpty(keyword)) {
					Bundle bundle = new Bundle();
					bundle.putString("key", keyword);
					Intent search = new Intent(CircleNavActivity.this, CircleNavActivity.class);
					search.putExtras(bundle);
					startActivity(search);
				}
			} else if (R.id.addTui == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent addProduct = new Intent(CircleNavActivity.this,
							AddProductActivity.class);
					startActivity(addProduct);
				} else { // not login
					popupLoginWindow(null);
				}
			} else if (R.id.membershipBtn == v.getId()) {
				if (AppConst.userState.isLoggedIn()) {
					Intent openMembership = new Intent(CircleNavActivity.this, OpenMembershipActivity.class);
					startActivity(openMembership);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.refreshBtn == v.getId()) {
				// Refresh always opens a new instance, with the keyword only when the box is not
				// empty.
				Bundle bundle = new Bundle();
				keyword = searchInpView.getText().toString();
				if(!Utils.isNullOrEmpty(keyword)){
					bundle.putString("key", keyword);
				}
				Intent search = new Intent(CircleNavActivity.this, CircleNavActivity.class);
				search.putExtras(bundle);
				startActivity(search);
			}
		}
	};

	CommonDialog joinCircleComfirmDialogView;
	private void popupJoinCircleComfirmDialog() {
		View joinCircleComfirmView = LayoutInflater
				.from(context).inflate(R.layout.confirm_dialog_cc, null);
		// The dialog is built once and reused; a view inflated on a later call is not attached to
		// it.
		if (joinCircleComfirmDialogView == null) {
			joinCircleComfirmDialogView = new CommonDialog(context,
					joinCircleComfirmView);
		}
		TextView titleText = (TextView)joinCircleComfirmDialogView.findViewById(R.id.tipText);
		titleText.setText(getResources().getString(R.string.members_only_notice));
		
		TextView cancelView = (TextView) joinCircleComfirmDialogView
				.findViewById(R.id.actCancel);
		cancelView.setText(getResources().getString(R.string.forget_it));
		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				joinCircleComfirmDialogView.cancel();
				// Both buttons finish this activity, so the user leaves the list whichever choice
				// is made.
				finish();
			}
		});
		TextView confirmView = (TextView) joinCircleComfirmDialogView
				.findViewById(R.id.actConfirm);
		confirmView.setText(getResources().getString(R.string.join_us_now));
		confirmView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				joinCircleComfirmDialogView.cancel();
				Intent openMembership = new Intent(CircleNavActivity.this, OpenMembershipActivity.class);
				startActivity(openMembership);
				finish();
			}
		});

		joinCircleComfirmDialogView.show();
	}

	private void initAdapter(String result_list) {
		if (Utils.isNullOrEmpty(result_list)) {
			return;
		}
		try {
			JSONArray _result_list = new JSONArray(result_list);

			adapter = new CircleItemAdapter(context, _result_list);
			adapter.addViews();
		} catch (Exception e) {
		}
	}

	private void listCircles(String result_list) {
		if (Utils.isNullOrEmpty(result_list)) {
			return;
		}
		try {
			JSONArray _result_list = new JSONArray(result_list);

			adapter.addViews(_result_list);
			// A short page means the server has no more rows, so paging stops even if the stored
			// total is larger.
			if (_result_list.length() < LesConst.DEFAULT_LIST_SIZE) {
				hasMore = false;
			}
		} catch (Exception e) {
		}
	}

	private ListView.OnItemClickListener circleItemClickListener = new ListView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (view == loadMoreView) {
				return;
			}
			// The row tag is read as "id,fee,name"; only the first three comma-separated fields
			// are used, so a name containing a comma is cut at it.
			String data = view.getTag().toString();
			String[] data_split = data.split(",");
			String circleID = data_split[0];
			long circleFee = Utils.toLongValue(data_split[1], 0L);
			String circleName = data_split[2];
			
			// For unverified users, circle id 1 or a fee of 1 opens the join dialog instead of the
			// circle.
			if(userNameVerified == 0){
				if(Utils.toLongValue(circleID) == 1 || circleFee == 1){
					popupJoinCircleComfirmDialog();
					return;
				}
			}
			// Free circles open CircleListActivity with id and name; any other fee opens
			// CircleActivity with the id only.
			if (circleFee == 0) {
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", "" + circleID);
				bundle.putString("circle_name", circleName);
				Intent postDetail = new Intent(CircleNavActivity.this,
						CircleListActivity.class);
				postDetail.putExtras(bundle);
				startActivity(postDetail);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("circle_id", circleID);
				Intent postList = new Intent(CircleNavActivity.this,
						CircleActivity.class);
				postList.putExtras(bundle);
				startActivity(postList);
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// With firstVisibleItem 12 and 9 visible rows, the last visible index is 20.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// no adapter when the first page failed or came back empty
		if (adapter == null) {
			return;
		}
		// With 20 loaded items the footer sits at position 20, so currentItem is both the footer's
		// position and the next offset to request.
		int itemsLastIndex = adapter.getCount() - 1; // last index of data items
		int currentItem = itemsLastIndex + 1; // current count after scrolled
		// it's idle state and last item is the bottom item, then reload
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Paging starts only once scrolling stops with the footer as the last visible row,
			// e.g. loadMore(20) for 20 loaded items.
			if (visibleLastIndex == currentItem && !loading) {
				loading = true;
				loadMore(currentItem);
			}
		}
	}

	public void loadMore(final int fromNum) {
		// Stops when the offset reaches the total stored as the tag, or when a short page already
		// ended paging, and releases the loading guard so later scrolls can try again.
		if (fromNum >= Utils.toIntValue(resultListBoxView.getTag()) || !hasMore) {
			loading = false;
			return;
		}
		loadMoreView.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = new Message();
				pullData(msg, fromNum);
				moreCirclesHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Fetches the first page, offset 0, and hands the result to respHandler.
	 */
	class PullThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullData(msg, 0);
			respHandler.sendMessage(msg);
		}
	}
	
	class PullProfileThread extends Thread {
		public void run() {
			Message msg = new Message();
			pullProfileData(msg);
			profileRespHandler.sendMessage(msg);
		}
	}
}
