/*
 * Shows one user's friends page by page and lets a logged-in viewer send that user a friend
 * message from a dialog. onCreate reads the target user's id and name from the intent extras,
 * wires the views and starts a PullThread for the first page; pageRequest fetches the later pages.
 * Each worker thread fills a Message through MsgWrapper from a web-service response and sends it
 * to a handler. The handler rebuilds the list with readResults and listResults, then lays out the
 * pager with parseResultsPager. The shared fields start and resultCount drive paging: the click
 * handlers move start, and each response refreshes resultCount.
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
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.UserFriendListAdapter;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserFriendsWS;

import java.util.List;

public class FriendListActivity extends ActivityBase {

	/**
	 * Kept so anonymous classes and worker threads can pass this activity wherever a Context is
	 * needed.
	 */
	private final Context context = this;

	/**
	 * Static, so the screen width measured once in parseResultsPager is reused by later instances;
	 * 0 means it has not been measured yet.
	 */
	private static int windowWidth;

	private String userName = "";

	private long userId;

	/**
	 * Offset of the first friend on the current page; it is sent with each request and moved in
	 * steps of pageSize by the prev and next buttons.
	 */
	private int start = 0;

	/**
	 * Total friend count from the last successful response; parseResultsPager and the page buttons
	 * compare start against it.
	 */
	private int resultCount = 0;

	/**
	 * Gets the result of a message send and only ever shows toasts, since the list on screen stays
	 * valid.
	 */
	private Handler msgHandler;

	/**
	 * Gets page responses after a prev or next click.
	 */
	private Handler pagerHandler;

	/**
	 * Gets the first page response; unlike pagerHandler, it also reveals the add-friend button.
	 */
	private Handler respHandler;

	private ImageView refreshBtnView; // 刷新

	private Button addFriendView; // 添加朋友按钮

	private ScrollView resultsInfoBoxView; // 整页容器

	private LinearLayout dataLoadingBoxView; // 数据加载容器

	private LinearLayout loadFailedBoxView; // 加载失败容器

	private LinearLayout resultListBoxView; // 目标对象列表容器

	private LinearLayout resultsPagerBoxView; // 分页容器

	private Button prevBtnView; // 上一页按钮

	private Button nextBtnView; // 下一页按钮

	private ImageView backBtnView; // 返回键

	private TextView pageTitleView;

	private TextView loadFailedTextView;

	private UserFriendListAdapter adapter;

	private CommonDialog sendMsgDialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_friend_list);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// user_id arrives as a string extra and is converted to a long, with 0 passed as the
			// default.
			userId = Utils.toLongValue(bundle.getString("user_id"), 0);
			userName = Utils.toStringValue(bundle.getString("user_name"), "");
		}

		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// The title is the user's name, then the possessive particle, then the friends string.
		pageTitleView.setText(userName + "的" + getResources().getString(R.string.friends));

		dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
		resultsInfoBoxView = (ScrollView) findViewById(R.id.scrollBox);
		loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
		loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
		refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
		refreshBtnView.setOnClickListener(activityListener);
		addFriendView = (Button) findViewById(R.id.addFriend);
		addFriendView.setOnClickListener(activityListener);
		resultListBoxView = (LinearLayout) findViewById(R.id.resultListBox);
		resultsPagerBoxView = (LinearLayout) findViewById(R.id.resultsPagerBox);
		prevBtnView = (Button) findViewById(R.id.prevBtn);
		prevBtnView.setOnClickListener(activityListener);
		nextBtnView = (Button) findViewById(R.id.nextBtn);
		nextBtnView.setOnClickListener(activityListener);

		respHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// The loading box is hidden on every outcome, success or failure.
					dataLoadingBoxView.setVisibility(View.GONE);
					addFriendView.setVisibility(View.VISIBLE);
					int what = msg.what;
					Bundle bundle = msg.getData();
					// The list is rebuilt before the pager because parseResultsPager reads the
					// resultCount that readResults has just set.
					if (what == LesConst.YES) {
						readResults(bundle);
						parseResultsPager(bundle);
					} else {
						// Failures are checked in a fixed order: a logged-in flag opens
						// LoginActivity with a tip asking the user to log in, then a 404 message
						// and then a 500 message are toasted, and only when none is present does
						// the failure box show the connection text.
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(FriendListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String response404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(response404)) {
							Toast.makeText(FriendListActivity.this, response404, Toast.LENGTH_SHORT).show();
							return;
						}
						String response500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(response500)) {
							Toast.makeText(FriendListActivity.this, response500, Toast.LENGTH_SHORT).show();
							return;
						}
						loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));
						loadFailedBoxView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any exception while rendering shows the data-not-loaded text in the failure
					// box instead.
					loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));
					loadFailedBoxView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Same flow as respHandler, but it leaves the add-friend button as it is.
		pagerHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					dataLoadingBoxView.setVisibility(View.GONE);
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						readResults(bundle);
						parseResultsPager(bundle);
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(FriendListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String response404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(response404)) {
							Toast.makeText(FriendListActivity.this, response404, Toast.LENGTH_SHORT).show();
							return;
						}
						String response500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(response500)) {
							Toast.makeText(FriendListActivity.this, response500, Toast.LENGTH_SHORT).show();
							return;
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

		// The first page is fetched off the main thread and reported to respHandler.
		PullThread thread = new PullThread();
		thread.start();

		msgHandler = new MessageHandler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int what = msg.what;
					Bundle bundle = msg.getData();
					if (what == LesConst.YES) {
						Toast.makeText(FriendListActivity.this, getResources().getString(R.string.MSG_POSTED), Toast.LENGTH_SHORT)
								.show();
					} else {
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn)) {
							bundle = new Bundle();
							bundle.putString("tip", "请先登录你的帐户");
							Intent intent = new Intent(FriendListActivity.this, LoginActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							return;
						}
						String response404 = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(response404)) {
							Toast.makeText(FriendListActivity.this, response404, Toast.LENGTH_SHORT).show();
							return;
						}
						String response500 = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(response500)) {
							Toast.makeText(FriendListActivity.this, response500, Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(FriendListActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(FriendListActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}

	/**
	 * Runs on a worker thread and requests pageSize friends of userId starting at start, then lets
	 * MsgWrapper copy the response into msg. If the request throws, the trace is printed and the
	 * caller still sends msg as it was.
	 */
	private void pullData(Message msg) {
		try {
			String response = new ShowUserFriendsWS().request(context, userId, start, pageSize);
			MsgWrapper.wrap(response, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readResults(Bundle bundle) {
		// 信息数量
		String resultCountStr = bundle.getString(AppConst.RESULT_COUNT);
		// resultCount is refreshed from every response, so the pager follows the server's current
		// total.
		resultCount = Utils.toIntValue(resultCountStr);
		// 目标对象列表
		resultListBoxView.removeAllViews();
		String resultListStr = bundle.getString(AppConst.RESULT_LIST);
		if (resultListStr != null) {
			listResults(resultListStr);
		} else {
			// A null list is treated as having no friends or no more friends; the refresh button
			// is hidden in that case.
			loadFailedTextView.setText("没有好友或找不到更多好友");
			loadFailedBoxView.setVisibility(View.VISIBLE);
			refreshBtnView.setVisibility(View.GONE);
		}
	}

	/**
	 * With pageSize 10, a resultCount of 10 or less hides the pager. With 15, start 0 shows only a
	 * full-width next button labelled with the remaining 5, and any other start shows only prev.
	 * With 25 and start 10, both buttons show at half width, because 10 + 10 = 20 is below 25.
	 */
	private void parseResultsPager(Bundle bundle) {
		// 满屏宽
		if (windowWidth == 0) {
			windowWidth = Utils.getWindowWidth(this);
		}
		// Between pageSize and twice pageSize (both bounds excluded) there are exactly two pages,
		// so one button at most is shown, at full width.
		if ((pageSize < resultCount) && (resultCount < pageSize * 2)) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				nextBtnView.setText("下" + (resultCount - pageSize) + "条");
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setWidth(windowWidth);
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setWidth(windowWidth);
				prevBtnView.setText("上" + pageSize + "条");
				nextBtnView.setVisibility(View.GONE);
			}
		} else if (resultCount >= pageSize * 2) {
			resultsPagerBoxView.setVisibility(View.VISIBLE);
			boolean showPrev = true, showNext = true;
			if (start == 0) {
				prevBtnView.setVisibility(View.GONE);
				showPrev = false;
			} else {
				prevBtnView.setVisibility(View.VISIBLE);
				prevBtnView.setText("上" + pageSize + "条");
			}
			// Next is hidden once the page reaches the end: start 20 with pageSize 10 and
			// resultCount 25 gives 30 >= 25.
			if (start + pageSize >= resultCount) {
				nextBtnView.setVisibility(View.GONE);
				showNext = false;
			} else {
				nextBtnView.setVisibility(View.VISIBLE);
				nextBtnView.setText("下" + pageSize + "条");
			}
			// Widths are split only when both buttons show; a single button takes the full screen
			// width.
			if (showPrev && showNext) {
				prevBtnView.setWidth(windowWidth / 2);
				nextBtnView.setWidth(windowWidth / 2);
			} else if (showPrev) {
				prevBtnView.setWidth(windowWidth);
			} else if (showNext) {
				nextBtnView.setWidth(windowWidth);
			}
		} else {
			resultsPagerBoxView.setVisibility(View.GONE);
		}
	}

	private void listResults(String userFriendStrings) {
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		// One entry per friend, separated by LesConst.OBJECT_SP; each entry becomes one row built
		// by UserFriendListAdapter.
		String[] userFriendStringArray = userFriendStrings.split(LesConst.OBJECT_SP);
		// Rows get activityListener, so a click on a friend comes back to onClick as a friendItem
		// click.
		adapter = new UserFriendListAdapter(context, activityListener, userFriendStringArray);
		adapter.addViews();
		List<View> resultViewList = adapter.getItems();
		if (resultViewList != null && resultViewList.size() > 0) {
			for (int i = 0; i < resultViewList.size(); i++) {
				View resultView = resultViewList.get(i);
				// Rows are inserted at their own index, which keeps the adapter's order.
				resultListBoxView.addView(resultView, i);
			}
		}
		// 滑动到头部
		resultsInfoBoxView.post(new Runnable() {
			@Override
			public void run() {
				resultsInfoBoxView.scrollTo(0, 0);
			}
		});
	}

	// 当用户点击翻页按钮
	public void pageRequest() {
		// The request runs only while start does not exceed resultCount; old rows are cleared and
		// the loading box shown until pagerHandler gets the reply.
		if (start <= resultCount) {
			dataLoadingBoxView.setVisibility(View.VISIBLE);
			resultListBoxView.removeAllViews();
			Thread thread = new Thread() {
				public void run() {
					Message msg = new Message();
					pullData(msg);
					pagerHandler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}

	/**
	 * Sends a message of the given type to toId on a worker thread; the reply is shown by
	 * msgHandler, and a thrown exception is only printed.
	 */
	public void answerMsgPoster(final String msgType, final String toId, final String msgAnswer) {
		Thread thread = new Thread() {
			public void run() {
				try {
					String response = new SendMsgWS().request(context, null, msgType, toId, msgAnswer);
					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					msgHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * The dialog is built on the first call and then reused. Each call clears the input and stores
	 * msgType as its tag for sendMsg to read back. The hint is the message_to string with "#"
	 * replaced by "@" and "T" replaced by userName.
	 */
	private void popupSendMsgDialog(final int msgType) {
		View dialogContent = LayoutInflater.from(context).inflate(R.layout.msg_answer_box, null);
		if (sendMsgDialogView == null) {
			sendMsgDialogView = new CommonDialog(context, dialogContent);
		}
		commonInpView = (EditText) sendMsgDialogView.findViewById(R.id.msgInp);
		commonInpView.setText("");
		commonInpView.setTag(msgType + "");
		String tip = getResources().getString(R.string.message_to).replace("#", "@");
		tip = tip.replace("T", userName);
		commonInpView.setHint(tip);
		Button cancelBtn = (Button) sendMsgDialogView.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(activityListener);
		TextView finishBtn = (TextView) sendMsgDialogView.findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(activityListener);
		sendMsgDialogView.show();
	}

	/**
	 * Reads the message type from the input's tag, so it must run only after popupSendMsgDialog
	 * has shown the dialog. Empty text shows a toast and keeps the dialog open.
	 */
	public void sendMsg() {
		// 取得标签
		TextView inpView = (TextView) sendMsgDialogView.findViewById(R.id.msgInp);
		final String msgType = inpView.getTag().toString();
		final String answerInp = inpView.getText().toString();
		if (Utils.isNullOrEmpty(answerInp)) {
			Toast.makeText(this, "请输入私信内容", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Thread thread = new Thread() {
				public void run() {
					// The message goes to userId, the user whose list is shown, not to a selected
					// friend.
					String response = new SendMsgWS().request(context, null, msgType, userId + "", answerInp);
					Message msg = new Message();
					MsgWrapper.wrap(response, msg);
					msgHandler.sendMessage(msg);
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog closes as soon as the thread starts; the outcome arrives later as a toast
		// through msgHandler.
		sendMsgDialogView.cancel();
	}

	// 监听器
	private View.OnClickListener activityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) { // 返回
				back();
			} else if (R.id.addFriend == v.getId()) { // 添加朋友
				// Adding a friend needs a login; otherwise the login window is offered.
				if (AppConst.userState.isLoggedIn()) {
					popupSendMsgDialog(LesConst.USER_TO_USER_FRIEND);
				} else {
					popupLoginWindow(null);
				}
			} else if (R.id.cancelBtn == v.getId()) { // 私信对话框取消按钮
				if (sendMsgDialogView != null) {
					sendMsgDialogView.dismiss();
				}
			} else if (R.id.finishBtn == v.getId()) { // 私信对话框发送按钮
				sendMsg();
			} else if (R.id.prevBtn == v.getId()) { // 根据start上翻1页
				// Steps back one page but never below 0: start 5 with pageSize 10 becomes 0, which
				// hides prev.
				start = Math.max(start - pageSize, 0);
				if (start == 0) {
					prevBtnView.setVisibility(View.GONE);
				}
				if (start + pageSize <= resultCount) {
					nextBtnView.setVisibility(View.VISIBLE);
				}
				// 请求
				pageRequest();
			} else if (R.id.nextBtn == v.getId()) { // 根据start下翻1页
				// 计算目标start
				start = Math.min(start + pageSize, resultCount);
				// start is capped at resultCount above. For example, start 0 with pageSize 10 and
				// resultCount 25 becomes 10, which keeps next visible; since 10 >= 10, prev is
				// shown.
				if (start >= resultCount) {
					nextBtnView.setVisibility(View.GONE);
				}
				if (start >= pageSize) {
					prevBtnView.setVisibility(View.VISIBLE);
				}
				// 请求
				pageRequest();
			} else if (R.id.friendItem == v.getId()) { // 点击朋友链接
				// Friend rows carry the friend's user id as their tag, and it is passed on to
				// UserHomeActivity.
				String tagUserId = v.getTag().toString();
				Bundle bundle = new Bundle();
				bundle.putString("user_id", tagUserId);
				Intent intent = new Intent(FriendListActivity.this, UserHomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.refreshBtn == v.getId()) { // 刷新
				// Refresh opens a new instance of this activity with the same id and name, which
				// reloads the list from the first page.
				Bundle bundle = new Bundle();
				bundle.putString("user_id", "" + userId);
				bundle.putString("user_name", userName);
				Intent intent = new Intent(FriendListActivity.this, FriendListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	// 读取朋友线程
	class PullThread extends Thread {
		@Override
		public void run() {
			// Used once from onCreate for the first page; the filled message goes to respHandler.
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
