/*
 * Shows a paged list of the users who follow a given user, with buttons to page through them and a
 * dialog for sending a message to any listed user. onCreate wires the views and three handlers,
 * then starts PullThread. pullData calls ShowUserFansWS with userId, start and pageSize, and
 * MsgWrapper turns the reply into a Message. respHandler (first load) and pagerHandler (later
 * pages) feed that Message to readResults and then parseResultsPager. The click listener and the
 * pager code share start and resultCount: clicks move start, and parseResultsPager reads both to
 * choose which buttons show. Worker threads only fetch and wrap data; every view change happens in
 * a handler's handleMessage.
 */
package com.lanvavio.sh.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.FanListAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserFansWS;

import java.util.List;

import org.json.JSONArray;

public class FanListActivity extends ActivityBase {
	/**
	 * Kept so the anonymous listener, threads and Runnable can pass this activity as a Context
	 * without qualifying it.
	 */
	private final Context context = this;
	private LinearLayout dataLoadingBoxView;
	private ScrollView resultsInfoBoxView;
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultListBoxView;
	private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;
	private FanListAdapter adapter;
	/**
	 * Offset of the first fan on the current page, sent with every fetch. Only the prev/next
	 * clicks change it, and it stays between 0 and resultCount.
	 */
	private int start = 0;
	/**
	 * Total number of fans the server reports, set by readResults on each successful load. The
	 * paging checks compare it with start and pageSize.
	 */
	private int resultCount = 0;
	/**
	 * Static, so the window width measured by the first instance is reused by every later
	 * FanListActivity.
	 */
	private static int windowWidth;
	/**
	 * Stays 0 when there are no extras, or when Utils.toLongValue falls back to its default
	 * because user_id is missing or unparsable.
	 */
	private long userId;
	private ImageView backBtnView;
	private CommonDialog answerMsgDialogView;
	private Handler respHandler;
	private Handler pagerHandler;
	private Handler msgHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_fan_list);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			userId = Utils.toLongValue(bundle.getString("user_id"), 0L);
		}
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		dataLoadingBoxView = (LinearLayout) super.findViewById(R.id.dataLoadingBox);
		resultsInfoBoxView = (ScrollView) super.findViewById(R.id.scrollBox);
		loadFailedBoxView = (LinearLayout) super.findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) super.findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) super.findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) super.findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout) super.findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) super.findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) super.findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);
		// Handles the first load. A reply marked YES fills the list and pager. Otherwise the
		// checks run in order: a logged-in flag opens LoginActivity with a tip, then a 404 text is
		// toasted, then a 500 text, and if none is set the connection-failure panel is shown.
		respHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(LinearLayout.GONE);
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						readResults(data);
						parseResultsPager(data);
					} else {
						String loggedinString = data.getString(LesConst.LOGGED_IN);
						String error404 = data.getString(LesConst.ERROR_404);
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(loggedinString)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(FanListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(FanListActivity.this, error404, Toast.LENGTH_SHORT).show();
						} else if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(FanListActivity.this, error500, Toast.LENGTH_SHORT).show();
						} else {
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
				}
			}
		};
		// Same handling as respHandler, used for replies started by pageRequest so paging has a
		// handler of its own.
		pagerHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(LinearLayout.GONE);
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						readResults(data);
						parseResultsPager(data);
					} else {
						String loggedinString = data.getString(LesConst.LOGGED_IN);
						String error404 = data.getString(LesConst.ERROR_404);
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(loggedinString)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(FanListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(FanListActivity.this, error404, Toast.LENGTH_SHORT).show();
						} else if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(FanListActivity.this, error500, Toast.LENGTH_SHORT).show();
						} else {
							loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
							loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
						}
					}
				} catch (Exception e) {
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
				}
			}
		};
		// Starts the first fetch as soon as respHandler and pagerHandler exist. msgHandler is
		// assigned after this, but it is only used once the user sends a message.
		new PullThread().start();
		// Reports on message sends with toasts only, never the failure panel, so the fan list
		// stays visible whatever the send result is.
		msgHandler = new MessageHandler() {
			public void handleMessage(Message msg) {
				try {
					int respCode = msg.what;
					Bundle data = msg.getData();
					if (respCode == LesConst.YES) {
						String tip = getResources().getString(R.string.MSG_POSTED);
						Toast.makeText(FanListActivity.this, tip, Toast.LENGTH_SHORT).show();
					} else {
						String loggedinString = data.getString(LesConst.LOGGED_IN);
						String error404 = data.getString(LesConst.ERROR_404);
						String error500 = data.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(loggedinString)) {
							Bundle bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(FanListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (!Utils.isNullOrEmpty(error404)) {
							Toast.makeText(FanListActivity.this, error404, Toast.LENGTH_SHORT).show();
						} else if (!Utils.isNullOrEmpty(error500)) {
							Toast.makeText(FanListActivity.this, error500, Toast.LENGTH_SHORT).show();
						} else {
							String tip = getResources().getString(R.string.CONN_NOT_AVAILABLE);
							Toast.makeText(FanListActivity.this, tip, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					String tip = getResources().getString(R.string.DATA_UNLOADED);
					Toast.makeText(FanListActivity.this, tip, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	class PullThread extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			// pullData swallows its own exceptions, so respHandler receives a Message even when
			// the request fails.
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	/**
	 * Fills msg in place. If the request or wrapping throws, msg is left as constructed and the
	 * handler's non-YES branch decides what to show.
	 */
	private void pullData(Message msg) {
		try {
			String result = new ShowUserFansWS().request(context, userId, start, pageSize);
			MsgWrapper.wrap(result, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private View.OnClickListener activityListener = new View.OnClickListener(){
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.answerMsg == v.getId()) {
				// The reply button's tag holds the target user's id and encoded name joined by
				// LesConst.OBJECT_SP. props[0] is the id and props[1] the name.
				String[] props = v.getTag().toString().split(LesConst.OBJECT_SP);
				LayoutInflater msgAnswerFactory = LayoutInflater.from(context);
				View msgAnswerView = msgAnswerFactory.inflate(R.layout.msg_answer_box, null);
				String userName = Utils.decodeUTF8(props[1]);
				commonInpView = (EditText) msgAnswerView.findViewById(R.id.msgInp);
				// Builds the hint from the message_to string by turning every "#" into "@" and
				// every "T" into the decoded user name.
				commonInpView.setHint(getResources().getString(R.string.message_to)
					.replace("#", "@").replace("T", userName));
				TextView finishBtn = (TextView) msgAnswerView.findViewById(R.id.finishBtn);
				// Passes the target id on to the finish button, whose click is handled further
				// down by this same listener.
				finishBtn.setTag(props[0]);
				finishBtn.setOnClickListener(activityListener);
				answerMsgDialogView = new CommonDialog(context, msgAnswerView);
				answerMsgDialogView.show();
			} else if (R.id.finishBtn == v.getId()) {
				String toId = v.getTag().toString();
				// Reads the text from the dialog that is open now. answerMsgDialogView is replaced
				// each time a reply button is pressed.
				EditText msgInp = (EditText) answerMsgDialogView.findViewById(R.id.msgInp);
				String msgContent = msgInp.getText().toString();
				answerMsgPoster("" + LesConst.USER_TO_USER, toId, msgContent);
				answerMsgDialogView.cancel();
			} else if (R.id.prevBtn == v.getId()) {
				// Steps back one page, never below 0. Example: pageSize 10, start 10 gives 0, so
				// the prev button hides.
				start = Math.max(start - pageSize, 0);
				if (start == 0) {
					prevBtnView.setVisibility(LinearLayout.GONE);
				}
				// Shows next again when at least a full page fits after the new start. Example:
				// start 0, pageSize 10, resultCount 25 gives 10 <= 25, so next is shown.
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(LinearLayout.VISIBLE);
				}
				pageRequest();
			} else if (R.id.nextBtn == v.getId()) {
				// Steps forward one page, capped at resultCount. Example: pageSize 10, resultCount
				// 25, start 10 gives 20; 20 < 25 keeps next, and 20 >= 10 shows prev.
				start = Math.min(start + pageSize, resultCount);
				if (start >= resultCount) {
					nextBtnView.setVisibility(LinearLayout.GONE);
				}
				if (start >= pageSize) {
					prevBtnView.setVisibility(LinearLayout.VISIBLE);
				}
				// The visibility set here is temporary. parseResultsPager sets it again once the
				// new page arrives.
				pageRequest();
			} else if (R.id.userPhoto == v.getId() || R.id.userName == v.getId()) {
				String touserId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", touserId);
				Intent intent = new Intent(FanListActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) {
				// Refreshing opens a new instance of this activity, which repeats the whole first
				// load.
				Intent intent = new Intent(FanListActivity.this, FanListActivity.class);
				// keep showing the same user's fans after refresh
				intent.putExtra("user_id", String.valueOf(userId));
				startActivity(intent);
			}
		}
	};
	private void readResults(Bundle data) {
		// Stores the total before building the list, because parseResultsPager, which runs next,
		// relies on it.
		resultCount = Utils.toIntValue(data.getString(AppConst.RESULT_COUNT));
		resultListBoxView.removeAllViews();
		String result = data.getString(AppConst.RESULT_LIST);
		if (result != null) {
			listResults(result);
		} else {
			// A reply without a result list is shown as "no fans or no more fans", and the refresh
			// button is hidden.
			loadFailedTextView.setText("没有粉丝或找不到更多粉丝");
			loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
			refreshBtnView.setVisibility(LinearLayout.GONE);
		}
	}
	private void parseResultsPager(Bundle data) {
		// Measured only once. windowWidth is static, so a later instance reuses this value.
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(FanListActivity.this);
		}
		// Exactly two pages. Example: pageSize 10, resultCount 15, start 0 shows one full-width
		// "下5条" button; any other start shows one full-width "上10条" button.
		if (pageSize < resultCount && resultCount < 2*pageSize) {
			resultsPagerBoxView.setVisibility(LinearLayout.VISIBLE);
			if (start == 0) {
				prevBtnView.setVisibility(LinearLayout.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(LinearLayout.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(LinearLayout.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(LinearLayout.GONE);
			}
		} else if (resultCount >= 2*pageSize) {
			resultsPagerBoxView.setVisibility(LinearLayout.VISIBLE);
			boolean hasPrev, hasNext;
			if (start == 0) {
				hasPrev = false;
				prevBtnView.setVisibility(LinearLayout.GONE);
			} else {
				hasPrev = true;
				prevBtnView.setVisibility(LinearLayout.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}
			if (start + pageSize >= resultCount) {
				hasNext = false;
				nextBtnView.setVisibility(LinearLayout.GONE);
			} else {
				hasNext = true;
				nextBtnView.setVisibility(LinearLayout.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}
			if (hasPrev && hasNext) {
				prevBtnView.setWidth(windowWidth/2);
				nextBtnView.setWidth(windowWidth/2);
			} else if (hasPrev) {
				prevBtnView.setWidth(windowWidth);
			} else if (hasNext) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(LinearLayout.GONE);
		}
	}
	private void listResults(String result) {
		resultListBoxView.setVisibility(LinearLayout.VISIBLE);
		// Hidden before parsing; a parse failure shows it again with the failure text.
		loadFailedBoxView.setVisibility(LinearLayout.GONE);
		try {
			JSONArray resultArray = new JSONArray(result);
			// FanListAdapter builds one view per JSON entry. Each view gets activityListener, so
			// photo, name and reply clicks come back to this activity.
			adapter = new FanListAdapter(context, activityListener, resultArray, false);
			adapter.addViews();
			List<View> views = adapter.getItems();
			if (views != null && views.size() > 0) {
				for (int i = 0; i < views.size(); i ++) {
					View eachView = views.get(i);
					// Adds each view at its own index to keep the server's order.
					resultListBoxView.addView(eachView, i);
				}
			}
			// Posted so the scroll to the top runs after the new rows are laid out. An immediate
			// scrollTo would act on the old content height.
			resultsInfoBoxView.post(new Runnable() {
				public void run() {
					resultsInfoBoxView.scrollTo(0, 0);
				}
			});
		} catch (Exception e) {
			loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
			loadFailedBoxView.setVisibility(LinearLayout.VISIBLE);
		}
	}
	public void pageRequest() {
		// Runs a fetch only when start is within the reported total. The prev/next clamps keep
		// this true.
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(LinearLayout.VISIBLE);
			// Clears the old page at once so its rows don't stay visible while the loading box is
			// shown.
			resultListBoxView.removeAllViews();
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					pullData(msg);
					pagerHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	/**
	 * Sends a message off the UI thread. The second argument to SendMsgWS.request is always null
	 * here, and msgHandler shows the result.
	 */
	public void answerMsgPoster(final String msgType, final String toId, final String msgContent) {
		new Thread() {
			public void run() {
				// If the request throws, the empty message still reaches msgHandler, which shows the
				// connection failure toast.
				Message msg = new Message();
				try {
					String result = new SendMsgWS().request(context, null, msgType, toId, msgContent);
					MsgWrapper.wrap(result, msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				msgHandler.sendMessage(msg);
			}
		}.start();
	}
}
